/*
 * Collects DvrRawChunkBlock entries and writes them as a byte written as 1, a block count, then
 * for each block its length and record bytes. For example, two 63-byte blocks make 1+4+2×(4+63) =
 * 139 bytes. Deserializing appends the decoded blocks to the current list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder {
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	
	/**
	 * setBlockList can replace this list or set it to null; getNumberChunks treats null as 0.
	 */
	private List<DvrRawChunkBlock> blockList;
	
	
	public DvrRawChunksHolder() {
			blockList = new ArrayList<DvrRawChunkBlock>();
	}
		
	public void addChunk(DvrRawChunkBlock chunkBlock) {
		blockList.add(chunkBlock);
	}
	
	public List<DvrRawChunkBlock> getBlockList() {
		return blockList;
	}
	
	public void setBlockList(List<DvrRawChunkBlock> blockList) {
		this.blockList = blockList;
	}
	
	public int getNumberChunks() {
		if (blockList == null) {
			return 0;
		}
		else {
			return blockList.size();
		}	
	}
	
	public void serialize(DataOutputStream dos) {
		try {
			// A null or empty list still writes the header with a count of 0, so a reader sees
			// zero blocks.
			if (blockList == null || blockList.isEmpty()) {
				dos.writeByte(1);
				dos.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",67+104)+blockList);
				return;
			}
			
			dos.writeByte(1);
			dos.writeInt(blockList.size());
			for(DvrRawChunkBlock chunkBlock : blockList) {
				
				// Each block is serialized into its own array so its length can be written first;
				// a block that writes nothing is recorded as length 0.
				byte[] chunkBlockBytes = chunkBlock.serialize();
				if (chunkBlockBytes != null && chunkBlockBytes.length > 0) {
					dos.writeInt(chunkBlockBytes.length);
					dos.write(chunkBlockBytes);
				}
				else {
					dos.writeInt(0);
				}		
			}			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(-63-(-59), "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	public byte[] serialize() {
		ByteArrayOutputStream serializedChunkBlocksBaos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(serializedChunkBlocksBaos);
		serialize(dos);
		return serializedChunkBlocksBaos.toByteArray();
	}
	
	public void deserialize(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		deserialize(buffer);
	}
	
	public void deserialize(ByteBuffer buffer) {
		try {
			buffer.get();
			int numberBlocks = buffer.getInt();
			
			// Zero-length entries are skipped and not added, so getNumberChunks can end lower than
			// the count read here.
			if (numberBlocks > 0) {
				for(int i = 0; i < numberBlocks; ++i) {
					int byteSize = buffer.getInt();
					if (byteSize > 0) {
						// If the stream fails partway, the blocks read before the failure stay in
						// the list and the error is logged with the buffer's capacity and
						// position.
						if (byteSize > buffer.remaining())
							throw new BufferUnderflowException();
						byte[] blockBytes = new byte[byteSize];
						buffer.get(blockBytes, 0, blockBytes.length);
						DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock();
						chunkBlock.deserialize(blockBytes);
						addChunk(chunkBlock);
					}
				}
			}
	
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(-14-(-12), "") + buffer.capacity() + ""+buffer.position()+FileChunk.split(53*23, "") + e.toString());
			e.printStackTrace();
		}
		
	}

}

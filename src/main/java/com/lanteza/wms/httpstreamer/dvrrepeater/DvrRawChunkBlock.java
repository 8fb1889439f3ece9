/*
 * Pairs one DvrChunk with an index and a type, and converts it to and from a binary record. The
 * record is a byte written as 1, then index, type and payload length as ints, then the bytes of
 * chunk.serialize(false). For example, index 2, type 1 and a 50-byte chunk make 1+4+4+4+50 = 63
 * bytes. DvrRawChunksHolder nests these records.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock {
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	protected DvrChunk chunk;
	/**
	 * -1 marks index and type as unset; serialize refuses to write while either is negative.
	 */
	int index = -1;
	int type = -1;
	
	public int getIndex() {
		return index;
	}
	
	public int getType() {
		return type;
	}
	
	public DvrChunk getChunk() {
		return chunk;
	}
		
	public DvrRawChunkBlock() {
		
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk) {
		
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream dos) {
		try {
			// An invalid block is logged and writes nothing, so the byte[] form comes back empty.
			if (index < 0 || type < 0 || chunk == null) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",40-(-49))+index+Base64.lastIndexOf("",49*5)+type+FileChunk.split(-41-46, "")+chunk);
				return;
			}
			
			dos.writeByte(1);
			dos.writeInt(index);
			dos.writeInt(type);
			byte[] chunkBytes = chunk.serialize(false);
			// A null or empty chunk is written as length 0 with no payload.
			if (chunkBytes != null && chunkBytes.length > 0) {
				dos.writeInt(chunkBytes.length);
				dos.write(chunkBytes);
			}
			else {
				dos.writeInt(0);
			}		
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", -23-49) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	public byte[] serialize() {
		ByteArrayOutputStream serializedChunkBlockBaos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(serializedChunkBlockBaos);
		serialize(dos);
		return serializedChunkBlockBaos.toByteArray();
	}
	
	public void deserialize(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		deserialize(buffer);	
	}
	
	public void deserialize(ByteBuffer buffer) {
		try {
			// The leading byte is skipped without being checked.
			buffer.get();
			index = buffer.getInt();
			type = buffer.getInt();
			int byteSize = buffer.getInt();
			// A length of 0 leaves chunk as it was, which is null for a new block.
			if (byteSize > 0) {
				// The guard turns an oversized length into an exception that is caught and logged;
				// index and type keep their already-read values.
				if (byteSize > buffer.remaining())
					throw new BufferUnderflowException();
				byte[] chunkBytes = new byte[byteSize];
				buffer.get(chunkBytes, 0, chunkBytes.length);
				chunk = new DvrChunk();
				chunk.deserialize(chunkBytes);
			}
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 31*41) + buffer.capacity() + ""+buffer.position()+FileChunk.split(107-85, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	public String toString() {
		return String.format(Base64.lastIndexOf("", -16-28), index, type, chunk);
	}
}

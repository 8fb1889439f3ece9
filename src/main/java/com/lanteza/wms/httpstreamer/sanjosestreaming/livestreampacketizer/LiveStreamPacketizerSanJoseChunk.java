/*
 * Collects one output chunk as an ordered list of byte blocks, together with counters, timing,
 * encryption and codec details that other classes set on it. Blocks are added by reference, and
 * size keeps the running total of their lengths so the header helpers can compute lengths from it.
 * addRTMPHeader and addRTMPFooter wrap a body in an 11-byte header and a 4-byte length trailer.
 * addMDATHeader prepends an 8-byte header sized from everything already added, so it must be
 * called after the last block.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of len over the blocks added through addBlock or insertBlock. setSize and setBlockList
	 * each overwrite one side without updating the other.
	 */
	private int size = 0;
	/**
	 * A separate counter changed only through setDataSize and incDataSize, not by adding blocks.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkNum)
	{
		this.chunkIndex = chunkNum;
	}

	public int getChunkIndex() 
	{
		return this.chunkIndex;
	}
	
	public void addBlock(byte buffer[], int offset, int len)
	{
		// The block stores the caller's array itself, so its contents must not change after it is
		// added.
		this.blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		this.size += len;
	}

	public void insertBlock(int index, byte buffer[], int offset, int len)
	{
		// Inserting at an index shifts later blocks to the right; size grows the same way as for
		// addBlock.
		this.blockList.add(index, new LiveStreamingSanJoseBlock(buffer, offset, len));
		this.size += len;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return this.blockList;
	}
	
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable() 
	{
		return this.cacheable;
	}
	
	public void setCacheable(boolean cacheable) 
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return this.blockList.size();
	}
	
	public String getEncUrl() 
	{
		return this.encUrl;
	}

	public void setEncUrl(String encUrl) 
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncRepeaterBytes() 
	{
		return this.encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) 
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize() 
	{
		return this.dataSize;
	}
	
	public void setDataSize(int dataSize) 
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int inc) 
	{
		this.dataSize += inc;
	}
	
	public boolean isWritePAT() 
	{
		return this.writePAT;
	}
	
	public void setWritePAT(boolean writePAT) 
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}
	
	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount ++;
	}
	
	public int getAudioCount()
	{
		return this.audioCount;
	}
	
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}
	
	public int getVideoCount()
	{
		return this.videoCount;
	}
	
	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount() 
	{
		return this.videoKeyCount;
	}
	
	public void setVideoKeyCount(int videoKeyCount) 
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode() 
	{
		return this.streamMode;
	}

	public void setStreamMode(int streamMode) 
	{
		this.streamMode = streamMode;
	}
	
	public void addRTMPHeader(int dataType, int bodyLength, long timecode)
	{
		// The 11 bytes are laid out as: type, body length as 24-bit big-endian, the timecode's low
		// 24 bits big-endian, then its top byte, then three zero bytes.
		byte rtmpHeader[] = new byte[11];
		int offset = 0;
		rtmpHeader[offset + 0] = (byte)dataType;
		offset++;
		// For bodyLength 0x012345, bytes 1 to 3 are 01 23 45; a length above 24 bits loses its top
		// byte.
		rtmpHeader[offset + 0] = (byte) (0xFF & (bodyLength >> 16));
		rtmpHeader[offset + 1] = (byte) (0xFF & (bodyLength >> 8));
		rtmpHeader[offset + 2] = (byte) (0xFF & (bodyLength));
		offset += 3;
		// Timecode 0x12345678 is written as 34 56 78, followed by 12 in the fourth position.
		rtmpHeader[offset + 0] = (byte)(0xFF & (timecode >> 16));
		rtmpHeader[offset + 1] = (byte)(0xFF & (timecode >> 8));
		rtmpHeader[offset + 2] = (byte)(0xFF & (timecode));
		rtmpHeader[offset + 3] = (byte)(0xFF & (timecode >> 24));
		offset += 4;
		rtmpHeader[offset + 0] = (byte)0;
		rtmpHeader[offset + 1] = (byte)0;
		rtmpHeader[offset + 2] = (byte)0;
		offset += 3;
		addBlock(rtmpHeader, 0, rtmpHeader.length);		
	}
	
	public void addRTMPFooter(int size)
	{
		byte rtmpFooter[] = new byte[4];
		int offset = 0;
		// Adds the 11 header bytes, so a 100-byte body gives 111, written big-endian as 00 00 00
		// 6F.
		size += 11;
		rtmpFooter[offset + 0] = (byte) (0xFF & (size >> 24));
		rtmpFooter[offset + 1] = (byte) (0xFF & (size >> 16));
		rtmpFooter[offset + 2] = (byte) (0xFF & (size >> 8));
		rtmpFooter[offset + 3] = (byte) (0xFF & (size));
		addBlock(rtmpFooter, 0, rtmpFooter.length);
	}
	
	public void addMDATHeader()
	{
		byte[] mdatBlock = new byte[8];
		// The size written counts the 8 header bytes. For example, 1000 bytes of blocks give 1008,
		// and insertBlock then raises size to 1008 as well.
		BufferUtils.intToByteArray(this.size + 8, mdatBlock, 0, 4);
		// Bytes 4 to 7 take the first four bytes of a fixed string encoded in the default charset.
		System.arraycopy(Base64.lastIndexOf("", 127 + 51).getBytes(), 0, mdatBlock, 4, 4);
		// Inserted at index 0 so it comes before every block already added.
		insertBlock(0, mdatBlock, 0, mdatBlock.length);			
	}

	public MediaCodecInfoAudio getCodecInfoAudio() 
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) 
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() 
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) 
	{
		this.codecInfoVideo = codecInfoVideo;
	}
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return this.metaDataHolder;
	}
	
	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}

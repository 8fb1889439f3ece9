package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read-ahead request: its file offset and size, its sample description and, once read, the buffer
 * and offset that hold its bytes.
 */
public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	byte[] buffer = null;
	int boffset = 0;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.buffer = buffer;
		packet.boffset = boffset;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}
}

package com.lanteza.wms.rtp.model;

// bytes and write requests of one RTSP response on their way to the socket
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	// returns the total size after the add
	public long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public long decRemaingSize(long size)
	{
		remaining -= size;
		return remaining;
	}

	public void incPacketCount()
	{
		packetCount++;
	}

	public void decPacketCount()
	{
		packetCount--;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public long getRemaining()
	{
		return remaining;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}

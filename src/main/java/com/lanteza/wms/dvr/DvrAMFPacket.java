/*
 * Wraps an existing AMFPacket and attaches a UTC time to it. Size, data, type, source, sequence
 * and timecode calls all forward to the wrapped packet, and only utcTime is stored by this class.
 * So a change made through this wrapper is visible to anyone else holding the inner packet, and
 * the reverse also holds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	/**
	 * The wrapped packet is the target of every delegating method; a null here makes each of those
	 * calls throw.
	 */
	private AMFPacket packet = null;
	/**
	 * Kept apart from the packet's own timecodes: setTimecode and setAbsTimecode leave it
	 * unchanged, and only setUtcTime alters it.
	 */
	private long utcTime = 0;
	
	public DvrAMFPacket(AMFPacket packet,long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	/**
	 * Wraps a clone of the inner packet and carries over the same UTC time, so the copy keeps its
	 * wall-clock stamp.
	 */
	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}
	
	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public int getSize()
	{
		return packet.getSize();
	}

	public void setSize(int size)
	{
		packet.setSize(size);
	}

	/**
	 * Truncation acts on the inner packet's data, so getSize reports the retained size afterwards.
	 */
	public void truncatePacket(int retainSize)
	{
		packet.truncatePacket(retainSize);
	}

	public int getMissing()
	{
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer buf)
	{
		packet.setDataBuffer(buf);
	}

	public void setDataBuffer(byte[] data)
	{
		packet.setDataBuffer(data);
	}
	
	public int addData(byte[] data, int offset, int size)
	{
		return packet.addData(data, offset, size);
	}

	public int getType()
	{
		return packet.getType();
	}

	public void setType(int type)
	{
		packet.setType(type);
	}

	public int getSrc()
	{
		return packet.getSrc();
	}

	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	public long getTimecode()
	{
		return packet.getTimecode();
	}

	public void setTimecodes(long ts, long deltaTS)
	{
		packet.setTimecodes(ts, deltaTS);
	}
	
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long absTime)
	{
		packet.setAbsTimecode(absTime);
	}

	public long getSeq()
	{
		return packet.getSeq();
	}

	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	public boolean isAudio()
	{
		return packet.isAudio();
	}

	public boolean isVideo()
	{
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	public byte[] getData()
	{
		return packet.getData();
	}

	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	public int addDataEx(byte[] data, int offset, int size, int src)
	{
		return packet.addDataEx(data, offset, size, src);
	}
	
	@Override
	public String toString()
	{
		// The summary string combines the inner packet's size, type, source, sequence and both
		// timecodes with this wrapper's UTC time.
		return String.format(FileChunk.split(86+16, ""), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}
}

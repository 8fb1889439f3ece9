/*
 * Holds one message body in an array sized to its declared size, with a fill counter that addData
 * advances until getMissing reaches zero. Callers create the packet with its size, then append
 * body pieces in order; addDataEx writes at a chosen position instead. setSize only ever grows the
 * array, while truncatePacket reallocates it to a smaller exact size. Type 8 counts as audio and
 * type 9 as video.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message (RTMP/FLV type 8 audio, 9 video, 18/15 data, ...) with its body,
 * stream id, timecodes and sequence number. The body is filled by addData up to its size.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	private int filled = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * Deep copy: the body array is cloned, so writes to the copy's data do not reach this packet.
	 */
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.filled = filled;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		if (data != null)
			packet.data = data.clone();
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// The array only grows and keeps its bytes: growing from 100 to 300 copies the first 100.
		// A smaller size keeps the larger array, so data.length can exceed size.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		this.size = size;
		// Keeps filled within size so getMissing cannot go negative after a shrink.
		if (filled > size)
			filled = size;
	}

	public int getMissing()
	{
		return size - filled;
	}

	/**
	 * Append body bytes; returns the bytes still missing (0 when the body is complete).
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		// Only what still fits is taken and the rest of the input is dropped; e.g. size 100,
		// filled 90, len 30 copies 10 bytes and returns 0.
		int count = Math.min(len, size - filled);
		if (count > 0)
		{
			System.arraycopy(buf, offset, data, filled, count);
			filled += count;
		}
		return getMissing();
	}

	/**
	 * Copy len bytes of buf (from offset) to position pos of the body.
	 */
	public int addDataEx(byte[] buf, int offset, int pos, int len)
	{
		// The caller must keep pos + len within the data array, or arraycopy throws. filled
		// becomes the highest end written, so any gap below it still counts as filled.
		System.arraycopy(buf, offset, data, pos, len);
		if (pos + len > filled)
			filled = pos + len;
		return getMissing();
	}

	public void truncatePacket(int retainSize)
	{
		// Nothing changes when retainSize is not smaller than size.
		if (retainSize >= size)
			return;
		byte[] newData = new byte[retainSize];
		System.arraycopy(data, 0, newData, 0, retainSize);
		data = newData;
		size = retainSize;
		filled = Math.min(filled, retainSize);
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// The wrapper shares the array and ends at size, hiding any spare capacity left by
		// setSize.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.filled = size;
	}

	public void setDataBuffer(ByteBuffer buf)
	{
		// duplicate() leaves the caller's buffer position unchanged; the remaining bytes are
		// copied into a fresh array.
		byte[] b = new byte[buf.remaining()];
		buf.duplicate().get(b);
		setDataBuffer(b);
	}

	public int getFirstByte()
	{
		// The byte comes back unsigned (0..255), and 0 when the body is too short, so a zero byte
		// and a missing one look the same.
		return (data == null || size < 1) ? 0 : data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return (data == null || size < 2) ? 0 : data[1] & 0xFF;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long absTimecode, long timecode)
	{
		this.absTimecode = absTimecode;
		this.timecode = timecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public String toString()
	{
		return "AMFPacket[type: " + type + ", src: " + src + ", size: " + size + ", seq: " + seq + ", abs: " + absTimecode + ", tc: " + timecode + "]";
	}
}

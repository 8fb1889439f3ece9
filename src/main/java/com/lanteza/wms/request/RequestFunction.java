/*
 * Collects one incoming message's chunks into a body array and parses it lazily. Callers set the
 * header values, call addData once per chunk until isPartial is false, and then read getData or
 * getMessage.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message received (command, data or shared object message): its header values and
 * body. The body of an AMF3 command or data message (17, 15) starts with a zero byte.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * The first call allocates the full declared size, so a 300-byte message arriving as 128, 128
	 * and 44 bytes fills without regrowing. Every add drops the cached parse so it is rebuilt from
	 * the new bytes.
	 */
	public void addData(byte[] buf, int offset, int len)
	{
		if (data == null || dataLen + len > data.length)
		{
			byte[] newData = new byte[Math.max(size, dataLen + len)];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buf, offset, data, dataLen, len);
		dataLen += len;
		message = null;
	}

	/**
	 * True while the body is not complete.
	 */
	public boolean isPartial()
	{
		return dataLen < size;
	}

	/**
	 * An exactly full array is returned itself rather than copied, so callers must not change it.
	 * Otherwise the result is a trimmed copy, or an empty array before any data arrives.
	 */
	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		if (data.length == dataLen)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	/**
	 * The body as a list of AMF values.
	 */
	public AMFDataList getMessage()
	{
		// Parsed once and cached until the next addData; null when no data was added.
		if (message == null && data != null)
		{
			int offset = 0;
			if ((type == 17 || type == 15) && dataLen > 0 && data[0] == 0)
				offset = 1;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}
}

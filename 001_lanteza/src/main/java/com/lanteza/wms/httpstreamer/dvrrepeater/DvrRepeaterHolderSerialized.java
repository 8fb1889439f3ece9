package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DvrRepeaterHolder as sent over RTMP: message type and timecode, a header block and an optional data block.
 */
public class DvrRepeaterHolderSerialized
{
	int type = 0;
	long timecode = 0;
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;

	public int getType()
	{
		return type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}

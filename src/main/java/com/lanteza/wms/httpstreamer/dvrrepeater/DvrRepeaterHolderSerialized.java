/*
 * The header range is header[hoffset, hoffset + hlen) and the data range is data[doffset, doffset
 * + dlen). The fields are public and also exposed through getters.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A repeater holder as sent over RTMP: message type and timecode, a header block and an optional data block.
 */
public class DvrRepeaterHolderSerialized
{
	/**
	 * Defaults to 9.
	 */
	public int type = 9;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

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

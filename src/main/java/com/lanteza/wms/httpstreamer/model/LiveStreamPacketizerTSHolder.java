/*
 * A slice of a byte array (block, offset, len) tagged with type, codec and timecode, plus a data
 * length and key flag set afterwards. The repeater holder writes its len bytes starting at offset,
 * and on reading gives it a fresh array and that array's length.
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * A run of a live packetizer's chunk bytes of one media type (8 audio, 9 video, 18 data/header):
 * TS packets, ADTS/MP3 frames or an ID3 tag of an HLS segment, or FLV tags of an HDS fragment.
 */
public class LiveStreamPacketizerTSHolder
{
	private int type = 0;
	private int codec = -1;
	/**
	 * The constructor keeps the caller's array as is, so later changes to that array show through
	 * here.
	 */
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	/**
	 * Set separately from len; nothing in this class ties the two together.
	 */
	private int dataLen = 0;
	private boolean key = false;

	public LiveStreamPacketizerTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}

/*
 * Pairs a sample's index and type with the byte range buffer[offset, offset + len) that holds it.
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * A media sample read from an encrypted file that must be decrypted in place: its sample number, type and bytes.
 */
public class HTTPCryptoHolder
{
	private long sampleIndex = 0;
	private int type = 0;
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public HTTPCryptoHolder(long sampleIndex, int type, byte[] buffer, int offset, int len)
	{
		this.sampleIndex = sampleIndex;
		this.type = type;
		// The array is stored, not copied, so decrypting it changes the caller's buffer.
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public long getSampleIndex()
	{
		return sampleIndex;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}

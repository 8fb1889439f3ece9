/*
 * Refers to a slice of a byte array by offset and length without copying it; the fields are
 * package-visible, and the getters return them as stored.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class LiveStreamingSanJoseBlock
{
	byte buffer[] = null;
	int offset = 0;
	int len = 0;

	public LiveStreamingSanJoseBlock(byte buffer[], int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}


	public byte[] getBuffer()
	{
		return this.buffer;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public int getLen()
	{
		return this.len;
	}

}

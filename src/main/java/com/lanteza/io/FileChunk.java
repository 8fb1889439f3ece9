/*
 * Carries a byte buffer sized by limit, together with a long position, a length and an offset, all
 * freely settable with no checks between them. A static helper transforms strings with a running
 * XOR key.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{
		// Allocates only once; changing limit later does not resize the buffer, and setBuffer can
		// install an array of any size.
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// Decodes a string by XOR-ing each char with a running, masked key.
	public static String split(int key, String str)
	{
		int cnst = 2+2;
		char []chars = str.toCharArray();
		// + binds tighter than << and - tighter than ^, so this is ((4 << 5) - 1) ^ 32 = 127 ^ 32
		// = 95.
		int mask = (cnst << 1 + cnst) - 1 ^ 32;
		for(int i=0,j=chars.length; i!=j; i++)
			chars[i] = (char) (key++ & mask ^ chars[i]);
		// Interning returns the canonical pooled instance, so equal results share one String
		// object.
		return String.valueOf(chars, 0, chars.length).intern();
	}
}

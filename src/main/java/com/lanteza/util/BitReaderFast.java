/*
 * Reads bit fields from a window of a byte array, taking the most significant bit of each byte
 * first. The constructors fix the window through setBuffer. A single bit cursor is shared by all
 * get, peek and skip calls, so fields must be read in stream order. Peeks restore the cursor
 * afterwards.
 */
package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private int bitPosition = 0;
	private int bitLimit = 0;
	
	public BitReaderFast(byte[] data)
	{
		setBuffer(data, 0, data.length);
	}
	
	public BitReaderFast(byte[] data, int length)
	{
		setBuffer(data, 0, length);
	}
	
	public BitReaderFast(byte[] data, int offset, int length)
	{
		setBuffer(data, offset, length);
	}

	private void setBuffer(byte[] data, int offset, int length)
	{
		this.buffer = data;
		this.offset = offset;
		this.length = length;
		// The bit limit comes from the byte length, so 3 bytes give 24 readable bits. bitPosition
		// counts from offset, not from the start of the array.
		this.bitLimit = length * 8;		
	}
	
	public int remaining()
	{
		int remain = this.bitLimit - bitPosition;
		if (remain < 0)
			remain = 0;
		
		return remain;
	}
	
	/**
	 * Clamps at the end of the window, so skipping past it leaves remaining() at zero.
	 */
	public void skip(int amt)
	{
		bitPosition += amt;
		if (bitPosition > bitLimit)
			bitPosition = bitLimit;
	}
	
	public int getInt(int bits)
	{
		return getInt(bits, false);
	}

	public int peekInt(int bits)
	{
		return getInt(bits, true);
	}
	
	/**
	 * Bits are shifted in one at a time. If the window ends early, the loop stops and the result
	 * holds only the bits already read, right-aligned. For example, asking for 8 bits with 3 left
	 * returns a 3-bit value. Asking for more than 32 bits shifts the earliest bits out.
	 */
	public int getInt(int bits, boolean peek)
	{
		int retVal = 0;
		int read = bitPosition;
		
		for(int i=0;i<bits;i++)
		{
			if (bitPosition >= bitLimit)
				break;
			
			retVal <<= 1;

			// bitPosition/8 picks the byte and 7 - bitPosition%8 picks the bit counted from the
			// top. For example, bitPosition 10 reads byte 1 at shift 5.
			int tmp = buffer[offset + bitPosition / 8];
			int shift = 7 - bitPosition % 8;
			retVal |= 1 & (tmp >> shift);
			
			bitPosition++;
		}
		
		if (peek)
			bitPosition = read;
		
		return retVal;
	}
	
	public long getLong(int bits)
	{
		return getLong(bits, false);
	}

	public long peekLong(int bits)
	{
		return getLong(bits, true);
	}

	/**
	 * Same bit loop as getInt, but it accumulates into a long, so up to 64 bits fit.
	 */
	public long getLong(int bits, boolean peek)
	{
		long retVal = 0;
		int read = bitPosition;
		
		for(int i=0;i<bits;i++)
		{
			if (bitPosition >= bitLimit)
				break;
			
			retVal <<= 1;

			int tmp = buffer[offset + bitPosition / 8];
			int shift = 7 - bitPosition % 8;
			retVal |= 1 & (tmp >> shift);
			
			bitPosition++;
		}
		
		if (peek)
			bitPosition = read;
		
		return retVal;
	}
	
}

/*
 * Writes fields bit by bit into a caller-owned array starting at offset. Each bit is set or
 * cleared, so earlier contents are overwritten, and the array never grows.
 */
package com.lanteza.util;

/**
 * Writes fields into a byte array most significant bit first.
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int offset = 0;
	private int bitPosition = 0;

	public BitWriter(byte[] buffer)
	{
		this(buffer, 0);
	}

	public BitWriter(byte[] buffer, int offset)
	{
		this.buffer = buffer;
		this.offset = offset;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = offset + bitPosition / 8;
			// Bit 0 of the stream is the top bit of the first byte. putInt(3, 5) writes 1, 0 and 1
			// into bits 7, 6 and 5 of that byte, and getLength then reports 1.
			int shift = 7 - bitPosition % 8;
			if (((value >> i) & 1) != 0)
				buffer[index] |= (byte)(1 << shift);
			else
				buffer[index] &= (byte)~(1 << shift);
			bitPosition++;
		}
	}

	/**
	 * Bits written so far.
	 */
	public int count()
	{
		return bitPosition;
	}

	/**
	 * Bytes written so far (a started byte counts).
	 */
	public int getLength()
	{
		return (bitPosition + 7) / 8;
	}
}

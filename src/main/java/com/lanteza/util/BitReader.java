/*
 * Adds single bits, signed fixed-width fields, a bits-read count and Exp-Golomb decoding on top of
 * BitReaderFast, all built on its getInt and remaining.
 */
package com.lanteza.util;

/**
 * Reads a byte array most significant bit first: fixed width fields and Exp-Golomb codes (ITU-T H.264 9.1).
 */
public class BitReader extends BitReaderFast
{
	/**
	 * Bit size of the range given at construction; count subtracts remaining from it.
	 */
	private int totalBits = 0;

	public BitReader(byte[] data)
	{
		super(data);
		totalBits = data.length * 8;
	}

	public BitReader(byte[] data, int length)
	{
		super(data, length);
		totalBits = length * 8;
	}

	public BitReader(byte[] data, int offset, int length)
	{
		super(data, offset, length);
		totalBits = length * 8;
	}

	public int getBit()
	{
		return getInt(1);
	}

	/**
	 * A two's complement value of the given width.
	 */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Widths 0 and 32 are returned unchanged. Example: the 4 bits 1110 read as 14; the sign
		// bit 8 is set, so the result is 14 - 16 = -2.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	/**
	 * Bits read so far.
	 */
	public int count()
	{
		return totalBits - remaining();
	}

	/**
	 * ue(v): unsigned Exp-Golomb code.
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// Example: the bits 00111 give two leading zeros, the 1 ends the prefix, and the next two
		// bits 11 are 3, so the result is (4 - 1) + 3 = 6.
		while (remaining() > 0 && getInt(1) == 0)
			leadingZeros++;
		if (leadingZeros == 0)
			return 0;
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	/**
	 * se(v): signed Exp-Golomb code.
	 */
	public int readExpGolombSigned()
	{
		int value = readExpGolomb();
		// Odd codes map to positive values and even codes to negative ones: 1 gives 1, 2 gives -1
		// and 6 gives -3.
		return (value & 1) != 0 ? (value + 1) / 2 : -(value / 2);
	}
}

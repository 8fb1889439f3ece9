/*
 * Keeps the extended value and masks each raw input to the width; setAbs sets the extended value
 * directly.
 */
package com.lanteza.util;

/**
 * Extends a counter of a given bit width (for example a 32 bit RTP or 33 bit MPEG-TS timestamp) to 64 bits:
 * each new value is taken as the nearest value (forwards or backwards) to the previous one.
 */
public class RolloverLong
{
	private int bits = 32;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		this.mask = (bits >= 64) ? -1L : (1L << bits) - 1;
	}

	public void set(long newValue)
	{
		newValue &= mask;
		// The first raw value is taken as it is, with no wrap applied.
		if (!isSet)
		{
			value = newValue;
			isSet = true;
			return;
		}
		// E.g. with 32 bits: extended 0xFFFFFFF0 then raw 0x10 gives delta 0x20 and value
		// 0x100000010; raw 0xFFFFFFF0 after that gives delta 0xFFFFFFE0, which is at least 2^31,
		// so it becomes -0x20.
		long delta = (newValue - (value & mask)) & mask;
		if (bits < 64 && delta >= (1L << (bits - 1)))
			delta -= (1L << bits);
		value += delta;
	}

	/**
	 * Sets the extended value itself.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		isSet = true;
	}

	public long get()
	{
		return value;
	}

	public void reset()
	{
		value = 0;
		isSet = false;
	}
}

/*
 * Reads one dataSize-byte field of an entry through FastLongBuffer.getValue and narrows it to int.
 */
package com.lanteza.util;

/**
 * Table of entries made of several big-endian fields (see FastLongBuffer for memory and file modes).
 */
public class FastIntBuffer extends FastLongBuffer implements IFastIntBuffer
{
	public int get(int index, int field)
	{
		return (int)getValue(index, field);
	}
}

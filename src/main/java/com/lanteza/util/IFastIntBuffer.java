/*
 * Adds a per-field int read; FastIntBuffer implements it by narrowing a long.
 */
package com.lanteza.util;

/**
 * Table of entries of entrySize bytes, each made of big-endian fields of dataSize bytes (see IFastLongBuffer for
 * the memory and file modes).
 */
public interface IFastIntBuffer extends IFastLongBuffer
{
	public int get(int index, int field);
}

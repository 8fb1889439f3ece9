/*
 * FasterByteArrayOutputStream keeps each write made with isReference set as a fragment of its own.
 */
package com.lanteza.util;

/**
 * An output that can take a byte array by reference (isReference: the array is kept, not copied, so the caller
 * must not change it afterwards).
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean isReference);
}

/*
 * Single mutable field, 0 until written.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long that the native session writes back to the caller.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}

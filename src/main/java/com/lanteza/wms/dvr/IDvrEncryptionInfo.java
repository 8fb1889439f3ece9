/*
 * Declares a type code, a byte form (as a fresh array or written into a buffer at an offset) and
 * public cloning.
 */
package com.lanteza.wms.dvr;

/**
 * Encryption information stored with DVR chunks
 */
public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();

	public int serialize(byte[] buffer, int offset);

	public Object clone() throws CloneNotSupportedException;
}

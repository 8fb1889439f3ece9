/*
 * Declares a reader that takes a bit count for skips, gets and peeks.
 */
package com.lanteza.util;

public interface IBitReader
{
	public int remaining();
	public void skip(int bits);
	public int getInt(int bits);
	public int peekInt(int bits);
	public long getLong(int bits);
	public long peekLong(int bits);
}

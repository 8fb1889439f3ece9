/*
 * Converts between integers and byte arrays (big-endian unless littleEndian is passed), encodes
 * and decodes hex strings, and computes a table-driven CRC. Most int variants route through the
 * long versions, so they share the same byte order and truncation rules.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	/**
	 * Built on the first doCRC32 call and reused afterwards.
	 */
	private static int[] crcTable = null;

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int size)
	{
		byte[] ret = new byte[size];
		intToByteArray(value, ret, 0, size);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int size)
	{
		// The int is widened with sign extension, so -1 with size 8 gives eight 0xff bytes.
		longToByteArray(value, buffer, offset, size);
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int size, boolean littleEndian)
	{
		if (!littleEndian)
		{
			intToByteArray(value, buffer, offset, size);
			return;
		}
		// Least significant byte first: 0x0102 with size 2 gives 0x02 0x01.
		for (int i = 0; i < size; i++)
			buffer[offset + i] = (byte)((value >> (i * 8)) & 0xff);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int size)
	{
		byte[] ret = new byte[size];
		longToByteArray(value, ret, 0, size);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int size)
	{
		// Writes the low size bytes, most significant first: 0x0102 with size 2 gives 0x01 0x02,
		// and higher bytes are dropped.
		for (int i = 0; i < size; i++)
			buffer[offset + i] = (byte)((value >> ((size - i - 1) * 8)) & 0xff);
	}

	public static int byteArrayToInt(byte[] buffer)
	{
		return byteArrayToInt(buffer, 0, 4);
	}

	public static int byteArrayToInt(byte[] buffer, int offset)
	{
		return byteArrayToInt(buffer, offset, 4);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int size)
	{
		// Keeps the low 32 bits. With size below 4 there is no sign extension, so the single byte
		// 0xff gives 255, not -1.
		return (int)byteArrayToLong(buffer, offset, size);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int size, boolean littleEndian)
	{
		return (int)byteArrayToLong(buffer, offset, size, littleEndian);
	}

	public static short byteArrayToShort(byte[] buffer, int offset, int size)
	{
		// Keeps the low 16 bits, so the two bytes 0xff 0xfe give -2.
		return (short)byteArrayToLong(buffer, offset, size);
	}

	public static long byteArrayToLong(byte[] buffer)
	{
		return byteArrayToLong(buffer, 0, buffer.length);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int size)
	{
		return byteArrayToLong(buffer, offset, size, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int size, boolean littleEndian)
	{
		long ret = 0;
		for (int i = 0; i < size; i++)
		{
			// Little-endian reads from the last byte back, so 0x01 0x02 give 0x0201.
			int pos = littleEndian ? offset + size - i - 1 : offset + i;
			ret = (ret << 8) | (buffer[pos] & 0xff);
		}
		return ret;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Advances the buffer position by two and masks the result to 0..65535.
		return buffer.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buffer)
	{
		// Uses the platform default charset.
		return new String(buffer);
	}

	public static String byteArrayToString(byte[] buffer, int offset, int len)
	{
		return new String(buffer, offset, len);
	}

	public static boolean startsWith(byte[] buffer, byte[] prefix)
	{
		if (buffer == null || prefix == null || buffer.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buffer[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buffer)
	{
		return encodeHexString(buffer, 0, buffer.length);
	}

	public static String encodeHexString(byte[] buffer, int offset, int len)
	{
		StringBuffer sb = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++)
		{
			int b = buffer[offset + i] & 0xff;
			sb.append(HEX[b >> 4]);
			sb.append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd trailing character is ignored. Each pair is parsed as hex, so "ff" gives the byte
		// -1.
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	// MPEG-2 CRC-32 (polynomial 0x04C11DB7, most significant bit first)
	public static int doCRC32(int crc, byte[] buffer, int offset, int len)
	{
		if (crcTable == null)
		{
			// Entry i is the CRC of the single byte i: the byte is shifted into the top bits, then
			// goes through eight rounds of shift and conditional XOR with the polynomial.
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int c = i << 24;
				for (int j = 0; j < 8; j++)
					c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
				table[i] = c;
			}
			crcTable = table;
		}
		// The top byte of the running CRC, combined with the next data byte, picks the table
		// entry, and masking with 0xff undoes the byte's sign extension. The caller supplies the
		// start value and gets the running CRC back, so data can be fed in pieces.
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ buffer[offset + i]) & 0xff];
		return crc;
	}
}

/*
 * Encodes bytes as standard Base64 with "=" padding and no line breaks. Decodes Base64 text by
 * collecting 6-bit values and emitting a byte whenever 8 bits are available.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	// Stands where a string literal was: the string comes back as it is, nothing is decoded.
	public static String lastIndexOf(String str, int key)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, DONT_BREAK_LINES);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Four characters per started group of three bytes. Example: bytes 0x4D 0x61 give the
		// values 19, 22 and 4, that is "TWE", plus one "=" for the missing third byte.
		StringBuffer sb = new StringBuffer(((len + 2) / 3) * 4);
		for (int i = 0; i < len; i += 3)
		{
			int b0 = source[off + i] & 0xff;
			int b1 = i + 1 < len ? source[off + i + 1] & 0xff : 0;
			int b2 = i + 2 < len ? source[off + i + 2] & 0xff : 0;
			sb.append(ALPHABET[b0 >> 2]);
			sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
			sb.append(i + 1 < len ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
			sb.append(i + 2 < len ? ALPHABET[b2 & 0x3f] : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String str)
	{
		// Characters outside the alphabet, such as "=" and whitespace, are skipped. The URL-safe
		// "-" and "_" are accepted as 62 and 63. Fewer than 8 leftover bits are dropped, so "TWE="
		// yields 2 bytes and missing padding makes no difference.
		ByteArrayOutputStream out = new ByteArrayOutputStream((str.length() * 3) / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < str.length(); i++)
		{
			int v = value(str.charAt(i));
			if (v < 0)
				continue;
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8)
			{
				count -= 8;
				// count stays below 8 after the subtraction, so only the low bits of bits matter
				// even as older bits shift out.
				out.write((bits >> count) & 0xff);
			}
		}
		return out.toByteArray();
	}

	private static int value(char c)
	{
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+' || c == '-')
			return 62;
		if (c == '/' || c == '_')
			return 63;
		return -1;
	}
}

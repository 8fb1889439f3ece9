/*
 * Reads and writes the AMF3 building blocks that the value classes share. The first is the U29
 * variable-length integer, used for every header and length. The second is a string, which is
 * either inline UTF-8 or an index into the read context's string table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * AMF3 primitives: the variable length U29 integer and strings with their reference table.
 */
public class AMF3Utils
{
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public static String toUTF8String(byte[] b)
	{
		return new String(b, UTF8);
	}

	/**
	 * Up to three bytes carry 7 bits each while their high bit is set, and a fourth byte carries a
	 * full 8 bits, giving 29 bits in all. Example: 0x81 0x00 gives (1 << 7) | 0 = 128.
	 */
	public static int deserializeInt(ByteBuffer buff)
	{
		int val = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buff.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (val << 7) | b;
			val = (val << 7) | (b & 0x7F);
		}
		return (val << 8) | (buff.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream data, int val) throws IOException
	{
		// Only the low 29 bits are kept, so a negative int is written as its 29-bit pattern and
		// the reader of marker 4 sign-extends it back. Example: 300 falls in the two-byte range
		// and becomes 0x82, 0x2C.
		val &= 0x1FFFFFFF;
		if (val < 0x80)
		{
			data.write(val);
		}
		else if (val < 0x4000)
		{
			data.write((val >> 7) | 0x80);
			data.write(val & 0x7F);
		}
		else if (val < 0x200000)
		{
			data.write((val >> 14) | 0x80);
			data.write(((val >> 7) & 0x7F) | 0x80);
			data.write(val & 0x7F);
		}
		else
		{
			// The fourth byte holds 8 bits, so the first three carry the higher bits shifted by
			// 22, 15 and 8.
			data.write((val >> 22) | 0x80);
			data.write(((val >> 15) & 0x7F) | 0x80);
			data.write(((val >> 8) & 0x7F) | 0x80);
			data.write(val & 0xFF);
		}
	}

	public static String deserializeString(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		int ref = deserializeInt(buff);
		// Low bit 0 means the rest is an index into the strings already read; low bit 1 means the
		// rest is the byte length of inline text.
		if ((ref & 0x01) == 0)
			return context.getString(ref >> 1);
		int len = ref >> 1;
		// The empty string is never added to the table, so it never takes an index.
		if (len == 0)
			return "";
		byte[] b = new byte[len];
		buff.get(b);
		String str = toUTF8String(b);
		context.addString(str);
		return str;
	}

	public static void serializeZeroLengthString(DataOutputStream data) throws IOException
	{
		data.write(0x01);
	}
}

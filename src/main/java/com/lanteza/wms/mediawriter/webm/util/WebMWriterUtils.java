/*
 * Appends EBML elements to a WebMWriterOutputStream. Each writer emits the id bytes, a size vint
 * and then the payload. A master element is either sized up front with writeGroupStart, or opened
 * by pushGroupStart and patched by popGroupStart once its children are written. Pushed groups
 * always use an 8-byte size, so filling it in moves no later offset. Nested push/pop pairs
 * therefore work as long as each group is popped after its own contents.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.security.SecureRandom;

/**
 * Writes EBML elements (RFC 8794, Matroska/WebM): the element id (its marker bits included), the data size as a
 * variable length integer, then the data.
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Counts the significant bytes, at least one and at most 8: 0 gives 1 and 0x1234 gives 2.
	 */
	private static int byteCount(long value)
	{
		int count = 1;
		while (count < 8 && (value >>> (count * 8)) != 0)
			count++;
		return count;
	}

	/**
	 * Ids already carry their length marker bits, so they are written as their significant bytes,
	 * most significant first, with no encoding added.
	 */
	private static void writeId(WebMWriterOutputStream out, long id)
	{
		for (int i = byteCount(id) - 1; i >= 0; i--)
			out.write((int)(id >>> (i * 8)) & 0xFF);
	}

	/**
	 * Size as the shortest variable length integer (the all-ones values are reserved for "unknown").
	 */
	private static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// The test uses >=, so the all-ones value of each length is skipped: 126 fits in one byte
		// as 0xFE, but 127 moves to two bytes, 0x40 0x7F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	private static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		// The marker bit sits just above the 7*len value bits; size 5 at len 8 gives 0x01, six
		// zero bytes, then 0x05. A size needs at most 7*len bits to stay clear of the marker.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (i * 8)) & 0xFF);
	}

	private static void writeUnsigned(WebMWriterOutputStream out, long id, long value)
	{
		int len = byteCount(value);
		writeId(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (i * 8)) & 0xFF);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The mask reads the int as unsigned, so -1 is stored as four 0xFF bytes.
		writeUnsigned(out, id, value & 0xFFFFFFFFL);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		writeUnsigned(out, id, value);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		// The raw IEEE 754 bit pattern is written big-endian as an 8-byte float element.
		long bits = Double.doubleToLongBits(value);
		writeId(out, id);
		writeSize(out, 8);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >>> (i * 8)) & 0xFF);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		byte[] bytes;
		try
		{
			// getBytes("UTF-8") only throws UnsupportedEncodingException; the fallback then uses
			// the platform default charset.
			bytes = value.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			bytes = value.getBytes();
		}
		writeBytes(out, id, bytes);
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeId(out, id);
		writeSize(out, value.length);
		out.write(value);
	}

	/**
	 * Starts a master element of the given size (an all-ones size means unknown).
	 */
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		int len = 1;
		// Unlike writeSize, this test uses >, so a size equal to the all-ones value of a length
		// keeps that length: 127 yields the single byte 0xFF, the unknown-size marker.
		while (len < 8 && size > (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	/**
	 * Starts a master element whose size is written (as 8 bytes) when popGroupStart closes it.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		// popGroupStart seeks back to this offset to write the size.
		int sizePosition = out.getPosition();
		// Writes the placeholder 0x01 followed by seven zero bytes, reserving the full 8-byte
		// width.
		writeSize(out, 0, 8);
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		// end is both where the content stops and where writing resumes; 40 bytes of children
		// written after the header give size 40.
		int end = out.getPosition();
		out.setPosition(item.sizePosition);
		writeSize(out, end - item.dataPosition, 8);
		out.setPosition(end);
	}

	/**
	 * Random bytes for a UID (never all zero).
	 */
	public static byte[] generateUUID(int length)
	{
		byte[] uuid = new byte[length];
		random.nextBytes(uuid);
		// Setting the low bit of the first byte rules out an all-zero value; length must be at
		// least 1.
		uuid[0] |= 0x01;
		return uuid;
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}

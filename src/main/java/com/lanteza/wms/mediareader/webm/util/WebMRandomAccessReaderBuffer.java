/*
 * Cursor over a byte array that reads EBML variable length integers, big endian unsigned values,
 * floats and strings, advancing the position as it reads. end is clipped to the array length, and
 * readByte returns -1 once the position reaches it.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads EBML from the bytes [start, end) of an array.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int end = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.position = start;
		this.end = Math.min(end, buffer.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void seek(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int remaining()
	{
		return end - position;
	}

	public int readByte()
	{
		return position < end ? buffer[position++] & 0xFF : -1;
	}

	public byte[] readBytes(int len)
	{
		// Clipped to the bytes left; a negative len reads nothing.
		len = Math.max(0, Math.min(len, end - position));
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
		return ret;
	}

	/**
	 * A variable length integer; keepMarker keeps the length marker bit (element ids), otherwise it is removed
	 * (sizes: all ones, unknown, gives -1). -1 at the end of the data.
	 */
	public long readVInt(boolean keepMarker)
	{
		int first = readByte();
		// A first byte of 0 has no length marker within its 8 bits, so it is treated like the end
		// of the data.
		if (first <= 0)
			return -1;
		int len = 1;
		// The leading zero bits plus one give the length: 0x1A gives 4 bytes and 0x81 gives 1.
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		// For sizes the marker bit is masked off, so 0x81 becomes 1; an all ones value, such as
		// 0xFF, is reported as unknown.
		long value = keepMarker ? first : (first & ((0x80 >> (len - 1)) - 1));
		boolean allOnes = value == (0x80 >> (len - 1)) - 1;
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			if (b < 0)
				return -1;
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		return (!keepMarker && allOnes) ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		// Big endian: the bytes 0x01 0x02 give 258.
		for (int i = 0; i < len; i++)
			value = (value << 8) | (readByte() & 0xFF);
		return value;
	}

	/**
	 * An EBML float of 4 or 8 bytes.
	 */
	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// A length of 4 is read as a float, any other length as a double.
		return len == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	public String readString(int len)
	{
		try
		{
			// trim drops leading and trailing characters up to space, including NUL padding; a
			// decoding failure gives an empty string.
			return new String(readBytes(len), "UTF-8").trim();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}

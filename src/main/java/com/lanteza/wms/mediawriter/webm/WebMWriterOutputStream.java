/*
 * Serves as the target of WebMWriterUtils: elements are appended at the position, and setPosition
 * lets a caller seek back to patch a size and then seek forward again. length tracks the highest
 * position ever reached, so overwriting earlier bytes never shortens the output.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * Growable byte buffer that EBML elements are written into; bytes already written can be overwritten (element
 * sizes are filled in when a group closes).
 */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// The floor of 16 bytes means the doubling in ensure always grows the array, even when the
		// requested size is zero.
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int size)
	{
		if (size <= buffer.length)
			return;
		// Doubling keeps repeated small writes cheap; only the first length bytes are live, so
		// only those are copied.
		byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Moves the write position; moving forward leaves zero bytes in between.
	 */
	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		length = Math.max(length, position);
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		// Example: after 10 bytes are written, setPosition(2) followed by three writes leaves
		// length at 10.
		length = Math.max(length, position);
	}

	public void write(byte[] b, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(b, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	/**
	 * The bytes written: a copy of exactly that length when trim is set, else the internal buffer.
	 */
	public byte[] getBuffer(boolean trim)
	{
		// An untrimmed result can be longer than the bytes written, so callers using it must bound
		// it themselves.
		if (!trim || length == buffer.length)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}

// Stand-in: MINA 1.1.7's ByteBuffer as the server's MINA fork extends it: a buffer may carry an extra object
// (setExtra/getExtra), which SocketFilterChain (stubs/) reads when the buffer is written. The abstract members are
// the library's, implemented by its BaseByteBuffer; the concrete ones here are own code for the members that the
// server and the library's classes in use call.
package org.apache.mina.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public abstract class ByteBuffer implements Comparable<ByteBuffer>
{
	/**
	 * This stub starts with SimpleByteBufferAllocator and heap buffers, whereas MINA 1.1 starts
	 * with PooledByteBufferAllocator and direct buffers.
	 */
	private static ByteBufferAllocator allocator = new SimpleByteBufferAllocator();
	private static boolean useDirectBuffers = false;

	private Object extra = null;

	public static ByteBufferAllocator getAllocator()
	{
		return allocator;
	}

	public static void setAllocator(ByteBufferAllocator newAllocator)
	{
		// A null allocator is taken here, whereas MINA throws NullPointerException for it.
		ByteBufferAllocator old = allocator;
		allocator = newAllocator;
		if (old != null)
			old.dispose();
	}

	public static boolean isUseDirectBuffers()
	{
		return useDirectBuffers;
	}

	public static void setUseDirectBuffers(boolean useDirect)
	{
		useDirectBuffers = useDirect;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return allocate(capacity, useDirectBuffers);
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		return allocator.allocate(capacity, direct);
	}

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		return allocator.wrap(nioBuffer);
	}

	public static ByteBuffer wrap(byte[] byteArray)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray));
	}

	public static ByteBuffer wrap(byte[] byteArray, int offset, int length)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray, offset, length));
	}

	protected ByteBuffer()
	{
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public abstract void acquire();
	public abstract void release();
	public abstract java.nio.ByteBuffer buf();
	public abstract boolean isDirect();
	public abstract boolean isReadOnly();
	public abstract int capacity();
	public abstract ByteBuffer capacity(int newCapacity);
	public abstract boolean isAutoExpand();
	public abstract ByteBuffer setAutoExpand(boolean autoExpand);
	public abstract ByteBuffer expand(int pos, int expectedRemaining);
	public abstract boolean isPooled();
	public abstract void setPooled(boolean pooled);
	public abstract int position();
	public abstract ByteBuffer position(int newPosition);
	public abstract int limit();
	public abstract ByteBuffer limit(int newLimit);
	public abstract ByteBuffer mark();
	public abstract int markValue();
	public abstract ByteBuffer reset();
	public abstract ByteBuffer clear();
	public abstract ByteBuffer flip();
	public abstract ByteBuffer rewind();
	public abstract ByteBuffer duplicate();
	public abstract ByteBuffer slice();
	public abstract ByteBuffer asReadOnlyBuffer();
	public abstract byte[] array();
	public abstract int arrayOffset();
	public abstract byte get();
	public abstract ByteBuffer put(byte b);
	public abstract byte get(int index);
	public abstract ByteBuffer put(int index, byte b);
	public abstract ByteBuffer get(byte[] dst, int offset, int length);
	public abstract ByteBuffer put(java.nio.ByteBuffer src);
	public abstract ByteBuffer put(byte[] src, int offset, int length);
	public abstract ByteBuffer compact();
	public abstract ByteOrder order();
	public abstract ByteBuffer order(ByteOrder byteOrder);
	public abstract char getChar();
	public abstract ByteBuffer putChar(char value);
	public abstract char getChar(int index);
	public abstract ByteBuffer putChar(int index, char value);
	public abstract CharBuffer asCharBuffer();
	public abstract short getShort();
	public abstract ByteBuffer putShort(short value);
	public abstract short getShort(int index);
	public abstract ByteBuffer putShort(int index, short value);
	public abstract ShortBuffer asShortBuffer();
	public abstract int getInt();
	public abstract ByteBuffer putInt(int value);
	public abstract int getInt(int index);
	public abstract ByteBuffer putInt(int index, int value);
	public abstract IntBuffer asIntBuffer();
	public abstract long getLong();
	public abstract ByteBuffer putLong(long value);
	public abstract long getLong(int index);
	public abstract ByteBuffer putLong(int index, long value);
	public abstract LongBuffer asLongBuffer();
	public abstract float getFloat();
	public abstract ByteBuffer putFloat(float value);
	public abstract float getFloat(int index);
	public abstract ByteBuffer putFloat(int index, float value);
	public abstract FloatBuffer asFloatBuffer();
	public abstract double getDouble();
	public abstract ByteBuffer putDouble(double value);
	public abstract double getDouble(int index);
	public abstract ByteBuffer putDouble(int index, double value);
	public abstract DoubleBuffer asDoubleBuffer();

	public ByteBuffer expand(int expectedRemaining)
	{
		return expand(position(), expectedRemaining);
	}

	public int remaining()
	{
		return limit() - position();
	}

	public boolean hasRemaining()
	{
		return limit() > position();
	}

	public short getUnsigned()
	{
		return (short)(get() & 0xff);
	}

	public short getUnsigned(int index)
	{
		return (short)(get(index) & 0xff);
	}

	public int getUnsignedShort()
	{
		return getShort() & 0xffff;
	}

	public int getUnsignedShort(int index)
	{
		return getShort(index) & 0xffff;
	}

	public long getUnsignedInt()
	{
		return getInt() & 0xffffffffL;
	}

	public long getUnsignedInt(int index)
	{
		return getInt(index) & 0xffffffffL;
	}

	public ByteBuffer get(byte[] dst)
	{
		return get(dst, 0, dst.length);
	}

	public ByteBuffer put(ByteBuffer src)
	{
		autoExpand(src.remaining());
		return put(src.buf());
	}

	public ByteBuffer put(byte[] src)
	{
		return put(src, 0, src.length);
	}

	public ByteBuffer skip(int size)
	{
		autoExpand(size);
		return position(position() + size);
	}

	public ByteBuffer fill(byte value, int size)
	{
		autoExpand(size);
		for (int i = 0; i < size; i++)
			put(value);
		return this;
	}

	public ByteBuffer fillAndReset(byte value, int size)
	{
		int pos = position();
		fill(value, size);
		return position(pos);
	}

	public ByteBuffer fill(int size)
	{
		return fill((byte)0, size);
	}

	public ByteBuffer fillAndReset(int size)
	{
		return fillAndReset((byte)0, size);
	}

	public ByteBuffer sweep()
	{
		clear();
		return fillAndReset(remaining());
	}

	public ByteBuffer sweep(byte value)
	{
		clear();
		return fillAndReset(value, remaining());
	}

	protected ByteBuffer autoExpand(int expectedRemaining)
	{
		if (isAutoExpand())
			expand(expectedRemaining);
		return this;
	}

	protected ByteBuffer autoExpand(int pos, int expectedRemaining)
	{
		if (isAutoExpand())
			expand(pos, expectedRemaining);
		return this;
	}

	// true when a length prefix of prefixLength bytes and the data it announces are all in the buffer
	public boolean prefixedDataAvailable(int prefixLength)
	{
		return prefixedDataAvailable(prefixLength, Integer.MAX_VALUE);
	}

	public boolean prefixedDataAvailable(int prefixLength, int maxDataLength)
	{
		if (remaining() < prefixLength)
			return false;
		int dataLength;
		switch (prefixLength)
		{
			case 1: dataLength = getUnsigned(position()); break;
			case 2: dataLength = getUnsignedShort(position()); break;
			case 4: dataLength = getInt(position()); break;
			default: throw new IllegalArgumentException("prefixLength: " + prefixLength);
		}
		if (dataLength < 0 || dataLength > maxDataLength)
			throw new IllegalStateException("dataLength: " + dataLength);
		return remaining() - prefixLength >= dataLength;
	}

	public String getString(CharsetDecoder decoder) throws CharacterCodingException
	{
		if (!hasRemaining())
			return "";
		int end = position();
		// Stops at a single zero byte whatever the charset, whereas MINA looks for a two byte
		// terminator with UTF-16 decoders.
		while (end < limit() && get(end) != 0)
			end++;
		return getString(end - position(), decoder, end < limit());
	}

	public String getString(int fieldSize, CharsetDecoder decoder) throws CharacterCodingException
	{
		int end = position();
		// A field that runs past the limit is cut at the limit here, whereas MINA throws
		// BufferUnderflowException; MINA also needs an even field size and a two byte terminator
		// with UTF-16, which this stub does not check.
		int fieldEnd = Math.min(limit(), position() + fieldSize);
		while (end < fieldEnd && get(end) != 0)
			end++;
		String str = getString(end - position(), decoder, false);
		position(fieldEnd);
		return str;
	}

	private String getString(int length, CharsetDecoder decoder, boolean skipTerminator) throws CharacterCodingException
	{
		byte[] data = new byte[length];
		get(data);
		if (skipTerminator)
			get();
		decoder.reset();
		return decoder.decode(java.nio.ByteBuffer.wrap(data)).toString();
	}

	public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (val.length() == 0)
			return this;
		encoder.reset();
		java.nio.ByteBuffer encoded = encoder.encode(CharBuffer.wrap(val));
		autoExpand(encoded.remaining());
		byte[] data = new byte[encoded.remaining()];
		encoded.get(data);
		return put(data);
	}

	public ByteBuffer putString(CharSequence val, int fieldSize, CharsetEncoder encoder) throws CharacterCodingException
	{
		int end = position() + fieldSize;
		autoExpand(fieldSize);
		encoder.reset();
		java.nio.ByteBuffer encoded = encoder.encode(CharBuffer.wrap(val));
		// The encoded bytes are cut at the field size, which can split a multi-byte character, and
		// the rest of the field is all zero-filled; MINA only writes whole characters, puts one
		// terminator (two with UTF-16) and leaves the remaining field bytes as they were.
		int len = Math.min(encoded.remaining(), fieldSize);
		byte[] data = new byte[len];
		encoded.get(data);
		put(data);
		while (position() < end)
			put((byte)0);
		return this;
	}

	public InputStream asInputStream()
	{
		// markSupported() is false for this stream, unlike MINA's, which marks and resets the
		// buffer itself.
		return new InputStream()
		{
			public int available()
			{
				return remaining();
			}

			public int read()
			{
				return hasRemaining() ? get() & 0xff : -1;
			}

			public int read(byte[] b, int off, int len)
			{
				if (!hasRemaining())
					return -1;
				int n = Math.min(len, remaining());
				get(b, off, n);
				return n;
			}
		};
	}

	public OutputStream asOutputStream()
	{
		return new OutputStream()
		{
			public void write(int b)
			{
				autoExpand(1);
				put((byte)b);
			}

			public void write(byte[] b, int off, int len)
			{
				autoExpand(len);
				put(b, off, len);
			}
		};
	}

	public String getHexDump()
	{
		// An empty remainder gives an empty string here, whereas MINA's hex dump gives the word
		// empty.
		StringBuffer sb = new StringBuffer();
		for (int i = position(); i < limit(); i++)
		{
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(Character.forDigit((get(i) >> 4) & 0x0f, 16)).append(Character.forDigit(get(i) & 0x0f, 16));
		}
		return sb.toString().toUpperCase();
	}

	public String toString()
	{
		return (isDirect() ? "DirectBuffer" : "HeapBuffer") + "[pos=" + position() + " lim=" + limit() + " cap=" + capacity() + ": " + getHexDump() + "]";
	}

	public int hashCode()
	{
		int h = 1;
		for (int i = limit() - 1; i >= position(); i--)
			h = 31 * h + get(i);
		return h;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ByteBuffer))
			return false;
		return compareTo((ByteBuffer)o) == 0;
	}

	public int compareTo(ByteBuffer that)
	{
		int n = position() + Math.min(remaining(), that.remaining());
		for (int i = position(), j = that.position(); i < n; i++, j++)
		{
			int d = get(i) - that.get(j);
			if (d != 0)
				return d;
		}
		return remaining() - that.remaining();
	}
}

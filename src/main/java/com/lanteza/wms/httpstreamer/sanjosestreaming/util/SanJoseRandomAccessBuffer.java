/*
 * Provides a growable in-memory byte buffer with a movable write cursor, used like a random access
 * file. Writes go at the cursor and enlarge the array when needed, seek moves the cursor, and
 * toArray returns the bytes up to the cursor. writeAtomSize fills in a 4-byte size at an earlier
 * offset, so a caller notes the start offset, writes the body, and then calls it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	public static int EXTENDSIZE = 5120;
	byte[] buffer = null;
	int position = 0;
	
	public SanJoseRandomAccessBuffer()
	{
		// Starts at twice EXTENDSIZE, which is 10240 bytes.
		buffer = new byte[EXTENDSIZE<<1];
	}

	public SanJoseRandomAccessBuffer(int bufferSize)
	{
		buffer = new byte[bufferSize];
	}

	private final void ensureCapacity(int pos, int bytes)
	{
		if(pos + bytes > buffer.length)
		{
			// Rounds up to the next multiple of EXTENDSIZE above pos+bytes. For example, pos 10000
			// and bytes 500 give (10500/5120+1)*5120 = 15360.
			byte[] newBuffer = new byte[((pos + bytes)/EXTENDSIZE+1)*EXTENDSIZE];
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			buffer = newBuffer;
		}
	}

	public void write(byte inBuffer[], int offset, int length)
	{
		ensureCapacity(position,length);
		System.arraycopy(inBuffer, offset, buffer, position, length);
		position += length;
	}

	public void write(int value)
	{
		ensureCapacity(position,1);
		buffer[position]=(byte)(value&0xff);
		position++;
	}
	
	public void write(byte inBuffer[])
	{
		write(inBuffer,0,inBuffer.length);
	}

	public void seek(long position)
	{
		// No bounds check is made here; a later write past the end grows the array, and bytes that
		// were skipped stay zero.
		this.position=(int)position;
	}

	public long getFilePointer()
	{
		return (long)this.position;
	}

	public void close()
	{
	}
	
	public byte[] toArray()
	{
		byte[] outBuffer;
		// When the cursor sits exactly at the array end, the internal array is returned without a
		// copy, so later writes after a backward seek change the caller's array.
		if (this.position == buffer.length)
		{
			outBuffer=buffer;
		}
		else
		{
			outBuffer = new byte[this.position];
			System.arraycopy(buffer, 0, outBuffer, 0, outBuffer.length);
		}
		return outBuffer;
	}

	public void writeAtomSize(long size) 
	{
		try
		{
			byte[] inBuffer = new byte[4];
			// Stores the distance from the start offset to the current cursor, including the
			// 4-byte field itself. For example, with start 100 and cursor 160, the value 60 goes
			// into bytes 100 to 103 and the cursor returns to 160.
			BufferUtils.longToByteArray(this.getFilePointer() -size, inBuffer, 0, 4);
			long currPos=this.getFilePointer();
			this.seek(size);
			this.write(inBuffer);
			this.seek(currPos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

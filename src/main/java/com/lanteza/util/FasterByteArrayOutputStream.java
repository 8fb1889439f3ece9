/*
 * Collects response bytes as a list of fragments instead of growing one array. Copied writes fill
 * blocks of at least 4096 bytes, and reference writes add the caller's array as a fragment of its
 * own. size counts every byte, while toByteArray and writeTo walk the fragments in order. encrypt
 * joins everything into one new array, encrypts it and puts it back as the only fragment.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * IFasterByteArrayOutputStream over a list of blocks: small writes are copied into the current block, reference
 * writes are kept as their own block.
 */
public class FasterByteArrayOutputStream extends OutputStream implements IFasterByteArrayOutputStream
{
	public static final int BLOCKSIZE = 4096;

	private List<PacketFragment> blocks = new ArrayList<PacketFragment>();
	private PacketFragment current = null;
	private int size = 0;

	public void write(int b)
	{
		write(new byte[] {(byte)b}, 0, 1, false);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length, false);
	}

	public void write(byte[] buf, int offset, int len)
	{
		write(buf, offset, len, false);
	}

	public void write(byte[] buf, int offset, int len, boolean isReference)
	{
		if (len <= 0)
			return;
		size += len;
		if (isReference)
		{
			blocks.add(new PacketFragment(buf, offset, len));
			// Without clearing current, later copied bytes would go into the block before this
			// reference fragment and come out ahead of it.
			current = null;
			return;
		}
		while (len > 0)
		{
			if (current == null || current.getLen() >= current.getBuffer().length)
			{
				// A large write into a full or missing block gets one block of exactly its size;
				// e.g. 10000 bytes make a 10000-byte block.
				current = new PacketFragment(new byte[Math.max(BLOCKSIZE, len)], 0, 0);
				blocks.add(current);
			}
			int count = Math.min(len, current.getBuffer().length - current.getLen());
			System.arraycopy(buf, offset, current.getBuffer(), current.getLen(), count);
			current.setLen(current.getLen() + count);
			offset += count;
			len -= count;
		}
	}

	public void writeControl(int src, boolean isStart, int controlType, Object controlData)
	{
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (PacketFragment block : blocks)
		{
			System.arraycopy(block.getBuffer(), block.getOffset(), data, pos, block.getLen());
			pos += block.getLen();
		}
		return data;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		for (PacketFragment block : blocks)
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
	}

	public void reset()
	{
		blocks.clear();
		current = null;
		size = 0;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		// Encryption works on this fresh copy, so arrays passed by reference are never changed.
		byte[] data = toByteArray();
		// With no bytes written, start stays 0 and nothing is encrypted or written back.
		int start = (skipFirstByte && data.length > 0) ? 1 : 0;
		encrypt.encrypt(data, start, data.length - start);
		reset();
		write(data, 0, data.length, true);
	}
}

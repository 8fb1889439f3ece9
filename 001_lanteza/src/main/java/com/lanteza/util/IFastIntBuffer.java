package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of entries of entrySize bytes, each made of big-endian fields of dataSize bytes, held in memory or read
 * from a file in blocks.
 */
public interface IFastIntBuffer
{
	public void setName(String name);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public void setData(byte[] data);
	public int getEntryCount();
	public int get(int index, int field);
}

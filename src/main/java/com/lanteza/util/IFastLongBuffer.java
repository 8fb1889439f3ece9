/*
 * Declares the setup (sizes, reader, start position, total size or in-memory data), the optional
 * block index and the lookups that FastLongBuffer implements. Sizes belong before the first read,
 * since FastLongBuffer fixes the entries per block then.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of big-endian unsigned values (entrySize bytes each), held in memory or read from a file in blocks.
 */
public interface IFastLongBuffer
{
	public void setName(String name);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public void generateIndex();
	public void setData(byte[] data);
	public int getEntryCount();
	public long get(int index);
	public int search(long value);
}

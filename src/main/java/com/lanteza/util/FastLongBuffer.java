/*
 * Looks up fixed-size entries of a table either from the byte array given to setData or, when that
 * is null, from totalSize bytes at startPos in a reader. In file mode one block of entries is
 * cached at a time. A read outside that block seeks the reader, fills the block and restores the
 * reader's position while holding the reader's lock, so other users of the reader keep their
 * place. Sizes should be set before the first read, because the number of entries per block is
 * fixed then. generateIndex records the first value of each block, which lets search choose a
 * block before it bisects.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of big-endian values. With setData the table is held in memory; otherwise totalSize bytes starting at
 * startPos are read from the reader in blocks of bufferSize bytes when an entry is asked for.
 */
public class FastLongBuffer implements IFastLongBuffer
{
	protected String name = "";
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 16384;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int totalSize = 0;
	protected byte[] data = null;

	protected byte[] block = null;
	protected int blockEntries = 0;
	/**
	 * -1 means no block is loaded, so the first read in file mode always calls loadBlock.
	 */
	protected int blockIndex = -1;
	protected long[] blockFirstValues = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data == null ? 0 : data.length;
	}

	public synchronized void allocateBuffer()
	{
		// There is at least one entry per block even when bufferSize is below entrySize; e.g.
		// 16384 / 12 gives 1365 entries, a 16380-byte block.
		blockEntries = Math.max(1, bufferSize / entrySize);
		block = new byte[blockEntries * entrySize];
		blockIndex = -1;
	}

	public int getEntryCount()
	{
		// Trailing bytes that don't fill a whole entry are not counted.
		return entrySize <= 0 ? 0 : totalSize / entrySize;
	}

	private void loadBlock(int index)
	{
		if (block == null)
			allocateBuffer();
		long pos = startPos + ((long)index * blockEntries * entrySize);
		// The last block may be short: with 1000-byte blocks and totalSize 2500, block 2 reads
		// only 500 bytes.
		int len = (int)Math.min(block.length, totalSize - ((long)index * blockEntries * entrySize));
		synchronized (reader)
		{
			long savePos = reader.getFilePointer();
			reader.seek(pos);
			reader.read(block, 0, len);
			reader.seek(savePos);
		}
		blockIndex = index;
	}

	/**
	 * Reads field (0 based) of entry index.
	 */
	protected synchronized long getValue(int index, int field)
	{
		// An index out of range gives 0, the same result as a stored zero.
		if (index < 0 || index >= getEntryCount())
			return 0;
		int fieldOffset = field * dataSize;
		if (data != null)
			return BufferUtils.byteArrayToLong(data, index * entrySize + fieldOffset, dataSize);

		// E.g. with 1365 entries per block, entry 3000 is in block 2 at slot 270.
		int blockNum = index / blockEntries();
		if (blockNum != blockIndex)
			loadBlock(blockNum);
		return BufferUtils.byteArrayToLong(block, (index - blockNum * blockEntries) * entrySize + fieldOffset, dataSize);
	}

	private int blockEntries()
	{
		if (blockEntries <= 0)
			blockEntries = Math.max(1, bufferSize / entrySize);
		return blockEntries;
	}

	public long get(int index)
	{
		return getValue(index, 0);
	}

	/**
	 * Records the first value of each block so that search touches only one block of the file.
	 */
	public synchronized void generateIndex()
	{
		int count = getEntryCount();
		int blocks = (count + blockEntries() - 1) / blockEntries();
		blockFirstValues = new long[blocks];
		for (int i = 0; i < blocks; i++)
			blockFirstValues[i] = getValue(i * blockEntries(), 0);
	}

	/**
	 * Index of the last entry whose value is not above value (entries ascending), or -1.
	 */
	public synchronized int search(long value)
	{
		int low = 0;
		int high = getEntryCount() - 1;
		// The block index is used only in file mode and only after generateIndex has run.
		if (blockFirstValues != null && data == null)
		{
			int bl = 0;
			int bh = blockFirstValues.length - 1;
			while (bl <= bh)
			{
				int mid = (bl + bh) >>> 1;
				if (blockFirstValues[mid] <= value)
					bl = mid + 1;
				else
					bh = mid - 1;
			}
			// A value below the first entry gives -1.
			if (bh < 0)
				return -1;
			low = bh * blockEntries();
			high = Math.min(high, low + blockEntries() - 1);
		}
		// Starting below low makes a range with no entry at or under value return low - 1, which
		// is -1 for a full search.
		int ret = low - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			if (getValue(mid, 0) <= value)
			{
				ret = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		return ret;
	}
}

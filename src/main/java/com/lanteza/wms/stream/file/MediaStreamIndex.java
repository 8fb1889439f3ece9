/*
 * Keeps a table of file positions with one slot per 1000 timestamp units, so a seek can turn a
 * timestamp into a byte offset. The used part of offsets is its first length entries. indexFileSet
 * grows the array in steps of 3600 slots, and indexFileShrink trims spare capacity down to length.
 * hitEnd is a flag stored for callers.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	/**
	 * Capacity can exceed length; entries at or beyond length are unused.
	 */
	private long offsets[] = null;
	private int length = 0;
	private boolean hitEnd = false;

	public MediaStreamIndex()
	{
	}

	public void reset()
	{
		offsets = null;
		length = 0;
		hitEnd = false;
	}

	/**
	 * The offsets array is copied, so the clone's table is independent of this one.
	 */
	public MediaStreamIndex clone()
	{
		MediaStreamIndex ret = new MediaStreamIndex();

		ret.length = 0;
		ret.hitEnd = this.hitEnd;

		if (this.offsets != null)
		{
			ret.offsets = new long[this.offsets.length];
			System.arraycopy(this.offsets, 0, ret.offsets, 0, ret.offsets.length);
			ret.length = ret.offsets.length;
		}

		return ret;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.lastIndexOf("", -46 - -50) + length);
		for (int i = 0; i < length; i++)
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.lastIndexOf("", -36 - -28) + i + FileChunk.split(10 - 44, "") + offsets[i]);
	}

	/**
	 * Grows only and never shrinks; existing entries are copied to the front of the new array and
	 * the rest stay zero.
	 */
	public void indexFileIncSize(int newSize)
	{
		int lastSize = (offsets == null) ? 0 : offsets.length;

		if (newSize > lastSize)
		{
			long[] oldArray = offsets;
			offsets = new long[newSize];
			if (oldArray != null)
				System.arraycopy(oldArray, 0, offsets, 0, oldArray.length);
		}
	}

	public void indexFileShrink()
	{
		if (offsets == null)
			return;
		if (length == 0)
		{
			offsets = null;
			return;
		}
		if (length == offsets.length)
			return;
		long[] newOffsets = new long[length];
		System.arraycopy(offsets, 0, newOffsets, 0, length);
		offsets = newOffsets;
	}

	/**
	 * Stores position in slot indexPTS and sets length to indexPTS + 1, so writing an earlier slot
	 * shortens the used part. Growth adds only 3600 slots: index 5000 on an empty table grows it
	 * to 3600, still fails the bound check and is not stored.
	 */
	public void indexFileSet(int indexPTS, long position)
	{
		int offsetSize = (offsets == null) ? 0 : offsets.length;

		if (indexPTS >= offsetSize)
			indexFileIncSize(offsetSize + 3600);

		if (indexPTS < offsets.length)
		{
			offsets[indexPTS] = position;

			length = indexPTS + 1;
		}
	}

	/**
	 * Negative pts clamps to 0. For example, pts 7500 maps to slot 7, and a slot at or past length
	 * falls back to the last used entry. Returns -1 when there is no table.
	 */
	public long indexFileGet(long pts)
	{
		if (pts < 0)
			pts = 0;

		int indexPTS = (int) (pts / 1000);
		int finalPTS = indexPTS;

		if (offsets != null)
		{
			if (indexPTS >= length)
				finalPTS = length - 1;

			return offsets[finalPTS];
		}

		return -1;
	}

	/**
	 * Returns the last used entry, or -1 when there is no table.
	 */
	public long indexFileLast()
	{
		if (offsets != null)
			return offsets[length - 1];
		return -1;
	}

	public long get(int index)
	{
		return offsets[index];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}


	public long[] getIndex()
	{
		return offsets;
	}

	public void setIndex(long[] offsets)
	{
		this.offsets = offsets;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}

package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

/**
 * Holds the start time and duration read by parseUUIDDurationAtom.
 */
public class UUIDDurationData
{
	public long duration;
	public long startTime;

	/**
	 * Duration comes first in the constructor, but toString prints the start time first.
	 */
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.split(63 - -17, ""), startTime, duration);
	}
}

/*
 * Holds the counters one write of a reader fills in and its caller reads back. reset returns every
 * field to its starting value, so one instance can be reused for each write.
 */
package com.lanteza.wms.stream.file;

/**
 * What one write of a reader did: packets written, the timecodes covered, whether the end was hit.
 */
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private long totalSize = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;

	public void reset()
	{
		hitEnd = false;
		totalSize = 0;
		firstTC = -1;
		lastTC = -1;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode set after reset is kept in firstTC, with -1 meaning none yet. For
		// example, setLastTC(400) then setLastTC(433) leaves firstTC at 400 and lastTC at 433. A
		// negative value set first leaves firstTC unset.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}
}

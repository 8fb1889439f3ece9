/*
 * A single mapping pair is kept, and every access holds the instance lock; setMapping fixes both
 * sides, while resetNextDvrTime leaves the packet side pending.
 */
package com.lanteza.wms.dvr;

/**
 * Maps the packet timecodes of a recording onto the store's DVR time line: a packet time is placed at
 * the DVR time of the current mapping plus its distance from the mapping's packet time. A mapping
 * without a packet time is pending: the next packet time asked for becomes its base.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * Any negative value marks the mapping as pending.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long dvrTimeStart)
	{
		this.dvrTime = dvrTimeStart;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Starts a pending mapping at the given DVR time
	 */
	public synchronized void resetNextDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = -1;
	}

	/**
	 * Example: after resetNextDvrTime(60000), getDvrTime(5000) fixes the base at 5000 and returns
	 * 60000, and getDvrTime(5400) then returns 60400. A packet time below the base gives a time
	 * before dvrTime.
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper[dvrTime=" + dvrTime + ", packetTime=" + packetTime + "]";
	}
}

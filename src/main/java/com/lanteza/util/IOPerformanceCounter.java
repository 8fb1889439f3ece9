/*
 * Accumulates byte and message totals under the object's lock; each increment returns the new byte
 * total. addDifference adds the growth of another counter since an earlier clone of it. The four
 * rate getters share one measuring window: the first call after a second has passed recomputes all
 * four rates at once, and other calls return the cached values. Loss and file totals have no rate.
 */
package com.lanteza.util;

/**
 * Byte and message counts in, out, lost and read from files, with per second rates measured between calls.
 */
public class IOPerformanceCounter implements Cloneable
{
	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;

	/**
	 * rateTime is when rates were last computed and rateBase holds the four totals at that moment;
	 * indices 0-3 are in bytes, in count, out bytes and out count.
	 */
	private long rateTime = System.currentTimeMillis();
	private long[] rateBase = new long[4];
	/**
	 * Rates stay 0 until a second has passed since construction.
	 */
	private double[] rates = new double[4];

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInCount += count;
		return messagesInBytes += bytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutCount += count;
		return messagesOutBytes += bytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossCount += count;
		return messagesLossBytes += bytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		return fileInBytes += bytes;
	}

	/**
	 * Adds the growth from last to current (all of current when last is null).
	 */
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		if (current == null)
			return;
		// E.g. current in bytes 900 and last 600 add 300; with last null, all 900 are added.
		messagesInBytes += current.messagesInBytes - (last == null ? 0 : last.messagesInBytes);
		messagesInCount += current.messagesInCount - (last == null ? 0 : last.messagesInCount);
		messagesOutBytes += current.messagesOutBytes - (last == null ? 0 : last.messagesOutBytes);
		messagesOutCount += current.messagesOutCount - (last == null ? 0 : last.messagesOutCount);
		messagesLossBytes += current.messagesLossBytes - (last == null ? 0 : last.messagesLossBytes);
		messagesLossCount += current.messagesLossCount - (last == null ? 0 : last.messagesLossCount);
		fileInBytes += current.fileInBytes - (last == null ? 0 : last.fileInBytes);
	}

	public synchronized IOPerformanceCounter clone()
	{
		// Only the totals are copied; the clone's rate window starts at its own creation with a
		// zero base.
		IOPerformanceCounter copy = new IOPerformanceCounter();
		copy.messagesInBytes = messagesInBytes;
		copy.messagesInCount = messagesInCount;
		copy.messagesOutBytes = messagesOutBytes;
		copy.messagesOutCount = messagesOutCount;
		copy.messagesLossBytes = messagesLossBytes;
		copy.messagesLossCount = messagesLossCount;
		copy.fileInBytes = fileInBytes;
		return copy;
	}

	/**
	 * Rates (per second) over the time since they were last measured, at most once a second.
	 */
	private synchronized double rate(int index)
	{
		long now = System.currentTimeMillis();
		// Calls within a second of the last measurement return the cached rates.
		if (now - rateTime >= 1000)
		{
			long[] values = {messagesInBytes, messagesInCount, messagesOutBytes, messagesOutCount};
			for (int i = 0; i < values.length; i++)
			{
				// E.g. 5000 new bytes over 2000 ms give 2500.0 per second; the elapsed time is at
				// least 1000 ms here, so it is never zero.
				rates[i] = ((values[i] - rateBase[i]) * 1000.0) / (now - rateTime);
				rateBase[i] = values[i];
			}
			rateTime = now;
		}
		return rates[index];
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getFileInBytes()
	{
		return fileInBytes;
	}

	public double getMessagesInBytesRate()
	{
		return rate(0);
	}

	public long getMessagesInCountRate()
	{
		// Message rates are rounded to whole messages per second, while byte rates keep their
		// fraction.
		return Math.round(rate(1));
	}

	public double getMessagesOutBytesRate()
	{
		return rate(2);
	}

	public long getMessagesOutCountRate()
	{
		return Math.round(rate(3));
	}
}

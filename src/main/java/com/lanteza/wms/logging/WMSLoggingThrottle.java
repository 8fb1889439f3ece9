/*
 * Holds one timestamp guarded by the instance lock. doLog returns true on the first call, and
 * later only once the interval in milliseconds has passed since the last true.
 */
package com.lanteza.wms.logging;

// Lets a repeated log line through at most once per interval
public class WMSLoggingThrottle
{
	private long interval = 1000;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long timeNow = System.currentTimeMillis();
		// With interval 1000, calls at 0, 500 and 1000 ms give true, false, true; a refused call
		// does not move lastLogTime.
		if (lastLogTime >= 0 && (timeNow - lastLogTime) < interval)
			return false;
		lastLogTime = timeNow;
		return true;
	}
}

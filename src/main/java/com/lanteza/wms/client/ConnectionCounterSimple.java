package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Connection counter used to track the number of connections
 */
public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * Every accept and every reject adds one here, so total equals totalAccepted plus
	 * totalRejected.
	 */
	private long total;
	private long totalAccepted;
	private long totalRejected;
	/**
	 * Sized 2 in the constructor, so the only valid reject reasons are 0 and 1.
	 */
	private long[] rejectedByReason;
	/**
	 * Accepted connections still open. It drops only when decrement is told the connection was
	 * accepted.
	 */
	private long current;
	private Date lastConnectAcceptedTime;							// The time of the last accepted connection
	private long lastConnectAcceptedStamp;							// The time of the last accepted connection in milliseconds
	private Date lastConnectRejectedTime;							// The time of the last rejected connection
	private long lastConnectRejectedStamp;							// The time of the last rejected connection in milliseconds
	private Date lastDisconnectTime;								// The time of the last disconnection
	private long lastDisconnectStamp;								// The time of the last disconnection in milliseconds
	private Date lastConnectRejectedByReasonTime[];				// The time the last connection was rejected, per reject reason
	private long lastConnectRejectedByReasonStamp[];				// The time in milliseconds the last connection was rejected, per reject reason
	
	/**
	 * Keeps the same counters as ConnectionCounter but has no listeners, validator or key checks.
	 */
	public ConnectionCounterSimple()
	{
		total = 0;
		totalAccepted = 0;
		totalRejected = 0;
		rejectedByReason = new long[2];
		current = 0;
		lastConnectAcceptedTime = null;
		lastConnectAcceptedStamp = 0;
		lastConnectRejectedTime = null;
		lastConnectRejectedStamp = 0;
		lastDisconnectTime = null;
		lastDisconnectStamp = 0;

		lastConnectRejectedByReasonTime = new Date[2];
		lastConnectRejectedByReasonStamp = new long[2];

		resetCounters();
	}
	
	/**
	 * The loop runs to rejectedByReason.length, so the per-reason time arrays must be at least
	 * that long.
	 */
	private final void resetCounters()
	{
		for (int i = 0; i < rejectedByReason.length; i++)
		{
			rejectedByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
    /** Register a new connection 
     * 	@param connectTimeStamp The time of the new connection in milliseconds
     * 	@param connectTime The time of the new connection
     * */
    @NoMBean
    public void incrementAccept(ConnectionHolder connectionHolder, Date connectTime, long connectTimeStamp)
    {
		// Updates happen under the object monitor that the synchronized getters also take, so a
		// reader never sees total raised without totalAccepted.
		synchronized (this)
		{
			lastConnectAcceptedTime = connectTime;
			lastConnectAcceptedStamp = connectTimeStamp;
			total += 1;
			totalAccepted += 1;
			current += 1;
		}
    }

    /** Register a connection rejected. 
     * 	@param rejectReason The reason why the connection was rejected
     * 	@param rejectTime The time of the new rejection
     * 	@param rejectTimeStamp The time of the new rejection in milliseconds
     * */
    @NoMBean
    public void incrementReject(ConnectionHolder connectionHolder, int rejectReason, Date rejectTime, long rejectTimeStamp)
    {
		synchronized (this)
		{
			lastConnectRejectedTime = rejectTime;
			lastConnectRejectedStamp = rejectTimeStamp;
			// rejectReason must be 0 or 1, because any other index throws
			// ArrayIndexOutOfBoundsException.
			lastConnectRejectedByReasonTime[rejectReason] = rejectTime;
			lastConnectRejectedByReasonStamp[rejectReason] = rejectTimeStamp;
			rejectedByReason[rejectReason] += 1;
			total += 1;
			totalRejected += 1;
		}
    }

    /** Decrement if the connection was accepted 
     * 	@param wasAccepted True if the connection was accepted 
     * 	@param disconnectTime The time
     * 	@param disconnectTimeStamp The time in milliseconds
     * */
    @NoMBean
    public void decrement(ConnectionHolder connectionHolder, boolean wasAccepted, Date disconnectTime, long disconnectTimeStamp)
    {
		// The disconnect time is stored on every call, but current drops only for accepted
		// connections. Nothing here stops a repeated call from taking it below the true count.
		synchronized (this)
		{
			lastDisconnectTime = disconnectTime;
			lastDisconnectStamp = disconnectTimeStamp;
			if (wasAccepted)
			{
				current -= 1;
			}
		}
    }
    
    // Current count
    public synchronized long getCurrent()
    {
    	long val;
    	val = current;
    	return val;
    }

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int rejectReason)
	{
		String ret;
		ret = formatStamp(lastConnectRejectedByReasonStamp[rejectReason]);
		return ret;
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int rejectReason)
	{
		return lastConnectRejectedByReasonStamp[rejectReason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int rejectReason)
	{
		Date ret;
		ret = lastConnectRejectedByReasonTime[rejectReason];
		return ret;
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReason)
	{
		String ret;
		ret = formatDate(lastConnectRejectedByReasonTime[rejectReason]);
		return ret;
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		// A null date means the event has not happened yet, and a fixed string is returned.
		if (date==null)
			return FileChunk.split(49-26, "y}o\u007fi");
		else
			return FastDateFormat.getInstance(FileChunk.split(661/211, "FA@*'EDG+h-wvih2[\\/{z\"ji;F"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		String ret;
		// A stamp of 0 means the event has not happened yet. Otherwise the text is the time
		// elapsed since the stamp.
		if (stamp==0)
		{
			ret = FileChunk.split(-57-(-46), ";3!=+");
		}
		else
		{
			ret = StringUtils.stampToString(System.currentTimeMillis()-stamp);
		}
		return ret;
	}

}

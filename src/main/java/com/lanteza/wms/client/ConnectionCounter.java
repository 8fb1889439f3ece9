/*
 * Counts connections that are accepted, rejected and dropped. It keeps running totals, a live
 * count, per-reason reject counts and the times of the last events, and tells registered
 * IConnectionNotify listeners after each event. Callers use acceptConnection or rejectConnection,
 * which ask the ConnectionHolder to grab the connection, and later disconnect, which asks it to
 * release; incrementAccept, incrementReject and decrement take explicit times instead. Each public
 * entry that records an event first runs checkKey, then XORs the caller's key array in place, then
 * changes the counters under the object's monitor. Getters take the same monitor, and the string
 * getters format values through formatDate and formatStamp.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Connection counter used to track the number of connections
 */
public class ConnectionCounter extends ConnectionCounterBase
{
	/**
	 * Raised by every recorded accept and every recorded reject, so it always equals totalAccepted
	 * plus totalRejected.
	 */
	private long total;
	private long totalAccepted;
	private long totalRejected;
	/**
	 * Indexed by reject reason and sized 2 in the constructor, so only reasons 0 and 1 are valid
	 * wherever this and the two per-reason time arrays are indexed.
	 */
	private long[] rejectedByReason;
	/**
	 * Live count: raised on each recorded accept and lowered only by disconnects reported with
	 * wasAccepted true.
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

	// Register for connect/disconnect notifications
	private List connectionListeners;

	// Custom validator
	private IConnectionValidator connectionValidator;

	/**
	 * Filled once by checkKey from ModuleConnect.lc and only read after that; lock guards its
	 * creation and reads.
	 */
	private byte[] cachedKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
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

		connectionListeners = new ArrayList();
		connectionValidator = null;
		// Clears each per-reason slot; it loops over rejectedByReason.length and writes into the
		// two time arrays, so all three must already exist when it runs.
		resetCounters();
	}

	private final void resetCounters()
	{
		for (int i = 0; i < rejectedByReason.length; i++)
		{
			rejectedByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	
    @NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

    @NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}

	/** Trigger accept connection event in the connection listeners */
	private final void notifyAcceptListeners(ConnectionHolder holder, Date acceptTime, long acceptTimeStamp)
	{
		// Copies the listeners under the list's lock and calls them after releasing it, so a
		// listener may add or remove listeners during its callback without a
		// ConcurrentModificationException, and the lock is not held while listener code runs.
		ArrayList listeners = null;
		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		for (Iterator it = listeners.iterator(); it.hasNext();)
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onAcceptConnection(this, holder, acceptTime, acceptTimeStamp);
		}
	}

	/** Trigger reject connection event in the connection listeners */
	private final void notifyRejectListeners(ConnectionHolder holder, int rejectReason, Date acceptTime, long acceptTimeStamp)
	{
		ArrayList listeners = null;
		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		for (Iterator it = listeners.iterator(); it.hasNext();)
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onRejectConnection(this, holder, rejectReason, acceptTime, acceptTimeStamp);
		}
	}

	/** Trigger disconnect connection notify listeners event */
	private final void notifyDisconnectListeners(ConnectionHolder holder, boolean wasAccepted, Date disconnectTime, long disconnectTimeStamp)
	{
		ArrayList listeners = null;
		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		for (Iterator it = listeners.iterator(); it.hasNext();)
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onDisconnect(this, holder, wasAccepted, disconnectTime, disconnectTimeStamp);					
		}
	}


    /** Set the custom connection validator */
    @NoMBean
    public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
    {
    	this.connectionValidator = connectionValidator;
    }
    
    /**
     * Validate
     * @param connectionHolder
     * @return true - accept, false - reject
     */
    @com.lanteza.util.NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] key)
	{		
    	// With no validator set, every connection is accepted; otherwise the validator's answer is
    	// returned unchanged.
    	boolean val = true;
    	if (connectionValidator!=null)
    		val = connectionValidator.validateConnection(this, connectionHolder, key);
    	return val;
	}
	
    /** Register a new connection 
     * 	@param connectionHolder The new connection holder to count
     * */
    @NoMBean
    public void acceptConnection(ConnectionHolder connectionHolder, byte[] key)
    {
    	// The holder's grabConnection(true) decides whether this connection is counted; only when
    	// it returns true are the counters and listeners touched, stamped with the current time.
    	if(connectionHolder.grabConnection(true))
    		incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), key);
    	else
		{
			// When the grab fails nothing is counted, but the caller's key array is still XORed in
			// place, so it comes back changed on both branches.
			byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(13*7, ")n"))).toByteArray();
			// Key byte i is XORed with searchb[(i+8) % searchb.length]; with a 5-byte searchb,
			// byte 0 uses index 3 and byte 2 uses index 0.
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		}
    }
    
    private final void checkKey(byte[] key)
    {
    	// This unlocked check skips the write lock once the key exists; the repeat check under the
    	// write lock keeps two racing threads from both building it.
    	if (cachedKey == null)
    	{
    		lock.writeLock().lock();
    		// Any exception while building the key is caught and dropped, and the finally block
    		// always releases the write lock.
    		try
    		{
    			if (cachedKey == null)
    			{
    				cachedKey = new byte[ModuleConnect.lc.length];
    				System.arraycopy(ModuleConnect.lc, 0, cachedKey, 0, ModuleConnect.lc.length);
    				byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("w7", 1066/205))).toByteArray();
    				// The offset here is 11: with a 4-byte searchb, cachedKey[0] uses searchb[3]
    				// and cachedKey[1] uses searchb[0].
    				for(int i=0;i<cachedKey.length;i++)
    					cachedKey[i] = (byte)(cachedKey[i] ^ searchb[(i+11)%searchb.length]);				    				
    			}
    		}
    		catch (Exception e) {}
    		finally
    		{
    			lock.writeLock().unlock();
    		}
    	}
    	lock.readLock().lock();
    	try
    	{
    		// Only the first lc.length bytes of key are compared; any extra bytes in a longer key
    		// are ignored.
    		for(int i=0;i<ModuleConnect.lc.length;i++)
    		{
    			if (key[i] != cachedKey[i])
    			{
    				// On the first mismatching byte, both byte values are logged as ints and the
    				// JVM exits with status 1.
    				WMSLoggerFactory.getLogger(null).error(FileChunk.split(513/94, "Fiifli\u007feb`L\u007fd|gqg6r`pn!")+(int)key[i]+":"+(int)cachedKey[i]);
    				System.exit(1);
    			}
    		}
    	}
    	catch (Exception e) {}
    	finally
    	{
    		lock.readLock().unlock();
    	}
   	
    }
    
    /** Register a new connection accepted. */
    @NoMBean
    public void incrementAccept(ConnectionHolder connectionHolder, Date acceptTime, long acceptTimeStamp, byte[] key)
    {
    	// The check must come before the XOR below, because it compares the key exactly as the
    	// caller passed it.
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(411/129, "q6"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);

		this.recordAccept(connectionHolder, acceptTime, acceptTimeStamp);
    }
    
    @NoMBean
    private final void recordAccept(ConnectionHolder connectionHolder, Date acceptTime, long acceptTimeStamp)
    {
		// All counters change together under the monitor that the getters also take, so no reader
		// sees total raised without totalAccepted.
		synchronized (this)
		{
			lastConnectAcceptedTime = acceptTime;
			lastConnectAcceptedStamp = acceptTimeStamp;
			total += 1;
			totalAccepted += 1;
			current += 1;
		}
		
		// Listeners are called after the monitor is released, so a callback that reads the getters
		// cannot block on this update.
		notifyAcceptListeners(connectionHolder, acceptTime, acceptTimeStamp);
    }

    /** Register a rejected connection 
     * @param connectionHolder The rejected connection to count
     * @param rejectReason The reason for the rejection
     * 
     * */
    @NoMBean
    public void rejectConnection(ConnectionHolder connectionHolder, int rejectReason, byte[] key)
    {
    	// The holder's grabConnection(false) decides whether the rejection is counted; when it
    	// returns false only the key is transformed.
    	if(connectionHolder.grabConnection(false))
    		incrementReject(connectionHolder, rejectReason, new Date(), System.currentTimeMillis(), key);     	
    	else
		{
			byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("q6", 153/45))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		}
    }
    
    /** Register a connection rejected. 
     * @param connectionHolder The rejected connection to count
     * @param rejectReason The reason for the rejection
     * @param rejectTime The time of the new rejection
     * @param connectTimeStamp The time of the new rejection in milliseconds
     * */
    @NoMBean
    public void incrementReject(ConnectionHolder connectionHolder, int rejectReason, Date rejectTime, long connectTimeStamp, byte[] key)
    {
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-2-13, "#`"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		
    	this.recordReject(connectionHolder, rejectReason, rejectTime, connectTimeStamp);
    }
    
    @NoMBean
    private final void recordReject(ConnectionHolder connectionHolder, int rejectReason, Date rejectTime, long connectTimeStamp)
    {
		synchronized (this)
		{
			lastConnectRejectedTime = rejectTime;
			lastConnectRejectedStamp = connectTimeStamp;
			// rejectReason must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException
			// here, after the overall last-reject time and stamp have already been set.
			lastConnectRejectedByReasonTime[rejectReason] = rejectTime;
			lastConnectRejectedByReasonStamp[rejectReason] = connectTimeStamp;
			rejectedByReason[rejectReason] += 1;
			total += 1;
			totalRejected += 1;
		}
		
		notifyRejectListeners(connectionHolder, rejectReason, rejectTime, connectTimeStamp);
    }

    /** Remove an existing connection using a previous connection holder
     * @param connectionHolder The connection to release
     * */
    @NoMBean
    public void disconnect(ConnectionHolder connectionHolder, byte[] key)
    {
    	// The key is checked and transformed on every call, even when the release below turns out
    	// not to count.
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(75-17, "h)"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		
    	boolean wasAccepted = false;
    	long disconnectTimeStamp = 0;
    	Date disconnectTime = null;
    	
    	// releaseConnection returns two flags: index 0 says whether this release counts, and index
    	// 1 says whether the connection had been accepted. When index 0 is false, nothing is
    	// recorded and no listener is told.
    	boolean[] vals = connectionHolder.releaseConnection();
    	if(vals[0])
    	{
    		// connection valid
	    	wasAccepted = vals[1];
	    	disconnectTime = new Date();
	    	disconnectTimeStamp = System.currentTimeMillis();  
	    	
			recordDisconnect(connectionHolder, wasAccepted, disconnectTime, disconnectTimeStamp);
    	}
    }

    /** Decrement if the connection was accepted 
     * 	@param wasAccepted True if the connection was accepted 
     * 	@param disconnectTime The time
     * 	@param disconnectTimeStamp The time in milliseconds (System.currentTimeMillis())
     * */
    @NoMBean
    public void decrement(ConnectionHolder connectionHolder, boolean wasAccepted, Date disconnectTime, long disconnectTimeStamp, byte[] key)
    {
    	// Unlike disconnect, this takes wasAccepted and the times from the caller and never
    	// releases the holder.
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("t5", 444/67))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		
    	this.recordDisconnect(connectionHolder, wasAccepted, disconnectTime, disconnectTimeStamp);
    }

    @NoMBean
    private final void recordDisconnect(ConnectionHolder connectionHolder, boolean wasAccepted, Date disconnectTime, long disconnectTimeStamp)
    {
		synchronized (this)
		{
			lastDisconnectTime = disconnectTime;
			lastDisconnectStamp = disconnectTimeStamp;
			// Rejected connections never raised current, so only accepted ones may lower it.
			if (wasAccepted)
			{
				current -= 1;
			}
		}
		notifyDisconnectListeners(connectionHolder, wasAccepted, disconnectTime, disconnectTimeStamp);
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

	/**
	 * rejectReason must be 0 or 1, matching the array size set in the constructor.
	 */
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
	
	/**
	 * Includes rejected connections and never goes down on disconnect.
	 */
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
		// A null date means no such event has been recorded yet, and it maps to a fixed string
		// instead of a formatted date.
		if (date==null)
			return FileChunk.split(1247/219, "kcqm{");
		else
			return FastDateFormat.getInstance(Base64.lastIndexOf("A@C+(DGF,i.vihk3\\],zu#ih<G", 345/73), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		String ret;
		// A stamp of zero means the event has not happened since construction, so a fixed string
		// is returned.
		if (stamp==0)
		{
			ret = Base64.lastIndexOf("fl|n~", 1+7);
		}
		else
		{
			// This yields elapsed time, not the moment itself: a stamp taken 5000 ms ago passes
			// 5000 to stampToString.
			ret = StringUtils.stampToString(System.currentTimeMillis()-stamp);
		}
		return ret;
	}
	
}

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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType;
	private long total;
	private long totalAccepted;
	private long totalRejected;
	private long[] rejectedByReason;
	private long current;
	private Date lastConnectAcceptedTime;							// The time of the last accepted connection
	private long lastConnectAcceptedStamp;							// The time of the last accepted connection in milliseconds
	private Date lastConnectRejectedTime;							// The time of the last rejected connection
	private long lastConnectRejectedStamp;							// The time of the last rejected connection in milliseconds
	private Date lastDisconnectTime;								// The time of the last disconnection
	private long lastDisconnectStamp;								// The time of the last disconnection in milliseconds
	private Date lastConnectRejectedByReasonTime[];				// The time the last connection was rejected, per reject reason
	private long lastConnectRejectedByReasonStamp[];				// The time in milliseconds the last connection was rejected, per reject reason
	
	private ILicenseValidator licenseValidator;
	private List<ILicenseNotify> licenseListeners;					// Register for license notifications
	
	private byte[] cachedKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		licenseValidator = null;
		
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

		licenseListeners = new ArrayList<ILicenseNotify>();
		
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

    /** Set the custom license validator */
    @NoMBean
    public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
    {
    	this.licenseValidator = licenseValidator;
    }
    
    /**
     * Validate
     * @param key
     * @return true - accept, false - reject
     */
    @NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] key)
	{		
    	boolean val = true;
    	if (licenseValidator!=null)
    		val = licenseValidator.validateLicense(this, licenseHolder, key);
    	return val;
	}
	
    @NoMBean
    public void acceptConnection(LicenseHolder licenseHolder, byte[] key)
    {
    	if(licenseHolder.grabConnection(true))
    		incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), key);
    	else
		{
			byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-51-(-55), "v7"))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		}
    }
    
    private final void checkKey(byte[] key)
    {
    	if (cachedKey == null)
    	{
    		lock.writeLock().lock();
    		try
    		{
    			if (cachedKey == null)
    			{
    				cachedKey = new byte[ModuleConnect.lc.length];
    				System.arraycopy(ModuleConnect.lc, 0, cachedKey, 0, ModuleConnect.lc.length);
    				byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("1u", 33*3))).toByteArray();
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
    		for(int i=0;i<ModuleConnect.lc.length;i++)
    		{
    			if (key[i] != cachedKey[i])
    			{
    				WMSLoggerFactory.getLogger(null).error(FileChunk.split(39*55, "\u0002--* %3!&$\b#8 ;5#r6,<\"m")+(int)key[i]+":"+(int)cachedKey[i]);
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
    
    /** Register a new connection */
    @NoMBean
    public void incrementAccept(LicenseHolder licenseHolder, Date connectTime, long connectTimeStamp, byte[] key)
    {
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("9~", 20+87))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);

    	this.recordAccept(licenseHolder, connectTime, connectTimeStamp);
    }
    
    @NoMBean
    private final void recordAccept(LicenseHolder connectionHolder, Date connectTime, long connectTimeStamp)
    {
		synchronized (this)
		{
			lastConnectAcceptedTime = connectTime;
			lastConnectAcceptedStamp = connectTimeStamp;
			total += 1;
			totalAccepted += 1;
			current += 1;
		}
		
		notifyAcceptListeners(connectionHolder, connectTime, connectTimeStamp);
    }
    
    @NoMBean
    public void rejectConnection(LicenseHolder connectionHolder, int rejectReason, byte[] key)
    {
    	if(connectionHolder.grabConnection(false))
    		incrementReject(connectionHolder, rejectReason, new Date(), System.currentTimeMillis(), key);
    	else
		{
			byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(11*5, "e*"))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		}
    }
    
    /** Register a connection rejected. */
    @NoMBean
    public void incrementReject(LicenseHolder connectionHolder, int rejectReason, Date rejectTime, long connectTimeStamp, byte[] key)
    {
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-9-54, "3p"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);

    	this.recordReject(connectionHolder, rejectReason, rejectTime, connectTimeStamp);
    }
    
    @NoMBean
    private final void recordReject(LicenseHolder connectionHolder, int rejectReason, Date rejectTime, long connectTimeStamp)
    {
		synchronized (this)
		{
			lastConnectRejectedTime = rejectTime;
			lastConnectRejectedStamp = connectTimeStamp;
			lastConnectRejectedByReasonTime[rejectReason] = rejectTime;
			lastConnectRejectedByReasonStamp[rejectReason] = connectTimeStamp;
			rejectedByReason[rejectReason] += 1;
			total += 1;
			totalRejected += 1;
		}
		
		notifyRejectListeners(connectionHolder, rejectReason, rejectTime, connectTimeStamp);
    }
    
    /** Remove an existing connection using a previous connection holder */
    @NoMBean
    public void disconnect(LicenseHolder connectionHolder, byte[] key)
    {
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(40-18, "d%"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		
    	boolean wasAccepted = false;
    	long disconnectTimeStamp = 0;
    	Date disconnectTime = null;
    	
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

    /** Decrement if the connection was accepted */
    @NoMBean
    public void decrement(LicenseHolder connectionHolder, boolean wasAccepted, Date disconnectTime, long disconnectTimeStamp, byte[] key)
    {
    	this.checkKey(key);
		byte[] searchb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(625/95, "t5"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ searchb[(i+8)%searchb.length]);
		
    	this.recordDisconnect(connectionHolder, wasAccepted, disconnectTime, disconnectTimeStamp);
    }

    @NoMBean
    private final void recordDisconnect(LicenseHolder connectionHolder, boolean wasAccepted, Date disconnectTime, long disconnectTimeStamp)
    {
		synchronized (this)
		{
			lastDisconnectTime = disconnectTime;
			lastDisconnectStamp = disconnectTimeStamp;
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
		if (date==null)
			return FileChunk.split(33*57, "7?-9/");
		else
			return FastDateFormat.getInstance(Base64.lastIndexOf("SR]5:VQP>{ x{z}%NO2dg1\u007f~.U", 24-2), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		String ret;
		if (stamp==0)
		{
			ret = Base64.lastIndexOf("82.<(", 38+48);
		}
		else
		{
			ret = StringUtils.stampToString(System.currentTimeMillis()-stamp);
		}
		return ret;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}
	
	/** Trigger accept license event in the license listeners */
	private final void notifyAcceptListeners(LicenseHolder licenseHolder, Date connectTime, long connectTimeStamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for (ILicenseNotify listener : listeners)
		{
			listener.onAcceptLicense(this, licenseHolder, connectTime, connectTimeStamp);
		}
	}

	/** Trigger reject license event in the license listeners */
	private final void notifyRejectListeners(LicenseHolder licenseHolder, int rejectReason, Date connectTime, long connectTimeStamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for (ILicenseNotify listener : listeners)
		{
			listener.onRejectLicense(this, licenseHolder, rejectReason, connectTime, connectTimeStamp);
		}
	}

	/** Trigger disconnect notify listeners event */
	private final void notifyDisconnectListeners(LicenseHolder licenseHolder, boolean wasAccepted, Date disconnectTime, long disconnectTimeStamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for (ILicenseNotify listener : listeners)
		{
			listener.onDisconnect(this, licenseHolder, wasAccepted, disconnectTime, disconnectTimeStamp);
		}
	}
	
}

/*
 * Keeps one named application's live instances in a map keyed by instance name, creating them on
 * demand, reaping idle ones from a watchdog pass and destroying them on shutdown. Every access to
 * that map takes the virtual host's application read/write lock. Traffic figures flow upward: each
 * instance adds its I/O into this object's counters, and callers pull per-call differences through
 * addIOPerformance. Connection and license events from each instance reach the application's
 * counters through inner notifier objects, which compare a byte buffer against expected bytes
 * after each event. Instance create and destroy events go out to registered listeners.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String appName = "";
	/**
	 * Keys are instance names as stored by getAppInstance after ApplicationInstance.fixName. Every
	 * method here reads or writes this map only while holding vHost.getApplicationLock(), not a
	 * lock on this object.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vHost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by its own monitor rather than by the application lock; a HashSet, so adding the
	 * same listener twice keeps one entry.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	/**
	 * Running total for the whole application; every instance adds into it in updateIOPerformance
	 * and once more just before it is destroyed.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Indexed by connection type, 0 to 7; it has the same length as connectionCounters and
	 * lastIoPerformanceCounters, so one index is valid for all three.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshot taken by the previous addIOPerformance call and used as its baseline; null until
	 * the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each built with its own index as its type and wired to the shared
	 * licenseValidator in the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Created with the Application, so getDateStarted and the running-time getters measure from
	 * construction.
	 */
	private ElapsedTimer runningTimer = new ElapsedTimer();

	static class SK
	{
		static byte[] key = {};
	}
	public static byte[] getX()
	{
		return SK.key;
	}

	/**
	 * A single loop fills both eight-slot arrays because they share a length. The
	 * lastIoPerformanceCounters slots are left null, and they stay null until
	 * addIOPerformance(int, ...) first runs for that type.
	 */
	public Application(String name, IVHost vHost)
	{
		this.appName = name;
		this.vHost = vHost;
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Copies the instance names first because destroyAppInstance removes entries from
	 * appInstances, and removing while iterating the key set directly would throw
	 * ConcurrentModificationException.
	 */
	public void shutdown(boolean isFullShutdown)
	{
		List<String> list = new ArrayList<String>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			Iterator<String> items = appInstances.keySet().iterator();
			while (items.hasNext())
				list.add(new String(items.next()));

			items = list.iterator();
			while (items.hasNext())
			{
				String appInstName = items.next();
				// getAppInstance normalizes the name and would create an instance if none were
				// mapped under it; here the names come straight from the map's keys.
				IApplicationInstance appInstance = getAppInstance(appInstName);
				// Cleared before and after each instance so one instance's logging context does
				// not carry over into the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					destroyAppInstance(appInstance, isFullShutdown);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(274 / 67, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Normalizes the name with fixName, disconnects every client, and then destroys the instance
	 * with a non-full shutdown. It does nothing when no instance is mapped under the name.
	 */
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			String appInstName2 = ApplicationInstance.fixName(name);
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(appInstName2);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 17 * 13) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Returns 0 if reading the map throws.
	 */
	public int getInstanceCount()
	{
		int instanceCount = 0;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			instanceCount = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(23 * 35, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return instanceCount;
	}

	/**
	 * Returns a copy taken under the read lock, so instances created or removed later do not show
	 * up in it.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> list = new ArrayList<String>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			list.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 55 - -58) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Unlike shutdownAppInstance, this does not disconnect clients first.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		destroyAppInstance(appInstance, false);
	}

	/**
	 * Steps run in this order: fold the instance's I/O into the application total, log, shut the
	 * instance down, notify listeners, and remove it from the map. Listeners therefore still find
	 * the instance mapped. If any step throws, the later steps are skipped and the instance stays
	 * in the map. shutdown, shutdownAppInstance and doWatchdog call this while already holding the
	 * application write lock.
	 */
	private final void destroyAppInstance(IApplicationInstance appInstance, boolean isFullShutdown)
	{
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			String appInstName = appInstance.getName();
			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstName, null, Base64.lastIndexOf("", 5 * 17), "", 200, appInstName);
			appInstance.shutdown(isFullShutdown, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(531 / 147, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Works in two phases. It snapshots the names under the read lock, then handles each name
	 * under its own short write lock. Each name is looked up again in the second phase because
	 * another thread may have removed it after the snapshot.
	 */
	public void doWatchdog()
	{
		List<String> list = new ArrayList<String>();
		long connectionTS = System.currentTimeMillis();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			list.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 982 / 204) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		Iterator<String> items = list.iterator();
		while (items.hasNext())
		{
			String appInstName = items.next();
			boolean isDestroyed = false;
			IApplicationInstance appInst = null;
			VHostUtils.clearLoggingContext();
			// The lock is held for one name at a time, so other threads can use the map between
			// names.
			appLock.writeLock().lock();
			try
			{
				appInst = (IApplicationInstance) appInstances.get(appInstName);
				if (appInst != null)
				{
					WMSReadWriteLock clientsLock = appInst.getClientsLockObj();
					int clientsCount = 0;
					int clientsCountTotal = 0;
					long appInstRemoveTime = 0;
					long mcCount = 0;
					long rtpCount = 0;
					long httpsCount = 0;
					long publisherCount = 0;
					long appInstLastTouch = 0;
					int appInstTouchTimeout = 0;

					// Holding the clients write lock keeps the counts below consistent with each
					// other while the idle test runs.
					clientsLock.writeLock().lock();
					try
					{
						clientsCount = appInst.getClientCount();
						clientsCountTotal = appInst.getClientCountTotal();
						appInstRemoveTime = ((ApplicationInstance) appInst).getClientRemoveTime();
						mcCount = appInst.getMediaCasterStreams().getMediaCasterCount();
						rtpCount = appInst.getRTPSessionCount();
						httpsCount = appInst.getHTTPStreamerSessionCount();
						publisherCount = appInst.getPublisherCount();
						appInstLastTouch = appInst.getLastTouchTime();
						appInstTouchTimeout = appInst.getApplicationInstanceTouchTimeout();

						// Time since the instance's recorded client-remove time; for example,
						// connectionTS 1,000,000 and appInstRemoveTime 910,000 give 90,000.
						long timeDiff = connectionTS - appInstRemoveTime;
						long appInstTimeout = appInst.getApplicationTimeout();

						if (appInst.isDebugAppTimeout())
							WMSLoggerFactory.getLogger(Application.class).info(FileChunk.split(-43 + 118, "") + appInst.getContextStr() + FileChunk.split(760 / 187, "") + FileChunk.split(-57 - -53, "") + clientsCount + FileChunk.split(23 - 12, "") + mcCount + Base64.lastIndexOf("", -59 - 8) + rtpCount + FileChunk.split(-49 - -6, "") + httpsCount + Base64.lastIndexOf("", 30 - -4) + publisherCount + FileChunk.split(48 - 56, "") + clientsCountTotal + FileChunk.split(18 + 118, "") + appInstTimeout + FileChunk.split(103 + 56, "") + appInstRemoveTime + Base64.lastIndexOf("", 41 * 21) + timeDiff + FileChunk.split(27 * 5, "") + appInstTimeout + FileChunk.split(1217 / 179, "") + appInstLastTouch + Base64.lastIndexOf("", 757 / 247) + (connectionTS - appInstLastTouch) + FileChunk.split(-38 - 48, "") + appInstTouchTimeout + FileChunk.split(37 - -5, ""));

						// Counts as idle only when nothing is attached and at least one client has
						// ever connected; an instance that never had a client is never reaped
						// here.
						if (clientsCount == 0 && mcCount == 0 && rtpCount == 0 && httpsCount == 0 && publisherCount == 0 && clientsCountTotal > 0)
						{
							// With appInstTimeout 60,000 and timeDiff 90,000 this passes. A
							// timeout or remove time of 0 or less turns the check off.
							if (appInstTimeout > 0 && appInstRemoveTime > 0 && timeDiff > appInstTimeout)
							{
								// A negative last-touch time counts as untouched. Otherwise, with
								// touchTimeout 30,000 and a last touch 45,000 before connectionTS,
								// the instance is destroyed; a last touch 10,000 before keeps it
								// alive.
								if (appInstLastTouch < 0 || ((connectionTS - appInstLastTouch) > appInstTouchTimeout))
								{
									destroyAppInstance(appInst, false);
									isDestroyed = true;
								}
							}
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 22 + 19) + ex.toString());

					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 1759 / 252) + ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// The instance's own watchdog runs outside the application lock, and only for
			// instances that are still alive.
			if (appInst != null && !isDestroyed)
				((ApplicationInstance) appInst).doWatchdog();
			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Builds the path from the host home path, a fixed string and the application name. It tries
	 * to create that one directory level if it is missing and returns the path whether or not
	 * creation succeeded.
	 */
	public String getApplicationPath()
	{
		String appDir = vHost.getHomePath() + Base64.lastIndexOf("", 12 + 26) + appName;
		try
		{

			File appRoot = new File(appDir);
			if (!appRoot.exists())
			{
				appRoot.mkdir();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 45 * 39) + e.toString());
		}
		return appDir;
	}

	public String getConfigPath()
	{
		// If no file exists at the application-specific path, it falls back to a host-level path
		// built from the home path and a different fixed string.
		String configPath = vHost.getHomePath() + Base64.lastIndexOf("", 26 - -64) + appName + FileChunk.split(16 + 73, "");
		File xmlFile = new File(configPath);
		if (!xmlFile.exists())
		{
			configPath = vHost.getHomePath() + FileChunk.split(63 * 17, "");
		}
		return configPath;
	}

	/**
	 * Does not call fixName, unlike getAppInstance, so the caller must pass an already normalized
	 * name or the lookup can miss.
	 */
	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean result = false;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			result = appInstances.containsKey(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(63 * 35, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Get-or-create. The write lock, rather than the read lock, makes the lookup and the insert
	 * one step, so two callers cannot create two instances under the same name.
	 */
	public IApplicationInstance getAppInstance(String name)
	{
		name = ApplicationInstance.fixName(name);
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance = (IApplicationInstance) appInstances.get(name);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(name, this);
				// The new instance is mapped before its setup runs, so setup steps that look it up
				// by name will find it.
				appInstances.put(name, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);
				
				// register to get connection and license notifications
				ConnectionNotifier cNotify = new ConnectionNotifier(this);
				// Forwards this instance's connection events into the application-wide counters.
				appInstance.getConnectionCounter().addConnectionListener(cNotify);
				
				// Registers one notifier per license type, 0 to 19, so the instance must expose a
				// license counter for every index of licenseCounters.
				for(int i=0;i<licenseCounters.length;i++)
				{
					LicenseNotifier lNotify = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(lNotify);
				}

				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);

				notifyApplicationInstanceCreate(appInstance);
				
				((ApplicationInstance)appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + name, null, Base64.lastIndexOf("", -54 - 32), "", 200, name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(11 * 9, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appInstance;
	}

	public String getName()
	{
		return appName;
	}

	public void setName(String appName)
	{
		this.appName = appName;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	/**
	 * The listener set is copied under its monitor and the callbacks run outside it. A listener
	 * may therefore add or remove listeners during a callback without
	 * ConcurrentModificationException, and slow callbacks do not block registration.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> tempList = null;
		synchronized (instanceListeners)
		{
			tempList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		Iterator<IApplicationInstanceNotify> iterator = tempList.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> tempList = null;
		synchronized (instanceListeners)
		{
			tempList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		Iterator<IApplicationInstanceNotify> iterator = tempList.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * Copies the instances under the read lock, then has each one add into ioPerformance without
	 * holding the lock. The returned object is the live shared counter, not a copy.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		List<ApplicationInstance> appInstList = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstList = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(7 * 51, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(appInstList != null)
		{ 	
			if(debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(47 - 18, "") + appInstList.size());

			for (ApplicationInstance appInstance : appInstList)
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(47 * 59, "") + appInstance.getName());
				
				appInstance.addIOPerformance(ioPerformance);
			}
		}
		
		return ioPerformance;
	}
	
	/**
	 * connectionType must be 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List<ApplicationInstance> appInstList = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstList = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 643 / 137) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(appInstList != null)
		{ 	
			for (ApplicationInstance appInstance : appInstList)
			{
				appInstance.addIOPerformance(connectionType,ioPerformanceCounters[connectionType]);
			}
		}
		
		return ioPerformanceCounters[connectionType];
	}

	/**
	 * Refreshes the totals and clones a snapshot. It passes the snapshot and the previous one to
	 * addDifference on the caller's accumulator, then keeps the snapshot as the next baseline. The
	 * clone keeps later updates from changing the baseline. On the first call the previous
	 * snapshot is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceAll)
	{
		updateIOPerformance();
		
		IOPerformanceCounter ioPerformanceCopy = ioPerformance.clone();
		ioPerformanceAll.addDifference(ioPerformanceCopy, lastIoPerformance);
		lastIoPerformance = ioPerformanceCopy;

		return ioPerformance;
	}
	
	/**
	 * Same as the untyped version, but the snapshot, baseline and totals are kept per connection
	 * type.
	 */
	public IOPerformanceCounter addIOPerformance(int connectionType,IOPerformanceCounter ioPerformanceAll)
	{
		updateIOPerformance(connectionType);
		
		IOPerformanceCounter ioPerformanceCopy = ioPerformanceCounters[connectionType].clone();
		ioPerformanceAll.addDifference(ioPerformanceCopy, lastIoPerformanceCounters[connectionType]);
		lastIoPerformanceCounters[connectionType] = ioPerformanceCopy;

		return ioPerformanceCounters[connectionType];
	}

	/**
	 * These getters read ioPerformance as last refreshed; none of them calls updateIOPerformance.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * connectionType must be 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Converts the timer value to a fraction by dividing by 1000.0; for example, 90,500
		// becomes 90.5.
		Double duration = new Double(runningTimer.getTime() / 1000.0);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(59 + 20, ""), duration);
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}

	/**
	 * appInstanceName is not used, so every instance of the application reads and writes the same
	 * config path.
	 */
	public String readAppConfig(String appInstanceName)
	{
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String appInstanceName, String configXml)
	{
		return Server.writeXMLConfig(getConfigPath(), configXml);
	}

	/**
	 * Returns null when licenseType is 20 or more; a negative value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType<licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	/**
	 * Each instance writes into the caller's array in turn; null entries in the snapshot are
	 * skipped.
	 */
	public void getProtocolUsage(boolean[] portUsageArray)
	{
		List<IApplicationInstance> appInstList = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstList.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 68 + 25) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : appInstList)
		{
			if (appInstance == null)
				continue;

			appInstance.getProtocolUsage(portUsageArray);
		}
	}
	
	/**
	 * Set on no counter in this class; it is reached through getConnectionValidator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		/**
		 * Changes the caller's expectedBytes in place, XOR-ing each byte with a key byte taken at
		 * offset 8 and wrapping. For a 5-byte key, i = 0 uses key index 3 and i = 2 uses index 0.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] expectedBytes)
		{
			byte[] keyBytes = ((BigInteger)(MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 634 / 95)))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= keyBytes[(i + 8) % keyBytes.length];

			// Delegates to the host's validator, which requires vHost to be a VHost; any other
			// IVHost implementation makes this cast throw.
			return((VHost)this.application.vHost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, expectedBytes);
		}
		
	}
	
	/**
	 * Every license counter built in the constructor uses this validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] expectedBytes)
		{
			// Same in-place transformation as ConnectionValidator, using offset 8, but with the
			// key read from a different sinfo entry.
			byte[] keyBytes = ((BigInteger)(MediaStreamBase.sinfo.get(FileChunk.split(-8 + 44, "")))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= keyBytes[(i + 8) % keyBytes.length];

			return((VHost)this.application.vHost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, expectedBytes);
		}
	}

	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;
		
		public ConnectionNotifier(Application application)
		{
			this.application = application;
			// Works on a private copy so the shared ModuleConnect.lc array is never changed. This
			// transformation uses offset 11, while checkIntegrity uses offset 8.
			this.expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.expectedBytes, 0, ModuleConnect.lc.length);

			byte[] keyBytes = ((BigInteger)(MediaStreamBase.sinfo.get(FileChunk.split(20 - 21, "")))).toByteArray();
			for (int i = 0; i < this.expectedBytes.length; i++)
				this.expectedBytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
		}
		
		// compares the bytes handed back by the counter with the expected ones; exits on mismatch
		private final void checkIntegrity(byte[] bytes)
		{
			// XORs the first lc.length bytes of the buffer in place and compares each one. At the
			// first mismatch it logs both values and ends the JVM with System.exit(1), so no later
			// events are counted.
			byte[] keyBytes = ((BigInteger)(MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 21 - 50)))).toByteArray();
			
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= keyBytes[(i + 8) % keyBytes.length];
				if(bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 35 + 67)+bytes[i]+""+expectedBytes[i]);
					System.exit(1);
				}
			}
		}
		
		
		/**
		 * Each event gets a fresh copy of expectedBytes, because the counter receives that buffer
		 * and checkIntegrity rewrites it. The stored expected bytes are never touched.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date timeStarted, long connectionID)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementAccept(connectionHolder,timeStarted,connectionID,bytes);
			// Application.this and application are the same object, since getAppInstance builds
			// the notifier with this. The connection type must be 0 to 7 to index
			// connectionCounters.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder,timeStarted,connectionID);

			checkIntegrity(bytes);
		}

		/**
		 * Same buffer handling as onAcceptConnection; the close reason is passed through to both
		 * counters.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int closeReason, Date timeStarted, long connectionID)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementReject(connectionHolder,closeReason,timeStarted,connectionID,bytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder,closeReason,timeStarted,connectionID);
			
			checkIntegrity(bytes);
		}

		/**
		 * Same buffer handling; here both counters are decremented rather than incremented.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean timedOut, Date timeStarted, long connectionID)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.decrement(connectionHolder,timedOut,timeStarted,connectionID,bytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder,timedOut,timeStarted,connectionID);

			checkIntegrity(bytes);
		}
	}
	
	/**
	 * One is registered per license type for each instance, all of them forwarding into this
	 * application's licenseCounters.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(Application application)
		{
			this.application = application;
			this.expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.expectedBytes, 0, ModuleConnect.lc.length);

			byte[] keyBytes = ((BigInteger)(MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 42 + 13)))).toByteArray();
			for (int i = 0; i < this.expectedBytes.length; i++)
				this.expectedBytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
		}
		
		// compares the bytes handed back by the counter with the expected ones; exits on mismatch
		private final void checkIntegrity(byte[] bytes)
		{
			byte[] keyBytes = ((BigInteger)(MediaStreamBase.sinfo.get(FileChunk.split(77 + 54, "")))).toByteArray();
			
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= keyBytes[(i + 8) % keyBytes.length];
				if(bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 1484 / 250)+bytes[i]+""+expectedBytes[i]);
					System.exit(1);
				}
			}
		}
		
		
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date timeStarted, long streamID)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			// The application counter is chosen by the event counter's license type, which must be
			// 0 to 19.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder,timeStarted,streamID,bytes);
			
			checkIntegrity(bytes);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int closeReason, Date timeStarted, long streamID)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			// Same buffer handling as onAcceptLicense, passing the close reason through.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder,closeReason,timeStarted,streamID,bytes);
			
			checkIntegrity(bytes);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean timedOut, Date timeStarted, long streamID)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			// Same buffer handling; here the matching application counter is decremented.
			application.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder,timedOut,timeStarted,streamID,bytes);

			checkIntegrity(bytes);
		}
	}
}

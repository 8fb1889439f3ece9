/*
 * Acts as the process-wide log4j LoggerFactory: it builds WMSLogger objects, caches one per name,
 * and exposes the log4j MDC as get/put/remove calls for global log values. initializeLogging loads
 * a properties file from a URL, moves keys matching any of three markers into a dynamic set kept
 * on the vhost or server, and configures log4j with the rest. Each initContextLogging overload
 * later takes those dynamic properties, keeps the keys for its context level, expands placeholders
 * from a map of server, vhost, application and instance values, and configures log4j again. The
 * getLoggerObj and getLogger methods pick a logger name from the given context or from the current
 * worker thread.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory
	implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	/**
	 * Created lazily by getInstance; the static getLoggerObj methods read this field directly, so
	 * getInstance must have run first, as it does when WMSLogger loads.
	 */
	private static WMSLoggerFactory _instance = null;
	/**
	 * Maps logger name to WMSLogger; every access goes through synchronized instance methods.
	 */
	private Map _loggers;

	public WMSLoggerFactory()
	{
		this._loggers = new HashMap();
	}

	public synchronized WMSLogger getLoggerObj(String paramString)
	{
		WMSLogger localWMSLogger = (WMSLogger)this._loggers.get(paramString);
		if (localWMSLogger == null) {
			// WMSLogger.getLogger may call forceNewLoggerInstance on this same singleton while the
			// lock is held; Java monitors are reentrant, and the put below stores the same object
			// again.
			localWMSLogger = WMSLogger.getLogger(paramString);
			this._loggers.put(paramString, localWMSLogger);
		}
		return localWMSLogger;
	}

	/**
	 * Returns the cached wrapper if the name is known, so the given logger is wrapped at most once
	 * per name.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String paramString, Logger paramLogger) {
		WMSLogger localWMSLogger = (WMSLogger)this._loggers.get(paramString);
		if (localWMSLogger == null) {
			localWMSLogger = new WMSLogger(paramString, paramLogger);
			this._loggers.put(paramString, localWMSLogger);
		}
		return localWMSLogger;
	}

	public static synchronized WMSLoggerFactory getInstance() {
		if (_instance == null) {
			_instance = new WMSLoggerFactory();
		}
		return _instance;
	}

	/**
	 * Builds the substitution map for placeholder expansion; the two server-home entries are
	 * always added, while the vhost, application and instance entries appear only for non-null
	 * arguments.
	 */
	private static void fillContextMap(Map<String,String> paramMap, IVHost paramIVHost, IApplication paramIApplication, IApplicationInstance paramIApplicationInstance)
	{
		paramMap.put(FileChunk.split(25 * 7, ""), Bootstrap.getServerHome(1));
		paramMap.put(Base64.lastIndexOf("", 59 - 4), Bootstrap.getServerHome(2));
		if (paramIVHost != null) {
			paramMap.put(FileChunk.split(45 * 63, ""), paramIVHost.getName());
			paramMap.put(FileChunk.split(31 * 7, ""), paramIVHost.getHomePath());
		}

		if (paramIApplication != null) {
			paramMap.put(Base64.lastIndexOf("", 540 / 91), paramIApplication.getName());
		}
		if (paramIApplicationInstance != null)
			paramMap.put(Base64.lastIndexOf("", 935 / 214), paramIApplicationInstance.getName());
	}

	private static void setDefaultLogProperty(Properties paramProperties)
	{
		paramProperties.setProperty(FileChunk.split(90 - 66, ""), FileChunk.split(47 * 53, ""));
	}

	/**
	 * A key is copied only when it contains the required substring and none of the exclusion
	 * substrings; both key and value are expanded against the map. For example, with exclusions
	 * {A, B}, a key containing B stops the loop at i = 1, which is below 2, so the key is skipped.
	 */
	private static void copyExpandedProperties(Properties paramProperties1, Properties paramProperties2, Map<String,String> paramMap, String paramString, String[] paramArrayOfString)
	{
		Iterator localIterator = paramProperties2.keySet().iterator();
		while (localIterator.hasNext()) {
			String str1 = (String)localIterator.next();
			String str2 = paramProperties2.getProperty(str1);

			// An empty exclusion array skips the check entirely, so only the required substring
			// decides.
			if (paramArrayOfString.length > 0) {
				int i = 0;
				for (i = 0; i < paramArrayOfString.length; i++) {
					if (str1.indexOf(paramArrayOfString[i]) >= 0)
						break;
				}
				if (i < paramArrayOfString.length)
					continue;
			}
			if (str1.indexOf(paramString) >= 0)
			{
				paramProperties1.put(SystemUtils.expandEnvironmentVariables(str1, paramMap), SystemUtils.expandEnvironmentVariables(str2, paramMap));
			}
		}
	}

	public static void initContextLogging(IVHost paramIVHost)
	{
		IServer localIServer = Server.getInstance();

		if ((localIServer == null) || (paramIVHost == null))
			return;
		// Vhost-specific dynamic properties take precedence; the server-wide set is used only when
		// the vhost has none.
		Properties localProperties1 = paramIVHost.getDynamicLogProperties();

		if (localProperties1 == null) {
			localProperties1 = localIServer.getDynamicLogProperties();
		}
		// Nothing is configured when there are no dynamic properties or the server reports this
		// vhost's context as already loaded.
		if ((localProperties1 == null) || (localProperties1.size() <= 0) || (localIServer.isDynamicLogContextLoaded(paramIVHost.getName()))) {
			return;
		}
		Properties localProperties2 = new Properties();
		setDefaultLogProperty(localProperties2);
		HashMap localHashMap = new HashMap();
		fillContextMap(localHashMap, paramIVHost, null, null);
		// At vhost level two marker substrings are excluded, the application level excludes one,
		// and the instance level excludes none.
		String[] arrayOfString = { FileChunk.split(-54 - 45, ""), Base64.lastIndexOf("", 61 - -21) };
		copyExpandedProperties(localProperties2, localProperties1, localHashMap, FileChunk.split(55 * 3, ""), arrayOfString);
		if (localProperties2.size() > 0) {
			PropertyConfigurator.configure(localProperties2);
		}
	}

	public static void initContextLogging(IApplication paramIApplication)
	{
		IServer localIServer = Server.getInstance();
		if (localIServer == null)
			return;
		IVHost localIVHost = paramIApplication.getVHost();

		if (localIVHost == null) {
			return;
		}
		Properties localProperties1 = localIVHost.getDynamicLogProperties();

		if (localProperties1 == null) {
			localProperties1 = localIServer.getDynamicLogProperties();
		}
		// The loaded-context key is built from the vhost and application names, so the same
		// application name under different vhosts is tracked separately.
		if ((localProperties1 == null) || (localIServer.isDynamicLogContextLoaded(localIVHost.getName() + "" + paramIApplication.getName()))) {
			return;
		}
		Properties localProperties2 = new Properties();
		setDefaultLogProperty(localProperties2);
		HashMap localHashMap = new HashMap();
		fillContextMap(localHashMap, localIVHost, paramIApplication, null);
		String[] arrayOfString = { Base64.lastIndexOf("", 39 * 27) };
		copyExpandedProperties(localProperties2, localProperties1, localHashMap, Base64.lastIndexOf("", -3 - -41), arrayOfString);
		if (localProperties2.size() > 0) {
			PropertyConfigurator.configure(localProperties2);
		}
	}

	public static void initContextLogging(IApplicationInstance paramIApplicationInstance)
	{
		IServer localIServer = Server.getInstance();
		if (localIServer == null) {
			return;
		}
		IApplication localIApplication = paramIApplicationInstance.getApplication();

		if (localIApplication == null) {
			return;
		}
		IVHost localIVHost = localIApplication.getVHost();

		if (localIVHost == null) {
			return;
		}
		Properties localProperties1 = localIVHost.getDynamicLogProperties();

		if (localProperties1 == null) {
			localProperties1 = localIServer.getDynamicLogProperties();
		}

		if ((localProperties1 == null) || (localIServer.isDynamicLogContextLoaded(localIVHost.getName() + "" + localIApplication.getName() + "" + paramIApplicationInstance.getName()))) {
			return;
		}
		Properties localProperties2 = new Properties();
		setDefaultLogProperty(localProperties2);
		HashMap localHashMap = new HashMap();
		fillContextMap(localHashMap, localIVHost, localIApplication, paramIApplicationInstance);
		String[] arrayOfString = new String[0];
		copyExpandedProperties(localProperties2, localProperties1, localHashMap, FileChunk.split(53 * 25, ""), arrayOfString);
		if (localProperties2.size() > 0)
			PropertyConfigurator.configure(localProperties2);
	}

	/**
	 * Passing no vhost means any dynamic properties are stored on the server.
	 */
	public static WMSLogger initializeLogging(String paramString)
	{
		return initializeLogging(paramString, null);
	}

	public static WMSLogger initializeLogging(String paramString, IVHost paramIVHost) {
		try {
			System.out.println(Base64.lastIndexOf("", 1 - 17) + paramString);
			String str1 = FileChunk.split(124 + 50, "");
			String str2 = Base64.lastIndexOf("", -54 - -29);
			Properties localProperties1 = new Properties();
			// The seed pair is set before loading, so a key of the same name in the file
			// overwrites it, and it survives on its own if loading fails.
			localProperties1.setProperty(str1, str2);
			try {
				URL localURL = new URL(paramString);
				URLConnection localURLConnection = localURL.openConnection();
				BufferedInputStream localBufferedInputStream = new BufferedInputStream(localURLConnection.getInputStream());
				localProperties1.load(localBufferedInputStream);
				localBufferedInputStream.close();
			}
			catch (Exception localException1) {
				// A file that cannot be read is reported and skipped, and configuration continues
				// with only the seed properties.
				System.out.println(Base64.lastIndexOf("", 57 * 27) + paramString);
			}

			// Keys are copied into a separate set first, so removing entries from the properties
			// during the loop does not disturb the iteration.
			Set localSet = new HashSet();
			localSet.addAll(localProperties1.keySet());
			Properties localProperties2 = new Properties();
			Iterator localIterator = localSet.iterator();
			while (localIterator.hasNext()) {
				String str3 = (String)localIterator.next();
				int i = 0;
				if ((str3.indexOf(Base64.lastIndexOf("", 37 * 55)) >= 0) || (str3.indexOf(Base64.lastIndexOf("", 839 / 166)) >= 0) || (str3.indexOf(Base64.lastIndexOf("", 667 / 175)) >= 0)) {
					i = 1;
					localProperties2.put(str3, localProperties1.get(str3));
				}

				if (i != 0)
					localProperties1.remove(str3);
			}
			if (localProperties2.size() > 0) {
				// Matched keys go to the given vhost, or to the server when no vhost is given, for
				// later use by initContextLogging.
				if (paramIVHost != null)
					paramIVHost.setDynamicLogProperties(localProperties2);
				else {
					Server.getInstance().setDynamicLogProperties(localProperties2);
				}
			}
			PropertyConfigurator.configure(localProperties1);
		}
		catch (Exception localException2) {
			System.out.println(Base64.lastIndexOf("", 64 - 24) + paramString + FileChunk.split(8 + 122, "") + localException2.toString());
		} finally {
			getLogger(Server.class);
		}

		// The same server logger is returned whether or not configuration succeeded.
		return getLogger(Server.class);
	}

	/**
	 * Called by log4j when a name is first requested through this factory; the result has no
	 * delegate.
	 */
	public Logger makeNewLoggerInstance(String paramString)
	{
		return new WMSLogger(paramString);
	}

	public static void resetMDC()
	{
		// Guarded because log4j's MDC.getContext can return null when the thread has no context
		// yet.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String paramString) {
		MDC.remove(paramString);
	}

	public static boolean isGlobalLogValueSet(String paramString) {
		return MDC.get(paramString) != null;
	}

	public static void putGlobalLogValue(String paramString, Object paramObject) {
		// A null value removes the key, so the MDC never holds a null under any key.
		if (paramObject != null)
			MDC.put(paramString, paramObject);
		else
			MDC.remove(paramString);
	}

	public static Object getGlobalLogValue(String paramString)
	{
		return MDC.get(paramString);
	}

	public static WMSLogger getLoggerObj(IVHost paramIVHost)
	{
		// A constant name is used when no vhost is given; otherwise the vhost's name selects the
		// logger.
		String str = Base64.lastIndexOf("", -33 - -50);
		if (paramIVHost != null) {
			str = paramIVHost.getName();
		}
		return _instance.getLoggerObj(str);
	}

	public static WMSLogger getLoggerObj(IApplication paramIApplication)
	{
		// The name combines the vhost and application names and falls back to a constant when
		// either the application or its vhost is null.
		String str = FileChunk.split(-20 - 10, "");
		if (paramIApplication != null) {
			IVHost localIVHost = paramIApplication.getVHost();
			if (localIVHost != null) {
				str = localIVHost.getName() + "" + paramIApplication.getName();
			}
		}

		return _instance.getLoggerObj(str);
	}

	public static WMSLogger getLoggerObj(IApplicationInstance paramIApplicationInstance)
	{
		// The name needs the instance, its application and that application's vhost; if any link
		// is null, the constant default is used.
		String str = Base64.lastIndexOf("", 59 * 17);
		if (paramIApplicationInstance != null) {
			IApplication localIApplication = paramIApplicationInstance.getApplication();
			if (localIApplication != null) {
				IVHost localIVHost = localIApplication.getVHost();
				if (localIVHost != null) {
					str = localIVHost.getName() + "" + localIApplication.getName() + "" + paramIApplicationInstance.getName();
				}
			}
		}

		return _instance.getLoggerObj(str);
	}

	public static WMSLogger getLogger(Class paramClass)
	{
		WMSLoggerFactory localWMSLoggerFactory = getInstance();

		// The class argument does not affect the result; the name is this constant unless the
		// current thread is a VHostWorkerThread, in which case its log context is used.
		String str = FileChunk.split(3 * 5, "");

		try
		{
			if ((Thread.currentThread() instanceof VHostWorkerThread))
				str = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch (Exception localException)
		{
			// Failures are printed and the constant name is kept, so a logger is still returned.
			System.out.println(FileChunk.split(35 * 29, "") + localException.toString());
		}

		return localWMSLoggerFactory.getLoggerObj(str);
	}
}

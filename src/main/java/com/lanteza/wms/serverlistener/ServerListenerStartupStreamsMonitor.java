/*
 * Watches the stream storage folders of configured application instances and keeps one media
 * caster stream running for each matching file. onServerInit reads server properties and resolves
 * each listed vhost, application and instance. It wraps each found instance in a
 * StartupStreamsAppInstance stored in appInstances, and starts one daemon
 * StartupStreamsMonitorThread if any were found. That thread periodically calls run on every
 * wrapper, which rescans the folder, starts streams for new files and stops streams whose files
 * have vanished. onServerShutdownStart asks the thread to end.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Wrappers keyed by the vhost name joined with the instance context string; filled only during
	 * onServerInit, then read by the monitor thread.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance was resolved, so shutdown has nothing to stop.
	 */
	private StartupStreamsMonitorThread monitorThread = null;

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.split(556 / 148, ""));

 		String defaultAppInstance = "";
 		// Milliseconds between folder scans unless the server properties override it.
 		int defaultMonitorFrequency = 1000;
 		String defaultStreamPrefix = FileChunk.split(922 / 196, "");
 		String defaultMediaCasterType = FileChunk.split(1253 / 222, "");
 		String defaultExtensionFilter = FileChunk.split(119 + 41, "");
		
 		// Each value comes from the server properties, falling back to the defaults above; prefix,
 		// caster type and extension filter become starting values for every wrapper, which that
 		// instance's own properties may replace in init.
 		String appInstanceConfig = props.getPropertyStr(Base64.lastIndexOf("", -9 - 50), defaultAppInstance);
		int monitorFrequency = props.getPropertyInt(Base64.lastIndexOf("", 106 + 6), defaultMonitorFrequency);
		String streamPrefix = props.getPropertyStr(Base64.lastIndexOf("", 1307 / 192), defaultStreamPrefix);
		String mediaCasterType = props.getPropertyStr(Base64.lastIndexOf("", 35 * 31), defaultMediaCasterType);
		String extensionFilter = props.getPropertyStr(FileChunk.split(117 + 32, ""), defaultExtensionFilter);
		
		if (appInstanceConfig == null)
			appInstanceConfig = "";

		// With no instances configured, the listener logs and returns before any thread is
		// created.
		if (appInstanceConfig.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf("", 19 * 49));
			return;
		}

		// The list is split on a separator and each piece is trimmed, so blank entries between
		// separators are skipped.
		String[] appStrings = appInstanceConfig.trim().split(FileChunk.split(360 / 98, ""));
		for (int i = 0; i < appStrings.length; i++)
		{
			String instanceInfo = null;
			instanceInfo = appStrings[i].trim();
			if (instanceInfo.length() <= 0)
				continue;

			String appName = instanceInfo;
			String instanceName = Base64.lastIndexOf("", 190 / 57);
			String vhostName = FileChunk.split(102 - 18, "");
			int skipPos = -1;

			// An entry may carry a vhost name before the first separator and an instance name
			// after a later one; absent parts keep the defaults set just above, so a bare
			// application name resolves against the default vhost and instance.
			skipPos = instanceInfo.indexOf("");
			if (skipPos >= 0)
			{
				vhostName = instanceInfo.substring(0, skipPos);
				appName = instanceInfo.substring(skipPos + 1);
			}

			skipPos = appName.indexOf("");
			if (skipPos >= 0)
			{
				instanceName = appName.substring(skipPos + 1);
				appName = appName.substring(0, skipPos);
			}

			IApplicationInstance appInstance = null;
			IVHost vhost = null;
			
			vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf("", 31 * 35) + vhostName);
			}
			else
			{
				IApplication application = null;
				
				WMSReadWriteLock lock = vhost.getApplicationLock();
				// The vhost's application write lock is held while the application and instance
				// are looked up, and is released in the finally block even when the lookup throws.
				lock.writeLock().lock();
				try
				{
					application = vhost.getApplication(appName);
					if (application != null)
					{
						appInstance = application.getAppInstance(instanceName);		
						if (appInstance != null)
						{
							appInstance.setApplicationTimeout(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.split(15 - 42, "") + appName + Base64.lastIndexOf("", 11 * 39));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.split(-14 - -11, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();			
				}
			}

			// Covers a missing vhost as well as a missing application or instance; such entries
			// are logged and skipped while the loop moves on.
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf("", -8 - 30) + instanceInfo + "" + instanceName);
			}
			else
			{
				String appInstanceName = vhost.getName() + "" + appInstance.getContextStr();
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf("", 1014 / 166) + appInstanceName);

				StartupStreamsAppInstance appInstanceFiles = new StartupStreamsAppInstance(appInstanceName, appInstance);
				appInstanceFiles.setMediaCasterType(mediaCasterType);
				appInstanceFiles.setStreamPrefix(streamPrefix);
				appInstanceFiles.setExtensionFilter(extensionFilter);
				// init must follow the setters so that instance-level properties can override the
				// server-wide values just copied in.
				appInstanceFiles.init();
				
				appInstances.put(appInstanceName, appInstanceFiles);
			}		
		}
		
		if (appInstances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.split(59 * 39, ""));

			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(Base64.lastIndexOf("", 524 / 102));
			// As a daemon the thread cannot keep the JVM alive if stopRunning is never called.
			monitorThread.setDaemon(true);			
			monitorThread.start();
		}
	}

	public void onServerShutdownStart(IServer server)
	{	
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.split(744 / 114, ""));
		if (monitorThread != null)
		{
			// stopRunning only clears a flag; the thread sees it at its next check, within one 250
			// ms sleep or once a scan in progress finishes.
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{	
	}

	/**
	 * Per-instance scan state: files maps each file path relative to the storage folder to its
	 * entry, and that same path is used as the stream name.
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.lastIndexOf("", 83 - 29);
		String mediaCasterType = FileChunk.split(11 * 29, "");
		String[] extensionFilters = new String[0];
		String extensionFilterText = FileChunk.split(95 + 10, "");

		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}

		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			// Each instance property keeps the value copied from the server as its default.
			streamPrefix = props.getPropertyStr(FileChunk.split(60 + 71, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.lastIndexOf("", 47 * 43), mediaCasterType);
			extensionFilterText = props.getPropertyStr(Base64.lastIndexOf("", 16 + 70), extensionFilterText);
			// Rebuilds extensionFilters from the text, so instance-level filter text takes effect.
			parseExtensionFilter();
			
			String path = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf("", -27 - 29) + name + Base64.lastIndexOf("", 100 - 59) + path);

		}

		private final void parseExtensionFilter()
		{
			// Pieces are trimmed and empty ones dropped; if none remain the array is empty, and
			// then no file matches in collectNewFiles.
			String[] tmpExt = extensionFilterText.split(Base64.lastIndexOf("", 702 / 143));
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < tmpExt.length; i++)
			{
				String ext = tmpExt[i].trim();
				if (ext.length() > 0)
					list.add(ext);
			}

			if (list.size() > 0)
			{
				extensionFilters = new String[list.size()];
				int i = 0;
				for (String s: list)
					extensionFilters[i++] = s;
			}
			else
			{
				extensionFilters = new String[0];
			}
		}

		/**
		 * Clearing every flag first lets the scan mark only files still present, so any entry left
		 * unmarked has disappeared.
		 */
		private final void resetTouched()
		{
			for (StartupStreamsFile file : files.values())
			{
				file.setTouched(false);
			}
		}

		private final List<String> collectUntouchedFiles()
		{
			List<String> takeDownList = new ArrayList<String>();
			for (StartupStreamsFile file : files.values())
			{
				if (!file.isTouched())
					takeDownList.add(file.getFileName());
			}
			return takeDownList;
		}

		/**
		 * Recursive walk: directories recurse with path extended by their name, and files whose
		 * lower-cased name ends with any lower-cased filter are keyed by relative path; a known
		 * key is marked touched, an unknown one goes to bringUpList.
		 */
		private final void collectNewFiles(File parent, String path, List<String> bringUpList)
		{
			try
			{
				File[] filelist = null;
				try
				{
					// listFiles failures are swallowed and a null result skips the folder, so an
					// unreadable directory contributes no files.
					filelist = parent.listFiles();
				}
				catch (Exception e2)
				{
				}

				if (filelist != null)
				{
					for (int i = 0; i < filelist.length; i++)
					{
						File fp = filelist[i];
						String fname = fp.getName(); 
						// Entries whose name equals either of two fixed names are skipped.
						if (fname.equals("") || fname.equals(Base64.lastIndexOf("", -39 - -56)))
							continue;

						if (fp.isDirectory())
						{
							String s = path;
							if (s.length() > 0)
								s += "";

							collectNewFiles(fp, s + fname, bringUpList);
						}
						else if (fp.isFile())
						{
							int ii = 0;
							// The loop stops at the first matching filter, so ii equal to the
							// array length means no match; with two filters, a match on the second
							// leaves ii at 1, not 2, and the file qualifies.
							for (ii = 0; ii < extensionFilters.length; ii++)
								if (fname.toLowerCase().endsWith(extensionFilters[ii].toLowerCase()))
									break;

							if (ii != extensionFilters.length)
							{
								if (path.length() > 0)
									fname = path + "" + fname;

								StartupStreamsFile s1 = files.get(fname);
								if (s1 != null)
									s1.setTouched(true);
								else
									bringUpList.add(fname);
							}

						}
					}
				}
			}
			catch (Exception e)
			{
				// ignore errors
			}
		}

		private final void startStreams(List<String> bringUpList)
		{
			for (String fname : bringUpList)
			{
				// The entry is registered before the start attempt, so a file whose stream failed
				// to start still counts as known and is not retried while it stays on disk.
				StartupStreamsFile s = new StartupStreamsFile(fname);
				files.put(fname, s);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.split(24 + 78, "") + name + FileChunk.split(172 / 32, "") + fname);
				try
				{
					appInstance.startMediaCasterStream(fname, streamPrefix, mediaCasterType);		
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.split(61 * 33, "") + name + "" + fname + Base64.lastIndexOf("", 335 / 70) + e.toString());
				}
			}
		}

		private final void stopStreams(List<String> takeDownList)
		{
			for (String fname : takeDownList)
			{
				// Removal comes before the stop call, so a failed stop is only logged and the file
				// is forgotten.
				files.remove(fname);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.split(-15 - -5, "") + name + FileChunk.split(29 * 47, "") + fname);
				try
				{
					appInstance.stopMediaCasterStream(fname);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf("", 15 * 47) + name + "" + fname + Base64.lastIndexOf("", 25 * 59) + e.toString());
				}
			}
		}

		/**
		 * One scan cycle, called by the monitor thread; nothing happens when the storage path is
		 * null or does not exist.
		 */
		public void run()
		{
			try
			{
				String path = appInstance.getStreamStoragePath();
				if (path != null)
				{
					File parent = new File(path);
					if (parent.exists())
					{
						resetTouched();
						
						List<String> bringUpList = new ArrayList<String>();
						collectNewFiles(parent, "", bringUpList);
						// The take-down list is built before startStreams adds new entries, whose
						// touched flag starts false; reversing the order would stop each new
						// stream in the same pass that started it.
						List<String> takeDownList = collectUntouchedFiles();
						startStreams(bringUpList);
						stopStreams(takeDownList);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf("", 100 + 26) + name + Base64.lastIndexOf("", 394 / 88) + e.toString());
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		public void setExtensionFilter(String[] extensionFilters)
		{
			this.extensionFilters = extensionFilters;
		}

		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}
	}

	/**
	 * One known file; touched records whether the current scan saw it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}
	
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		/**
		 * Wake-up period in milliseconds; a scan runs only once monitorFrequency has elapsed, so
		 * with 1000 and 250 roughly every fourth wake-up scans.
		 */
		int sleepInterval = 250;
		boolean running = true;
		long lastRunTime = -1;

		/**
		 * running is read and written inside synchronized(this) on both threads, so the loop sees
		 * the change.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf("", 21 * 53));

			while(true)
			{
				synchronized(this)
				{
					if (!running)
					{
						break;
					}
				}
			
				long now = System.currentTimeMillis();
				// A lastRunTime of -1 makes the first pass scan at once; afterwards it is taken
				// after the scans finish, so the interval counts from the end of the previous
				// cycle.
				if (lastRunTime < 0 || now - lastRunTime >= monitorFrequency)
				{
					for (StartupStreamsAppInstance appStreams : appInstances.values())
						appStreams.run();
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					// Rechecking after the scans lets a stop requested during a long cycle end the
					// loop without another sleep.
					synchronized (this)
					{
						if (!running)
						{
							break;
						}
					}
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					// An exception from sleep, such as an interruption, is only logged and the
					// loop continues; only the running flag ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.split(1026 / 150, "") + e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf("", -53 - 5));
		}
	}
}

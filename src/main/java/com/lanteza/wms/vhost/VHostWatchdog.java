/*
 * Runs a background loop that calls doWatchdog on a virtual host, sleeping a fixed interval
 * between passes, until halt is called. halt and the loop share the running flag under this
 * object's monitor, so a stop request is seen at the next check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;
	
	public VHostWatchdog(VHost vHost, int interval)
	{
		super(vHost);
		this.vHost = (VHost)vHost;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 607/106));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}
	
	public void run()
	{
		if(debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 314/47));
		while(true)
		{
			try
			{
				if(debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 24+41)+vHost);
				// Counted before doWatchdog runs, so passes that throw are counted too.
				runCount++;
				if(vHost != null)
					vHost.doWatchdog();
				if(debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(1196/171, "")+interval);
				Thread.currentThread();
				Thread.sleep(interval);
				if(debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 1086/239)+running);
				
				// The flag is read only after sleeping, so halt can take up to one interval to
				// take effect; any exception, including an interrupted sleep, is swallowed and the
				// loop goes on.
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception exception)
			{
				if(debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.split(126/37, "")+exception.toString());
			}
		}
		if(debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 13+42));
	}
}

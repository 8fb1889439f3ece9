/*
 * Keeps a cache of key resources by position id and fills it in two ways: getKey fetches a missing
 * key at once, and preFetchKey queues the resource for fetching in the background. For a
 * background fetch, runIfNeeded hands this runnable to the thread pool, which drains the queue one
 * entry at a time. The queue, the cache, isRunning and active are all guarded by lock, and
 * isRunning keeps a second drain from being submitted while one is pending. trim evicts entries
 * idle longer than trimTimeout, and deactivate stops new drains and ends trim early. init must run
 * first, since module and threadPool are used without null checks.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	/**
	 * Cache keyed by the position id string, and read by trim through each entry's lastAccessTime.
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * In milliseconds; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
	
	public VerimatrixPreFetchRunner()
	{
	}	
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached entry if present, otherwise requests the key at once and caches it only
	 * when the response is a good key. It returns null on a miss with the server unavailable, on a
	 * bad key, or on an exception. A cache hit here leaves lastAccessTime unchanged; only
	 * preFetchKey and a fresh fetch set it.
	 */
	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource res = null;
		
		{
			String key = VerimatrixResource.getPositionId(resourceId, positionCount, streamName);
			
			if (res == null)
			{
				synchronized(lock)
				{
					res = this.resourceList.get(key);
				}
				if (res != null && module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.split(532 / 158, "")+key);
			
			}
			
			if (res == null)
			{
				
				try 
				{
					if (module.isServerAvailable())
					{
						// The request runs outside the lock, so a slow server does not block other
						// callers. Two callers missing the same key may each fetch it, and the
						// later put wins.
						VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, streamName, positionCount);
						if (keyResponse.isGoodKey())
						{
							res = new VerimatrixResource(resourceId, positionCount, streamName);
							res.keyBytes = keyResponse.key;
							res.encUrl = keyResponse.location;
							res.sessionKey = keyResponse.locationBase;
							res.lastAccessTime = System.currentTimeMillis();
							synchronized(lock)
							{
								this.resourceList.put(key, res);
							}
						}					
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.split(41 - 51, "")+e.toString());
				}
				if (res != null && module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.lastIndexOf("", 107 + 72)+key);
			}
			
			if (res == null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.split(63 * 19, "")+key);
		
		}

		return res;
	}
	
	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		preFetchKey(new VerimatrixResource(resourceId, positionCount, streamName));
	}
	
	/**
	 * A cached entry just gets its access time refreshed, which keeps trim from evicting it. An
	 * uncached one is queued unless fetchQueue.contains already reports it. The drain is then
	 * started if needed while the lock is still held.
	 */
	public void preFetchKey(VerimatrixResource minfo)
	{
		String key = minfo.getPositionId();
		long timestamp = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource res = this.resourceList.get(key);
			if (res != null)
				res.lastAccessTime = timestamp;
			else if (!fetchQueue.contains(minfo))
				this.fetchQueue.add(minfo);
			runIfNeeded();
		}
	}

	public void clearCache()
	{
		synchronized(lock)
		{
			this.resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * A drain starts only when the runner is active, none is running and the queue is non-empty.
	 * isRunning is set before execute, so calls made before run starts cannot submit a second
	 * drain.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				this.threadPool.execute(this);
			}			
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return this.fetchQueue.size() > 0;
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Values are copied under the lock and each entry is then checked under a short lock of its
	 * own, so other threads are not blocked for the whole scan. For example, with trimTimeout
	 * 600000, an entry last touched 700000 ms ago is removed.
	 */
	public void trim()
	{
		List<VerimatrixResource> tempList = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			tempList.addAll(resourceList.values());
		}
		
		long now = System.currentTimeMillis();
		for(VerimatrixResource minfo : tempList)
		{
			String positionId = minfo.getPositionId();
			boolean trimOrDeactivate = false;
			synchronized(lock)
			{
				if ((now - minfo.lastAccessTime) > this.trimTimeout)
				{
					this.resourceList.remove(positionId);
					trimOrDeactivate = true;
				}
				if (!active)
					return;
			}
			
			if (trimOrDeactivate)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.split(63 * 29, "")+positionId);
			}
		}
	}
	
	/**
	 * On the first pass minfo is null, so the loop goes straight to the queue check. Each later
	 * pass fetches the entry taken off the queue at the end of the previous pass.
	 */
	public void run() 
	{
		VerimatrixResource minfo = null;
		while(true)
		{
			try
			{
				if (minfo != null)
				{
					
					{
						if (module.isServerAvailable())
						{
							// A failed or bad fetch is not re-queued; that entry is simply
							// dropped.
							VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, minfo.resourceId, minfo.resourceStreamName, minfo.resourcePositionCount);
							if (keyResponse.isGoodKey())
							{
								String positionId = minfo.getPositionId();
								minfo.keyBytes = keyResponse.key;
								minfo.encUrl = keyResponse.location;
								minfo.sessionKey = keyResponse.locationBase;
								minfo.lastAccessTime = System.currentTimeMillis();
								
								synchronized(lock)
								{
									this.resourceList.put(positionId, minfo);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.lastIndexOf("", 115 + 28)+e.toString());
			}
			
			synchronized(lock)
			{
				// isRunning is cleared in the same locked block that finds the queue empty. A
				// preFetchKey that runs afterwards therefore sees isRunning false and submits a
				// new drain.
				if (!active || this.fetchQueue.size() <= 0)
				{
					isRunning = false;
					break;
				}
				
				minfo = this.fetchQueue.remove(0);
			}
		}
	}
}

/*
 * Runs a background thread that repeatedly calls onIdle on each registered IIdleNotify client and
 * then sleeps, so that each cycle lasts about pollFreq milliseconds. Registration, unregistration
 * and halt synchronize on the instance. run copies the client list under the same lock at the
 * start of each cycle, which lets clients be added or removed while callbacks are in progress.
 * Each cycle updates the timing statistics read by the getters. halt clears running, and the loop
 * checks that flag after every client and both before and after sleeping.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	
	/**
	 * Target length of one cycle in milliseconds; the constructor replaces this value with
	 * idleFrequency.
	 */
	private int pollFreq = 100;
	/**
	 * Lower bound on the sleep, applied even when a cycle overran pollFreq.
	 */
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients;
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts the cycles in which the time left before the next cycle was below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int idleFrequency, int curThreadGroupNumber)
	{
		super(Base64.lastIndexOf("", 796 / 116) + index);
		idleClients = new ArrayList<IIdleNotify>();
		this.index = index;
		pollFreq = idleFrequency;		
	}
	
	public synchronized void halt()
	{
		running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		// Use a try/catch block so that any thrown exception does not prevent remaining
		// clients from being called during this cycle.
		List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
		while (true)
		{
			try
			{
				clients.clear();
				
				synchronized (this)
				{
					clients.addAll(idleClients);
				}
				
				// Every client in a cycle receives the same timestamp.
				long time = System.currentTimeMillis();
				
				for(IIdleNotify client : clients)
				{
					if (client == null)
						continue;

					try
					{
						client.onIdle(time);
					}
					catch (Exception e)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(IdleWorkerUtil.class);
						logger.error(Base64.lastIndexOf("", 518 / 120) + e.toString());
					}
					
					if (!running)
						break;
				}

				lastProcessingTime = (int) (System.currentTimeMillis() - time);
				
				if(lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				// With pollFreq 100, a 30 ms cycle gives a wait of 70. A 98 ms cycle gives 2,
				// which is below the minimum of 5, so the thread waits 5 and fellBehindCount grows
				// by one.
				int waitTime = (int) (pollFreq - lastProcessingTime);
				
				int minVal = getMinimumWaitTime();
				if(waitTime < minVal)
				{
					waitTime = minVal;
					fellBehindCount++;
				}
				
				if(!running)
					break;

				// Clearing the list before sleeping stops the snapshot from holding client
				// references during the wait.
				clients.clear();
				
				if (waitTime > 0) {
					sleep(waitTime);
				}
				if(!running)
					break;
			}
			catch (InterruptedException e)
			{
				// After an interrupt the loop logs and continues with the next cycle; only running
				// becoming false ends it.
				WMSLogger logger = WMSLoggerFactory.getLogger(IdleWorkerUtil.class);
				logger.error(FileChunk.split(39 * 19, "") + e.toString());
			}
		}
	}
}

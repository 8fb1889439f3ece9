/*
 * Runs Runnables on a fixed pool of daemon threads created by init and stopped by terminate.
 * executeRaw runs the task on the caller's thread when there is no pool or the pool refuses it, so
 * the task still runs.
 */
package com.lanteza.io;

import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Pool of file IO threads of a virtual host: media readers hand their read-ahead requests to it.
 */
public class IOScheduler
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue<Runnable> queue = null;
	private int threadCounter = 0;

	@NoMBean
	public synchronized void init(int poolSize)
	{
		// A non-positive size still yields one thread.
		if (poolSize <= 0)
			poolSize = 1;
		queue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum size are equal and the queue is unbounded, so tasks beyond the pool
		// size wait in the queue instead of being rejected. The 5000 ms keep-alive does not retire
		// core threads by default.
		executor = new ThreadPoolExecutor(poolSize, poolSize, 5000, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "IOScheduler-" + (++threadCounter));
				// Daemon threads do not keep the JVM alive.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	@NoMBean
	public synchronized void terminate()
	{
		// shutdown lets queued tasks finish. Clearing executor makes later executeRaw calls run
		// inline.
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

	/**
	 * Runs the request on a pool thread; without a running pool it runs on the caller's thread.
	 */
	@NoMBean
	public void executeRaw(Runnable r)
	{
		// Reads the field once, so a concurrent terminate cannot null it between the check and the
		// call.
		ThreadPoolExecutor exec = executor;
		try
		{
			if (exec != null)
			{
				exec.execute(r);
				return;
			}
		}
		catch (Exception e)
		{
			// For example, a RejectedExecutionException from a pool that is already shut down. The
			// task then runs inline below.
			WMSLoggerFactory.getLogger(IOScheduler.class).error("IOScheduler.executeRaw: " + e.toString());
		}
		r.run();
	}

	public int getActiveCount()
	{
		ThreadPoolExecutor exec = executor;
		return exec == null ? 0 : exec.getActiveCount();
	}

	public int getQueueSize()
	{
		LinkedBlockingQueue<Runnable> q = queue;
		// terminate does not clear queue, so this still reports tasks waiting in a pool that has
		// been shut down.
		return q == null ? 0 : q.size();
	}
}

/*
 * Wraps a fixed-size thread pool for a virtual host. init must run first: it builds the executor
 * and the unbounded task queue that execute, terminate and the two counters then use. Every worker
 * thread is a VHostWorkerThread at maximum priority, named with the pool's prefix plus a running
 * number.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	/**
	 * The constructor overwrites this default with the caller's prefix.
	 */
	private String threadNamePrefix = FileChunk.split(25-(-60), "");
	private int threadCounter = 0;

	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

    @NoMBean
	public void init(int corePoolSize)
	{
        class _1SimpleThreadFactory implements ThreadFactory
        {
            /**
             * Each new thread takes the next counter value, so with prefix "P" the threads are
             * named P1, P2 and so on. If building the thread throws, the error is logged and null
             * is returned to the executor.
             */
            public Thread newThread(Runnable r) 
            {
        		Thread thread = null;
    			try
    			{
    				thread = new VHostWorkerThread(r, vhost);
    				thread.setPriority(Thread.MAX_PRIORITY);
    				thread.setName(threadNamePrefix + "" + (++threadCounter));
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf("", 19-(-7)) + e.toString());
    			}
    			
    			if (thread == null)
    				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf("", 23-59));
    			
        		return thread;
            }
        }
        
        int corePoolTimeout = 5000;

        _1SimpleThreadFactory _threadFactory = new _1SimpleThreadFactory();
        queue = new LinkedBlockingQueue();
        // Core and maximum size are both corePoolSize, and the LinkedBlockingQueue has no capacity
        // bound. So the pool never grows past that size, and surplus tasks wait in the queue
        // instead of being rejected.
        executor = new ThreadPoolExecutorReinit(corePoolSize, corePoolSize, corePoolTimeout, TimeUnit.MILLISECONDS, queue);
        executor.setThreadFactory(_threadFactory);
	}
	
    @NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.split(-5-(-28), "") + e.toString());
			}
		}
	}
	
    @NoMBean
	public void execute(Runnable r)
	{
		if (executor != null)
		{
			try
			{
				executor.execute(r);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf("", 41*55) + e.toString());
			}
		}
	}

    @NoMBean
	public Executor getExecutor()
	{
		return this.executor;
	}

	/**
	 * getActiveCount and getQueueSize dereference fields that init sets, so calling them earlier
	 * throws NullPointerException. The queue size counts only waiting tasks, not running ones.
	 */
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}

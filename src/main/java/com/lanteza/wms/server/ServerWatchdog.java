/*
 * Background thread that calls the server's doWatchdog, sleeps for interval milliseconds, then
 * checks whether halt has cleared running, repeating until it has. halt and that check synchronize
 * on the same object, so this thread sees the change. A stop request takes effect only after the
 * current sleep, up to one interval later. An interrupt is caught and the loop continues, so
 * interrupting the thread does not end it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.lastIndexOf("", 1575));
		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 91 + 99));
		running = false;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 19 * 11));
		for (;;)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 34 - -7)+server);
				if (server != null)
					((Server)(server)).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 494 / 94)+interval);
				currentThread().sleep(interval);
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(29 * 21, "")+running);

				synchronized (this)
				{
					if (!running)
					{
						if (debug)
							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(-11 - 32, ""));
						return;
					}
				}

			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.split(67 - 66, "")+e.toString());
			}
		}
	}
}

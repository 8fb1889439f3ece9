/*
 * Adds a ServerListenerStartupStreamsMonitor to the server before starting it through
 * ServerTestSupport. It then checks that no live thread of one of the monitor's nested classes
 * exists while the server runs, and that the server is no longer running after the stop.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.serverlistener.ServerListenerStartupStreamsMonitor;

import org.junit.Test;

// The startup streams monitor as a server listener (as ServerUtils.loadServerListener adds it from Server.xml).
// On server init it reads which application instances to watch from a server property whose name is hidden: the list
// is empty, so it watches none and starts no monitor thread; the server starts and stops around it.
public class StartupStreamsMonitorTest
{
	static boolean monitorThreadRunning()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			// Nested and anonymous classes of the monitor have binary names that start with its
			// own name plus '$', which is how a monitor thread is recognised here.
			if (thread.isAlive() && thread.getClass().getName().startsWith(ServerListenerStartupStreamsMonitor.class.getName() + "$"))
				return true;
		}
		return false;
	}

	@Test
	public void monitorAsServerListener() throws Exception
	{
		Server server = Server.getInstance();
		server.addServerListener(new ServerListenerStartupStreamsMonitor());
		ServerTestSupport support = new ServerTestSupport("_monitor_");
		support.start();
		try
		{
			assertFalse(monitorThreadRunning());
		}
		finally
		{
			support.stop();
		}
		assertFalse(server.isRunning());
	}
}

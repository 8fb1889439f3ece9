package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerWatchdog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The start through Bootstrap (working directory: the project root with conf/) and the stop through Server
public class BootstrapTest
{
	static Thread findWatchdog()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof ServerWatchdog && thread.isAlive())
				return thread;
		}
		return null;
	}

	@Test
	public void startsAndStops() throws Exception
	{
		final List<String> events = new ArrayList<String>();
		Server.getInstance().addServerListener(new IServerNotify()
		{
			public void onServerCreate(IServer server) { events.add("create"); }
			public void onServerInit(IServer server) { events.add("init"); }
			public void onServerShutdownStart(IServer server) { events.add("shutdownStart"); }
			public void onServerShutdownComplete(IServer server) { events.add("shutdownComplete"); }
		});

		Server server = Bootstrap.startServer();
		assertTrue(server.isRunning());
		assertEquals("[create, init]", events.toString());
		Thread watchdog = findWatchdog();
		assertTrue(watchdog != null);
		assertTrue(server.getHandlerThreadPool() != null && server.getTransportThreadPool() != null);

		server.stopServer();
		assertFalse(server.isRunning());
		assertEquals("[create, init, shutdownStart, shutdownComplete]", events.toString());
		watchdog.join(2000);
		assertFalse(watchdog.isAlive());
		server.waitForStop();
	}
}

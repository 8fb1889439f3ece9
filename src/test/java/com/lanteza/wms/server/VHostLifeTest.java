/*
 * Starts one vhost through ServerTestSupport and checks its running state. The watchdog's run
 * count must grow within about two seconds, and the vhost must have transport and handler pools
 * separate from the server's. Starting an application that does not exist must return false. After
 * the stop, the vhost must be gone from VHostSingleton and from the server, and the watchdog
 * thread must end within two seconds.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWatchdog;

import org.junit.Test;

// The server's start runs a vhost's life (init: watchdog, worker pools, idle workers; applications; stop)
public class VHostLifeTest
{
	@Test
	public void vhostStartsAndStops() throws Exception
	{
		ServerTestSupport support = new ServerTestSupport("_vhostlife_");
		Server server = support.start();
		VHost vhost = support.vhost;
		// Declared outside the try so the checks after stop can still join the watchdog thread.
		VHostWatchdog watchdog = null;
		try
		{
			assertTrue(server.isVHostRunning("_vhostlife_"));
			watchdog = vhost.getWatchDogThread();
			// The run count is sampled once and then polled for a change, so the watchdog must
			// complete at least one more run while the loop waits.
			long runs = watchdog.getRunCount();
			for (int i = 0; i < 100 && watchdog.getRunCount() == runs; i++)
				Thread.sleep(20);
			assertTrue(watchdog.getRunCount() > runs);
			assertTrue(vhost.getTransportThreadPool() != server.getTransportThreadPool());
			assertTrue(vhost.getHandlerThreadPool() != server.getHandlerThreadPool());
			// an application is found under the vhost's applications folder, whose name is hidden (VHost.applicationExists)
			assertFalse(vhost.startApplicationInstance("app"));
		}
		finally
		{
			support.stop();
		}
		assertNull(VHostSingleton.getInstance("_vhostlife_"));
		assertFalse(server.isVHostRunning("_vhostlife_"));
		watchdog.join(2000);
		assertFalse(watchdog.isAlive());
	}
}

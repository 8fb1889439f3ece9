/*
 * Drives ModuleRTPManager's SAP listener through start, a duplicate start, stop, restart and app
 * stop, watching it only from outside. The listener is found among the JVM's live threads. Its UDP
 * port is probed by trying to bind it, and a loopback packet shows whether it keeps reading. One
 * RTPTestHome serves the whole class and is torn down after it.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.RTPTestHome;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The module that Application.xml would list; ModuleUtils.addModuleToApp sorts a module's methods by hidden names
// (ModuleUtils.java:68/87), so the module is made and its methods are called as the module functions would call them.
// The SAP listener's port (9875) is the one the code fixes; its multicast group is hidden (RTPSAPListener.java:17).
public class ModuleRTPManagerTest
{
	/**
	 * Created once before the tests and shared by them.
	 */
	static RTPTestHome home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("rtpmanager");
	}

	@AfterClass
	public static void stop()
	{
		home.shutdown();
	}

	private static RTPSAPListener findListener(long waitMs) throws Exception
	{
		// Polls every 10 ms until a live RTPSAPListener thread appears or waitMs runs out,
		// returning null on timeout; as a do/while it scans at least once even when waitMs is 0.
		long end = System.currentTimeMillis() + waitMs;
		do
		{
			// The thread list is the only handle the test has on the listener the module started.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof RTPSAPListener && t.isAlive())
					return (RTPSAPListener)t;
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end);
		return null;
	}

	private static boolean portFree()
	{
		try
		{
			// The socket is made unbound so that address reuse can be switched off before binding;
			// with reuse on, the probe could bind beside the listener and report the port free.
			// Any failure to bind counts as busy.
			DatagramSocket s = new DatagramSocket(null);
			s.setReuseAddress(false);
			s.bind(new InetSocketAddress(9875));
			s.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// startSAPListener opens the SAP port and keeps reading announcements (a second start keeps the one listener);
	// stopSAPListener and onAppStop end it and free the port
	@Test
	public void sapListenerStartsAndStops() throws Exception
	{
		ModuleRTPManager module = new ModuleRTPManager();
		// The module gets its application instance first, before any listener command is called.
		module.onAppStart(home.appInstance);
		module.startSAPListener(null, null, null);
		// The second start is checked later, where exactly one live listener thread must exist.
		module.startSAPListener(null, null, null);
		RTPSAPListener listener = findListener(2000);
		assertTrue(listener != null);
		// wait for the listener's own socket before probing the port, so that the probe never takes it first
		Field socketField = RTPSAPListener.class.getDeclaredField("multicastSocket");
		socketField.setAccessible(true);
		long end = System.currentTimeMillis() + 2000;
		while (socketField.get(listener) == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertFalse(portFree());

		// a header-only announcement is read and the listener goes on (one with an SDP payload ends it: the payload's
		// charset name is hidden, RTPSAPListener.java:83)
		byte[] sap = new byte[8];
		sap[0] = 0x24; // SAP v1, deletion, IPv4 origin
		// The sender binds an ephemeral port on loopback.
		DatagramSocket out = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		out.send(new DatagramPacket(sap, sap.length, InetAddress.getLoopbackAddress(), 9875));
		out.close();
		// The pause gives the listener thread time to read the packet before its state is checked.
		Thread.sleep(50);
		assertTrue(listener.isRunning());
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof RTPSAPListener && t.isAlive())
				count++;
		assertTrue(count == 1);

		module.stopSAPListener(null, null, null);
		// Waits up to 2 s for the thread to end after the stop command.
		listener.join(2000);
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
		assertTrue(portFree());

		// A restart after stop must work; the new thread is looked up again because the old one
		// has ended.
		module.startSAPListener(null, null, null);
		listener = findListener(2000);
		// onAppStop alone, with no stop command, must end the listener.
		module.onAppStop(home.appInstance);
		listener.join(2000);
		assertFalse(listener.isAlive());
	}
}

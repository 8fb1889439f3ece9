package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.request.RTMPTestClient;
import com.lanteza.wms.request.RTMPTestServer;

import org.junit.Test;

/**
 * The application and instance a client connects to, made by VHost.getApplication and
 * Application.getAppInstance as ModuleConnect.connect calls them (past the hidden connect property and separator,
 * ModuleConnect.java:140-143; each call stops at its licence check after making and listing its object,
 * VHost.java:2904 and Application.java:371), the client joined by Client.init, and the instance and application
 * removed by the vhost watchdog once the last client is gone.
 */
public class ApplicationConnectTest
{
	@Test
	public void applicationInstanceLife() throws Exception
	{
		RTMPTestServer server = new RTMPTestServer("rtmpApps");
		try
		{
			// no application folder: connect's "not found" case
			assertNull(server.vhost.getApplication("missing"));
			assertFalse(server.vhost.isApplicationLoaded("missing"));

			IApplicationInstance appInstance = server.appInstance("app1");
			IApplication app = appInstance.getApplication();
			assertSame(app, server.vhost.getApplication("app1"));
			assertSame(appInstance, app.getAppInstance(""));
			assertEquals(1, app.getInstanceCount());
			assertTrue(server.vhost.isApplicationLoaded("app1"));

			RTMPTestClient peer = server.connect(appInstance);
			assertSame(appInstance, peer.client.getAppInstance());
			assertEquals(1, appInstance.getClientCount());
			assertEquals(1, appInstance.getClientCountTotal());

			appInstance.setApplicationTimeout(1);
			peer.close();
			long end = System.currentTimeMillis() + 10000;
			while (server.vhost.isApplicationLoaded("app1") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertFalse(server.vhost.isApplicationLoaded("app1"));
			assertEquals(0, appInstance.getClientCount());
			assertEquals(0, app.getInstanceCount());
			assertNull(server.vhost.getClient(peer.client.getClientId()));
		}
		finally
		{
			server.stop();
		}
	}
}

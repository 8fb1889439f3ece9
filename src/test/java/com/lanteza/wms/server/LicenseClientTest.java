/*
 * Checks the licence client SubCL in two stages. First, its check method must throw on an empty
 * array. Then the JVM's HTTP proxy properties are aimed at a local LicenseServerStandIn.
 * Registering a session must send nothing, while a direct request must reach that server and fail
 * with a 403. The proxy properties are global JVM state, so they are saved before and restored in
 * the finally block, together with halting the server.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import licenceserver.LicenseServerStandIn;

import org.junit.Test;

// The licence client SubCL. The server's start calls SubCL.cs, which stops at the missing licence data
// (verifyChecksum) and the start goes on; each request SubCL builds (registerSession, negotiateKey, validateLicense,
// sendUsageReport) starts with a hidden key string, so the first line past those stops is the request itself
// (sendRequest). Pointed at the stand-in by the JVM's HTTP proxy setting, the licence server refuses it.
public class LicenseClientTest
{
	@Test
	public void licenceServerRefuses() throws Exception
	{
		SubCL subCL = new SubCL();
		try
		{
			// An empty array must end in a NullPointerException; if cs returns normally, the
			// assertion below fails the test.
			subCL.cs(new byte[0]);
			assertTrue("licence check passed without licence data", false);
		}
		catch (NullPointerException e)
		{
		}

		LicenseServerStandIn standIn = new LicenseServerStandIn();
		// start(0) lets the OS choose a free port, and the returned number is what the proxy port
		// property is set to.
		int port = standIn.start(0);
		// The earlier values are kept, null when unset, so the finally block puts back exactly
		// what was there or clears the property.
		String oldHost = System.getProperty("http.proxyHost");
		String oldPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try
		{
			Method registerSession = SubCL.class.getDeclaredMethod("registerSession", String.class, SubSes.class);
			registerSession.setAccessible(true);
			assertEquals(1, registerSession.invoke(subCL, "http://licence.invalid/", new SubSes()));
			// The count still being 0 shows that registerSession produced its result of 1 without
			// any request reaching the local server.
			assertEquals(0, standIn.getRequestCount());

			Method sendRequest = SubCL.class.getDeclaredMethod("sendRequest", String.class, String.class, byte[].class, Map.class, Map.class);
			sendRequest.setAccessible(true);
			Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
			try
			{
				// Reflection wraps whatever sendRequest throws in an InvocationTargetException, so
				// the catch below unwraps the IOException from getCause.
				sendRequest.invoke(subCL, "http://licence.invalid/", null, null, new HashMap<String, String>(), headerFields);
				assertTrue("licence server accepted", false);
			}
			catch (InvocationTargetException e)
			{
				assertTrue(e.getCause() instanceof IOException);
				assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("403"));
			}
			// Exactly one request reached the local server for this call, which shows the request
			// went through the proxy setting.
			assertEquals(1, standIn.getRequestCount());
		}
		finally
		{
			if (oldHost == null) System.clearProperty("http.proxyHost"); else System.setProperty("http.proxyHost", oldHost);
			if (oldPort == null) System.clearProperty("http.proxyPort"); else System.setProperty("http.proxyPort", oldPort);
			standIn.halt();
		}
	}
}

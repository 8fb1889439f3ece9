/*
 * Tests the EZDRM PlayReady module, which asks for a key when the application starts and asks
 * again only once a retry timeout has passed. module() writes the package-visible fields directly
 * and points the service and fail licence URLs at the local server. The tests check the time of
 * the last key request and the cached playReadyKeyInfo, which stays null because no key arrives.
 * They also check whether a live stream gets a fake key, depending on ifFailFakeKey.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.drm.module.DrmModuleTestHost;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import drmkeyservers.EZDRMKeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ModuleDRMEZDRM from the first line past its licence check (ModuleDRMEZDRM:43-57), configured past its hidden
 * property keys (ModuleDRMEZDRM:73-80) with the values the application's properties would give; its key server is
 * the loopback stand-in. The key request stops at EZDRMUtils:163 (hidden request method), so the request never
 * reaches the server and the module takes the no-key path.
 */
public class ModuleDRMEZDRMTest
{
	private EZDRMKeyServer keyServer;
	private DrmModuleTestHost host;

	@Before
	public void setUp() throws Exception
	{
		keyServer = new EZDRMKeyServer();
		keyServer.start(0);
		host = new DrmModuleTestHost("ezdrm");
	}

	@After
	public void tearDown()
	{
		keyServer.stop();
	}

	private ModuleDRMEZDRM module(boolean ifFailFakeKey) throws Exception
	{
		ModuleDRMEZDRM module = DrmModuleTestHost.newModule(ModuleDRMEZDRM.class);
		module.serviceUrl = "";
		module.failLicenseURL = "";
		module.requestTimeout = 5000;
		// 5 * 1000 = 5000 ms between key requests.
		module.retryTimeout = 5*1000;
		module.lock = new Object();
		// -1 means no request has been made yet. onAppStart replaces it with the time of its
		// request, as the first test checks against start.
		module.lastKeyRequestTimecode = -1;
		// past the hidden property keys
		module.serviceUrl = keyServer.getBaseURL() + "/keyrequest";
		module.username = "website1";
		module.password = "asset1";
		module.ifFailFakeKey = ifFailFakeKey;
		module.failLicenseURL = keyServer.getBaseURL() + "/nolicense";
		return module;
	}

	@Test
	public void appStartAsksForKeyAndLiveStreamGetsFailKey() throws Exception
	{
		ModuleDRMEZDRM module = module(true);
		// Taken before onAppStart, so lastKeyRequestTimecode >= start proves that the request time
		// was set during start.
		long start = System.currentTimeMillis();
		module.onAppStart(host.appInstance);
		assertSame(host.appInstance, module.appInstance);
		assertTrue(module.lastKeyRequestTimecode >= start);
		assertNull(module.playReadyKeyInfo);
		assertEquals(0, keyServer.getRequestCount());

		// as LiveStreamPacketizerSmoothStreaming asks for a live stream's key
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "myStream", keyInfo);
		// The fake key has a 16-byte key id, a 16-byte content key and an 8-byte checksum, and
		// uses the fail licence URL.
		assertEquals(16, keyInfo.getKeyId().length);
		assertEquals(16, keyInfo.getContentKey().length);
		assertEquals(8, keyInfo.getChecksum().length);
		assertEquals(module.failLicenseURL, keyInfo.getLicenseURL());
		// The fake key goes to the stream only; it is not kept as the module's cached key.
		assertNull(module.playReadyKeyInfo);
	}

	@Test
	public void keyRequestsWaitForRetryTimeoutAndFailKeyOnlyWhenConfigured() throws Exception
	{
		ModuleDRMEZDRM module = module(false);
		module.onAppStart(host.appInstance);
		long asked = module.lastKeyRequestTimecode;
		// The sleep guarantees that any new request has a later timecode than asked, so both the
		// equality check and the greater-than check below mean something.
		Thread.sleep(5);

		// within the retry timeout no new request; without the fail option the stream gets no key at all
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "myStream", keyInfo);
		assertEquals(asked, module.lastKeyRequestTimecode);
		assertNull(keyInfo.getKeyId());
		assertNull(keyInfo.getContentKey());
		assertNull(keyInfo.getLicenseURL());

		// past it, the next stream asks again
		module.retryTimeout = 0;
		module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "myStream", keyInfo);
		assertTrue(module.lastKeyRequestTimecode > asked);
		assertNull(keyInfo.getKeyId());

		// Neither attempt reached the server.
		assertEquals(0, keyServer.getRequestCount());
	}
}

/*
 * Tests the BuyDRM PlayReady module against a local key server that each test starts and stops.
 * setUp starts the server and writes a temporary stream name map file. module() seeds the module's
 * private fields through DrmModuleTestHost and then applies the public setters, pointing the
 * service and fail licence URLs at that server. Each test starts the module with onAppStart, calls
 * the live Smooth Streaming key hook and stops the module with onAppStop, so its worker thread
 * ends. The server's request count shows that no key request reached it. The last test posts a
 * request body directly and runs the answer through the module's XML helpers.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.DrmModuleTestHost;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

import drmkeyservers.BuyDRMKeyServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ModuleDRMBuyDRM from the first line past its licence check (ModuleDRMBuyDRM:72-84), configured past its hidden
 * property keys (ModuleDRMBuyDRM:97-118, 146, 173) with the values the application's properties would give. Stops on
 * the way to a key: every line of a stream name map file reads as a comment (BuyDRMStreamNameMapFile:76); every
 * media id looks unexpanded (BuyDRMKeyCache:193), so no key request is made; the request itself would stop at its
 * hidden method (BuyDRMUtils:279) and the answer at its hidden charset name (BuyDRMUtils:155).
 */
public class ModuleDRMBuyDRMTest
{
	/**
	 * A new server instance is made for each test, so request counts never carry over from one
	 * test to the next.
	 */
	private BuyDRMKeyServer keyServer;
	private DrmModuleTestHost host;
	private File mapFile;

	@Before
	public void setUp() throws Exception
	{
		keyServer = new BuyDRMKeyServer();
		// URLs below are always built from getBaseURL, so the tests never depend on a fixed port.
		keyServer.start(0);
		host = new DrmModuleTestHost("buydrm");
		mapFile = File.createTempFile("buydrmmap", ".txt");
		// There are two entries: one for myStream with key, content and media ids, and a catch-all
		// "*" entry. The first test shows that neither gives a map for myStream.
		Files.write(mapFile.toPath(), "myStream=keyid:1,contentid:2,mediaid:3\n*=keyid:4\n".getBytes());
	}

	@After
	public void tearDown()
	{
		keyServer.stop();
		mapFile.delete();
	}

	/**
	 * Seeds by reflection the fields that onAppStart and the hooks read, then applies the setters.
	 * The setters overwrite the empty serviceUrl, serverKey and failLicenseURL seeded here. Fields
	 * that no setter touches (envMap, delimiters, lock, timeouts, listeners, random) keep these
	 * seeded values.
	 */
	private ModuleDRMBuyDRM module(boolean ifFailFakeKey) throws Exception
	{
		ModuleDRMBuyDRM module = DrmModuleTestHost.newModule(ModuleDRMBuyDRM.class);
		DrmModuleTestHost.set(module, "serviceUrl", "");
		DrmModuleTestHost.set(module, "serverKey", "");
		DrmModuleTestHost.set(module, "envMap", new HashMap<String, String>());
		DrmModuleTestHost.set(module, "pathDelimiter", "");
		DrmModuleTestHost.set(module, "nameDelimiter", "");
		DrmModuleTestHost.set(module, "lock", new Object());
		DrmModuleTestHost.set(module, "workInterval", 250);
		// 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
		DrmModuleTestHost.set(module, "cacheTimeout", 30 * 60 * 1000);
		DrmModuleTestHost.set(module, "failLicenseURL", "");
		DrmModuleTestHost.set(module, "requestTimeout", 5000);
		DrmModuleTestHost.set(module, "licenseTimeout", 5000);
		DrmModuleTestHost.set(module, "actionListeners", new HashSet<IBuyDRMStreamActionNotify>());
		DrmModuleTestHost.set(module, "logKeyInfo", true);
		DrmModuleTestHost.set(module, "random", new SecureRandom());
		// past the hidden property keys
		module.setServiceUrl(keyServer.getBaseURL() + "/keyrequest");
		module.setUserKey("user-key");
		module.setServerKey("encoder-key");
		module.setIfFailFakeKey(ifFailFakeKey);
		module.setFailLicenseURL(keyServer.getBaseURL() + "/nolicense");
		// Replaces the 250 seeded above.
		module.setWorkInterval(20);
		return module;
	}

	/** a stream-name-to-key-info class as the application's property names it (ModuleDRMBuyDRM:146) */
	public static class KeyInfoClass implements IBuyDRMStreamNameToKeyInfo
	{
		IApplicationInstance appInstance = null;
		/**
		 * Records each stream name in the order it is asked for, so tests can check which names
		 * were looked up and how many times.
		 */
		List<String> asked = new ArrayList<String>();

		public void init(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public BuyDRMKeyInfo streamNameToKeyInfo(String fullStreamName, IApplicationInstance appInstance, String extension, HTTPStreamerSessionSmoothStreamer httpSession)
		{
			asked.add(fullStreamName);
			// Only myStream maps, to the literal ids "keyid", "contentid" and "mediaid". Every
			// other name returns null, which the module treats as having no entry.
			return fullStreamName.equals("myStream") ? new BuyDRMKeyInfo("keyid", "contentid", "mediaid") : null;
		}
	}

	@Test
	public void appStartLoadsMapFileAndLiveStreamFindsNoMapEntry() throws Exception
	{
		ModuleDRMBuyDRM module = module(true);
		// Set by reflection rather than from properties. onAppStart loads the file through
		// BuyDRMStreamNameMapFiles.
		DrmModuleTestHost.set(module, "streamMapFilePtr", mapFile);
		module.onAppStart(host.appInstance);
		BuyDRMWorker worker = (BuyDRMWorker)DrmModuleTestHost.get(module, "worker");
		assertTrue(worker.isAlive());
		// Setup counts as good here because the user key, server key and service URL were all set
		// in module().
		assertTrue(module.isSetupGood());

		BuyDRMStreamNameMapFile map = BuyDRMStreamNameMapFiles.getInstance().getMapFile(mapFile);
		// Map files are shared per path: a new File with the same absolute path gives back the
		// very same instance.
		assertSame(map, BuyDRMStreamNameMapFiles.getInstance().getMapFile(new File(mapFile.getAbsolutePath())));
		assertNull(map.findMap("myStream"));

		// as LiveStreamPacketizerSmoothStreaming asks for a live stream's key: no map entry, so no key, not even a fake one
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "myStream", keyInfo);
		assertNull(keyInfo.getKeyId());
		assertNull(keyInfo.getLicenseURL());
		// No request reached the server, so the module made no key request at all.
		assertEquals(0, keyServer.getRequestCount());

		module.onAppStop(host.appInstance);
		// Waits at most one second for the worker to end after onAppStop.
		worker.join(1000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void keyInfoClassLookupFailsToFailKeyWhenConfigured() throws Exception
	{
		ModuleDRMBuyDRM module = module(true);
		KeyInfoClass keyInfoClass = new KeyInfoClass();
		keyInfoClass.init(host.appInstance);
		// The class takes the place of the map file as the source of key info.
		module.setStreamNameToKeyInfo(keyInfoClass);
		module.onAppStart(host.appInstance);
		try
		{
			// the class is asked by stream name; its alias gives a media id that reads as unexpanded: error, fake key
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "myStream", keyInfo);
			assertEquals("myStream", keyInfoClass.asked.get(0));
			// A fake key has a 16-byte key id, a 16-byte content key and an 8-byte checksum.
			assertEquals(16, keyInfo.getKeyId().length);
			assertEquals(16, keyInfo.getContentKey().length);
			assertEquals(8, keyInfo.getChecksum().length);
			assertEquals(module.getFailLicenseURL(), keyInfo.getLicenseURL());

			// no entry for the stream: no key
			keyInfo = new PlayReadyKeyInfo();
			// The class returns null for "other", so the module finds no entry and leaves keyInfo
			// empty.
			module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "other", keyInfo);
			assertEquals("other", keyInfoClass.asked.get(1));
			assertNull(keyInfo.getKeyId());

			// without the fail option an error leaves the stream without a key
			module.setIfFailFakeKey(false);
			// keyInfo still has a null key id from the "other" call, so this assert shows that
			// nothing was filled in.
			module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "myStream", keyInfo);
			assertNull(keyInfo.getKeyId());

			// without a user key the module is not set up and asks nobody
			module.setUserKey(null);
			module.setIfFailFakeKey(true);
			module.onHTTPSmoothStreamingPlayReadyCreateLive(host.appInstance, "myStream", keyInfo);
			// The count is 3: myStream, other, and myStream with the fail option off. The call
			// without a user key does not ask the class, so the count stays at 3.
			assertEquals(3, keyInfoClass.asked.size());
			assertNull(keyInfo.getKeyId());
			assertEquals(0, keyServer.getRequestCount());
		}
		finally
		{
			// Runs even when an assert fails, so the worker thread never outlives the test.
			module.onAppStop(host.appInstance);
		}
	}

	@Test
	public void keyServerAnswerAsTheModuleParsesIt() throws Exception
	{
		// the module's request body (BuyDRMUtils.keyRequestFast:96-118, markup hidden): encoder key, then the
		// content key, CID, DRM type and DSID (BuyDRMKeyCache:204 passes user key, key id, content id, media id)
		String body = "encoder-key\nuser-key" + "keyid" + "contentid" + "mediaid" + "\n";
		HttpURLConnection conn = (HttpURLConnection)new URL(keyServer.getBaseURL() + "/keyrequest").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		assertEquals(200, conn.getResponseCode());
		InputStream in = conn.getInputStream();
		String answer = new String(in.readAllBytes(), "UTF-8");
		in.close();
		// Greater than zero rather than at least zero, so "KeyRecord" must appear but not as the
		// answer's first characters.
		assertTrue(answer.indexOf("KeyRecord") > 0);

		// past the hidden charset name (BuyDRMUtils:155), as keyRequestFast:167-186 goes on: the hidden markers put
		// each character on its own line and every field, the error code too, comes out empty
		String xmlStr = BuyDRMUtils.fixXML(answer);
		// Each character gets a line of its own, plus one extra character. For example, a
		// 100-character answer comes out as 201 characters.
		assertEquals(answer.length() * 2 + 1, xmlStr.length());
		StringBuilder sbXML = new StringBuilder(xmlStr);
		// With empty tag names, the lookup yields an empty string.
		assertEquals("", BuyDRMUtils.fastGetXMLValue(sbXML, "", "", "", ""));
	}
}

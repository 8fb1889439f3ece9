/*
 * Tests the Verimatrix HLS key module. It covers mapping streams to resources from a map file or
 * from a custom class, and a pinger thread that tracks whether the server is available. It also
 * covers a pre-fetch cache that runs on the vhost's handler thread pool, and the live chunk key
 * hook. module() seeds defaults and then points the module at the local server. Each test calls
 * onAppStart, drives the chunk hook first with reason 1 and then with reason 3, and reads back the
 * resource records the module filled in. It then stops the module so the pinger ends and the cache
 * is deactivated.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.DrmModuleTestHost;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import drmkeyservers.VerimatrixKeyServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ModuleDRMVerimatrix from the first line past its licence check (ModuleDRMVerimatrix:95-116), configured past its
 * hidden property keys (ModuleDRMVerimatrix:453-511) with the values the application's properties would give: the
 * key server is the loopback stand-in. Its request URLs have no scheme (hidden, VerimatrixUtils:48/94/131), so every
 * request stops at VerimatrixUtils:164 before the hidden method (VerimatrixUtils:175) and none reaches the server.
 * The live chunk hook is called as LiveStreamPacketizerCupertino calls it (start: reason 1, each chunk: reason 3).
 */
public class ModuleDRMVerimatrixTest
{
	private VerimatrixKeyServer keyServer;
	private DrmModuleTestHost host;
	private File mapFile;

	@Before
	public void setUp() throws Exception
	{
		keyServer = new VerimatrixKeyServer();
		keyServer.start(0);
		host = new DrmModuleTestHost("verimatrix");
		mapFile = File.createTempFile("verimatrixmap", ".txt");
		// One entry giving resource id 1001 and position count 4. The first test shows that the
		// loaded map stays empty.
		Files.write(mapFile.toPath(), "myStream=resourceid:1001,positioncount:4\n".getBytes());
	}

	@After
	public void tearDown()
	{
		keyServer.stop();
		mapFile.delete();
	}

	private ModuleDRMVerimatrix module() throws Exception
	{
		ModuleDRMVerimatrix module = DrmModuleTestHost.newModule(ModuleDRMVerimatrix.class);
		// Replaced below by the local server's port.
		module.serverPort = 12684;
		module.failLicenseURL = "";
		module.requestTimeout = 5000;
		module.pingTimeout = 4000;
		module.pingInterval = 4000;
		module.defaultPositionCount = 1;
		module.streamToResourceMapperPath = "";
		module.cupertinoLiveStreamPacketizer = "";
		// onAppStart gives this runner its thread pool, as the first test asserts.
		module.preFetchCache = new VerimatrixPreFetchRunner();
		module.serverAvailable = true;
		module.lock = new Object();
		module.liveChunkDurationTarget = 10000;
		module.vodChunkDurationTarget = 10000;
		// past the hidden property keys
		module.serverIpAddress = InetAddress.getLoopbackAddress().getHostAddress();
		module.serverPort = keyServer.getPort();
		// Shorter than the seeded 4000, so the first failed ping is noticed well inside the test's
		// five-second wait.
		module.pingTimeout = 1000;
		module.callCreate = true;
		module.ifFailFakeKey = true;
		module.failLicenseURL = keyServer.getBaseURL() + "/nolicense";
		return module;
	}

	/** the packetizer that calls the live chunk hook (its init would make the stream's folders; the hook needs none) */
	private ILiveStreamPacketizer packetizer()
	{
		return new LiveStreamPacketizerCupertino();
	}

	@Test
	public void appStartMapsStreamsPingsServerAndLiveChunksGetFailKey() throws Exception
	{
		ModuleDRMVerimatrix module = module();
		module.streamToResourceMapperPath = mapFile.getAbsolutePath();
		// A non-zero interval makes onAppStart start a pinger; the second test uses 0 and gets
		// none.
		module.pingInterval = 20;
		module.onAppStart(host.appInstance);

		// the stream-to-resource map file is loaded, each of its lines read as a comment (VerimatrixStreamToResourceMapper:123)
		VerimatrixStreamToResourceMapper mapper = (VerimatrixStreamToResourceMapper)module.streamToResourceMapper;
		assertEquals(mapFile.getAbsolutePath(), mapper.getMapPath());
		// The mapper keeps the map file's modification time alongside its path.
		assertEquals(mapFile.lastModified(), mapper.mapFileLastModDate);
		assertTrue(mapper.map.isEmpty());
		assertSame(host.vhost.getHandlerThreadPool(), module.preFetchCache.threadPool);

		// the pinger's first ping fails: the server counts as unavailable
		VerimatrixPinger pinger = module.pinger;
		// Polls every 5 ms, for up to five seconds, until the pinger marks the server unavailable.
		long end = System.currentTimeMillis() + 5000;
		while (module.isServerAvailable() && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertFalse(module.isServerAvailable());

		ILiveStreamPacketizer packetizer = packetizer();
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		// The start call uses chunk -1 and reason 1. It leaves encInfo invalid and adds exactly
		// one property to the packetizer.
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "myStream", encInfo, -1, 1);
		assertFalse(encInfo.isValid());
		assertEquals(1, packetizer.getProperties().size());

		// no resource for the stream, no key sent yet: a fake key pointing at the fail licence URL
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "myStream", encInfo, 1, 3);
		assertEquals(module.failLicenseURL, encInfo.getEncUrl());
		assertEquals(16, encInfo.getEncKeyBytes().length);
		assertEquals(0, keyServer.getRequestCount());

		module.onAppStop(host.appInstance);
		// Waits up to one second for the pinger thread to end after onAppStop.
		pinger.join(1000);
		assertFalse(pinger.isAlive());
		assertFalse(module.preFetchCache.active);
	}

	/** a stream-to-resource class as the application's property names it (ModuleDRMVerimatrix:488) */
	public static class ResourceMapper implements IVerimatrixStreamToResourceMapper
	{
		IApplicationInstance appInstance = null;
		/**
		 * Keeps each resource it hands out, by stream name, so the test can read the fields the
		 * module fills in afterwards.
		 */
		Map<String, VerimatrixResourceToStream> given = new HashMap<String, VerimatrixResourceToStream>();

		public void init(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
		{
			// The live chunk hook uses only the packetizer overload below, so this one returns
			// null.
			return null;
		}

		public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
		{
			VerimatrixResourceToStream res = new VerimatrixResourceToStream();
			// Every stream gets resource 1001. "own" sets its own position count and rotation, and
			// "norotation" turns rotation off. Anything left unset is filled by the module's
			// defaults.
			res.resourceId = 1001;
			if (streamName.equals("own"))
			{
				res.positionCount = 2;
				res.rotateInterval = 5000;
			}
			else if (streamName.equals("norotation"))
				res.rotateInterval = 0;
			given.put(streamName, res);
			return res;
		}
	}

	@Test
	public void resourcesGetRotationDefaultsAndFailedKeyRequestsGiveFailKey() throws Exception
	{
		ModuleDRMVerimatrix module = module();
		ResourceMapper mapper = new ResourceMapper();
		module.streamToResourceMapper = mapper;
		// Zero means no pinger is started, which is checked at the assertNull below.
		module.pingInterval = 0;
		module.keyRotateInterval = 25000;
		module.defaultPositionCount = 4;
		module.onAppStart(host.appInstance);
		assertSame(host.appInstance, mapper.appInstance);
		assertNull(module.pinger);
		// 25000 * 3 / 2 = 37500.
		assertEquals(25000 * 3 / 2, module.preFetchCache.getTrimTimeout());

		ILiveStreamPacketizer packetizer = packetizer();
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "myStream", encInfo, -1, 1);
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "myStream", encInfo, 1, 3);
		VerimatrixResourceToStream res = mapper.given.get("myStream");
		// The module's defaults fill the gaps: position count 4 from defaultPositionCount and
		// rotation 25000 from keyRotateInterval. With chunk targets of 10000, that rotation gives
		// 2 chunks per key for both live and VOD.
		assertEquals(4, res.positionCount);
		assertEquals(25000, res.rotateInterval);
		assertEquals(2, res.liveRotateChunks);
		assertEquals(2, res.vodRotateChunks);
		// the key request failed (the server still counts as available): fake key, nothing cached
		assertTrue(module.isServerAvailable());
		assertEquals(module.failLicenseURL, encInfo.getEncUrl());
		assertEquals(16, encInfo.getEncKeyBytes().length);
		// A failed request leaves nothing in the pre-fetch cache.
		assertTrue(module.preFetchCache.resourceList.isEmpty());

		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "own", new CupertinoEncInfo(), 2, 3);
		res = mapper.given.get("own");
		assertEquals(2, res.positionCount);
		assertEquals(5000, res.rotateInterval);
		// Against targets of 10000, the stream's own 5000 rotation gives 1 chunk per key, and its
		// position count of 2 is kept.
		assertEquals(1, res.liveRotateChunks);
		assertEquals(1, res.vodRotateChunks);

		// With the fail option off, a failed request leaves encInfo without a URL or key bytes.
		module.ifFailFakeKey = false;
		encInfo = new CupertinoEncInfo();
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "norotation", encInfo, 3, 3);
		res = mapper.given.get("norotation");
		// The mapper set no position count here, so the default of 4 applies. A rotation of 0
		// gives 0 rotate chunks.
		assertEquals(4, res.positionCount);
		assertEquals(0, res.liveRotateChunks);
		assertEquals(0, res.vodRotateChunks);
		assertNull(encInfo.getEncUrl());
		assertNull(encInfo.getEncKeyBytes());
		assertEquals(0, keyServer.getRequestCount());
		module.onAppStop(host.appInstance);
	}
}

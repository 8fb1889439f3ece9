package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The DVR chunk repeater origin. The adapter is made by class name and set up as VHostUtils.loadHTTPStreamerAdapter
 * does past its hidden config names (VHostUtils.java:746), VHost.init initialises it, its application context comes
 * from the application instance. A chunk request stops at HTTPStreamerAdapterDvrChunkStreamer.java:228 (the URL taken
 * from a hidden header name) and at the licence check of markSessionValid (HTTPStreamerAdapterBase.java:757); past them
 * the origin answers with the requested DVR chunks in a DvrRawChunksHolder, which the edge reads back.
 */
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	static DvrChunk chunk(long dvrStart, int size)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(2000);
		chunk.setUtcStart(1500000000000L + dvrStart);
		chunk.setPacketStart(10000 + dvrStart);
		chunk.setPacketStart90((10000 + dvrStart) * 90);
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte)(i + dvrStart);
		chunk.setBytes(bytes);
		return chunk;
	}

	@Test
	public void originAdapterIsMadeAndServesChunkHolders() throws Exception
	{
		String name = "httpDvrChunk";
		HTTPTestServer.startServer();
		try
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
			HTTPStreamerItem item = new HTTPStreamerItem("dvrchunkstreaming", HTTPStreamerAdapterDvrChunkStreamer.class.getName());
			item.setApplicationContextClass(HTTPStreamerApplicationContextDvrChunkStreamer.class.getName());
			vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(item.getBaseClass()).newInstance();
			adapter.setID("dvrchunkstreaming");
			adapter.setHTTPStreamerItem(item);
			adapter.setVHost(vhost);
			adapter.setProperties(item.getProperties());
			adapter.setProperties(new WMSProperties());
			vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
			VHostSingleton.init(name, HTTPTestServer.vhostHome(name));

			HTTPStreamerAdapterDvrChunkStreamer origin = (HTTPStreamerAdapterDvrChunkStreamer)vhost.getHTTPStreamerAdapter("dvrchunkstreaming");
			assertSame(adapter, origin);
			assertEquals("initialised by VHost.init", 5, origin.getSessionProtocol());
			assertEquals("dvrchunkstreaming", origin.getAdapterName());
			assertTrue(origin.createHTTPSessionInstance() instanceof HTTPStreamerSessionDvrChunk);
			IApplicationInstance appInstance = HTTPTestServer.appInstance(vhost, "dvr");
			assertTrue(appInstance.getHTTPStreamerApplicationContext("dvrchunkstreaming", true) instanceof HTTPStreamerApplicationContextDvrChunkStreamer);

			// the chunks of the requested index range, as collectChunks holds them, and the bytes the edge reads back
			DvrRawChunksHolder holder = new DvrRawChunksHolder();
			holder.addChunk(new DvrRawChunkBlock(9, 4, chunk(8000, 300)));
			holder.addChunk(new DvrRawChunkBlock(9, 5, chunk(10000, 0)));
			holder.addChunk(new DvrRawChunkBlock(9, 6, chunk(12000, 5000)));
			DvrRawChunksHolder edge = new DvrRawChunksHolder();
			edge.deserialize(holder.serialize());
			assertEquals(3, edge.getNumberChunks());
			for (int i = 0; i < 3; i++)
			{
				DvrRawChunkBlock sent = holder.getBlockList().get(i);
				DvrRawChunkBlock read = edge.getBlockList().get(i);
				assertEquals(9, read.getType());
				assertEquals(sent.getIndex(), read.getIndex());
				assertEquals(sent.getChunk().getDvrStart(), read.getChunk().getDvrStart());
				assertEquals(sent.getChunk().getPacketStart90(), read.getChunk().getPacketStart90());
				assertEquals(sent.getChunk().getUtcStart(), read.getChunk().getUtcStart());
				assertArrayEquals(sent.getChunk().getBytes(), read.getChunk().getBytes() == null ? new byte[0] : read.getChunk().getBytes());
			}
			// a holder cut short reads as far as it is whole
			byte[] bytes = holder.serialize();
			DvrRawChunksHolder cut = new DvrRawChunksHolder();
			cut.deserialize(java.util.Arrays.copyOf(bytes, bytes.length - 10));
			assertEquals(2, cut.getNumberChunks());
		}
		finally
		{
			HTTPTestServer.stopVHost(name);
		}
	}

	// collectChunks (:538) hands each requested data type's chunk to addChunkToHolder, whose block carries that type
	@Test
	public void collectedBlocksCarryTheirDataType() throws Exception
	{
		Method add = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("addChunkToHolder", DvrRawChunksHolder.class, int.class, int.class, DvrChunk.class);
		add.setAccessible(true);
		DvrRawChunksHolder holder = new DvrRawChunksHolder();
		add.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), holder, 9, 4, chunk(8000, 300));
		add.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), holder, 8, 4, chunk(8000, 30));
		DvrRawChunksHolder edge = new DvrRawChunksHolder();
		edge.deserialize(holder.serialize());
		assertEquals(9, edge.getBlockList().get(0).getType());
		assertEquals(8, edge.getBlockList().get(1).getType());
	}
}

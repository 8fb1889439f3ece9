package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleBase;

import org.apache.mina.common.ByteBuffer;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls from a client to its application's module functions and from the server to a client, results, pings,
 * all over a loopback socket with the server's chunked RTMP output.
 */
public class RTMPCallsTest
{
	public static class CallsModule extends ModuleBase
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			sendResult(client, params, params.getString(PARAM1));
		}

		public void fail(IClient client, RequestFunction function, AMFDataList params)
		{
			throw new IllegalStateException("fail");
		}
	}

	static RTMPTestServer server = null;
	static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new RTMPTestServer("rtmpCalls");
		appInstance = server.appInstance("calls");
		RTMPTestServer.addModule(appInstance, "calls", CallsModule.class);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	/**
	 * A client calls a module function and gets its result in chunks of the server's chunk size; the server calls the
	 * client and the client's result reaches the call's handler; a ping is answered by the client (the ping request's
	 * bytes are hidden, Client.java:1470, so the peer answers the id ping() returned). Calls that find no function, or
	 * whose function throws, get no answer and leave the connection working.
	 */
	@Test
	public void callsResultsAndPing() throws Exception
	{
		RTMPTestClient peer = server.connect(appInstance);
		assertEquals(1, appInstance.getClientCount());
		StringBuilder text = new StringBuilder();
		while (text.length() < 3 * peer.client.getSendChunkSize())
			text.append("echo ").append(text.length());

		peer.send(3, 20, 0, RTMPTestClient.amf0("missing", 2.0, null, "x"));
		peer.send(3, 20, 0, RTMPTestClient.amf0("fail", 3.0, null, "x"));
		peer.send(3, 20, 0, RTMPTestClient.amf0("echo", 4.0, null, text.toString()));
		RTMPTestClient.Message msg = peer.readMessage(20);
		assertEquals(3, msg.csid);
		assertEquals(0, msg.streamId);
		assertEquals(Arrays.asList((Object)"", 4.0, null, text.toString()), RTMPTestClient.decode(msg.data));

		final AMFDataList[] result = new AMFDataList[1];
		peer.client.call("clientMethod", new IModuleCallResult()
		{
			public void onResult(IClient client, RequestFunction function, AMFDataList params)
			{
				synchronized (result)
				{
					result[0] = params;
					result.notifyAll();
				}
			}
		}, "arg", 5);
		peer.client.doIdle();
		msg = peer.readMessage(20);
		List<Object> call = RTMPTestClient.decode(msg.data);
		assertEquals("clientMethod", call.get(0));
		assertEquals(Arrays.asList((Object)null, "arg", 5.0), call.subList(2, 5));
		double id = (Double)call.get(1);
		assertTrue(id > 0);
		peer.send(3, 20, 0, RTMPTestClient.amf0("_result", id, null, "ok"));
		synchronized (result)
		{
			if (result[0] == null)
				result.wait(5000);
		}
		assertNotNull(result[0]);
		assertEquals("ok", result[0].getString(3));

		final Object[] ping = new Object[2];
		int pingId = peer.client.ping(new IModulePingResult()
		{
			public void onResult(IClient client, long timeElapsed, int pingId, boolean success)
			{
				synchronized (ping)
				{
					ping[0] = Integer.valueOf(pingId);
					ping[1] = Boolean.valueOf(success);
					ping.notifyAll();
				}
			}
		});
		peer.send(2, 4, 0, new byte[]{0, 7, (byte)(pingId >> 24), (byte)(pingId >> 16), (byte)(pingId >> 8), (byte)pingId});
		synchronized (ping)
		{
			if (ping[0] == null)
				ping.wait(5000);
		}
		assertEquals(Integer.valueOf(pingId), ping[0]);
		assertEquals(Boolean.TRUE, ping[1]);

		peer.close();
		long end = System.currentTimeMillis() + 5000;
		while (appInstance.getClientCount() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(0, appInstance.getClientCount());
		assertNull(server.vhost.getClient(peer.client.getClientId()));
	}

	/**
	 * Request data queued on a client (Client.addRequestData) is worked off by the client's worker on the vhost's
	 * thread pool: the queued call is answered.
	 */
	@Test
	public void queuedRequestDataIsProcessed() throws Exception
	{
		RTMPTestClient peer = server.connect(appInstance);
		byte[] call = peer.chunks(3, 20, 0, 0, RTMPTestClient.amf0("echo", 6.0, null, "queued"));
		peer.client.addRequestData(ByteBuffer.wrap(call), 1, 0, null);
		RTMPTestClient.Message msg = peer.readMessage(20);
		assertEquals(Arrays.asList((Object)"", 6.0, null, "queued"), RTMPTestClient.decode(msg.data));
		peer.close();
	}
}

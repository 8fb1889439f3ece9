package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpChunkedInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * RTMP tunnelled in HTTP requests (open, send, idle, close, each with the client id and a sequence number).
 * RtmpRequestDecoder never takes a request for HTTP (its method signatures are hidden, RtmpRequestDecoder.java:25) and
 * RtmpRequestMessage.decodeHeader finds no RTMPT command (hidden user agents and command names), so the requests
 * begin as decodeHeader fills them (protocol 3, type, client id, sequence) and go to RTMPRequestAdapter.service as
 * ServerHandler.dispatchMessage sends them.
 */
public class RTMPTTest
{
	private static RtmpRequestMessage request(RTMPTestServer server, int type, int clientId, long sequence, byte[] body)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setVHost(server.vhost);
		sessionInfo.setHostPort(server.hostPort);
		sessionInfo.setIpAddress("127.0.0.1");
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setProtocol(3);
		req.setSessionInfo(sessionInfo);
		req.setType(type);
		req.setClientId(clientId);
		req.setSequence(sequence);
		req.setHeaderLength(0);
		req.setContentLength(body.length);
		req.setBody(ByteBuffer.wrap(body));
		req.setVHostName(server.vhost.getName());
		req.setVHost(server.vhost);
		req.setHostPort(server.hostPort);
		return req;
	}

	private static byte[] service(RTMPTestServer server, int type, int clientId, long sequence, byte[] body, boolean[] didClose)
	{
		RtmpResponseMessage res = new RtmpResponseMessage(server.vhost.getName());
		RTMPRequestAdapter.service(request(server, type, clientId, sequence, body), res);
		if (didClose != null)
			didClose[0] = res.isDidClose();
		return ((FasterByteArrayOutputStream)res.getOutputStream()).toByteArray();
	}

	/**
	 * Open gives the client id; the handshake and the connect come in sends, the connect's send before the one it
	 * follows (it is held until the missing one arrives); a server call goes out on the next idle poll after the
	 * interval byte; close ends the client.
	 */
	@Test
	public void tunnelledSession() throws Exception
	{
		RTMPTestServer server = new RTMPTestServer("rtmpT");
		try
		{
			String open = new String(service(server, RtmpRequestMessage.REQTYPE_OPEN, -1, 0, new byte[0], null), "ISO-8859-1");
			assertTrue(open.endsWith("\n"));
			int clientId = Integer.parseInt(open.trim());
			Client client = (Client)server.vhost.getClient(clientId);
			assertNotNull(client);
			assertEquals(3, client.getProtocol());

			byte[] c1 = new byte[1537];
			c1[0] = 3;
			for (int i = 9; i < c1.length; i++)
				c1[i] = (byte)i;
			byte[] s012 = service(server, RtmpRequestMessage.REQTYPE_SEND, clientId, 1, c1, null);
			assertEquals(2 + 2 * 1536, s012.length);
			assertEquals(1, s012[0]);
			assertEquals(3, s012[1]);
			assertArrayEquals(Arrays.copyOfRange(c1, 1, 1537), Arrays.copyOfRange(s012, 2 + 1536, s012.length));

			Map<String, Object> props = new LinkedHashMap<String, Object>();
			props.put("app", "tunnel");
			byte[] connect = RTMPTestClient.chunks(128, 3, 20, 0, 0, RTMPTestClient.amf0("connect", 1.0, props));
			// sequence 3 first: held, answered with an interval byte only
			byte[] held = service(server, RtmpRequestMessage.REQTYPE_SEND, clientId, 3, connect, null);
			assertEquals(1, held.length);
			assertNull(server.awaitConnectNow(client));
			service(server, RtmpRequestMessage.REQTYPE_SEND, clientId, 2, Arrays.copyOfRange(s012, 2, 2 + 1536), null);
			AMFDataList params = server.awaitConnect(client);
			assertNotNull(params);
			assertEquals("tunnel", ((com.lanteza.wms.amf.AMFDataObj)params.get(2)).getString("app"));

			client.call("viaPoll", null, "x");
			byte[] poll = service(server, RtmpRequestMessage.REQTYPE_IDLE, clientId, 4, new byte[0], null);
			assertEquals(1, poll[0]);
			assertEquals(0x04, poll[1]);
			assertEquals(20, poll[8]);
			List<Object> call = RTMPTestClient.decode(Arrays.copyOfRange(poll, 13, poll.length));
			assertEquals(Arrays.asList((Object)"viaPoll", 0.0, null, "x"), call);

			boolean[] didClose = new boolean[1];
			service(server, RtmpRequestMessage.REQTYPE_CLOSE, clientId, 5, new byte[0], didClose);
			assertTrue(didClose[0]);
			assertNull(server.vhost.getClient(clientId));
		}
		finally
		{
			server.stop();
		}
	}

	/** A chunk size that is not hex ends the chunked body as a problem; a tunnelled request without a path is decoded. */
	@Test
	public void malformedRequests()
	{
		ByteBuffer body = ByteBuffer.wrap("zz\r\n".getBytes());
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_PROBLEM, new RtmpChunkedInfo().processBytes(body, 0));
		new RtmpRequestMessage().decodeHeader(null, null, null, null, null);
	}
}

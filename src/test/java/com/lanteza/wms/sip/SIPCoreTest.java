package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.RTPTestHome;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// SIP requests reach SIPRequestAdapter.handleMessage (ServerHandler.dispatchMessage, protocol 40); the method names
// are hidden (SIPRequestMessage.java:75), so each method's handler is called from there on: every one answers 403.
public class SIPCoreTest
{
	static RTPTestHome home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("sipcore");
	}

	@AfterClass
	public static void stop()
	{
		home.shutdown();
	}

	interface Handler
	{
		void handle(SIPRequestMessage req, SIPResponseMessages res);
	}

	@Test
	public void everyMethodIsForbidden() throws Exception
	{
		Handler[] handlers = {
			(q, r) -> SIPCore.invite(null, q, r), (q, r) -> SIPCore.ack(null, q, r), (q, r) -> SIPCore.cancel(null, q, r),
			(q, r) -> SIPCore.options(null, q, r), (q, r) -> SIPCore.bye(null, q, r), (q, r) -> SIPCore.refer(null, q, r),
			(q, r) -> SIPCore.notify(null, q, r), (q, r) -> SIPCore.message(null, q, r), (q, r) -> SIPCore.subscribe(null, q, r),
			(q, r) -> SIPCore.info(null, q, r), (q, r) -> SIPCore.register(null, q, r) };
		byte[] text = ("INVITE sip:cam@127.0.0.1/live/_definst_ SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5060\r\n"
			+ "From: <sip:a@127.0.0.1>\r\nTo: <sip:cam@127.0.0.1>\r\nCall-ID: 1@127.0.0.1\r\nCSeq: 7 INVITE\r\n\r\n").getBytes("US-ASCII");
		RtmpRequestMessage rtmpReq = new RtmpRequestMessage(new RtmpSessionInfo(false, "sip"), home.vhostName, 40, false);
		rtmpReq.setVHost(home.vhost);
		for (Handler h : handlers)
		{
			SIPRequestMessage req = new SIPRequestMessage(rtmpReq, text, 0, text.length);
			SIPResponseMessages res = new SIPResponseMessages(new RtmpResponseMessage(home.vhostName));
			h.handle(req, res);
			assertEquals(1, res.getMessageCount());
			assertEquals(403, res.getMessages().get(0).getResponseCode());
		}
	}

	// data that comes while a request is pending is read once when that request then goes through
	@Test
	public void dataAfterPendingRequestReadOnce() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "sip");
		RtmpRequestMessage data = new RtmpRequestMessage(info, home.vhostName, 40, false);
		data.setVHost(home.vhost);
		byte[] pending = "OPTIONS sip:cam@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes("US-ASCII");
		info.setPendingRequest(data.clone(pending, 0, pending.length));
		int[] packets = new int[1];
		info.addRTPInterleaveHandler(0, (address, buffer, offset, length) -> packets[0]++);
		data.setBody(ByteBuffer.wrap(new byte[] { '$', 0, 0, 1, 9 }));
		SIPRequestAdapter.service(null, data, new RtmpResponseMessage(home.vhostName));
		assertEquals(1, packets[0]);
	}
}

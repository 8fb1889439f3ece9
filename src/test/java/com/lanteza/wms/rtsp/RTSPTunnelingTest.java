package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.RTPTestHome;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// RTSP over HTTP. The two HTTP connections are accepted by a vhost port's ServerHandler (sessionCreated gives each its
// session info); their messages enter RTSPRequestAdapter.service as ServerHandler.dispatchMessage hands them on
// (protocols 38 and 39) — new sessions stop before, at the licence check of ServerHandler.processMessage.
public class RTSPTunnelingTest
{
	static RTPTestHome home;
	static SocketAcceptor acceptor;
	static InetSocketAddress address;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("rtsptunnel");
		acceptor = new SocketAcceptor();
		address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		acceptor.bind(address, new ServerHandler(home.vhostName, false, new HostPort(), Server.getInstance()));
		address = (InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next();
	}

	@AfterClass
	public static void stop()
	{
		acceptor.unbindAll();
		home.shutdown();
	}

	private static IoSession accept(Socket client, List<IoSession> known) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			for (IoSession s : acceptor.getManagedSessions(address))
				if (!known.contains(s))
				{
					known.add(s);
					return s;
				}
			Thread.sleep(10);
		}
		throw new IllegalStateException("not accepted");
	}

	private static void service(IoSession ioSession, RtmpSessionInfo info, int protocol, byte[] body)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(info, home.vhostName, protocol, false);
		req.setVHost(home.vhost);
		req.setType(RtmpRequestMessage.REQTYPE_SEND);
		req.setProtocol(protocol);
		req.setBody(ByteBuffer.wrap(body));
		req.setContentLength(body.length); // as RtmpRequestDecoder gives a tunnel message its read length
		RTSPRequestAdapter.service(ioSession, req, new RtmpResponseMessage(home.vhostName));
	}

	// GET opens the tunnel and keeps the response connection; POST pairs with it by the client's address and cookie and
	// carries base64 (cut across two POST reads): an interleaved RTCP report and an RTSP request, decoded on the GET side
	@Test
	public void postCarriesBase64IntoTheGETSession() throws Exception
	{
		List<IoSession> known = new ArrayList<IoSession>();
		Socket getClient = new Socket(address.getAddress(), address.getPort());
		Socket postClient = new Socket(address.getAddress(), address.getPort());
		try
		{
			IoSession getSession = accept(getClient, known);
			IoSession postSession = accept(postClient, known);
			RtmpSessionInfo getInfo = null, postInfo = null;
			for (Object key : getSession.getAttributeKeys())
				if (getSession.getAttribute((String)key) instanceof RtmpSessionInfo)
					getInfo = (RtmpSessionInfo)getSession.getAttribute((String)key);
			for (Object key : postSession.getAttributeKeys())
				if (postSession.getAttribute((String)key) instanceof RtmpSessionInfo)
					postInfo = (RtmpSessionInfo)postSession.getAttribute((String)key);

			// the RTSP session's track, set up interleaved on the GET connection (RTCP on channel 1)
			RTPSessions sessions = home.vhost.getRTPContext().getSessions();
			RTPSession session = new RTPSession(sessions.getNextSessionId());
			session.setAppInstance(home.appInstance);
			sessions.addSession(session);
			RTPStream stream = new RTPStream(home.vhost.getRTPContext(), "tunnel");
			stream.setMode(RTPStream.MODE_PLAY);
			session.addRTSPStream(stream);
			RTPTrack track = new RTPTrack("trackID=1");
			stream.addTrack(track);
			track.setInterleaved(true);
			track.setRTPOutPortNum(0);
			track.setRTCPOutPortNum(1);
			track.attachToWMSSession(getInfo);

			// the tunnel id (client address and cookie) is read by RTSPTunnelingSession.requestToSessionId, which stops:
			// RTSPRequestMessage.fullParseHeader decodes the header with a hidden charset name (RTSPRequestMessage.java:115);
			// from the next line on, each connection holds the id
			String cookie = "x-sessioncookie: 9f3c1\r\n";
			String tunnelId = "127.0.0.1" + "9f3c1";
			getInfo.setRTSPTunnelingSessionId(tunnelId);
			service(getSession, getInfo, 38, ("GET /live/cam HTTP/1.0\r\n" + cookie + "Accept: application/x-rtsp-tunnelled\r\n\r\n").getBytes("US-ASCII"));
			RTSPTunnelingSession tunnel = home.vhost.getRTPContext().getRTSPTunnelingSession(tunnelId);
			assertTrue(tunnel != null);

			byte[] rr = new byte[4 + 32];
			rr[0] = '$';
			rr[1] = 1;
			rr[3] = 32;
			rr[4] = (byte)0x81;
			rr[5] = (byte)201;
			byte[] rtsp = "GET_PARAMETER rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 5\r\n\r\n".getBytes("US-ASCII");
			byte[] plain = new byte[rr.length + rtsp.length];
			System.arraycopy(rr, 0, plain, 0, rr.length);
			System.arraycopy(rtsp, 0, plain, rr.length, rtsp.length);
			String b64 = java.util.Base64.getEncoder().encodeToString(plain);
			String header = "POST /live/cam HTTP/1.0\r\n" + cookie + "Content-Type: application/x-rtsp-tunnelled\r\nContent-Length: 32767\r\n\r\n";
			byte[] first = (header + b64.substring(0, 30)).getBytes("US-ASCII");
			byte[] second = b64.substring(30).getBytes("US-ASCII");
			postInfo.setRTSPTunnelingSessionId(tunnelId);
			RtmpRequestMessage firstReq = new RtmpRequestMessage(postInfo, home.vhostName, 39, false);
			firstReq.setVHost(home.vhost);
			firstReq.setType(RtmpRequestMessage.REQTYPE_SEND);
			firstReq.setBody(ByteBuffer.wrap(first));
			firstReq.setContentLength(first.length);
			tunnel.handleMessage(postSession, firstReq, new RtmpResponseMessage(home.vhostName), true); // handleTunellingPOST, new channel
			assertEquals(0, session.getIOPerformanceCounter().getMessagesInCount());
			service(postSession, postInfo, 39, second);
			assertEquals(1, session.getIOPerformanceCounter().getMessagesInCount());
			assertEquals(32, session.getIOPerformanceCounter().getMessagesInBytes());
		}
		finally
		{
			getClient.close();
			postClient.close();
		}
	}

	// RTSPCore is entered directly: RTSP method names are hidden (RTSPRequestMessage.java:76), so RTSPRequestAdapter.handleMessage
	// answers every request 403 at its authenticator choice; the header charset name is hidden too (RTSPRequestMessage.java:260),
	// so no header is read, as for a request line without URL
	private static RTPSession rtspSession()
	{
		RTPSessions sessions = home.vhost.getRTPContext().getSessions();
		RTPSession session = new RTPSession(sessions.getNextSessionId());
		session.setAppInstance(home.appInstance);
		sessions.addSession(session);
		return session;
	}

	private static RTSPRequestMessage rtspRequest(String text) throws Exception
	{
		byte[] b = text.getBytes("US-ASCII");
		RtmpRequestMessage req = new RtmpRequestMessage(new RtmpSessionInfo(false, "rtsp"), home.vhostName, 34, false);
		req.setVHost(home.vhost);
		return new RTSPRequestMessage(req, b, 0, b.length);
	}

	// a DESCRIBE whose stream cannot be made (no URL to read) is answered with an error, not left unanswered
	@Test
	public void describeWhoseStreamCannotBeMadeIsAnsweredWithAnError() throws Exception
	{
		RTSPResponseMessages res = new RTSPResponseMessages(new RtmpResponseMessage(home.vhostName));
		RTSPCore.describe(rtspSession(), rtspRequest("DESCRIBE\r\nCSeq: 2\r\n\r\n"), res);
		assertEquals(1, res.getMessageCount());
		assertTrue(res.toString(), res.toString().startsWith(" 500 "));
	}

	// an OPTIONS that a session hook rejects is answered 403
	@Test
	public void optionsRejectedBySessionHookIsAnswered403() throws Exception
	{
		RTPSession session = rtspSession();
		session.addActionListener((IRTSPActionNotify)Proxy.newProxyInstance(IRTSPActionNotify.class.getClassLoader(), new Class<?>[] { IRTSPActionNotify.class },
			(proxy, method, args) -> { if (method.getName().equals("onOptions")) ((RTPSession)args[0]).rejectSession(); return null; }));
		RTSPResponseMessages res = new RTSPResponseMessages(new RtmpResponseMessage(home.vhostName));
		RTSPCore.options(session, rtspRequest("OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 1\r\n\r\n"), res);
		assertEquals(1, res.getMessageCount());
		assertTrue(res.toString(), res.toString().startsWith(" 403 "));
	}
}

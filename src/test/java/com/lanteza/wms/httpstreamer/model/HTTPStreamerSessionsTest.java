/*
 * Calls HTTPStreamerAdapterBase.getOrCreateSession directly on a DVR chunk adapter and checks how
 * sessions are found or made and how the watchdog ends them. Each call takes a request, the
 * adapter, the application context, an optional session id, a domain and an origin flag. New
 * sessions go into the vhost's HTTPStreamerSessions, and their id is written onto the pending
 * request. The calls run in a set order: make, find through the pending request, find by id, make
 * for an unnamed request, make origin sessions per domain, then time sessions out against the one
 * clock value now.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerApplicationContextDvrChunkStreamer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

/**
 * The HTTP streaming sessions every HTTP streamer rests on: HTTPStreamerAdapterBase.getOrCreateSession, the
 * first step of each request past the adapters' URL stop (e.g. HTTPStreamerAdapterCupertinoStreamer.java:1958), finds a
 * session by id, by the id a request already made, or by the HTTP-origin key, else makes one; the vhost watchdog
 * (VHost.doWatchdog → HTTPStreamerContext.doWatchdog) ends sessions that time out.
 */
public class HTTPStreamerSessionsTest
{
	@Test
	public void sessionsAreFoundMadeAndTimedOut() throws Exception
	{
		VHost vhost = HTTPTestServer.startVHost("httpSessions");
		try
		{
			HTTPStreamerItem item = new HTTPStreamerItem("dvrchunkstreaming", HTTPStreamerAdapterDvrChunkStreamer.class.getName());
			item.setApplicationContextClass(HTTPStreamerApplicationContextDvrChunkStreamer.class.getName());
			vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
			HTTPStreamerAdapterDvrChunkStreamer adapter = new HTTPStreamerAdapterDvrChunkStreamer();
			adapter.setHTTPStreamerItem(item);
			adapter.setVHost(vhost);
			adapter.setProperties(new WMSProperties());
			adapter.init();
			IApplicationInstance appInstance = HTTPTestServer.appInstance(vhost, "dvr");
			IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(item.getName(), true);
			// The same collection the vhost's watchdog works on, so its size counts every session
			// made below.
			HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
			// One timestamp for every call keeps the timeout arithmetic exact, since the watchdog
			// runs below are measured from it.
			long now = System.currentTimeMillis();
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(1935);

			String head = "GET /dvr/_definst_/myStream/chunk HTTP/1.1\r\n\r\n";
			RtmpRequestMessage rtmpRequest = HTTPTestServer.request(vhost, hostPort, 37, head, "dvr/_definst_/myStream/chunk");
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			// With no session id and a request not seen before, a session is created and its id is
			// stored on the request.
			HTTPSessionGetResponse made = adapter.getOrCreateSession(request, adapter, appContext, null, "d1", false, now);
			assertTrue(made.didCreate);
			IHTTPStreamerSession session = made.httpStreamerSession;
			assertSame(session, sessions.getSession(session.getSessionId()));
			assertSame(appInstance, session.getAppInstance());
			assertSame(adapter, session.getHTTPStreamerAdapter());
			assertEquals(session.getSessionId(), rtmpRequest.getHTTPPendingRequestSessionId());

			// the pending request keeps its session; a later request names it
			assertSame(session, adapter.getOrCreateSession(request, adapter, appContext, null, "d1", false, now).httpStreamerSession);
			HTTPStreamerRequest later = new HTTPStreamerRequest(HTTPTestServer.request(vhost, hostPort, 37, head, "dvr/_definst_/myStream/chunk"));
			// The id passed as the session id argument finds the session even for a fresh request,
			// so didCreate stays false.
			HTTPSessionGetResponse named = adapter.getOrCreateSession(later, adapter, appContext, session.getSessionId(), "d1", false, now);
			assertFalse(named.didCreate);
			assertSame(session, named.httpStreamerSession);
			// A fresh request with no id and no origin flag gets its own session, the second in
			// the collection.
			IHTTPStreamerSession other = adapter.getOrCreateSession(new HTTPStreamerRequest(HTTPTestServer.request(vhost, hostPort, 37, head, "x")), adapter, appContext, null, "d1", false, now).httpStreamerSession;
			assertNotSame(session, other);

			// an HTTP origin keeps one session per stream domain
			IHTTPStreamerSession origin = adapter.getOrCreateSession(new HTTPStreamerRequest(HTTPTestServer.request(vhost, hostPort, 37, head, "x")), adapter, appContext, null, "d2", true, now).httpStreamerSession;
			// With the origin flag, the same domain returns the same session even though every
			// request is new; domain d3 makes the fourth session.
			assertSame(origin, adapter.getOrCreateSession(new HTTPStreamerRequest(HTTPTestServer.request(vhost, hostPort, 37, head, "x")), adapter, appContext, null, "d2", true, now).httpStreamerSession);
			assertNotSame(origin, adapter.getOrCreateSession(new HTTPStreamerRequest(HTTPTestServer.request(vhost, hostPort, 37, head, "x")), adapter, appContext, null, "d3", true, now).httpStreamerSession);
			// The four are session, other, and the origin sessions for d2 and d3.
			assertEquals(4, sessions.size());

			// touched sessions live; new, never validated sessions end after the new-session timeout
			vhost.getHTTPStreamerContext().doWatchdog();
			// A watchdog run at the real clock ends nothing, because these sessions are only just
			// made.
			assertEquals(4, sessions.size());
			session.touch(now + 5000);
			// 4000 ms after creation the three untouched sessions are gone while the one touched
			// at now + 5000 stays, so the timeout for new sessions is no more than 4000 ms.
			sessions.doWatchdog(now + 4000);
			assertEquals(1, sessions.size());
			assertSame(session, sessions.getSession(session.getSessionId()));
			assertNull(sessions.getSession(other.getSessionId()));
			// The d2 origin session has ended, so the same domain now makes a new one.
			assertTrue("a new origin session for the domain", origin != adapter.getOrCreateSession(new HTTPStreamerRequest(HTTPTestServer.request(vhost, hostPort, 37, head, "x")), adapter, appContext, null, "d2", true, now + 4000).httpStreamerSession);
		}
		finally
		{
			HTTPTestServer.stopVHost("httpSessions");
		}
	}
}

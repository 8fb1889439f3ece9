/*
 * Starts a real server, registers a vhost under a test name and gives it one HostPort on a free
 * loopback port carrying four HTTP providers. It checks that starting the vhost binds the port and
 * reaches the providers, and that a request is answered by the providers whose filters take its
 * path. It also checks that stopping the vhost frees the port. Requests are run through
 * HTTPRequestAdapter.service directly, with a response writing into a FasterByteArrayOutputStream,
 * the class the vhost is set to use. The finally block removes the registration and stops the
 * server whatever the outcome.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The HTTP providers of a HostPort. Server.startVHost binds the vhost's HostPorts and calls each provider's onBind;
 * an HTTP request goes ServerHandler.dispatchMessage → HTTPRequestAdapter.service → the first provider whose filter
 * takes the path. Begins past the hidden config names of VHostUtils.loadHostPort/loadHTTPProvider (VHostUtils.java:56,
 * :503), past RtmpRequestDecoder's hidden HTTP signatures (RtmpRequestDecoder.java:25), RtmpRequestMessage.java:228
 * (every HTTP request taken for RTSP) and the licence check of ServerHandler.processMessage (ServerHandler.java:270).
 */
public class HTTPProvidersTest
{
	/**
	 * Sets empty properties and the filter string before init, and files the provider on the host
	 * port. An empty filter string leaves the provider's filter list empty, as the test checks.
	 */
	private static HTTProvider2Base provider(HostPort hostPort, HTTProvider2Base provider, String requestFilters)
	{
		// what VHostUtils.loadHTTPProvider does with a provider it made by class name
		provider.setProperties(new WMSProperties());
		provider.setRequestFilters(requestFilters);
		hostPort.addHttpProvider(provider);
		provider.init();
		return provider;
	}

	private static String serve(VHost vhost, HostPort hostPort, String head) throws Exception
	{
		// The resource handed over with the request is the request-line path without its leading
		// slash, so GET /ServerVersion HTTP/1.1 gives ServerVersion.
		RtmpRequestMessage req = HTTPTestServer.request(vhost, hostPort, 32, head, head.split(" ")[1].substring(1));
		RtmpResponseMessage res = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(req, res);
		// The cast holds because the vhost was told to use FasterByteArrayOutputStream. ISO-8859-1
		// turns each byte into exactly one character.
		return new String(((FasterByteArrayOutputStream)res.getOutputStream()).toByteArray(), "ISO-8859-1");
	}

	@Test
	public void providersServeOnTheBoundHostPort() throws Exception
	{
		String name = "httpProviders";
		Server server = HTTPTestServer.startServer();
		try
		{
			VHostItem item = new VHostItem();
			item.setName(name);
			item.setConfigDir(HTTPTestServer.vhostHome(name));
			server.getVHostList().getVHostMap().put(name, item);

			VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
			vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			// Opening and closing a socket on port 0 yields a port number that is free at that
			// moment, which the host port then binds.
			ServerSocket free = new ServerSocket(0);
			hostPort.setPort(free.getLocalPort());
			free.close();
			// Two providers with empty filters are added ahead of two with '*', so the request
			// below must pass over the first two.
			HTTProvider2Base unfiltered = provider(hostPort, new HTTPConnectionInfo(), "");
			HTTProvider2Base mediaList = provider(hostPort, new HTTPProviderMediaList(), "");
			provider(hostPort, new HTTPServerVersion(), "*");
			provider(hostPort, new HTTPConnectionInfo(), "*");
			vhost.getHostPortsList().add(hostPort);

			server.startVHost(name);
			// An acceptor filed under this host port and a successful connect show that the port
			// is bound.
			assertTrue(vhost.getAcceptors().containsKey(hostPort));
			new Socket("127.0.0.1", hostPort.getPort()).close();
			// onBind reached the providers: the media list's crossdomain handler now works for this vhost
			Field handlerField = HTTPProviderMediaList.class.getDeclaredField("crossdomainHandler");
			// Reads private fields by reflection. The crossdomain handler holding this very vhost
			// shows that binding reached the media list provider.
			handlerField.setAccessible(true);
			Field vhostField = HTTPCrossdomainHandler.class.getDeclaredField("vhost");
			vhostField.setAccessible(true);
			assertSame(vhost, vhostField.get(handlerField.get(mediaList)));

			// a provider without filters takes nothing; the first one that takes the path answers
			assertTrue(unfiltered.filters.isEmpty());
			String body = serve(vhost, hostPort, "GET /ServerVersion HTTP/1.1\r\nHost: localhost\r\n\r\n");
			// The product name, a space, then version and build number run together; the body must
			// hold this text twice.
			String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
			assertEquals(version + version, body);

			// stop unbinds the port (onUnbind stays unreached: VHost.java:1466 files acceptor and handler under one hidden key)
			server.stopVHost(name);
			// No acceptors remain after stop, and connecting must be refused with
			// ConnectException; a successful connect fails the test.
			assertEquals(0, vhost.getAcceptors().size());
			try
			{
				new Socket("127.0.0.1", hostPort.getPort()).close();
				fail("port still bound");
			}
			catch (ConnectException e)
			{
			}
		}
		finally
		{
			server.getVHostList().getVHostMap().remove(name);
			// Stops the vhost again only if it still exists, so a failure anywhere in the test
			// body leaves no bound port behind.
			if (VHostSingleton.getInstance(name) != null)
				server.stopVHost(name);
			HTTPTestServer.stopServer();
		}
	}
}

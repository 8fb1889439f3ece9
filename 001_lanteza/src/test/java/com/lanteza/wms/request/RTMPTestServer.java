package com.lanteza.wms.request;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.mina.common.IoSession;

/**
 * Test fixture of the rtmp part: the server started as Bootstrap.main starts it (config home in a temp folder), a
 * vhost started by Server.startVHost with one HostPort on a free loopback port. Begins past the hidden vhost list
 * names (VHostListUtils), the hidden HostPort names (VHostUtils.loadHostPortList) and the hidden output stream class
 * of VHost.java:230 (a setting of VHost.xml, VHostUtils.java:957).
 */
public class RTMPTestServer
{
	public Server server = null;
	public VHost vhost = null;
	public HostPort hostPort = null;
	public File home = null;
	private boolean startedServer = false;
	private String oldConfigHome = null;

	public RTMPTestServer(String name) throws Exception
	{
		home = Files.createTempDirectory("rtmptest").toFile();
		new File(home, "conf").mkdirs();
		server = Server.getInstance();
		if (!server.isRunning())
		{
			oldConfigHome = System.getProperty(Bootstrap.PROP_CONFIGHOME);
			System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
			server.startServer();
			startedServer = true;
		}
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home.getPath() + File.separator);
		server.getVHostList().getVHostMap().put(name, item);

		vhost = (VHost)VHostSingleton.getInstance(name, true);
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		ServerSocket free = new ServerSocket(0);
		hostPort.setPort(free.getLocalPort());
		free.close();
		vhost.getHostPortsList().add(hostPort);
		server.startVHost(name);
	}

	/**
	 * The folder of an application (VHost.applicationExists: home path and application name).
	 */
	public File appFolder(String appName)
	{
		File folder = new File(home, appName);
		folder.mkdirs();
		return folder;
	}

	/**
	 * A socket connected to the HostPort, with its session opened as ServerHandler.processMessage opens it past its
	 * licence check (ServerHandler.java:215-244): the open request makes the client, which gets the session.
	 */
	public RTMPTestClient connect() throws Exception
	{
		int sessions = vhost.getSessions().size();
		RTMPTestClient peer = new RTMPTestClient(hostPort.getPort());
		long end = System.currentTimeMillis() + 5000;
		while (vhost.getSessions().size() <= sessions && System.currentTimeMillis() < end)
			Thread.sleep(5);
		IoSession ioSession = (IoSession)vhost.getSessions().get(sessions);
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute("");

		RtmpResponseMessage openRes = new RtmpResponseMessage(vhost.getName());
		RtmpRequestMessage openReq = new RtmpRequestMessage(sessionInfo, vhost.getName(), 1, false);
		openReq.setType(1);
		openReq.setClientId(-1);
		openReq.setVHost(vhost);
		openReq.setHostPort(hostPort);
		RTMPRequestAdapter.service(openReq, openRes);
		int clientId = openRes.getClientId();
		sessionInfo.setClientId(clientId);
		Client client = (Client)vhost.getClient(clientId);
		client.setIoSession(ioSession);
		ioSession.addWriteListener(client.getWriteListener());
		vhost.notifySessionOpen(ioSession, 1, client);
		sessionInfo.setOpen(true);
		peer.client = client;
		return peer;
	}

	public void stop()
	{
		String name = vhost.getName();
		server.stopVHost(name);
		server.getVHostList().getVHostMap().remove(name);
		if (startedServer)
		{
			server.stopServer();
			if (oldConfigHome == null)
				System.clearProperty(Bootstrap.PROP_CONFIGHOME);
			else
				System.setProperty(Bootstrap.PROP_CONFIGHOME, oldConfigHome);
		}
		delete(home);
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}
}

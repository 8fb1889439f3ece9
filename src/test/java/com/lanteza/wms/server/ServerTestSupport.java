/*
 * Harness shared by the server tests. start registers a vhost item in the server's vhost map and
 * adds a static VHostSingleton listener that, when the matching vhost is created, adds the given
 * host ports and runs onCreate. It then starts the server through Bootstrap and keeps the created
 * VHost. start and stop must be paired, because stop undoes each of these steps: server, map
 * entry, listener and temporary folder.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

// Starts the server through Bootstrap with one vhost. The conf/ files name no vhost and no host port (their element
// names are hidden), so the test puts in what the loaders would have: the vhost list item (VHostListUtils) and the
// vhost's host ports (VHostUtils.loadHostPortList), then the server's own start binds and runs them.
class ServerTestSupport
{
	final String vhostName;
	final File home;
	final HostPort[] hostPorts;
	VHost vhost = null;
	Runnable onCreate = null;
	private IVHostNotify hostPortLoader = null;

	ServerTestSupport(String vhostName, HostPort... hostPorts) throws Exception
	{
		this.vhostName = vhostName;
		this.hostPorts = hostPorts;
		// Each harness gets its own temporary folder as the vhost's config dir; stop deletes the
		// files in it and then the folder, but not nested folders.
		this.home = Files.createTempDirectory("vhost").toFile();
	}

	/**
	 * Binding port 0 lets the OS pick a free port; the socket is closed before the number is
	 * returned, so another socket could still take the port before the caller uses it.
	 */
	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static HostPort loopbackHostPort() throws Exception
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// Each call takes a separate free port on the loopback address.
		hostPort.setPort(freePort());
		return hostPort;
	}

	Server start()
	{
		Server server = Server.getInstance();
		VHostItem item = new VHostItem();
		item.setName(vhostName);
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(vhostName, item);
		hostPortLoader = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
				// The listener is registered statically and sees every vhost, so it acts only on
				// the one this harness put in the map.
				if (vhost.getName().equals(vhostName))
				{
					for (HostPort hostPort : hostPorts)
						vhost.getHostPortsList().add(hostPort);
					ServerTestSupport.this.vhost = (VHost)vhost;
					if (onCreate != null)
						onCreate.run();
				}
			}
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};
		VHostSingleton.addVHostListener(hostPortLoader);
		Bootstrap.startServer();
		// vhost is read back from VHostSingleton after the start, replacing whatever the create
		// callback stored.
		vhost = (VHost)VHostSingleton.getInstance(vhostName);
		return server;
	}

	void stop()
	{
		Server server = Server.getInstance();
		server.stopServer();
		server.getVHostList().getVHostMap().remove(vhostName);
		VHostSingleton.removeApplicationListener(hostPortLoader);
		for (File file : home.listFiles())
			file.delete();
		home.delete();
	}
}

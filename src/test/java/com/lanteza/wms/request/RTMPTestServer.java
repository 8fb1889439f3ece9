/*
 * Runs a real server for RTMP tests. It starts the server in a temporary config home unless one is
 * already running, registers and starts a vhost on a loopback port, and records connect parameters
 * through vhost events. connect() pairs a new RTMPTestClient socket with its server-side session
 * and runs the open request. connect(appInstance) then adds the handshake and connect command and
 * joins the client to the instance. stop undoes the setup, stopping the server only if this
 * fixture started it.
 */
package com.lanteza.wms.request;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Test fixture: the server started as Bootstrap.main starts it (config home in a temp folder), a
 * vhost started by Server.startVHost with one HostPort on a free loopback port. Begins past the hidden vhost list
 * names (VHostListUtils), the hidden HostPort names (VHostUtils.loadHostPortList) and the hidden output stream class
 * of VHost.java:230 (a setting of VHost.xml, VHostUtils.java:957).
 */
public class RTMPTestServer implements IVHostNotify
{
	public Server server = null;
	public VHost vhost = null;
	public HostPort hostPort = null;
	public File home = null;
	/**
	 * Set only when this fixture started the server, so stop leaves a server it found running
	 * alone.
	 */
	private boolean startedServer = false;
	private String oldConfigHome = null;
	/**
	 * Connect params per client, written by vhost event threads and read under the same monitor.
	 */
	private Map<IClient, AMFDataList> connects = new HashMap<IClient, AMFDataList>();

	public RTMPTestServer(String name) throws Exception
	{
		home = Files.createTempDirectory("rtmptest").toFile();
		new File(home, "conf").mkdirs();
		server = Server.getInstance();
		if (!server.isRunning())
		{
			// The previous config home is saved first so stop can restore or clear it.
			oldConfigHome = System.getProperty(Bootstrap.PROP_CONFIGHOME);
			System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
			server.startServer();
			startedServer = true;
		}
		VHostItem item = new VHostItem();
		item.setName(name);
		// The config dir is given with a trailing separator.
		item.setConfigDir(home.getPath() + File.separator);
		server.getVHostList().getVHostMap().put(name, item);

		vhost = (VHost)VHostSingleton.getInstance(name, true);
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// Binding port 0 yields a free port, closed again so the vhost can bind it.
		ServerSocket free = new ServerSocket(0);
		hostPort.setPort(free.getLocalPort());
		free.close();
		vhost.getHostPortsList().add(hostPort);
		server.startVHost(name);
		// The listener is added after startVHost, so only connects from then on are recorded.
		VHostSingleton.addVHostListener(this);
	}

	public void onVHostCreate(IVHost vhost) {}
	public void onVHostInit(IVHost vhost) {}
	public void onVHostShutdownStart(IVHost vhost) {}
	public void onVHostShutdownComplete(IVHost vhost) {}

	public synchronized void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		connects.put(client, params);
		// Wakes any awaitConnect waiting on this monitor.
		notifyAll();
	}

	/**
	 * The connect command that reached ModuleConnect.connect for a client (waits for it).
	 */
	public synchronized AMFDataList awaitConnect(IClient client) throws InterruptedException
	{
		// Waits in 50 ms steps (wait releases the monitor) for up to five seconds, then returns
		// null if no connect arrived.
		long end = System.currentTimeMillis() + 5000;
		while (!connects.containsKey(client) && System.currentTimeMillis() < end)
			wait(50);
		return connects.get(client);
	}

	public synchronized AMFDataList awaitConnectNow(IClient client)
	{
		return connects.get(client);
	}

	/**
	 * An application instance as ModuleConnect.connect gets it (VHost.getApplication, Application.getAppInstance),
	 * from its folder. Each of the two stops at its licence check (VHost.java:2904, Application.java:371) after the
	 * object is made and listed, so the instance is not initialised (Application.java:385, taken up by the tests that
	 * need it).
	 */
	public IApplicationInstance appInstance(String appName)
	{
		appFolder(appName);
		return vhost.getApplication(appName).getAppInstance("");
	}

	/**
	 * A connected client: handshake and connect command over the socket; connect stops at ModuleConnect.java:140-143
	 * (hidden connect property and separator), so the client is then joined to the instance as connect does past its
	 * stops (ModuleConnect.java:179, :292), and the peer reads chunks of the size the server sends (the set chunk size
	 * message is hidden, ModuleConnect.java:262).
	 */
	public RTMPTestClient connect(IApplicationInstance appInstance) throws Exception
	{
		RTMPTestClient peer = connect();
		peer.handshake();
		// LinkedHashMap keeps app before tcUrl in the encoded object.
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		props.put("app", appInstance.getApplication().getName());
		props.put("tcUrl", "rtmp://127.0.0.1/" + appInstance.getApplication().getName());
		// csid 3, message type 20 (AMF0 command), stream 0, transaction id 1.0.
		peer.send(3, 20, 0, RTMPTestClient.amf0("connect", 1.0, props));
		// Only waits for the connect to be recorded; the result is not used.
		awaitConnect(peer.client);
		peer.client.init(appInstance);
		peer.client.setIsConnected(true);
		peer.setInChunkSize(peer.client.getSendChunkSize());
		return peer;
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
	 * A socket connected to the HostPort, its session opened (see open).
	 */
	public RTMPTestClient connect() throws Exception
	{
		RTMPTestClient peer = new RTMPTestClient(hostPort.getPort());
		// The peer's local port is the remote port on the server side, which identifies this
		// connection among the vhost's sessions.
		peer.client = open(peer.getLocalPort());
		return peer;
	}

	/**
	 * The session of the connection from the given local port, opened as ServerHandler.processMessage opens it past
	 * its licence check (ServerHandler.java:270-272; the open steps are its lines 311-336): the open request makes the
	 * client, which gets the session.
	 */
	public Client open(int remotePort) throws Exception
	{
		IoSession ioSession = null;
		long end = System.currentTimeMillis() + 5000;
		// The session appears only after the server accepts the socket, so this polls every 5 ms
		// for up to five seconds.
		while (ioSession == null && System.currentTimeMillis() < end)
		{
			for (Object session : vhost.getSessions())
			{
				if (((InetSocketAddress)((IoSession)session).getRemoteAddress()).getPort() == remotePort)
					ioSession = (IoSession)session;
			}
			Thread.sleep(5);
		}
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute("");

		RtmpResponseMessage openRes = new RtmpResponseMessage(vhost.getName());
		RtmpRequestMessage openReq = new RtmpRequestMessage(sessionInfo, vhost.getName(), 1, false);
		openReq.setType(RtmpRequestMessage.REQTYPE_OPEN);
		// A client id of -1 asks the open request to make a new client; its id comes back in the
		// response.
		openReq.setClientId(-1);
		openReq.setVHost(vhost);
		openReq.setHostPort(hostPort);
		RTMPRequestAdapter.service(openReq, openRes);
		int clientId = openRes.getClientId();
		// The session info, client and session are linked both ways before the open notice and
		// setOpen(true).
		sessionInfo.setClientId(clientId);
		Client client = (Client)vhost.getClient(clientId);
		client.setIoSession(ioSession);
		ioSession.addWriteListener(client.getWriteListener());
		vhost.notifySessionOpen(ioSession, 1, client);
		sessionInfo.setOpen(true);
		return client;
	}

	/**
	 * A module added as ApplicationUtils.loadModuleList adds it (the loader stops at its hidden XPath,
	 * ApplicationUtils.java:130). ModuleUtils.addModuleToApp registers no function (hidden return type name,
	 * ModuleUtils.java:87), so the module's functions are then registered as its lines 105-106 register them.
	 */
	public static Object addModule(IApplicationInstance appInstance, String name, Class<?> moduleClass) throws Exception
	{
		ModuleUtils.addModuleToApp(appInstance, name, moduleClass.getName());
		// A separate instance of the module, made by its no-argument constructor, receives the
		// calls registered below.
		Object module = moduleClass.getDeclaredConstructor().newInstance();
		for (Method method : moduleClass.getMethods())
		{
			Class<?>[] types = method.getParameterTypes();
			// Only public methods shaped void (IClient, RequestFunction, AMFDataList), inherited
			// ones included, are registered under their own names.
			if (method.getReturnType() == void.class && types.length == 3 && types[0] == IClient.class && types[1] == RequestFunction.class && types[2] == AMFDataList.class)
				appInstance.getModFunctions().add(method.getName(), new ModuleFunction(moduleClass, method, method.getName(), module));
		}
		return module;
	}

	public void stop()
	{
		VHostSingleton.removeApplicationListener(this);
		String name = vhost.getName();
		server.stopVHost(name);
		// The vhost item is removed after the vhost stops, mirroring the constructor.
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
		// Depth first: children go before their folder, since File.delete removes only empty
		// folders.
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}
}

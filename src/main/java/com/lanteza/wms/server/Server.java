/*
 * Runs the server's lifecycle as a process-wide singleton. startServer loads Server.xml and runs
 * the licence step. It then builds the handler and transport pools, readies client ids and UDP
 * port sharing, loads the vhost list and starts the JMX agent. Next it starts every listed vhost,
 * binding one socket acceptor per host port, and finally starts the command interface, watchdog
 * and shutdown hook; stopServer undoes this in roughly reverse order. A running flag under
 * runningLock makes both calls one-shot and lets waitForStop block until the stop finishes.
 * Acceptors are remembered per vhost so stopVHost can unbind exactly those, and the watchdog folds
 * each vhost's I/O counters into a server total.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

// The server: it reads its config, starts the vhosts of the vhost list and binds their host ports,
// runs the command interface, the JMX agent and the watchdog, and stops all of it again in reverse.
public class Server implements IServer
{
	/**
	 * It is public and static so other code can reach it; the constructor replaces it with a new
	 * incremental notifier each time a Server is built.
	 */
	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	/**
	 * Read only when startServer builds the pools, so a setter call after start changes the
	 * reported value but not the running pools.
	 */
	private int coreHandlerPoolSize = 100;
	private int coreTransportPoolSize = 100;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private HostPort commandInterfaceHostPort = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private SocketAcceptor commandInterfaceAcceptor = null;
	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private VHostList vhostList = new VHostList();
	/**
	 * Guarded by synchronizing on the map itself; each list holds the acceptors that one
	 * startVHost call bound.
	 */
	private Map<String, List<IoAcceptor>> vhostAcceptors = new HashMap<String, List<IoAcceptor>>();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per protocol index from 0 to IVHost.COUNTER_TOTAL - 1, all created in the
	 * constructor, so an in-range lookup never yields null.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	/**
	 * Holds the last cloned I/O snapshot per vhost name, which is the baseline doWatchdog
	 * subtracts from; it is guarded by its own monitor.
	 */
	private Map<String, IOPerformanceCounter> lastVHostIOPerformance = new HashMap<String, IOPerformanceCounter>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * Licence types 0 to 19 each get a counter and a tracker in the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	/**
	 * The three random UUIDs are created once per Server instance, so every run gets new values.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	private long startTime = System.currentTimeMillis();
	private SubCL subCL = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private boolean running = false;
	/**
	 * Guards running and is also the monitor that waitForStop waits on.
	 */
	private Object runningLock = new Object();

	/**
	 * Lazy and synchronized, so concurrent first calls still produce a single Server.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	private Server()
	{
		instance = this; // logging while the server is built reaches Server.getInstance()
		// Both arrays are filled with the same index, so this loop relies on IVHost.COUNTER_TOTAL
		// being no larger than the 8 slots of connectionCounters.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker(i);
		}
		// The commands are registered before the command interface can be bound, so the first
		// request already finds them.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		logNotifier = new LogNotifyCalculateIncremental();
	}

	private final WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(Server.class);
	}

	/*
	 * start and stop
	 */

	public void startServer()
	{
		synchronized (runningLock)
		{
			// The flag is set before any work, so a second or concurrent call returns at once; it
			// stays true even if a later startup step throws.
			if (running)
				return;
			running = true;
		}
		WMSLogger logger = getLogger();
		logger.info("Server.startServer: server created, config home: " + Bootstrap.getServerHome(1) + ", install home: " + Bootstrap.getServerHome(2));
		// Listeners are iterated over a copy, so a listener may register others during its
		// callback.
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);

		// For example, a config home of /srv/media gives /srv/media/conf/Server.xml on Unix.
		String configPath = Bootstrap.getServerHome(1) + File.separatorChar + "conf" + File.separatorChar + "Server.xml";
		logger.info("Server.startServer: loading server config: " + configPath);
		// This runs before the pools and vhosts are created below, so anything it sets on this
		// server is in place when they read it.
		ServerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		for (IServerNotify listener : getServerListeners())
		{
			// Only listeners that also implement IServerNotify2 are told that the config has
			// loaded.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}

		// the licence: no key is held, so the licence data stays empty and the checks that read it fail
		logger.info("Server.startServer: licence check");
		try
		{
			subCL = new SubCL();
			// The bytes are copied, so ModuleConnect.lc itself is never handed over; any exception
			// here is logged and startup carries on.
			byte[] chunk = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, chunk, 0, chunk.length);
			subCL.cs(chunk);
		}
		catch (Exception e)
		{
			logger.error("Server.startServer: licence check failed: " + e.toString());
		}

		logger.info("Server.startServer: thread pools: handler: " + coreHandlerPoolSize + " transport: " + coreTransportPoolSize);
		// Each pool is constructed first and then sized by init with the core size current at this
		// point.
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);
		clientIdGenerator.init(properties);
		udpPortSharingManager.init(this);
		logger.info("Server.startServer: UDP ports from: " + udpPortManager.getDatagramStartingPort() + " sharing: " + udpPortManager.isDatagramPortSharing());

		// The server must be set on VHostSingleton before the vhost list loads and any vhost
		// starts, since VHostSingleton calls onNewVHost on it for each vhost it creates.
		VHostSingleton.setServer(this);
		logger.info("Server.startServer: loading vhost list: " + Bootstrap.getVHostsXMLURL());
		vhostList.loadConfig();

		logger.info("Server.startServer: starting JMX agent");
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Vhosts start in list order, and stopServer walks the running names backwards.
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		// The command interface starts only when the config supplied a host port for it.
		if (commandInterfaceHostPort != null)
			startCommandInterface();

		watchdog = new ServerWatchdog(this, 500);
		// The watchdog is a daemon thread, so on its own it never keeps the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();

		// The hook is kept in a field so that stopServer can deregister it on a normal stop.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
		logger.info("Server.startServer: server started, vhosts: " + VHostSingleton.getVHostNames());
	}

	public void stopServer()
	{
		synchronized (runningLock)
		{
			// This mirrors startServer: only the first stop after a start proceeds.
			if (!running)
				return;
			running = false;
		}
		WMSLogger logger = getLogger();
		logger.info("Server.stopServer: stopping");
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);

		try
		{
			// Removal is skipped when running on the hook's own thread. removeShutdownHook throws
			// IllegalStateException once the JVM is already shutting down, and the empty catch
			// absorbs that.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
		}
		shutdownHook = null;

		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		// The field is set only when startCommandInterface bound successfully, so a failed bind is
		// skipped here.
		if (commandInterfaceAcceptor != null)
		{
			logger.info("Server.stopServer: command interface: " + commandInterfaceHostPort);
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}

		List<String> vhostNames = (List<String>)VHostSingleton.getVHostNames();
		// Stops the running vhosts in reverse name order, which reverses the start order when
		// nothing else changed the list.
		for (int i = vhostNames.size() - 1; i >= 0; i--)
			stopVHost(vhostNames.get(i));

		logger.info("Server.stopServer: stopping JMX agent");
		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;

		// Port sharing and both pools are shut down only after every vhost has stopped.
		udpPortSharingManager.shutdown();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();

		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
		logger.info("Server.stopServer: stopped");

		synchronized (runningLock)
		{
			// running is already false here, so every waiter woken by notifyAll leaves its loop.
			runningLock.notifyAll();
		}
	}

	public boolean isRunning()
	{
		synchronized (runningLock)
		{
			return running;
		}
	}

	// returns once the server is stopped
	public void waitForStop()
	{
		synchronized (runningLock)
		{
			// The loop rechecks running after each wakeup; an interrupt makes it return early even
			// if the server is still running.
			while (running)
			{
				try
				{
					runningLock.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	/*
	 * vhosts
	 */

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Answers from the vhosts VHostSingleton currently holds, not from the vhost list, so a
		// listed but unstarted vhost reports false.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	// called by VHostSingleton for each vhost it creates
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	public void startVHost(String vhostName)
	{
		WMSLogger logger = getLogger();
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// Only names present in the loaded vhost list can start; any other name is logged and
		// ignored.
		if (vhostItem == null)
		{
			logger.warn("Server.startVHost: not in the vhost list: " + vhostName);
			return;
		}
		logger.info("Server.startVHost: " + vhostName + " home: " + vhostItem.getConfigDir());
		// Passing true creates the vhost when it is missing; the connection limit is set before
		// init so it is already in place during init.
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		// The list goes into the map before binding and failed binds add nothing to it, so a vhost
		// whose every port failed still has an empty entry.
		List<IoAcceptor> acceptors = new ArrayList<IoAcceptor>();
		synchronized (vhostAcceptors)
		{
			vhostAcceptors.put(vhostName, acceptors);
		}
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			IoAcceptor acceptor = bindHostPort(vhost, hostPort);
			if (acceptor != null)
				acceptors.add(acceptor);
		}

		logger.info("Server.startVHost: " + vhostName + ": startup streams");
		// Startup streams begin only after every host port has been tried.
		vhost.startStartupStreams();
	}

	/**
	 * Builds one acceptor per host port with the filter chain optional SSL, then executor, then
	 * protocol codec. SSL must come first so the codec decodes plain bytes, and ThreadModel.MANUAL
	 * keeps MINA from adding its own executor beside the explicit one on the vhost transport pool.
	 * Returns the bound acceptor, or null after logging when any step throws, such as building the
	 * SSL context or binding.
	 */
	private final IoAcceptor bindHostPort(VHost vhost, HostPort hostPort)
	{
		WMSLogger logger = getLogger();
		try
		{
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			config.setThreadModel(ThreadModel.MANUAL);

			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			boolean secure = sslConfig != null;
			if (secure)
			{
				SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				SSLFilter sslFilter = new SSLFilter(sslContext);
				// Cipher suites and protocols are overridden only when configured; otherwise the
				// SSL engine's defaults stay.
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				config.getFilterChain().addLast("sslFilter", sslFilter);
			}
			config.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor())));
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			// ServerHandler runs on the transport pool (executor filter above). ServerHandlerThreaded is not put over it:
			// it keeps its session under the same session attribute key as ServerHandler's RtmpSessionInfo
			// (ServerHandlerThreaded.java:37, ServerHandler.java:246), so each would read the other's object.
			IoHandlerAdapter handler = new ServerHandler(vhost.getName(), secure, hostPort, this);

			// With no address set, the acceptor binds the wildcard address, so port 8080 alone
			// would listen on every interface.
			InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			acceptor.bind(address, handler, config);
			logger.info("Server.bindHostPort: " + vhost.getName() + ": bound " + hostPort.toString() + (secure ? " (SSL)" : ""));

			// The vhost learns the acceptor and handler only after a successful bind, and then
			// each non-null HTTP provider is told of the binding.
			vhost.addAcceptor(hostPort, acceptor, handler);
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
			{
				if (httpProvider != null)
					httpProvider.onBind(vhost, hostPort);
			}
			return acceptor;
		}
		catch (Exception e)
		{
			logger.error("Server.bindHostPort: " + vhost.getName() + ": " + hostPort.toString() + ": " + e.toString());
		}
		return null;
	}

	public void stopVHost(String vhostName)
	{
		WMSLogger logger = getLogger();
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
		{
			logger.warn("Server.stopVHost: not running: " + vhostName);
			return;
		}
		logger.info("Server.stopVHost: " + vhostName);
		// Each teardown step has its own try, so a failure while stopping startup streams still
		// lets the host ports be unbound.
		try
		{
			vhost.stopStartupStreams();
		}
		catch (Exception e)
		{
			logger.error("Server.stopVHost: " + vhostName + ": startup streams: " + e.toString());
		}
		try
		{
			((VHost)vhost).unbindAllHostPorts();
		}
		catch (Exception e)
		{
			logger.error("Server.stopVHost: " + vhostName + ": host ports: " + e.toString());
		}

		List<IoAcceptor> acceptors = null;
		// The entry is removed under the map's lock, so two concurrent stops of the same vhost
		// unbind these acceptors at most once.
		synchronized (vhostAcceptors)
		{
			acceptors = vhostAcceptors.remove(vhostName);
		}
		if (acceptors != null)
		{
			for (IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		// Acceptors are removed from the vhost for every configured host port, including ports
		// whose bind failed.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
			((VHost)vhost).removeAcceptor(hostPort);

		VHostSingleton.shutdown(vhostName);
		// Dropping the baseline means a restarted vhost of the same name starts a fresh delta
		// chain in doWatchdog instead of differencing against old numbers.
		synchronized (lastVHostIOPerformance)
		{
			lastVHostIOPerformance.remove(vhostName);
		}
	}

	/*
	 * command interface
	 */

	private final void startCommandInterface()
	{
		// Binds the command interface with one I/O processor on the server transport pool and
		// passes requests to the handler pool through the executor filter. It decodes with a
		// demuxing codec that holds only the command interface's own decoder and encoder. On
		// failure the acceptor is reset to null, so stopServer skips it.
		WMSLogger logger = getLogger();
		try
		{
			commandInterfaceAcceptor = new SocketAcceptor(1, transportThreadPool.getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			commandInterfaceHostPort.configureSocketAcceptor(config);
			config.setThreadModel(ThreadModel.MANUAL);
			config.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(handlerThreadPool.getExecutor())));
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));

			HostPort hostPort = commandInterfaceHostPort;
			InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			commandInterfaceAcceptor.bind(address, new CommandInterface(this), config);
			logger.info("Server.startCommandInterface: bound " + hostPort.toString());
		}
		catch (Exception e)
		{
			logger.error("Server.startCommandInterface: " + commandInterfaceHostPort + ": " + e.toString());
			commandInterfaceAcceptor = null;
		}
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	/*
	 * watchdog
	 */

	public void doWatchdog()
	{
		// For each running vhost, this clones its I/O counter, adds the change since the previous
		// clone to the server total and stores the clone as the next baseline. For example, a
		// vhost at 8000 bytes in, after 5000 last time, adds 3000. Reading and storing the
		// baseline happen under one lock, so stopVHost cannot remove it in between.
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;
			IOPerformanceCounter current = vhost.getIoPerformanceCounter().clone();
			synchronized (lastVHostIOPerformance)
			{
				ioPerformanceCounter.addDifference(current, lastVHostIOPerformance.get(vhostName));
				lastVHostIOPerformance.put(vhostName, current);
			}
		}
		// Runs only if startServer created subCL.
		if (subCL != null)
			subCL.pg();
	}

	/*
	 * listeners
	 */

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		// Returns a copy made under the lock, so callbacks run outside the lock and may add
		// listeners without a ConcurrentModificationException.
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	/*
	 * settings
	 */

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	// the shared secret of the command interface
	public String getAdminGUID()
	{
		return adminGUID;
	}

	/*
	 * counters and id generator
	 */

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int protocol)
	{
		// protocol must be from 0 to IVHost.COUNTER_TOTAL - 1; other values throw
		// ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[protocol];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int protocol)
	{
		// Valid protocols are 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
		return connectionCounters[protocol];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Types 20 and above return null instead of throwing, but a negative type still throws.
		return licenseType < licenseCounters.length ? licenseCounters[licenseType] : null;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseType < licenseTrackers.length ? licenseTrackers[licenseType] : null;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		// Register and unregister lock the same list, so concurrent calls cannot interleave;
		// remove drops one matching entry.
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	/*
	 * logging
	 */

	public void updateLoggingDuration()
	{
		// Seconds since this Server was constructed; for example, 90500 ms gives 90.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double((System.currentTimeMillis() - startTime) / 1000.0));
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true when the context was loaded before; the first call marks it loaded
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add returns false for a name already present, and under the lock exactly one of
			// two racing first callers gets false.
			return !dynamicLogContexts.add(contextName);
		}
	}

	/*
	 * config files
	 */

	public static String readXMLConfig(String path)
	{
		// Reads the whole file as UTF-8. The buffer is sized from the file length and filled in a
		// loop, because one read may return fewer bytes, and the loop stops early at end of stream
		// so only the bytes actually read are decoded. Returns null after logging when the file
		// cannot be opened or read, and the stream is closed in every case.
		InputStream in = null;
		try
		{
			File file = new File(path);
			byte[] data = new byte[(int)file.length()];
			in = new FileInputStream(file);
			int pos = 0;
			while (pos < data.length)
			{
				int len = in.read(data, pos, data.length - pos);
				if (len < 0)
					break;
				pos += len;
			}
			return new String(data, 0, pos, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String data)
	{
		// Encodes data as UTF-8 and writes it over any existing file at path, since
		// FileOutputStream truncates. Returns true once the write completes, or false after
		// logging otherwise; errors on close are ignored.
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			out.write(data.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	/*
	 * licence data
	 */

	// the licence data as text; no licence key is held, so there is nothing to decrypt
	public static String fS(byte[] in, String seed)
	{
		// Decodes with the platform's default charset.
		return new String(in);
	}

	// decodes a licence key into the licence data; no key is held, and none decodes
	public static boolean decodeSS(String ssData)
	{
		WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: licence key not valid");
		return false;
	}

	// last of the connection validators (application, vhost, server): the licence sets the server's connection
	// limit; no licence data is held, so every connection is over it and the licence-limit notice goes out
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT);
			return false;
		}
	}

	// last of the licence validators: no licence data is held, so no licensed feature is granted
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			return false;
		}
	}

	// licence sessions of one licence type since the last report: current, accepted, rejected
	public static class LicenseSessionTracker
	{
		private int licenseType = 0;
		private long lastAccepted = 0;
		private long lastRejected = 0;

		public LicenseSessionTracker(int licenseType)
		{
			this.licenseType = licenseType;
		}

		/**
		 * Returns the current count plus the accepted and rejected totals since the previous call,
		 * then stores the new totals. For example, totals of 10 accepted and 2 rejected, after 7
		 * and 1 last time, give current, 3, 1. The first call returns the full totals, since the
		 * baselines start at 0, and synchronization keeps two reports from counting the same
		 * change.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			// Relies on the server singleton and on licenseType being below 20, which holds for
			// the trackers the constructor creates.
			LicenseCounter counter = Server.getInstance().getLicenseCounter(licenseType);
			long accepted = counter.getTotalAccepted();
			long rejected = counter.getTotalRejected();
			long[] counts = new long[] { counter.getCurrent(), accepted - lastAccepted, rejected - lastRejected };
			lastAccepted = accepted;
			lastRejected = rejected;
			return counts;
		}
	}

	// the protocols each running vhost used since the last report
	public static class ProtocolUsageSessionTracker
	{
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			List<String> vhostNames = (List<String>)VHostSingleton.getVHostNames();
			// Builds one row per running vhost, in getVHostNames order, with 11 flags each; a
			// vhost that disappears between listing and lookup leaves an all-false row.
			boolean[][] usage = new boolean[vhostNames.size()][];
			for (int i = 0; i < vhostNames.size(); i++)
			{
				usage[i] = new boolean[11];
				IVHost vhost = VHostSingleton.getInstance(vhostNames.get(i));
				if (vhost != null)
					((VHost)vhost).getProtocolUsage(usage[i]);
			}
			return usage;
		}
	}
}

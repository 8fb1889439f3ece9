/*
 * Runs one virtual host of the media server, owning its clients, loaded applications, network
 * acceptors, sessions, statistics counters and configuration. The constructor only builds
 * collections and counters; init(homePath) then loads the host's config files (a local file first,
 * the bootstrap config URL as fallback), starts the watchdog thread, IO scheduler, thread pools
 * and idle workers, and initializes the UDP, RTP and HTTP streamer parts; shutdown() kills
 * clients, removes applications and stops those services again. The clients and applications maps
 * share one reentrant read/write lock, applicationLock, which other code can obtain through
 * getApplicationLock. Applications are loaded on first lookup by getApplication when their folder
 * exists, and doWatchdog removes those left with no instances. Inner listener and validator
 * classes carry each application's connection and license events into host-level counters and
 * checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
    /**
     * Client registry keyed by client id. Every access in this class takes applicationLock (read
     * for lookups, write for put and remove), the same lock that guards applications, so one lock
     * covers both registries.
     */
    private Map<Integer, IClient> clients;
	/**
	 * Loaded applications keyed by name, guarded by applicationLock like clients; entries are
	 * added lazily by getApplication and removed by removeApplicationInternal.
	 */
	private Map applications;
	private ClientID clientIds;
	/**
	 * Id allocators for net connections and media casters; getNextNetConnectionId and
	 * getNextMediaCasterId synchronize on the allocator object itself, so these ids do not depend
	 * on applicationLock.
	 */
	private NetConnectionID netConnectionIds;
	private MediaCasterID mediaCasterIds;
    /**
     * Milliseconds of silence before checkClientTimeout kills a client: with the default 90000, a
     * client last touched at 1000 ms is killed on the first check after 91000 ms, unless it is
     * waiting for IO at that moment.
     */
    private int clientTimeout = 90000;
    /**
     * These three intervals are only stored and exposed through getters and setters here; the
     * components that read them decide how they are used.
     */
    private int clientIdleFrequency = 250;
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = 3000;
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    private int maximumPendingReadBytes = 512*1024;		// 524288
    private int maximumSetBufferTime = 0;
    /**
     * The idle worker values are copied into idleWorkers once, in init, so setter calls made after
     * init do not change the running workers.
     */
    private int idleWorkerCount = 4;
    private int idleCheckFrequency = 100;
    private int idleMinimumWaitTime = 5;
    private int keepAliveTimeout = 2000;
    /**
     * Pool sizes read by init: a transport or handler size of zero or less skips the host-local
     * pool, and the matching getter then returns the server-wide pool instead; fileIOPoolSize
     * sizes the IO scheduler.
     */
    private int coreTransportPoolSize = 100;
    private int coreHandlerPoolSize = 100;
    private int fileIOPoolSize = 20;
	/**
	 * Started in init and halted in shutdown, so shutdown expects init to have run first.
	 */
	private VHostWatchdog watchDogThread = null;
	private HostPortList hostPortsList;
    private HostPort adminInterfaceHostPort = null;
    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList;
	/**
	 * Maps each HostPort to a two-entry map holding its IoAcceptor and IoHandlerAdapter under
	 * fixed keys; add, remove and copy synchronize on this map.
	 */
	private Map acceptors;
	private StreamList streamTypes;
	private MediaReaderList mediaReaders;
	private MediaWriterList mediaWriters;
	private String homePath = null;
	/**
	 * Besides general settings, loadProvider stores the provider instance and its class here under
	 * two keys that invokeProvider reads back.
	 */
	protected WMSProperties properties;
	/**
	 * Both pools stay null until init creates them and go back to null in shutdown; the pool
	 * getters hide this by falling back to the server's pools.
	 */
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
    /**
     * Listener sets guarded by their own monitors; the notify methods copy them first so callbacks
     * run without the monitor held.
     */
    private Set<IApplicationNotify> applicationListeners = null;
    private Set<IAcceptorNotify> acceptorListeners = null;
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One IO counter per stream type, indexed by the streamType argument of updateIOPerformance
	 * and getIoPerformanceCounter; an index outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, one per license type; entry i is built with type i, so
	 * getLicenseCounter(counter.getLicenseType()) returns the host counter of the same type as an
	 * application's counter.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Must stay the same length as ioPerformanceCounters, because the constructor fills both
	 * arrays in one loop bounded by ioPerformanceCounters.length.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Host-wide connection cap checked in ConnectionValidator; zero or a negative value means no
	 * host cap.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap;
	/**
	 * Guards both clients and applications. It is reentrant, so a thread that already holds the
	 * write lock (shutdown, startApplicationInstance, startStartupStreams) can call
	 * getApplication, killClient or removeApplicationInternal, which lock it again.
	 */
	private WMSReadWriteLock applicationLock;
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Holds the open IoSessions of this host; killClient and killRTSPSession scan it to find the
	 * sessions to close.
	 */
	private VHostSessionMap sessionMap;
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Class resolved from byteArrayOutputStreamBaseClassPath; null when the last lookup failed, in
	 * which case getOutputStream returns null.
	 */
	private Class outputStreamClass = null;
	private RTPContext rtpContext = null;
	private HTTPStreamerContext httpStreamerContext = null;
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Taken from the server rather than created per host, so all hosts draw client ids from the
	 * same generator; removeClient hands each id back with releaseId.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapters keyed by id; every access in this class synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Walked by startStartupStreams and stopStartupStreams; addStartupStream appends to it under
	 * the list's monitor.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Builds every collection, counter and helper but starts no threads; threads, pools and config
	 * loading wait for init(homePath).
	 */
	public VHost(String name)
	{
		this.clients = new HashMap<Integer, IClient>();
	    this.applications = new HashMap();
	    this.clientIds = new ClientID(100);
	    this.netConnectionIds = new NetConnectionID(100);
	    this.mediaCasterIds = new MediaCasterID(100);
	    this.hostPortsList = new HostPortList();
	    this.authenticationList = new AuthenticationList();
	    this.acceptors = new HashMap();
	    this.streamTypes = new StreamList();
	    this.mediaReaders = new MediaReaderList();
	    this.mediaWriters = new MediaWriterList();
	    this.properties = new WMSProperties();
	    this.applicationListeners = new HashSet<IApplicationNotify>();
	    this.acceptorListeners = new HashSet<IAcceptorNotify>();
	    this.mp3TagMap = new HashMap();
	    this.applicationLock = new WMSReentrantReadWriteLock();
	    
	    // These helpers receive this host while it is still being constructed, before name is
	    // assigned, so their constructors see a partly initialized object.
	    this.sessionMap = new VHostSessionMap(this);
	    this.rtpContext = new RTPContext(this);
	    this.httpStreamerContext = new HTTPStreamerContext(this);
	    
        this.name = name;
        this.netConnectionConnection = new NetConnectionConnection(this);
        this.mediaCasterConnection = new MediaCasterConnection(this);
        this.idleWorkers = new IdleWorkersUtil();
        
        // Requires the Server singleton to exist before any VHost is constructed.
        this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
        
        // Resolves the output stream class right away; if the lookup fails the error is logged and
        // getOutputStream returns null until a resolvable class path is set.
        setByteArrayOutputStreamBaseClassPath(Base64.lastIndexOf("", 33 + 117));
        
        // One loop fills both per-stream-type arrays, which is why they share a length.
        for(int i=0; i<ioPerformanceCounters.length; i++)
    	{
        	ioPerformanceCounters[i] = new IOPerformanceCounter();
        	connectionCounters[i] = new ConnectionCounterSimple();
    	}

        // Each counter gets its type index and the shared licenseValidator, which later uses that
        // index to pick the matching host counter.
        for (int i = 0; i < licenseCounters.length; i++)
        {
        	licenseCounters[i] = new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
        
        // Runs last, so the provider's init method receives a fully built host.
        loadProvider();
        
	} // VHost

	/**
	 * Reflectively loads an optional provider: resolves a class by name, creates it with its
	 * no-argument constructor, calls a public method that takes this IVHost, and only then stores
	 * the instance and class in properties. Any exception, including a missing class or method, is
	 * swallowed, so a host without the provider simply runs without it.
	 */
	private final void loadProvider()
	{
        try
    	{
            Class providerClass;
    		providerClass = Class.forName(Base64.lastIndexOf("", 18 - 60));
    		if (providerClass != null)
    		{
    	        Object provider = providerClass.newInstance();
    	        if(provider != null)
    			{
                	Method aMethod = providerClass.getMethod(Base64.lastIndexOf("", 51 * 17), new Class[] {IVHost.class});
        			if (aMethod != null)
        			{
        				aMethod.invoke(provider, new Object[] { this });
        				this.properties.put(Base64.lastIndexOf("", 35 * 55), provider);
        				this.properties.put(FileChunk.split(-3 + 32, ""), providerClass);
        			}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    	}	
	}
	
	/**
	 * Calls the named public no-argument method on the stored provider. It does nothing when
	 * loadProvider stored no class or instance, and swallows any reflection or invocation failure,
	 * so callers never see an error.
	 */
	private final void invokeProvider(String method)
	{
        try
    	{
            Class providerClass = (Class)this.properties.get(Base64.lastIndexOf("", 1212 / 213));
    		if (providerClass != null)
    		{
    	        Object provider = this.properties.get(FileChunk.split(510 / 155, ""));
    	        if(provider != null)
    			{
                	Method aMethod = providerClass.getMethod(method, new Class[] {});
        			if (aMethod != null)
        				aMethod.invoke(provider, new Object[] { });
    			}
    		}
    	}
    	catch (Exception e)
    	{
    	}	
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia each forward one fixed method name to
	 * invokeProvider, so they do nothing unless loadProvider installed a provider; of the three
	 * only initWinMedia is called in this class, at the end of init.
	 */
	public void initWinMedia()
	{
    	invokeProvider(FileChunk.split(86 + 25, ""));
	}

	public void startWinMedia()
	{
    	invokeProvider(Base64.lastIndexOf("", 63 * 57));
	}

	public void stopWinMedia()
	{
    	invokeProvider(Base64.lastIndexOf("", 11 * 25));
	}


	/**
	 * ConnectionValidator and LicenseValidator cast this to Server and call its validators, so it
	 * must be set before any connection or license is validated.
	 */
	@NoMBean  
	public void setServer(IServer server) {
		this.server = server;
	}


    /**
     * Order matters: config files are loaded first so that any values the loaders set on this host
     * (pool sizes, idle worker settings, fileIOPoolSize) are in place before anything is sized;
     * logging follows, then the watchdog, scheduler, pools, idle workers, UDP transport and
     * contexts, and the provider's init hook last.
     */
    @NoMBean  
	public void init(String homePath) {
    	this.homePath = normalizeHomePath(homePath);

		loadConfigFiles();
		loadLoggingConfig();

        // Daemon thread, so it does not keep the JVM alive on its own; shutdown stops it with
        // halt.
        this.watchDogThread =  new VHostWatchdog(this, 500);
        this.watchDogThread.setName(FileChunk.split(17 * 19, ""));
        this.watchDogThread.setDaemon(true);
        this.watchDogThread.start();
        
        // Sized from fileIOPoolSize as it stands after config loading.
        this.ioScheduler.init(fileIOPoolSize);
        
        if (coreTransportPoolSize > 0)
        {
        	this.transportThreadPool = new ThreadPool(this, FileChunk.split(55 - 47, "") + name);
        	this.transportThreadPool.init(coreTransportPoolSize);
        }
        
        if (coreHandlerPoolSize > 0)
        {
        	this.handlerThreadPool = new ThreadPool(this, Base64.lastIndexOf("", 107 + 18) + name);
        	this.handlerThreadPool.init(coreHandlerPoolSize);
        }
        
        // Copies the idle settings into the worker pool before starting it; later setter calls are
        // not propagated.
        idleWorkers.setWorkerCount(getIdleWorkerCount());
        idleWorkers.setPollFreq(getIdleCheckFrequency());
        idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
        idleWorkers.start();

        udpTransportManager.init(this);
        
        this.rtpContext.init();
        this.httpStreamerContext.init();

        // Last step, so the provider's init hook runs after transports and contexts are up.
        initWinMedia();
    }//init()

	/**
	 * True when the host home directory and the server home directory name the same path.
	 * File.equals compares abstract path names without resolving them, so two spellings of one
	 * directory, such as a/. and a, compare unequal. Always false when the server configuration
	 * comes from a URL.
	 */
	public boolean isHomePathAppPath()
	{
        if (Bootstrap.isServerURLConfig())
            return false;
        
    	String serverHome = Bootstrap.getServerHome(1);
    	return new File(homePath).equals(new File(serverHome)); 
	}
	
  /**
   * Sets up host-specific logging: skipped when the host lives in the server home; otherwise a
   * logging config file under the home directory is used if present, else the bootstrap config URL
   * with the host name and a fixed value appended as encoded parameters, else nothing is
   * initialized.
   */
  private final void loadLoggingConfig()
  {
	if (isHomePathAppPath())
		return;
    
	String logFilePath = this.homePath + File.separatorChar + FileChunk.split(63 + 7, "") + File.separatorChar + FileChunk.split(-41 - 61, "");
    if (new File(logFilePath).exists())
    {
	    WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logFilePath), this);
    }
    else
    {
	    if (Bootstrap.getConfigURL() != null)
	    {
	    	WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.split(57 * 59, "") + URLUtils.encodeValue(getName()) + FileChunk.split(17 - -59, "") + URLUtils.encodeValue(FileChunk.split(5 - 62, ""))), this);
	    }
    }
  }

  
  /**
   * Tears the host down: stops the RTP and HTTP streamer contexts and idle workers, then under the
   * write lock kills every client and removes every application with shutingDown=true, then halts
   * the watchdog, thread pools and IO scheduler. An exception inside the locked section ends that
   * section early, but the steps after it still run.
   */
  public void shutdown()
  {
    List names = new ArrayList();

    rtpContext.shutdown();
    httpStreamerContext.shutdown();
    
    idleWorkers.halt();
    
    this.applicationLock.writeLock().lock();
    try
    {
    	// Client ids are copied first because killClient removes entries from clients; iterating
    	// the live key set while removing would throw ConcurrentModificationException.
    	names.addAll(clients.keySet());
      for (Integer appName : (List<Integer>)names)
      {
    	  int id = appName.intValue();
        killClient(id);
      }

      names.clear();

      // Application names are copied for the same reason: removeApplicationInternal removes from
      // applications during the loop.
      for(String name: (Set<String>)this.applications.keySet())
      	names.add(new String(name));
      
      for (String appName : (List<String>)names)
      {
        IApplication app = getApplication(appName);

        VHostUtils.clearLoggingContext();   // make sure no context is left for logging. 
	        
        if (app != null)
        {
          removeApplicationInternal(app, true);
        }
        
        VHostUtils.clearLoggingContext();   // make sure no context is left for logging. 

      }
      names.clear();
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(76 + 83, "") + e.toString());
      e.printStackTrace();
    }
    finally
    {
      this.applicationLock.writeLock().unlock();
    }
    
    watchDogThread.halt();

    if (this.transportThreadPool != null)
    {
	    this.transportThreadPool.terminate();
	    this.transportThreadPool = null;
    }    

    if (this.handlerThreadPool != null)
    {
	    this.handlerThreadPool.terminate();
	    this.handlerThreadPool = null;
    }    
    
    if (ioScheduler != null)
    	ioScheduler.terminate();

    // After shutdown getIOScheduler returns null.
    ioScheduler = null;
  }
  
  /**
   * Shuts down each instance of the named application, then removes the application with
   * shutingDown=false, all while holding the write lock; removeApplicationInternal takes the same
   * lock again, which the reentrant lock allows. An unknown name does nothing.
   */
  public void shutdownApplication(String appName)
  {
    this.applicationLock.writeLock().lock();
    try
    {
      Application app = (Application)this.applications.get(appName);
      if (app != null)
      {
        for (String instanceName : app.getAppInstanceNames())
          app.shutdownAppInstance(instanceName);

        removeApplicationInternal(app, false);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(-2 - -62, "") + e.toString());
    }
    finally
    {
      this.applicationLock.writeLock().unlock();
    }
  }

  public boolean startApplicationInstance(String appName)
  {
    return startApplicationInstance(appName, null);
  }
  
  /**
   * Makes sure an application instance exists: null names become defaults, getApplication loads
   * the application if its folder exists, and getAppInstance is asked for the instance. Returns
   * true only when both come back non-null; any exception is logged and gives false.
   */
  public boolean startApplicationInstance(String appName, String instanceName)
  {
    boolean bResult = false;
    this.applicationLock.writeLock().lock();
    try
    {
      if (appName == null)
        appName = Base64.lastIndexOf("", 40 - -58);
      
      if (instanceName == null)
          instanceName = Base64.lastIndexOf("", 31 * 7);
    
      IApplication app = this.getApplication(appName);
      if (app != null)
      {
        IApplicationInstance appInstance = app.getAppInstance(instanceName);
        if (appInstance != null)
        {
          bResult = true;
        }
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(50 - 61, "") + e.toString());
    }
    finally
    {
      this.applicationLock.writeLock().unlock();
    }
    
    return bResult;
  }

  public boolean touchApplicationInstance(String appName)
  {
    return touchApplicationInstance(appName, null);
  }
  
  
  /**
   * Same lookup as startApplicationInstance, but also calls touch() on the instance; returns true
   * only if the instance was found and touched.
   */
  public boolean touchApplicationInstance(String appName, String instanceName)
  {
    boolean result = false;
    this.applicationLock.writeLock().lock();
    try
    {
      if (appName == null)
        appName = FileChunk.split(126 / 34, "");
      
      if (instanceName == null)
          instanceName = FileChunk.split(69 - 64, "");
    
      IApplication app = this.getApplication(appName);
      if (app != null)
      {
        IApplicationInstance appInstance = app.getAppInstance(instanceName);
        if (appInstance != null)
        {
          appInstance.touch();
          result = true;
        }
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(29 * 21, "") + e.toString());
    }
    finally
    {
      this.applicationLock.writeLock().unlock();
    }
    
    return result;
  }

  /**
   * Lists application folder names: entries of a directory under the home path that pass the name
   * filter and are directories, plus names from the remote config when a config URL is set. Both
   * sources are appended to one list without removing duplicates, so a name present in both
   * appears twice; a missing directory just contributes nothing.
   */
  public List getApplicationFolderNames()
  {
	  List result= new ArrayList();
	  
	  String appsPath = getHomePath() + Base64.lastIndexOf("", 21 - -25);
	  File appsFile = new File(appsPath);
	  if (appsFile.exists()) 
	  {
	      File[] fileList = appsFile.listFiles();
	      for(int i=0; i<fileList.length; i++)
	      {
	          File file = fileList[i];
	          if (file.getName().startsWith("") == false)
	          {
		          if (file.exists() && file.isDirectory())
		              result.add(file.getName());
	          }
	      }
	  }

	  if (Bootstrap.getConfigURL() != null)
	  	result.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.lastIndexOf("", 1050 / 228) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 59 * 49) + URLUtils.encodeValue(FileChunk.split(805 / 249, "")))));

	  return result;
  }
  
  
  /**
   * Returns a snapshot taken under the read lock; later loads or removals do not change the
   * returned list, and an exception returns whatever was copied so far.
   */
  public List getApplicationNames()
  {
	List result = new ArrayList();
	  
	this.applicationLock.readLock().lock();
    try
    {
      result.addAll(this.applications.keySet());
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", -15 - -44) + e.toString());
      return result;
    }
    finally
    {
      this.applicationLock.readLock().unlock();
    }
    return result;
  }
  
  /**
   * Removes a loaded application. While it still holds its figures, its addIOPerformance is given
   * the host-wide counter; then the application is shut down, its map entry removed under the
   * write lock, and destroy listeners notified last, once the name is already gone from
   * applications.
   */
  private final void removeApplicationInternal(IApplication app, boolean shutingDown)
  {
	  ((Application)app).addIOPerformance(ioPerformanceCounter);
	  
	  app.shutdown(shutingDown);
    
    this.applicationLock.writeLock().lock();
    try
    {
      String name = app.getName();
      this.applications.remove(name);
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", -63 - -14) + e.toString());
    }
    finally
    {
      this.applicationLock.writeLock().unlock();
    }
    notifyApplicationDestroy(app);
  }

  /**
   * Returns the path unchanged.
   */
  private final String normalizeHomePath(String homePath)
  {
	  return homePath;
  }

  public String getProperty(String str)
  {
    return this.properties.getPropertyStr(str);
  }
  
  /**
   * Loads each host config file in turn by one rule: a file at home/dir/name wins; otherwise, if
   * the bootstrap config URL is set, the content is fetched from that URL with the host name and a
   * per-file value appended as encoded parameters; otherwise an error naming the local path is
   * logged. The transcoder and DVR blocks have no error branch, so those two files are optional.
   */
  private final void loadConfigFiles()
  {
    // Read once and reused as the fallback source for every file below.
    String vhostUrlStr = Bootstrap.getConfigURL();

    // Stream types are loaded first, into streamTypes.
    String configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 39 * 5) + File.separatorChar + FileChunk.split(60 - -15, "");
    if (new File(configPath).exists())
    {
	  	StreamUtils.loadConfigFile(this.streamTypes, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	StreamUtils.loadConfigFile(this.streamTypes, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(1110 / 221, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 47 + 87) + URLUtils.encodeValue(FileChunk.split(44 + 96, ""))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(-104 + 123, "") + configPath);
    	}
    	
	}
    
    // Media readers; getMediaReaderContentType later looks extensions up in this list.
    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 376 / 93) + File.separatorChar + FileChunk.split(87 + 76, "");
    if (new File(configPath).exists())
    {
    	MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(8 - 63, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 120 - 53) + URLUtils.encodeValue(FileChunk.split(83 - 2, ""))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 14 + 3) + configPath);
    	}
    }
    configPath = this.homePath + File.separatorChar + FileChunk.split(56 - -64, "") + File.separatorChar + FileChunk.split(-7 - -36, "");
    if (new File(configPath).exists())
    {
  	  	MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.appendParamsToUrl(vhostUrlStr, Base64.lastIndexOf("", 150 / 41) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", -20 - 34) + URLUtils.encodeValue(Base64.lastIndexOf("", -1 - 4))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 39 * 47) + configPath);
    	}
    }
    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 101 - 84) + File.separatorChar + Base64.lastIndexOf("", 319 / 105);
    if (new File(configPath).exists())
    {
    	VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(7 + 105, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 769 / 254) + URLUtils.encodeValue(Base64.lastIndexOf("", 488 / 84))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 380 / 100) + configPath);
    	}
    }
    
    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 44 + 96) + File.separatorChar + Base64.lastIndexOf("", 569 / 184);
    if (new File(configPath).exists())
    {
    	HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(21 * 59, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 1074 / 213) + URLUtils.encodeValue(Base64.lastIndexOf("", 108 + 105))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", -28 - -41) + configPath);
    	}
    }

    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", -9 - -57) + File.separatorChar + Base64.lastIndexOf("", 76 + 47);
    if (new File(configPath).exists())
    {
    	LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    }    
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(-60 - 20, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 11 * 27) + URLUtils.encodeValue(Base64.lastIndexOf("", 16 + 75))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 9 * 41) + configPath);
    	}
    }    


    // No else-branch log here: a missing transcoder config is silent, and the DVR config below
    // behaves the same way.
    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 865 / 163) + File.separatorChar + FileChunk.split(37 + 106, "");
    if (new File(configPath).exists())
    {
    	LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(39 + 56, "") + URLUtils.encodeValue(getName()) + FileChunk.split(23 * 47, "") + URLUtils.encodeValue(Base64.lastIndexOf("", 764 / 118))));
	    }
    }

    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 84 - 60) + File.separatorChar + Base64.lastIndexOf("", 65 - 18);
    if (new File(configPath).exists())
    {
    	DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostUrlStr, Base64.lastIndexOf("", 49 * 49) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 43 * 39) + URLUtils.encodeValue(FileChunk.split(13 * 19, ""))));
	    }
    }

    // VHostUtils.loadConfigFile receives the whole host and runs after the stream, reader, writer,
    // MP3 tag, HTTP streamer, packetizer, transcoder and DVR configs, and before media casters,
    // RTP, authentication and startup streams.
    configPath = this.homePath + File.separatorChar + FileChunk.split(-51 - -55, "") + File.separatorChar + Base64.lastIndexOf("", 42 - 36);
    if (new File(configPath).exists())
    {
    	VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(128 / 31, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 99 - 97) + URLUtils.encodeValue(Base64.lastIndexOf("", 41 * 33))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 30 - -18) + configPath);
    	}
    }
    
    configPath = this.homePath + File.separatorChar + FileChunk.split(46 + 61, "") + File.separatorChar + FileChunk.split(23 * 15, "");
    if (new File(configPath).exists())
    {
    	MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(20 + 35, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 1164 / 193) + URLUtils.encodeValue(FileChunk.split(83 + 114, ""))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(12 + 53, "") + configPath);
    	}
    }
    
    // RTP settings go into the RTPContext built in the constructor rather than into this host
    // directly.
    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 54 - 53) + File.separatorChar + Base64.lastIndexOf("", 723 / 175);
    if (new File(configPath).exists())
    {
    	RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(35 * 25, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", -11 - -23) + URLUtils.encodeValue(Base64.lastIndexOf("", -15 - 4))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 53 + 41) + configPath);
    	}
    }

    configPath = this.homePath + File.separatorChar + Base64.lastIndexOf("", 23 * 49) + File.separatorChar + FileChunk.split(230 / 62, "");
    if (new File(configPath).exists())
    {
    	AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostUrlStr, Base64.lastIndexOf("", -23 - -58) + URLUtils.encodeValue(getName()) + FileChunk.split(31 + 74, "") + URLUtils.encodeValue(Base64.lastIndexOf("", 929 / 142))));
	    }
	    else
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(109 + 119, "") + configPath);
    	}
    }

    // Startup stream definitions are only read here; startStartupStreams is what starts them.
    configPath = this.homePath + File.separatorChar + FileChunk.split(853 / 223, "") + File.separatorChar + Base64.lastIndexOf("", 974 / 200);
    if (new File(configPath).exists())
    {
     	VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(configPath));
    }
    else
    {
	    if (vhostUrlStr != null)
	    {
	    	VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(vhostUrlStr, FileChunk.split(694 / 138, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf("", 44 - 31) + URLUtils.encodeValue(Base64.lastIndexOf("", 1026 / 225))));
	    }
	    else
       	{
       		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(303 / 59, "") + configPath);
       	}
    }
    
    // Runs after all config is loaded, so every adapter present in httpStreamerAdapters by then
    // gets its init call.
    initHTTPStreamerAdapters();

  }

	@NoMBean  
	public StreamList getStreamTypes()
	{
	    return this.streamTypes;
	}
	
	public int getClientTimeout() 
	{
		return this.clientTimeout;
	}
  
	/**
	 * Synchronizes on the allocator itself so concurrent callers get distinct values;
	 * getNextMediaCasterId does the same with its own allocator.
	 */
	public int getNextNetConnectionId()
	{
	    synchronized (this.netConnectionIds)
	    {
	    	return this.netConnectionIds.incNetConnectionID();
	    }
	}

	public int getNextMediaCasterId()
	{
	    synchronized (this.mediaCasterIds)
	    {
	    	return this.mediaCasterIds.incMediaCasterID();
	    }
	}
  
	/**
	 * clientId -1 with create=true takes a fresh id from the shared generator and registers a new
	 * Client under the write lock; -1 with create=false returns null. Any other id is only looked
	 * up under the read lock and is never created, so a missing client gives null. For example,
	 * getClient(-1, true) might register id 42, after which getClient(42) returns that client.
	 */
	@NoMBean  
	public IClient getClient(int clientId, boolean create)
	{
    IClient result = null;
    
    if (clientId == -1)
    {
      if (create)
      {
    	// The id is drawn before the lock is taken; the generator is shared with the other hosts.
    	int iId = clientIdGenerator.getNextId();
        
	    this.applicationLock.writeLock().lock();
        try
        {
          result = new Client(this, iId);
          this.clients.put(new Integer(iId), result);
        }
        catch (Exception e)
        {
          WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(17 * 17, "") + e.toString());
        }
        finally
        {
          this.applicationLock.writeLock().unlock();
        }
      }
    }
    else
    {
      this.applicationLock.readLock().lock();
      result = (IClient)this.clients.get(new Integer(clientId));
      this.applicationLock.readLock().unlock();
    }
    
		return result;
		
	}
  
	/**
	 * Moves a client to this host: it is removed from its current host's map under that host's
	 * lock, re-pointed with client.reparentClient(this), then added here under this host's lock.
	 * The two locks are held one after the other, never together, so two hosts moving clients
	 * toward each other cannot deadlock; in between, the client is in neither map. The client
	 * keeps its id.
	 */
	@NoMBean  
	public void reparentClient(IClient client)
	{
    VHost vhostOld = (VHost)client.getVHost();
    vhostOld.applicationLock.writeLock().lock();
    int clientId = client.getClientId();
    
    try
    {
      vhostOld.clients.remove(new Integer(clientId));
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(96 - 68, "") + e.toString());
    }
    finally
    {
      vhostOld.applicationLock.writeLock().unlock();
    }
	  
	    
    this.applicationLock.writeLock().lock();
    try
    {
      client.reparentClient(this);
      this.clients.put(new Integer(clientId), client);
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 58 - -43) + e.toString());
    }
    finally
    {
      this.applicationLock.writeLock().unlock();
    }
	}
	
	@NoMBean  
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}
	
	/**
	 * Runs the application watchdog. Names are snapshotted under the read lock so each
	 * application's doWatchdog runs without holding it; the instance count check and the removal
	 * then happen together under the write lock, so no other holder of that lock can act between a
	 * count of zero and the removal.
	 */
	private final void checkApplications()
	{
    	this.applicationLock.readLock().lock();
    	List v = new ArrayList(this.applications.keySet());
    	this.applicationLock.readLock().unlock();
    	
        Iterator it = v.iterator();
			
        while(it.hasNext()) 
        {
        	String name = (String)it.next();
        	
        	Application aApp = (Application)getApplication(name);
        	if (aApp != null)
        	{
		          VHostUtils.clearLoggingContext();   // make sure no context is left for logging. 

		          aApp.doWatchdog();
		          WMSReadWriteLock appLock = this.getApplicationLock();
		          appLock.writeLock().lock();
		          try
		          {
		        	  int count = aApp.getInstanceCount();
		        	  if (count == 0)
		        		  removeApplicationInternal(aApp, false);
		          }
		          catch (Exception e)
		          {
		        	  WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 582 / 114) + e.toString());
		          }
		          finally
		          {
		        	  appLock.writeLock().unlock();
		          }
		          
		          VHostUtils.clearLoggingContext(); // make sure no context is left for logging. 
        	}
        }

        v.clear();

	}
	
	/**
	 * One maintenance pass: client timeouts, empty applications, application IO statistics, UDP
	 * transport idle work, then the RTP and HTTP streamer watchdogs. Each step has its own try
	 * block, so an exception in one is logged and the following steps still run.
	 */
	@NoMBean  
	public void doWatchdog()
	{
        boolean debugWatchdog = false;

        try
        {
            if (debugWatchdog)
            	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(51 * 31, ""));
            checkClientTimeout();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", -10 - -61) + e.toString());
        }

        try
        {
            if (debugWatchdog)
            	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(59 - 33, ""));
            checkApplications();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(31 * 61, "") + e.toString());
        }

        try
        {
            if (debugWatchdog) 
            	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(57 - 9, ""));
            updateApplicationIOPerformance();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 55 - 50) + e.toString());
        }

        try
        {
        	getUDPTransportManager().doIdle();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(48 - 7, "") + e.toString());
        }
        
        try
        {
        	getRTPContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 24 + 53) + e.toString());
        }

        try
        {
        	getHTTPStreamerContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(-28 - 18, "") + e.toString());
        }

	}
	
	/**
	 * Snapshots the applications under the read lock and calls updateIOPerformance on each outside
	 * it.
	 */
	@NoMBean  
	public void updateApplicationIOPerformance()
	{
        boolean debugWatchdog = false;

		this.applicationLock.readLock().lock();
    	List apps = new ArrayList(this.applications.values());
    	this.applicationLock.readLock().unlock();
    	
        if (debugWatchdog)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(-20 - -34, "") + apps.size());

        Iterator itApplications = apps.iterator();
			
        while(itApplications.hasNext()) 
        {
        	Application aApp = (Application)itApplications.next();
        	
            if (debugWatchdog)
            	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 30 - -42) + aApp.getName());

            aApp.updateIOPerformance();
		}
 	}
	
	/**
	 * Two phases. First each client is fetched under a short read lock and marked timed out when
	 * it is not waiting for IO, has been touched (lastTouch > 0) and has been silent longer than
	 * clientTimeout; a client with lastTouch 0 is touched instead, which starts its clock. Then
	 * each timed-out id is fetched again, logged and passed to killClient. With clientTimeout
	 * 90000, lastTouch 1000 and now 92000, 91000 > 90000, so the client is killed.
	 */
	@NoMBean  
	public void checkClientTimeout()
	{
	    long timeNow = System.currentTimeMillis();
	    List timedouts = null;
        IClient aClient;
        
        List tmp = new ArrayList();
        
        this.applicationLock.readLock().lock();
        tmp.addAll(this.clients.keySet());
        this.applicationLock.readLock().unlock();
        
        for (Integer aId : (List<Integer>)tmp)
        {
      	  
      	  // The lock is taken per client rather than for the whole loop, so other threads can add
      	  // or remove clients between checks; a client removed meanwhile comes back null and is
      	  // skipped.
      	  this.applicationLock.readLock().lock();
        	aClient = (IClient)this.clients.get(aId);
        	this.applicationLock.readLock().unlock();
        
        	if (aClient != null)
        	{
        		long lastTouch = ((Client)aClient).getTouch();
        		if (!((Client)aClient).isWaitingForIO() && (lastTouch > 0 && timeNow - lastTouch > this.clientTimeout))
        		{
        			if (timedouts == null)
        				timedouts = new ArrayList();
        			timedouts.add(aId);
        		}
        		else if (lastTouch == 0)
	            	((Client)aClient).touch();
        	}
        }
        
        // kill timed out clients
        if (timedouts != null)
        {
          int id;
          for (Integer timedoutId : (List<Integer>)timedouts)
          {

        	id = timedoutId.intValue();
            // Fetched again because the client may have been removed since the first phase.
            this.applicationLock.readLock().lock();
            Client aClient2 = (Client)this.clients.get(timedoutId);
            this.applicationLock.readLock().unlock();
            
            // Sets the thread context to this client for the log line and kill below; any failure
            // is ignored.
            try
            {
            	if (aClient2 != null)
            		aClient2.setThreadContext();
            }
            catch (Exception deadlock)
        	{
        	}

            WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf("", 83 + 24) + id + FileChunk.split(1424 / 231, ""), FileChunk.split(47 - 9, ""), "", 401, aClient2.getClientId()+"");
            killClient(id);
            try
            {
            	// Clears the context again on worker threads so it does not carry into the next
            	// task; failures are ignored.
            	if (Thread.currentThread() instanceof VHostWorkerThread)
            		((VHostWorkerThread)Thread.currentThread()).clear();
            }
            catch (Exception deadlock)
        	{
        	}
          }
        }
	  }
	
	/**
	 * Scans all sessions for the first whose session info carries the given RTSP session id and
	 * closes it; sessions without info are skipped, and when nothing matches nothing is closed.
	 */
	public void killRTSPSession(String sessionId)
	{
	    try
	    {
	    	IoSession ioSession = null;

	        for (IoSession tmpSession: (List<IoSession>)(List)sessionMap.getSessions())
	        {
	        	RtmpSessionInfo aInfo = (RtmpSessionInfo)tmpSession.getAttribute(Base64.lastIndexOf("", 3 - 32));
	        	if (aInfo == null)
	        		continue;
	        	
	        	String rtspSessionId = aInfo.getRTSPSessionId();
	        	if (rtspSessionId != null && rtspSessionId.equals(sessionId))
	        	{
	        		ioSession = tmpSession;
	        		break;
	        	}
	        }

	        WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -42 - 49) + sessionId);

	        if (ioSession != null)
	        	ioSession.close();
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 294 / 61) + e.toString());
	    }
	}
	
	/**
	 * Closes every session that belongs to the client, then removes the client. Matching sessions
	 * are collected first and closed afterwards, so sessionMap is not changed while it is being
	 * iterated. Close and removal failures are ignored per session, so one bad session does not
	 * stop the rest, and removeClient still runs when the client has no sessions at all.
	 */
	public void killClient(int clientId)
	{
	    Iterator iter = this.sessionMap.getSessions().iterator();

	    List sessions = new ArrayList();
	    while (iter.hasNext())
	    {
	      IoSession aSession = (IoSession)iter.next();
	      
	      RtmpSessionInfo aInfo = (RtmpSessionInfo)aSession.getAttribute(Base64.lastIndexOf("", 110 + 8));
	      if (aInfo != null) {
	    	if (aInfo.getClientId() == clientId)
	    	{
		      sessions.add(aSession);
	    	}
	      }
	    }

	    Iterator sessionIter = sessions.iterator();
	    while (sessionIter.hasNext())
	    {
	      IoSession next = (IoSession)sessionIter.next();
	      WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.split(127 - 53, "") + clientId + "");
	      try
	      {
	        next.close();
	      }
	      catch (Exception e)
	      {
	      }
	      try 
	      {
	    	removeSession(next);
	      }
	      catch (Exception e) {}
	    }
	    // Logs the client id together with how many sessions were closed.
	    WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.split(337 / 63, "") + clientId + "" + sessions.size() + "");

	    try 
	    {
  	    	removeClient(clientId);
	    }
	    catch (Exception e) {}
	  }
  
	/**
	 * Removes the client under the write lock, then releases its id to the shared generator
	 * whether or not a client was registered under it, and finally shuts the removed client down
	 * after this method's own unlock; callers such as shutdown may still hold the lock at that
	 * point.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
    
	    this.applicationLock.writeLock().lock();
	    try
	    {
        client = (IClient)this.clients.remove(new Integer(clientId));
      }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 57 - 38) + e.toString());
	    }
	    finally
	    {
	      this.applicationLock.writeLock().unlock();
	    }
	    
	    clientIdGenerator.releaseId(clientId);
	    
	    if (client != null)
	    {
	    	((Client)client).shutdownClientInternal();
	    }
	}
  
  
	public int getClientCount()
	{
		int result = 0;
	  
	    this.applicationLock.readLock().lock();
        result = this.clients.size();
        this.applicationLock.readLock().unlock();
	
	    return result;
	}
  

	/**
	 * Only checks the map, so unlike getApplication it never loads an application. An empty name
	 * gives false; a null name throws NullPointerException at length().
	 */
	public boolean isApplicationLoaded(String appName)
	{
	    if (appName.length() == 0)
	    	return false;

	    boolean result = false;

	    this.applicationLock.readLock().lock();
	    try
	    {
	      result = this.applications.containsKey(appName);
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 103 - 58) + e.toString());
	    }
	    finally
	    {
	      this.applicationLock.readLock().unlock();
	    }
	    
	    return result;
	}

	/**
	 * Returns the loaded application, loading it on first use. A read-locked lookup handles the
	 * common case; on a miss the read lock is released before the write lock is taken, because a
	 * reentrant read/write lock does not upgrade a held read lock. The map is checked again under
	 * the write lock, since another thread may have loaded the application in between.
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication result = null;

	    // An empty name returns null without touching the lock.
	    if (appName.length() == 0)
	    	return null;

	    this.applicationLock.readLock().lock();
	    try
	    {
	      result = (IApplication)this.applications.get(appName);
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 18 - -60));
	    }
	    finally
	    {
	      this.applicationLock.readLock().unlock();
	    }
	    
	    if (result == null)
	    {
	      this.applicationLock.writeLock().lock();
	      try
	      {
	        result = (IApplication)this.applications.get(appName);
	        if ((result == null) && (applicationExists(appName)))
	        {
	          // A new Application is made only when applicationExists confirms its folder; it is
	          // put in the map and wired to one ConnectionNotifier and one LicenseNotifier per
	          // license counter, and create listeners are notified, all while the write lock is
	          // still held.
	          result = new Application(appName, this);
	          this.applications.put(appName, result);
	          
	          WMSLoggerFactory.initContextLogging(result);
	          
	          ConnectionNotifier aListener = new ConnectionNotifier(this);
	          IApplication anApp = (IApplication)result;
	          anApp.getConnectionCounter().addConnectionListener(aListener);
	          // One listener per license type, 20 in all, each attached to the application's
	          // license counter of the same index.
	          for (int i=0; i<licenseCounters.length; i++)
	          {
	        	  LicenseNotifier aLicenseListener = new LicenseNotifier(this);
	        	  ((Application)anApp).getLicenseCounter(i).addLicenseListener(aLicenseListener);
	          }
	          
	          // notify
	          notifyApplicationCreate(anApp);
	        }
	      }
	      catch (Exception e)
	      {
	        WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 183 / 47));
	      }
	      finally
	      {
	        this.applicationLock.writeLock().unlock();
	      }
	    }
	    
	    return result;
	}

	/**
	 * True when a directory of that name exists under the home path; only if not, and a config URL
	 * is set, the remote config is asked.
	 */
	public boolean applicationExists(String appName)
	{
		boolean result = false;

	    String appFile = getHomePath() + Base64.lastIndexOf("", -4 - 50) + appName;
	    File aFile = new File(appFile);
	    result = aFile.exists() && aFile.isDirectory();
	    
	    if (!result && Bootstrap.getConfigURL() != null)
	    	result = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.split(39 * 27, "") + URLUtils.encodeValue(getName()) + FileChunk.split(13 - -35, "") + URLUtils.encodeValue(FileChunk.split(57 - -25, "")) + FileChunk.split(52 - 58, "") + appName));

		return result;
	}

	public String getHomePath()
	{
		return this.homePath;
	}


  @NoMBean  
  public WMSProperties getProperties()
  {
	    return this.properties;
  }

  
  public int getCoreTransportPoolSize() {
		return coreTransportPoolSize;
	}

  public void setCoreTransportPoolSize(int coreTransportPoolSize) {
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

  public int getCoreHandlerPoolSize() {
		return coreHandlerPoolSize;
	}

  public void setCoreHandlerPoolSize(int coreHandlerPoolSize) {
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

  public void setClientTimeout(int clientTimeout) {
		this.clientTimeout = clientTimeout;
	}

  @NoMBean  
  public  HostPortList getHostPortsList() {
	    return this.hostPortsList;
	}
  
  /**
   * Same pool as getHandlerThreadPool.
   */
  @NoMBean  
  public ThreadPool getThreadPool()
  {
    return getHandlerThreadPool();
  }

  /**
   * Falls back to the server-wide pool when init created no host pool (size zero or less) or after
   * shutdown set it back to null; getHandlerThreadPool does the same.
   */
  @NoMBean  
  public ThreadPool getTransportThreadPool()
  {
	  return this.transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : this.transportThreadPool;
  }

  @NoMBean  
  public ThreadPool getHandlerThreadPool()
  {
	  return this.handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : this.handlerThreadPool;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  @NoMBean  
  public HostPort getAdminInterfaceHostPort()
  {
    return this.adminInterfaceHostPort;
  }
  
  @NoMBean  
  public void setAdminInterfaceHostPort(HostPort hostPort)
  {
    this.adminInterfaceHostPort = hostPort;
  }
  
  /**
   * Registers the acceptor and handler for a host port, replacing any previous entry for it, and
   * notifies acceptor listeners while still holding the acceptors monitor.
   */
  @NoMBean  
  public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
  {
    synchronized (this.acceptors)
    {
      Map val = new HashMap();
      val.put(Base64.lastIndexOf("", 11 * 59), acceptor);
      val.put(Base64.lastIndexOf("", 15 * 13), handler);
      this.acceptors.put(hostPort, val);
      notifyAcceptorCreate(hostPort, val);
    }
  }
  
  /**
   * Listeners are notified even if nothing was registered for hostPort, in which case they receive
   * a null map.
   */
  @NoMBean  
  public void removeAcceptor(HostPort hostPort)
  {
    synchronized (this.acceptors)
    {
      Map val = (Map)this.acceptors.remove(hostPort);
      notifyAcceptorDestroy(hostPort, val);
    }
  }
  
  /**
   * Returns a shallow copy taken under the monitor, so callers can iterate it while acceptors
   * change; the inner maps are shared with the registry.
   */
  @NoMBean  
  public Map getAcceptors()
  {
    Map copyMap;
    synchronized (this.acceptors)
    {
      copyMap = new HashMap(this.acceptors);
    }
    return copyMap;
  }

	@NoMBean  
    public void addIdleWorkerListener(IIdleWorkerNotify idleWorker)
    {
    	this.idleWorkers.addIdleWorkerListener(idleWorker);
    }
    
	@NoMBean  
    public void removeIdleWorkerListener(IIdleWorkerNotify idleWorker)
    {
    	this.idleWorkers.removeIdleWorkerListener(idleWorker);
    }

	@NoMBean  
	public void addSession(Object sess)
	{
		sessionMap.addSession(sess);
	}
	
	@NoMBean  
	public void notifySessionOpen(Object sess, int reason, IClient aClient)
	{
		sessionMap.notifySessionOpen(sess, reason, aClient);
	}

	@NoMBean  
	public void removeSession(Object sess)
	{
		sessionMap.removeSession(sess);
	}
	
	@NoMBean  
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int val)
	{
		this.fileIOPoolSize = val;
	}
	
	@NoMBean  
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}
	
	@NoMBean  
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}
	
	@NoMBean  
	public void setNetConnectionConnection(NetConnectionConnection connection)
	{
		this.netConnectionConnection = connection;
	}
	
	public int getNetConnectionProcessorCount()
	{
		return this.netConnectionProcessorCount;
	}
	
	public void setNetConnectionProcessorCount(int val)
	{
		this.netConnectionProcessorCount = val;
	}
	
	@NoMBean  
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (this.applicationListeners)
		{
			this.applicationListeners.add(listener);
		}
	}

	@NoMBean  
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (this.applicationListeners)
		{
			this.applicationListeners.remove(listener);
		}
	}

	/**
	 * The listener set is copied under its monitor and the callbacks run on the copy, so a
	 * listener can add or remove listeners without ConcurrentModificationException and the monitor
	 * is not held during callbacks. The three other notify methods below follow the same pattern.
	 */
	@NoMBean  
	public void notifyApplicationCreate(IApplication newApplication)
	{
	    ArrayList<IApplicationNotify> listenerList = null;
	    synchronized (this.applicationListeners)
	    {
	      listenerList = new ArrayList<IApplicationNotify>(this.applicationListeners);
	    }

	    for (final IApplicationNotify listener : listenerList)
	      listener.onApplicationCreate(newApplication);
	}

	@NoMBean  
	public void notifyApplicationDestroy(IApplication newApplication)
	{
	    ArrayList<IApplicationNotify> listenerList = null;
	    synchronized (this.applicationListeners)
	    {
	      listenerList = new ArrayList<IApplicationNotify>(this.applicationListeners);
	    }

	    for (final IApplicationNotify listener : listenerList)
	      listener.onApplicationDestroy(newApplication);
	}

	@NoMBean  
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (this.acceptorListeners)
		{
			this.acceptorListeners.add(listener);
		}
	}

	@NoMBean  
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (this.acceptorListeners)
		{
			this.acceptorListeners.remove(listener);
		}
	}

	@NoMBean  
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorValue)
	{
	    ArrayList<IAcceptorNotify> listenerList = null;
	    synchronized (this.acceptorListeners)
	    {
	      listenerList = new ArrayList<IAcceptorNotify>(this.acceptorListeners);
	    }

	    for (final IAcceptorNotify listener : listenerList)
	      listener.onAcceptorCreate(hostPort, acceptorValue);
	}

	@NoMBean  
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorValue)
	{
	    ArrayList<IAcceptorNotify> listenerList = null;
	    synchronized (this.acceptorListeners)
	    {
	      listenerList = new ArrayList<IAcceptorNotify>(this.acceptorListeners);
	    }

	    for (final IAcceptorNotify listener : listenerList)
	      listener.onAcceptorDestroy(hostPort, acceptorValue);
	}
	

	@NoMBean  
    public IOScheduler getIOScheduler()
    {
    	return ioScheduler;
    }
	
	/**
	 * Passes the single host-wide counter to every loaded application's addIOPerformance and
	 * returns it; the application list is snapshotted under the read lock so those calls run
	 * unlocked.
	 */
	@NoMBean  
    public IOPerformanceCounter updateIOPerformance()
    {
		List apps = null;

		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(this.applications.values());
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 88 + 58) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (apps != null)
		{
	        Iterator itApplications = apps.iterator();
	        while(itApplications.hasNext()) 
	        {
	        	Application aApp = (Application)itApplications.next();
		        ((Application)aApp).addIOPerformance(ioPerformanceCounter);
	        }
		}
    	
		return ioPerformanceCounter;
    }
	
	/**
	 * Per-stream-type variant: streamType must be 0..7 to index ioPerformanceCounters.
	 */
	@NoMBean  
    public IOPerformanceCounter updateIOPerformance(int streamType)
    {
		List apps = null;

		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(this.applications.values());
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(841 / 213, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (apps != null)
		{
	        Iterator itApplications = apps.iterator();
	        while(itApplications.hasNext()) 
	        {
	        	Application aApp = (Application)itApplications.next();
		        ((Application)aApp).addIOPerformance(streamType, ioPerformanceCounters[streamType]);
	        }
		}
		    	
		return ioPerformanceCounters[streamType];
    }
	
	@NoMBean  
    public IOPerformanceCounter getIoPerformanceCounter()
    {
		return this.ioPerformanceCounter;
    }
	
	@NoMBean  
    public IOPerformanceCounter getIoPerformanceCounter(int streamType)
    {
		return this.ioPerformanceCounters[streamType];
    }
	
	@NoMBean  
    public ConnectionCounter getConnectionCounter()
    {
    	return connectionCounter;
    }
	
	/**
	 * No bounds check: a streamType outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	@NoMBean  
    public ConnectionCounterSimple getConnectionCounter(int streamType)
    {
    	return connectionCounters[streamType];
    }
	
	@NoMBean  
    public IConnectionValidator getConnectionValidator()
    {
    	return connectionValidator;
    }
	
	@NoMBean  
    public ILicenseValidator getLicenseValidator()
    {
    	return licenseValidator;
    }
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	
	public void setConnectionLimit(int limit)
	{
		connectionLimit = limit;
	}
	
	
	
	@NoMBean  
	public MediaReaderList getMediaReaders()
	{
		return this.mediaReaders;
	}
	
	@NoMBean  
	public MediaWriterList getMediaWriters()
	{
		return this.mediaWriters;
	}
	
	
	
	@NoMBean  
	public Map getMp3TagMap()
	{
		return this.mp3TagMap;
	}
	
	/**
	 * Publishes the running time as a global log value by dividing elapsedTimer.getTime() by
	 * 1000.0, so 12500 becomes 12.5.
	 */
	@NoMBean  
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(110 + 25, ""), new Double(elapsedTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int val)
	{
		this.applicationTimeout = val;
	}
	
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int val)
	{
		this.pingTimeout = val;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int val)
	{
		this.validationFrequency = val;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int val)
	{
		this.maximumPendingWriteBytes = val;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int val)
	{
		this.maximumSetBufferTime = val;
	}

	@NoMBean  
	public WMSReadWriteLock getApplicationLock()
	{
		return this.applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean val)
	{
		this.removeApplications = val;
	}
	
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}

	public void setClientIdleFrequency(int val)
	{
		this.clientIdleFrequency = val;
	}

	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int val)
	{
		this.rtpIdleFrequency = val;
	}

	public int getIdleCheckFrequency()
	{
		return this.idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int val)
	{
		this.idleCheckFrequency = val;
	}
	
	public int getIdleWorkerCount()
	{
		return this.idleWorkerCount;
	}

	public void setIdleWorkerCount(int val)
	{
		this.idleWorkerCount = val;
	}

	public int getKeepAliveTimeout()
	{
		return this.keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int val)
	{
		this.keepAliveTimeout = val;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return this.netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return this.netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int val)
	{
		this.netConnectionIdleFrequency = val;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return this.byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Stores the path and resolves it with Class.forName. outputStreamClass is cleared first, so a
	 * failed lookup leaves null rather than the previously resolved class; the failure is logged,
	 * not thrown.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String val)
	{
		this.byteArrayOutputStreamBaseClassPath = val;
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(val);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(949 / 186, "") + val + Base64.lastIndexOf("", 45 - 12) + e.toString());
		}
	}
	
	/**
	 * Creates a new instance of the resolved class on every call; returns null when no class is
	 * resolved or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream outStr = null;
		try
		{
			if (outputStreamClass != null)
				outStr = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(68 + 18, "") + e.toString());
		}
		
		return outStr;
	}

	/*
	 * sessionMap
	 */
	
	public long getScheduledWriteMaxSessionBytes()
    {
    	return sessionMap.getScheduledWriteMaxSessionBytes();
    }

    public int getScheduledWriteMaxSessionClientId()
    {
    	return sessionMap.getScheduledWriteMaxSessionClientId();
    }

	public long getScheduledWriteSessions()
    {
    	return sessionMap.getScheduledWriteSessions();
    }

	public long getScheduledWriteRequests()
    {
    	return sessionMap.getScheduledWriteRequests();
    }

	public long getScheduledWriteBytes()
    {
    	return sessionMap.getScheduledWriteBytes();
    }

	public long getScheduledReadMaxSessionBytes()
    {
    	return sessionMap.getScheduledReadMaxSessionBytes();
    }

	public long getWaitingReadBytes()
    {
    	return sessionMap.getWaitingReadBytes();
    }
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return this.udpTransportManager;
	}
	
	/**
	 * Iterates over a snapshot of the host ports (the getAcceptors copy, then toArray), so
	 * closeHostPort cannot disturb the loop. unbindAllHostPorts and suspendAllHostPorts differ
	 * only in the flag passed, which closeHostPort uses only to choose log wording.
	 */
	public void unbindAllHostPorts()
	{
		Map map = getAcceptors();
		Set set = map.keySet();
		for (Object key: set.toArray())
		{
			HostPort hp = (HostPort)key;
			closeHostPort(hp, false);
		}
	}

	public void suspendAllHostPorts()
	{
		Map map = getAcceptors();
		Set set = map.keySet();
		for (Object key: set.toArray())
		{
			HostPort hp = (HostPort)key;
			closeHostPort(hp, true);
		}
	}
	
	/**
	 * True only if every registered host port is suspended; with no acceptors at all it returns
	 * true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		Map map = getAcceptors();
		Set set = map.keySet();
		for (Object key: set.toArray())
		{
			HostPort hp = (HostPort)key;
			if (!hp.isSuspended())
				suspended = false;
		}
		
		return suspended;
	}
	
	/**
	 * Suspends every address managed by the host port's acceptor (only when it is a
	 * SocketAcceptor), logging a failure per address and going on, then tells each non-null HTTP
	 * provider of the unbind and marks the host port suspended. The acceptor stays registered in
	 * acceptors. hp must be registered, because its map is dereferenced directly.
	 */
	@NoMBean  
	public void closeHostPort(HostPort hp, boolean suspending)
	{
		Map val = (Map)acceptors.get(hp);
		IoAcceptor acceptor = (IoAcceptor)val.get(Base64.lastIndexOf("", -42 - -33));
        for (SocketAddress address: (Set<SocketAddress>)(Set)acceptor.getManagedServiceAddresses()) 
        {
        	WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(722 / 152, "") + (suspending ? FileChunk.split(164 / 51, "") : Base64.lastIndexOf("", 105 + 95)) + "" + getName() + Base64.lastIndexOf("", -5 - 20) + address);
        	try
    		{
        		if (acceptor instanceof SocketAcceptor)
        			((SocketAcceptor)acceptor).suspend(address);
            }
            catch (Exception e)
            {
    			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 17 * 27) + (suspending ? FileChunk.split(49 + 11, "") : Base64.lastIndexOf("", 1117 / 218)) + "" + getName() + FileChunk.split(61 * 25, "") + address + FileChunk.split(-10 - 32, "") + e.toString());
            }
        }

        List<IHTTPProvider> httpProviders = hp.getHttpProviders();
        if (httpProviders != null)
        {
			for(IHTTPProvider httpProvider : httpProviders) 
			{
				if (httpProvider == null)
					continue;
				
				httpProvider.onUnbind(this, hp);
			}
        } 

        hp.setSuspended(true);
	}

	@NoMBean  
	public HTTPStreamerList getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}

	@NoMBean  
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		synchronized(httpStreamerAdapters)
		{ 
			return httpStreamerAdapters.get(adapterId);
		}
	}
	
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{ 
			httpStreamerAdapters.put(adapterId, adapter);
		}
	}
	
	/**
	 * Copies the adapters under the map's monitor and calls init outside it, so adapter init runs
	 * without the monitor held and other threads using the map are not blocked.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter>adapters = new ArrayList<IHTTPStreamerAdapter>();  
		synchronized(httpStreamerAdapters)
		{ 
			adapters.addAll(httpStreamerAdapters.values());
		}
		for(IHTTPStreamerAdapter adapter : adapters)
		{
			adapter.init();
		}
	}
	
	/**
	 * Returns a snapshot of the adapter ids taken under the map's monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterIDs = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{ 
			adapterIDs.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIDs;
	}
	
	@NoMBean  
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@NoMBean  
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	@NoMBean  
	public DvrRecorderList getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	@NoMBean  
	public DvrStoreList getDvrStoreList()
	{
		return this.dvrStoreList;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	@NoMBean  
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}

	public void addStartupStream(StartupStream info)
	{
		synchronized(startupStreams)
		{ 
			startupStreams.add(info);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * Starts each configured startup stream. For each entry the application name is split into
	 * application and instance, both are looked up under the write lock, the stream name is
	 * resolved and turned into one or more variant names, and each variant is started through the
	 * instance's media caster stream manager. A failure for one entry is logged and the loop moves
	 * on to the next.
	 */
	public void startStartupStreams()
	{
		for(StartupStream ss : startupStreams)
		{
			String ssAppName = ss.getApplicationName();
			String ssInstanceName = Base64.lastIndexOf("", -40 - 62);
			String ssMediaCaster = ss.getMediaCasterType();
			String ssStreamName = ss.getStreamName();

			// check for app instance 
			int index = ssAppName.indexOf("");
			// When index is non-negative the text after it becomes the instance name and the text
			// before it the application name; otherwise the default instance name set above stays.
			if (index >= 0)
			{
				ssInstanceName = ssAppName.substring(index+1);
				ssAppName = ssAppName.substring(0, index);
			}
			
			IApplication roApplication = null;
			IApplicationInstance roApplicationInstance = null;
			boolean err = false;
			WMSReadWriteLock appLock = this.getApplicationLock();
			// The write lock is held across getApplication, which may load the application, and
			// getAppInstance, so both lookups happen as one step for other holders of the lock.
			appLock.writeLock().lock();
			try
			{
				roApplication = this.getApplication(ssAppName);
				if (roApplication != null)
				{
					roApplicationInstance = roApplication.getAppInstance(ssInstanceName);
					if (roApplicationInstance == null)
					{
						err = true;
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 43 * 33) + ssAppName + "" + ssInstanceName);
					}
				}
				else
				{
					err = true;
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(39 * 19, "") + ssAppName + Base64.lastIndexOf("", 37 * 25));
				}
			}
			catch (Exception e)
			{
				err = true;
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(23 - 44, "") + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			// Stream work runs only after the lock is released and only when both lookups
			// succeeded.
			if (!err && roApplication != null && roApplicationInstance != null)
			{
	    		IApplicationInstance appInstance = roApplicationInstance;
	    		MediaStreamMap streams = appInstance.getStreams();
	    		
				boolean isValid = true;
				String defaultStreamExt = Base64.lastIndexOf("", 5 * 5);
				String preferedVariant = "";
	    		
				if (ssStreamName != null)
				{
					String originalStreamName = ssStreamName;
					// The alias is resolved first; the resolved name, not the configured one, is
					// what gets decoded below.
					ssStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(ssStreamName);
				}
	    		
				List<String> streamVariants = new ArrayList<String>();
				
				if (ssStreamName != null)
				{
					// Splits the resolved name into name and extension, using defaultStreamExt
					// when none is given.
					String streamParts[] = ModuleUtils.decodeStreamExtension(ssStreamName, defaultStreamExt);
					ssStreamName = streamParts[0];
					String streamExt = streamParts[1];
					
					// A track suffix is cut off only when the name does not contain the marker
					// tested here.
					boolean bStreamTypeConflict = ssStreamName.indexOf(Base64.lastIndexOf("", 67 + 67)) >= 0;
					int trackSep = ssStreamName.indexOf("");
					if (!bStreamTypeConflict && trackSep >= 0)
					{
						ssStreamName.substring(trackSep+1);
						ssStreamName = ssStreamName.substring(0, trackSep);
					}
	    			
					// handle extensions that support playlist
    				if (appInstance.getMediaReaderContentType(streamExt) == 2)
    				{
    					// For playlist content the variants come from the media list: renditions
    					// of the first segment with type 9 that are not flagged audio-only, each
    					// alias taken once, so renditions a, b, a yield variants a and b. The same
    					// aliases form a name group registered in the instance's stream map. If
    					// parsing yields no list, segment or renditions, a warning is logged and
    					// no variant is added, so nothing is started for this entry.
    					try
    					{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.lastIndexOf("", 41 * 23) + appInstance.getContextStr() + FileChunk.split(738 / 208, "") + streamExt.toUpperCase() + Base64.lastIndexOf("", 256 / 54));

							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, ssStreamName, streamExt, null);
	    				
							if (mediaList == null)
							{	
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(35 * 33, "") + appInstance.getContextStr() + FileChunk.split(29 * 37, ""));
							}
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if (segment == null)
								{	
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 88 - 55) + appInstance.getContextStr() + FileChunk.split(-25 - 29, ""));
								}
								else
								{
									List<MediaListRendition> renditions = segment.getRenditions();
									if (renditions.size() <= 0)
									{												
										WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(37 * 35, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 18 - 3));
									}
									else
									{
										// build MediaStreamMapGroup
  										MediaStreamMapGroup aMediaStreamMapGroup = new MediaStreamMapGroup();
    									aMediaStreamMapGroup.setName(ssStreamName);
    									aMediaStreamMapGroup.setMediaList(mediaList);
    									
										for(MediaListRendition rendition : renditions) 
										{
											if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
											{
		    				    				String alias = rendition.getName();
		    				    				
		    				    				if (!streamVariants.contains(alias))
		    				    				{
		    				    					streamVariants.add(alias);
		    				    					aMediaStreamMapGroup.add(alias);
		    				    				}
											}
										}

    									streams.addNameGroup(aMediaStreamMapGroup);
									}
								}
							}
    					}
    					catch(Exception e)
    					{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", 49 - 16) + appInstance.getContextStr() + FileChunk.split(-24 + 38, "") + e.toString());
    					}
    				}
    				else
    				{
						// Any other content type gives a single variant built from the extension
						// and the name.
						streamVariants.add(streamExt + "" + ssStreamName);
    				}
				}
				else
				{
					// Without a stream name nothing is started for this entry.
					isValid = false;
				}
			
    			if (isValid)
    			{
    				MediaCasterStreamManager msManager = appInstance.getMediaCasterStreams().getStreamManager();

    				// An unknown media caster type skips this entry with a warning via continue.
    				if (getMediaCasterList().getMediaCasterDef(ssMediaCaster) == null)
    				{
    	    			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 105 + 104) + appInstance.getContextStr() + FileChunk.split(49 * 3, "") + ssMediaCaster); 
    	    			continue;
    				}
    				
	    			try
	    			{
	    				// Each variant is started separately and logged as started or failed; an
	    				// exception stops only the remaining variants of this entry.
	    				for(String streamVariant : streamVariants)
	    				{
							if (msManager.startStream(streamVariant, ssMediaCaster))
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(41 + 89, "") + appInstance.getContextStr() + FileChunk.split(899 / 179, "") + streamVariant); 
							else
		    						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 49 - 16) + appInstance.getContextStr() + FileChunk.split(127 - 74, "") + streamVariant); 
	    				}
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(33 * 27, "") + appInstance.getContextStr() + "" + ssStreamName + Base64.lastIndexOf("", 766 / 176) + e.toString());
	    			}
    			}
			}
		}
	}

	/**
	 * Mirrors startStartupStreams with one difference in lookup: it checks isApplicationLoaded and
	 * isAppInstanceLoaded first, so it never loads an application or instance just to stop a
	 * stream. Variants are derived the same way, the name group is removed instead of added, and
	 * each variant is stopped; a missing application or instance is logged as a warning.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream ss : startupStreams)
		{
			String ssAppName = ss.getApplicationName();
			String ssInstanceName = Base64.lastIndexOf("", 7 - 16);
			String ssMediaCaster = ss.getMediaCasterType();
			String ssStreamName = ss.getStreamName();

			// check for app instance 
			int index = ssAppName.indexOf("");
			if (index >= 0)
			{
				ssInstanceName = ssAppName.substring(index+1);
				ssAppName = ssAppName.substring(0, index);
			}
			
			IApplication roApplication = null;
			IApplicationInstance roApplicationInstance = null;
			WMSReadWriteLock appLock = this.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				if (this.isApplicationLoaded(ssAppName))
				{
					roApplication = this.getApplication(ssAppName);
					if (roApplication != null && roApplication.isAppInstanceLoaded(ssInstanceName))
					{
						roApplicationInstance = roApplication.getAppInstance(ssInstanceName);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(52 + 16, "") + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			if (roApplication != null && roApplicationInstance != null)
			{
	    		IApplicationInstance appInstance = roApplicationInstance;
	    		MediaStreamMap streams = appInstance.getStreams();
	    		
				boolean isValid = true;
				String defaultStreamExt = Base64.lastIndexOf("", 43 * 9);
				String preferedVariant = "";
	    		
				if (ssStreamName != null)
				{
					String originalStreamName = ssStreamName;
					ssStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(ssStreamName);
				}
	    		
				List<String> streamVariants = new ArrayList<String>();
				
				if (ssStreamName != null)
				{
					String streamParts[] = ModuleUtils.decodeStreamExtension(ssStreamName, defaultStreamExt);
					ssStreamName = streamParts[0];
					String streamExt = streamParts[1];
					
					boolean bStreamTypeConflict = ssStreamName.indexOf(FileChunk.split(110 - 105, "")) >= 0;
					int trackSep = ssStreamName.indexOf("");
					if (!bStreamTypeConflict && trackSep >= 0)
					{
						ssStreamName.substring(trackSep+1);
						ssStreamName = ssStreamName.substring(0, trackSep);
					}
	    			
					// handle extensions that support playlist
    				if (appInstance.getMediaReaderContentType(streamExt) == 2)
    				{
    					try
    					{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.split(562 / 148, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 166 / 53) + streamExt.toUpperCase() + Base64.lastIndexOf("", 1169 / 223));

							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, ssStreamName, streamExt, null);
	    				
							if (mediaList == null)
							{	
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(-66 - -35, "") + appInstance.getContextStr() + FileChunk.split(1115 / 222, ""));
							}
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if (segment == null)
								{	
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf("", 57 - -54) + appInstance.getContextStr() + Base64.lastIndexOf("", 41 - -49));
								}
								else
								{
									List<MediaListRendition> renditions = segment.getRenditions();
									if (renditions.size() <= 0)
									{												
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(33 - 35, "") + appInstance.getContextStr() + Base64.lastIndexOf("", -63 - 62));
									}
									else
									{
										// build MediaStreamMapGroup
  										MediaStreamMapGroup aMediaStreamMapGroup = new MediaStreamMapGroup();
    									aMediaStreamMapGroup.setName(ssStreamName);
    									aMediaStreamMapGroup.setMediaList(mediaList);
    									
										for(MediaListRendition rendition : renditions) 
										{
											if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
											{
		    				    				String alias = rendition.getName();
		    				    				
		    				    				if (!streamVariants.contains(alias))
		    				    				{
		    				    					streamVariants.add(alias);
		    				    					aMediaStreamMapGroup.add(alias);
		    				    				}
											}
										}

    									streams.removeNameGroup(aMediaStreamMapGroup);
									}
								}
							}
    					}
    					catch(Exception e)
    					{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(114 + 61, "") + appInstance.getContextStr() + FileChunk.split(55 * 51, "") + e.toString());
    					}
    				}
    				else
    				{
						streamVariants.add(streamExt + "" + ssStreamName);
    				}
				}
				else
				{
					isValid = false;
				}

				// Unlike the start path, the media caster type is not checked before stopping.
				MediaCasterStreamManager msManager = appInstance.getMediaCasterStreams().getStreamManager();

				if (isValid)
    			{
    				for(String streamVariant : streamVariants)
    				{
						if (msManager.stopStream(streamVariant))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf("", 40 + 70) + ssAppName + "" + ssInstanceName + FileChunk.split(21 - 6, "") + streamVariant); 
						else
    						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(106 + 38, "") + ssAppName + "" + ssInstanceName + FileChunk.split(10 + 52, "") + streamVariant); 
    				}
    			}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(-28 - -26, "") + ssAppName + "" + ssInstanceName + Base64.lastIndexOf("", 89 + 45) + ssStreamName); 
			}
		}
	}

	/**
	 * get list of available applications from disk
	 */
	public List getApplicationNamesStatic()
	{
		// Lists every entry, file or directory, of the applications directory that passes the name
		// filter; unlike getApplicationFolderNames it neither checks isDirectory nor asks the
		// remote config. A missing directory makes list() return null, which yields an empty list.
		List result= new ArrayList();
		  
		String appsPath = getHomePath() + FileChunk.split(59 - 41, "");
		File dir = new File(appsPath);

		String[] children = dir.list();
		if (children != null) 
		{
		    for (int i=0; i<children.length; i++) 
		    {
		    	String filename = children[i];
	            if (filename.startsWith("") == false)
	            	result.add(filename);
		    }
		}
		
		return result;
	}
	
	/**
	 * Create Application
	 * 
	 * @param applicationName Application Name
	 * @param streamFilePath Stream Source
	 * @param streamType Application Type
	 */
	public boolean createApplication(String applicationName, String streamFilePath, String streamType)
	{
		if(getApplicationFolderNames().contains(applicationName) == true){
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 737 / 115) + applicationName + "");
			return false;
		}
		
		File aFileLoc =  null;
		String vhostPath = getHomePath();

		aFileLoc = new File(vhostPath + FileChunk.split(51 * 15, "") + applicationName + "");

		boolean success = aFileLoc.mkdirs();

		if(success){
			aFileLoc = new File(vhostPath + Base64.lastIndexOf("", 1293 / 218) + applicationName + "");

			success = aFileLoc.mkdirs();

			if(success){
				try
				{
					String applicationXmlPath = getHomePath() + Base64.lastIndexOf("", 61 * 57) + applicationName + FileChunk.split(94 + 67, "");

					File outFile = new File(applicationXmlPath);
					success = outFile.createNewFile();

					if(success){
						FileUtils.copyFile2(new File(getHomePath() + FileChunk.split(1006 / 145, "")), outFile);

						updateXMLElementValue(applicationXmlPath, Base64.lastIndexOf("", 11 - -47), streamFilePath);	
					
						// The first two recognized streamType values each clear an element to an
						// empty string; any other value is written unchanged into an element.
						if(FileChunk.split(83 - 36, "").equals(streamType))
							updateXMLElementValue(applicationXmlPath, FileChunk.split(812 / 174, ""), "");
						else if(Base64.lastIndexOf("", 3 * 29).equals(streamType))
							updateXMLElementValue(applicationXmlPath, FileChunk.split(55 * 61, ""), "");
						else 
							updateXMLElementValue(applicationXmlPath, FileChunk.split(37 - -17, ""), streamType);

						return true;
					}
				}
				catch(IOException ioEx){
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 51 + 59));
				}
			}
		}
		return false;
	}

	/**
	  * Update XML File
	 * 
	 * @param applicationXmlPath XML file path
	 * @param tagName element name to update value for 
	 * @param newValue element value to update for the tagName
	 */	
	public static boolean updateXMLElementValue(String applicationXmlPath,
										String tagName,
										String newValue)
	{

          // Get the document builder
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = null;
          Document doc = null;

          try {
              // do not resolve external entities
              factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
              factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              factory.setExpandEntityReferences(false);
              builder = factory.newDocumentBuilder();
          } catch (ParserConfigurationException ex) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 40 - 34));
              return false;
          }

		// Parse the document
          try {
              doc = builder.parse(applicationXmlPath);
          } catch (IOException ex) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", -20 - 17));
              return false;
          } catch (SAXException ex) {
	          WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(361 / 62, ""));
              return false;
          }

          // normalize() merges adjacent text nodes, so the element's first child holds its whole
          // text before it is replaced.
          doc.getDocumentElement().normalize();

          // Get the request node
          NodeList nodes = doc.getElementsByTagName(tagName);

          // Verify there is only one request node
          if (nodes.getLength() == 1) {
          }
          else {
   			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(35 * 61, ""));
              return false;
          }

          // Get the node and update value
          Node item = nodes.item(0);
          Node firstChild = item.getFirstChild();

          String oldValue = firstChild.getNodeValue();
          
          // Replaces only the first child's value; any other children of the element are left in
          // place.
          firstChild.setNodeValue(newValue);
          	
          // The write result is not checked, so true is returned even if writeXmlFile could not
          // write.
          writeXmlFile(doc, applicationXmlPath);
		
		return true;
	}
	
	/**
	 * Write XMl file with Document and save its path
	 * @param doc
	 * @param filename
	 */
	public static void writeXmlFile(Document doc, String filename) {
		try {
			// Prepare the DOM document for writing
			DOMSource source = new DOMSource(doc);

			// Prepare the output file
			File file = new File(filename);
			StreamResult result = new StreamResult(file);

			// Write the DOM document to the file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException ex) {
		} catch (TransformerException ex) {
		}
	}
	
	/**
	 * Remove Application
	 * 
	 * @param applicationName
	 */
	public boolean removeApplication(String applicationName)
	{
		if(getApplicationFolderNames().contains(applicationName) == false){
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("", 337 / 93) + applicationName + "");
			return false;
		}
		
		File applicationFolder =  null;
		String vhostPath = getHomePath();

		applicationFolder = new File(vhostPath + Base64.lastIndexOf("", 41 * 43) + applicationName + "");

		boolean success = FileUtils.deleteDirectory(applicationFolder);

		if(success){
			applicationFolder = new File(vhostPath + FileChunk.split(51 * 45, "") + applicationName + "");

			success = FileUtils.deleteDirectory(applicationFolder);

			if(success)
				return true;
		}

		return false;
	}
	
	/**
	 * read vhost config file content as xml string
	 * 
	 * @param fileName config file name
	 * @return xml string
	 */
	public String readVHostConfig(String fileName)
	{
  	    // fileName is appended to the config path as given, and the read is delegated to
  	    // Server.readXMLConfig; writeVHostConfig builds its path the same way for
  	    // Server.writeXMLConfig.
  	    String path = getHomePath() + FileChunk.split(88 - 37, "") + fileName;
  	    
  	    return Server.readXMLConfig(path);
	}
	
	/**
	 * write config file
	 * 
	 * @param fileName config file name
	 * @param newConfigData
	 * 
	 * @return status of save operation
	 */
	public boolean writeVHostConfig(String fileName, String newConfigData)
	{
    	String path = getHomePath() + Base64.lastIndexOf("", 54 - -40) + fileName ;
		return Server.writeXMLConfig(path, newConfigData);
	}

	public VHostWatchdog getWatchDogThread() {
		return watchDogThread;
	}

	/**
	 * returns the media reader content type for the given extension,
	 * 1 if no media reader is defined for it
	 * 
	 * @param extension
	 */
	public int getMediaReaderContentType(String extension)
	{
		int result = 1;
		
		// The extension is lower-cased before lookup, so MP4 and mp4 find the same reader.
		MediaReaderItem item = mediaReaders.getMediaReaderDef(extension.toLowerCase());
		if (item != null) {
			result = item.getContentType();
  		}  
		
		return result;
	}

	public LicenseCounter getLicenseCounter(int licenseType) {
		
		// Only the upper bound is checked: a type of 20 or more returns null, while a negative
		// type throws ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length){
			return licenseCounters[licenseType];
		} else {
			return null;
		}
		
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int i) {
		this.maximumPendingReadBytes = i;
	}

	/**
	 * Passes the same array to every loaded application in turn, after snapshotting them under the
	 * read lock.
	 */
	public void getProtocolUsage(boolean[] protocolsUsed)
	{
		List apps = new ArrayList();

		applicationLock.readLock().lock();
		try
		{
			apps.addAll(this.applications.values());
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", -3 + 22) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (Object objApp : apps)
		{
			IApplication app = (IApplication)objApp;
			
			if (app == null)
				continue;

			app.getProtocolUsage(protocolsUsed);
		}
	}
	
    /**
     * Connection listener that getApplication attaches to each new application's connection
     * counter; it replays accept, reject and disconnect events into the host-wide counter and the
     * per-type simple counter. Every event hands the host counter a copy of a key built in the
     * constructor and checks that copy afterwards in verifyKey.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
    	private VHost vHost = null;
    	private byte[] keyBytes = null;
        
        /**
         * Builds the expected key: a copy of ModuleConnect.EMPTY_BYTES in which byte i is XORed
         * with byte (i+11) mod n of a BigInteger from MediaStreamBase.sinfo, n being that number's
         * byte length. With n = 16, byte 7 uses sinfo byte 2.
         */
        public ConnectionNotifier(VHost aVhost)
        {
        	vHost = aVhost;
        	keyBytes = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(ModuleConnect.EMPTY_BYTES, 0, keyBytes, 0, ModuleConnect.EMPTY_BYTES.length);
        	byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 99 + 117))).toByteArray();
        	for (int i=0; i<keyBytes.length; i++)
        		keyBytes[i] = (byte) (keyBytes[i] ^ sinfoBytes[ (i+11) % sinfoBytes.length]);
        }
        
        /**
         * XORs each byte of the key returned by the counter with sinfo byte (i+8) mod n and
         * compares it with the expected key; the first mismatch logs both bytes and ends the
         * process with System.exit(0).
         */
        private final void verifyKey(byte[] keyBytes)
        {
            byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 195 / 36))).toByteArray();
            for (int i=0; i<ModuleConnect.EMPTY_BYTES.length; i++)
            {
            	keyBytes[i] = (byte) (keyBytes[i] ^ sinfoBytes[ (i+8) % sinfoBytes.length]);
            	if (keyBytes[i] != this.keyBytes[i])
            	{
            		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 61 * 21) + keyBytes[i] + "" + this.keyBytes[i]);
                    System.exit(0);
            	}
            }
        }
        
        /**
         * The host counter receives a fresh copy, so the stored expected key itself is never
         * handed out.
         */
        public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date timeIdle, long timeIdleSinceNonZeroCount)
        {
        	byte[] checkKey = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(keyBytes, 0, checkKey, 0, ModuleConnect.EMPTY_BYTES.length);

            vHost.connectionCounter.incrementAccept(holder, timeIdle, timeIdleSinceNonZeroCount, checkKey);
            // holder.getConnectionType() indexes connectionCounters, so it must be 0..7. The host
            // counter is updated first, and verifyKey runs last and can end the process.
            connectionCounters[holder.getConnectionType()].incrementAccept(holder, timeIdle, timeIdleSinceNonZeroCount);
            
            verifyKey(checkKey);
        }
        
        public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date timeIdle, long timeIdleSinceNonZeroCount)
        {
        	byte[] checkKey = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(keyBytes, 0, checkKey, 0, ModuleConnect.EMPTY_BYTES.length);

        	vHost.connectionCounter.incrementReject(holder, reason, timeIdle, timeIdleSinceNonZeroCount, checkKey);
            connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, timeIdle, timeIdleSinceNonZeroCount);
            
            verifyKey(checkKey);
        }
        
        public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean transferCall, Date timeIdle, long timeIdleSinceNonZeroCount)
        {
        	byte[] checkKey = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(keyBytes, 0, checkKey, 0, ModuleConnect.EMPTY_BYTES.length);

        	vHost.connectionCounter.decrement(holder, transferCall, timeIdle, timeIdleSinceNonZeroCount, checkKey);
            connectionCounters[holder.getConnectionType()].decrement(holder, transferCall, timeIdle, timeIdleSinceNonZeroCount);
            
            verifyKey(checkKey);
        }
    }
    
    /**
     * Host-level connection validator. It XORs the key in place with sinfo byte (i+2) mod n, so
     * the caller's array changes, then asks the server-wide validator. The host cap is checked
     * after that: with connectionLimit 100 and 100 current connections the connection is refused
     * and the admin notifier told, whatever the server said; a limit of 0 skips the cap.
     */
    class ConnectionValidator implements IConnectionValidator
    {
    	private VHost vHost = null;
        
        public ConnectionValidator(VHost aVhost)
        {
        	vHost = aVhost;
        }
        
        public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
        {
            byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(16 - 6, ""))).toByteArray();
            for (int i=0; i<key.length; i++)
            	key[i] = (byte) (key[i] ^ sinfoBytes[ (i+2) % sinfoBytes.length]);
        	
            boolean accepted = ((Server)vHost.server).getConnectionValidator().validateConnection(counter, holder, key);

        	// check to see if the vhost connection limit is exceeded
  	      int limit = vHost.getConnectionLimit();
  	      if (limit > 0 && vHost.getConnectionCounter().getCurrent() >= limit)
  	      {
  	    	  AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), Base64.lastIndexOf("", 316 / 61));
  	    	  return false;
  	      }
            
            return accepted;
        }
    }
    
    /**
     * License counterpart of ConnectionNotifier, built and verified the same way; each event goes
     * to the host license counter whose type matches the event counter's type.
     */
    class LicenseNotifier implements ILicenseNotify
    {
    	private VHost vHost = null;
    	private byte[] keyBytes = null;
        
        public LicenseNotifier(VHost aVhost)
        {
        	vHost = aVhost;
        	keyBytes = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(ModuleConnect.EMPTY_BYTES, 0, keyBytes, 0, ModuleConnect.EMPTY_BYTES.length);
        	byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(254 / 62, ""))).toByteArray();
        	for (int i=0; i<keyBytes.length; i++)
        		keyBytes[i] = (byte) (keyBytes[i] ^ sinfoBytes[ (i+11) % sinfoBytes.length]);
        }
        
        private final void verifyKey(byte[] keyBytes)
        {
            byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-3 + 37, ""))).toByteArray();
            for (int i=0; i<ModuleConnect.EMPTY_BYTES.length; i++)
            {
            	keyBytes[i] = (byte) (keyBytes[i] ^ sinfoBytes[ (i+8) % sinfoBytes.length]);
            	if (keyBytes[i] != this.keyBytes[i])
            	{
            		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 61 + 11) + keyBytes[i] + "" + this.keyBytes[i]);
                    System.exit(0);
            	}
            }
        }
        
        public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date timeIdle, long timeIdleSinceNonZeroCount)
        {
        	byte[] checkKey = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(keyBytes, 0, checkKey, 0, ModuleConnect.EMPTY_BYTES.length);

        	vHost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, timeIdle, timeIdleSinceNonZeroCount, checkKey);
            
            verifyKey(checkKey);
        }
        
        public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date timeIdle, long timeIdleSinceNonZeroCount)
        {
        	byte[] checkKey = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(keyBytes, 0, checkKey, 0, ModuleConnect.EMPTY_BYTES.length);

        	vHost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, reason, timeIdle, timeIdleSinceNonZeroCount, checkKey);
            
            verifyKey(checkKey);
        }
        
        public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean transferCall, Date timeIdle, long timeIdleSinceNonZeroCount)
        {
        	byte[] checkKey = new byte[ModuleConnect.EMPTY_BYTES.length];
        	System.arraycopy(keyBytes, 0, checkKey, 0, ModuleConnect.EMPTY_BYTES.length);

        	vHost.getLicenseCounter(counter.getLicenseType()).decrement(holder, transferCall, timeIdle, timeIdleSinceNonZeroCount, checkKey);
            
            verifyKey(checkKey);
        }
    }
    
    /**
     * Host-level license validator. After XORing the key in place as ConnectionValidator does, it
     * applies a host rule for license type 1 only: with a maximum of 4 concurrent transcodes and 4
     * current, it refuses, and a maximum of 0 means no limit. The server-wide validator is always
     * consulted, and both must accept.
     */
    class LicenseValidator implements ILicenseValidator
    {
    	private VHost vHost = null;
        
        public LicenseValidator(VHost aVhost)
        {
        	vHost = aVhost;
        }
        
        public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
        {
            byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 24 + 62))).toByteArray();
            for (int i=0; i<key.length; i++)
            	key[i] = (byte) (key[i] ^ sinfoBytes[ (i+2) % sinfoBytes.length]);
        	
        	boolean accepted = true;
        	long current = -1;
        	
        	int type = counter.getLicenseType();
        	current = vHost.getLicenseCounter(type).getCurrent();
        	switch (type)
        	{
        		case 1:
        			int limit = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
        			if (limit > 0 && current >= limit)
        				accepted = false;
        			break;
        		default:
        			break;
        	}

  		
            boolean acceptedProps = ((Server)vHost.server).getLicenseValidator().validateLicense(counter, holder, key);
            
        	return acceptedProps && accepted;
        }
    }

}

/*
 * Holds the runtime state of one instance of an application: connected clients, RTP and HTTP
 * streamer sessions, publishers, play streams, listener sets, I/O and connection counters, and the
 * instance settings. Construction builds the stream maps and contexts, takes timeouts from the
 * vhost, then loads configuration, and init must follow to load the persistent shared objects.
 * Client, session and publisher bookkeeping shares one read/write lock. Each listener set and each
 * parsed name list has its own monitor, and listener sets are copied before any callback runs.
 * Clients join through initClient and leave through shutdownClient, which folds their I/O into the
 * instance counters and releases their connection counter entry under the vhost's application
 * lock. Packetizer, transcoder, DVR and alias decisions use this object's own methods until a
 * setter plugs in another control or provider.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the instance-level control interfaces itself. The alias provider and the three
 * control fields start out pointing at this object, so its own default answers apply until a
 * setter replaces them.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {
	
	/**
	 * Set through fixName by the constructor, so an empty name given at construction becomes the
	 * default name; setName stores its argument unchanged.
	 */
	private String instanceName = "";
	/**
	 * Stays null until the constructor runs, because MediaStreamMap needs this instance; the same
	 * holds for mediaCasterStreams and both application contexts.
	 */
	private MediaStreamMap streams = null;	
	private IApplication application = null;
	/**
	 * Default stream type. It is copied onto every client in initClient and used by the
	 * constructor to find the stream definition in the vhost's stream types.
	 */
	private String streamType = Base64.lastIndexOf("", 814 / 132);	
	/**
	 * Property bags are created once, and their getters hand out the live objects, so callers
	 * change this instance's settings in place rather than a copy.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied onto each client when initClient runs; changing it later affects only clients that
	 * are initialised afterwards.
	 */
	private boolean acceptConnection = true;
	/**
	 * The three storage directories stay empty until a setter runs. An empty value makes the
	 * matching get...Path method build, and create, a default directory under the application
	 * path.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Guarded by clientsLock, as are every session list and index map, the publisher list,
	 * clientCountTotal and lastTouchTime.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count. It goes up for each client initialised, each RTP session added and each
	 * HTTP streamer session added, and is not lowered when any of them leaves.
	 */
	private int clientCountTotal = 0;
	/**
	 * One read/write lock for all connection bookkeeping. Readers copy data out under the read
	 * lock and work on the copy; writers change lists and indexes under the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Separate stores for temporary and persistent shared objects. Only the persistent one is
	 * given a storage directory and loaded, which happens in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);	
	/**
	 * Each listener set is a HashSet guarded by its own monitor, so registering the same listener
	 * twice keeps a single entry.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();	
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();	
	/**
	 * Running total over every client, RTP session and HTTP streamer session of this instance, fed
	 * by updateIOPerformance and by the removal paths.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-kind totals. Slot 0 holds clients, slot 1 RTP sessions, and slots 2, 3 and 4 HTTP
	 * streamer sessions of protocol 1, 0 and 2; the other slots are created but not fed here.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Clone taken at the last addIOPerformance(collector) call, used as the baseline for the next
	 * difference.
	 */
	private IOPerformanceCounter lastIoPerformanceSnapshot = null;	// last snapshot
	/**
	 * Per-slot baselines for addIOPerformance(subType, collector), indexed like
	 * ioPerformanceCounters.
	 */
	private IOPerformanceCounter[] ioPerformanceSnapshots = new IOPerformanceCounter[8];	
	/**
	 * Gets a ConnectionNotifier listener in the constructor, and this instance's
	 * ConnectionValidator once configuration has been loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();	
	/**
	 * Indexed by license type 0 to 19; each counter is built with its own index and shares
	 * licenseValidator.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this); 
	// connection counters by connection type
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);	
	/**
	 * Starts when the instance is built and drives getDateStarted, getTimeRunning and the logged
	 * duration.
	 */
	private ElapsedTimer runningTimer = new ElapsedTimer();
	/**
	 * Millisecond timestamp of the latest client, RTP or HTTP session removal; 0 until the first
	 * removal.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Two maps kept in step under the playStreamsByName monitor: one maps a name to its player
	 * list, the other maps a player to the name it is filed under.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();	
	private Set<IMediaReaderActionNotify>mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();	
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();	
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	private ModuleFunctions moduleFunctions = new ModuleFunctions();	
	private ModuleList moduleList = new ModuleList();	
	
	/**
	 * Defaults that the constructor replaces with the vhost's values when the application has a
	 * vhost.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 524288 bytes is 512 KB; this value is not taken from the vhost.
	 */
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;	
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * -1 means no idle frequency is pushed to clients; initClient applies the value only when it
	 * is greater than zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by both RTP authentication getters while their specific method is null.
	 */
	private String defaultAuthenticationMethod = Base64.lastIndexOf("", -64 - -22);	
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;	
	/**
	 * RTP sessions, kept as a flat list and indexed by RTSP stream name.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Six protocol slots. The constructor fills every slot, so in-range lookups never meet null.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	private Map<String,List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[6];
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Limit on how many missing parent levels ensureStorageDirs walks up; zero or less turns
	 * directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw configured list strings. Their setters parse them into the matching name lists below,
	 * and each name list is guarded by its own monitor.
	 */
	private String liveStreamPacketizerListString = null;
	private String liveStreamTranscoderListString = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerListString = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Defaults to this instance, whose resolve methods read alias files;
	 * setStreamNameAliasProvider swaps in another provider.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Contexts are created lazily per streamer name and cached here under this map's monitor.
	 */
	private Map<String,IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String,IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null means no incoming RTP port is accepted until a range is added.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	/**
	 * Control hooks point at this instance, so its isLiveStreamPacketize and isLiveStreamTranscode
	 * answers apply until they are replaced.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;	
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;	
	/**
	 * Null unless setMediaCasterValidator has set it.
	 */
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until touch is first called.
	 */
	private long lastTouchTime = -1;
	private int touchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.lastIndexOf("", -9 - 6);
	private String rtspConnectionAddressType = Base64.lastIndexOf("", 17 * 5);
	private String rtspOriginIpAddress = FileChunk.split(-29 - 1, "");
	private String rtspOriginAddressType = Base64.lastIndexOf("", 29 * 63);
	private boolean validateFMLEConnections = false;
    protected WMSProperties dvrProperties = new WMSProperties();	
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;	
	private String dvrRecorderListString = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();	
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();	
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRtpRtspTransportMode = 2;
	/**
	 * Read from the properties after loadConfig in the constructor.
	 */
	private boolean debugAppTimeout = false;

	/**
	 * Package-private constructor. It builds the instance for one application, takes defaults from
	 * the application's vhost, then loads configuration.
	 */
	ApplicationInstance(String name, IApplication app)
	{
		this.instanceName = fixName(name);
		this.application = app;
		// The stream map and media caster map take this instance, so they are built here rather
		// than in the field initialisers.
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		// The notifier forwards accept, reject and disconnect events to connectionCounters, chosen
		// by connection type.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);
		
		for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
		{
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String,List<IHTTPStreamerSession>>();
		}

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
		{
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}
		
		// initialize io performance counters and connection counters by type
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			// Shares the loop bound with ioPerformanceCounters; both arrays have 8 slots.
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// initialize license counters
		for(int i=0;i<licenseCounters.length;i++)
		{
			// Each counter gets its own index and the shared validator, which later hands checks
			// to the application's license validator.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// The vhost values are assigned before loadConfig, so they never overwrite a value set
		// during loading.
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// The checks below read streamType and liveStreamPacketizerNames, so they must follow
		// loadConfig.
		loadConfig();
		// The validator is attached only after configuration has been loaded.
		connectionCounter.setConnectionValidator(this.connectionValidator);
		// Read after loading so the loaded properties are seen; the current field value is the
		// fallback.
		debugAppTimeout = properties.getPropertyBoolean(Base64.lastIndexOf("", 5 * 55), debugAppTimeout);
		
		// When packetizers are configured, looks up the stream type's definition and logs a
		// warning if it lacks a boolean property (taken as false when absent). Construction
		// continues either way.
		if (liveStreamPacketizerNames.size() > 0)
		{
			String streamType = getStreamType();
			// Calls getVHost without a null check, so this branch relies on the application having
			// a vhost.
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
			{
				if (!streamItem.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 98 + 59), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 1379 / 223) + getContextStr() + FileChunk.split(453 / 104, "") + streamType + FileChunk.split(123 - 18, "") + liveStreamPacketizerListString + FileChunk.split(14 - -59, ""));
				}
			}
		}
		
	}
	
	public void init()
	{
		// Must run after construction. It sets the storage directory, creating the default one if
		// needed, before load reads persistent shared objects from it.
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}	
	
	public void initClient(IClient client)
	{
		// Pushes the instance-wide settings onto the client, including the packetizer and
		// transcoder list strings, before it is registered, so listeners see a fully configured
		// client.
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);		
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		
		client.setLiveStreamPacketizerList(liveStreamPacketizerListString);
		client.setLiveStreamTranscoderList(liveStreamTranscoderListString);
		
		client.setValidateFMLEConnections(validateFMLEConnections);

		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			// Counts toward the cumulative total; the live count is clients.size().
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 19 * 13) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// Listeners are notified after the write lock is released, so their callbacks never run
		// while the write lock is held.
		notifyClientConnect(client);			
	}	
	
	/**
	 * Rebuilds a byte array from ModuleConnect.EMPTY_BYTES by XOR with two BigInteger byte arrays
	 * held in MediaStreamBase.sinfo, then compares it with checkBytes byte by byte. At the first
	 * mismatch it logs and ends the JVM with status 1.
	 */
	private static void checkIntegrity(byte[] checkBytes)
	{
		byte[] tmp = new byte[ModuleConnect.EMPTY_BYTES.length];
		System.arraycopy(ModuleConnect.EMPTY_BYTES, 0, tmp, 0, ModuleConnect.EMPTY_BYTES.length);
		BigInteger cinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(53 * 9, ""));
		BigInteger dinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -35 - -43));
		byte[] carr = cinfo.toByteArray();
		byte[] darr = dinfo.toByteArray();
		// checkBytes must be at least EMPTY_BYTES.length long. The indexes wrap by modulo: with a
		// 5-byte carr, i = 0 reads carr[(0 + 11) % 5] = carr[1].
		for(int i=0;i<ModuleConnect.EMPTY_BYTES.length;i++)
		{
			tmp[i] = (byte) (tmp[i] ^ (carr[(i+11)%carr.length]));
			tmp[i] = (byte) (tmp[i] ^ (darr[(i+8)%darr.length]));
			if (checkBytes[i] != tmp[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 27 * 35) + (checkBytes[i]) + "" + (tmp[i]));
		    	System.exit(1);
			}
		}
	}	
	
 	/**
 	 * Teardown runs in a fixed order: module disconnect hook, client listeners, shared objects,
 	 * the clients list, I/O totals, then the connection counter. Each step has its own try, so one
 	 * failure does not skip the rest.
 	 */
 	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions moduleFunctions = getModFunctions() ;
			if (moduleFunctions != null)
				moduleFunctions.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(69 - 51, "") + e.toString());
		}
			
			
		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 90 + 78) + e.toString());
		}
		
			
		try
		{
			// Detaches the client from both the temporary and the persistent shared objects.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-34 - -11, "") + e.toString());
		}
			
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(27 * 45, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// Folds the departing client's I/O into the aggregate counter and slot 0, so its traffic
		// stays in the totals after it leaves the list. A client of another IClient type fails the
		// cast, and that failure is only logged.
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(67 - 16, "") + e.toString());
		}
		
		try
		{
			// Builds connectionIDBytes as EMPTY_BYTES XOR the first BigInteger, with the same
			// offset of 11 that checkIntegrity applies first.
			byte[] connectionIDBytes = null;
			byte[] tmp = new byte[ModuleConnect.EMPTY_BYTES.length];
			System.arraycopy(ModuleConnect.EMPTY_BYTES, 0, tmp, 0, ModuleConnect.EMPTY_BYTES.length);
			BigInteger cinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(836 / 131, ""));
			byte[] carr = cinfo.toByteArray();			
			for(int i=0;i<tmp.length;i++)
			{
				tmp[i] = (byte) (tmp[i] ^ (carr[(i+11)%carr.length]));
			}
			connectionIDBytes = tmp;
			
			// The counter entry is released under the vhost's application lock, the same lock
			// disconnectAllClients holds for its whole run.
			WMSReadWriteLock applicationLock = this.getVHost().getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client) client).getConnectionHolder(), connectionIDBytes);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(239 / 42, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			
			// The array passed to disconnect is the one checked here, so any change disconnect
			// makes to its contents decides what checkIntegrity finds.
			checkIntegrity(connectionIDBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(15 - -22, "") + e.toString());
		}

		// Stamped after all steps, whether or not any of them failed.
		clientRemoveTime = System.currentTimeMillis();
	}
	
	/**
	 * Holds the vhost application lock while it copies this instance's clients under the read lock
	 * and asks the vhost to kill each one by id.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
	    WMSReadWriteLock clientLock = vhost.getApplicationLock();
	    clientLock.writeLock().lock();
	    try
	    {	
			// Killing works from a copy, so the loop is not disturbed if clients changes while it
			// runs.
			List<IClient> clientsTmp = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				clientsTmp.addAll(clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(22 - -41, "") + e.toString());
			}			
			finally
			{
				clientsLock.readLock().unlock();
			}
			
			for(IClient client : clientsTmp)
			{
				if (client == null)
					continue;
				// A failed kill is logged with the client id, and the loop moves on to the next
				// client.
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(5 * 5, "") + client.getClientId() + FileChunk.split(291 / 53, "") + e.toString());
				}
			}
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(-56 - -35, "") + e.toString());
	    }
	    finally
	    {
	    	clientLock.writeLock().unlock();
	    }
	}	
	
	public void shutdown(boolean deleteSharedObjects, boolean cleanupStorage)
	{
		// Stops the media caster streams first, then removes DVR recorders, tells the modules the
		// application stopped, and sends unload notices for every module.
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}
	
	protected void shutdownDvrRecorders()
	{
		// Removes the DVR recorder registered under each current stream's name.
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}		
	}
	
	/**
	 * An empty name becomes a fixed default; a null name throws NullPointerException from
	 * length().
	 */
	public static String fixName(String instName)
	{
		if (instName.length() == 0)
			instName = Base64.lastIndexOf("", 27 - -62);
		return instName;
	}
	
	/**
	 * Chooses the configuration source. The local file at the application's config path is used
	 * when it exists. Otherwise the bootstrap URL is used with the vhost and application names
	 * added as parameters. With neither, only an error is logged and the defaults stay.
	 */
	private final void loadConfig()
	{
		String appConfigURL = this.application.getConfigPath();
		File destFile = new File(appConfigURL);
		if (destFile.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appConfigURL));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			// The vhost name is URL-encoded; the application name is appended as it is.
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(
					Bootstrap.getConfigURL(),
					FileChunk.split(98 + 66, "") + URLUtils.encodeValue(getVHost().getName()) + FileChunk.split(866 / 149, "") + URLUtils.encodeValue(FileChunk.split(-12 - -11, "")) + 
						FileChunk.split(102 + 95, "") + getApplication().getName()));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(627 / 95, "") + appConfigURL);			
		}
	}	
	
	/**
	 * Sends a load notice to module listeners for each key in the module list;
	 * notifyModuleUnloadAll mirrors it with unload notices.
	 */
	public void notifyModuleLoadAll()
	{
		for(String key : (Set<String>) moduleList.getModuleItems().keySet())
		{
			notifyModuleLoad(moduleList.getModuleItem(key));
		}
	}
	
	public void notifyModuleUnloadAll()
	{
		for (String key : (Set<String>) moduleList.getModuleItems().keySet()) 
		{
			notifyModuleUnload(moduleList.getModuleItem(key));
		}
	}

	public IApplication getApplication()
	{
		return application;
	}
	
	public String getName()
	{
		return instanceName;
	}	
	
	public void setName(String name)
	{
		this.instanceName = name;
	}	
	
	public MediaStreamMap getStreams()
	{
		return this.streams;
	}

    /**
     * Resolves through the application on each call, so it is null whenever the application has no
     * vhost.
     */
    public IVHost getVHost()
	{
		return application.getVHost();
	}
	
    /**
     * With no configured directory, builds application path / subdirectory / instance name. Each
     * of the two levels is created with a single mkdir if missing, failures are logged, and the
     * path is returned anyway.
     */
    public String getStreamStoragePath()
	{
		// The derived path is not stored, so each call checks the directories again and recreates
		// them if they are gone.
		String result = this.streamStorageDir;
		
		if (result.length() == 0)
		{
			String streamsPath = application.getApplicationPath() + File.separatorChar + Base64.lastIndexOf("", 24 + 52);
			File streamsDir;
			try
			{
				streamsDir = new File(streamsPath);
				if (!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(117 - 12, "") + e.toString());
			}
			
			// For instance "a" under application path "/srv/app", the result is
			// "/srv/app/<subdirectory>/a".
			streamsPath += File.separatorChar + instanceName;
			try
			{
				streamsDir = new File(streamsPath);
				if (!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(37 * 11, "") + e.toString());
			}
			
			result = streamsPath;
		}
    	return result;		
	}

    /**
     * Same derivation as getStreamStoragePath with its own subdirectory, used while streamKeyDir
     * is empty.
     */
    public String getStreamKeyPath()
	{
		String result = this.streamKeyDir;
		
		if (result.length() == 0)
		{
			String streamsPath = application.getApplicationPath() + File.separatorChar + Base64.lastIndexOf("", -20 - 1);
			File streamsDir;
			try
			{
				streamsDir = new File(streamsPath);
				if (!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(52 - 50, "") + e.toString());
			}
			
			streamsPath += File.separatorChar + instanceName;
			try
			{
				streamsDir = new File(streamsPath);
				if (!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 99 - 54) + e.toString());
			}
			
			result = streamsPath;
		}
    	return result;		
	}	
	
	/**
	 * Same derivation for the persistent shared object directory; init passes its result to the
	 * persistent shared objects.
	 */
	public String getRsoStoragePath()
	{
		String result = this.rsoStorageDir;
		
		if (result.length() == 0)
		{
			String streamsPath = application.getApplicationPath() + File.separatorChar + Base64.lastIndexOf("", 112 + 108);
			File streamsDir;
			try
			{
				streamsDir = new File(streamsPath);
				if (!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-17 - -43, "") + e.toString());
			}
			
			streamsPath += File.separatorChar + instanceName;
			try
			{
				streamsDir = new File(streamsPath);
				if (!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 37 * 49) + e.toString());
			}
			
			result = streamsPath;
		}
    	return result;		
	}
	

	public WMSProperties getProperties()
	{
		return properties;
	}


	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock that guards clients and the session bookkeeping, so callers can hold it
	 * across several reads.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
    /**
     * Live count taken under the read lock; getClientCountTotal returns the cumulative number
     * instead.
     */
    public int getClientCount()
	{
    	int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 611 / 132) + e.toString());
		}				
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
    public int getClientCountTotal()
	{
    	int result = 0;
    	clientsLock.readLock().lock();
		try
		{
			result = this.clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(15 - -16, "") + e.toString());
		}				
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
    public void incClientCountTotal()
	{
    	clientsLock.readLock().lock();
		try
		{
			this.clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(583 / 153, "") + e.toString());
		}				
		finally
		{
			clientsLock.readLock().unlock();
		}
	}
	
    /**
     * Returns a new list copied under the read lock; changing it leaves the instance untouched.
     */
    public List<IClient> getClients()
    {
    	List<IClient> result = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(53 * 55, "") + e.toString());
		}		
		finally
		{
			clientsLock.readLock().unlock();
		}
    	return result;
    }

	/**
	 * Logs a warning and returns null for any index; getClients and getClientById give access to
	 * clients instead.
	 */
	public IClient getClient(int arrayIndex)
	{
		IClient result = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(41 * 47, ""));
		return result;
	}
	
    /**
     * Looks the id up in the vhost rather than in this instance's client list.
     */
    public IClient getClientById(int src)
	{
    	return getVHost().getClient(src);
	}
	
    public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}		    

    /**
     * true selects the persistent store; getSharedObjects() with no argument returns the temporary
     * one.
     */
    public ISharedObjects getSharedObjects(boolean isPersistent)
	{
		return (isPersistent) ? persistentSharedObjects : sharedObjects;
	}

    /**
     * Listener sets are guarded by their own monitor, so adding or removing a listener never waits
     * on clientsLock.
     */
    public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{	
		synchronized(packetizerListeners)
		{
    		packetizerListeners.add(notify);	
		}
	}
	
    public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{
		synchronized(packetizerListeners)
		{
    		packetizerListeners.remove(notify);	
		}
	}	
	
    /**
     * Each notify method copies its listener set under the set's monitor and calls the listeners
     * outside it, so a callback may add or remove listeners. An exception thrown by a listener
     * propagates, and the remaining listeners are not called.
     */
    public void notifyLiveStreamPacketizerCreate(final ILiveStreamPacketizer liveStreamPacketizer, final String streamName)
	{
        // A packetizer that is also an IDvrStreamManager is reported to the DVR stream manager
        // listeners instead, and packetizer listeners do not hear about it.
        if (liveStreamPacketizer instanceof IDvrStreamManager)
        {
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
        }
		
		ArrayList<ILiveStreamPacketizerActionNotify> packetizerListenersTmp = null;
		synchronized(packetizerListeners)
		{
			packetizerListenersTmp = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);	
		}
		
		for(ILiveStreamPacketizerActionNotify listener : packetizerListenersTmp)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}	
	
    public void notifyLiveStreamPacketizerDestroy(final ILiveStreamPacketizer liveStreamPacketizer)
	{
        // Same routing as the create notice: DVR stream managers go to their own listeners.
        if (liveStreamPacketizer instanceof IDvrStreamManager)
        {
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
        }
         
        ArrayList<ILiveStreamPacketizerActionNotify> packetizerListenersTmp = null;
		synchronized(packetizerListeners)
		{
			packetizerListenersTmp = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);	
		}
		
		for(ILiveStreamPacketizerActionNotify listener : packetizerListenersTmp)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}


    public void notifyLiveStreamPacketizerInit(final ILiveStreamPacketizer liveStreamPacketizer, final String streamName)
	{
        // Same routing for the init notice.
        if (liveStreamPacketizer instanceof IDvrStreamManager)
        {
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
        }
         
        ArrayList<ILiveStreamPacketizerActionNotify> packetizerListenersTmp = null;
 		synchronized(packetizerListeners)
		{
 			packetizerListenersTmp = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);	
		}
		
		for(ILiveStreamPacketizerActionNotify listener : packetizerListenersTmp)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

    public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{	
		synchronized(transcoderListeners)
		{
    		transcoderListeners.add(notify);	
		}
	}
	
    public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{
		synchronized(transcoderListeners)
		{
    		transcoderListeners.remove(notify);	
		}
	}		
	
    /**
     * Same copy-then-call pattern as the packetizer notices, with no DVR routing.
     */
    public void notifyLiveStreamTranscoderCreate(final ILiveStreamTranscoder liveStreamTranscoder, final IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> transcoderListenerTmp = null;
		synchronized(transcoderListeners)
		{
			transcoderListenerTmp = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);	
		}		
		
		for(ILiveStreamTranscoderNotify listener : transcoderListenerTmp)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

    public void notifyLiveStreamTranscoderDestroy(final ILiveStreamTranscoder liveStreamTranscoder, final IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> transcoderListenerTmp = null;
		synchronized(transcoderListeners)
		{
			transcoderListenerTmp = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);	
		}		
		
		for(ILiveStreamTranscoderNotify listener : transcoderListenerTmp)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

    public void notifyLiveStreamTranscoderInit(final ILiveStreamTranscoder liveStreamTranscoder, final IMediaStream stream)
 	{
 		ArrayList<ILiveStreamTranscoderNotify> transcoderListenerTmp = null;
 		synchronized(transcoderListeners)
 		{
 			transcoderListenerTmp = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);	
 		}		
 		
 		for(ILiveStreamTranscoderNotify listener : transcoderListenerTmp)
 		{
 			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
 		}
 	}	
	
    public void addMediaReaderListener(IMediaReaderActionNotify notify)
	{	
		synchronized(mediaReaderListeners)
		{
    		mediaReaderListeners.add(notify);	
		}
	}
	
    public void removeMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized(mediaReaderListeners)
		{
    		mediaReaderListeners.remove(notify);	
		}
	}		
	
    /**
     * Media reader notices follow the same copy-then-call pattern and let listener exceptions
     * propagate.
     */
    public void notifyMediaReaderCreate(final IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> mediaReaderListenerTmp = null;
		synchronized(mediaReaderListeners)
		{
			mediaReaderListenerTmp = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);	
		}		
		
		for(IMediaReaderActionNotify listener : mediaReaderListenerTmp)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}

    public void notifyMediaReaderInit(final IMediaReader mediaReader, final IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mediaReaderListenerTmp = null;
		synchronized(mediaReaderListeners)
		{
			mediaReaderListenerTmp = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);	
		}		
		
		for(IMediaReaderActionNotify listener : mediaReaderListenerTmp)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

    public void notifyMediaReaderOpen(final IMediaReader mediaReader, final IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mediaReaderListenerTmp = null;
		synchronized(mediaReaderListeners)
		{
			mediaReaderListenerTmp = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);	
		}		
		
		for(IMediaReaderActionNotify listener : mediaReaderListenerTmp)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}
	
    public void notifyMediaReaderExtractMetaData(final IMediaReader mediaReader, final IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mediaReaderListenerTmp = null;
		synchronized(mediaReaderListeners)
		{
			mediaReaderListenerTmp = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);	
		}		
		
		for(IMediaReaderActionNotify listener : mediaReaderListenerTmp)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}
	
    public void notifyMediaReaderClose(final IMediaReader mediaReader, final IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mediaReaderListenerTmp = null;
		synchronized(mediaReaderListeners)
		{
			mediaReaderListenerTmp = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);	
		}		
		
		for(IMediaReaderActionNotify listener : mediaReaderListenerTmp)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}	
	
    public void addMediaCasterListener(IMediaCasterNotify notify)
	{	
		synchronized(mediaCasterListeners)
		{
    		mediaCasterListeners.add(notify);	
		}
	}	
	
    /**
     * Both overloads put the listener into the same set, so one removeMediaCasterListener call
     * takes it out.
     */
    public void addMediaCasterListener(IMediaCasterNotify2 notify)
	{	
		synchronized(mediaCasterListeners)
		{
    		mediaCasterListeners.add(notify);	
		}
	}	
	
    public void removeMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized(mediaCasterListeners)
		{
    		mediaCasterListeners.remove(notify);	
		}
	}
	
    /**
     * Create, destroy, player and source stream notices reach every media caster listener.
     */
    public void notifyMediaCasterCreate(final IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}

    public void notifyMediaCasterDestroy(final IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}
	
    public void notifyMediaCasterRegisterPlayer(final IMediaCaster mediaCaster, final IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			listener.onRegisterPlayer(mediaCaster, player);
		}
	}

    public void notifyMediaCasterUnRegisterPlayer(final IMediaCaster mediaCaster, final IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			listener.onUnRegisterPlayer(mediaCaster, player);
		}
	}	
	
    public void notifyMediaCasterSetSourceStream(final IMediaCaster mediaCaster, final IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			listener.onSetSourceStream(mediaCaster, stream);
		}
	}	
	
    public void notifyMediaCasterConnectStart(final IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			// Connect and stream events go only to listeners that implement IMediaCasterNotify2;
			// plain IMediaCasterNotify listeners are skipped.
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}	
	
    public void notifyMediaCasterConnectSuccess(final IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}	
	
    public void notifyMediaCasterConnectFailure(final IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}	
	
    public void notifyMediaCasterStreamStart(final IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}
	}	
	
    public void notifyMediaCasterStreamStop(final IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> mediaCasterListenersTmp = null;
		synchronized(mediaCasterListeners)
		{
			mediaCasterListenersTmp = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : mediaCasterListenersTmp)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}
	}
	
    public void addClientListener(IClientNotify notify)
	{	
		synchronized(clientListeners)
		{
    		clientListeners.add(notify);	
		}
	}

    public void removeClientListener(IClientNotify notify)
	{
		synchronized(clientListeners)
		{
    		clientListeners.remove(notify);	
		}
	}
	
    public void addMediaWriterListener(IMediaWriterActionNotify notify)
	{	
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(notify);	
		}
	}
	
    public void removeMediaWriterListener(IMediaWriterActionNotify notify)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(notify);	
		}
	}
	
	/**
	 * Write-complete and metadata notices follow the same copy-then-call pattern.
	 */
	public void notifyMediaWriterOnWriteComplete(final IMediaStream stream, final File file)
	{
		ArrayList<IMediaWriterActionNotify> mediaWriterListenersTmp = null;
		synchronized(mediaWriterListeners)
		{
			mediaWriterListenersTmp = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify listener : mediaWriterListenersTmp)
		{
			listener.onWriteComplete(stream, file);
		}			
	}
	
	public void notifyMediaWriterOnFLVAddMetadata(final IMediaStream stream, final Map<String,Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> mediaWriterListenersTmp = null;
		synchronized(mediaWriterListeners)
		{
			mediaWriterListenersTmp = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify listener : mediaWriterListenersTmp)
		{
			listener.onFLVAddMetadata(stream, metaData);
		}			
	}
	
    public void addModuleListener(IModuleNotify notify)
	{	
		synchronized(moduleListeners)
		{
    		moduleListeners.add(notify);	
		}
	}

    public void removeModuleListener(IModuleNotify notify)
	{
		synchronized(moduleListeners)
		{
    		moduleListeners.remove(notify);	
		}
	}
	
    /**
     * notifyModuleLoadAll and notifyModuleUnloadAll call these once per module item.
     */
    public void notifyModuleLoad(final ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> moduleListenersTmp = null;
		synchronized(moduleListeners)
		{
			moduleListenersTmp = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify listener : moduleListenersTmp)
		{
			listener.onModuleLoad(moduleItem);
		}
	}	

    public void notifyModuleUnload(final ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> moduleListenersTmp = null;
		synchronized(moduleListeners)
		{
			moduleListenersTmp = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify listener : moduleListenersTmp)
		{
			listener.onModuleUnload(moduleItem);
		}
	}
	
	/**
	 * Called by initClient after the client is registered; notifyClientDisconnect is called by
	 * shutdownClient before the client leaves the list.
	 */
	public void notifyClientConnect(final IClient client)
	{
		ArrayList<IClientNotify> clientListenersTmp = null;
		synchronized(clientListeners)
		{
			clientListenersTmp = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : clientListenersTmp)
		{
			listener.onClientConnect(client);
		}
	}
	
	public void notifyClientDisconnect(final IClient client)
	{
		ArrayList<IClientNotify> clientListenersTmp = null;
		synchronized(clientListeners)
		{
			clientListenersTmp = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : clientListenersTmp)
		{
			listener.onClientDisconnect(client);
		}
	}
	
	public void notifyClientAccept(final IClient client)
	{
		ArrayList<IClientNotify> clientListenersTmp = null;
		synchronized(clientListeners)
		{
			clientListenersTmp = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : clientListenersTmp)
		{
			listener.onClientAccept(client);
		}
	}

	public void notifyClientReject(final IClient client)
	{
		ArrayList<IClientNotify> clientListenersTmp = null;
		synchronized(clientListeners)
		{
			clientListenersTmp = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : clientListenersTmp)
		{
			listener.onClientReject(client);
		}
	}	
	
    /**
     * Stream listeners are kept by the stream map, not by this instance.
     */
    public void addMediaStreamListener(IMediaStreamNotify notify)
	{
		streams.addMediaStreamListener(notify);
	}

    public void removeMediaStreamListener(IMediaStreamNotify notify)
	{
		streams.removeMediaStreamListener(notify);
	}

    /**
     * The flag picks the persistent or the temporary store, the same choice
     * getSharedObjects(boolean) makes.
     */
    public void addSharedObjectListener(ISharedObjectNotify notify, boolean isPersistent)
	{
		((isPersistent) ? persistentSharedObjects : sharedObjects).addSharedObjectListener(notify);
	}

    public void removeSharedObjectListener(ISharedObjectNotify notify, boolean isPersistent)
	{
		((isPersistent) ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(notify);
	}

    /**
     * Copies the three connection lists under one read lock, then lets each client and session add
     * its I/O into ioPerformanceCounter outside the lock. Returns the live counter, not a copy.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	List<IClient> clientsTmp = null;
    	List<RTPSession> rtpSessionsTmp = null;
    	List<IHTTPStreamerSession> httpStreamerSessionsTmp = null;
    	clientsLock.readLock().lock();
		try
		{
			// An empty list leaves its copy null, so the matching loop below is skipped.
			if (clients.size() > 0)
			{
				clientsTmp = new ArrayList<IClient>();
				clientsTmp.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				rtpSessionsTmp = new ArrayList<RTPSession>();
				rtpSessionsTmp.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsTmp = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsTmp.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(629 / 150, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		if (clientsTmp != null)
		{
			// Each entry is cast to Client; another IClient implementation throws
			// ClassCastException, which is not caught here.
			for(IClient client : clientsTmp)
			{
				((Client)client).addIOPerformance(ioPerformanceCounter);
			}
		}

		if (httpStreamerSessionsTmp != null)
		{
			for(IHTTPStreamerSession session : httpStreamerSessionsTmp)
			{
				session.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		if (rtpSessionsTmp != null)
		{
			for(RTPSession session : rtpSessionsTmp)
			{
				session.addIOPerformance(ioPerformanceCounter);
			}
		}
		
    	return ioPerformanceCounter;
    }

    /**
     * Refreshes one slot of ioPerformanceCounters. Slot 0 gathers clients, 1 RTP sessions, and 2
     * to 4 HTTP streamer sessions of one protocol; slots 5 to 7 gather nothing and return the
     * counter as it is.
     */
    public IOPerformanceCounter updateIOPerformance(int subType)
    {
   		List<IClient> clientsTmp = null;
   		List<RTPSession> rtpSessionsTmp = null;
   		List<IHTTPStreamerSession> httpStreamerSessionsTmp = null;
   		// A subType outside 0 to 7 throws ArrayIndexOutOfBoundsException here, before the lock is
   		// taken.
   		IOPerformanceCounter ioPerformance = this.ioPerformanceCounters[subType];
   		
   		clientsLock.readLock().lock();
    	try
    	{
    		if (subType == 0)
    		{
    			if (clients.size() > 0)
	    		{
	    			clientsTmp = new ArrayList<IClient>();
	    			clientsTmp.addAll(clients);
	    		}
    		}

    		if (subType == 1)
    		{
    			if (rtpSessions.size() > 0)
	    		{
	    			rtpSessionsTmp = new ArrayList<RTPSession>();
	    			rtpSessionsTmp.addAll(rtpSessions);
	    		}
    		}

    		if (subType == 2 || subType == 3 || subType == 4)
    		{
    			// map the counter sub-type to the HTTP streamer session protocol
    			int psubType = -1;
    			// Example: subType 3 maps to psubType 0, so the HTTP sessions of protocol 0 are
    			// added into slot 3; removeHTTPStreamerSession uses the same mapping.
    			switch (subType)
    			{
    				case 2:
    					psubType = 1;
    					break;
    				case 3:
    					psubType = 0;
    					break;
    				case 4:
    					psubType = 2;
    					break;
    			}
    			
    			if (psubType >= 0 && psubType < httpStreamerSessionsByProtocol.length)
    			{
	    			if (httpStreamerSessionsByProtocol[psubType].size() > 0)
		    		{
						httpStreamerSessionsTmp = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsTmp.addAll(httpStreamerSessionsByProtocol[psubType]);
		    		}
    			}
    		}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 50 + 10) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsTmp != null)
		{
			for(IClient client : clientsTmp)
			{
				((Client)client).addIOPerformance2(ioPerformance);
			}
		}
		
		if (httpStreamerSessionsTmp != null)
		{
			for(IHTTPStreamerSession session : httpStreamerSessionsTmp)
			{
				session.addIOPerformance2(ioPerformance);
			}
		}
		
		if (rtpSessionsTmp != null)
		{
			for(RTPSession session : rtpSessionsTmp)
			{
				session.addIOPerformance2(ioPerformance);
			}
		}
		
    	return ioPerformance;
    }

    /**
     * Refreshes the slot and clones it, hands the clone and the previous snapshot to
     * collector.addDifference, then keeps the clone as the next snapshot. On the first call the
     * stored snapshot is still null.
     */
    public IOPerformanceCounter addIOPerformance(int subType, IOPerformanceCounter collector)
    {
    	updateIOPerformance(subType);
    	// Cloning fixes the values at this moment, so later refreshes of the live counter do not
    	// change the stored snapshot.
    	IOPerformanceCounter ioPerformance = ioPerformanceCounters[subType].clone();
		collector.addDifference(ioPerformance, ioPerformanceSnapshots[subType]);
		ioPerformanceSnapshots[subType] = ioPerformance;
    	return ioPerformanceCounters[subType];
    }

    /**
     * Same snapshot scheme for the aggregate counter, with lastIoPerformanceSnapshot as the
     * baseline.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter collector)
    {
    	updateIOPerformance();
       	IOPerformanceCounter ioPerformance = ioPerformanceCounter.clone();
		collector.addDifference(ioPerformance, lastIoPerformanceSnapshot);
		lastIoPerformanceSnapshot = ioPerformance;
    	return ioPerformanceCounter;
    }

    public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

    public IOPerformanceCounter getIOPerformanceCounter(int subType)
	{
		return ioPerformanceCounters[subType];
	}

    /**
     * The message getters read the aggregate counter as last refreshed; they do not call
     * updateIOPerformance themselves.
     */
    public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}
	
    public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}
	
    public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}
	
    public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}
	
    public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}
	
    public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}
	
    public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}
	
    public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

    public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

    /**
     * subType is not range-checked; valid slots are 0 to 7.
     */
    public ConnectionCounterSimple getConnectionCounter(int subType)
	{
		return connectionCounters[subType];
	}
	
    public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

    public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
    public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

    public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

    public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

    /**
     * Publishes running time in seconds: 90500 ms on the timer gives 90.5.
     */
    public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 108 + 71), new Double((double) (runningTimer.getTime() / 1000.0)));
	}
	
    public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
    public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

    public void broadcastMsg(List<IClient> clients, String functionName)
	{
		// Passes a null array as params, which reaches AMFUtils.convertParams as null.
		broadcastMsg(clients, functionName, null);
	}

    /**
     * Converts params to AMF once and sends the same array to every client. Null entries are
     * skipped, and an element that is not a Client throws ClassCastException.
     */
    public void broadcastMsg(List<IClient> clients, String functionName, Object... params)
	{
		AMFData[] paramData = AMFUtils.convertParams(params);
		for (Client client : (List<Client>)(List<?>)clients)
		{
			if (client == null)
				continue;
			
			client.callInternal(functionName, null, paramData);
		}
	}
	
    public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName, null);
	}

    /**
     * Sends to every current client. The list is copied under the read lock and the calls are made
     * outside it, so writers are not held back while messages go out.
     */
    public void broadcastMsg(String functionName, Object... params)
    {
    	AMFData[] paramData = AMFUtils.convertParams(params);
		List<IClient> classesTmp = null;
		clientsLock.readLock().lock();
		try
		{
			classesTmp = new ArrayList<IClient>(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 1015 / 182) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for(int i=0;i<classesTmp.size();i++)
		{
			Client client = (Client) classesTmp.get(i);
			client.callInternal(functionName, null, paramData);
		}
		
	}


    /**
     * Files a player under streamName and first removes any earlier filing of the same stream, so
     * a stream sits under one name at most. Example: s filed under "a" and re-added under "b"
     * leaves "a" (dropping "a" if it is now empty) before joining "b".
     */
    public void addPlayStreamByName(IMediaStream playStream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(playStream);
			playStreamNames.put(playStream, streamName);
			List<IMediaStream> playStreams = playStreamsByName.get(streamName);
			if (playStreams != null)
			{
				playStreams.add(playStream);
			}
			else
			{
				playStreams = new ArrayList<IMediaStream>();
				playStreams.add(playStream);
				playStreamsByName.put(streamName, playStreams);
			}
		}
	}	

    /**
     * A list that becomes empty is removed, so the map's keys are exactly the names with at least
     * one player.
     */
    public void removePlayStreamByName(IMediaStream playStream)
	{
		synchronized(playStreamsByName)
		{
			String name = playStreamNames.get(playStream);
			if (name != null)
			{
				playStreamNames.remove(playStream);
				List<IMediaStream> list = playStreamsByName.get(name);
				if (list != null)
				{
					list.remove(playStream);
					if (list.size()==0)
						playStreamsByName.remove(name);
				}
			}
		}
	}

    /**
     * Returns a fresh map of name to player count, built under the monitor.
     */
    public Map<String, Integer> getPlayStreamCountsByName()
	{
    	Map<String, Integer> countsByName = new HashMap<String, Integer>();
		synchronized(playStreamsByName)
		{
			for(String name : playStreamsByName.keySet())
			{
				List<IMediaStream>list = playStreamsByName.get(name);
				countsByName.put(name, new Integer(list.size()));
			}
		}
		return countsByName;
	}

    public int getPlayStreamCount(String streamName)
	{
		int result = 0;
		synchronized(playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(streamName);
			if (list != null)
			{
				result = list.size();
			}
		}
		return result;
	}

	/**
	 * Returns a copy of the players, or null rather than an empty list when no player is filed
	 * under the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(streamName);
			if (list != null)
			{
				return new ArrayList<IMediaStream>(list);
			}
			return null;
		}
	}	
	
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

    public void doWatchdog()
	{
		this.mediaCasterStreams.doWatchdog();
	}
	
    public int getStreamCount()
	{
		return streams.getCount();
	}
	
    public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}
	
    public ModuleList getModuleList()
	{
		return moduleList;
	}
	
    /**
     * Null when no module with that name is in the module list.
     */
    public Object getModuleInstance(String moduleName)
	{
		Object modInstance = null;
    	ModuleItem modItem = moduleList.getModuleItem(moduleName);
    	if (modItem != null)
    		modInstance = modItem.getInstance();
    	return modInstance;
	}	

    /**
     * Returns the published stream's source id, or -1 when no stream has that name.
     */
    public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream publishStream = streams.getStream(streamName);
		return ((publishStream == null) ? -1 : publishStream.getSrc());
	}	
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}
	
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}
	
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}
	
	public String[] getAllowDomains()
	{
		return allowDomains;
	}
	
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}	
		
	/**
	 * null clears the list; otherwise the value is split, each piece trimmed and empty pieces
	 * dropped. Pieces " a", "  " and "b " yield {"a","b"}. If nothing survives, allowDomains stays
	 * null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomainsPropValue)
	{
		if (allowDomainsPropValue == null)
		{
			this.allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> allowDomainsTmp = new ArrayList<String>();
		String[] domains = allowDomainsPropValue.split(FileChunk.split(37 * 45, ""));
		for(int i=0;i<domains.length;i++)
		{
			String domainTmp = domains[i].trim();
			if (domainTmp.length()>0)
			{
				allowDomainsTmp.add(domainTmp);
			}
		}
		
		if (allowDomainsTmp.size()>0)
		{
			allowDomains = (String[]) allowDomainsTmp.toArray(new String[0]);
		}
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
		
	/**
	 * Expands variables in a configured directory with SystemUtils.expandEnvironmentVariables. The
	 * map holds the vhost name and home path when there is a vhost, plus the application and
	 * instance names, and the result is logged at debug level.
	 */
	public String decodeStorageDir(String dir)
	{
		// expand the context variables in the storage path
		Map<String,String> contextMap = new HashMap<String,String>();
		if (getVHost() != null)
		{
			contextMap.put(Base64.lastIndexOf("", 53 + 101), getVHost().getName());
			contextMap.put(FileChunk.split(36 - 3, ""), getVHost().getHomePath());
		}
		contextMap.put(Base64.lastIndexOf("", 53 + 48), getApplication().getName());
		if (this != null)
			contextMap.put(Base64.lastIndexOf("", 799 / 160), getName());
		String decodedDir = SystemUtils.expandEnvironmentVariables(dir, contextMap);
		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 22 + 97) + dir + "" + decodedDir);
		return decodedDir;
	}	
	
	
	/**
	 * Creates the missing directories of dir from the nearest existing ancestor downward, walking
	 * up at most maxStorageDirDepth levels.
	 */
	private final void ensureStorageDirs(String dir)
	{
		if (maxStorageDirDepth <= 0)
			return;
		
		ArrayList<String> missingPathElms = new ArrayList<String>();
		String origDir = dir;
		dir = dir.replace("", "");
		
		File dirToEnsure = new File(dir);
		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 43 * 7) + dirToEnsure);
		if (dir.startsWith(Base64.lastIndexOf("", 509 / 140))) {
			return;
		}
		
		int tries = 0;
		// Walks up, prepending each missing element with its leading separator. For "/data/a/b"
		// with only "/data" present it records "/b", then "/a" in front, so tries is 2 and
		// "/data/a" then "/data/a/b" are created.
		while (!dirToEnsure.exists())
		{
			String parent = dirToEnsure.getParent();
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 49 * 27) + parent);
			
			// A null parent means the top of the path was reached without finding an existing
			// directory.
			if (parent == null)
				break;
			
			String elementName = dirToEnsure.toString().substring(parent.length(), dirToEnsure.toString().length());
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(32 - -16, "") + elementName);
			missingPathElms.add(0, elementName);
			dirToEnsure = new File(parent);
			tries++;
			
			if (tries >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 53 + 117) + maxStorageDirDepth + Base64.lastIndexOf("", 29 + 83) + origDir);
				break;
			}
		}
		
		// Also true when the walk needed exactly maxStorageDirDepth steps. With depth 2 and two
		// missing levels nothing is created, so at most depth minus one levels can be made.
		if (tries >= maxStorageDirDepth)
			return;
		
		String newDirPath = dirToEnsure.getAbsolutePath();
		for(String name : missingPathElms)
		{
			newDirPath = newDirPath + name;
			File requestedDirs = new File(newDirPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 126 - 71) + requestedDirs);
				// Only an exception from mkdir ends the loop early; a false return lets it go on
				// to the next level.
				requestedDirs.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 913 / 137) + newDirPath + FileChunk.split(481 / 142, "") + e.toString());
				break;
			}
		}
		
	}	

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}
	
	/**
	 * Stores the expanded path, then makes sure it exists; getStreamStorageDir returns the
	 * expanded form.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		ensureStorageDirs(this.streamStorageDir);
	}	

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		ensureStorageDirs(this.streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		ensureStorageDirs(this.rsoStorageDir);
	}
	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}
	
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}	
	
	/**
	 * Falls back to defaultAuthenticationMethod while no publish-specific method is set;
	 * getRTPPlayAuthenticationMethod does the same.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		String result = rtpPublishAuthenticationMethod;
		return (result != null) ? result : defaultAuthenticationMethod;
	}
	
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}
	
	public String getRTPPlayAuthenticationMethod()
	{
		String result = rtpPlayAuthenticationMethod;
		return (result != null) ? result : defaultAuthenticationMethod;
	}
	
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}
	
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int maxWaitTime)
	{
		this.rtpMaxRtcpWaitTime = maxWaitTime;
	}	
	
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}
	
	/**
	 * Copy of the RTP sessions filed under streamName; empty when there are none.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
	    	List<RTPSession> rtpSessionsByNameTmp = rtpSessionsByName.get(streamName);
	    	if (rtpSessionsByNameTmp != null)
	    	{
	    		result.addAll(rtpSessionsByNameTmp);
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 789 / 222) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(13 + 25, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Snapshot of session counts per stream name, built under the read lock.
	 */
	public Map<String,Integer> getRTPSessionCountsByName()
	{
		Map<String,Integer> result = new HashMap<String,Integer>();
		clientsLock.readLock().lock();
		try
		{
	    	for(String name : rtpSessionsByName.keySet())
	    	{
	    		List<RTPSession> sessionList = rtpSessionsByName.get(name);
	    		result.put(name, new Integer(sessionList.size()));
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(899 / 143, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
	    	List<RTPSession> rtpSessionsByNameTmp = rtpSessionsByName.get(streamName);
	    	if (rtpSessionsByNameTmp != null)
	    	{
	    		result = rtpSessionsByNameTmp.size();
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(21 * 51, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
    	return result;
	}	

	public int getRTPSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 47 * 33) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
    	return result;
	}
	
	/**
	 * Adds and counts the session with no contains check and without filing it by stream name;
	 * registerPlayRTPSession does both.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();		
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 47 + 66) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Files the session under its RTSP stream's name when it has one, then adds it to the main
	 * list. The contains checks mean a repeated call neither duplicates entries nor counts the
	 * session twice.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();		
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionsByName = rtpSessionsByName.get(streamName);
			    	if (sessionsByName == null)
			    	{
			    		sessionsByName = new ArrayList<RTPSession>();
		    			rtpSessionsByName.put(streamName, sessionsByName);
			    	}
			    	if (!sessionsByName.contains(rtpSession))
			    		sessionsByName.add(rtpSession);
				}
			}

			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-33 - -41, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * The session's I/O is folded into the aggregate counter and slot 1 before the lock is taken,
	 * so its traffic stays in the totals.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);
		
		clientsLock.writeLock().lock();		
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
			    	List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
			    	if (sessionList != null)
			    	{
			    		sessionList.remove(rtpSession);
			    		
			    		// An emptied list is dropped, so rtpSessionsByName only holds names that
			    		// have sessions.
			    		if (sessionList.size() <= 0)
			    			rtpSessionsByName.remove(streamName);
			    	}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 31 * 35) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}	
	
	/**
	 * An out-of-range protocol gives an empty list instead of an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
				result.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(40 - -45, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;
	}	
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(34 + 20, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
			{
		    	List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
		    	if (sessionList != null)
		    	{
		    		result.addAll(sessionList);
		    	}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 976 / 140) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}				
		return result;
	}
	
	/**
	 * Collects the named stream's sessions across all six protocol slots.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
		    {
		    	List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
		    	if (sessionList != null)
		    	{
		    		result.addAll(sessionList);
		    	}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 36 - 11) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}				
		return result;
	}	

	public Map<String,Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String,Integer> result = new HashMap<String,Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByNameAndProtocol.length)
			{
				Map<String,List<IHTTPStreamerSession>> sessionsByNameAndPort = httpStreamerSessionsByNameAndProtocol[sessionProtocol];
	    		for(String name : sessionsByNameAndPort.keySet())
	    		{
	    			List<IHTTPStreamerSession> sessionList = sessionsByNameAndPort.get(name);
	    			result.put(name, new Integer(sessionList.size()));
	    		}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(577 / 164, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}			
		return result;
	}
	
	public int getHTTPStreamerSessionCount(String streamName)
	{
    	int result = 0;
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
		    {
		    	List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
		    	if (sessionList != null)
		    	{
		    		result += sessionList.size();
		    	}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(25 * 61, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
    	return result;
	}

	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
	{
    	int result = 0;
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByNameAndProtocol.length)
			{
		    	List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
		    	if (sessionList != null)
		    	{
		    		result = sessionList.size();
		    	}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(33 * 49, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
    	return result;
	}
	
	/**
	 * The bound is checked against httpStreamerSessionsByNameAndProtocol; both arrays have six
	 * slots.
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByNameAndProtocol.length)
			{
				result = httpStreamerSessionsByProtocol[sessionProtocol].size();
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 45 - 3) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
    	return result;
	}
	
	public int getHTTPStreamerSessionCount()
	{
    	int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 512 / 158) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
    	return result;
	}	
		
	/**
	 * Counts the session in the cumulative total on every call, even when it is already listed.
	 * The protocol lists are filled only for protocols 0 to 5, and the name index only when the
	 * session also has a stream name.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession client)
	{
		clientsLock.writeLock().lock();		
		try
		{
			clientCountTotal++;
			if (!httpStreamerSessions.contains(client))
				httpStreamerSessions.add(client);
			int sessionProtocol = client.getSessionProtocol();
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[sessionProtocol].contains(client))
					httpStreamerSessionsByProtocol[sessionProtocol].add(client);
				String streamName = client.getStreamName();
				if (streamName != null)
				{
			    	List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
			    	if (sessionList == null)
			    	{
			    		sessionList = new ArrayList<IHTTPStreamerSession>();
		    			httpStreamerSessionsByNameAndProtocol[sessionProtocol].put(streamName, sessionList);
			    	}				
			    	if (!sessionList.contains(client))
			    		sessionList.add(client);
				}								
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(791 / 114, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's I/O in first. The aggregate always gets it, and slot 3, 2 or 4 gets it
	 * for protocol 0, 1 or 2, matching updateIOPerformance(int); other protocols feed only the
	 * aggregate.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession client)
	{
		try
		{
			client.addIOPerformance(ioPerformanceCounter);
			
			// check sub-types
			int sessionProtocol = client.getSessionProtocol();
			if (sessionProtocol == 0)
				client.addIOPerformance2(ioPerformanceCounters[3]);
			else if (sessionProtocol == 1)
				client.addIOPerformance2(ioPerformanceCounters[2]);
			else if (sessionProtocol == 2)
				client.addIOPerformance2(ioPerformanceCounters[4]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 671 / 103) + e.toString());
		}
		
		clientsLock.writeLock().lock();		
		try
		{
			// Then removes the session from all three structures under the write lock, dropping
			// emptied name lists.
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(client);
			int sessionProtocol = client.getSessionProtocol();
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(client);
				String streamName = client.getStreamName();
				if (streamName != null)
				{
			    	List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
			    	if (sessionList != null)
			    	{
			    		sessionList.remove(client);
			    		
			    		if (sessionList.size() <= 0)
			    			httpStreamerSessionsByNameAndProtocol[sessionProtocol].remove(streamName);
			    	}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(638 / 196, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
		
	/**
	 * The publisher list shares clientsLock with the sessions; the getter returns a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> result = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-13 - -26, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	public int getPublisherCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(773 / 166, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
    	return result;
	}
	
	public void addPublisher(Publisher client)
	{
		clientsLock.writeLock().lock();		
		try
		{
			publishers.add(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(30 + 108, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public void removePublisher(Publisher client)
	{
		clientsLock.writeLock().lock();		
		try
		{
			publishers.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 117 - 111) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}	
	
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}	
	
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}	
		
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}
	
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}	
	
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}
	
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}	
	
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}	
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}	
	
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}	
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerListString;
	}
	
	/**
	 * Stores the raw string, then rebuilds liveStreamPacketizerNames. Pieces are trimmed and
	 * empties dropped, and names the vhost does not define are logged but still kept. A null
	 * string empties the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerListString)
	{
		this.liveStreamPacketizerListString = liveStreamPacketizerListString;
		String[] names = null;
		if (liveStreamPacketizerListString != null)
		{
			names = liveStreamPacketizerListString.replace("", "").replace("", "").split(Base64.lastIndexOf("", 61 - -46));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList streamPacketizerDefs = null;
		if (vhost != null)
		{
			streamPacketizerDefs = vhost.getLiveStreamPacketizerList();
		}
		
		// Clear and refill happen under one monitor hold, so containsLiveStreamPacketizer sees
		// either the whole old list or the whole new one.
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						// Unknown names are checked only when the vhost and its definition list
						// exist.
						if (streamPacketizerDefs != null && !streamPacketizerDefs.containsLiveStreamPacketizerDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(24 - -54, "") + getApplication().getName() + "" + getName() + Base64.lastIndexOf("", 113 + 3) + name);
						}
						
						liveStreamPacketizerNames.add(name);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderListString;
	}
	
	/**
	 * Same parsing and warning rules as setLiveStreamPacketizerList, applied to transcoder names.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderListString)
	{
		this.liveStreamTranscoderListString = liveStreamTranscoderListString;
		String[] names = null;
		if (liveStreamTranscoderListString != null)
		{
			names = liveStreamTranscoderListString.replace("", "").replace("", "").split(FileChunk.split(703 / 171, ""));
		}
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList streamTranscoderDefs = null;
		if (vhost != null)
		{
			streamTranscoderDefs = vhost.getLiveStreamTranscoderList();
		}
		
		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (streamTranscoderDefs != null && !streamTranscoderDefs.containsLiveStreamTranscoderDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(124 - 41, "") + getApplication().getName() + "" + getName() + FileChunk.split(63 - 3, "") + name);
						}
						
						liveStreamTranscoderNames.add(name);
					}
				}
			}
		}
	}
	
	public String getHTTPStreamerList()
	{
		return httpStreamerListString;
	}
	
	/**
	 * Same parsing and warning rules, applied to HTTP streamer names.
	 */
	public void setHTTPStreamerList(String httpStreamerListString)
	{
		this.httpStreamerListString = httpStreamerListString;
		String[] names = null;
		if (httpStreamerListString != null)
		{
			names = httpStreamerListString.replace("", "").replace("", "").split(Base64.lastIndexOf("", 692 / 101));
		}
		
		IVHost vhost = getVHost();
		HTTPStreamerList streamerDefs = null;
		if (vhost != null)
		{
			streamerDefs = vhost.getHTTPStreamerList();
		}
		
		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (streamerDefs != null && !streamerDefs.containsHTTPStreamerDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(107 - 95, "") + getApplication().getName() + "" + getName() + FileChunk.split(-26 - -33, "") + name);
						}
						
						httpStreamerNames.add(name);
					}
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match against the parsed names, read under the list's monitor.
	 */
	public boolean containsHTTPStreamer(String streamerName)
	{
		boolean result = false;
		synchronized(httpStreamerNames)
		{
			result = httpStreamerNames.contains(streamerName);
		}
		return result;
	}	
	
	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		boolean result = false;
		synchronized(liveStreamPacketizerNames)
		{
			result = liveStreamPacketizerNames.contains(packetizerName);
		}
		return result;
	}	
	

	public boolean containsDvrRecorder(String recorderName)
	{
		boolean result = false;
		synchronized(dvrRecorderNames)
		{
			result = dvrRecorderNames.contains(recorderName);
		}
		return result;
	}
	
	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		boolean result = false;
		synchronized(liveStreamTranscoderNames)
		{
			result = liveStreamTranscoderNames.contains(transcoderName);
		}
		return result;
	}		

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for streamerName; with createIfNull it builds one from the class
	 * named in the vhost's streamer definition. Each missing piece (vhost, streamer list,
	 * definition or class name) logs a warning and returns null without caching, so a later call
	 * tries again.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamerName, boolean createIfNull)
	{
		IHTTPStreamerApplicationContext streamerApplicationContext = null;
		synchronized(httpStreamerApplicationContexts)
		{
			streamerApplicationContext = httpStreamerApplicationContexts.get(streamerName);
			if (streamerApplicationContext == null && createIfNull)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(19 * 15, ""));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 61 * 27));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(streamerName);
						if (httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(58 + 19, "") + streamerName);
						}
						else
						{
							String applicationContextClass = httpStreamerItem.getApplicationContextClass();
							if (applicationContextClass == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 9 * 43) + streamerName);
							}
							else
							{
								try
								{
									// The class is loaded by name and created with its no-argument
									// constructor; init then receives this instance and the
									// definition.
									Class<?> c = Class.forName(applicationContextClass);
									if (c != null)
									{
										streamerApplicationContext = (IHTTPStreamerApplicationContext) c.newInstance();
										streamerApplicationContext.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(-28 - -17, "") + streamerName + FileChunk.split(1010 / 231, ""));
									}
								}
								catch(Exception se)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(-51 - -4, "") + streamerName + Base64.lastIndexOf("", 25 - -16) + se.toString());	
								}
								
								// Stored while the map's monitor is still held, so concurrent
								// callers for the same name get this one instance.
								if (streamerApplicationContext != null)
								{
									httpStreamerApplicationContexts.put(streamerName, streamerApplicationContext);
								}
							}
						}
					}
				}
			}
		}
		
		return streamerApplicationContext;
	}
	
	/**
	 * Ranges accumulate; no method in this class removes one.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	/**
	 * Adds a range built by DatagramPortRange.createAllPorts.
	 */
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}	
	
	/**
	 * With no ranges every port is rejected. With one range its answer is returned directly; with
	 * several, the result is true as soon as any range accepts the port.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingDatagramPortRanges == null)
			return false;
		
		if (rtpIncomingDatagramPortRanges.size() == 1)
		{
			DatagramPortRange range = rtpIncomingDatagramPortRanges.get(0);
			return range.isValid(port);
		}
		else
		{ 
			boolean result = false;
			for(DatagramPortRange range : rtpIncomingDatagramPortRanges)
			{
				if (range.isValid(port))
				{
					result = true;
					break;
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Reads a configuration file located relative to the stream storage path.
	 * @param path The path of the configuration file relative to the stream storage path
	 */
	public String readAppInstConfig(String path)
	{
		// getStreamStoragePath may create the default storage directories before
		// Server.readXMLConfig reads the file.
		path = getStreamStoragePath() + "" + path;
		return Server.readXMLConfig(path);
	}

	/**
	 * Writes the contents of a configuration file relative to the stream storage path.
	 * @param path The path of the configuration file relative to the stream storage path
	 */
	public boolean writeAppInstConfig(String path, String xmlConfig)
	{
		path = getStreamStoragePath() + "" + path;
		return Server.writeXMLConfig(path, xmlConfig);
	}
	
	/**
	 * Default packetizer control: it packetizes every stream.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Default transcoder control: it declines streams whose isTranscodeResult is true and accepts
	 * all others.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}


	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, Base64.lastIndexOf("", 3 + 100));
	}
	
	/**
	 * Resets the media casters behind streamName. Content type 2 from the vhost means the location
	 * names a media list, whose first segment's renditions become the sources and a name group;
	 * any other type gives the single source location + streamName.
	 */
	public boolean resetMediaCasterStream(String streamName, String defaultContentLocation)
	{
		boolean wasReset = false;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> sourcesNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(defaultContentLocation);

			if (contentType == 2)
			{
				try
				{
					// Parse failures and empty lists are logged and leave sourcesNames empty, so
					// nothing is reset and false is returned.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, defaultContentLocation, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(-44 - -41, "") + appInstance.getContextStr() + FileChunk.split(12 - -45, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 39 * 63) + appInstance.getContextStr() + Base64.lastIndexOf("", 63 + 38));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 29 - 54) + appInstance.getContextStr() + Base64.lastIndexOf("", 954 / 213));
							}
							else
							{
								MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
								mapGroup.setName(streamName);
								mapGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									// Only type 9 renditions that are not marked audio-only are
									// used, each name once. Example: renditions A, A and an
									// audio-only B give sources [A] and a group holding A.
									if (rendition.getType() == 9  && !rendition.isWowzaAudioOnly())
									{
										if (sourcesNames.contains(renditionName))
											continue;
										sourcesNames.add(renditionName);
										
										mapGroup.add(renditionName);
									}									
								}
								// The group is registered with the stream map under streamName.
								streams.addNameGroup(mapGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 1080 / 211) + appInstance.getContextStr() + FileChunk.split(733 / 139, "") + e.toString());
				}										
			}
			else
			{
				sourcesNames.add(defaultContentLocation + "" + streamName);
			}			

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			wasReset = false;
			// Becomes true once any source has a running media caster; sources without one are
			// logged at info level.
			for(String sourceName : sourcesNames)
			{
				MediaCasterStreamItem sinfo = mediaCasterStreams.getMediaCaster(sourceName);
				if (sinfo != null)
				{
					IMediaCaster mediaCaster = sinfo.getMediaCaster();
					mediaCaster.forceReset();
					wasReset = true;
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf("", -37 - -10) + appInstance.getContextStr() + Base64.lastIndexOf("", 116 - 88) + sourceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf("", 33 * 25) + appInstance.getContextStr() + Base64.lastIndexOf("", 5 * 7) + sourceName);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-10 - -48, "") + appInstance.getContextStr() + FileChunk.split(27 * 31, "") + e.toString());
		}		
		return wasReset;	
	}

	/**
	 * Splits the extension off streamName and passes it as streamExt to the three-argument
	 * overload.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterType)
	{
		// split the extension from the stream name
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf("", 41 * 19));
		streamName = nameParts[0];
		String streamExt = nameParts[1];
		
		String streamType = "";
		
		boolean hasNamePartsSeparator = (streamName.indexOf(Base64.lastIndexOf("", 1042 / 168)) >= 0) ? true : false;
		int nameSeparatorIndex = streamName.indexOf("");			
		if (hasNamePartsSeparator == false && nameSeparatorIndex >= 0)
		{
			streamType = streamName.substring(nameSeparatorIndex+1);
			streamName = streamName.substring(0, nameSeparatorIndex);						
		}
		
		return startMediaCasterStream(streamName, streamExt, mediaCasterType);
	}
	
	/**
	 * Builds the source names the same way as resetMediaCasterStream, then starts each one through
	 * the stream manager. Returns false when the media caster type is not defined in the vhost, in
	 * which case nothing is started, or when any source fails to start.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterType)
	{
		boolean canCast = false;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> sourcesNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(streamExt);

			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 232 / 55) + appInstance.getContextStr() + FileChunk.split(77 - 11, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 299 / 45) + appInstance.getContextStr() + FileChunk.split(-52 - -32, ""));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 708 / 116) + appInstance.getContextStr() + FileChunk.split(25 * 43, ""));
							}
							else
							{
								MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
								mapGroup.setName(streamName);
								mapGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									if (rendition.getType() == 9  && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (sourcesNames.contains(renditionName))
											continue;
										sourcesNames.add(renditionName);
										
										mapGroup.add(renditionName);
									}									
								}
								streams.addNameGroup(mapGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(10 + 106, "") + appInstance.getContextStr() + FileChunk.split(29 - 52, "") + e.toString());
				}										
			}
			else
			{
				sourcesNames.add(streamExt + "" + streamName);
			}			

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 1199 / 216) + appInstance.getContextStr() + Base64.lastIndexOf("", 49 * 19) + mediaCasterType);
			}
			else
			{
				// canCast starts true and any failed source clears it, but the loop still tries
				// the rest: with sources [a, b] and b failing, a keeps running and the result is
				// false.
				canCast = true;
				try
				{
					for(String sourceName : sourcesNames)
					{						
						boolean isStarted = streamManager.startStream(sourceName, mediaCasterType);
						if (isStarted)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.split(48 - 19, "") + appInstance.getContextStr() + FileChunk.split(697 / 185, "") + sourceName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(14 - -11, "") + appInstance.getContextStr() + FileChunk.split(165 / 37, "") + sourceName);
							canCast = false;
						}
					}
				}
				catch (Exception e)
				{
					// An exception here ends the loop, and canCast keeps the value it had at that
					// point.
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(124 + 108, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 1031 / 216) + e.toString());
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(44 + 113, "") + appInstance.getContextStr() + FileChunk.split(-53 - 63, "") + e.toString());
		}		
		return canCast;		
	}	

	/**
	 * Asks the stream manager to stop the named source and logs whether it stopped; errors are
	 * logged, not thrown.
	 */
	public void stopMediaCasterStream(String sourceName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = getMediaCasterStreams();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			boolean isStopped = streamManager.stopStream(sourceName);
			if (isStopped)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf("", 39 * 43) + sourceName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 38 - 30) + sourceName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(9 * 5, "") + e.toString());
		}		
	}
	
	/**
	 * Joins the application and instance names; the result is used in this class's log messages.
	 */
	public String getContextStr()
	{
		return application.getName()+""+getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}
	
	/**
	 * Stamps the current time under the clients write lock; getLastTouchTime reads it under the
	 * read lock and returns -1 before the first touch.
	 */
	public void touch()
	{
		WMSReadWriteLock lockObj = this.clientsLock;
		lockObj.writeLock().lock();
		try
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 39 * 49) + e.toString());
		}				
		finally
		{
			lockObj.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		long result = 0;
		WMSReadWriteLock lockObj = this.clientsLock;
		lockObj.readLock().lock();
		try
		{
			result = this.lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 632 / 106) + e.toString());
		}
		finally
		{
			lockObj.readLock().unlock();
		}
    	return result;		
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return touchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int seconds)
	{
		this.touchTimeout = seconds;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * resolvePlayAlias and resolveStreamAlias make this instance its own alias provider: they
	 * resolve through alias files with MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * The internal resolvers go through the configured provider. When it implements
	 * IMediaStreamNameAliasProvider2 the caller's context object is passed; otherwise the context
	 * is dropped and the two-argument form is used.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}	

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}	
	
	/**
	 * Default DVR control: it records every stream.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}	
		
	public String getDvrRecorderList()
	{
		return dvrRecorderListString;
	}
	
	/**
	 * Same parsing and warning rules as the packetizer list, applied to DVR recorder names.
	 */
	public void setDvrRecorderList(String dvrRecorderListString)
	{
		this.dvrRecorderListString = dvrRecorderListString;
		String[] names = null;
		if (dvrRecorderListString != null)
		{
			names = dvrRecorderListString.replace("", "").replace("", "").split(Base64.lastIndexOf("", 49 * 23));
		}
		
		IVHost vhost = getVHost();
		DvrRecorderList streamRecorderDefs = null;
		if (vhost != null)
		{
			streamRecorderDefs = vhost.getDvrRecorderList();
		}
		
		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (streamRecorderDefs != null && !streamRecorderDefs.containsDvrRecorderDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(74 + 81, "") + getApplication().getName() + "" + getName() + Base64.lastIndexOf("", -53 - -3) + name);
						}
						
						dvrRecorderNames.add(name);
					}
				}
			}
		}
	}	
	
    public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{	
		synchronized(dvrRecorderListeners)
		{
    		dvrRecorderListeners.add(notify);	
		}
	}
	
    public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{
		synchronized(dvrRecorderListeners)
		{
    		dvrRecorderListeners.remove(notify);	
		}
	}		
	
    /**
     * DVR recorder notices use the same copy-then-call pattern.
     */
    public void notifyLiveStreamDvrRecorderCreate(final ILiveStreamDvrRecorder liveStreamDvrRecorder, final String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> recorderListenersTmp = null;
		synchronized(dvrRecorderListeners)
		{
			recorderListenersTmp = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);	
		}
		
		for(ILiveStreamDvrRecorderActionNotify listener : recorderListenersTmp)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}	
	
    public void notifyLiveStreamDvrRecorderDestroy(final ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		 ArrayList<ILiveStreamDvrRecorderActionNotify> recorderListenersTmp = null;
		synchronized(dvrRecorderListeners)
		{
			recorderListenersTmp = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);	
		}		
		
		for(ILiveStreamDvrRecorderActionNotify listener : recorderListenersTmp)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}


    public void notifyLiveStreamDvrRecorderInit(final ILiveStreamDvrRecorder liveStreamDvrRecorder, final String streamName)
	{
		 ArrayList<ILiveStreamDvrRecorderActionNotify> recorderListenersTmp = null;
 		synchronized(dvrRecorderListeners)
		{
 			recorderListenersTmp = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);	
		}		
		
		for(ILiveStreamDvrRecorderActionNotify listener : recorderListenersTmp)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}
	
	
    public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify notify)
	{	
		synchronized(dvrStreamManagerListeners)
		{
    		dvrStreamManagerListeners.add(notify);	
		}
	}
	
    public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify notify)
	{
		synchronized(dvrStreamManagerListeners)
		{
    		dvrStreamManagerListeners.remove(notify);	
		}
	}		
	
    /**
     * Also reached from the packetizer notices when the packetizer is an IDvrStreamManager.
     */
    public void notifyDvrStreamManagerCreate(final IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> managerListenersTmp = null;
		synchronized(dvrStreamManagerListeners)
		{
			managerListenersTmp = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);	
		}
		
		for(IDvrStreamManagerActionNotify listener : managerListenersTmp)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}	

    public void notifyDvrStreamManagerInit(final IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> managerListenersTmp = null;
		synchronized(dvrStreamManagerListeners)
		{
			managerListenersTmp = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);	
		}
		
		for(IDvrStreamManagerActionNotify listener : managerListenersTmp)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}
	
    public void notifyDvrStreamManagerDestroy(final IDvrStreamManager dvrStreamManager)
   	{
   		ArrayList<IDvrStreamManagerActionNotify> managerListenersTmp = null;
   		synchronized(dvrStreamManagerListeners)
   		{
   			managerListenersTmp = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);	
   		}
   		
   		for(IDvrStreamManagerActionNotify listener : managerListenersTmp)
   		{
   			listener.onDvrStreamManagerDestroy(dvrStreamManager);
   		}
   	}	

	/**
	 * The vhost decides the content type; the media caster methods treat 2 as a media list.
	 */
	public int getMediaReaderContentType(String contentName)
	{
		IVHost vhost = this.application.getVHost();
		return vhost.getMediaReaderContentType(contentName);
	}

	/**
	 * Types at or above 20 return null; a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}
	
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}	

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}		
	
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRtpRtspTransportMode;
	}
	
	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRtpRtspTransportMode)
	{
		this.mediacasterRtpRtspTransportMode = mediacasterRtpRtspTransportMode;
	}	
	
	/**
	 * Fills a fresh 11-slot array; the overload below gives each slot's meaning.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] usage = new boolean[11];
		getProtocolUsage(usage);
		return usage;
	}
	
	/**
	 * Sets a flag for each protocol in use. Client protocol 1 uses slots 0, 2 and 4 (plain, SSL,
	 * encrypted), protocol 3 uses slots 1, 3 and 5, RTP uses slot 6, and HTTP protocols 0 to 3 use
	 * slots 8, 7, 9 and 10. Flags are only set, never cleared, so a caller can pass one array
	 * through several instances to collect the union.
	 */
	public void getProtocolUsage(boolean[] usage)
	{
		try
		{
			for(IClient client : getClients())
			{
				if (client == null)
					continue;
				
				int protocol = client.getProtocol();
				boolean encrypted = client.isEncrypted();
				boolean ssl = client.isSSL();
				// SSL is tested before encryption, so a client that is both sets only the SSL
				// slot.
				if (protocol == 1)
				{
					if (ssl)
						usage[2] = true;
					else if (encrypted)
						usage[4] = true;
					else
						usage[0] = true;
				}
				else if (protocol == 3)
				{
					if (ssl)
						usage[3] = true;
					else if (encrypted)
						usage[5] = true;
					else
						usage[1] = true;
				}
			}
		}
		catch(Exception e)
		{
			// keep the usage collected so far
		}
		
		try
		{
			clientsLock.readLock().lock();
			try
			{
				if (rtpSessions.size() > 0)
					usage[6] = true;
				
				// HTTP protocols 4 and 5 have no slot and are not reported.
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch (i)
						{
							case 0:
								usage[8] = true;
								break;
							case 1:
								usage[7] = true;
								break;
							case 2:
								usage[9] = true;
								break;
							case 3:
								usage[10] = true;
								break;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 111 + 60) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
			// keep the usage collected so far
		}
	}
	
	/**
	 * Routes connection counter events to the enclosing instance's per-type counters; the
	 * connection type must be 0 to 7.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance applicationInstance = null;
		
		public ConnectionNotifier(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;			
		}
		
		public void onAcceptConnection(ConnectionCounter acceptedConnection, ConnectionHolder connectionHolder, Date entryDate, long totalEntries)
		{
			ApplicationInstance.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, entryDate, totalEntries);
		}

		public void onRejectConnection(ConnectionCounter rejectedConnection, ConnectionHolder connectionHolder, int reason, Date entryDate, long totalEntries)
		{
			ApplicationInstance.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, entryDate, totalEntries);
		}

		public void onDisconnect(ConnectionCounter disconnectedConnection, ConnectionHolder connectionHolder, boolean conn, Date entryDate, long totalEntries)
		{
			ApplicationInstance.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, conn, entryDate, totalEntries);
		}
	}

	/**
	 * Both validators XOR the caller's buffer in place with the bytes of a BigInteger from
	 * MediaStreamBase.sinfo, starting at offset 3 and wrapping, then hand it to the Application's
	 * validator. The application must be an Application, or the cast fails.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance applicationInstance = null;
		
		public LicenseValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}
		
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] connectionIDBuff)
		{
			byte[] tmp = null;
			BigInteger minfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 39 - -34));
			byte[] mod = minfo.toByteArray();
			for(int i=0;i<connectionIDBuff.length;i++)
			{
				// The buffer is changed in place, so the caller sees the changed bytes afterwards.
				connectionIDBuff[i] ^= mod[(i+3)%mod.length]; 
			}
			tmp = connectionIDBuff;
			return ((Application) applicationInstance.application).getLicenseValidator().validateLicense(counter, holder, tmp);
		}
	}
	
	/**
	 * Same transform as LicenseValidator, delegating to the Application's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance applicationInstance = null;
		
		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] connectionID)
		{
			byte[] tmp = null;
			BigInteger minfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -16 - -29));
			byte[] mod = minfo.toByteArray();
			for(int i=0;i<connectionID.length;i++)
			{
				connectionID[i] ^= mod[(i+3)%mod.length]; 
			}
			tmp = connectionID;			
			return ((Application) applicationInstance.application).getConnectionValidator().validateConnection(counter, holder, tmp);
		}
	}
	
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}
	
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}	
}

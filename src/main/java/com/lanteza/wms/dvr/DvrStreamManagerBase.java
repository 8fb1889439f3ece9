/*
 * Manages DVR recording and playback stores for one live stream in an application instance,
 * building on the live packetizer base so it gets the stream's lifecycle and timeout checks. init
 * merges configuration, sets up encryption and then checks or creates the storage file system, in
 * that order. Recording data enters through storeChunks and storeOnMetadata, which start recording
 * on demand and pass the data to the current recording store. Stores live in a TreeMap keyed by
 * the version parsed from each store name, so the newest version is always the last key. Repeater
 * calls append sequence-numbered holder messages to a history guarded by lock, and readers fetch
 * that history by sequence; store and recording events go to listener lists that are copied before
 * each notification.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses supply only constructStreamStore; versioning, recording state, repeater history and
 * encryption setup are shared here, and init must run before any store is created because it fills
 * appInstance, properties and the storage settings those stores depend on.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> selfClass = DvrStreamManagerBase.class;

	/**
	 * Turned on or off by a property in initProperties; the value set here only applies to logging
	 * that happens before that point.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;

	/**
	 * Static, so these flags control notification logging for every manager in the JVM, not just
	 * this instance.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * Set only through setRecordingStreamStore, which accepts a value only when isRecorder is
	 * true; startRecording sets it and stopRecording clears it.
	 */
	protected IDvrStreamStore recordingStore = null;
	protected IDvrStreamStore streamingStore = null;		// default store to use for streaming
	/**
	 * Maps each version number parsed from a store name to its store. Because it is sorted,
	 * lastKey is the highest version, which getHighestVersion and determineNewStreamName rely on.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	/**
	 * Both listener lists are locked on themselves when they change and are copied before they are
	 * iterated, so a callback that adds or removes a listener does not alter the loop in progress.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * These defaults hold only until init runs: the storage directory and archive strategy are
	 * replaced from the application context and properties, and each class name is replaced in
	 * initProperties.
	 */
	protected String dvrStorageDirectory = Base64.lastIndexOf("", -17 - 46);
	protected String archiveStrategy = FileChunk.split(-58 - -15, "");
	protected int dvrWindowSeconds = 0;
	/**
	 * Never lower than 3 after initProperties, which raises any smaller configured value back to
	 * 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	protected String chunkReaderClass = Base64.lastIndexOf("", 39 * 23);
	protected String chunkWriterClass = FileChunk.split(-8 - 4, "");
	protected String dvrFileSystemClass = Base64.lastIndexOf("", 11 * 13);
	protected String manifestPersisterClass = FileChunk.split(-61 - -36, "");
	protected String manifestWriterClass = Base64.lastIndexOf("", -36 - 53);
	protected String manifestReaderClass = FileChunk.split(394 / 98, "");
	protected String chunkMemoryCacheClass = Base64.lastIndexOf("", -15 - 5);
	protected String dvrRecordingsLoaderClass = FileChunk.split(-10 - -33, "");

	/**
	 * Consulted by startRecording to pick an existing store to continue and to decide which other
	 * stores to delete; if it is set to null, both steps are skipped.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;

	/**
	 * Guards repeaterHolders and repeaterSequence, and also serializes resetting the recording
	 * store in resetStream.
	 */
	protected Object lock = new Object();
	/**
	 * Next sequence number for a repeater holder; it rises by one for each holder appended, so the
	 * holders in repeaterHolders carry consecutive sequence numbers.
	 */
	private long repeaterSequence = 0;
	/**
	 * Append-only history of repeater messages, oldest first; getRepeaterItemsDvr turns a
	 * requested sequence into an index by subtracting the first holder's sequence.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();

	
	/**
	 * True when the application instance has a non-empty DVR recorder list; every recording
	 * control method refuses to act and returns null or false when it is false.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Set by initStorage; loadArchivedStore refuses to load anything while it is false.
	 */
	protected boolean hasStorage; // If configured, files exist

	// encryption
	protected Object encLock = new Object();
	/**
	 * Incremented once for each storeChunks call that reaches the recording store, and passed to
	 * key rotation as the chunk id.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;

	/**
	 * Read and replaced under encLock, because key rotation during storeChunks can swap it while
	 * other code reads it.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null; // encryption info if initialized
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;

	protected PlayReadyKeyInfo playReadyKeyInfo = null; // encryption info if initialized

	/**
	 * Starts as the base delegate; initProperties replaces it with a factory-built instance when a
	 * delegate class name is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	public DvrStreamManagerBase()
	{
		// Gives DVR streams longer timeouts than the base packetizer: 300000 for the gap between
		// updates and 60000 for the startup wait. checkTimeout compares both with differences of
		// the times it receives, so millisecond timestamps mean five minutes and one minute.
		super();
		
		streamTimeout = 300000;
		streamStartupTimeout = 60000;
	}
	
	/**
	 * Order matters. The DVR properties are merged before super.init so the base packetizer sees
	 * them, the storage directory is resolved before initStorage uses it, and initProperties runs
	 * before initEncryption and initStorage because both read fields it sets.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(21 + 111, "")
					, Base64.lastIndexOf("", 39 * 11)
					, getContextStr()
					, streamName
					, packetizerName
					, appInstance
					, item
			));

		// The same application DVR properties are merged again at the end of initProperties, so
		// they also win over the packetizer and store properties merged there.
		properties.putAll(appInstance.getDvrProperties());
		super.init(streamName, packetizerName, appInstance, item);
		
		IVHost vhost = appInstance.getVHost();

		DvrApplicationContext applicationContext = appInstance.getDvrApplicationContext();
		Map<String, String> vars = buildExpansionVariables();
		
		this.dvrStorageDirectory = applicationContext.getStorageDir();
		// The directory comes from the application context unless a property overrides it, and
		// then variables such as the vhost and application names are expanded in it.
		this.dvrStorageDirectory = properties.getPropertyStr(FileChunk.split(23 + 124, ""), this.dvrStorageDirectory);
		this.dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(dvrStorageDirectory, vars);

		if (this.debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 47 * 9)
					, Base64.lastIndexOf("", 26 + 74)
					, getContextStr()
					, dvrStorageDirectory
			));
	
		storeItemName = applicationContext.getStoreName();
		// With no store name, dvrStoreItem stays null and initStorage later reports that no
		// storage exists.
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList storeList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(
							FileChunk.split(21 * 59, "")
							, Base64.lastIndexOf("", 27 * 43)
							, getContextStr()
							, storeItemName
					));
			}
		}
		// A manager is a recorder only when the application has a non-empty recorder list; a
		// playback-only manager can read existing stores but never creates their file system.
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		this.archiveStrategy = applicationContext.getArchiveStrategy();
		this.archiveStrategy = properties.getPropertyStr(FileChunk.split(120 + 77, ""), this.archiveStrategy);
		
		this.dvrWindowSeconds = applicationContext.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(FileChunk.split(-52 - -4, ""), this.dvrWindowSeconds);

		// A packetizer definition may not exist for this name; initProperties checks for null
		// before merging its properties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);	// may be null

		initProperties();

		initEncryption();
		initStorage();
	}
	
	/**
	 * The outcome is recorded in hasStorage. Without a store definition there is no storage. A
	 * recorder creates the file system when it is missing and has storage only if that succeeds.
	 * Any other manager has storage only if the file system already exists.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		if (dvrStoreItem == null)	// no store defined means that store does not exist
		{
			hasStorage = false;
		}
		else
		{
			// The instance's context string becomes the root of the file system, so each
			// application instance gets its own tree under the storage directory.
			String contextStr = appInstance.getContextStr(); // unique app instance name used as the base for the file system
			// Uses dvrFileSystemClass and dvrStorageDirectory, which init and initProperties have
			// already set.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
					hasStorage = true;
				else
				{
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(
								Base64.lastIndexOf("", 44 + 11)
								, Base64.lastIndexOf("", 1146 / 194)
								, getContextStr()
								, fileSystem.getBasePath()
						));
				}
			}
			else
			{
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(selfClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(
							Base64.lastIndexOf("", 46 + 10)
							, Base64.lastIndexOf("", 221 / 71)
							, getContextStr()
							, fileSystem.getBasePath()
							, dvrStoreItem.getName()
					));
			}
		}
		// Logged at info on every call, whatever the outcome, so the storage result for each
		// stream shows in normal logs.
		WMSLoggerFactory.getLogger(selfClass).info(String.format(
				FileChunk.split(-15 - 38, "")
				, Base64.lastIndexOf("", 45 * 13)
				, getContextStr()
				, storeItemName
				, isRecorder
				, hasStorage
		));
		
	}

	/**
	 * Later putAll calls overwrite earlier keys, so precedence from lowest to highest is
	 * packetizer properties, store properties, then application DVR properties. The fields below
	 * are then read from that merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(
				Base64.lastIndexOf("", 455 / 86)
				, Base64.lastIndexOf("", 626 / 115)
				, getContextStr()
				, properties
		));

		// The Base set of property overrides

		this.dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.split(775 / 158, ""), 3);
		// Any configured value below 3 is logged and replaced. For example, a setting of 2
		// produces a warning and the field becomes 3.
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(
					FileChunk.split(15 - 35, "")
					, FileChunk.split(575 / 183, "")
					, getContextStr()
					, dvrMinimumAvailableChunks
					, 3
			));
			this.dvrMinimumAvailableChunks = 3;
		}

		// A delegate class is built only when a non-empty name is configured; otherwise the
		// default DvrBaseEncryptionInfoDelegate is kept.
		String encryptionDelegateClass = properties.getPropertyStr(FileChunk.split(-5 - 50, ""), "");
		if (!StringUtils.isEmpty(encryptionDelegateClass))
		{
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		}
		// The shared secret and the cupertino settings keep their current values when their
		// properties are absent.
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.split(29 + 23, ""), dvrEncryptionRepeaterSharedSecret);

		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.lastIndexOf("", 48 + 33), cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.split(1 - -24, ""), cupertinoEncryptionAPIBased);

		// Each pluggable class name is replaced by its property, so the initial field values are
		// never seen once initialization has run.
		this.chunkReaderClass = properties.getPropertyStr(Base64.lastIndexOf("", 15 * 23), "");
		this.chunkWriterClass = properties.getPropertyStr(FileChunk.split(15 * 51, ""), "");
		this.dvrFileSystemClass = properties.getPropertyStr(FileChunk.split(1095 / 182, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(Base64.lastIndexOf("", 106 - 75), "");
		this.manifestWriterClass = properties.getPropertyStr(FileChunk.split(93 - 62, ""), "");
		this.manifestReaderClass = properties.getPropertyStr(FileChunk.split(61 + 30, ""), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.split(57 * 17, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.split(96 + 70, ""), "");

		// Debug flags are read last, so the logging inside init that comes before this point uses
		// the defaults.
		debugMethods = properties.getPropertyBoolean(FileChunk.split(62 - 17, ""), false);

		debugRepeater = properties.getPropertyBoolean(FileChunk.split(704 / 131, ""), debugRepeater);
	
	}
	
	/**
	 * Builds the four substitution variables for the storage directory: the vhost name, the vhost
	 * home path, the application name and the application instance name.
	 */
	private final Map<String, String> buildExpansionVariables()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> vars = new HashMap<String, String>();
		
		vars.put(Base64.lastIndexOf("", 389 / 89), vhost.getName());
		vars.put(FileChunk.split(24 - 14, ""), vhost.getHomePath());
		vars.put(Base64.lastIndexOf("", -5 - -38), appInstance.getApplication().getName());
		vars.put(FileChunk.split(815 / 230, ""), appInstance.getName());
		
		return vars;
	}
	
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}

	/**
	 * May be null when not recording, or when this manager is not a recorder.
	 */
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * A non-recorder cannot set the recording store; the call is logged and ignored, even when the
	 * argument is null.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		// Only the recorder should set this
		if (this.isRecorder)
			this.recordingStore = recordingStore;
		else
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					Base64.lastIndexOf("", 55 + 80)
					, Base64.lastIndexOf("", 55 * 23)
					, getContextStr()
			));		
	}

	/**
	 * The default streaming store is the store used for playback and for the initial repeater
	 * snapshot. It is set when recording starts, or by initialManifest when no default exists yet.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 55 - -56)
					, Base64.lastIndexOf("", 279 / 76)
					, getContextStr()
					, streamingStore
			));

		this.streamingStore = streamingStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 55 * 19)
					, Base64.lastIndexOf("", 19 * 47)
					, getContextStr()
					, streamingStore
			));

		return streamingStore;
	}

	/**
	 * Ignores null. A store is added only when a non-negative version can be parsed from its
	 * stream name and that version is not already present; in a duplicate, the store already
	 * registered stays and the new one is not added.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (null == streamStore)
			return;

		String fullName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(fullName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(115 + 118, "")
					, Base64.lastIndexOf("", 710 / 123)
					, getContextStr()
					, version
					, fullName
			));
			return;
		}
		
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(-28 - 63, "")
					, FileChunk.split(41 * 43, "")
					, getContextStr()
					, fullName
			));
			return;
		}
		synchronized(streams)
		{
			streams.put(version, streamStore);			
		}
	}

	/**
	 * Besides removing the store's version from the map, this clears the recording store and the
	 * default streaming store when either has the same stream name, so neither field keeps
	 * pointing at a removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore storeToRemove)
	{
		WMSLoggerFactory.getLogger(selfClass).info(String.format(
				FileChunk.split(-56 - 4, "")
				, FileChunk.split(667 / 194, "")
				, getContextStr()
				, storeToRemove
		));

		if (null == storeToRemove)
			return;

		String fullName = storeToRemove.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(fullName);

		synchronized(this)
		{
			// A version that is not in the map, including a negative one from an unparsable name,
			// only causes a warning.
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(-55 - 50, "")
					, Base64.lastIndexOf("", 14 + 32)
					, getContextStr()
					, fullName
				));

			if ((this.getRecordingStreamStore() != null) && (fullName.equals(this.getRecordingStreamStore().getStreamName())))
				this.setRecordingStreamStore(null);
			if ((this.getDefaultStreamingStore() != null) && (fullName.equals(this.getDefaultStreamingStore().getStreamName())))
				this.setDefaultStreamingStore(null);
		}
	}

	/**
	 * Returns a copy of the values in ascending version order, so callers can change the map while
	 * they iterate it.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * Returns null when no store exists; otherwise returns the store with the largest version key.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null || this.streams.isEmpty())
			return null;
		
		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 when no store exists, which makes the first new version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (this.streams == null || this.streams.isEmpty())
			return -1;
		
		return streams.lastKey();
	}

	/**
	 * Looks stores up by the version parsed from the given name, not by the full name, so any name
	 * that parses to the same version finds the same store. Each lookup also records activity
	 * through touch.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (null == streamName)
			return null;

		synchronized(this)
		{
			touch();
			
			if (null == streams)
				return null;

			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return (IDvrStreamStore)streams.get(streamVersion);
		}
	}

	/**
	 * Choice of store, in order: the current recording store, then an existing store named by the
	 * version handler, then a new store under the next version number. The chosen store must
	 * accept startRecording; it then becomes both the recording store and the default streaming
	 * store. Returns null if this is not a recorder, recording is already running, or any step
	 * fails.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", -30 - 32)
					, Base64.lastIndexOf("", 109 - 46)
					, getContextStr()
					, this
			));
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
				Base64.lastIndexOf("", 21 * 21)
				, Base64.lastIndexOf("", 120 - 116)
				, getContextStr()
			));
			return null;
		}
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(1377 / 229, "")
					, FileChunk.split(43 * 17, "")
					, getContextStr()
			));
			return null;
		}
		IDvrStreamStore storeToRecord = null;
		synchronized(this)
		{
			storeToRecord = this.getRecordingStreamStore();
			if (storeToRecord == null)
			{
				// Lets the version handler pick an earlier store to keep recording into, for
				// example after a restart; a null result falls through to creating a new version.
				storeToRecord = this.getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
			if (null == storeToRecord)
			{
				// No existing store to pick up, so create a new one under a new versioned name
				String streamToRecord = this.determineNewStreamName();
		
				storeToRecord = createStreamStore(streamToRecord);
				if (null == storeToRecord)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(
							FileChunk.split(-9 - -2, "")
							, FileChunk.split(29 * 41, "")
							, getContextStr()
							, streamToRecord
					));
					return null;
				}
			}
			// If the store refuses to start, neither the recording store nor the default streaming
			// store is changed.
			if (!storeToRecord.startRecording())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
						FileChunk.split(61 - 2, "")
						, Base64.lastIndexOf("", 186 / 38)
						, getContextStr()
						, storeToRecord.getStreamName()
				));
				return null;
			}
			this.setRecordingStreamStore(storeToRecord);
			this.setDefaultStreamingStore(storeToRecord);
			// The store is told whether any encryption is configured, so its output matches the
			// keys attached in storeChunks.
			storeToRecord.setHasEncryption(this.hasEncryption());
			if (streamVersionHandler != null)
			{
				// Every other store is passed to removeStoresOnRecord, which deletes those the
				// version handler marks; the store just started is taken out of the list so it is
				// never deleted here.
				List<IDvrStreamStore> stores = this.getStreamStores();
				stores.remove(storeToRecord);
				removeStoresOnRecord(stores);
			}
		}
		// Listeners are called outside the monitor, after the store is fully set up.
		notifyRecordingStarted(storeToRecord);
		
		return storeToRecord;
	}
	/**
	 * Runs the version handler's delete test on each store; deleteArchivedStore removes the store
	 * from the map and deletes its files in the background.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> stores)
	{
		if (this.streamVersionHandler == null)
			return;
		
		for(IDvrStreamStore store : stores)
		{
			String streamName = store.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
			{
				deleteArchivedStore(streamName);  
			}
		}
	}

	/**
	 * Uses the next version after the highest one present. With no stores, getHighestVersion gives
	 * -1 and the new name carries version 0; with versions 0 and 2 present, it carries 3.
	 */
	private final String determineNewStreamName()
	{
		int maxVersion = getHighestVersion();
		String streamName = String.format(FileChunk.split(39 * 39, ""), this.streamName, (maxVersion+1));

		return streamName;
	}

	/**
	 * Returns null when this is not a recorder, nothing is recording, or the store refuses to
	 * stop. On success only the recording store is cleared; the default streaming store still
	 * refers to the stopped store, so playback can continue from it.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(55 * 51, "")
					, Base64.lastIndexOf("", -6 - -17)
					, getContextStr()
					, this
			));
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(21 * 27, "")
					, Base64.lastIndexOf("", 41 * 23)
					, getContextStr()
			));
			return null;
		}
		IDvrStreamStore storeToStop = null;
		synchronized(this)
		{
			storeToStop = this.getRecordingStreamStore();
			// No recording store means there is nothing to stop, so this returns quietly without a
			// warning.
			if (null == storeToStop)
				return null;
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					Base64.lastIndexOf("", 78 + 111)
					, Base64.lastIndexOf("", 158 / 52)
					, getContextStr()
				));
				return null;
			}
			
			if (!storeToStop.stopRecording())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
						Base64.lastIndexOf("", 11 * 29)
						, Base64.lastIndexOf("", 19 - -43)
						, getContextStr()
						, storeToStop.getStreamName()
				));
				return null;
			}

			// disassociate old store from IDvrStreamManager
			this.setRecordingStreamStore(null);
		}
		// Listeners are called after the monitor is released.
		notifyRecordingStopped(storeToStop);

		return storeToStop;
	}

	/**
	 * Pausing leaves the store in place as the recording store; while it is paused, storeChunks
	 * and storeOnMetadata reject data instead of restarting recording.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 271 / 57)
					, Base64.lastIndexOf("", 122 + 122)
					, getContextStr()
					, this
			));
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(-26 - 40, "")
					, Base64.lastIndexOf("", 3 - -36)
					, getContextStr()
			));
			return null;
		}
		IDvrStreamStore storeToPause = null;
		synchronized (this)
		{
			storeToPause = this.getRecordingStreamStore();
			if (storeToPause == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(565 / 142, "")
					, FileChunk.split(35 * 13, "")
					, getContextStr()
				));
				return null;
			}
			else if (!storeToPause.pauseRecording())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
						Base64.lastIndexOf("", 896 / 167)
						, FileChunk.split(-13 - 41, "")
						, getContextStr()
						, storeToPause.getStreamName()
				));
				return null;
			}
		}		
		notifyRecordingPaused(storeToPause);

		return storeToPause;
	}

	/**
	 * Resume works only on the current recording store and only if the store accepts it; otherwise
	 * null is returned and no listener is called.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(-3 - -13, "")
					, FileChunk.split(47 - -57, "")
					, getContextStr()
					, this
			));
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					Base64.lastIndexOf("", 308 / 100)
					, Base64.lastIndexOf("", 43 * 31)
					, getContextStr()
			));
			return null;
		}

		IDvrStreamStore storeToResume = null;
		synchronized (this)
		{
			storeToResume = this.getRecordingStreamStore();
			if (storeToResume == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(33 - 32, "")
					, Base64.lastIndexOf("", -11 - 56)
					, getContextStr()
				));
				return null;
			}
			else if (!storeToResume.resumeRecording())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
						FileChunk.split(46 + 98, "")
						, Base64.lastIndexOf("", 73 - 2)
						, getContextStr()
						, storeToResume.getStreamName()
				));
				return null;
			}
		}
		notifyRecordingResumed(storeToResume);

		return storeToResume;
	}

	/**
	 * Rebuilds a store for an archived stream from its files. The can-record, can-play and
	 * encryption flags come from the manifest holder passed in. The manifest content and chunk
	 * duration come from what is read from the store's own file system. Nothing is loaded when
	 * hasStorage is false.
	 */
	public IDvrStreamStore loadArchivedStore(String streamToLoad, DvrManifestHolder manifestHolder)
	{
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
				FileChunk.split(-27 - 31, "")
				, Base64.lastIndexOf("", 76 + 33)
				, getContextStr()
			));
			return null;
		}
		boolean canRecord = manifestHolder.getPropertyBoolean(FileChunk.split(47 * 41, ""), false);
		boolean canPlay = manifestHolder.getPropertyBoolean(FileChunk.split(15 * 27, ""), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(Base64.lastIndexOf("", 1385 / 202), false);

		IDvrStreamStore storeToLoad = null;
		synchronized(this)
		{
			// createStreamStore has already registered the store, sent the create and init
			// notifications, and called init before the archived manifest is imported below.
			storeToLoad = createStreamStore(streamToLoad);
			if (storeToLoad == null)
				return null;
			
			IDvrManifest newManifest = storeToLoad.getManifest();
			// Manifest refresh is disabled while the imported content is copied in, and enabled
			// again after the flags are set.
			if (newManifest instanceof DvrManifestBase) {
				((DvrManifestBase)newManifest).disableManifestRefresh(true);
			}
			IDvrFileSystem fileSystem = storeToLoad.getFileSystem();
			DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
			
			// If reading the manifest fails, the store is still kept with the flags from the
			// manifest holder but with no imported entries.
			if (manifestReader.loadManifestFromFileSystem())
			{
				IDvrManifest readManifest = manifestReader.getManifest();
				DvrManifestHolder manifestInfo = manifestReader.getMainManifestInfo();
				// copy the readManifest to the current manifest
				newManifest.importManifest(readManifest, false);
				
				// Chunk Duration
				int chunkDuration = manifestInfo.getPropertyInt(Base64.lastIndexOf("", 1085 / 220), 0);
				if (chunkDuration > 0)
				{
					IDvrChunker chunker = storeToLoad.getChunker();
					// Only a positive stored duration changes the chunker; zero, or a missing
					// value that defaults to 0, keeps the chunker's own setting.
					chunker.setChunkGroupDuration(chunkDuration);
				}
			}

			storeToLoad.setCanRecord(canRecord);
			storeToLoad.setCanPlay(canPlay);
			storeToLoad.setHasEncryption(hasEncryption);

			if (newManifest != null && newManifest instanceof DvrManifestBase) {
				((DvrManifestBase)newManifest).disableManifestRefresh(false);
			}
		}

		if (storeToLoad != null)
			notifyDvrStreamStoreLoaded(storeToLoad);
		
		return storeToLoad;
	}

	/**
	 * Removes the store from the map, then renames its folder to an unused name so the original
	 * name is free at once, and deletes the renamed folder on the vhost handler thread pool. The
	 * store may be null when it was not loaded; the folder is still deleted.
	 */
	public void deleteArchivedStore(String streamToDelete)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(712 / 223, "")
					, FileChunk.split(29 * 47, "")
					, getContextStr()
					, streamToDelete
			));

		IDvrStreamStore store = getStreamStore(streamToDelete);
		if (store != null)
		{
			removeStreamStore(store);
		}

		try
		{
			String contextStr = appInstance.getContextStr();
			// Original IDvrFileSystem
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr);

			// If the rename fails, the deletion goes ahead on the original folder name.
			String streamDirName = streamToDelete;
			String renamedToStream = determineUniqueDeleteFolderName(fileSystem, streamToDelete);
			if (fileSystem.rename(streamToDelete, renamedToStream))
			{
				streamDirName = renamedToStream;
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						Base64.lastIndexOf("", 29 * 61)
						, Base64.lastIndexOf("", 997 / 220)
						, getContextStr()
						, streamToDelete
						, renamedToStream
				));
			}

			// IDvrFileSystem pointing at the folder to delete
			IDvrFileSystem localfs = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr + IDvrFileSystem.separator + streamDirName);
			// The runnable gets a file system rooted at the stream's own folder under the instance
			// context, so only that subtree is targeted.
			DeleteArchivedStreamStoreRunnable deleteRunnable = new DeleteArchivedStreamStoreRunnable(this, store, localfs);
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(deleteRunnable);
		}
		catch (Exception e)
		{
			// Any failure while building the file systems or scheduling the task is only logged;
			// the store has already left the map by then.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(
				Base64.lastIndexOf("", 56 + 18)
				, FileChunk.split(821 / 186, "")
				, getContextStr()
			));
		}
	}

	/**
	 * Tries the stream name plus a fixed suffix first, then inserts a counter starting at 0. For
	 * example, if the plain suffixed name and the name with 0 both exist, the name with 1 is
	 * returned. The loop continues until it finds an unused name.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String streamName)
	{
		String retVal = streamName + FileChunk.split(113 + 119, "");

		if (!fileSystem.exists(retVal))
			return retVal;
		
		// Do the iterative search.
		int attempt = 0;
		while(true)
		{
			retVal = streamName + "" + attempt + FileChunk.split(-10 - -22, "");
			if (!fileSystem.exists(retVal))
				return retVal;
			attempt++;
		}
	}

	/**
	 * Logs the call and defers to the base class, which leads to internalResetStream for the
	 * actual reset.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(3 * 17, "")
					, FileChunk.split(37 * 47, "")
					, getContextStr()
					, stream
			));
		super.resetStream(stream);
	}

	@Override
	public void internalResetStream(IMediaStream stream)
	{
		String msg = FileChunk.split(43 * 29, "") + getContextStr() + "";
		WMSLoggerFactory.getLogger(selfClass).info(msg);

		// Resets the recording store rather than the packetizer state.
		this.resetStream();
	}

	/**
	 * Resets the recording store under lock, so a repeater message cannot be appended partway
	 * through a reset. Listeners are told even when there is no recording store; they then receive
	 * null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(953 / 139, "")
					, FileChunk.split(36 - 8, "")
					, getContextStr()
			));

		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (null != recordingStore)
		{
			synchronized(lock)
			{
				recordingStore.reset();
			}
		}
		this.notifyRecordingReset(recordingStore);
	}
	
	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * False for a non-recorder or when there is no recording store; otherwise the store's own
	 * state decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (null == recordingStore)
			return false;
		return recordingStore.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (null == recordingStore)
			return false;
		return recordingStore.isRecordingPaused();
	}

	/**
	 * Construction and registration happen under the monitor, and an exception from
	 * constructStreamStore is logged and turned into a null result. The create notification, init
	 * and init notification follow outside the monitor, in that order, so listeners see the store
	 * before and after it initializes.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore retVal = null;
		synchronized(this)
		{
			try {
				retVal = constructStreamStore(streamName);
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(selfClass).warn(String.format(
	                    Base64.lastIndexOf("", 1321 / 199),
	                    Base64.lastIndexOf("", 400 / 82),
	                    getContextStr(),
	                    this.streamName,
	                    e.toString()));
			}

			if (null == retVal)
				return null;

			this.addStreamStore(retVal);
		}
		
		
		if (null != retVal)
			notifyDvrStreamStoreCreate(retVal);

		retVal.init();
		notifyDvrStreamStoreInit(retVal);
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 47 * 19)
					, FileChunk.split(34 + 126, "")
					, getContextStr()
					, retVal
			));

		return retVal;
	}

	// Subclasses implement this
	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * The base shutdown runs first. The recording store is then shut down before the other stores,
	 * and each one is removed from the map and reported as destroyed.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 9 * 25)
					, Base64.lastIndexOf("", 1182 / 194)
					, getContextStr()
			));
		
		super.shutdown();

		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (recordingStore != null)
		{
			shutdownStore(recordingStore);
		}
		
		// Iterates a copy, because shutdownStore removes each store from the map during the loop;
		// the reference check stops the recording store from being shut down twice.
		List<IDvrStreamStore> stores = this.getStreamStores();
		if (!stores.isEmpty())
		{
			for(IDvrStreamStore store : stores)
			{
				if (store != recordingStore)
					shutdownStore(store);
			}
		}
	}
	
	/**
	 * Repeater and repeater-edge managers never time out here. The argument is used as the time of
	 * this check: with no update yet, the first check records a start time and a later check more
	 * than streamStartupTimeout after it times out. Otherwise the check times out when the last
	 * update is more than streamTimeout old.
	 */
	@Override
	protected void checkTimeout(long lastStreamStartTime)
	{
		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;
		
		// times out only if no data arrived within the startup timeout, or the last update is older than the timeout
		boolean timeout = false;
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// For example, the first check at time 1000 records 1000; a check at 62000 is
				// 61000 later, more than 60000, so it times out.
				if (this.lastStreamStartTime == -1)
					this.lastStreamStartTime = lastStreamStartTime;
				else if ((lastStreamStartTime - this.lastStreamStartTime) > streamStartupTimeout)
					timeout = true;

			}
			else if ((lastStreamStartTime - lastStreamUpdate) > streamTimeout)
			{
				timeout = true;
			}
		}

		if (timeout)
		{
			// An active recording store means the recorder is removed as well as the packetizer.
			if (this.recordingStore != null)
			{
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						Base64.lastIndexOf("", 115 / 34)
						, Base64.lastIndexOf("", 857 / 245)
						, getContextStr()
				));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 910 / 182)
					, FileChunk.split(692 / 128, "")
					, getContextStr()
			));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}

	}

	/**
	 * Order matters: the store shuts down before it leaves the map, and listeners hear of its
	 * destruction last.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		this.removeStreamStore(store);			
		notifyDvrStreamStoreDestroy(store);
	}

	/**
	 * Returns -1 when recording is paused, cannot be started, or has no store; otherwise returns
	 * the recording store's result. Recording starts automatically on the first data that arrives.
	 * Each accepted call advances nextChunkId and rotates keys before the current encryption infos
	 * are attached to the first and second packets; the third packet gets none.
	 */
	public long storeChunks(
			int firstType, DvrPacketHolder firstDataPacket,
			int secondType, DvrPacketHolder secondDataPacket,
			int thirdType, DvrPacketHolder thirdDataPacket
	)
	{
		touch();

		// Checked before the automatic start, so a paused recording is not restarted by incoming
		// data.
		if (this.isRecordingPaused())
			return -1;
		
		if (!isRecording())
		{
			this.startRecording();
		}

		if (!isRecording())
			return -1;

		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (null == recordingStore)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
				FileChunk.split(986 / 149, "")
				, Base64.lastIndexOf("", 492 / 91)
				, getContextStr()
			));
			return -1;
		}
		
		nextChunkId++;
		this.rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		if (secondDataPacket != null)
			secondDataPacket.addEncryptions(encryptions);
		if (firstDataPacket != null)
			firstDataPacket.addEncryptions(encryptions);

		return recordingStore.storeChunks(firstType, firstDataPacket, secondType, secondDataPacket, thirdType, thirdDataPacket);
	}

	/**
	 * Same pattern as storeChunks without the encryption step: paused or null input is rejected,
	 * and recording starts automatically before the metadata goes to the store.
	 */
	public boolean storeOnMetadata(long timecode, long timecodeUTC, AMFPacket packet)
	{
		touch();

		if (this.isRecordingPaused())
			return false;

		// The null check comes before any attempt to start recording, so a bad packet cannot
		// trigger a recording.
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(409 / 64, "")
					, FileChunk.split(753 / 159, "")
					, FileChunk.split(10 - 53, "")
					, getContextStr()
			));
			return false;
		}

		if (!isRecording())
			this.startRecording();

		if (!isRecording())
			return false;

		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (null == recordingStore)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
				FileChunk.split(26 + 32, "")
				, FileChunk.split(37 - -43, "")
				, Base64.lastIndexOf("", 43 - 33)
				, getContextStr()
			));
			return false;
		}
		return recordingStore.storeOnMetadata(timecode, timecodeUTC, packet);
	}

	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}

    /**
     * Copies the list while holding its lock, so the notify methods can call listeners without the
     * lock.
     */
    private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
    {
    	synchronized(dvrRecordingListeners)
    	{
        	return new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
    	}
    }

	protected void notifyRecordingStarted(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 23 * 49)
					, getContextStr()
					, store
			));
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners)
			listener.recordingStarted(store);
	}

	protected void notifyRecordingPaused(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 19 * 15)
					, getContextStr()
					, store
			));
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners)
			listener.recordingPaused(store);
	}

	protected void notifyRecordingResumed(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 46 + 107)
					, getContextStr()
					, store
			));
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners)
			listener.recordingResumed(store);
	}

	protected void notifyRecordingReset(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(102 - 64, "")
					, getContextStr()
					, store
			));
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners)
			listener.recordingReset(store);
	}

	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 210 / 43)
					, getContextStr()
					, store
			));
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners)
				listener.recordingStopped(store);
	}

	/**
	 * Passes the store's timecode change to every recording listener: the prior maximum timecode,
	 * the change applied and the time map.
	 */
	public void notifyTimeReset(IDvrStreamStore store,
			long priorMaxTimecodeMsRecorded,
			long maxTimecodeMsRecordedDelta,
			TimeMapRecord timeMap)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
				FileChunk.split(906 / 206, "")
				, getContextStr()
				, maxTimecodeMsRecordedDelta
				, priorMaxTimecodeMsRecorded
				, timeMap
			));
		
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners)
			listener.timeReset(store, priorMaxTimecodeMsRecorded, maxTimecodeMsRecordedDelta, timeMap);
	}

	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", 123 + 59) + store);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners)
			listener.dvrStreamStoreCreate(store);
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.split(-36 - 20, "") + store);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners)
			listener.dvrStreamStoreInit(store);
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.split(3 * 55, "") + store);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners)
			listener.dvrStreamStoreDestroy(store);
	}

	/**
	 * Unlike the other store events, listeners also receive this manager, alongside the loaded
	 * store.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", 17 - 4) + store);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners)
			listener.dvrStreamStorageLoaded(this, store);
	}

	/**
	 * Reports the result of deleting a store's storage; the store may be null when
	 * deleteArchivedStore was called for a stream that was not loaded.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fs, boolean success)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.split(1348 / 233, "") + success + FileChunk.split(7 * 45, "") + streamStore + Base64.lastIndexOf("", 11 * 15) + fs);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners)
			listener.dvrStreamStorageDeleted(streamStore, fs, success);
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
    {
    	synchronized(dvrStoreListeners)
    	{
        	return new ArrayList<IDvrStoreListener>(dvrStoreListeners);
    	}
    }

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy() {
		return this.archiveStrategy;
	}

	public String getDvrStorageDir() {
		return this.dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return this.streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
    /**
     * Packets are not handled here; activity is recorded through internalHandlePacket instead.
     */
    @Override
    public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    }
    @Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 68 + 82)
					, Base64.lastIndexOf("", -59 - -24)
					, getContextStr()
					, stream.getName()
			));
		}
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}
	
	/**
	 * Returns the sequence of the newest repeater holder, or -1 when the history is empty.
	 */
	@Override
	public long getRepeaterLastSeqence() {
		long repeaterLastSequence = -1;
		synchronized(lock)
		{
			int len = repeaterHolders.size();
			if (len > 0)
				repeaterLastSequence = repeaterHolders.get(len-1).getSequence();
		}
		return repeaterLastSequence;
	}
	
	// always add the heartbeat and keep the history
	public void addRepeaterHeartBeatItem() {
		// Recording activity keeps the stream from timing out. The heartbeat takes the next
		// sequence number like any other repeater message, so sequences stay consecutive.
		touch();
		
		synchronized(lock)
		{
			DvrRepeaterHolder packetHolderHeartBeat = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, FileChunk.split(16 - -29, ""));
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						FileChunk.split(-55 - 2, "")
						, FileChunk.split(581 / 127, "")
						, getContextStr()
						, packetHolderHeartBeat
				));
	
			this.repeaterHolders.add(packetHolderHeartBeat);
		}
	}
	
	/**
	 * A null state or store name is rejected with nothing recorded. Otherwise a repeater store's
	 * live flag is updated from the state, and the state change is appended to the history even if
	 * the store is unknown, so repeaters further down still receive it.
	 */
	public void stateChange(String storeName, DvrStreamStoreState state) {
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					Base64.lastIndexOf("", 32 - 17)
					, Base64.lastIndexOf("", 63 * 31)
					, getContextStr()
					, storeName
					, state
			));

		if (state == null) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					Base64.lastIndexOf("", 23 - -55)
					, Base64.lastIndexOf("", 27 + 125)
					, getContextStr()
			));
			return;
		}
		if (storeName == null) 
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(
					Base64.lastIndexOf("", 55 * 27)
					, FileChunk.split(29 - 25, "")
					, getContextStr()
					, storeName
			));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore dvrStaleStore = getStreamStore(storeName);
			if (dvrStaleStore == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
						Base64.lastIndexOf("", -20 - 35)
						, Base64.lastIndexOf("", 1153 / 252)
						, getContextStr()
						, storeName
				));
			}
			else if (dvrStaleStore != null && state != null) {
				// Only repeater stores carry a live flag; any other store type is left unchanged.
				if (dvrStaleStore instanceof DvrRepeaterStreamStore) {
					((DvrRepeaterStreamStore)dvrStaleStore).setIsLive(state.isLive());
				}
			}		
			
			DvrRepeaterHolder repeaterHolderStateChange = new DvrRepeaterHolder(7, repeaterSequence, storeName, state);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						Base64.lastIndexOf("", 85 + 110)
						, FileChunk.split(717 / 172, "")
						, getContextStr()
						, repeaterHolderStateChange
				));
			this.repeaterHolders.add(repeaterHolderStateChange);
			
		}
	}
	
	/**
	 * A new repeater session starts here. A missing store is created, marked playable, made
	 * recordable only on a recorder, and becomes the default streaming store if there is none. An
	 * existing store is reset so the incoming manifest replaces its content. The manifest is then
	 * appended to the history under a new sequence.
	 */
	public void initialManifest(String storeName, IDvrManifest initialManifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(57 + 2, "")
					, FileChunk.split(910 / 194, "")
					, getContextStr()
					, isRepeater
			));
		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore dvrStaleStore = getStreamStore(storeName);
			
			// Create if missing
			if (dvrStaleStore == null)
			{
				// createStreamStore can return null if construction fails, and the calls that
				// follow assume a store was created.
				dvrStaleStore = createStreamStore(storeName);
				dvrStaleStore.setCanRecord(isRecorder);
				dvrStaleStore.setCanPlay(true);
				
				if (this.getDefaultStreamingStore() == null)
				{	
					setDefaultStreamingStore(dvrStaleStore);
				}
			}
			// Reset if it exists
			else
				dvrStaleStore.reset();
			
			DvrRepeaterHolder repeaterHolderInitialManifest = new DvrRepeaterHolder(4, repeaterSequence, storeName, initialManifest);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						FileChunk.split(10 - 5, "")
						, Base64.lastIndexOf("", 1507 / 235)
						, getContextStr()
						, repeaterHolderInitialManifest
				));
			this.repeaterHolders.add(repeaterHolderInitialManifest);
		}
	}
	
	/**
	 * Marks the initial manifest of the given store as fully loaded.
	 * @param storeName The name of the store whose manifest has been loaded
	 */
	public void initialManifestEnd(String storeName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(37 * 51, "")
					, FileChunk.split(439 / 103, "")
					, getContextStr()
					, isRepeater
			));
		touch();
		
		synchronized(lock)
		{
			// A store of another type, or an unknown name, is not flagged, but the end marker is
			// still appended to the history.
			IDvrStreamStore dvrStaleStore = getStreamStore(storeName);
			if (dvrStaleStore instanceof DvrStreamStoreBase) {
				((DvrStreamStoreBase)dvrStaleStore).isManifestLoaded = true;
			}
			
			DvrRepeaterHolder repeaterHolderInitialManifestEnd = new DvrRepeaterHolder(8, repeaterSequence, storeName);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						FileChunk.split(47 * 11, "")
						, Base64.lastIndexOf("", 33 * 43)
						, getContextStr()
						, repeaterHolderInitialManifestEnd
				));
			this.repeaterHolders.add(repeaterHolderInitialManifestEnd);
		}

	}	
	
	/**
	 * Builds a complete snapshot of the default streaming store for a new reader: its manifest,
	 * its recorded entries for a fixed list of entry types, its current state and an end marker.
	 * Every item carries the current last sequence, so the reader can continue with
	 * getRepeaterItemsDvr from that point.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> responseList) 
	{
		IDvrStreamStore dvrStore = getDefaultStreamingStore();
		if (dvrStore == null) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					Base64.lastIndexOf("", 61 * 35)
					, Base64.lastIndexOf("", 15 * 37)
					, getContextStr()
					, dvrStore
					));				
			return;
		}		
		IDvrManifest manifest = dvrStore.getManifest();
		
		// This sequence is read before the snapshot is built and without holding lock, so a
		// message appended in between may be included in the snapshot and also returned again by a
		// later request.
		long requestSequence = getRepeaterLastSeqence();
		if (debugRepeater) {
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
				Base64.lastIndexOf("", 909 / 182)
				, Base64.lastIndexOf("", 63 * 13)
				, getContextStr()
			));
			DvrManifestDebugUtils.dumpManifest(String.format(
					Base64.lastIndexOf("", 21 * 17)
					, getContextStr()
				)
				, manifest
			);
		}
		
		
		String streamName = dvrStore.getStreamName();

		// The items use the same holder kinds as initialManifest (4), stateChange (7) and
		// initialManifestEnd (8), so a reader handles the snapshot the same way as a live session.
		DvrRepeaterHolder packetHolderinitialManifest = new DvrRepeaterHolder(4, requestSequence, streamName, manifest);
		responseList.add(packetHolderinitialManifest);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, requestSequence, responseList, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, requestSequence, responseList, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, requestSequence, responseList, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, requestSequence, responseList, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, requestSequence, responseList, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, requestSequence, responseList, manifest.getRecordedEntries(18));

		DvrStreamStoreState state = new DvrStreamStoreState(dvrStore.isRecording(), dvrStore.isRecordingPaused(), dvrStore.isLive(), dvrStore.canRecord(), dvrStore.canPlay());
		DvrRepeaterHolder packetHolderStateChange = new DvrRepeaterHolder(7, requestSequence, streamName, state);
		responseList.add(packetHolderStateChange);

		DvrRepeaterHolder packetHolderFinalize = new DvrRepeaterHolder(8, requestSequence, streamName);
		responseList.add(packetHolderFinalize);
		
		return;
	}

	/**
	 * A null or empty removal group, or a null store name, is rejected with nothing recorded.
	 * Otherwise the entries are purged from the store when it exists, and the purge is appended to
	 * the history either way.
	 */
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup dvrEntryRemovalGroup)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(147 / 49, "")
					, FileChunk.split(543 / 155, "")
					, getContextStr()
					, storeName
			));

		if ((dvrEntryRemovalGroup == null) || (dvrEntryRemovalGroup.isEmpty()))
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					FileChunk.split(96 + 15, "")
					, FileChunk.split(-39 - -44, "")
					, getContextStr()
			));
			return;
		}

		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(
					Base64.lastIndexOf("", 377 / 121)
					, Base64.lastIndexOf("", 771 / 161)
					, getContextStr()
					, storeName
			));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore dvrStore = getStreamStore(storeName);
			if (dvrStore == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
						Base64.lastIndexOf("", 814 / 211)
						, Base64.lastIndexOf("", 42 - 7)
						, getContextStr()
						, storeName
				));
			}
			else
				dvrStore.purgeEntries(dvrEntryRemovalGroup);
			
			DvrRepeaterHolder repeaterHolderManifestPurge = new DvrRepeaterHolder(6, repeaterSequence, storeName, dvrEntryRemovalGroup);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						Base64.lastIndexOf("", 39 - -38)
						, Base64.lastIndexOf("", 40 - -24)
						, getContextStr()
						, repeaterHolderManifestPurge
				));
			this.repeaterHolders.add(repeaterHolderManifestPurge);
		}
	}

	/**
	 * Mirrors purgeManifestEntries: null or empty lists and null names are rejected; otherwise the
	 * entries are added to the store if it is known, and the addition is always appended to the
	 * history for repeaters.
	 */
	public void addManifestEntries(String storeName, List<DvrManifestEntry> dvrEntryList)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(
					FileChunk.split(-65 - 41, "")
					, FileChunk.split(462 / 144, "")
					, getContextStr()
					, storeName
					, dvrEntryList
			));

		if ((dvrEntryList == null) || (dvrEntryList.isEmpty()))
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(
					Base64.lastIndexOf("", 714 / 167)
					, FileChunk.split(55 - -21, "")
					, getContextStr()
			));
			return;
		}
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(
					FileChunk.split(1405 / 202, "")
					, FileChunk.split(34 + 109, "")
					, getContextStr()
					, storeName
			));
			return;
		}

		synchronized(lock)
		{

			IDvrStreamStore dvrStore = getStreamStore(storeName);
			if (dvrStore == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(
						FileChunk.split(41 * 13, "")
						, Base64.lastIndexOf("", 506 / 104)
						, getContextStr()
						, storeName
				));
			}
			else
				dvrStore.addManifestEntries(dvrEntryList);
			
			DvrRepeaterHolder repeaterHolderManifestAdd = new DvrRepeaterHolder(5, repeaterSequence, storeName, dvrEntryList);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(
						Base64.lastIndexOf("", 17 + 61)
						, FileChunk.split(43 + 7, "")
						, getContextStr()
						, repeaterHolderManifestAdd
				));
			this.repeaterHolders.add(repeaterHolderManifestAdd);
		}
	}

	/**
	 * A negative sequence returns the whole history. Otherwise the start index is the requested
	 * sequence minus the first holder's sequence, and the request includes that holder. For
	 * example, with sequences 10 to 14, a request for 12 gives index 2 and returns 12, 13 and 14.
	 * A request below the first sequence, or beyond the last, returns nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> responseList, long requestSequence) 
	{
		synchronized(lock)
		{
			if (requestSequence < 0)
			{
				if (this.debugRepeater)
				{
					for (DvrRepeaterHolder holder : repeaterHolders)
						WMSLoggerFactory.getLogger(selfClass).info(String.format(
								FileChunk.split(4 + 39, "")
								, getContextStr()
								, holder
						));		
				}			
				responseList.addAll(repeaterHolders);
			}
			else
			{
				int len = repeaterHolders.size();
				
				if (len > 0)
				{
					DvrRepeaterHolder firstItem = repeaterHolders.get(0);
					long sequenceStart = firstItem.getSequence();
					long firstItemIdx = requestSequence - sequenceStart;
					
					if (firstItemIdx >= 0)
					{
						for(int i = (int)firstItemIdx; i < len; i++)
						{
							DvrRepeaterHolder holder = repeaterHolders.get((int)i);		
							if (this.debugRepeater)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(
										FileChunk.split(-35 - -49, "")
										, getContextStr()
										, holder
								));		
							responseList.add(holder);
						}
					}
				}
			}			
		}
	}
	
	/**
	 * Marks activity with the current wall-clock time through the base touch(long), which
	 * checkTimeout depends on.
	 */
	protected void touch() {
		touch(System.currentTimeMillis());
	}
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
		return this.encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a new list on each call containing whichever key infos are set, cupertino first and
	 * then the PlayReady info; the list is empty when neither is configured.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();
		if (this.cupertinoEncInfo != null)
			list.add(this.cupertinoEncInfo);
		if (this.playReadyKeyInfo != null)
			list.add(this.playReadyKeyInfo);
		
		return list;
	}
	
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the cupertino key is rotated per chunk; the PlayReady info stays fixed after init.
	 */
	protected void rotateEncryptionKeys(long nextChunkId)
	{
		rotateCupertinoEncryptionKey(nextChunkId);
	}
	
	/**
	 * True as soon as cupertino encryption is configured, even if no key info was obtained.
	 */
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	protected boolean hasCupertinoEncryption() {
		
		if (this.cupertinoEncryptionAPIBased  || (this.cupertinoEncryptionBaseURL != null) || (this.cupertinoEncInfo != null))
			return true;
		
		return false;
	}

	/**
	 * Picks the key source in this order: the module API when API-based encryption is set, then a
	 * key from the HTTP streamer context when a base URL is set, then the packetizer's cupertino
	 * settings. The first two keep a result only when a valid or non-null key is produced. The
	 * resulting key and URL are then logged.
	 */
	private final void initCupertinoEncryption()
	{
		// If encryption is requested, encKey must be created to be valid
		if (this.cupertinoEncryptionAPIBased)
		{
			// The module functions fill in this empty info; it is stored only if they make it
			// valid.
			CupertinoEncInfo currentEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, currentEncInfo, -1, 1);
			if (currentEncInfo.isValid())
			{
				synchronized(encLock)
				{
					this.cupertinoEncInfo = currentEncInfo;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			// The URL is built from the configured base, the application name, the instance name
			// and the URL-encoded stream name, and the info is marked internal.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String urlBase = cupertinoEncryptionBaseURL;
				if (!urlBase.endsWith(""))
					urlBase += "";
				
				String encKeyURL = urlBase + appInstance.getApplication().getName() + ""
						+ appInstance.getName() + ""
						+ HTTPStreamerUtils.urlEncode(streamName)
						+ FileChunk.split(123 + 52, "");
				synchronized(encLock)
				{
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyURL);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			// Used when neither API-based encryption nor a base URL is configured; a null result
			// leaves cupertinoEncInfo unset.
			CupertinoEncInfo encKeyInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encKeyInfo != null) {
				synchronized(encLock)
				{
					this.cupertinoEncInfo = encKeyInfo;		
				}
			}
		}
		
		// The values are copied under encLock so the log calls below can run without holding it.
		String encKeyHex = null;
		String encKeyURL = null;
		synchronized(encLock)
		{
			if (cupertinoEncInfo != null)
			{
				encKeyHex = cupertinoEncInfo.getEncKey();
				encKeyURL = cupertinoEncInfo.getEncUrl();
			}
		}
		
		if (cupertinoEncInfo != null)
		{
			if (encKeyHex != null) {
				// only the tail of the key is logged
				String encKeyHexSubstring = encKeyHex.substring(28);
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.split(203 / 32, "") + getContextStr() + Base64.lastIndexOf("", -62 - 60) + encKeyHexSubstring);
			}
			
			if (encKeyURL != null) {
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.split(52 - 56, "") + getContextStr() + Base64.lastIndexOf("", 89 + 57) + encKeyURL);
			}
		}
	}

	/**
	 * Only API-based encryption rotates keys. The module works on a copy of the current info, or
	 * on a new one if none exists, so a partial or invalid update never replaces the live info.
	 * The copy is installed only when it is valid and differs from the current info.
	 */
	private final void rotateCupertinoEncryptionKey(long nextChunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo controlledInfoChange = null;
			synchronized(encLock)
			{
				if (cupertinoEncInfo == null)
					controlledInfoChange = new CupertinoEncInfo();
				else
					controlledInfoChange = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, controlledInfoChange, nextChunkId, 3);
			if (controlledInfoChange.isValid())
			{
				synchronized(encLock)
				{
					if (!controlledInfoChange.equals(cupertinoEncInfo))
					{
						cupertinoEncInfo = controlledInfoChange;
					}
				}
			}
		}
	}

	/**
	 * Starts from the PlayReady info configured for the packetizer, or from an empty one, lets the
	 * module functions complete it, and keeps it only if it ends up complete. Otherwise
	 * playReadyKeyInfo stays null and hasPlayReadyEncryption is false.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo myKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		// init playready info
		if (myKeyInfo == null)
			myKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, myKeyInfo);
		
		if (!myKeyInfo.isComplete())
			myKeyInfo = null;
		
		if (myKeyInfo != null)
		{
			playReadyKeyInfo = myKeyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 35 - -56) + getContextStr() + FileChunk.split(49 + 15, "") +
					PlayReadyUtils.algorithmIdToString(myKeyInfo.getAlgorithmId()) + FileChunk.split(555 / 105, "") + myKeyInfo.getKeyIdAsString());
		}
	}

	protected boolean hasPlayReadyEncryption()
	{
		return this.playReadyKeyInfo != null;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.split(51 * 7, ""),
			Base64.lastIndexOf("", -44 - -32),
			streamName,
			streamingStore,
			recordingStore,
			streams,
			nextVersion
		);
	}


}

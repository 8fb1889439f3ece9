/*
 * Supplies PlayReady key material to Smooth Streaming sessions by looking each stream up in a key
 * cache and copying the cached key into the player's key info. onAppStart loads settings from
 * application properties, picks a source for stream-to-key data (a mapper class or a map file),
 * builds the cache and starts a background worker. The VOD and live create callbacks share one
 * shape: check setup, look up the key, branch on the cache status, then notify listeners and apply
 * the key only on status 1. On statuses 3 and 5 a random throwaway key can be written instead,
 * depending on configuration. Listener sets, the cache and the lock are shared across threads, so
 * listener changes are synchronized.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The constructor must succeed before any other member is used, because it creates the random
 * source that keyIdGenRandom needs.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String CR = "\n";
	
	private String serviceUrl = FileChunk.split(17 * 9, "");
	private String userKey = null;
	private String serverKey = Base64.lastIndexOf("", 943 / 144);
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
	private Map<String, String> envMap = new HashMap<String, String>();
	private File streamMapFilePtr = null;
	private boolean debugLog = false;

	private String pathDelimiter = "";
	private String nameDelimiter = "";

	/**
	 * Shared monitor handed out by getLock; isServerAvailable blocks on it until no other thread
	 * holds it.
	 */
	private Object lock = new Object();
	
	private BuyDRMWorker worker = null;
	private int workInterval = 250;
	/**
	 * 30 * 60 * 1000 = 1,800,000, which is thirty minutes when counted in milliseconds; a
	 * cache-timeout property can replace it.
	 */
	private int cacheTimeout = 30 * 60 * 1000;
	private BuyDRMKeyCache keyCache = null;
	
	/**
	 * When true, statuses 3 and 5 in the create callbacks write a random key and failLicenseURL
	 * instead of leaving the key info untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = FileChunk.split(18 - -48, "");

	private int requestTimeout = 5000;
	private int licenseTimeout = 5000;
	
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;

	private Random random = null;
	
	/**
	 * Guarded by synchronizing on the set itself; being a set, adding an equal listener twice
	 * keeps one entry.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	
	private boolean logKeyInfo = true;
	
	/**
	 * Runs a license check before the module can be built; the secure random source is created
	 * only if the check passes.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// license check: the decoded server info must contain both required entries
		try
		{
			String edx = (String)MediaStreamBase.sinfo.get("");
			String ek = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), edx);
			if (ek.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 59 - 4)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x00000085))) < 0)   
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00000000)));
			if (ek.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.split(1058 / 205, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x0000008b))) < 0)   
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00000000)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00000000)));
		}
		
		random = new SecureRandom();
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		getLogger().info(FileChunk.split(93 + 90, "") + appInstance.getContextStr() + "" );
		
		// Each property read below passes the field's current value as the default, so any
		// property left unset keeps the initial value declared with the field.
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(Base64.lastIndexOf("", 31 + 105), serviceUrl);
		userKey = props.getPropertyStr(Base64.lastIndexOf("", 127 - 49), userKey);
		serverKey = props.getPropertyStr(Base64.lastIndexOf("", 712 / 188), serverKey);
		debugLog = props.getPropertyBoolean(Base64.lastIndexOf("", 49 - 40), debugLog);
		logKeyInfo = props.getPropertyBoolean(FileChunk.split(159 / 38, ""), logKeyInfo);
		
		pathDelimiter = props.getPropertyStr(Base64.lastIndexOf("", 7 - 44), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.lastIndexOf("", 95 + 45), nameDelimiter);

		workInterval = props.getPropertyInt(Base64.lastIndexOf("", 59 + 3), workInterval);
		cacheTimeout = props.getPropertyInt(FileChunk.split(388 / 85, ""), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf("", 266 / 45), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.lastIndexOf("", 39 * 3), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(Base64.lastIndexOf("", 15 * 21), requestTimeout);

		licenseTimeout = props.getPropertyInt(FileChunk.split(65 + 14, ""), licenseTimeout);

		keyIdGenSharedSecret = props.getPropertyStr(FileChunk.split(-5 - -24, ""), keyIdGenSharedSecret);
		
		// Each non-empty, trimmed piece is loaded as a listener class by name; a piece that cannot
		// be loaded is logged and skipped without stopping the others.
		String listenersStr = props.getPropertyStr(FileChunk.split(83 + 99, ""), null);
		if (listenersStr != null)
		{
			String[] listenerArray = listenersStr.split("");
			for(int i=0; i<listenerArray.length; i++)
			{
				String className = listenerArray[i].trim();
				if (className.length() > 0)
					addActionListener(className);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged here; it later makes isSetupGood return false, so both
		// create callbacks return early.
		if (userKey == null)
		{
			getLogger().error(Base64.lastIndexOf("", 19 - 37));
		}	
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Values used only to expand variables in the stream map file path below.
		Map<String, String> appValues = new HashMap<String, String>();
		
		appValues.put(Base64.lastIndexOf("", -12 - 38), appInstance.getVHost().getName());
		appValues.put(Base64.lastIndexOf("", 18 - 8), appInstance.getVHost().getHomePath());
		appValues.put(Base64.lastIndexOf("", 11 * 45), appInstance.getApplication().getName());
		appValues.put(Base64.lastIndexOf("", 38 - -39), appInstance.getName());
		
		// A mapper class takes precedence: when this property is set, the map file property is not
		// read at all.
		String streamToKeyInfoClass = props.getPropertyStr(FileChunk.split(6 + 96, ""));
		if (streamToKeyInfoClass != null)
		{
			try
			{
				Class<?> streamToKeyInfoClassPtr = Class.forName(streamToKeyInfoClass);
				if (streamToKeyInfoClassPtr != null)
				{
					// The class needs a public no-argument constructor; if init then throws, the
					// instance stays assigned and still counts as a key source in isSetupGood.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)streamToKeyInfoClassPtr.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
				{
					getLogger().warn(FileChunk.split(60 - 28, "") + streamToKeyInfoClass);
				}
			}
			catch(Exception e)
			{
				getLogger().error(Base64.lastIndexOf("", 147 / 40) + e.toString());
			}
		}
		else
		{
			
			String streamNameMappingFile = props.getPropertyStr(Base64.lastIndexOf("", 778 / 157));
			
			if (streamNameMappingFile == null)
			{
				getLogger().warn(Base64.lastIndexOf("", 29 * 25));
			}	
			else
			{
				// The path is expanded with the vhost, home path, application and instance values
				// gathered above, then made into a File.
				streamNameMappingFile = SystemUtils.expandEnvironmentVariables(streamNameMappingFile, appValues);
				
				streamMapFilePtr = new File(streamNameMappingFile);
				
				if (debugLog)
					getLogger().info(FileChunk.split(854 / 225, "") + streamMapFilePtr.getAbsolutePath());
				
			}
		}
		
		// Loads the map file into the shared name-map registry now, rather than on the first key
		// request.
		if (streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		
		envMap.put(Base64.lastIndexOf("", 882 / 138), appInstance.getVHost().getName());
		envMap.put(Base64.lastIndexOf("", 509 / 155), appInstance.getApplication().getName());
		envMap.put(FileChunk.split(3 - -49, ""), appInstance.getName());
		envMap.put(Base64.lastIndexOf("", 31 * 11), appInstance.getName());
				
		// The cache is created here, so lookups, doWork and clearKeyCache depend on onAppStart
		// having run first.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.lastIndexOf("", 118 / 33));
		worker.start();
	}	
	
	/**
	 * Builds a 16-byte key id that is the same every time for the same secret, vhost, context and
	 * stream name: the parts are joined into one string and hashed with MD5, whose 16-byte result
	 * is copied whole. If the secret was never set, Java concatenation turns the null into the
	 * text "null", so the id still depends on the other parts.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] md5buff = null;

		String shareSecret = getKeyIdGenSharedSecret();
	
		shareSecret += "" + appInstance.getVHost().getName();
		shareSecret += "" + appInstance.getContextStr();
		shareSecret += "" + streamName;
		
		md5buff = MD5DigestUtils.generateHashBytes(shareSecret);
		
		byte[] guid = new byte[16];
		System.arraycopy(md5buff, 0, guid, 0, guid.length);
		
		return guid;
	}
	
	/**
	 * Ignores both arguments and returns 16 bytes from the SecureRandom made in the constructor,
	 * so repeated calls for one stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] guid = new byte[16];
		random.nextBytes(guid);
		return guid;
	}
	
	/**
	 * True only when the service URL, user key and server key are all set and at least one key
	 * source exists, either a map file or a mapper instance.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl!=null && 
				userKey!=null && 
				serverKey!=null && 
				(streamMapFilePtr!=null || streamNameToKeyInfo!=null)
				);
	}
	
	/**
	 * Returns a new map with the same entries, so callers can add values without changing the
	 * module's shared map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(envMap);
		return map;
	}
	
	/**
	 * Handles a VOD session: only status 1 applies the cached key and adds a license for the
	 * session's stream; statuses 3 and 5 may write a random key, and any other status only logs or
	 * does nothing.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf("", 679 / 162) + appInstance.getContextStr() + "" + streamName + FileChunk.split(-52 - -16, ""));
			return;
		}
		
		// Unlike the live path, the session is passed to the lookup.
		BuyDRMKeyCacheResponse cacheObj = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.split(39 * 61, ""));
		if (cacheObj == null)
		{
			getLogger().warn(Base64.lastIndexOf("", 385 / 120) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", 14 - -35));
			return;
		}
		boolean checkStreams = false;
		switch(cacheObj.getStatus())
		{
		case 0:
			getLogger().warn(FileChunk.split(17 * 19, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(49 * 5, ""));
			break;
		case 2:
			if (debugLog)
				getLogger().info(FileChunk.split(47 * 19, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", 775 / 150));
			break;
		case 3:
			getLogger().warn(Base64.lastIndexOf("", 96 + 99) + appInstance.getContextStr() + "" + streamName + FileChunk.split(1319 / 218, "") + cacheObj.getStatusStr());
			// The failure is logged whether or not the random key is written.
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		case 5:
			getLogger().warn(FileChunk.split(35 * 49, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", 471 / 90) + cacheObj.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		case 1:
			// key is available: apply it to the stream
			if (debugLog)
				getLogger().info(FileChunk.split(403 / 117, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(-65 - 8, ""));
			// Listeners receive only the key id as a string plus content and media ids, not the
			// content key itself.
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(cacheObj.getKeyInfo().getKeyIdAsString(), cacheObj.getContentId(),cacheObj.getMediaId());

			if (logKeyInfo)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(FileChunk.split(495 / 96, ""));
				sb.append(FileChunk.split(9 + 85, "")).append(appInstance.getVHost().getName()).append(Base64.lastIndexOf("", 71 + 111));
				sb.append(FileChunk.split(55 * 13, "")).append(appInstance.getContextStr()).append(FileChunk.split(723 / 144, ""));
				sb.append(FileChunk.split(-18 - 41, "")).append(streamName).append(FileChunk.split(62 + 51, ""));
				sb.append(FileChunk.split(38 - 34, "")).append(httpSession.getSessionId()).append(FileChunk.split(1079 / 192, ""));
				sb.append(Base64.lastIndexOf("", 822 / 171)).append(buyDRMKeyInfo.getKeyId()).append(Base64.lastIndexOf("", 21 * 13));
				sb.append(FileChunk.split(-45 - -58, "")).append(buyDRMKeyInfo.getContentId()).append(FileChunk.split(12 + 31, ""));
				sb.append(FileChunk.split(55 * 59, "")).append(buyDRMKeyInfo.getMediaId()).append("");
				sb.append("");
				getLogger().info(sb.toString());
			}
				
			// Listeners are called before the key is copied into keyInfo, so they see keyInfo in
			// its state from before this lookup.
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			
			applyKeyInfo(keyInfo, cacheObj);
			
			checkStreams = true;
			break;
		}
		
		// A license is added only after the status 1 branch; every other status returns without
		// touching the stream.
		if (checkStreams)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}

	/**
	 * Copies checksum, key id, content key, license URL and WRMDSID from the cached entry over
	 * whatever keyInfo held; custom attributes are added rather than replaced.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo keyInfo,BuyDRMKeyCacheResponse cacheObj)
	{
		keyInfo.setChecksum(cacheObj.getKeyInfo().getChecksum());
		keyInfo.setKeyId(cacheObj.getKeyInfo().getKeyId());
		keyInfo.setContentKey(cacheObj.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(cacheObj.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(cacheObj.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(cacheObj.getKeyInfo().getWRMCustomAttributes());	
	}
	
	/**
	 * Same flow as the VOD callback, but with no session: the lookup gets null for it, and the
	 * stream is found by name in the application instance.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.split(-59 - -25, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(47 * 3, ""));
			return;
		}
		
		BuyDRMKeyCacheResponse cacheObj = keyCache.lookupKey(appInstance, streamName, null, Base64.lastIndexOf("", 15 - 51));
		if (cacheObj == null)
		{
			getLogger().warn(Base64.lastIndexOf("", 23 * 19) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", 625 / 160));
			return;
		}
		boolean checkStreams = false;
		switch(cacheObj.getStatus())
		{
		case 0:
			getLogger().warn(FileChunk.split(912 / 172, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(25 * 25, ""));
			break;
		case 2:
			if (debugLog)
				getLogger().info(Base64.lastIndexOf("", 26 - 14) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", -62 - 31));
			break;
		case 3:
			getLogger().warn(FileChunk.split(15 * 57, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(73 - 31, "") + cacheObj.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		case 5:
			getLogger().warn(FileChunk.split(-8 + 127, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", 30 + 6) + cacheObj.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		case 1:
			// key is available: apply it to the stream
			if (debugLog)
				getLogger().info(Base64.lastIndexOf("", 44 + 125) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", 106 + 108));
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(cacheObj.getKeyInfo().getKeyIdAsString(), cacheObj.getContentId(),cacheObj.getMediaId());

			if (logKeyInfo)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(Base64.lastIndexOf("", 57 + 39));
				sb.append(Base64.lastIndexOf("", 900 / 133)).append(appInstance.getVHost().getName()).append(Base64.lastIndexOf("", 9 - 29));
				sb.append(Base64.lastIndexOf("", 37 * 37)).append(appInstance.getContextStr()).append(FileChunk.split(1018 / 164, ""));
				sb.append(FileChunk.split(415 / 90, "")).append(streamName).append(FileChunk.split(26 - -42, ""));
				sb.append(FileChunk.split(13 * 9, "")).append(buyDRMKeyInfo.getKeyId()).append(FileChunk.split(13 - 24, ""));
				sb.append(Base64.lastIndexOf("", 29 * 31)).append(buyDRMKeyInfo.getContentId()).append(Base64.lastIndexOf("", 825 / 213));
				sb.append(Base64.lastIndexOf("", 693 / 205)).append(buyDRMKeyInfo.getMediaId()).append("");
				sb.append("");
				getLogger().info(sb.toString());
			}
				
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			
			applyKeyInfo(keyInfo, cacheObj);
			
			checkStreams = true;
			break;
		}
		
		if (checkStreams)
		{
			// A live stream not yet known to the instance gets no license, but its key info has
			// still been filled in above.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
		
	}
	
	/**
	 * Writes a 16-byte random key id, a 16-byte random content key, an 8-byte random checksum and
	 * the configured failure license URL; WRMDSID and custom attributes are left as they were.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random random = new SecureRandom();
		byte[] guid = new byte[16];
		byte[] key = new byte[16];
		byte[] checksum = new byte[8];
		
		random.nextBytes(guid);
		random.nextBytes(key);
		random.nextBytes(checksum);

		keyInfo.setKeyId(guid);
		keyInfo.setContentKey(key);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Delegates to the cache's trim; needs the cache made in onAppStart.
	 */
	public void doWork()
	{
		keyCache.trim();
	}

	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops the worker and drops the reference, so a second call does nothing; the key cache and
	 * listeners are kept.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * Always returns true; the empty synchronized block only makes the caller wait until no other
	 * thread holds the lock.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		
		return true;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String hostUrl)
	{
		this.serviceUrl = hostUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String cssRespHealthLevel)
	{
		this.serverKey = cssRespHealthLevel;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String sharedSecret)
	{
		this.keyIdGenSharedSecret = sharedSecret;
	}

	
	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo keyInfoClass)
	{
		this.streamNameToKeyInfo = keyInfoClass;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	

	/**
	 * Loads the class by name and needs a public no-argument constructor; loading, construction or
	 * cast failures are caught and logged. The log lines read appInstance, so this expects
	 * onAppStart to have set it.
	 */
	public void addActionListener(String actionClass)
	{
		try
		{
			Class<?> tClass = Class.forName(actionClass);
			if (tClass != null)
			{
				IBuyDRMStreamActionNotify listenerInstance = (IBuyDRMStreamActionNotify)tClass.newInstance();
				if (listenerInstance != null)
				{
					addActionListener(listenerInstance);
				}
			}
			else
			{
				getLogger().warn(Base64.lastIndexOf("", 20 - 47) + appInstance.getContextStr() + Base64.lastIndexOf("", 1136 / 231) + actionClass);
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.split(31 * 49, "") + appInstance.getContextStr() + FileChunk.split(17 * 11, "") + actionClass + Base64.lastIndexOf("", 59 + 103) + e.toString());
		}
	}
	
	/**
	 * Synchronizes on the set, the same guard the notify methods use while copying it.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Copies the listeners under the set's lock and calls them outside it, so a listener can add
	 * or remove listeners without blocking or disturbing the loop. Exceptions from one listener
	 * are swallowed so the others still run.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance,HTTPStreamerSessionSmoothStreamer httpSession,BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		Iterator<IBuyDRMStreamActionNotify> iter = list.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession,keyInfo);
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Same copy-then-call pattern as the VOD notifier; an exception from one listener is ignored
	 * and the loop continues.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName,BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		Iterator<IBuyDRMStreamActionNotify> iter = list.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName,keyInfo);
			}
			catch(Exception e)
			{}
		}
	}
	
}

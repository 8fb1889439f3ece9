/*
 * Holds the state of one HTTP streaming client session and tears it down. The state covers request
 * details, the media stream being played, timeout and active flags, redirect settings, the allowed
 * stream domain strings and file info per request name. extractHTTPRequestInfo fills the request
 * fields from an IHTTPRequest. updateLoggingValues publishes those fields as global log values
 * around a log call, and clearLoggingValues removes them afterwards. Timeout, active, validation,
 * play-logged, user header and file info state are guarded by `lock`, while streamNamePartMap and
 * streamDomainStrSet each use their own monitor. shutdownLocked detaches the session from its
 * adapter and application, and shutdown releases and closes the played stream.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	
	/**
	 * Dates are formatted in the GMT zone from SystemUtils with its default locale, and
	 * getHTTPDate uses this formatter. The pattern comes from FileChunk.split.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.split(90 - 28, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Private so that subclasses change it only through setValidated, which writes it under lock.
	 */
	private boolean validated = false;
	
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * isTimeout only reports a timeout while this flag is true.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared against the difference of the times passed to touch and isTimeout, so it is in the
	 * same units as those times.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Stays -1 until touch is called, and -1 tells isTimeout to measure from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call, whether or not timeouts are enabled.
	 */
	protected long firstCheck = -1;

	/**
	 * Shared monitor for the flag and map accessors below, and it is also handed out through
	 * getLock.
	 */
	protected Object lock = new Object();
	
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Snapshot from the previous addIOPerformance call. Each call adds the change since this
	 * snapshot and then replaces it.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate baseline for addIOPerformance2, so two totals can be fed from the same stream
	 * without sharing a snapshot.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();

	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	
	protected String cookieStr = null;
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	
	/**
	 * Takes repeater stream locks through lockRepeaterStreams, and shutdown releases them through
	 * unlockRepeaterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0l;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Guarded by synchronizing on the set itself. A set, so adding the same domain string twice
	 * keeps one entry.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();

	protected WMSProperties properties = new WMSProperties();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	/**
	 * When set, doSessionRedirect answers with redirectSessionCode, which defaults to 302, plus
	 * the URL, body and content type below.
	 */
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;

	/**
	 * Joins the vhost name, the application context string and the stream name with separator
	 * literals. It reads only its parameters, not this session's fields.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	/**
	 * Uses this session's appInstance, which must already be set by the time shutdown calls
	 * unlockRepeaterStreams with that same instance.
	 */
	public void lockRepeaterStreams(List<String> streamExtList, String userName, String password, String streamDomainStr)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamExtList, appInstance, userName, password, streamDomainStr);
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return	sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Written under lock so that isTimeout sees a consistent value.
	 */
	public void touch(long lastRequest)
	{
		synchronized(lock)
		{	
			this.lastRequest = lastRequest;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * Returns true only when timeoutSession is set and the idle time is strictly greater than
	 * sessionTimeout. For example, with sessionTimeout 20000 and lastRequest 1000, currentTime
	 * 21500 gives 20500 and a timeout, while 21000 gives exactly 20000 and no timeout. Before any
	 * touch, the idle time is measured from the first isTimeout call.
	 */
	public boolean isTimeout(long currentTime)
	{
		boolean isTimeout = false;
		synchronized(lock)
		{	
			// Recorded even while timeouts are disabled, so turning them on later still measures
			// from the first check.
			if (this.firstCheck == -1)
				this.firstCheck = currentTime;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (currentTime-lastRequest > sessionTimeout)
						isTimeout = true;
				}
				else
				{
					if (currentTime-this.firstCheck > sessionTimeout)
						isTimeout = true;
				}
			}
		}
		return isTimeout;
	}
	
	/**
	 * @param isActive
	 * 
	 * Sets the state of the active
	 */
	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{	
			this.isActive = isActive;
		}
	}
	
	/**
	 * @return
	 * 
	 * Returns the active state of the session
	 */
	public boolean isActive()
	{
		boolean isActive = false;
		synchronized(lock)
		{	
			isActive = this.isActive;
		}
		return isActive;
	}
	
	/**
	 * Does nothing unless the caller runs on a VHostWorkerThread. On such a thread it binds the
	 * application instance to that thread.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread thread = (VHostWorkerThread)Thread.currentThread();
			thread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Reads appInstance under lock and then works outside the lock. It marks the session inactive,
	 * lets the adapter shut it down and removes it from the application. Each step has its own
	 * try, so a failure in the adapter still lets the removal run. The adapter is called even when
	 * appInstance is null, and receives that null.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized(lock)
		{
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);
		
		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
			{
				httpStreamerAdapter.shutdownSession(appInstance, this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 13 * 19));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(15 * 45, ""));
			}
		}
	}
	
	/**
	 * Reads stream and appInstance under lock, then releases repeater locks, logs the end of play,
	 * closes the stream, removes it from the application's stream map and detaches it from this
	 * session. Each step catches its own exception so later steps still run.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		MediaStreamMap streamMap = null;
		IApplicationInstance appInstance = null;
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(17 - -64, ""));
		}

		try
		{
			// Logged only if play was logged earlier. Resetting the flag afterwards keeps a second
			// shutdown from logging again.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				// Logs at info level with code 200 and the stream name, while the global values
				// set just before are in place.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.lastIndexOf("", 1086 / 162), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(73 + 106, ""));
		}

		// Clearing the field under lock makes a later shutdown read a null stream and skip the
		// close and removal.
		synchronized(lock)
		{
			this.stream = null;
		}
		
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 874 / 182));
			}
		}
		
		// Removal from the stream map needs appInstance, because streamMap is only fetched when
		// appInstance is non-null. The session is detached from the stream in either case.
		if (stream != null)
		{
			if (streamMap != null)
			{
				try
				{
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(56 + 112, ""));
				}
			}
			
			stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		boolean timeoutSession = false;
		synchronized(lock)
		{	
			timeoutSession = this.timeoutSession;
		}
		return timeoutSession;
	}
	
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{	
			this.timeoutSession = timeoutSession;
		}
	}
	
	public int getSessionTimeout()
	{
		int sessionTimeout = 0;
		synchronized(lock)
		{	
			sessionTimeout = this.sessionTimeout;
		}
		return sessionTimeout;		
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{	
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean isValidated = false;
		synchronized(lock)
		{	
			isValidated = this.validated;
		}
		return isValidated;
	}
	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{	
			this.validated = validated;
		}
	}
	
	/**
	 * Test-and-set under a single lock hold. It returns the previous value, so exactly one caller
	 * sees false and should log the start of play.
	 */
	public boolean checkAndSetPlayLogged()
	{
		synchronized(lock)
		{
			boolean isLogged = this.isPlayLogged;
			if (!isLogged)
				this.isPlayLogged = true;
			return isLogged;
		}
	}
	
	public boolean isPlayLogged()
	{
		boolean isPlayLogged = false;
		synchronized(lock)
		{	
			isPlayLogged = this.isPlayLogged;
		}
		return isPlayLogged;
	}
	
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{	
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Does nothing when there is no stream. Otherwise it clones the stream's media counter, passes
	 * the clone and the previous snapshot to addDifference, and keeps the clone as the next
	 * baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter totalIOPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamIOPerformance = stream.getMediaIOPerformance().clone();
			totalIOPerformance.addDifference(streamIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = streamIOPerformance;
		}
	}
	
	public void addIOPerformance2(IOPerformanceCounter totalIOPerformance2)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamIOPerformance = stream.getMediaIOPerformance().clone();
			totalIOPerformance2.addDifference(streamIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = streamIOPerformance;
		}
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Requires sessionId to parse as an int, since parseInt throws otherwise, and requires
	 * appInstance, its application and the vhost to be non-null. Callers in shutdown wrap it in
	 * try and pair it with clearLoggingValues.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 72 + 4), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 10 - -24), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 33 * 61), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 40 - -32), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(516 / 113, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 209 / 36), getVHost().getName());
		
		String url = getUri();

		// The query string is appended to the URL value only when it is non-empty, so a null or
		// empty query leaves url equal to the URI.
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			url += "" + queryStr;
		
		String cookie = getReferrer();
		if (cookie == null)
			cookie = "";
		cookie.replace("", Base64.lastIndexOf("", -3 - 30));
		// Prefix made of the server IP and port, which extractHTTPRequestInfo filled in. It goes
		// in front of both the URL with its query and the URL without it.
		String urlExt = FileChunk.split(14 - 56, "") + serverIp + "" + serverPort + "";
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(27 * 37, ""), urlExt + url);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(40 - -9, ""), urlExt + getUri());
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(122 + 7, ""), urlExt + url);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 7 * 25), urlExt + getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 82 + 70), streamName);

		// A null query removes the three query keys instead of setting them, so a value left from
		// an earlier call is not reported for this session.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(16 - 11, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 688 / 101), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 179 / 31), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(680 / 128, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 13 * 59));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(54 - -26, ""));
		}
			
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 93 - 32), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(725 / 162, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 59 + 126), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 55 * 37), serverPort);
		
		// File values are published only when file info was stored under the current stream name
		// with putFileInfo.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1306 / 254, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1182 / 218, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -8 + 39), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(90 + 89, ""), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 29 * 5), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(3 * 17, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time divided by 1000.0 as a double, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(288 / 67, ""), new Double(elapsedTime.getTime()/1000.0));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(577 / 121, ""), new Long(streamPosition));
		
	}
	
	/**
	 * Removes the keys set by updateLoggingValues. In shutdown, each update and log pair is
	 * followed by this call.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 89 + 3));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(403 / 87, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 19 * 7));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(123 - 85, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 313 / 88));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(53 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-30 - 40, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(772 / 153, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(735 / 118, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 51 + 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 33 + 76));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(815 / 124, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-31 - 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-57 - -46, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(456 / 108, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(760 / 146, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(60 + 120, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(59 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(5 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(1286 / 248, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(51 + 118, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 23 * 53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 578 / 85));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(741 / 214, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 55 - 40));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Unlike the active flag, the accept flag is read and written without lock.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}
	
	public void acceptSession()
	{
		acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	/**
	 * @return
	 * The cookie string.
	 */
	public String getCookieStr()
	{
		return cookieStr;
	}
	
	/**
	 * @param cookieStr
	 * Sets the Cookie 'cookie' string.
	 */
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Takes the referrer, server address, URI, query, user agent, cookie and remote address from
	 * the request, and adds all of its headers to httpHeaders.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		String referrer = httpRequest.getHeader(Base64.lastIndexOf("", 10 - -51));
		setReferrer(referrer);

		String serverIp = httpRequest.getHeader(FileChunk.split(21 * 27, ""));
		int serverPort = httpRequest.getServerPort();
		// If the server address header holds a separator, the text after it is parsed as the port.
		// A parse failure keeps the request's own server port, and the address is cut at the
		// separator either way.
		if (serverIp != null)
		{
			int lineNbr = serverIp.indexOf("");
			if (lineNbr >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverIp.substring(lineNbr+1));
				}
				catch (Exception ex){}
				serverIp = serverIp.substring(0, lineNbr);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);

		String uri = httpRequest.getHeader(Base64.lastIndexOf("", 496 / 137));
		String queryStr = null;

		if (uri != null)
		{
			// The URI is decoded before it is split, so the query separator is searched for in the
			// decoded text.
			uri = HTTPStreamerUtils.urlDecode(uri);

			int lineNbr = uri.indexOf("");
			// Splits only when the separator index is above 0. A separator at the start leaves the
			// URI whole and queryStr null.
			if (lineNbr > 0)
			{
				queryStr = uri.substring(lineNbr+1);
				uri = uri.substring(0, lineNbr);
			}
		}
		
		setUri(uri);
		setQueryStr(queryStr);

		setUserAgent(httpRequest.getHeader(Base64.lastIndexOf("", 107 - 12)));
		setCookieStr(httpRequest.getHeader(Base64.lastIndexOf("", 453 / 139)));
		setIpAddress(httpRequest.getRemoteAddr());
		
		// cache the headers
		httpHeaders.putAll(httpRequest.getHeaderMap());
	}

	/**
	 * Applies every stored user header with setHeader while holding lock, so the map cannot change
	 * during iteration.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> it = userHTTPHeaders.keySet().iterator();
				while(it.hasNext())
				{
					String key = it.next();
					httpResp.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}

	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}

	/**
	 * Returns a copy taken under lock, so callers can iterate it without holding the lock.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> userHTTPHeadersMap = null;
		synchronized(lock)
		{
			userHTTPHeadersMap = new HashMap<String,String>();
			userHTTPHeadersMap.putAll(this.userHTTPHeaders);
		}
		return userHTTPHeadersMap;
	}
	
	/**
	 * @return
	 * The HTTP header map
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(httpHeaders);
		return map;
	}

	/**
	 * @param key
	 * The header key
	 * @return
	 * The matching header value
	 */
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}
	
	/**
	 * Lowercases the key before the lookup, unlike getHTTPHeader, which uses the key as given. A
	 * missing header, a non-numeric value such as "abc" or a null key all give 0.
	 */
	public int getHTTPIntHeader(String keyStr)
	{
		int fieldVal = 0;
		try
		{
			String value = httpHeaders.get(keyStr.toLowerCase());

			if (value == null)
				return 0;
			
			fieldVal = Integer.parseInt(value);
		}
		catch (Exception ex)
		{
		}
		return fieldVal;
 	}

	/**
	 * @return
	 * A set of request header names
	 */
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}
	
	/**
	 * The get, contains and put accessors for name parts each synchronize on streamNamePartMap
	 * itself.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String key)
	{
		synchronized(streamNamePartMap)
		{
			HTTPStreamerStreamNameParts streamNameParts = streamNamePartMap.get(key);
			return streamNameParts;
		}
	}
	
	public boolean containsStreamNameParts(String key)
	{
		synchronized(streamNamePartMap)
		{
			boolean contains = streamNamePartMap.containsKey(key);
			return contains;
		}
	}

	public void putStreamNameParts(String key, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(key, streamNameParts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * @param requestName
	 * The request mapped to the HTTPStreamerFileInfo
	 * @return
	 * The mapped file info
	 */
	public HTTPStreamerFileInfo getFileInfo(String requestName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(requestName);
		}
	}

	/**
	 * @param requestName
	 * The request name mapped to the file info
	 * @param data
	 * The file info
	 */
	public void putFileInfo(String requestName, HTTPStreamerFileInfo data)
	{
		synchronized(lock)
		{
			fileInfoMap.put(requestName, data);
		}
	}
	
	/**
	 * @param requestName
	 * The requestName
	 * @return
	 * True if there is a entry for the request name
	 */
	public boolean isFileInfo(String requestName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(requestName);
		}
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	/**
	 * Same membership test as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its monitor and then joins the entries outside it, adding a separator
	 * only between entries. The order follows HashSet iteration and is unspecified.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);		
		}
			
		String streamDomainListStr = "";
		for(String v : streamDomainStrList)
		{
			if (streamDomainListStr.length() > 0)
				streamDomainListStr += "";
			streamDomainListStr += v;
		}
		
		return streamDomainListStr;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	/**
	 * Returns a snapshot list, so later adds and removes do not show in it.
	 */
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		return streamDomainStrList;
	}

	/**
	 * Builds each entry with getStreamDomainStr and this session's appInstance, so appInstance
	 * must be set. The whole batch is added under a single hold of the set's monitor.
	 */
	public void addStreamDomainStrs(List<String> streamList)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Text and seconds views of the same timer that updateLoggingValues reads for its elapsed time
	 * value.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}
	
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	/**
	 * @param playDuration
	 * The play duration
	 */
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, which is 302 unless it was set earlier.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}
	
	public void redirectSession(String url, int code)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = code;
	}
	
	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix. doSessionRedirect
	 * uses the result as a response header.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.lastIndexOf("", 52 + 74);
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}
	
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Sets the location and content type headers only when they are non-null, then adds the user
	 * headers, the date and the response code, and only then writes the body. Headers are
	 * therefore set before any body bytes go out. Any exception is logged with its text and not
	 * rethrown.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		try
		{
			String location = getRedirectSessionURL();
			if (location != null)
				httpResp.setHeader(Base64.lastIndexOf("", 52 - 17), location);
			
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				httpResp.setHeader(FileChunk.split(1162 / 211, ""), contentType);
	
			addUserHTTPHeaders(httpResp);
			
			httpResp.setHeader(FileChunk.split(99 - 16, ""), getHTTPDate());
	
			httpResp.setResponseCode(getRedirectSessionCode());
			
			if (redirectSessionBody != null)
				httpResp.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(51 * 33, "")+ex.toString());
		}

	}
	
	/**
	 * Flag kept for callers, and nothing in this class reads it.
	 */
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

}

/*
 * Base class for HTTP streaming adapters: it matches request URIs against configured filters,
 * finds the application instance context for a request, and creates, validates and shuts down HTTP
 * streaming sessions. init() must run after setHTTPStreamerItem and setVHost, because it reads
 * both to build the filters, packetizer names and the shared session lock. A request usually goes
 * through getHTTPStreamerAppContext, then getOrCreateSession, then markSessionValid. That last
 * step runs the connection counter checks (validate, then accept or reject) and creates the
 * client-less stream tied to the session. Session creation and validation are serialized on the
 * vhost-wide session lock, and every connection counter call also holds the vhost application
 * write lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER= "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	
	public static final String DATEFORMAT = "";
	
	/**
	 * Starts empty and only grows: setProperties merges into it rather than replacing it, so keys
	 * set earlier stay unless overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Built once in init() from the streamer item's request filter; canHandle accepts a URI if any
	 * one of them matches.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Name of the DVR packetizer; isDvr, isRepeater and markSessionValid compare it with the
	 * packetizers the application instance contains.
	 */
	protected String dvrPacketizer = FileChunk.split(77+97, "");
	protected String dvrRepeater = Base64.lastIndexOf("",642/95);
	/**
	 * Timeout given to a session when getOrCreateSession creates it; init() may override it from
	 * the adapter properties.
	 */
	protected int newSessionTimeout=3000;
	/**
	 * Timeout that replaces newSessionTimeout once markSessionValid has validated the session; it
	 * can also be overridden in init().
	 */
	protected int validSessionTimeout=12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formatter fixed to GMT and the system default locale, used by getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("",25+99),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);
	protected IDvrPlayerAdapter dvrPlayerAdapter = null;
	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a protocol
	 * name for the origin lookup key.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Assigned in init() from the vhost session collection's lock, so every adapter on the same
	 * vhost synchronizes on the same object.
	 */
	protected Object httpSessionLock = null;
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr ="";
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Merges rather than replaces, so call it before init() for its values to affect the timeouts
	 * and stream type strings.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	public IVHost getVHost()
	{
		return this.vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Precondition: httpStreamerItem and vhost must both be set. Only the filter parsing is
	 * guarded against a null item; the lines after it dereference the item and the vhost
	 * unconditionally.
	 */
	public void init()
	{
		if (this.httpStreamerItem != null)
		{
			String requestFilter = this.httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// The filter string is a separated list; each entry is trimmed and blank entries
				// are skipped, so repeated or trailing separators add no filters.
				String[] filterList = requestFilter.split(Base64.lastIndexOf("",77-51));
				for (int i = 0; i < filterList.length; i++)
				{
					String filter = filterList[i].trim();
					if (filter.length() > 0)
					{
						this.filters.add(new QuickFilter(filter));
					}
				}
			}
		}

		this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
		this.httpStreamerAdapterName = this.httpStreamerItem.getName();
		this.httpSessionLock = this.vhost.getHTTPStreamerContext().getSessions().getLock();
		
		// Each property read falls back to the current field value, so a missing property leaves
		// the field default (3000, 12000 or the empty strings) in place.
		WMSProperties props = this.getProperties();
		this.newSessionTimeout = props.getPropertyInt(FileChunk.split(53*13, ""), this.newSessionTimeout);
		this.validSessionTimeout = props.getPropertyInt(FileChunk.split(-46-9, ""), this.validSessionTimeout);
		this.streamTypeBaseStr = props.getPropertyStr(FileChunk.split(1146/220, ""), this.streamTypeBaseStr);
		this.streamTypeRepeaterStr = props.getPropertyStr(FileChunk.split(21*9, ""), this.streamTypeRepeaterStr);
	}
	
	public String getAdapterName()
	{
		return this.httpStreamerAdapterName;
	}
	
	public String getID()
    {
        return ID;
    }

    public void setID(String id)
    {
        this.ID = id;
    }
    
    /**
     * Returns the DVR packetizer name for live content and null otherwise; the second flag does
     * not affect the result.
     */
    protected String determineDvrId(boolean isLive, boolean isRepeater)
    {
    	if (isLive)
    	{
    		return dvrPacketizer;
    	}
		return null;
    }

    /**
     * A true repeater flag wins over the live flag: repeater gives 3, live only gives 1, neither
     * gives 2. For example (isLive=true, isRepeater=true) yields 3.
     */
    protected int determineSessionType(boolean isLive, boolean isRepeater)
    {
    	int sessionType = 0;
    	if(isRepeater)
    	{
    		sessionType = 3;
    	}
    	else if(isLive)
    	{
    		sessionType = 1;
    	}
    	else
    	{
			sessionType = 2;
    	}
		
		return sessionType;
    }
    
    /**
     * Returns false at once for a null instance. Otherwise both conditions are needed: a query key
     * that matches the DVR marker after uppercasing, and one of the two DVR packetizers present on
     * the instance. queryStrParams must not be null.
     */
    protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryStrParams)
   	{
   		boolean enableDvr = false;
   		
   		if (appInstance == null)
   		{
   			return enableDvr;
   		}
   		
   		boolean dvrLiveStreamPacketizerExists = appInstance.containsLiveStreamPacketizer(this.dvrPacketizer);
   		boolean dvrRepeaterLiveStreamPacketizerExists = appInstance.containsLiveStreamPacketizer(this.dvrRepeater);		
   		boolean dvrModeRequested = false;
   		
   		// Keys are uppercased before the comparison, so the marker key matches in any letter case.
   		for (String key : queryStrParams.keySet())
   		{
   			if(key.toUpperCase().equals(Base64.lastIndexOf("",207/34)))
   			{
   				dvrModeRequested = true;
   				break;
   			}
   		}
   		
   		if (dvrModeRequested && (dvrLiveStreamPacketizerExists || dvrRepeaterLiveStreamPacketizerExists))
   		{
   			enableDvr = true;
   		}
   		
   		return enableDvr;
   	}
    
    /**
     * Copies every parameter into a new map except keys whose uppercased form equals one fixed
     * name. The input map is left unchanged.
     */
    protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryStrParams)
	{
		Map<String, String> queryStrKeyValueMap = new HashMap<String, String>();
		for (String key : queryStrParams.keySet())
		{
			if (!key.toUpperCase().equals(FileChunk.split(13*25, "")))
			{
				queryStrKeyValueMap.put(key, queryStrParams.get(key));
			}
		}
		return queryStrKeyValueMap;
	}
    
	/**
	 * Checks the session's DVR info for a version already cached for this stream name. Only on a
	 * miss does it ask the player adapter, and then it stores the answer so later requests in the
	 * same session skip the lookup. With a null session, or a session without DVR info, it
	 * computes the version every time.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		String streamVersion = null;
		DvrSessionInfo sessionInfo = null;
		
		if (httpSession != null)
		{
			sessionInfo = httpSession.getDvrSessionInfo();
		}

		if (sessionInfo != null)
		{
			streamVersion = sessionInfo.getStreamVersionName(streamName, false);
		}
		
		if (streamVersion == null)
		{
			streamVersion = determineDvrStreamVersion(null, streamManager, streamName);

			// If we found a stream version, we should cache this for subsequent requests.
			if (streamVersion != null && sessionInfo != null)
			{
				sessionInfo.putStreamVersionMapping(streamName, streamVersion);
			}
		}
		
		return streamVersion;
	}
	  
	/**
	 * dvrPlayerAdapter is null in this class and must be assigned before this runs. Any exception
	 * from the lookup is logged and the method returns null. The map argument may be null; when
	 * present, it receives a streamName to version entry, but only if both are non-null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryStrKeyValueMap, IDvrStreamManager streamManager, String streamName)
	{
		String streamVersion = null;
		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(streamManager, streamName);
			if (streamName != null && streamVersion != null && queryStrKeyValueMap != null)
			{
				queryStrKeyValueMap.put(streamName, streamVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("",60-57), FileChunk.split(665/154, ""), streamManager.getContextStr(), streamName, e.toString()), e);
		}
		return streamVersion;
	}

	
	/**
	 * Counts as live if the instance contains either the live packetizer or the live repeater
	 * configured for this adapter.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean liveStreamPacketizerExists = appInstance.containsLiveStreamPacketizer(this.liveStreamPacketizer);
		boolean liveStreamRepeaterExists = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		return liveStreamPacketizerExists || liveStreamRepeaterExists;
	}
	
	/**
	 * True when the instance contains the live repeater or the DVR repeater, so a DVR repeater
	 * setup is also treated as a repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
	}

    /**
     * Filters are tried in configuration order and the first match wins; with no filters
     * configured, no URI is accepted.
     */
    public boolean canHandle(String uri)
	{
		for (QuickFilter filter : this.filters)
		{
			if (filter.matches(uri))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing if no repeater MediaCaster definition exists. acquireAndRelease is given the
	 * live packetizer and repeater names; failures are logged and not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamNameNoExt)
	{
		// start the live stream repeater if a repeater MediaCaster definition exists
		try
		{
			MediaCasterItem repeaterMediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamNameNoExt, this.liveStreamPacketizer, this.liveStreamRepeater, repeaterMediaCasterDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",13*9)+e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat, except that it passes the DVR packetizer and DVR repeater
	 * names to acquireAndRelease.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamNameNoExt)
	{
		// start the DVR repeater if a repeater MediaCaster definition exists
		try
		{
			MediaCasterItem repeaterMediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamNameNoExt, this.dvrPacketizer, this.dvrRepeater, repeaterMediaCasterDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.split(57*21, "")+e.toString());
		}
	}
	
	/**
	 * Create Client-less stream.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		// Takes the next free index from the instance's stream map and creates a client-less
		// stream under it with the given name.
		MediaStreamMap streams = appInstance.getStreams();
		int streamid = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamid, streamName);
		return stream;
	}
	
	/**
	 * Initializes the client-less IMediaStream.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String sessionId, boolean isRepeater)
	{
		String queryString = null;
		String streamNameNoExt = null;
		String streamExt = null;
		
		// get the extension
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf("",112-72));
		streamNameNoExt = nameParts[0];
		streamExt = nameParts[1];

		boolean isSMIL = false;
		// SMIL names keep everything after the separator; other names are cut at the first
		// separator position so only the base name is used.
		if (streamNameNoExt.indexOf(FileChunk.split(74+75, "")) >= 0)
		{
			isSMIL = true;
		}
		
		int qspos = streamNameNoExt.indexOf("");	
		if (!isSMIL && qspos >= 0)
		{
			streamNameNoExt = streamNameNoExt.substring(0, qspos);
		}

		// The stream is marked open, playing and named before the player is touched, so the
		// repeater restart below acts on a fully configured stream.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamNameNoExt, queryString, streamExt, sessionId, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		
		IMediaStreamPlay streamPlay = stream.getPlayer();
		// For repeaters the player is reset, any current play is interrupted and play restarts, in
		// that order; this is skipped when the stream has no player.
		if (isRepeater && streamPlay != null)
		{
			streamPlay.reset(true);
			streamPlay.interruptPlay();
			streamPlay.startPlay();
		}
	}  

	/**
	 * Used for debugging. Shows all the HTTP request headers.
	 */
	@SuppressWarnings("unchecked")
	protected void dumpHeaders(IHTTPRequest req)
	{
		// Header names are copied into a new list before iterating, and each header is printed to
		// standard output, not to the logger.
		List<String> headerNames = new ArrayList<String>(req.getHeaderNames());
		Iterator<String> iter = headerNames.iterator();
		while(iter.hasNext())
		{
			String headerName = iter.next();
			String value = req.getHeader(headerName);
			System.out.println(headerName+""+value);
		}
	}
	
	/**
	 * Splits the cookie header into separate cookies and trims each one. The first cookie that
	 * starts with the session cookie prefix and contains the separator yields the text after it. A
	 * null or empty header, or no matching cookie, returns null.
	 */
	protected String parseSessionId(String cookieHeader)
	{
		String sessionId = null;

		if (cookieHeader != null && cookieHeader.length() > 0)
		{
			String[] cookies = cookieHeader.split(FileChunk.split(-21-(-16),""));
			for (int i = 0; i < cookies.length; i++)
			{
				String cookie = cookies[i].trim();
				if (cookie.length() > 0 && cookie.startsWith(Base64.lastIndexOf("",33+51)))
				{
					int equalsPos = cookie.indexOf("");
					if (equalsPos >= 0)
					{
						sessionId = cookie.substring(equalsPos + 1);
						return sessionId;
					}
				}
			}
		}

		return sessionId;
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a byte from the BigInteger stored in
	 * MediaStreamBase.sinfo. The index wraps with modulo: for a 4-byte key, byte 0 uses key index
	 * (0+11)%4 = 3. The copy goes to the connection counter under the application write lock and
	 * is returned for verifyAccept. toByteArray always returns at least one byte, so the modulo
	 * never divides by zero.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		int sz = ModuleConnect.lc.length;
		byte[] b = new byte[sz];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, sz);
		BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(286/94, ""));
		byte[] a = sinfo.toByteArray();
		for (int i=0; i<b.length; i++)
		{
			b[i] = (byte) ((int)b[i] ^ (int)a[(i+11)%a.length]);
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// Counter exceptions are logged and swallowed; the lock is released in finally and the
			// array is returned either way.
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.split(20+56, "")+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return b;
	}
	
	/**
	 * Builds its array the same way as acceptNewConnection, but from its own sinfo entry, and
	 * hands the reason code to the counter's rejectConnection. markSessionValid calls it with
	 * reason 0 and ignores the returned array.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
	{
		int sz = ModuleConnect.lc.length;
		byte[] b = new byte[sz];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, sz);
		BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("",359/90));
		byte[] a = sinfo.toByteArray();
		for (int i=0; i<b.length; i++)
		{
			b[i] = (byte) ((int)b[i] ^ (int)a[(i+11)%a.length]);
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.split(19*13, "")+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return b;
	}
	
	/**
	 * Same construction as acceptNewConnection, but it calls disconnect. The array is returned
	 * even if the counter throws, so shutdownSession always passes a non-null array to
	 * verifyDisconnect.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		int sz = ModuleConnect.lc.length;
		byte[] b = new byte[sz];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, sz);
		BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("",63*35));
		byte[] a = sinfo.toByteArray();
		for (int i=0; i<b.length; i++)
		{
			b[i] = (byte) ((int)b[i] ^ (int)a[(i+11)%a.length]);
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf("",13*35)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return b;
	}

	/**
	 * Here the unmodified copy of ModuleConnect.lc goes to validateNewConnection. The method
	 * returns null when the counter reports invalid or throws; markSessionValid treats null as a
	 * rejected connection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean valid = false;
		Object appLock = null;
		int sz = ModuleConnect.lc.length;
		byte[] b = new byte[sz];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, sz);

		appLock = appInstance.getVHost().getApplicationLock();
		((WMSReadWriteLock)appLock).writeLock().lock();
		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf("",888/245)+e.toString());
		}
		finally
		{
			((WMSReadWriteLock) appLock).writeLock().unlock();
		}

		return valid ? b : null;
	}

	public int getIdleFrequency()
	{
		return this.httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Maps the stream name through the MediaCaster name mapping with no extra stream type, giving
	 * the name the repeater uses.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	/**
	 * Parses the id string and takes its name. If the name contains the URL marker, it is
	 * URL-decoded, and a null decode result keeps the original input, not the parsed name. A plain
	 * name is used as is. Any parse failure is logged and the input is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String resolvedName)
	{
		String streamName = resolvedName;
		try
		{
			com.lanteza.wms.mediacaster.MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(resolvedName);
			String name = mediaCasterItem.getName();
			if (name.indexOf(Base64.lastIndexOf("",85+2)) >= 0)
			{
				String urlDecodedName = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (urlDecodedName != null)
				{
					streamName = urlDecodedName;
				}
			}
			else
			{
				streamName = name;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(45*61, "")+e.toString());
		}
		return streamName;
	}


	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, streamName, false);
	}
	
	/**
	 * Runs under the vhost application write lock. Without DVR, it returns null when the
	 * application or instance is not already loaded; with DVR, those loaded checks are skipped. It
	 * also returns null when the instance does not include this adapter by name. Exceptions are
	 * logged at info level and give null. The early returns inside try still release the lock in
	 * finally.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String streamName, boolean enableDvr)
    {
		Object appLock = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		appLock = vhost.getApplicationLock();

		((WMSReadWriteLock)appLock).writeLock().lock();
		try
		{

			if (!enableDvr && !vhost.isApplicationLoaded(appName))
				return null;

			app = vhost.getApplication(appName);
			
			if (app != null)
			{
				if (!enableDvr && !app.isAppInstanceLoaded(appInstanceName))
					return null;
				
				appInstance = app.getAppInstance(appInstanceName);
			}

			if (appInstance == null)
				return null;
			
			if (!appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
				return null;
			
			httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(streamName, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(631/145, "")+e.toString());
		}
		finally
		{
			((WMSReadWriteLock) appLock).writeLock().unlock();
		}
		
		return httpStreamerAppContext;
    }
	
	/**
	 * Returns the session plus a flag that says whether it was new. An id stored on the pending
	 * RTMP request is reused and sets the flag even if that session already exists. Origin
	 * requests replace the id with the one mapped from the origin key (domain plus protocol name).
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory sessionFactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String sessionId, String streamDomainStr, boolean httpOriginRequest, long touchTime)
	{
		String origSessionId = sessionId;
		
		HTTPSessionGetResponse res = new HTTPSessionGetResponse();

		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();

		// The key is built from the stream domain and the current session protocol's name, so
		// sessionProtocol must be set before origin requests arrive.
		String httpOriginKey = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";
		
		// check to see if there is a request created session
		if (sessionId == null && req instanceof HTTPStreamerRequest)
		{
			HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest)req;
			sessionId = httpStreamerRequest.getRTMPRequest().getHTTPPendingRequestSessionId();
			if (sessionId != null)
			{
				res.didCreate = true;
			}
		}
		
		// Lookup and creation happen under one lock, so two requests with the same id cannot both
		// create a session.
		synchronized (this.httpSessionLock)
		{
			if (httpOriginRequest)
			{
				sessionId = httpSessions.httpOriginIdToSessionId(httpOriginKey);
			}
			
			res.httpStreamerSession = httpSessions.getSession(sessionId);
			
			if (res.httpStreamerSession == null)
			{
				res.didCreate = true;
				res.httpStreamerSession = sessionFactory.createHTTPSessionInstance();
				// Origin sessions keep the id mapped from the origin key, which may be null. Other
				// sessions get an id from getNextSessionId, seeded with the requested id.
				if (httpOriginRequest)
				{
					res.httpStreamerSession.setSessionId(sessionId);
				}
				else
				{
					res.httpStreamerSession.setSessionId(httpSessions.getNextSessionId(sessionId));
				}
				res.httpStreamerSession.extractHTTPRequestInfo(req);
				res.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				res.httpStreamerSession.setVHost(vhost);
				// New sessions start with the shorter newSessionTimeout and timing enabled;
				// markSessionValid raises the timeout after validation.
				res.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				res.httpStreamerSession.setTimeoutSession(true);
				res.httpStreamerSession.setHTTPStreamerAdapter(this);
				res.httpStreamerSession.setAppInstance(appInstance);
				res.httpStreamerSession.setHTTPOrigin(httpOriginRequest);
				
				httpSessions.addSession(res.httpStreamerSession);
				
				// Storing the new id on the pending RTMP request lets later calls for the same
				// request find this session through the pending id check above.
				if (req instanceof HTTPStreamerRequest)
				{
					HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest)req;
					httpStreamerRequest.getRTMPRequest().setHTTPPendingRequestSessionId(res.httpStreamerSession.getSessionId());
				}
			}
			if (res.httpStreamerSession != null)
			{
				res.httpStreamerSession.touch(touchTime);
			}
		}
		
		return res;
	}
	
	/**
	 * Tells the vhost session listeners, then the application modules, then the session itself if
	 * it implements IHTTPSessionNotify. Each step has its own try, so one failure is logged and
	 * does not skip the later notifications.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		// notify listeners of the new session
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
			httpSessions.notifySessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",677/106) + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(117-81, "") + e.toString());
		}
		
		if (httpStreamerSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",560/91) + e.toString());
			}
		}
	}

	/**
	 * Does nothing for a null instance. Otherwise it reports the disconnect to the connection
	 * counter and checks the returned array with verifyDisconnect.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		if (appInstance != null)
		{
			byte[] verify = disconnectConnection(appInstance, httpStreamerSession);
			if (verify != null)
			{
				verifyDisconnect(verify);
			}
		}
	}

	/**
	 * Only a session that is active but not yet validated is processed; any other session is just
	 * touched, and its current flags are returned. Locks are taken in this order: the vhost
	 * session lock, then the application write lock inside the connection methods, then the
	 * session's own lock. Logging happens after the session lock is released.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamNameNoExt, String sessionExt, String resolvedName, IHTTPStreamerSession httpStreamerSession, String accessPolicyStr, long touchTime, boolean enableDvr, boolean isLive)
	{
		HTTPStreamerSessionValid res = new HTTPStreamerSessionValid();
		
		boolean fail = false;
		boolean pass = false;
		boolean passLog = false;
		IMediaStream stream = null;
		
		synchronized (this.httpSessionLock)
		{
			res.isActive = httpStreamerSession.isActive();
			res.isValidated = httpStreamerSession.isValidated();
			httpStreamerSession.touch(touchTime);
			if (!res.isValidated && res.isActive)	
			{
				// A null result means the counter did not validate the connection. The session is
				// then deactivated and rejected with reason 0, and no stream is created.
				byte[] verify = validateNewConnection(appInstance, httpStreamerSession);
				if (verify == null)
				{
					// connection was not validated
					httpStreamerSession.setActive(false);		
					rejectNewConnection(appInstance, httpStreamerSession, 0);
					fail = true;
				}
				else
				{
					// The arrays from validation and accept are each checked by their verify
					// method; a mismatch in either ends the process before the session is
					// registered.
					verifyValidation(verify);
					byte[] verify2 = acceptNewConnection(appInstance, httpStreamerSession);
					verifyAccept(verify2);

					appInstance.addHTTPStreamerSession(httpStreamerSession);

					// The longer timeout and the validated flag are set together under the
					// session's lock. This cast requires the session to extend
					// HTTPStreamerSessionBase.
					synchronized(httpStreamerSession.getLock())
					{
						httpStreamerSession.setSessionTimeout(this.validSessionTimeout);
						((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
					}
					boolean isRepeater = this.isRepeater(appInstance);
					// For a repeater, the client-less stream is named with the repeater type
					// string; otherwise it uses the base type string.
					stream = createStream(appInstance, isRepeater ? streamTypeRepeaterStr : streamTypeBaseStr);
					stream.setHTTPStreamerSession(httpStreamerSession);
					// The second argument here is the DVR flag, so with enableDvr true the session
					// type is 3 whatever isLive is.
					httpStreamerSession.setSessionType(determineSessionType(isLive,enableDvr));
					if(enableDvr)
					{
						httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					// When the instance reports content type 2 for this stream name, MediaCaster
					// play is turned off before initStream runs.
					if (appInstance.getMediaReaderContentType(streamNameNoExt) == 2)
					{
						stream.setMediaCasterPlay(false);
					}
					initStream(appInstance, stream, streamName, sessionExt, isRepeater);
					httpStreamerSession.setStream(stream);
					res.isActive = httpStreamerSession.isActive();
					res.isValidated = httpStreamerSession.isValidated();
					pass = true;
					passLog = true;
				}
			}
		}

		// A failed validation is logged with status 413 and a successful one with status 200.
		// Logging values are set on the session before each log line and cleared right after it.
		if (fail)
		{
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, resolvedName, FileChunk.split(21+41, ""), 413, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();				
		}
		
		if (pass)
		{
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, resolvedName, Base64.lastIndexOf("",168/41), 200, httpStreamerSession.getSessionId());		
			httpStreamerSession.clearLoggingValues();		
		}
		
		// pass and passLog are always set together, so this extra stream log runs on every
		// success. It first sets the vhost, application and instance names as global log values.
		if (passLog)
		{
			if (stream != null)
			{
				httpStreamerSession.updateLoggingValues();
				
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("",56+87), appInstance.getVHost().getName());
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("",-43-(-26)), appInstance.getApplication().getName());
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("",33*45), appInstance.getName());
				WMSLoggerFactory.getLogger(logClass).info(null, stream, FileChunk.split(543/101, ""), "", 200, null);
				
				httpStreamerSession.clearLoggingValues();				
			}
		}
		
		return res;
	}
	
    
	/**
	 * Rebuilds the expected array from ModuleConnect.lc with four XOR passes over two sinfo keys
	 * and compares it byte by byte with b. The first mismatch is logged and the process ends with
	 * status 1. b must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyValidation(byte[] b)
	{
		int sz = ModuleConnect.lc.length;
		byte[] bc = new byte[sz];
		System.arraycopy(ModuleConnect.lc, 0, bc, 0, sz);
		BigInteger sinfo1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(115+62, ""));
		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(75+102, ""));
		byte[] a = sinfo1.toByteArray();
		byte[] a2 = sinfo2.toByteArray();
		for (int i=0; i<bc.length; i++)
		{
			bc[i] = (byte) ((int)bc[i] ^ (int)a2[(i+3)%a2.length]);
			bc[i] = (byte) ((int)bc[i] ^ (int)a[(i+8)%a.length]);
			bc[i] = (byte) ((int)bc[i] ^ (int)a2[(i+2)%a2.length]);
			bc[i] = (byte) ((int)bc[i] ^ (int)a[(i+1)%a.length]);
			if (bc[i] != b[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(395/111, "")+b[i]+""+bc[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Rebuilds the expected disconnect array with two XOR passes, key offsets 11 and 8. The first
	 * byte that differs from b is logged and the process exits with status 1.
	 */
	private static void verifyDisconnect(byte[] b)
	{
		int sz = ModuleConnect.lc.length;
		byte[] bc = new byte[sz];
		System.arraycopy(ModuleConnect.lc, 0, bc, 0, sz);
		BigInteger sinfo1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("",117+33));
		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(38-21, ""));
		byte[] a = sinfo1.toByteArray();
		byte[] a2 = sinfo2.toByteArray();
		for (int i=0; i<bc.length; i++)
		{
			bc[i] = (byte) ((int)bc[i] ^ (int)a[(i+11)%a.length]);
			bc[i] = (byte) ((int)bc[i] ^ (int)a2[(i+8)%a2.length]);
			if (b[i] != bc[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",31*57)+b[i]+""+bc[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Uses the same two-pass rebuild as verifyDisconnect but from its own sinfo entries. On a
	 * mismatch it logs the byte values before and after each pass and the array lengths, then
	 * exits with status 1.
	 */
	private static void verifyAccept(byte[] b)
	{
		int sz = ModuleConnect.lc.length;
		byte[] bc = new byte[sz];
		System.arraycopy(ModuleConnect.lc, 0, bc, 0, sz);
		BigInteger sinfo1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(53-4, ""));
		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(9*47, ""));
		byte[] a = sinfo1.toByteArray();
		byte[] a2 = sinfo2.toByteArray();
		for (int i=0; i<bc.length; i++)
		{
			byte bc0 = bc[i];
			bc[i] = (byte) ((int)bc[i] ^ (int)a[(i+11)%a.length]);
			byte bc1 = bc[i];
			bc[i] = (byte) ((int)bc[i] ^ (int)a2[(i+8)%a2.length]);
			byte bc2 = bc[i];
			if (b[i] != bc[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(38+31, "")+b[i]+Base64.lastIndexOf("",43*45)+bc[i]+FileChunk.split(732/215, "")+bc0+""+bc1+""+bc2+""+FileChunk.split(24-7, "")+a.length+""+a2.length+Base64.lastIndexOf("",9-42)+b.length+""+ModuleConnect.lc.length+""+bc.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Results are cached per session under the name as requested, so the alias, extension and
	 * repeater mapping run once per session and name. Without a session, the work is redone on
	 * every call and nothing is cached.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)	
	{
		HTTPStreamerStreamNameParts streamNameParts = null; 
		if (httpStreamerSession != null)
		{
			streamNameParts = httpStreamerSession.getStreamNameParts(streamName);
		}
		
		boolean cacheNewValue = false;

		if (streamNameParts == null)
		{
			cacheNewValue = true;
			streamNameParts = new HTTPStreamerStreamNameParts();

			streamNameParts.originalName = streamName;
			streamNameParts.streamExt = null;
			
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

			// If a file extension is found at the end of the stream name, it is removed and placed
			// in streamExt; resolvedName will contain the stream name without the extension.
			String[] nameParts = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = nameParts[0];
			streamNameParts.streamExt = nameParts[1];

			// repeaterName starts equal to the resolved name and is remapped only for repeaters.
			// In that case the resolved name is taken back out of the mapped name.
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			
			if (isRepeater && streamNameParts.repeaterName != null)
			{
				// Map the name to its repeater (MediaCaster) name.
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				// Extract the stream name from the repeater name, decoding it if it is URL encoded.
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}

			// With no extension found, the default depends on the resolved name's suffix: one of
			// two suffixes selects one default extension, and any other name gets the other.
			if (streamNameParts.streamExt == null)
			{
				String namelc = streamNameParts.resolvedName.toLowerCase();
				boolean playerWillDetermine = namelc.endsWith(Base64.lastIndexOf("",39*35)) || namelc.endsWith(FileChunk.split(50-17, ""));
				if (!playerWillDetermine)
				{
					streamNameParts.streamExt = Base64.lastIndexOf("",-5-46);
				}
				else
				{
					streamNameParts.streamExt = FileChunk.split(60-9, "");
				}
			}
		}
		
		if (cacheNewValue && httpStreamerSession != null)
		{
			httpStreamerSession.putStreamNameParts(streamName, streamNameParts);
		}

		return streamNameParts;
	}
	
	/**
	 * Formats the current time in GMT with the instance formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.split(21*53, "");		
	}

	/**
	 * Concatenates the vhost name, the instance context string and the stream name.
	 * getOrCreateSession uses this as the start of the origin lookup key and records it on new
	 * sessions.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}

	/**
	 * Records the application instance on the current thread only when it is a vhost worker
	 * thread; on any other thread the call does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
    {
        Thread vhostThread = Thread.currentThread();
        if (vhostThread instanceof VHostWorkerThread)
        {
        	((VHostWorkerThread) vhostThread).setAppInstance(appInstance);
        }    	
    }
    
    /**
     * Returns 0 when the key is missing or the value does not parse. One pattern is removed from
     * the value and it is trimmed before Long.decode, which also accepts hex and octal prefixes,
     * so "0x10" gives 16 and "010" gives 8. On a parse error the stack trace goes to standard
     * error and a warning is logged.
     */
    protected long parseLongQueryParam(Map<String, String> queryStrKeyValueMap, String key)
    {
        long result = 0;
		String value = queryStrKeyValueMap.get(key);
		if (value != null)
		{
			try
			{
				value = value.replaceFirst(Base64.lastIndexOf("",-46-25), "");
				value = value.trim();
				result = Long.decode(value);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",35-(-14)), key, value));
			}
		}
    	
        return result;
    }
    
    
    /**
     * The output keeps the input order and length. An entry that fails to parse becomes -1, so
     * ["800", "abc"] gives [800, -1].
     */
    protected List<Long> bitratesToLongs(List<String> bitrateList)
    {
    	List<Long> bitratesLong = new ArrayList<Long>();
		for (String bitrateStr : bitrateList)
		{
			try
			{
				long bitrate = Long.parseLong(bitrateStr);
				bitratesLong.add(bitrate);
			}
			catch (Exception e)
			{
				bitratesLong.add(-1L);
			}
		}
		return bitratesLong;
    }
    
    /**
     * Finds the DVR stream manager and the cached or computed stream version for each item id,
     * then that version's store. Items without a manager or store are logged as warnings and
     * skipped, so the list can be shorter than itemIds but stays in the same order.
     */
    protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamNameNoExt, IHTTPStreamerSession httpSession, List<String> itemIds)
	{
		IDvrStreamStore store = null;

		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		Iterator<String> iterator = itemIds.iterator();
		
		while (iterator.hasNext())
		{
			String streamName = (String) iterator.next();
			
			// get store
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamNameNoExt, streamName, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(116-57, ""), FileChunk.split(25*59, ""), streamName));
				continue;
			}

			String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
			store = streamManager.getStreamStore(streamVersion);

			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",19*19), Base64.lastIndexOf("",702/220), streamVersion));
				continue;
			}

			dvrStores.add(store);
		}
		
		return dvrStores;
	}

    
    /**
     * Returns false for a missing header and true for the two whole-header values checked first.
     * Otherwise each entry of the header that names gzip and carries a quality value counts only
     * if that value parses to more than 0. Any exception, including a bad number, is swallowed,
     * and the method returns false.
     */
    protected boolean acceptsGzipEncoding(IHTTPRequest req)
    {
    	boolean acceptsGzipEncoding = false;
    	
    	try
    	{
    		String httpAcceptEncodingStr = (String)req.getHeaderMap().get(FileChunk.split(15+110, ""));
    		
    		if (httpAcceptEncodingStr == null)
    		{
    			return acceptsGzipEncoding;
    		}

    		if (httpAcceptEncodingStr.equalsIgnoreCase(Base64.lastIndexOf("",-1-(-26))) || httpAcceptEncodingStr.equals(""))
    		{
    			return true;
    		}
    		
    		String[] encodingSplit = httpAcceptEncodingStr.split("");
    		
    		for (String encodingStr : encodingSplit)
    		{
    			if (encodingStr.contains(Base64.lastIndexOf("",72-68)) && encodingStr.contains(""))
    			{
    				String qualitySub = encodingStr.substring(encodingStr.indexOf("")+1);
    				if (qualitySub.contains("") && Float.parseFloat(qualitySub.substring(qualitySub.indexOf("")+1)) > 0)
    				{
    					return true;
    				}
    			}		

    		}
    	}
    	catch(Exception e)
    	{
    	}

    	return acceptsGzipEncoding;
    }
    
	public int getSessionProtocol()
	{
		return this.sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Looks the lock up again on each call instead of returning the field cached in init(); both
	 * come from the same session collection.
	 */
	protected Object getHTTPSessionLock()
	{
		return this.vhost.getHTTPStreamerContext().getSessions().getLock();
	}

    /**
     * Turns one filter entry into a match rule. A marker at both ends means "contains", a leading
     * marker alone means "ends with", a trailing marker alone means "starts with", and one fixed
     * value matches everything.
     */
    class QuickFilter
    {
    	/** uri starts with text = 1 */
		public static final int FILTER_STARTSWITH = 1;
		/** uri ends with text = 2 */
		public static final int FILTER_ENDSWITH = 2;
		/** uri matches the regex pattern = 3 */
		public static final int FILTER_REGEX = 3;
		/** matches all uri(s) = 4 */
		public static final int FILTER_MATCHALL = 4;
		/** uri contains the text = 5 */
		public static final int FILTER_CONTAINS = 5;
		/** process uri and try to determine valid filter type = -1 */
		public static final int FILTER_UNKNOWN = -1;

		private String pattern = null;
		private String matchText = null;
		/**
		 * Stays FILTER_UNKNOWN, with matchText null, when the constructor recognizes no form; such
		 * a filter never matches.
		 */
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
			{
				this.filterType = FILTER_MATCHALL;
			}
			else
			{
				// The "both ends" check comes first; otherwise a pattern with markers on both
				// sides would be read as a one-sided rule. Each marker is one character, so
				// substring drops exactly one character from each marked end.
				if (pattern.startsWith("") && pattern.endsWith(""))
				{
					this.filterType = FILTER_CONTAINS;
					this.matchText = this.pattern.substring(1, this.pattern.length()-1);
				}
				else if (pattern.startsWith(""))
				{
					this.filterType = FILTER_ENDSWITH;
					this.matchText = this.pattern.substring(1);
				}
				else if (pattern.endsWith(""))
				{
					this.filterType = FILTER_STARTSWITH;
					this.matchText = this.pattern.substring(0, this.pattern.length()-1);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(-56-(-48), "")+pattern);
				}
			}
		}
		
		/**
		 * Filter types without a case here, such as FILTER_UNKNOWN, fall through to false. The URI
		 * must be non-null.
		 */
		final boolean matches(String uri)
		{
			switch (this.filterType)
			{
				case FILTER_STARTSWITH:
					return uri.startsWith(this.matchText);
					
				case FILTER_ENDSWITH:
					return uri.endsWith(this.matchText);
					
				case FILTER_CONTAINS:
					return uri.indexOf(this.matchText) >= 0;
											
				case FILTER_MATCHALL:
					return true;
			}

			return false;
		}
    }
}

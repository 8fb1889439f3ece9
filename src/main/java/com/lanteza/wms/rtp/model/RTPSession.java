/*
 * Holds the per-client state of one RTSP/RTP session: its tracks, owning virtual host and
 * application instance, client identity, authentication handlers, per-session packetizer
 * overrides, redirect settings and I/O counters. RTSP verbs reach the session through the onX
 * methods, which forward them to registered IRTSPActionNotify listeners through a snapshot of the
 * listener list. setAppInstance registers the session with an application and arms shutdown
 * through the lock-guarded appInstanceShutdown field; shutdown clears that field, so later calls
 * return at once unless setAppInstance arms it again. shutdown disconnects a connected session
 * from the application's connection counter, removes it from the application, shuts down each
 * stream and detaches the write listener. updateLoggingValues and clearLoggingValues publish and
 * remove global logging values describing the session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; this class only sets the initial AUTHMETHOD_UNKNOWN
	 * itself and otherwise stores whatever setLastAuthenticateMethod is given.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Tracks keyed by stream id, while streamsOrder holds the same objects in insertion order so
	 * getRTSPStream() can return the most recently added one; neither collection is synchronized.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.lastIndexOf("", 45*9);
	protected String cookieStr = null;
	protected String ip = FileChunk.split(-2+78, "");
	/**
	 * Starts true; acceptSession, rejectSession and setSessionValid are the only writers here.
	 */
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	/**
	 * appInstance is the working reference; appInstanceShutdown mirrors it under lock and serves
	 * as the one-shot flag that lets a single shutdown call proceed.
	 */
	protected IApplicationInstance appInstance = null;
	protected IApplicationInstance appInstanceShutdown = null;
	
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	/**
	 * Built with this session as its owner; shutdown unhooks it and sets the field to null, so
	 * getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	

	/**
	 * Epoch milliseconds set by the constructor; -1 holds only until then.
	 */
	protected long timeCreated = -1;
	
	/**
	 * ioPerformanceCounter is the live counter; the two Last counters are snapshots advanced by
	 * addIOPerformance and addIOPerformance2 respectively, so each caller works from its own
	 * previous call.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * Passed to the application's connection counter on disconnect; the constructor sets its
	 * connection type to 1.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency or
	 * setIdleFrequency is called.
	 */
	protected int idleFrequency = -1;
	
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both start at -1.0 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;
	
	/**
	 * Per-session packetizer overrides keyed by packetizer index, created lazily by the put
	 * methods; while a map is null, lookups fall through to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Default 302 is kept unless setRedirectSessionCode or the two-argument redirectSession
	 * changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.lastIndexOf("", 972/213);
	protected String redirectSessionURL = null;
	
	/**
	 * Monitor guarding appInstanceShutdown only; the other fields are read and written without it.
	 */
	protected Object lock = new Object();
	
	/**
	 * Apache MINA session that doIdle uses to raise idle events; null until setIoSession is
	 * called.
	 */
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time and marks the connection holder as type 1. The id is stored as
	 * given, but updateLoggingValues parses it with Integer.parseInt, so a non-numeric id makes
	 * that method throw NumberFormatException.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Sets the back-reference first, then indexes the stream by id and appends it to the order
	 * list. A second stream with the same id replaces the map entry, while streamsOrder keeps both
	 * objects.
	 */
	public void addRTSPStream(RTPStream rtsp)
	{
		rtsp.setSession(this);
		streams.put(rtsp.getStreamId(), rtsp);
		streamsOrder.add(rtsp);
	}
	
	/**
	 * Removes from both collections, returning null and changing nothing for an unknown id;
	 * List.remove uses equals, so only the first matching entry in streamsOrder goes.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream ret = streams.remove(streamId);
		if(ret != null)
			streamsOrder.remove(ret);
		return ret;
	}
	
	public RTPStream getRTSPStream(String trackId)
	{
		return streams.get(trackId);
	}
	
	/**
	 * Returns the last-added stream still present, or null when there are none; addIOPerformance,
	 * addIOPerformance2 and updateLoggingValues use this to decide whether there is anything to
	 * report.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream ret = null;
		if(streamsOrder.size() > 0)
			ret = streamsOrder.get(streamsOrder.size()-1);
		return ret;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Calls touch on every stream in the map, in the map's iteration order.
	 */
	public void touch()
	{
		for(RTPStream session : streams.values())
		{
			session.touch();
		}		
	}
	
	/**
	 * Shuts down with a fresh default RTPRequestStatus.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	public void shutdown(RTPRequestStatus status)
	{
		boolean isValid = false;
		
		// The test and clear happen together under the lock, so only one of several repeated or
		// concurrent callers gets isValid true; the rest return before touching the connection or
		// the streams.
		synchronized (lock)
		{
			if(appInstanceShutdown != null)
			{
				isValid = true;
				appInstanceShutdown = null;
			}
		}
		
		if(!isValid)
			return;
		
		// Only a connected session is disconnected from the counter. disconnectConnection returns
		// the derived key on both its success and failure paths, so verifyConnectionKey runs
		// whenever that call is reached. setConnected(false) keeps the disconnect from being
		// repeated.
		if(isConnected())
		{
			if(appInstance != null)
			{
				byte[] cKey = disconnectConnection(appInstance);
				
				if(cKey != null)
					verifyConnectionKey(cKey);
			}
			setConnected(false);
		}
		
		// The session leaves the application before its streams are stopped.
		appInstance.removeRTPSession(this);
		
		// Each stream is shut down in its own try, so one failure is logged and the remaining
		// streams still stop. The collections are cleared only after the loop, because removing
		// entries while iterating the map's values would throw ConcurrentModificationException.
		for(RTPStream stream : streams.values())
		{
			try
			{
				stream.shutdown(status);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 559/102) + e.toString());
			}
		}
		streams.clear();
		streamsOrder.clear();
		
		// Unhooks the listener, then drops the reference; the null check covers a listener already
		// cleared by an earlier shutdown after setAppInstance re-armed this method.
		if(rtpWriteListener != null)
		{
			rtpWriteListener.unhook();
		}
		rtpWriteListener = null;
	}

    // Derives the connection key and disconnects this session from the connection counter
    private final byte[] disconnectConnection(IApplicationInstance appInstance)
    {
    	byte[] cKey = null;
    	
    	// Copies ModuleConnect.lc into a fresh array so the shared array is left unchanged.
    	byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger sinfo_k = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 23+44));
		// XORs each byte with a byte of the value's big-endian two's-complement form, offset by 11
		// and wrapping; with a 4-byte value, key[0] uses kBytes[3], key[1] uses kBytes[0] and
		// key[4] uses kBytes[3] again.
		byte[] kBytes = sinfo_k.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= kBytes[(i+11) % kBytes.length];
    	    	
		// The counter call runs under the virtual host's application write lock, and the finally
		// block releases the lock even when disconnect throws.
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
        }
        catch(Exception e)
		{
			// On failure the error is logged and cKey becomes the same derived key, so the caller
			// receives an identical result whether or not disconnect succeeded.
			cKey = key;
			WMSLoggerFactory.getLogger(RTPSession.class).error(FileChunk.split(67-33, "")+e.toString());
		}
		finally
        {
        	applicationLock.writeLock().unlock();
        }
        
		if(cKey == null)
			cKey = key;

        return cKey;
    }
    
    // Compares the key against the expected one and stops the process on mismatch
    private final void verifyConnectionKey(byte[] key)
    {
		// Builds the expected bytes from a copy of ModuleConnect.lc, XORing each one with one
		// sinfo value at offset 11, as disconnectConnection does, and then with a second value at
		// offset 8. Each byte is compared as soon as it is built.
		byte[] key2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
		
		BigInteger sinfo_k = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(326/54, ""));
		BigInteger sinfo_d = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 37*55));
		byte[] kBytes = sinfo_k.toByteArray();
		byte[] dBytes = sinfo_d.toByteArray();
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			key2[i] ^= kBytes[(i+11) % kBytes.length];
			key2[i] ^= dBytes[(i+8) % dBytes.length];
			// At the first differing byte, this logs both byte values and ends the JVM with status
			// 1, so later bytes are not checked and the rest of shutdown is never reached.
			if (key[i] != key2[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -9-60)+key[i]+""+key2[i]);
				System.exit(1);
			}
		}
    
    }

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}
	
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers with the new application before storing it, then mirrors it into
	 * appInstanceShutdown under the lock, which re-arms shutdown. Passing null disarms shutdown
	 * and leaves idleFrequency unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance != null)
			appInstance.addRTPSession(this);

		this.appInstance = appInstance;
		synchronized (lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		if(appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	
	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR; both operands are plain fields, so the result is the same as with
		// ||.
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Clones the live counter and hands ioPerformance.addDifference that clone along with the
	 * previous snapshot, then keeps the clone as the new snapshot. With no stream, or with a
	 * stream whose getStream() is null, nothing is passed and the snapshot is not advanced, so the
	 * next call that passes spans the whole gap.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;
		
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformanceNext = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(totalIOPerformanceNext, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformanceNext;
		}
	}
	
	/**
	 * Same steps as addIOPerformance but with its own snapshot, so the intervals seen by the two
	 * callers are independent.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance2)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;

		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformance2Next = getIOPerformanceCounter().clone();
			ioPerformance2.addDifference(totalIOPerformance2Next, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance2Next;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler() {
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler) {
		this.idleHandler = idleHandler;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	
	/**
	 * Requires appInstance and the virtual host to be set, because it reads their names without
	 * checks. The session id is published as an Integer parsed from the string id.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 82 + 27), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(78, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 73-31), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 10 + 12), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(50 + 122, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(18 + 108, ""), getVHost().getName());

		// These locals shadow the fields. The local uri gets a non-empty query appended, while
		// this.uri stays without it, and the values logged below use both forms.
		String uri = getUri();
		String queryStr = getQueryStr();
		if(queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		
		String referrer = getReferrer();
		if(referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.split(58 + 80, ""));
		
		// pfx stays empty unless uri is non-null and its lowercased form lacks a given substring;
		// in that case pfx is built from serverIp and serverPort.
		String pfx = "";
		if(uri != null && uri.toLowerCase().indexOf(Base64.lastIndexOf("", 87 - 78)) < 0)
		{
			pfx = Base64.lastIndexOf("", 59*17) + serverIp + "" + serverPort;
			if(!uri.startsWith("")) {
				pfx = "" + pfx;
			}
		}
		
		// The stream-name value is set when the last-added stream supplies one and removed
		// otherwise, so a value published earlier is not left in place.
		String streamNameLogging = null;
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream != null)
			streamNameLogging = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 574/96), pfx+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(49 + 36, ""), pfx+this.uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(286/54, ""), pfx+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 9 + 49), pfx+this.uri);
		if(streamNameLogging != null)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(27*47, ""), streamNameLogging);
		else
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-58 - 2, ""));
		
		// The three query values are set or removed as a group; an empty but non-null query is
		// still set.
		if(queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(17 + 48, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 600/125), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(17*31, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(1101/177, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(70 + 101, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 3 * 21));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -28 - 7), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-34 + 21, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 59*49), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 45 + 26), serverPort);
		
		// Byte totals come from the session's live counter, but they are reported only when a
		// stream exists; otherwise 0 is logged for both.
		long bytesOut = 0;
		long bytesIn = 0;
		if(rtspStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 47 + 29), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 87 - 39), new Long(bytesIn));
		// Elapsed time is logged as elapsedTime.getTime() divided by 1000.0, so a reading of 2500
		// is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(47 + 41, ""), new Double(elapsedTime.getTime()/1000.0));
		
		// Media values are published only for a stream with a media reader; the reader's duration
		// is divided by 1000.0 in the same way.
		if(rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if(mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(742/146, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(52 + 124, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 62 - 58), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 49 - 50), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(21*19, ""), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
		
	}
	
	/**
	 * Issues 25 removals in three groups; the keys are computed with the same helpers used by
	 * updateLoggingValues.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 57*39));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 118-70));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(9 * 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-20 - 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 25*51));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(665/213, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-29 + 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-56 - 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 14 + 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 123-31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 15 * 3));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-24-22, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -54 - 29));

		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 82 + 15));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-17 + 1, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 46+32));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(66 - 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(43 + 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 96 + 38));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 41 * 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 59 + 111));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(1013/185, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 427/111));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-13 + 6, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-37 + 56, ""));

	}
	
	/**
	 * The listener list is guarded by its own monitor; duplicates are allowed, and
	 * removeActionListener drops only the first equal entry.
	 */
	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Returns a copy, or null when there are no listeners so callers skip both allocation and
	 * iteration. Callers iterate the copy outside the monitor, so a listener can add or remove
	 * listeners during a callback without ConcurrentModificationException; such a change takes
	 * effect from the next event.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> copiedListeners = null;
		
		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				copiedListeners = new ArrayList<IRTSPActionNotify>();
				copiedListeners.addAll(actionListeners);
			}
		}
		
		return copiedListeners;
	}
	
	/**
	 * Every onX method follows this pattern: listeners run in registration order on the caller's
	 * thread, and an exception from one listener propagates and skips the listeners after it.
	 */
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onDescribe(this, req, res);
			}
		}
	}
	
	public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onAnnounce(this, req, res);
			}
		}
	}
	
	public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onGetParameter(this, req, res);
			}
		}
	}
	
	public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onSetParameter(this, req, res);
			}
		}
	}
	
	public void onOptions(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onOptions(this, req, res);
			}
		}
	}
	
	public void onPause(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onPause(this, req, res);
			}
		}
	}
	
	public void onPlay(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onPlay(this, req, res);
			}
		}
	}
	
	public void onRecord(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onRecord(this, req, res);
			}
		}
	}
	
	/**
	 * Only notifies listeners; the redirect fields are set separately through redirectSession or
	 * the setters.
	 */
	public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onRedirect(this, req, res);
			}
		}
	}
	
	public void onSetup(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onSetup(this, req, res);
			}
		}
	}
	
	public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> copiedListeners = copyActionListeners();
		if(copiedListeners != null)
		{
			for(IRTSPActionNotify actionListener : copiedListeners)
			{
				actionListener.onTeardown(this, req, res);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A session-level entry for the index wins. With no session map or no entry for the index, the
	 * RTPContext lookup for the given application answers, and its result, possibly null, is
	 * returned.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int rtpPacketizerIndex)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = audioPacketizers != null?audioPacketizers.get(new Integer(rtpPacketizerIndex)):null;

		if(item == null)
			item = rtspContext.getAudioPacketizerItem(appInstance, rtpPacketizerIndex);

		return item;
	}
	
	/**
	 * Same lookup order as the audio case, using videoPacketizers.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int rtpPacketizerIndex)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = videoPacketizers != null?videoPacketizers.get(new Integer(rtpPacketizerIndex)):null;

		if(item == null)
			item = rtspContext.getVideoPacketizerItem(appInstance, rtpPacketizerIndex);

		return item;
	}
	
	/**
	 * Same lookup order as the audio case, using streamPacketizers.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int rtpPacketizerIndex)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = streamPacketizers != null?streamPacketizers.get(new Integer(rtpPacketizerIndex)):null;

		if(item == null)
			item = rtspContext.getStreamPacketizerItem(appInstance, rtpPacketizerIndex);

		return item;
	}
	
	/**
	 * Creates the map on first use and replaces any earlier entry for the same index; the item is
	 * built only from the class name.
	 */
	public void putAudioPacketizerItem(int rtpPacketizerIndex, String rtpPacketizerClassName)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(rtpPacketizerIndex), new RTPPacketizerItem(rtpPacketizerClassName));
	}

	public void putVideoPacketizerItem(int rtpPacketizerIndex, String rtpPacketizerClassName)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(rtpPacketizerIndex), new RTPPacketizerItem(rtpPacketizerClassName));
	}

	public void putStreamPacketizerItem(int rtpPacketizerIndex, String rtpPacketizerClassName)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(rtpPacketizerIndex), new RTPPacketizerItem(rtpPacketizerClassName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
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
	 * Sets the flag and URL but leaves the current code, 302 unless it was changed.
	 */
	public void redirectSession(String redirectURL)
	{
		redirectSession = true;
		redirectSessionURL = redirectURL;
	}

	/**
	 * Like the one-argument form, but also overrides the status code.
	 */
	public void redirectSession(String redirectURL, int redirectSessionCode)
	{
		redirectSession = true;
		redirectSessionURL = redirectURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession) {
		this.ioSession = ioSession;
	}

	/**
	 * Does nothing when no I/O session is set. Otherwise it increments the BOTH_IDLE idle count
	 * and fires sessionIdle through the filter chain, so filters and the handler see the same kind
	 * of event MINA raises on an idle timeout.
	 */
	public void doIdle()
	{
        if(ioSession != null)
        {
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
        }
	}

}

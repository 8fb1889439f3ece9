/*
 * Abstract base for media casters. It holds the configuration a caster is built with, the stream
 * it feeds, timestamps for connect attempts and stream timeouts, and an ordered list of network
 * sessions in which the most recently added session counts as current. init merges the caster
 * definition's properties with the application instance's media caster properties and reads the
 * reconnect wait time from the result, so it must run before properties or the reconnect delay are
 * used. Stream start and stop transitions are reported to the application instance through
 * setStreamRunning. Validation and reset are handed to the instance's validator when one is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so turning it on enables session debug logging for every caster in the process.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = FileChunk.split(54 - -4, "");
	protected IMediaStream stream = null;
	protected String streamExt = FileChunk.split(91 + 14, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;

	protected WMSProperties properties = new WMSProperties();
	/**
	 * The connect timestamps use -1 to mean nothing has been recorded yet; getReconnectDelay
	 * relies on that for connectLastAttempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = 0;
	/**
	 * resetStreamTimeout puts this back to -1 together with streamLastSeq.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Guards the streamIsRunning transition inside setStreamRunning; it is a different monitor
	 * from lock, which guards the session list.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Kept in arrival order, and the last entry is the current session for isCurrentSession and
	 * getLastSession. Every access to it in this class happens while holding lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	/**
	 * Default 3000, in the same units as the curTime passed to getReconnectDelay; init may replace
	 * it from the merged properties.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;

	/**
	 * Both markers are cleared inside one locked block, so a reader holding lock sees them reset
	 * together.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Builds one entry per session: its index, then the session's hash code. It is called from
	 * inside the locked session methods, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int i=0;
			for(IoSession session : sessions)
			{
				ret += "" + i + Base64.lastIndexOf("", 116 + 122) + session.hashCode() + " ";
				i++;
			}
		}
		return ret+"";
	}

	
	/**
	 * Only the newest session counts as current. An older session still in the list returns false,
	 * and an empty list always returns false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized(lock)
		{
			if(sessions.size()>0)
			{
				ret = sessions.get(sessions.size()-1) == session;
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf("", 31 + 13)+session.hashCode()+""+getSessionListDebug());
			}
		}
		return ret;
	}
	
	/**
	 * Returns null when no session is attached.
	 */
	public IoSession getLastSession()
	{
		IoSession ret = null;
		synchronized(lock)
		{
			if(sessions.size()>0)
			{
				ret = sessions.get(sessions.size()-1);
			}
		}
		return ret;
	}
	
	/**
	 * Appending makes the new session the current one.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.split(116 + 66, "")+session.hashCode()+""+getSessionListDebug());
		}		
	}

	/**
	 * Removing the last entry makes the previous session current again. Removing a session that is
	 * not in the list changes nothing.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.split(120 + 60, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * mediaCasterDef and appInstance must be non-null here. The definition's properties are copied
	 * first and the instance's second, so this order decides which source a shared key takes its
	 * value from.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		// The current reconnectWaitTime, 3000 unless already changed, is the fallback when the
		// property is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.lastIndexOf("", 56 - 10), reconnectWaitTime);
	}

	/**
	 * Notifies only on a real change. For example, false to true fires one start notification, and
	 * a second call with true fires nothing. The notification runs after streamIsRunningLock is
	 * released and requires appInstance to be an ApplicationInstance.
	 */
	protected void setStreamRunning(boolean isRunning)
	{
		boolean doNotify = false;
		synchronized(streamIsRunningLock)
		{
			if(streamIsRunning!=isRunning)
			{
				streamIsRunning = isRunning;
				doNotify = true;
			}
		}
		
		if(doNotify && appInstance!=null)
		{
			if(isRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}

	public IVHost getVHost()
	{
		return appInstance!=null?appInstance.getVHost():null;
	}
	
	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Also reports the new source stream to the application instance, so appInstance must already
	 * be set, and be an ApplicationInstance, before this is called.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Throws NullPointerException if no definition has been set.
	 */
	public int getIdleTimeout()
	{
		return this.mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base behaviour only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.lastIndexOf("", 14 + 62));
	}
	
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamExt() {
		return streamExt;
	}
	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	/**
	 * True when at least one session is attached.
	 */
	public boolean isSession() {
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.sessions.size()>0;
		}
		return ret;
	}

	public boolean isStream() {
		return stream!=null;
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	/**
	 * Writes the flag directly, without streamIsRunningLock and without the start or stop
	 * notifications that setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock() {
		return streamIsRunningLock;
	}
	
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}
	
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Time still to wait before the next connect attempt, or 0. Example: with reconnectWaitTime
	 * 3000, a last attempt at 10000 and curTime 11200, the result is 3000-1200 = 1800. With
	 * curTime at 13000 or later, with no recorded attempt (-1), or with curTime not after the
	 * attempt, the result is 0.
	 */
	protected int getReconnectDelay(long curTime)
	{
		int ret = 0;
		if(connectLastAttempt>=0)
		{
			long waitTime = curTime - connectLastAttempt;
			if(waitTime>0 && waitTime<reconnectWaitTime)
				ret = (int)(reconnectWaitTime-waitTime);
		}
		return ret;
	}

	public int getMediaCasterType()
	{
		return this.mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	
	/**
	 * Passes when there is no application instance or no validator; otherwise the validator's
	 * answer decides.
	 */
	protected boolean validateMediaCaster()
	{
		IMediaCasterValidateMediaCaster mediaCasterValidator;

		boolean ret = true;
		if(this.appInstance==null)
			return ret;

		mediaCasterValidator = this.appInstance.getMediaCasterValidator();
		if(mediaCasterValidator!=null)
			ret = mediaCasterValidator.onValidateMediaCaster(this.appInstance, this);
		return ret;
	}

	/**
	 * Uses the same fallback as validateMediaCaster but calls the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		IMediaCasterValidateMediaCaster mediaCasterValidator;

		boolean ret = true;
		if(this.appInstance==null)
			return ret;

		mediaCasterValidator = this.appInstance.getMediaCasterValidator();
		if(mediaCasterValidator!=null)
			ret = mediaCasterValidator.onResetMediaCaster(this.appInstance, this);
		return ret;
	}
}

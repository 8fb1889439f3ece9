/*
 * Pulls a live stream from a remote media server into a local clientless stream of an application
 * instance. init sets up and announces the local stream, then connect resolves the stream alias
 * into a list of URLs and starts a Reconnector on the virtual host's thread pool, which opens a
 * NetConnection to one URL and moves through the list on failure. After the handshake, a chain of
 * callbacks runs: HandshakeResult sends the connect call, ConnectResult checks the reply and
 * requests a stream, StreamCreateResult subscribes and plays, and StreamOnStatus turns remote
 * status codes into local publish and unpublish notices. doWatchdog and the IdleHandler/PingResult
 * pair detect stalled data or a dead link and call resetConnection, which closes the session and
 * starts the Reconnector again. The URL list, URL index and net connection are guarded by lock,
 * and the Reconnector running and watchdog flags by lockReconnector, because these paths run on
 * different threads.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
    public static final String CLASSNAME = ""; //$NON-NLS-1$
    public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

   	/**
   	 * Set true by a successful connect and false by disconnect or by a URL decode that fails; the
   	 * Reconnector loop, resetConnection and sessionClosed only try again while it is true.
   	 */
   	protected boolean tryConnect = false;
    /**
     * URL index the next Reconnector run starts from; the Reconnector reduces it modulo the list
     * length, so any non-negative value is accepted.
     */
    protected int tryConnectStart = 0;
    /**
     * Guarded by lockReconnector; startReconnector checks and sets it so at most one Reconnector
     * task is in flight, and doWatchdog does nothing while it is set.
     */
    protected boolean isReconnectorRunning = false;
    /**
     * True while a watchdog pass runs; the Reconnector loop sleeps again instead of connecting
     * while it is set, so a reset and a connect attempt do not overlap.
     */
    protected boolean isReconnectorWatchdog = false;
    protected Object lockReconnector = new Object();
	/**
	 * URLs decoded from the resolved alias, tried in order; null after disconnect or a failed
	 * decode. Read and replaced under lock.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;
    /**
     * Replaced with a fresh NetConnection at the start of every Reconnector run, so callers should
     * read it once rather than hold on to it.
     */
    protected NetConnection netConnection = null;
    /**
     * Kept as the handshake result of each new NetConnection; openSession also passes its own
     * HandshakeResult to the connect call.
     */
    protected HandshakeResult handshakeResult = new HandshakeResult(this);
    protected IdleHandler idleHandler = new IdleHandler(this);
    /**
     * Timecode taken from the remote publish status message; 0 when the message carries none or it
     * fails to parse.
     */
    protected long streamTimecodeOffset = 0;
    /**
     * True after a publish notice has gone to the stream map and no unpublish has followed, so
     * that a repeated publish status first sends the matching unpublish.
     */
    protected boolean notifyUnpublish = false;
    protected String setStreamType = null;
    protected boolean callFCSubscribe = false;
    protected boolean removeDefaultAppInstance = false;
    
	/**
	 * Label for debug log lines, rebuilt by the Reconnector from the current URL's application,
	 * instance and stream name.
	 */
	protected String contextStr = Base64.lastIndexOf("", -4 - 18); //$NON-NLS-1$

	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
        WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 1410 / 246)); //$NON-NLS-1$
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String inStreamName, String inStreamExt)
	{
		// Properties are read only after the base init; each lookup passes the field's current
		// value as the default, so an absent key keeps the built-in value.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, inStreamName, inStreamExt);
		
		WMSProperties props = getProperties();
		if (props != null)
		{
			streamTimeout = props.getPropertyInt(FileChunk.split(100 + 102, ""), streamTimeout); //$NON-NLS-1$
			setStreamType = props.getPropertyStr(FileChunk.split(36 + 28, ""), setStreamType); //$NON-NLS-1$
			callFCSubscribe = props.getPropertyBoolean(Base64.lastIndexOf("", 181 / 43), callFCSubscribe); //$NON-NLS-1$
			// Both lookups write callFCSubscribe and the second uses the first result as its
			// default, so when both keys are present the second key's value wins.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.split(29 + 104, ""), callFCSubscribe); //$NON-NLS-1$
			removeDefaultAppInstance = props.getPropertyBoolean(Base64.lastIndexOf("", 468 / 145), removeDefaultAppInstance); //$NON-NLS-1$
		}

		// create stream
		MediaStreamMap streams = appInstance.getStreams();
		// The local stream is a clientless stream at the next free index, typed by the caster
		// definition.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());

        WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf("", 55 * 59), "", 200, null);
        
		// The stream is opened as a live, non-playing, non-recording stream; the append flag keeps
		// whatever the new stream already had.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(inStreamName);
		stream.setExt(inStreamExt);
		stream.setQueryStr(""); //$NON-NLS-1$
		
		// Hands the packetizer and repeater names from the stream item to the stream so it can
		// take part in live repeating.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		// set the stream
		setStream(stream);

	    WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(-45 - -34, "") + inStreamName + Base64.lastIndexOf("", 62 - 7) + stream.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    String inStreamNameTest = inStreamName.toLowerCase();
	    // The name is lowercased before the four prefix checks, so they match regardless of case;
	    // a match only logs a warning and the stream is still set up.
	    if (inStreamNameTest.startsWith(FileChunk.split(1298 / 234, "")) || inStreamNameTest.startsWith(Base64.lastIndexOf("", 13 * 29)) || inStreamNameTest.startsWith(Base64.lastIndexOf("", 64 + 32)) || inStreamNameTest.startsWith(FileChunk.split(880 / 128, ""))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    {
            WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(1012 / 153, "") + inStreamName + FileChunk.split(33 + 8, "")); //$NON-NLS-1$ //$NON-NLS-2$
	    }

        // Publish listeners are told about the new stream before the remote connection is
        // attempted.
        stream.notifyActionPublish(inStreamName, isRecord, isAppend);

        // The incoming name is first mapped through the definition's id string and parsed, and
        // only the name part is passed on to alias resolution.
        String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(inStreamName)).getName();
		connect(streamName);
	}

	/**
	 * Changes only where the next Reconnector run starts, not the current index; with 3 URLs and
	 * current index 2 the next start is (2 + 1) % 3 = 0.
	 */
	private final void advanceURLIndex()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

    /**
     * Resolves the alias through the application instance, decodes it into the URL list under lock
     * and, on success, starts from URL 0 and launches a Reconnector, returning true; when decoding
     * yields null, retries are disabled and false is returned.
     */
    public boolean connect(String inputStreamName)
    {
    	boolean retval = false;
    	
		String urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(inputStreamName, this);
    	synchronized(lock)
    	{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
            if(liveMediaStreamURL != null)
            {
    			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(36 - -49, "") + urlStr + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    			tryConnect = true;
    			retval = true;
    			tryConnectStart = 0;
    			startReconnector();
            }
            else
            {
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 39 * 53)); //$NON-NLS-1$
    			tryConnect = false;
            }
    	}

    	return retval;
    }
    
    /**
     * Re-resolves the URL list from this caster's own id, for instance after alias mappings
     * change; it neither moves the index nor starts a connection.
     */
    public void resolveURL()
    {
    	String streamIdStr = mediaCasterDef.idStringToName(mediaCasterId);
        String streamName = MediaCasterItem.parseIdString(streamIdStr).getName();
		String urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);

    	synchronized(lock)
    	{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
    	}
    }
    
    /**
     * The test-and-set runs under lockReconnector so concurrent callers start one task only; the
     * task is submitted after the lock is released, and the Reconnector clears the flag when it
     * ends.
     */
    private final void startReconnector()
    {
    	boolean isStart = false;
    	
    	synchronized(lockReconnector)
    	{
			if (!isReconnectorRunning)
			{
				isStart = true;
				isReconnectorRunning = true;
			}
    	}
    	
    	if (isStart)
    	{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
    	}
    }
    
    /**
     * Connects the current net connection to the current URL's host and port using the
     * definition's connection timeout. Any exception is logged and null is returned, which the
     * Reconnector treats as a failed attempt.
     */
    private final IoSession openSession()
    {
        WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 453 / 81)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString()); //$NON-NLS-1$ //$NON-NLS-2$
        
        if (liveMediaStreamURL == null)
        	return null;
        
        int timeout = getMediaCasterDef().getConnectionTimeout();
    	
    	String domain = null;
    	int port = -1;
        
    	IoSession session = null;
    	
    	try
    	{
	    	synchronized(lock)
	    	{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
	    		// The HandshakeResult passed here runs when the handshake completes and starts the
	    		// connect call chain.
	    		netConnection.connect(domain, port, timeout,new HandshakeResult(this));
	    		session = netConnection.getSession();
	    	}
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(116 - 59, "") + domain + "" + port + Base64.lastIndexOf("", 626 / 183)+ e.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    	}
        
        return session;
    }
    
    /**
     * Drops the current session and schedules a new connection starting at urlIndex. The watchdog
     * passes the next URL, and a failed ping and forceReset pass 0. Timecodes are reset and an
     * unpublish notice is sent before reconnecting, so players see the old stream end.
     */
    public void resetConnection(int urlIndex)
    {
    	synchronized(lock)
    	{
    		tryConnectStart = urlIndex;
    		IoSession session = getLastSession();
    		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(340 / 53, "") + session); //$NON-NLS-1$
    		if (session != null)
    		{
    			removeSession(session);
    			session.close();
    		}
    		resetStreamTimecodes();
            getAppInstance().getStreams().notifyPlayUnpublish(getStream());
    		// If a Reconnector is already running, this start request is ignored by the flag check
    		// in startReconnector.
    		if (tryConnect)
    			startReconnector();
    	}
    }
    
    @Override
    public void forceReset()
    {
    	resetConnection(0);
    }
    
    /**
     * Only streams that implement IMediaStreamTimecodeControl can have their timecodes reset; any
     * other stream type just logs a warning.
     */
    public void resetStreamTimecodes()
    {
    	IMediaStream stream = getStream();
    	if (stream != null)
    	{
        	if (stream instanceof IMediaStreamTimecodeControl)
        	{
        	    WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(35 * 23, "")); //$NON-NLS-1$
        		((IMediaStreamTimecodeControl)stream).resetTimecodes();
        	}
        	else
        	{
        	    WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(555 / 121, "")); //$NON-NLS-1$
        	}
    	}
    }
    
    /**
     * Clears per-connection state before a new connection is attempted. The missing time and last
     * sequence go back to -1, which the watchdog treats as not yet observed, and the stream is
     * closed and reopened under its own monitor so other users of that monitor see one step.
     */
    public void resetStream()
    {
    	IMediaStream stream = getStream();
    	streamTimecodeOffset = 0;
    	notifyUnpublish = false;
    	streamMissingTime = -1;
    	streamLastSeq = -1;
    	setStreamRunning(false);
    	if (stream != null)
    	{
        	synchronized(stream)
        	{
            	stream.close();
            	stream.setOpen(true);
            	WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 422 / 66)+stream.getName()); //$NON-NLS-1$
        	}
    	}
    }

    /**
     * Stops the caster for good. Clearing the URL list and tryConnect makes the Reconnector loop
     * exit at its next check and stops sessionClosed from reconnecting. The local stream is then
     * unpublished, removed from the stream map and released.
     */
    public void disconnect()
    {
    	synchronized(lock)
    	{
    		IoSession session = getLastSession();
    		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(927 / 142, "") + session); //$NON-NLS-1$
    		
    		liveMediaStreamURL = null;
    		tryConnect = false;
    		
    		if (session != null)
    		{
    			removeSession(session);
    			session.close();
    		}
    		
       		IMediaStream stream = getStream();
       		if (stream != null)
       		{
           		MediaStreamMap streams = getAppInstance().getStreams();
           		// The source id is read before the stream is closed, and the removal below runs
           		// even when the unpublish sequence throws, since that exception is only logged.
           		int id = getStream().getSrc();
	      		try
	      		{
	      			stream.close();
	        		stream.publish();
	        		stream.stopPublishing();
	           		stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
	      		}
	      		catch (Exception e)
	      		{
	                WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 34 - 15) + e.toString());
	      		}
	      		streams.removeStream(id);
	       		setStream(null);
       		}
    	}
    }
 
    /**
     * This caster does not track players; registerPlayer and unregisterPlayer do nothing.
     */
    public void registerPlayer(IMediaStreamPlay player)
    {
    }

    public void unregisterPlayer(IMediaStreamPlay player)
    {
    }

 	public void sessionOpened(IoSession session)
    {
        WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 34 + 20)); //$NON-NLS-1$
    }

    /**
     * Whether the closed session was the current one is checked before it is removed, so only
     * losing the live session, and only while retries are enabled, starts a reconnect; closing an
     * older session does not.
     */
    public void sessionClosed(IoSession session)
    {
        WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 33 * 53)); //$NON-NLS-1$
        
        synchronized(lock)
        {
        	boolean wasCurrentSession = isCurrentSession(session);
	    	removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", -45 - -33)+wasCurrentSession+ FileChunk.split(784 / 144, "") + tryConnect); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    		if (wasCurrentSession && tryConnect)
    			startReconnector();
        }
    }

	/**
	 * waitForNonClients is not used; shutdown always disconnects right away.
	 */
	public void shutdown(boolean waitForNonClients)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 794 / 122) + liveMediaStreamURL); //$NON-NLS-1$
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
    
    /**
     * Reads the field under lock because the Reconnector replaces it from another thread.
     */
    public NetConnection getNetConnection()
    {
    	NetConnection nc = null;
    	synchronized(lock)
    	{
    		nc = netConnection;
    	}
    	return nc;
    }

    public boolean isTryConnect()
	{
		return tryConnect;
	}
	
    public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
    	{
    		return isReconnectorRunning;
    	}
 	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean value)
	{
		streamIsRunning = value;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
    
    /**
     * Reads the field once into a local so a concurrent replacement cannot change it between the
     * null check and the call; returns -2 when no net connection exists.
     */
    public long getNetConnectionLastValidateTime()
    {
    	NetConnection nc = netConnection;
    	if (nc != null)
    		return nc.getLastValidateTime();
    	return -2;
    }

    public long getNetConnectionLastIdlePingTime()
    {
    	NetConnection nc = netConnection;
    	if (nc != null)
    		return nc.getLastIdlePingTime();
    	return -2;
    }

 
	/**
	 * Skips the pass, returning false, while a Reconnector is running. Otherwise it sets the
	 * watchdog flag so the Reconnector holds off connecting, runs the check, and clears the flag
	 * afterwards even if the check threw.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean retval = false;
		
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		try
		{
			retval = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(87 + 93, "") + e.toString()); //$NON-NLS-1$
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return retval;
	}
	
	/**
	 * Adds the connection's IO counters to the application's counter, then records why the stream
	 * is or is not being watched. The reason codes are 1 when no timeout is set, 3 when there is
	 * no URL list, 2 when there is no session, 4 when there is no local stream, 100 while watching
	 * and 101 when the stream is idle. Always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(-49 + 117, "") + e.toString()); //$NON-NLS-1$
		}
		
		if (validateMediaCaster())
		{
	        boolean streamReset = false;
	        int timeoutReason = 0;
	        long curTime = System.currentTimeMillis();
	        
	    	if (streamTimeout <= 0)
	    		timeoutReason = 1;
	    	else
	    	{
				synchronized(lock)
				{
					if(liveMediaStreamURL==null)
						timeoutReason = 3;
					else if (getLastSession() == null)
						timeoutReason = 2;
					else				
					{
						IMediaStream stream = getStream();
						if (stream == null)
							timeoutReason = 4;
						else
						{
			    			timeoutReason = 100;
			    			
			    			List<AMFPacket> playPackets = null;
			        		boolean streamIdle = false;
			        		
			        		long seq = -1;

			        		// With a repeater configured, progress is measured by the packetizer's
			        		// last repeater sequence; otherwise it is measured by the sequence of
			        		// the newest buffered play packet.
			        		if (stream.getLiveStreamRepeater() != null)
							{
								String strPkt = stream.getLiveStreamPacketizer();
								if (strPkt != null)
								{
									String streamName = stream.getName();
									if (streamName != null)
									{
										streamName = MediaCasterItem.parseIdString(streamName).getName();
										// Names that contain the separator are mapped back to
										// their original stream name before the packetizer lookup,
										// and the decoded name is used only when decoding
										// succeeds.
										int segSep = streamName.indexOf(FileChunk.split(9 * 3, "")); //$NON-NLS-1$
										if (segSep >= 0)
										{
											String origStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
											if (origStreamName != null)
												streamName = origStreamName;
										}
										ILiveStreamPacketizer lsp = stream.getStreams().getLiveStreamPacketizer(streamName, strPkt, false);
										// A missing packetizer counts as no progress, the same as
										// an unchanged sequence.
										if (lsp == null)
											streamIdle = true;
										else
										{
											seq = lsp.getRepeaterLastSeqence();
		
											if (seq != streamLastSeq)
												streamLastSeq = seq;
											else
												streamIdle = true;
										}
									}
								}
							}
			        		else
			        		{
								playPackets = stream.getPlayPackets();
								
			            		// An empty packet buffer also counts as idle.
			            		if (playPackets.size() == 0)
			            			streamIdle = true;
			            		else
			            		{
			            			seq = playPackets.get(playPackets.size()-1).getSeq();
				            		if (seq != streamLastSeq)
				            			streamLastSeq = seq;
				            		else
				            			streamIdle = true;
			            		}
			        		}
		
			        		// The first idle pass only starts the clock, and a reset is requested
			        		// only once idleness outlasts streamTimeout. For example, with a
			        		// timeout of 12000 and idleness first seen at 1000, a pass at 14000
			        		// gives 13000 > 12000 and triggers a reset.
			        		if (streamIdle)
			        		{
			        			timeoutReason = 101;
			        			if (streamMissingTime == -1)
			        				streamMissingTime = curTime;
			        			else if ( (curTime - streamMissingTime) > streamTimeout)
			        				streamReset = true;
			    	        }
			        		else
			        		{
			        			// Any new sequence number clears the idle clock, so the timeout
			        			// measures one unbroken stretch without data.
			        			streamMissingTime = -1;
			        		}
		
			        		if (streamReset)
			        		{
			        			setStreamRunning(false);
			        			
			        			// The reset moves on to the next URL, wrapping around; with 2 URLs
			        			// and current index 1 it reconnects from index 0. resetMediaCaster
			        			// can refuse, in which case the stream is only marked as not
			        			// running.
			        			if (liveMediaStreamURL.length>0 && resetMediaCaster())
			    	        	{
			            			setStreamTimeoutLastReset(curTime);
			            			int urlIndex = liveMediaStreamURLIndex+1;
			    					urlIndex %= liveMediaStreamURL.length;
			            			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 17 + 78)); //$NON-NLS-1$
			            			resetConnection(urlIndex);
			    	        	}
			        		}	
			        		else if (!streamIdle)
			        		{
			        			setStreamRunning(true);
			        		}
						}
					}
				}
	        }
	    	
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(curTime);
		}
		
		return false;
	}



	/**
	 * Handles the reply to the connect call; the status object is the fourth parameter. On the
	 * success code it may answer a token challenge, stores the client id, may send the stream
	 * type, and then requests a stream, whose reply goes to StreamCreateResult. On any other code,
	 * or when the object is missing, it moves the next start index on and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

	    public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
	    {
	        AMFDataObj paramObj = getParamObj(params, 3);
	        if (paramObj != null)
	        {
		        int liveRepeatCapabilities = 0;

	        	if(paramObj.containsKey(FileChunk.split(-30 - -42, ""))) //$NON-NLS-1$
	        	{
	        		// AMF numbers arrive as Double and are truncated to int; the capability value
	        		// stays 0 when the key is absent.
	        		liveRepeatCapabilities = ((Double)paramObj.get(Base64.lastIndexOf("", 735 / 218)).getValue()).intValue(); //$NON-NLS-1$
	        	}
	        	netConnection.setLiveRepeaterCapabilities(liveRepeatCapabilities);
	        	
		        paramObj.getString(FileChunk.split(1379 / 253, "")); //$NON-NLS-1$
		        String code = paramObj.getString(Base64.lastIndexOf("", 68 + 59)); //$NON-NLS-1$
		        
				if (debugLog)
			        WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(86 - 75, "") + contextStr + Base64.lastIndexOf("", 762 / 242) + code); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		        if (code.equals(Base64.lastIndexOf("", 784 / 197))) //$NON-NLS-1$
		        {
		            String encryptedToken = paramObj.getString(Base64.lastIndexOf("", 47 - 13)); //$NON-NLS-1$
		            if (encryptedToken != null)
		            {
		            	String key = appInstance.getProperties().getPropertyStr(FileChunk.split(-19 - 49, "")); //$NON-NLS-1$
		            	if (key == null)
		            	{
		                	WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 59 * 55)); //$NON-NLS-1$
		            	}
		            	else
		            	{
		            		String decryptedToken = null;

		            		try
		            		{
		            			// The token is decrypted with TEA using a key from the application
		            			// properties. A decryption exception is ignored and leaves the
		            			// token null, so nothing is sent back, but the connect sequence
		            			// still goes on to set the client id.
		            			decryptedToken = TEA.decrypt(encryptedToken, key);
		            		}
		            		catch (Exception e) {}
		            		
		            		if (decryptedToken == null)
		            		{
		                    	WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 51 - 16)); //$NON-NLS-1$
		            		}
		            		else
		            		{
		                    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(99 + 124, "")); //$NON-NLS-1$
		                        client.call(Base64.lastIndexOf("", 17 * 63), null, new AMFDataItem(decryptedToken)); //$NON-NLS-1$
		            		}
		            	}
		            }

			        int clientId = paramObj.getInt(Base64.lastIndexOf("", 17 * 13)); //$NON-NLS-1$
			        client.setClientId(clientId);
			        
					if (debugLog)
				        WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 630 / 208) + contextStr + Base64.lastIndexOf("", 24 + 21) + clientId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 26 + 54)+setStreamType); //$NON-NLS-1$
			            client.call(Base64.lastIndexOf("", 40 + 115), null, new AMFDataItem(setStreamType)); //$NON-NLS-1$
					}

					if (debugLog)
				        WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 15 - 3) + contextStr + Base64.lastIndexOf("", 35 * 9) + clientId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				    client.call(Base64.lastIndexOf("", 449 / 100), new StreamCreateResult(owner)); //$NON-NLS-1$
		        }
		        else
		        {
			        WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(801 / 181, "") + code); //$NON-NLS-1$
			        // A later reconnect starts at the next URL, so a rejecting server does not
			        // keep being tried first.
			        advanceURLIndex();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
		        }
	       }
	       else
	       {
		       WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(332 / 54, "")); //$NON-NLS-1$
		       advanceURLIndex();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
	       }
	    }
	};        

	/**
	 * Runs after the handshake. It installs the idle handler and builds the AMF connect object
	 * from the current URL. An empty application instance is replaced by a fixed name, and that
	 * default is left out of the app path when removeDefaultAppInstance is set. The application's
	 * repeater query string, trimmed and only when non-empty, is appended.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
		{
	        AMFDataObj obj = new AMFDataObj();

	        netConnection.setIdleHandler(idleHandler);
	        LiveMediaStreamReceiver.ConnectResult connectResult = new LiveMediaStreamReceiver.ConnectResult(owner);

	        String application = null;
	        String appInstance = null;
	        String repeaterQueryString = ""; //$NON-NLS-1$
	        String connectStr = ""; //$NON-NLS-1$
	        String appStr = ""; //$NON-NLS-1$
	        
	        synchronized(lock)
	        {
			    application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				if (appInstance.length() == 0)
					appInstance = FileChunk.split(363 / 81, ""); //$NON-NLS-1$
	    		if (removeDefaultAppInstance && FileChunk.split(1 - 13, "").equals(appInstance)) //$NON-NLS-1$
	    		{
	    			appStr = application;
	    		}
	    		else
	    		{
	    			appStr = application + "" + appInstance; //$NON-NLS-1$
	    		}
				
				// append the default query string on the Wowza connect call
				String defaultQueryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (defaultQueryString != null)
				{
					String tempQueryStr = defaultQueryString.trim();
					
					if(tempQueryStr.startsWith("")) //$NON-NLS-1$
						tempQueryStr = tempQueryStr.substring(1);
					
					if(tempQueryStr.startsWith("")) //$NON-NLS-1$
						tempQueryStr = tempQueryStr.substring(1);
	
					if(tempQueryStr.length() > 0)
						repeaterQueryString = ""+tempQueryStr; //$NON-NLS-1$
						
				}
				
				connectStr = Base64.lastIndexOf("", 43 * 9)+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+ "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + appStr+repeaterQueryString; //$NON-NLS-1$ //$NON-NLS-2$
	        }

			obj.put(FileChunk.split(683 / 200, ""), new AMFDataItem(appStr+repeaterQueryString)); //$NON-NLS-1$
	        obj.put(Base64.lastIndexOf("", 29 - 17), new AMFDataItem(FileChunk.split(63 * 63, ""))); //$NON-NLS-1$ //$NON-NLS-2$
	        obj.put(Base64.lastIndexOf("", 554 / 130), new AMFDataItem(Base64.lastIndexOf("", 619 / 180))); //$NON-NLS-1$ //$NON-NLS-2$
			obj.put(Base64.lastIndexOf("", 59 * 53), new AMFDataItem(connectStr)); //$NON-NLS-1$
			obj.put(Base64.lastIndexOf("", 29 * 47), new AMFDataItem(false)); //$NON-NLS-1$
			obj.put(FileChunk.split(-52 - 53, ""), new AMFDataItem(3191.0)); //$NON-NLS-1$
			obj.put(FileChunk.split(923 / 164, ""), new AMFDataItem(252.0)); //$NON-NLS-1$
			obj.put(FileChunk.split(927 / 248, ""), new AMFDataItem()); //$NON-NLS-1$
			obj.put(FileChunk.split(-55 - 44, ""), new AMFDataItem(4096.0)); //$NON-NLS-1$
			obj.put(FileChunk.split(51 * 11, ""), new AMFDataItem(1)); //$NON-NLS-1$

			if (debugLog)
		        WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 127 + 102) + contextStr + FileChunk.split(476 / 122, "") + appStr+repeaterQueryString); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		    // The reply to this call goes to the ConnectResult built above.
		    client.callConnect(connectResult, obj);
	        
	        WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 5 * 47)); //$NON-NLS-1$
		}
	}

	/**
	 * Handles the reply to the stream request. The new remote stream id is the fourth parameter
	 * and is used to find the matching client stream, which is bound to the connection and given
	 * status callbacks. Optional subscribe and packetizer calls are sent before the final call,
	 * which passes the current URL's source stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
    	LiveMediaStreamReceiver owner = null;

		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

	    public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
	    {
            int streamId = params.getInt(3);

            IMediaStream stream = client.getStreams().getStream(client, streamId, true);

			if (debugLog)
			    WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(-30 - -3, "") + contextStr + Base64.lastIndexOf("", 37 * 3) + stream); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (stream != null)
            {
				stream.setNetConnection(client);
				
				stream.registerOnStatus(new StreamOnStatus(owner));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
			    
				String sourceStreamName = null;
				synchronized(lock)
				{
					sourceStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				if (callFCSubscribe)
				{
				    WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(795 / 191, "")); //$NON-NLS-1$
		            client.call(FileChunk.split(510 / 103, ""), null, sourceStreamName); //$NON-NLS-1$
				}

				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// Sent only when a packetizer is configured; it passes both the packetizer and
				// repeater names, and the repeater name may be null.
				if (liveStreamPacketizer != null)
		        	client.call(Base64.lastIndexOf("", 58 - 38), stream, null, liveStreamPacketizer, liveStreamRepeater);
				
		        if (debugLog)
		        	WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 429 / 79) + contextStr + FileChunk.split(94 + 42, "") + sourceStreamName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	            client.call(FileChunk.split(10 + 23, ""), stream, null, sourceStreamName); //$NON-NLS-1$
			}
        }
	};

	
	/**
	 * Only logs the code of play status messages, read from the second parameter, when debug
	 * logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

	    public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
	    {
		    AMFDataObj object = params.getObject(1);
		    String code = object.getString(Base64.lastIndexOf("", 529 / 166)); //$NON-NLS-1$

			if (debugLog)
			    WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 23 * 31) + contextStr + Base64.lastIndexOf("", 1138 / 229) + code); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	};

	/**
	 * Turns remote status messages, whose info object is the fourth parameter, into local notices;
	 * shorter parameter lists are ignored. The first code checked sends a publish notice and
	 * stores the remote timecode, and the second sends an unpublish notice.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
    	LiveMediaStreamReceiver owner = null;

		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

	    public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
	    {
	        if (3 < params.size())
	        {
		        AMFDataObj object = params.getObject(3);
			    String code = object.getString(Base64.lastIndexOf("", 1 + 64)); //$NON-NLS-1$

				if (debugLog)
				    WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(27 * 57, "") + contextStr + Base64.lastIndexOf("", -6 - -47) + code); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				if (code.equals(FileChunk.split(391 / 126, "")))
					{
						// Sends the unpublish notice for the earlier publish first, so stream map
						// listeners always see publish and unpublish in pairs.
						if (notifyUnpublish)
						{
							resetStreamTimecodes();
							owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
							notifyUnpublish = false;
						}
					
						long timecode = 0;
						
						if (object.containsKey(Base64.lastIndexOf("", 59 * 29)))
						{
							try
							{
								String timecodeStr= object.getString(Base64.lastIndexOf("", 46 + 100));
								if (timecodeStr != null)
								{
									if (timecodeStr.endsWith(""))
										timecodeStr = timecodeStr.substring(0, timecodeStr.length()-1);
									// A value that is not a valid long is logged and the offset
									// stays 0.
									timecode = Long.parseLong(timecodeStr);
								}
								WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(33 * 9, "") + timecode);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(55 - -15, "") + e.toString());
							}
						}

						streamTimecodeOffset = timecode;
						
						owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
						notifyUnpublish = true;
					}
				
					if (code.equals(FileChunk.split(34 - -21, "")))
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(-9 - 63, "") + code); //$NON-NLS-1$
	        	}
	        }
	};

	/**
	 * Runs on the thread pool. It resets the stream and builds a new NetConnection, then loops:
	 * wait, check the exit conditions, try the current URL, and on failure move to the next URL
	 * and try again. It exits, clearing the running flag, when a session opens, when retries are
	 * disabled, when the URL list is gone or when the stream item is no longer valid.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void run()
		{
    		try
    		{
    			resetStream();
    			
    			IApplicationInstance appInstance = getAppInstance();
    			IMediaStream stream = getStream();

				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
    			
	    		synchronized(lock)
	    		{
					// The start index is reduced modulo the list length so an index from an older,
					// longer list still selects a valid URL.
					liveMediaStreamURLIndex = tryConnectStart % liveMediaStreamURL.length;
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstance0 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = application+ "" + appInstance0 + "" + streamName; //$NON-NLS-1$ //$NON-NLS-2$
	    		}
	    		
	    		while (true)
    			{
	    			long curTime = System.currentTimeMillis();
	    			int delay = getReconnectDelay( curTime );
	    			// Waits at least 100 ms between attempts even when the reconnect delay is 0 or
	    			// negative.
	    			delay = Math.max(delay, 100);
	    			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(33 + 70, "") + delay); //$NON-NLS-1$
	    			if (delay > 0)
	    				Thread.sleep(delay);

					synchronized(lockReconnector)
					{
						// While a watchdog pass runs, the loop skips this attempt and waits
						// another delay.
						if (isReconnectorWatchdog)
							continue;
					}

		    		MediaCasterStreamItem mediaCasterStreamItem =  getMediaCasterStreamItem();
		    		boolean isMediaCasterStreamItemValid = mediaCasterStreamItem.isValid();

		    		curTime = System.currentTimeMillis();

					setConnectLastAttempt(curTime);
					resetStreamTimeout();
					
		    		synchronized(lock)
		    		{
		    			// Checked under lock in every iteration, so a disconnect from another
		    			// thread ends the loop before the next attempt.
		    			if (liveMediaStreamURL == null || !tryConnect || !isMediaCasterStreamItemValid)
		    			{
		    				synchronized(lockReconnector)
		    				{
		    					isReconnectorRunning = false;
		    				}
		    				break;
		    			}
		    			
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this.owner);
			    		IoSession session = openSession();
			    		if (session != null)
			    		{
			    			setConnectLastSuccess(curTime);
			    			addSession(session);
			    			synchronized(lockReconnector)
				    		{
			    				isReconnectorRunning = false;
				    		}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this.owner);
			    			break;
		    			}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this.owner);

			    		// Tries the URLs round-robin; with 3 URLs, index 2 wraps to 0, and the log
			    		// context is rebuilt for the new URL.
			    		liveMediaStreamURLIndex++;
			    		liveMediaStreamURLIndex %= liveMediaStreamURL.length;

						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstance0 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
    					contextStr = application+ "" + appInstance0 + "" + streamName; //$NON-NLS-1$ //$NON-NLS-2$
		    		}
    			}
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", -9 + 16) + e.toString());//$NON-NLS-1$
    			e.printStackTrace();
    		}
		}
	}
	
	/**
	 * Watches for an idle link. The first idle call only stamps the validation time when it is
	 * still 0. Later calls send a ping once more than 10000 ms have passed since the last
	 * validation and no ping is pending; for example, validated at 5000 and idle at 15001 gives
	 * 10001 > 10000, so a ping is sent. Session open and close events are forwarded to the outer
	 * class.
	 */
	class IdleHandler implements INetConnectionIdle
	{

		private LiveMediaStreamReceiver owner = null;

		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onIdle(INetConnection client, IoSession session)
		{
			long curTime = System.currentTimeMillis();
			
		    long lastValidateTime = client.getLastValidateTime();
		    long netConnectionTimeout = 10000;
		    
		    if (lastValidateTime == 0)
    		{
		    	client.setLastValidateTime(curTime);
    		}
		    else if (!client.isValidatingConnection() && netConnectionTimeout > 0 && (curTime - lastValidateTime) > netConnectionTimeout)
		    {
				if (debugLog)
				    WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(1023 / 184, "") + contextStr + Base64.lastIndexOf("", 199 / 63)); //$NON-NLS-1$ //$NON-NLS-2$
				// Marking the connection as validating before the ping stops further idle calls
				// from sending overlapping pings until PingResult clears the flag.
				client.setValidatingConnection(true);
				long lastPingStartTime = System.currentTimeMillis();
				client.setLastValidateTime(lastPingStartTime);
				client.ping(new PingResult(client, lastPingStartTime));
		    }
		}

		public void onSessionOpened(INetConnection client, IoSession session)
		{
			LiveMediaStreamReceiver.this.sessionOpened(session);
		}

		public void onSessionClosed(INetConnection client, IoSession session)
		{
			LiveMediaStreamReceiver.this.sessionClosed(session);
		}
	}

	/**
	 * Judges a ping reply. It keeps the session's written byte count and first write request id
	 * from when the ping was sent, to tell a truly dead link from one that is only slow to answer.
	 */
	class PingResult implements INetConnectionPingResult
	{

		private long validateTime = 0;
		private long writtenBytes = 0;
		private long writeRequestId = -1;

		public PingResult(INetConnection netConnection, long validateTime)
		{
			this.validateTime = validateTime;

			IoSession session = ((NetConnection)netConnection).getSession();
			if (session != null)
			{
				this.writtenBytes = session.getWrittenBytes();
				this.writeRequestId = session.getFirstWriteRequestId();
			}
		}

		public void onResult(INetConnection netConnection, long pingTime, int retries, boolean valid)
		{
			IoSession session = ((NetConnection)netConnection).getSession();

			long writtenBytesCur = 0;
			long writeRequestIdCur = -1;
			long lastPingWriteId = ((NetConnection)netConnection).getLastPingWriteId();

			if (session != null)
			{
				writtenBytesCur = session.getWrittenBytes();
				writeRequestIdCur = session.getFirstWriteRequestId();
			}

			if (debugLog)
			    WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(-43 - 4, "") + contextStr + Base64.lastIndexOf("", 11 * 11) + valid); //$NON-NLS-1$ //$NON-NLS-2$

			// A failed ping is still accepted as valid when more bytes have been written since the
			// ping was sent, or when the validation time has moved on since then. This second
			// check is skipped when the first pending write request is the same one seen at the
			// previous ping result.
			if (!valid && (lastPingWriteId == -1 || lastPingWriteId != writeRequestIdCur))
			{
				if (this.writtenBytes > 0 && writtenBytesCur > 0 && this.writtenBytes != writtenBytesCur)
				{
				    WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 15 * 51)+netConnection.getClientId()+Base64.lastIndexOf("", 483 / 118) + this.writtenBytes + "" + writtenBytesCur); //$NON-NLS-1$ //$NON-NLS-2$
					valid = true;
				}

				if (this.validateTime != netConnection.getLastValidateTime())
				{
				    WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(39 * 41, "")+netConnection.getClientId()+FileChunk.split(-58 - 24, "") + this.validateTime+"" + netConnection.getLastValidateTime()); //$NON-NLS-1$ //$NON-NLS-2$
					valid = true;
				}
			}

			((NetConnection)netConnection).setLastPingWriteId(writeRequestIdCur);

			// A ping that is still invalid resets the connection and reconnects from the first
			// URL; a valid one clears the validating flag and restarts the 10-second idle window.
			if (!valid)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(112 + 27, "")); //$NON-NLS-1$
				resetConnection(0);
			}
			else
			{
			    WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 460 / 73)); //$NON-NLS-1$
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}	
}

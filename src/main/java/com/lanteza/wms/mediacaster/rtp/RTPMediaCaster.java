/*
 * Pulls a live stream from an RTP/RTSP source into the application through a pluggable
 * session-description provider and a background reconnect task. init reads configuration, loads
 * the provider by reflection and calls connect. connect queues a Reconnector on the virtual host's
 * thread pool, which asks the provider for session description data and hands valid data to
 * openRTPSession; that method builds an RTPStream from the SDP, checks and reserves UDP ports, and
 * starts recording. Each doWatchdog call tears the session down and schedules another reconnect
 * when no new packets arrive within streamTimeout. lock guards the session and provider; stateLock
 * guards the reconnecting and watchdogRunning flags, which keep the watchdog and the reconnector
 * from acting at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Transport mode codes. transportMode starts as UDP and is replaced in init by the application
	 * instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN   = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP        = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL     = 3;

	/**
	 * True from the moment a Reconnector is queued until it finishes with success or gives up;
	 * while set, scheduleReconnect queues nothing and doWatchdog skips its check.
	 */
	private boolean reconnecting = false;
	/**
	 * True while doWatchdogInternal runs; the Reconnector waits another delay instead of
	 * connecting while it is set.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();

	private String streamName = null;

	private boolean connectEnabled = false;
	/**
	 * Non-null only after openRTPSession got a stream running; the Reconnector reads it to decide
	 * whether an attempt succeeded.
	 */
	private RTPSession session = null;

	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	
	/**
	 * Default provider class name, which the data provider class property in init can override.
	 */
	private String dataProviderClassName = Base64.lastIndexOf("", 32 - 23);

	/**
	 * Cleared after a failed port check so that repeated retries log the invalid port once; set
	 * again after a successful connect.
	 */
	private boolean warnOnInvalidPort = true;
	
	/**
	 * Number of Reconnector runs so far, incremented under lock and shown in its log lines.
	 */
	private int reconnectCount = 0;

	private int transportMode = RTSPTRANSPORTMODE_UDP;
		
	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(279 / 85, "")+hashCode()+"");
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", -5 + 88)+hashCode()+"");
		
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		// get configuration
		streamTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("", 53 * 11), streamTimeout);
		// Must be read before loadDataProvider, which instantiates whatever class name ends up
		// here.
		dataProviderClassName = getProperties().getPropertyStr(Base64.lastIndexOf("", 41 * 7), dataProviderClassName);

		// Has to run before connect, since getStreamInfo returns null while dataProvider is null.
		loadDataProvider();
		
		this.streamName = streamName;
		// Only schedules the attempt; the connection itself happens later on a pool thread.
		connect();
	}

	private final void loadDataProvider()
	{
		try
		{
			// Any failure here (class not found, instantiation, or a class not implementing the
			// provider interface) lands in the catch, is logged, and leaves dataProvider null.
			Class<?> dataProviderClass =  Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				synchronized (lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.lastIndexOf("", 112 + 15)+dataProviderClassName+Base64.lastIndexOf("", 13 * 35)+e.toString());
		}
	}
	
	public RTPSessionDescriptionData getStreamInfo(String streamName, int retryCount)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, retryCount, sessionHandler, this);
		return null;
	}

	public void onSessionStart(RTPSession newSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(newSession);
	}
	
	/**
	 * Replaces any current session with one built from the SDP text. On success session is set and
	 * the provider is told; on failure session stays null and the session id is released.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized (lock)
		{
			if (session != null)
				closeRTPSession();

			String sdp = sessionDescriptionData.getSessionDescriptionData(); 
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();
			String sessionID = sessions.getNextSessionId();
			// The three names are joined with empty separators, e.g. app "live", instance
			// "_definst_", stream "cam1" give "live_definst_cam1".
			String clientStreamID = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, clientStreamID, sdp);
			rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			
			// When ports were not negotiated, each track's fixed RTP port and, if the track uses
			// RTCP, its RTCP port must be an allowed incoming datagram port; a port of zero or
			// less is not checked.
			if (!sessionDescriptionData.isPortsNegotiated())
			{
				boolean validPorts = true;
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if (track == null)
						continue;
					int trackRTPPort =  track.getRTPInPortNum();
					int trackRTCPPort =  track.getRTCPInPortNum();
					boolean validRTPPort = true;
					boolean validRTCPPort = true;
					if (trackRTPPort > 0)
						validRTPPort = appInstance.isRTPIncomingDatagramPortValid(trackRTPPort);
					if (track.isRTCP() && trackRTCPPort > 0)
						validRTCPPort = appInstance.isRTPIncomingDatagramPortValid(trackRTCPPort);
					if (!validRTPPort)
					{
						if (warnOnInvalidPort)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.split(103 / 31, "")+clientStreamID+Base64.lastIndexOf("", 103 - 86)+trackRTPPort);
						validPorts = false;
					}
					if (!validRTCPPort)
					{
						if (warnOnInvalidPort)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.split(-1 + 108, "")+clientStreamID+Base64.lastIndexOf("", 41 * 45)+trackRTCPPort);
						validPorts = false;
					}
				}
				
				// Ports are acquired only after every track has passed, so a failing track never
				// leaves some pairs reserved.
				if (validPorts)
				{
					for(String trackName : trackNames)
					{
						RTPTrack track = rtpStream.getTrack(trackName);
						if (track == null)
							continue;
						int trackRTPPort =  track.getRTPInPortNum();
						if (trackRTPPort > 0)
							rtpContext.acquireUDPPortPair(trackRTPPort);
					}
				}
				else
				{
					// Returns with session still null, so the Reconnector reports a failure and
					// tries again after its delay.
					warnOnInvalidPort = false;
					sessions.removeSession(sessionID);
					return;
				}
			}
			
			RTPSession newSession = new RTPSession(sessionID);
			sessions.addSession(newSession);
			
			rtpStream.setMode(2);
			newSession.addRTSPStream(rtpStream);
			newSession.setAppInstance(appInstance);
			
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
	    	String[] streamNameAndExts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
	    	String rtpStreamName = streamNameAndExts[0];
	    	String rtpStreamExt = streamNameAndExts[1];
			rtpStream.setStreamName(rtpStreamName);
			rtpStream.setStreamNameLogging(rtpStreamName);
			rtpStream.setStreamExt(rtpStreamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			
			// Incoming packets are matched by source address rather than by SSRC.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			sessions.notifySessionCreate(appInstance, newSession);

			RTPRequestStatus requestStatus = new RTPRequestStatus();
			
			rtpStream.announce(requestStatus);

			// announce may already have created the stream; createStream is only the fallback.
			if (!rtpStream.streamExists())
				rtpStream.createStream(requestStatus);
			
			// Tracks are set up and played and recording starts only once a stream exists;
			// otherwise session stays null.
			if (rtpStream.streamExists())
			{
				setStream(rtpStream.getStream());
				
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if (track == null)
						continue;
					track.setup(requestStatus, null);
					track.play(requestStatus, false);
				}
				
				rtpStream.record(requestStatus);

				rtpStream.getMetadataPacket();
				
				session = newSession;
				onSessionStart(newSession);
			}
			
			// session was cleared by closeRTPSession at the top, so null here means this attempt
			// produced no running stream.
			if (session == null)
				sessions.removeSession(sessionID);
		}
	}
	
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 414 / 92)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		
		synchronized (lock)
		{
			// The provider is notified before the null check, so it also hears about a stop when
			// no session is open.
			if (dataProvider != null)
				dataProvider.sessionStop(session);
			
			if (session != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(session);
				
				IMediaStream stream = getStream();
				if(stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				setStream(null);
			}
			
			session = null;
			
			// Resetting these restarts the watchdog's missing-packet timing for the next session.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	public boolean connect()
	{
		synchronized (lock)
		{
			connectEnabled = true;
			scheduleReconnect();
			return true;
		}
	}
	
	/**
	 * The flag is tested and set under stateLock, so at most one Reconnector is queued; the
	 * submission happens outside the lock.
	 */
	private final void scheduleReconnect()
	{
		boolean scheduleReconnect = false;
		synchronized (stateLock)
		{
			if(!reconnecting)
			{
				reconnecting = true;
				scheduleReconnect = true;
			}
		}
		
		if(scheduleReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 73 + 20));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 49 * 15));
	}
	
	/**
	 * Clearing connectEnabled makes a running Reconnector exit at its next check and makes the
	 * session handler ignore disconnects.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 1346 / 195)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			
			connectEnabled = false;
			closeRTPSession();
		}
	}
		
	/**
	 * If a reconnect is already in progress, scheduleReconnect queues nothing and the running
	 * Reconnector carries on.
	 */
	@Override
	public void forceReset()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 20 - -59)+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 37 * 3));
			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; any other stream just
	 * logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.split(5 + 67, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();			
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.split(94 + 105, ""));				
			}
		}
	}

	public void shutdown(boolean wait)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(17 * 57, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 744 / 219)+streamName);
		disconnect();
	}
	
	/**
	 * Returns false without any check while a reconnect is pending. watchdogRunning makes the
	 * Reconnector wait, and it is cleared even if the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (!reconnecting)
				watchdogRunning = true;
			else
				return false;
		}

		boolean ret = false;
		try
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.split(-11 - 10, "")+e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogRunning = false;
		}
		
		return ret;
	}
	
	/**
	 * Looks for stalled input and forces a reset when it lasts longer than streamTimeout. The
	 * do/while(false) block acts as a breakable block, so every early exit still records the
	 * reason code and time.
	 */
	public boolean doWatchdogInternal()
	{		
		boolean doReset = false;
		boolean appIdle = false;
		synchronized (lock)
		{
			// When the provider reports idle, the timeout check is skipped for this call.
			if (dataProvider != null)
				appIdle = dataProvider.doIdle(this);
		}

		if (!validateMediaCaster())
			return false;

		// reason codes reported through setStreamTimeoutReason
		int timeoutReason = 0;
		long currentTime = 0L;
		long elapsedTime = 0L;
		long currentTimeMillis = System.currentTimeMillis();

		do
		{
			if (appIdle)
			{
				break;
			}

			if (streamTimeout <= 0)
			{
				// Reason codes set below: 1 when the timeout is disabled, 6 with no session, 4
				// with no stream, 100 when packets advance, 101 when they do not.
				timeoutReason = 1;
				break;
			}
			
			synchronized (lock)
			{
				if(session == null)
				{
					timeoutReason = 6;
					break;
				}

				IMediaStream stream = getStream();
				if (stream == null)
				{
					timeoutReason = 4;
					break;
				}
				
				timeoutReason = 100;
				boolean timeoutPacket = false;
				List<AMFPacket> packets = stream.getPlayPackets();
				
				// Progress is judged by the last play packet's sequence number: an empty list or
				// an unchanged number counts as missing data.
				if(packets.size() == 0)
				{
					timeoutPacket = true;
				}
				else
				{
					long lastSeq = packets.get(packets.size()-1).getSeq();
					if (lastSeq != streamLastSeq)
						streamLastSeq = lastSeq;
					else
						timeoutPacket = true;
				}
				
				if (timeoutPacket)
				{
					timeoutReason = 101;

					// The first miss only records the time; later misses compare elapsed time.
					// With streamTimeout 12000, a first miss at t=1000 and a check at t=14000,
					// elapsed is 13000 > 12000, so a reset is due.
					if (streamMissingTime == -1L)
					{
						streamMissingTime = currentTimeMillis;
					}
					else
					{
						currentTime = currentTimeMillis;
						elapsedTime = (currentTime - streamMissingTime);
						if(elapsedTime > streamTimeout)
							doReset = true;
					}
				}
				else
				{
					streamMissingTime = -1L;
				}

				if(doReset)
				{
					// The reset happens only when resetMediaCaster() returns true; forceReset then
					// closes the session and queues a reconnect.
					if (resetMediaCaster())
					{
						WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(673 / 131, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.split(1209 / 204, "")+streamTimeout+FileChunk.split(28 + 88, "")+elapsedTime+FileChunk.split(59 * 23, "")+timeoutReason);
						setStreamRunning(false);
						setStreamTimeoutLastReset(currentTimeMillis);
						forceReset();
					}
				}
				else if (!timeoutPacket)
				{
					setStreamRunning(true);
				}
			}
		}
		while (false);

		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(currentTimeMillis);

		// Always returns false, whatever happened above.
		return false;
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Called by the provider when its connection drops; it reconnects only while connecting is
	 * still enabled.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized (lock)
			{
				if (connectEnabled)
					forceReset();
			}
		}
	}

	/**
	 * Retries on a pool thread, sleeping between attempts, until a session opens, connecting is
	 * disabled, or the stream item becomes invalid.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		public void run()
		{
			int reconnectCount;
			
			synchronized (lock)
			{
				RTPMediaCaster.this.reconnectCount++;
				reconnectCount = RTPMediaCaster.this.reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(35 + 66, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.split(21 - -7, "")+reconnectCount);
			
			try
			{
				resetStreamTimecodes();
				
				setStreamRunning(false);
				
				int retryCount = 0;
				
				while(true)
				{
					long currentTimeMillis = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(currentTimeMillis);
					// The delay is clamped to at least 100 ms, so every pass sleeps before trying.
					reconnectDelay = Math.max(reconnectDelay, 100);

					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(75 + 113, "")+reconnectDelay);
										
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized(stateLock)
					{
						// While the watchdog runs, the loop goes back and sleeps again without
						// counting a retry.
						if (watchdogRunning)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					long connectCurrentTimeMillis = System.currentTimeMillis();
					setConnectLastAttempt(connectCurrentTimeMillis);
					resetStreamTimeout();

					synchronized (lock)
					{
						// Each exit path clears reconnecting so that a later scheduleReconnect can
						// queue a new Reconnector.
						if (mediaCaster == null || !connectEnabled || !isValid)
						{
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);

						// retryCount tells the provider how many attempts came before this one; it
						// rises by one per attempt.
						RTPSessionDescriptionData sessionData = getStreamInfo(streamName, retryCount);
						if (sessionData.isValid())
							openRTPSession(sessionData);

						retryCount++;

						// openRTPSession sets session only when the stream started, which is what
						// marks success.
						if (session != null)
						{
							setConnectLastSuccess(connectCurrentTimeMillis);

							synchronized(stateLock)
							{
								reconnecting = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							warnOnInvalidPort = true;
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.split(912 / 163, "")+e.toString());
				e.printStackTrace();
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 348 / 59)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 47 * 19)+reconnectCount);
		}
		
	}
	
}

/*
 * Holds the server-side state of one RTP/RTSP stream: its tracks, SDP session data,
 * per-application settings and the internal media stream that packets flow through. createStream
 * builds a client-less IMediaStream in the application instance and, for on-demand content, opens
 * a media reader. describe inspects the latest audio and video packets (live) or the first ones
 * read from the file (on demand), creates RTPTracks with packetizers and returns the SDP body.
 * play and record then go through startStream to start publishing or playing. idle is polled to
 * drive playback and to detect session timeouts, and shutdown tears everything down. Most mutable
 * state is guarded by streamLock, and settings are loaded lazily, once, by getAppInstance, which
 * finds nothing until setSession and the application names have been set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Instances are created per stream id inside an RTPContext; streamLock guards most fields, while
 * touch and isTimeout use a separate timeoutLock so a busy stream lock does not delay activity
 * counting.
 */
public class RTPStream
{
	/**
	 * Targets for putRTSPSessionExtraLine: describe emits STREAM lines at session level, AUDIO
	 * lines inside the audio media section, and VIDEO lines inside both the video section and the
	 * MPEG-TS stream section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * startStream stores its mode only while the value is still MODE_UNKNOWN, so the first play or
	 * record call fixes the mode unless setMode is used later.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Values for avSyncMethod; avSyncNameToId maps configuration names to 1 to 3, and
	 * isAVSyncNonSR is true for SYSTEMCLOCK and RTPTIMECODE.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	/**
	 * Key constants for streamInfo; getMetadataPacket copies every non-null streamInfo entry into
	 * the session object of the metadata packet.
	 */
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = ("u" + "r" + "i");
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	
	/**
	 * Tracks keyed by track id; describe and switchSetupToMPEGTS populate it, and it is the set
	 * that play, pause, announce, RTP-Info and shutdown work on.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Separate track set that is never sent; when it is non-empty getMetadataPacket describes
	 * these tracks instead of the public ones.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a track name to a track id, filled and read only through addTrackId and getTrackId.
	 */
	private Map<String, String> trackIdMap = new HashMap<String, String>();

	/**
	 * The RTP session is the only route to the virtual host, so getVHost and therefore
	 * getAppInstance return null until it is set.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	/**
	 * Client-less media stream created by createStream and cleared by shutdown; most playback and
	 * publishing calls do nothing while it is null.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for most state; createStream also hands it to the RTPPlayer, so the player and this
	 * object serialize on the same lock.
	 */
	private Object streamLock = new Object();

	private boolean resyncAudioVideoOnSR = false;

	/**
	 * Both maps are copied into the metadata packet; attributes are nested inside the session
	 * object rather than placed beside it.
	 */
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids that have already triggered a metadata packet; cleared by resetSentMetadataFlag so
	 * the next packet of each track sends metadata again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.split(394 / 124, "");
	private String appInstanceName = Base64.lastIndexOf("", 13 * 11);
	private String streamName = Base64.lastIndexOf("", 55 * 31);
	private String streamNameLogging = Base64.lastIndexOf("", 63 * 53);
	private String streamExt = FileChunk.split(59 * 51, "");
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	/**
	 * The four RTSP address fields are replaced the first time getAppInstance succeeds: first from
	 * the application instance, then from RTP property overrides.
	 */
	private String rtspConnectionIpAddress = FileChunk.split(-54 - 56, "");
	private String rtspConnectionAddressType = Base64.lastIndexOf("", 33 + 44);
	private String rtspOriginIpAddress = Base64.lastIndexOf("", 1173 / 169);
	private String rtspOriginAddressType = Base64.lastIndexOf("", 27 * 57);
	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * Stays -1 until a caller sets it; no code in this class reads it besides the getter.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	/**
	 * Lazily created by getUDPTransport and reused for the stream's lifetime; shutdown unbinds it
	 * and drops the reference.
	 */
	private IUDPTransport udpTransport = null;

	/**
	 * createStream replaces the default with the application's setting, and startStream switches
	 * to SYSTEMCLOCK on the first start when there is at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;

	private int maxRTCPWaitTime = 10000;
	
	/**
	 * These MPEG-TS fields keep -1 (or null) until their setters are called.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;

	private String transportMode = null;

	/**
	 * startTimeMillis and firstTimecode anchor getNormalizedNTPTimecode: the first timecode seen
	 * is mapped to the wall-clock time this object was constructed.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstTimecode = -1;
	
	/**
	 * repeaterLock is used only as a monitor for lockRepeaterStreams and unlockRepeaterStreams;
	 * repeaterItems holds what was acquired so it can be released.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set at the start of lockRepeaterStreams, before any check can return early, so acquisition
	 * is attempted at most once per stream.
	 */
	private boolean repeatersLocked = false;

	/**
	 * Guards the one-time settings load in getAppInstance; once true, later property changes are
	 * not picked up.
	 */
	private boolean configLoaded = false;

	/**
	 * When positive, isPublishStreamReady reports ready once the live source stream has existed
	 * longer than this value, even without the required packets.
	 */
	private int publishStreamTimeout = 10000;
	/**
	 * Fully qualified class name instantiated by reflection for every metadata send; when null the
	 * built-in getMetadataPacket is used.
	 */
	private String metadataProviderClass = null;
	
	/**
	 * Default for mpegtsOut when describe gets no override from its caller or from the
	 * destination.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	
	private boolean forceRTSPInterleaved = false;

	/**
	 * Whether a live source must hold a playable audio (or video) packet before
	 * isPublishStreamReady returns true; lockRepeaterStreams can override both from media caster
	 * properties.
	 */
	private boolean requireAudioPacket = true;
	private boolean requireVideoPacket = true;
	
	/**
	 * Templates expanded by expandSessionName and expandSessionDescription; a null name makes the
	 * stream name the SDP session name.
	 */
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;

	/**
	 * Extra SDP lines in insertion order, each tagged with an SDPLOCATION target.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	
	/**
	 * Next channel handed out by getAutoAllocateInterleavePorts, advanced by two per call.
	 */
	private int nextInterleavePort = 0;

	/**
	 * Chooses the data source for describe, RTP-Info and readiness: true means a live stream
	 * looked up by name, false means the media reader.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	/**
	 * When true, createStream opens the media reader for on-demand streams right away.
	 */
	private boolean autoOpenReader = true;

	/**
	 * Inactivity limit passed to isTimeout from idle; zero or less disables timeout checks.
	 */
	private int sessionTimeout = 90000;

	private boolean rtpIgnoreProfileLevelId = false;

	private int rtspMaxPendingWriteBytes = 0;
	/**
	 * touchCounter counts activity; lastSeenTouch and lastTimeoutCheck record the counter value
	 * and time at the last check that saw a change.
	 */
	private long touchCounter = 0;
	private Object timeoutLock = new Object();
	private long lastSeenTouch = -1;
	private long lastTimeoutCheck = -1;

	/**
	 * Starts true and is cleared by startStream; resetPlayStream is raised when an already started
	 * stream is played again with an explicit start time.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;

	/**
	 * Set at the end of the first startStream; it decides whether later calls are restarts or
	 * seeks rather than fresh starts.
	 */
	private boolean streamStarted = false;
	/**
	 * On-demand bookkeeping: the timecode playback resumed from, the last timecode, and a play
	 * length that stays 0 unless the request ends before the file does.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, describe takes addresses and ports from it, startStream skips the on-demand seek
	 * and RTP-Info, and idle does not drive the player.
	 */
	private RTPDestination destination = null;
	private String sdpLang = Base64.lastIndexOf("", 777 / 159);
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;

	/**
	 * The constructor loads no settings; application names and the session must be set before
	 * getAppInstance can find the application instance.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	public Object getStreamLock()
	{
		return this.streamLock;
	}

	/**
	 * The stream back-reference is set before the track becomes visible in the map; a track with
	 * an id already present replaces the old one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	
	/**
	 * The argument is matched against track ids, the keys used by addTrack; null is returned when
	 * no track has that id.
	 */
	public RTPTrack removeTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackName);		
		}			
		return track;
	}
	
	/**
	 * Internal tracks get the same back-reference but live in a separate map, so they are not
	 * touched by play, pause, shutdown or clearTracks.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackName);		
		}			
		return track;
	}

	/**
	 * Only the public track map is emptied; internal tracks and the name-to-id map are kept.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Byte counts that arrive before createStream or after shutdown are dropped because there is
	 * no stream to credit.
	 */
	public void incrementMediaInBytes(long ibc)
	{
		synchronized(streamLock)
		{
			if (stream != null)
			{
				stream.incrementMediaInBytes(ibc);
			}
		}
	}

	/**
	 * Returns the first track whose id is a suffix of the given id, or equals it ignoring case, so
	 * a full setup URL ending in a track id finds that track; HashMap order decides the winner
	 * when several ids match.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack stack : tracks.values())
			{
				if (trackId.endsWith(stack.getTrackId()))
					track = stack;
				else if (trackId.equalsIgnoreCase(stack.getTrackId()))
					track = stack;
				if (track != null)
					break;
			}		
		}

		return track;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);		
		}

		return track;
	}
	
	public void addTrackId(String trackName, String trackId)
	{
		synchronized(streamLock)
		{
			trackIdMap.put(trackName, trackId);
		}
	}
	
	public String getTrackId(String trackName)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIdMap.get(trackName);
		}
		return trackId;
	}
	
	/**
	 * Returns a copy of the track ids taken under the lock, so callers can iterate while tracks
	 * change.
	 */
	public List<String> getTrackNames()
	{
		List<String> names = new ArrayList<String>();
		synchronized(streamLock)
		{
			names.addAll(tracks.keySet());
		}

		return names;
	}

	public RTPSession getSession()
	{
		return this.session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return this.streamId;
	}
	
	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * The first audio track in HashMap order; with several audio tracks which one is returned is
	 * not defined.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack retTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isAudio())
				{
					retTrack = track;
					break;
				}
			}
		}
		return retTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack retTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isVideo())
				{
					retTrack = track;
					break;
				}
			}
		}
		return retTrack;
	}

	/**
	 * describe and switchSetupToMPEGTS add a track of type 0 for MPEG-TS output; getRTPInfo gives
	 * up on RTP-Info when a stream track is found.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack retTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isStreamTrack())
				{
					retTrack = track;
					break;
				}
			}
		}
		return retTrack;
	}

	public void addStreamInfo(String name, String data)
	{
		synchronized(streamLock)
		{
			streamInfo.put(name, data);
		}
	}

	public String getStreamInfo(String name)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(name);
		}
		return value;
	}

	public void addStreamAttribute(String name, String data)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(name, data);
		}
	}

	/**
	 * Only the session reference is read under the lock; the virtual host lookup runs outside it,
	 * and the result is null before setSession.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession sessionLocal = null;
		synchronized(streamLock)
		{
			sessionLocal=this.session;
		}
		if (sessionLocal != null)
			vhost = sessionLocal.getVHost();
		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * With no media caster type the stream counts as ready, and with no application instance it
	 * does not. For a live source the named stream must exist; it is ready when the publish
	 * timeout has elapsed, or when the source reports ready and the latest packets include every
	 * required type. Example: requireVideoPacket is true and the buffer holds only audio, so the
	 * result is false until video arrives or the timeout passes.
	 */
	public boolean isPublishStreamReady()
	{
		boolean isReady = false;
		
		if (getMediaCasterType() == null)
			return true;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return isReady;
		
		boolean isLive = isLive();

		if (!isLive)
			return true;

		IMediaStream sourceStream = null;
		IMediaReader mediaReader = null;

		if (isLive)
		{
			sourceStream = appInstance.getStreams().getStream(getStreamName());
			if (sourceStream == null)
				return isReady;			
		}
		else
		{
			 mediaReader = this.mediaReader;
			 if (mediaReader == null)
				 return isReady;
		}

		// The timeout short-circuits the packet checks so a source with a missing track does not
		// block playback indefinitely.
		if (publishStreamTimeout > 0 && sourceStream.getElapsedTime().getTime() > publishStreamTimeout)
		{
			return true;
		}
		
		if (sourceStream.isPublishStreamReady(requireAudioPacket, requireVideoPacket))
		{
			// Entries 0 and 1 are the last playable audio and video packets found by
			// getLastPacketsByType.
			AMFPacket packets[] = getLastPacketsByType(sourceStream);

			AMFPacket lastAudioMessage = packets[0];
			AMFPacket lastVideoMessage = packets[1];
			
			if ((requireAudioPacket && lastAudioMessage == null) || (requireVideoPacket && lastVideoMessage == null))
				return false;
			
			return true;
		}
		
		return isReady;
	}
	
	/**
	 * Acquires a media caster item for each given name under the write lock of the application's
	 * media caster stream map, so concurrent acquisitions do not interleave. With name mapping
	 * enabled, each mapped name also becomes this stream's name, so with several names the last
	 * mapped one remains. Exceptions are logged, the lock is always released in finally, and the
	 * informational logging runs after release.
	 */
	public void lockRepeaterStreams(List<String> mediaCasterStreamNames)
	{
		synchronized(repeaterLock)
		{
			if (repeatersLocked)
				return;
			
			repeatersLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;

			// Lookup the media caster definition this stream writes to
			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			
			if (mediaCasterItem == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.split(59 + 111, "") + mediaCasterType);
				return;
			}
			
			WMSProperties props = mediaCasterItem.getProperties();
			boolean mapStreamName = props.getPropertyBoolean(FileChunk.split(-58 - -31, ""), false);
			
			// Each required-packet flag is read first from the media caster definition and then
			// from the application's media caster properties, so the application-level value wins
			// when both are set.
			requireAudioPacket = props.getPropertyBoolean(FileChunk.split(422 / 95, ""), requireAudioPacket);
			
			WMSProperties mcProps = appInstance.getMediaCasterProperties();
			requireAudioPacket = mcProps.getPropertyBoolean(FileChunk.split(44 + 76, ""), requireAudioPacket);
			requireVideoPacket = props.getPropertyBoolean(FileChunk.split(25 * 11, ""), requireVideoPacket);
			requireVideoPacket = mcProps.getPropertyBoolean(Base64.lastIndexOf("", 48 - 3), requireVideoPacket);
			
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				for(String streamName : mediaCasterStreamNames)
				{
					// If configured, map the stream name to its media caster name
					if (mapStreamName)
					{
						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
						setStreamName(streamName);
					}
					
					// Acquired items are kept so unlockRepeaterStreams can release exactly those;
					// a null result is skipped.
					MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, mediaCasterItem);
					if (item != null)
					{
						repeaterItems.add(item);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 37 * 27) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			for(String streamName : mediaCasterStreamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.split(53 + 53, "") + streamName);
			}
		}
	}
	
	/**
	 * Releases every acquired item under the same write lock as the acquisition and collects their
	 * media caster ids, logging them after the lock is released so logging never runs while
	 * holding it.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterLock)
		{
			if (!repeatersLocked)
				return;
			
			if (repeaterItems.size() == 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
				
			List<String> mediaCasterNames = new ArrayList<String>();

			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item : repeaterItems)
				{
					if (item == null)
						continue;
					
					item.release();
					mediaCasterNames.add(item.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(67 + 28, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			for(String mediaCasterName : mediaCasterNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.split(33 * 25, "") + mediaCasterName);
			}
		}		
	}
	
	/**
	 * The stream type comes from this stream or else the application default; the media caster
	 * type is read from that stream type's definition and then overridden by the application's
	 * stream properties. It returns null when the definition or the property is missing.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return null;
		
		// Find the media caster the stream is writing to
		String sourceStreamType = getStreamType();
		if (sourceStreamType == null)
			sourceStreamType = appInstance.getStreamType();
		
		IVHost vhost = appInstance.getVHost();
		StreamItem sourceStreamDef = vhost.getStreamTypes().getStreamDef(sourceStreamType);
		if (sourceStreamDef == null)
			return mediaCasterType;
	
		WMSProperties streamDefProps = sourceStreamDef.getProperties();
		mediaCasterType = streamDefProps.getPropertyStr(FileChunk.split(55 * 63, ""), mediaCasterType);
		
		WMSProperties streamProps = appInstance.getStreamProperties();
		mediaCasterType = streamProps.getPropertyStr(Base64.lastIndexOf("", 62 + 100), mediaCasterType);

		return mediaCasterType;
	}

	/**
	 * The reader is chosen by file extension and initialised with the application's storage path;
	 * the file is opened only when seek is true. On exception the error is logged and whatever
	 * reader was already created is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean seek)
	{
		IMediaReader mediaReader = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStorageDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStorageDir, streamName);
				if (seek)
					mediaReader.open(streamStorageDir, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 121 - 2) + e.toString());
		}

		return mediaReader;
	}

	/**
	 * Only the first call creates the stream; later calls find it non-null and return false.
	 * Because it usually runs before startStream sets the mode, a stream whose mode is still
	 * unknown is created with the fixed play stream type instead of its own or the application's
	 * type. Success is reported only when the stream map returned a stream.
	 */
	public boolean createStream(RTPRequestStatus rrs)
	{
		boolean success = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// The application's sync method and RTCP wait replace the field defaults
						// for every stream created here.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
			
						// Create and populate client-less stream
						MediaStreamMap streamMap = appInstance.getStreams();
						// The index from the stream map becomes the id of the client-less stream.
						int streamId = streamMap.getNextStreamIndex();
			
						String sType = getStreamType();
						if (sType == null)
							sType = appInstance.getStreamType();
			
						if (!isModePublish())
							sType = Base64.lastIndexOf("", 53 + 68);
			
						stream = streamMap.getStreamClientless(streamId,sType);
						if (stream != null)
						{
							stream.setRTPStream(this);
			
							// Sharing streamLock with the RTPPlayer serializes player activity
							// with this object's state changes.
							RTPPlayer rtpPlayer = findRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
			
							appInstance.getModFunctions();
							
							// Context values for the following log event; shutdown and startStream
							// set the same three before their events.
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-30 - -25, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(49 - -15, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-50 - -52, ""), appInstance.getName());

							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf("", 595 / 174), "", 200, FileChunk.split(21 * 55, "") + sType + FileChunk.split(17 * 49, "") + streamId);

							// On-demand streams get their reader opened immediately so describe
							// has duration and packets to inspect.
							if (autoOpenReader && !isLive())
								mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							
							success = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(61 * 21, "") + e.toString());
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Tears down in a fixed order: release repeater items, shut each track, close the reader, log
	 * and close the stream, notify listeners, remove it from the stream map, then unbind UDP. Each
	 * step has its own catch so a failure is logged with the context string and later steps still
	 * run. The fields and track map are cleared at the end, so createStream could build a new
	 * stream afterwards.
	 */
	public void shutdown(RTPRequestStatus rrs)
	{
		unlockRepeaterStreams();

		try
		{
			synchronized(streamLock)
			{				
				// A copy of the tracks is iterated so track shutdown code can change the map
				// without disturbing the loop.
				List<RTPTrack> allTracks = new ArrayList<RTPTrack>();
				allTracks.addAll(tracks.values());

				IMediaReader mediaReader = this.mediaReader;
				IMediaStream st = stream;
				IUDPTransport udpTransport = this.udpTransport;

				IApplicationInstance appInstance = getAppInstance();
				
				// References are captured into locals first so the context string used by every
				// error message shows the state at the start of shutdown.
				String infoStr = Base64.lastIndexOf("", 1193 / 236) + mediaReader + FileChunk.split(86 + 69, "") + st + FileChunk.split(21 + 4, "") + udpTransport + Base64.lastIndexOf("", 369 / 57) + appInstance + "";

				Iterator<RTPTrack> it = allTracks.iterator();
				while (it.hasNext())
				{
					RTPTrack track = it.next();
					try
					{
						track.shutdown(rrs);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", -16 - -6) + infoStr + Base64.lastIndexOf("", -38 - 29) + e.toString());
					}
				}

				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(296 / 55, "") + infoStr + FileChunk.split(51 * 9, "") + e.toString());
					}
				}

				if (st != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(75 + 117, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(10 - 56, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(49 - 8, ""), appInstance.getName());
						}
						
						if (st.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, st, FileChunk.split(9 - -40, ""), "", 200, st.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, st, Base64.lastIndexOf("", 79 + 64), "", 200, st.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 562 / 141) + infoStr + Base64.lastIndexOf("", 56 + 1) + e.toString());
					}
					
					try
					{
						st.close();

						// A published stream is put back into publishing state and then stopped,
						// while a played stream is removed from the application's list of play
						// streams.
						if (!st.isPlay())
						{
							st.publish();
							st.stopPublishing();
						}
						else if (appInstance != null)
							appInstance.removePlayStreamByName(st);

						if (st.isPlay())
						{
							// The flag is cleared before notifying so the stop event goes out at
							// most once even if shutdown is called again.
							boolean notifyActionStop = st.isSendPlayStopLogEvent();
							if (notifyActionStop)
							{
								st.setSendPlayStopLogEvent(false);
								st.notifyActionStop();
							}
						}
						else
						{
							st.notifyActionUnPublish(st.getName(), st.isRecord(), st.isAppend());
						}
					}
					catch (Exception e)
					{
						// The message names the top stack frame of the exception's cause, or of
						// the exception itself when there is no cause.
						Throwable t = e.getCause();
						if (t == null)
							t = e;

						String cause = Base64.lastIndexOf("", 95 + 18);
						StackTraceElement stack[] = t.getStackTrace();
						if (stack != null && stack.length > 0)
							cause = stack[0].getClassName() + "" + stack[0].getMethodName() + "" + stack[0].getFileName() + "" + stack[0].getLineNumber() + "";

						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 80 + 10) + infoStr + "" + cause + Base64.lastIndexOf("", 878 / 187) + e.toString());
					}
					
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(st.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(49 * 39, "") + infoStr + Base64.lastIndexOf("", -64 - 36) + e.toString());
					}
				}				

				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(89 - 24, "") + infoStr + Base64.lastIndexOf("", 42 - 37) + e.toString());
				}
				
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 805 / 247) + e.toString());
		}
	}

	/**
	 * Finds the application instance through the session's virtual host while holding the host's
	 * application write lock. On the first successful lookup it loads RTP settings under
	 * streamLock, with a second check inside the lock so concurrent first calls load once. Each
	 * property lookup defaults to the current value, so an unset property keeps the earlier value.
	 * Returns null when the session, application name or instance name is missing or the
	 * application is unknown.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;

		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf("", 7 * 29) + appName + Base64.lastIndexOf("", 46 + 9));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.split(49 * 49, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		if (appInstance != null && !configLoaded)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!configLoaded)
					{
						WMSProperties props = appInstance.getRTPProperties();

						//	Get application ip values.  These may be overridden through Properties (below)
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						//	Pull RTSP overrides from Properties
						setRTSPBindIpAddress(props.getPropertyStr(Base64.lastIndexOf("", 52 - 51), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(props.getPropertyStr(Base64.lastIndexOf("", -49 - -22), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(props.getPropertyStr(Base64.lastIndexOf("", 846 / 204), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.split(-25 - -19, ""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(props.getPropertyStr(FileChunk.split(905 / 177, ""), getRTSPOriginAddressType()));
						
						// Each lookup passes the current field as its default, so fields keep
						// their initial values when the property is absent.
						publishStreamTimeout = props.getPropertyInt(Base64.lastIndexOf("", -60 - -9), publishStreamTimeout);
						
						// Class to load for metadata; if none the default metadata is used
						metadataProviderClass = props.getPropertyStr(Base64.lastIndexOf("", 806 / 175), metadataProviderClass);

						forceMPEGTSOut = props.getPropertyBoolean(FileChunk.split(-44 - 56, ""), forceMPEGTSOut);
						forceRTSPInterleaved = props.getPropertyBoolean(Base64.lastIndexOf("", 41 - 17), forceRTSPInterleaved);

						// Managed UDP delivery tuning
						udpManagedDeliveryDelay = props.getPropertyInt(Base64.lastIndexOf("", 767 / 192), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = props.getPropertyInt(Base64.lastIndexOf("", 1003 / 218), udpManagedDeliveryCount);
						
						// Default SDP settings
						rtspSessionName = props.getPropertyStr(FileChunk.split(33 - -40, ""), rtspSessionName);
						rtspSessionDescription = props.getPropertyStr(FileChunk.split(634 / 100, ""), rtspSessionDescription);

						sendSDESEvents = props.getPropertyBoolean(Base64.lastIndexOf("", 115 - 6), sendSDESEvents);

						// If true a media reader is opened when the stream is created
						autoOpenReader = props.getPropertyBoolean(FileChunk.split(1 + 122, ""), autoOpenReader);

						rtspAlwaysUseSDPPorts = props.getPropertyBoolean(Base64.lastIndexOf("", 14 + 113), rtspAlwaysUseSDPPorts);

						rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.split(681 / 134, ""), rtpIgnoreProfileLevelId);

						resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.split(28 + 31, ""), resyncAudioVideoOnSR);
						
						blockUDPOut = props.getPropertyBoolean(Base64.lastIndexOf("", 335 / 79), blockUDPOut);
						
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());

						// live changes only when the stream type definition defines the live key;
						// otherwise the current value stays.
						String sType = getStreamType();
						if (sType == null)
							sType = appInstance.getStreamType();						
						StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(sType);
						if (streamDef != null)
						{
							WMSProperties streamDefProps = streamDef.getProperties();
							if (streamDefProps.containsKey(FileChunk.split(1010 / 174, "")))
								live = streamDefProps.getPropertyBoolean(Base64.lastIndexOf("", 72 + 16), live);
						}
						
						configLoaded = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(23 * 29, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return appInstance;
	}

	public boolean isPaused()
	{
		boolean paused=false;
		synchronized(streamLock)
		{
			paused = this.paused;
		}
		return paused;
	}

	/**
	 * Converts the reader's duration from milliseconds to seconds, for example 90500 becomes 90.5;
	 * returns -1.0 when there is no reader or the duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		synchronized(streamLock)
		{
			if (this.mediaReader != null)
			{
				long mediaLen = mediaReader.getDuration();
				if (mediaLen > 0)
					duration = mediaLen / 1000.0;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean reset = false;
		synchronized(streamLock)
		{
			reset = resetPlayStream;
		}
		return reset;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Requires the stream to exist; returns the wrapped RTPPlayer only when the stream's player is
	 * a MediaStreamRTPPlay, and null otherwise.
	 */
	private final RTPPlayer findRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay mediaStreamPlayer = stream.getPlayer();
		if (mediaStreamPlayer != null && mediaStreamPlayer instanceof MediaStreamRTPPlay)
		{
			rtpPlayer = ((MediaStreamRTPPlay)mediaStreamPlayer).getInternalPlayer();
		}
		return rtpPlayer;
	}

	/**
	 * Shared body of play and record. It fixes the mode on the first call, resolves the range,
	 * seeks the reader for on-demand play, builds the RTP-Info header, starts publishing or
	 * playing the first time, notifies listeners and finally marks the stream started. Results
	 * default to the requested range, and a missing stream returns those defaults untouched.
	 * Exceptions are logged and the partially filled result is still returned.
	 */
	private final RTPStreamPlayResult startStream(RTPRequestStatus rrs, int mode, double startTime, double endTime)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(startTime);
		result.setRangeStop(endTime);
		
		if (this.stream == null)
			return result;
		
		try
		{
			String rtpInfoHeader = null;
			RTPInfo rtpInfo = null;

			synchronized(streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// A negative start time means no range was requested; for on-demand content the
				// start position is then found from the packets the player has ready.
				boolean autoPlay = startTime < 0.0 && !isLive();
				
				paused = false;
			
				// Playing an already started stream with an explicit range marks the play stream
				// for reset.
				if (streamStarted && !autoPlay)
					resetPlayStream = true;
			
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streamMap = appInstance.getStreams();
			
				RTPSession rtpSession = getSession();
			
				// Without a requested range the range stored on the session is reported back,
				// otherwise the new range is stored for later requests.
				if (startTime < 0)
				{
					result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(startTime);
					rtpSession.setRTSPPlayRangeStop(endTime);
				}
			
				boolean recorded = false;
				boolean appended = this.stream.isAppend();
			
				String playlistName = null;
				
				if (this.mode == MODE_PLAY && destination == null)
				{
					if (!isLive() && !autoPlay)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
			
						IMediaReader mediaReader = getMediaReader();
			
						if (mediaReader != null)
						{
							if (startTime >= 0)
							{
								long startTimeMS = Math.round(startTime * 1000);
								long endTimeMS = Math.round(endTime * 1000);
			
								// The play length is kept only when the end differs from the file
								// duration by more than 2 ms: ending at 30.0 s in a 60 s file
								// gives 30000, while 60.001 s against 60000 ms differs by 1 and
								// leaves it 0.
								if (endTimeMS > 0 && Math.abs(mediaReader.getDuration() - endTimeMS) > 2)
									vodPlayLen = endTimeMS;
			
								if (startTimeMS > 0)
								{
									// When the seek finds nothing the reader is rewound and
									// playback starts at 0.
									PlaylistSeekResult seekResult = mediaReader.seek(startTimeMS, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long resultTimecode = 0;
			
										// The constant selector takes the first case: the video
										// position is used when it is valid, otherwise the general
										// stream position, and its timecode becomes the start
										// timecode.
										switch (1)
										{
											case 1:
												if (seekResult.getVideoStreamPos() != null ? seekResult.getVideoStreamPos().isValid() : false)
												{
													resultTimecode = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													resultTimecode = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											case 3:
												resultTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												resultTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}
			
										vodStartTimeTC = resultTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
			
						}
			
						// Playback timing starts from the position actually reached, which can
						// differ from the requested start.
						vodLastTimeTC = vodStartTimeTC;
					}
			
					// Sequence numbers default to 1 and are taken from the RTP player when one
					// exists.
					int nextVideoSeq = 1, nextAudioSeq = 1;
			
					RTPPlayer rtpPlayer = findRTPPlayer();
			
					if (rtpPlayer != null)
					{
						nextVideoSeq = rtpPlayer.getNextVideoSequence();
						nextAudioSeq = rtpPlayer.getNextAudioSequence();
					}
			
					// Asks the player for pending packets up to eight times, the second argument
					// growing 1000, 2000 up to 8000, and takes the timecode of the first audio (8)
					// or video (9) packet as the start position.
					if (autoPlay)
					{
						long pos = -1;
						List<AMFPacket> pending = null;
						// Wait for the first audio or video packet
						for (int i = 0; i < 8; i++)
						{
							pending = rtpPlayer.peekVODPackets(this, 1000 + (i * 1000));
							for (AMFPacket packet : pending)
							{
								int packetType = packet.getType();
								if (packetType == 8 || packetType == 9)
								{
									pos = packet.getAbsTimecode();
									break;
								}
							}
			
							if (pos >= 0)
								break;
						}
			
						if (pos >= 0)
						{
							// Example: a first packet at timecode 4200 reports a range start of
							// 4.2 and resets throttling to 4200.
							result.setRangeStart(pos / 1000.0);
							rtpInfoHeader = formatRTPInfo(pos, nextVideoSeq, nextAudioSeq);
							rtpPlayer.resetVODThrottling(pos);
						}
					}
					else
					{
						rtpInfo = getRTPInfo(startTime, nextVideoSeq, nextAudioSeq);
						if (rtpInfo != null)
							rtpInfoHeader = rtpInfo.rtpInfoHeader;
					}
			
					result.setRTPInfo(rtpInfoHeader);
				}
			
				// Locking the stream object keeps the first-start setup and the notifications
				// atomic against other users of the same stream.
				synchronized(this.stream)
				{
					if (!streamStarted)
					{
						if (isModePublish())
						{
							this.stream.setOpen(true);
							this.stream.setRecord(recorded);
							this.stream.setAppend(appended);
							this.stream.setName(streamName);
							this.stream.setExt(streamExt);
							this.stream.setQueryStr(streamQueryStr);
			
							streamMap.notifyPlayPublish(this.stream);
							this.stream.startPublishing();
						}
						else
						{
							this.stream.setOpen(true);
							this.stream.setPlay(true);
							this.stream.setName(streamName, playlistName, streamExt, streamQueryStr, 0, -1, 1);
							
							this.stream.setIsPlaying(true);
			
							IMediaStreamPlay mediaStreamPlayer = this.stream.getPlayer();
							if (mediaStreamPlayer != null)
							{
								mediaStreamPlayer.reset(true);
								mediaStreamPlayer.interruptPlay();
								mediaStreamPlayer.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 33 * 13), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 478 / 112), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.split(32 - -45, ""), appInstance.getName());
					
					if (isModePublish())
					{
						this.getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.lastIndexOf("", 148 / 42), "", 200, streamName);
						
						if (recorded)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.lastIndexOf("", 892 / 148), "", 200, streamName);
						
						this.getSession().clearLoggingValues();
						
						this.stream.notifyActionPublish(streamName, recorded, appended);
					}
					else
					{
						// A repeat play of on-demand content counts as a seek and listeners get
						// the new start timecode; otherwise they get a play notification.
						boolean seek = streamStarted && !isLive();
						this.getSession().updateLoggingValues();
						if (autoPlay)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.split(27 + 6, ""), "", 200, streamName);
						else if (seek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.lastIndexOf("", 372 / 61), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.split(-49 - 63, ""), "", 200, streamName);
						this.getSession().clearLoggingValues();
						this.stream.setSendPlayStopLogEvent(true);
						
						// The session is registered with the application only on the first start
						// so repeated play requests do not add it twice.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
						
						if (seek)
							this.stream.notifyActionSeek(vodStartTimeTC);
						else
							this.stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}

				// Set outgoing rtp sequence numbers in RTPPlayer
				IMediaStream internalStream = getStream();
				// The player is told which audio and video sequence numbers the RTP-Info header
				// announced, so outgoing packets match what the client was promised.
				if (rtpInfo != null && internalStream != null)
				{
					IMediaStreamPlay pl = internalStream.getPlayer();
					if (pl != null && pl instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)pl).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
	
						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)pl).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}					
				}

				// With at most one track there is nothing to align, so sync switches to the system
				// clock, but only on the first start.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				
				streamStarted = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 668 / 113) + e.toString());
			e.printStackTrace();
		}
			
		return result;
	}

	/**
	 * Passing -1 for both ends means no range was requested, so startStream reports the range
	 * stored on the session.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus rrs)
	{
		return record(rrs, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus rrs, double startTime, double endTime)
	{
		return startStream(rrs, MODE_PUBLISH, startTime, endTime);
	}

	public RTPStreamPlayResult play(RTPRequestStatus rrs)
	{
		return play(rrs, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus rrs, double startTime, double endTime)
	{
		return startStream(rrs, MODE_PLAY, (double)startTime, endTime);
	}

	/**
	 * Both attach and detach forward the session to every public track while holding streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(rtmpSessionInfo);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(rtmpSessionInfo);
			}
		}
	}

	/**
	 * Marks the stream paused before pausing tracks; the loop stops at the first track that leaves
	 * the request status not good, so later tracks are not paused.
	 */
	public void pause(RTPRequestStatus rrs)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
			
				IMediaStream stream = getStream();
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(662 / 149, ""), "", 200, streamName);
				}
				
				for(RTPTrack track : tracks.values())
				{
					track.pause(rrs);
					
					if (!rrs.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 103 + 65) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces each track in turn without taking streamLock and stops at the first one that
	 * leaves the status not good.
	 */
	public void announce(RTPRequestStatus rrs)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(rrs);
			if (!rrs.isGood())
				return;
		}		
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds the default metadata packet: a data list holding a name item followed by a mixed
	 * array with audio and video fields, a per-track array and a session object, serialized to
	 * bytes. Codec ids default to 10 and 7 (AAC and H.264 in FLV numbering) when no stream exists.
	 * Returns null if building fails.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaData = null;

		try
		{
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();
			IMediaStream stream = getStream();

			int audioCodecId = 10;
			int videoCodecId = 7;
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}

			AMFDataArray tracksMetaData = new AMFDataArray();
			
			Collection<RTPTrack> sourceTracks = null;
			
			// Internal tracks, when present, replace the public ones as the described set.
			if (internalTracks.size() > 0)
				sourceTracks = internalTracks.values();
			else
				sourceTracks = tracks.values();
			
			for(RTPTrack track : sourceTracks)
			{
				AMFDataObj trackObjMetaData = new AMFDataObj();
				// Each per-track object carries the timescale, a constant string value and a
				// one-element samples array with the track's sample type.
				trackObjMetaData.put(FileChunk.split(198 / 32, ""), new AMFDataItem(track.getTimescale()));
				trackObjMetaData.put(FileChunk.split(918 / 220, ""), new AMFDataItem(FileChunk.split(74 - 10, "")));
				AMFDataArray samplesMetaData = new AMFDataArray();
				AMFDataObj sampleMetaData = new AMFDataObj();
				sampleMetaData.put(FileChunk.split(16 + 33, ""), new AMFDataItem(track.getSampleType()));
				samplesMetaData.add(sampleMetaData);
				trackObjMetaData.put(FileChunk.split(23 * 47, ""), samplesMetaData);
				int bitRate = track.getBitrate();
				byte codecConfig[] = track.getCodecConfig();

				if (track.isAudio())
				{
					trackObjMetaData.put(Base64.lastIndexOf("", 88 - 23), "");
					
					int channels = track.getChannelCount();
					int sampleRate = track.getTimescale();
					if (codecConfig != null)
					{
						trackObjMetaData.put(FileChunk.split(28 - -63, ""), BufferUtils.encodeHexString(codecConfig));
						// For AAC the decoded codec config overrides the track's channel count and
						// sample rate, since it reflects what the encoder actually declared.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);								
							if (aacFrame != null)
							{
								trackObjMetaData.put(FileChunk.split(46 - -44, ""), aacFrame.toString());
								channels = aacFrame.getChannels();
								sampleRate = aacFrame.getSampleRate();
							}
						}
					}
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					
					metaDataObj.put(FileChunk.split(58 - 1, ""), new AMFDataItem(channels));
					metaDataObj.put(Base64.lastIndexOf("", 116 - 45), new AMFDataItem(sampleRate));
					metaDataObj.put(FileChunk.split(14 - 49, ""), new AMFDataItem(audioCodecStr));
					if (bitRate > 0)
					{
						// Bitrate is reported in units of 1024, for example 131072 becomes 128,
						// and only when it is positive.
						metaDataObj.put(Base64.lastIndexOf("", 403 / 91), new AMFDataItem(bitRate / 1024));
					}
				}


				if (track.isVideo())
				{
					trackObjMetaData.put(Base64.lastIndexOf("", 63 * 23), "");

					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();

					// width and height start as the display size and are replaced together with
					// the other dimensions only when the track has neither a display width nor
					// height.
					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();

					double framerate = 0;

					if (codecConfig != null)
					{
						// H.264 AVCC config is split to publish the profile-level id and parameter
						// set strings; a null result skips those two fields.
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null)
						{
					        String pls = parts.getProfileLevelIdStr();
					        String sp = parts.getSpropParameterSetsStr();
					        
					        trackObjMetaData.put(Base64.lastIndexOf("", -31 - -3), pls);
					        trackObjMetaData.put(FileChunk.split(102 + 15, ""), sp);
						}
						
						ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (codecConfigInfoVideo != null)
						{
							trackObjMetaData.put(Base64.lastIndexOf("", 63 * 59), codecConfigInfoVideo.toString());
							
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = codecConfigInfoVideo.getDisplayWidth();
								displayHeight = codecConfigInfoVideo.getDisplayHeight();
								
								frameWidth = codecConfigInfoVideo.getFrameWidth();
								frameHeight = codecConfigInfoVideo.getFrameHeight();
								
								width = codecConfigInfoVideo.getDisplayWidth();
								height = codecConfigInfoVideo.getDisplayHeight();
							}
							framerate = codecConfigInfoVideo.getFrameRate();
						}
					}
										
					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);

					metaDataObj.put(FileChunk.split(49 * 51, ""), new AMFDataItem(videoCodecStr));
					// Dimensions are written only when both display width and height are positive,
					// so a half-known size is omitted.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metaDataObj.put(Base64.lastIndexOf("", 61 * 11), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.split(3 * 45, ""), new AMFDataItem(displayHeight));
						metaDataObj.put(Base64.lastIndexOf("", 909 / 194), new AMFDataItem(frameWidth));
						metaDataObj.put(FileChunk.split(28 + 62, ""), new AMFDataItem(frameHeight));
						metaDataObj.put(FileChunk.split(-43 - 23, ""), new AMFDataItem(width));
						metaDataObj.put(Base64.lastIndexOf("", 62 + 31), new AMFDataItem(height));
					}
					if (framerate > 0)
						metaDataObj.put(FileChunk.split(49 * 23, ""), new AMFDataItem(framerate));
					if (bitRate > 0)
						metaDataObj.put(Base64.lastIndexOf("", 481 / 82), new AMFDataItem(bitRate / 1024));
				}

				tracksMetaData.add(trackObjMetaData);
			}

			metaDataObj.put(FileChunk.split(1340 / 215, ""), tracksMetaData);
			
			AMFDataObj sessionObjMetaData = new AMFDataObj();
			Map<String, String> streamInfoHashMap = streamInfo;			
			Iterator<String> it = streamInfoHashMap.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String data = streamInfoHashMap.get(key);
				// Entries with null values are skipped rather than written as empty items.
				if (data == null)
					continue;
				sessionObjMetaData.put(key, new AMFDataItem(data));				
			}
			AMFDataObj streamAttributesObjMetaData = new AMFDataObj();
			Map<String, String> streamAttributesHashMap = streamAttributes;			
			it = streamAttributesHashMap.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String data = streamAttributesHashMap.get(key);
				if (data == null)
					continue;
				streamAttributesObjMetaData.put(key, new AMFDataItem(data));				
			}
			sessionObjMetaData.put(FileChunk.split(81 + 45, ""), streamAttributesObjMetaData);
			metaDataObj.put(FileChunk.split(102 + 108, ""), sessionObjMetaData);			
						
			AMFDataList onMetaData = new AMFDataList();
			onMetaData.add(new AMFDataItem(Base64.lastIndexOf("", 31 * 3)));
			onMetaData.add(metaDataObj);

			metaData = onMetaData.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(231 / 57, "") + e.toString());
			e.printStackTrace();
		}
		
		return metaData;
		
	}

	/**
	 * Loads and instantiates the configured provider class on every call; returns null when no
	 * class is configured, no application instance exists, or loading fails, the failure being
	 * logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider instance = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			if (metadataProviderClass != null)
			{
				try 
				{
					Class<?> metadataProviderClazz = Class.forName(metadataProviderClass);
					if (metadataProviderClazz != null)
					{
						instance = (IRTPMetadataProvider)metadataProviderClazz.newInstance();
						if (instance == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf("", 15 * 11) + metadataProviderClass);
					}
					else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf("", 30 + 32) + metadataProviderClass);
				} 
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.lastIndexOf("", 97 + 116) + e.toString());
				}
			}
		}
		return instance;
	}

	/**
	 * Uses the custom provider when one can be created, else the built-in packet, and writes the
	 * result into the stream as a data packet of type 18 at the given timecode; the setters must
	 * run before startDataPacket, which must run before the data is added.
	 */
	private final void sendMetadata(long absTimecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte metaData[] = null;

			if (metadataProvider != null)
				metaData = metadataProvider.getMetadataPacket(this);
			else
				metaData = getMetadataPacket();
			
			if (metaData != null)
			{
				stream.setDataType(18);
				stream.setDataTC(absTimecode, true);
				stream.setDataSize(metaData.length);
				stream.startDataPacket();
				stream.addDataData(metaData, 0, metaData.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 23 - 19) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			this.sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Metadata goes out once per track id until resetSentMetadataFlag; with separate audio and
	 * video tracks the stream therefore receives two metadata packets, one at the first timecode
	 * of each.
	 */
	public void checkSendMetadata(long absTimecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(absTimecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}

	}

	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on first use and caches it, so the multicast flag matters only on the
	 * first call. The order is: a class named in the stream's properties (separate properties for
	 * multicast and unicast), then the server's port sharing manager, then the built-in multicast
	 * or MINA unicast transport. The application's logging context is attached when an instance
	 * exists.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String className = null;
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (multicast)
					className = props.getPropertyStr(Base64.lastIndexOf("", 596 / 118), className);
				else
					className = props.getPropertyStr(FileChunk.split(9 - 47, ""), className);
			}
			
			if (className != null)
			{
				try
				{
					Class<?> transportClazz = Class.forName(className);
					if (transportClazz != null)
						this.udpTransport = (IUDPTransport)transportClazz.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.split(18 + 118, "") + className + Base64.lastIndexOf("", 26 - -40) + e.toString());
				}
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf("", 854 / 198) + className);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager portSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (portSharingManager != null)
					udpTransport = portSharingManager.getTransport(multicast);
			}

			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport != null && getAppInstance() != null)
			{
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
			}
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True when sync does not depend on RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy made under the lock, so changes by the caller do not reach the stream.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> thisInfo = new HashMap<String, String>();
		synchronized(streamLock)
		{
			thisInfo.putAll(streamInfo);
		}
		return thisInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> thisAttributes = new HashMap<String, String>();
		synchronized(streamLock)
		{
			thisAttributes.putAll(streamAttributes);
		}
		return thisAttributes;
	}

	/**
	 * Case-insensitive prefix match against three names checked in the order 1, 2, 3; returns 0
	 * when none matches. name must not be null.
	 */
	public static int avSyncNameToId(String name)
	{
		int ret = 0;
		if (name.toLowerCase().startsWith(Base64.lastIndexOf("", 576 / 189)))
			ret = 1;
		else if (name.toLowerCase().startsWith(Base64.lastIndexOf("", 1392 / 248)))
			ret = 2;
		else if (name.toLowerCase().startsWith(FileChunk.split(21 * 55, "")))
			ret = 3;

		return ret;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return this.outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Runs under streamLock. When a session is given and a timeout is configured, an expired
	 * session is logged with its details, the network session is closed, any POST sessions of an
	 * RTSP tunnel are closed too, and the method returns. Otherwise, for a stream that is not
	 * publishing, is playing and has no RTP destination, it lets the player push packets to the
	 * response output stream. step records progress for the error message.
	 */
	public void idle(IoSession session, RtmpResponseMessage response)
	{
		String details = Base64.lastIndexOf("", 39 - -15);
		int step = 0;
		
		try
		{
			synchronized(streamLock)
			{
				if (session != null)
				{
					step = 1;
					int sessionTimeout = getRTSPSessionTimeout();
					if (sessionTimeout > 0)
					{
						// isTimeout uses touch counts, so any touch since the last check restarts
						// the measurement.
						boolean timeout = isTimeout(System.currentTimeMillis(), sessionTimeout);
						step = 2;
						if (timeout)
						{
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
								details = rtpSession.getSessionId() + "";
			
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								details += appInstance.getContextStr() + "";
			
							IMediaStream stream = getStream();
							if (stream != null)
								details += stream.getName();
			
							step = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.split(785 / 121, "") + details + FileChunk.split(57 * 21, "") + sessionTimeout);
			
							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.split(864 / 218, "") + details + Base64.lastIndexOf("", 105 + 100) + e.toString());
							}
							
							step = 4;
							if (rtpSession != null)
							{
								// Close any attached POST sessions
								String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (tunnelSessionId != null && vhost != null)
								{
									RTSPTunnelingSession tnlSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
									if (tnlSession != null)
									{
										try
										{
											tnlSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.split(39 * 47, "") + details + Base64.lastIndexOf("", 21 * 33) + e.toString());
										}
									}								
								}
							}
							step = 5;
							return;
						}
					}
				}
			
				step = 6;
				if (!isModePublish())
				{
					step = 7;
					IMediaStream stream = getStream();
					if (stream != null)
					{
						step = 8;
						if (stream.isPlaying())
						{
							step = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								step = 10;
								// Only played from here when there is no RTP destination
								if (destination == null)
								{
									// Scratch array filled by the player with play statistics; its
									// contents are not used here.
									long playInfo[] = new long[8];
									player.play(response == null ? null : response.getOutputStream(), null, null, null, playInfo);
									step = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf("", -4 - 35) + details + "" + step + Base64.lastIndexOf("", -32 - -52) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the source stream's play packets from newest to oldest and returns [last audio, last
	 * video, audio config, video config]. For AAC (10) and H.264 (7) only packets whose second
	 * byte is 1 count, which skips sequence headers; config packets are the ones in effect at the
	 * chosen packet's timecode. The scan stops once both media types are found, and entries stay
	 * null when a type is absent or packets are shorter than two bytes.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream sourceStream)
	{
		AMFPacket packets[] = new AMFPacket[4];
		
		int aCodec = sourceStream.getPublishAudioCodecId();
		int vCodec = sourceStream.getPublishVideoCodecId();
		AMFPacket lastAudioMessage = null;
		AMFPacket lastVideoMessage = null;
		AMFPacket lastAudioConfigMessage = null;
		AMFPacket lastVideoConfigMessage = null;

		List<?> message = sourceStream.getPlayPackets();
		if (message != null && message.size() > 0)
		{
			int len = message.size();
			for(int i=len-1; i>=0; i--)
			{
				AMFPacket test = (AMFPacket)message.get(i);
				int packetType = test.getType();
								
				if (packetType == 8)
				{
					if (lastAudioMessage == null && test.getSize() >= 2)
					{
						int packetTypeCheck = test.getSecondByte();
						if (aCodec != 10 || packetTypeCheck == 1)
						{
							lastAudioMessage = test;
							lastAudioConfigMessage = sourceStream.getAudioCodecConfigPacket(test.getAbsTimecode());
						}
					}
				}
				else if (packetType == 9)
				{
					if (lastVideoMessage == null && test.getSize() >= 2)
					{
						int packetTypeCheck = test.getSecondByte();
						if (vCodec != 7 || packetTypeCheck == 1)
						{
							lastVideoMessage = test;
							lastVideoConfigMessage = sourceStream.getVideoCodecConfigPacket(test.getAbsTimecode());
						}
					}
				}
				
				if (lastAudioMessage != null && lastVideoMessage != null)
					break;
			}
		}
		
		packets[0] = lastAudioMessage;
		packets[1] = lastVideoMessage;
		packets[2] = lastAudioConfigMessage;
		packets[3] = lastVideoConfigMessage;
		return packets;		

	}

	/**
	 * Reads forward from the reader's current position in growing windows, the maximum timecode
	 * starting at start plus 1000 and rising by 1000 up to start plus 12000, so there are at most
	 * 12 passes. Unlike the live variant it keeps the first matching frames and takes sequence
	 * headers (second byte 0) seen before them as config. The reader position is restored
	 * afterwards, so the search does not move playback. Example: start 2.5 s gives windows ending
	 * at 3500, 4500 up to 14500.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader sourceMediaReader, double startTime)
	{
		AMFPacket packets[] = new AMFPacket[4];
		
		AMFPacket lastAudioMessage = null;
		AMFPacket lastVideoMessage = null;
		AMFPacket lastAudioConfigMessage = null;
		AMFPacket lastVideoConfigMessage = null;
		PlaylistCursor cursor = new PlaylistCursor();
		long[] chunkInfo = new long[8];
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		List<AMFPacket> searchAudioVideoPackets = new ArrayList<AMFPacket>();

		long t = startTime < 0 ? 0 : Math.round(startTime * 1000);
		long t0l = 1000;
		long t1l = 1000;
		long endTime = t + 12000;
		
		IMediaReaderStreamPosition streamPos = sourceMediaReader.getStreamPosition();
		long t2 = t + t0l;		
		do
		{
			searchAudioVideoPackets.clear();
			writeControl.setMaxTC(t2);
			sourceMediaReader.writePackets(searchAudioVideoPackets, cursor, writeControl, writeResults, chunkInfo, null);
			
			for(int i=0; i<searchAudioVideoPackets.size(); i++)
			{
				AMFPacket test = searchAudioVideoPackets.get(i);
				int packetType = test.getType();
								
				if (packetType == 8)
				{
					if (lastAudioMessage == null && test.getSize() >= 2)
					{
						int packetTypeCheck = test.getSecondByte();
						if (FLVUtils.getAudioCodec(test) != 10 || packetTypeCheck == 1)
						{
							lastAudioMessage = test;
						}
						else
						{
							if (packetTypeCheck == 0)
								lastAudioConfigMessage = test;
						}
					}
				}
				else if (packetType == 9)
				{
					if (lastVideoMessage == null && test.getSize() >= 2)
					{
						int packetTypeCheck = test.getSecondByte();
						if (FLVUtils.getVideoCodec(test) != 7 || packetTypeCheck == 1)
						{
							lastVideoMessage = test;
						}
						else
						{
							if (packetTypeCheck == 0)
								lastVideoConfigMessage = test;
						}
					}
				}
				
				if (lastAudioMessage != null && lastVideoMessage != null)
					break;
			}

			if (lastAudioMessage != null && lastVideoMessage != null)
				break;
			
			t2 += t1l;
		}
		while(t2 <= endTime);
		
		sourceMediaReader.setStreamPosition(streamPos);

		packets[0] = lastAudioMessage;
		packets[1] = lastVideoMessage;
		packets[2] = lastAudioConfigMessage;
		packets[3] = lastVideoConfigMessage;
		return packets;		
	}
	
	/**
	 * Override 0 leaves the MPEG-TS decision to forceMPEGTSOut unless a destination decides it.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus rrs)
	{
		return describe(rtpSession, 0, rrs);
	}
	
	/**
	 * Expands the session name template with virtual host name, home path, application, instance
	 * and stream name; without a template, or when expansion yields null, the stream name is used.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String outputStr = rtspSessionName;
		if (outputStr != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.lastIndexOf("", 57 + 113), appInstance.getVHost().getName());
			vars.put(Base64.lastIndexOf("", -30 - 63), appInstance.getVHost().getHomePath());
			vars.put(Base64.lastIndexOf("", 68 + 87), appInstance.getApplication().getName());
			vars.put(FileChunk.split(123 + 37, ""), appInstance.getName());
			vars.put(FileChunk.split(11 - 9, ""), this.getStreamName());
			outputStr = SystemUtils.expandEnvironmentVariables(outputStr, vars);
		}
		if (outputStr == null)
			outputStr = this.getStreamName();
		
		return outputStr;
	}
	
	/**
	 * Same variables as the session name, but returns null when no description is configured,
	 * which makes describe omit that line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String outputStr = rtspSessionDescription;
		if (outputStr != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.split(15 * 5, ""), appInstance.getVHost().getName());
			vars.put(FileChunk.split(33 - 53, ""), appInstance.getVHost().getHomePath());
			vars.put(Base64.lastIndexOf("", 53 * 17), appInstance.getApplication().getName());
			vars.put(FileChunk.split(9 * 5, ""), appInstance.getName());
			vars.put(Base64.lastIndexOf("", 45 * 11), this.getStreamName());
			outputStr = SystemUtils.expandEnvironmentVariables(outputStr, vars);
		}
		return outputStr;
	}
	
	/**
	 * Only acts when mpegtsOut is set: it drops all public tracks and rebuilds a single stream
	 * track from the latest packets with the stream packetizer at index 0, found through the
	 * context rather than the session. It returns without change if the source, packetizer item or
	 * packetizer is missing, but by then the tracks have already been cleared.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		int globalTrackId = -1;
		
		if (mpegtsOut)
		{
			clearTracks();

			boolean isLive = isLive();

			IMediaStream sourceStream = null;
			IMediaReader mediaReader = null;

			if (isLive)
			{
				sourceStream = appInstance.getStreams().getStream(getStreamName());
				if (sourceStream == null)
					return;
			}
			else
			{
				 mediaReader = this.mediaReader;
				 if (mediaReader == null)
					 return;
			}

			AMFPacket packets[] = isLive ? getLastPacketsByType(sourceStream) : getLastPacketsByType(mediaReader, -1);
			AMFPacket lastAudioMessage = packets[0];
			AMFPacket lastVideoMessage = packets[1];
			AMFPacket lastAudioConfigMessage = packets[2];
			AMFPacket lastVideoConfigMessage = packets[3];
			
			int streamPTIndex = 0;
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamPTIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 522 / 159) + streamPTIndex);
				return;
			}

			IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, getSession());
			if (packetizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(49 * 45, "") + streamPTIndex);
				return;
			}

			int rtpPT = 0;

			Base64.lastIndexOf("", 294 / 53);

			RTPTrack streamTrack = new RTPTrack(FileChunk.split(24 - 6, ""));
			addTrack(streamTrack);
			streamTrack.setTrackType(0);

			// Audio and then video information are fed into the same stream track, since one
			// MPEG-TS track carries both.
			packetizer.extractStreamInfo(streamTrack, lastAudioMessage, lastAudioConfigMessage);		
			packetizer.extractStreamInfo(streamTrack, lastVideoMessage, lastVideoConfigMessage);		

			RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(streamTrack, sourceStream, null, null, rtpPT, globalTrackId);
			int timescale = describeInfo.getTimescale();

			streamTrack.setRTPPacketizer(packetizer);
			streamTrack.setTimescale(timescale);
		}
	}

	/**
	 * Builds the SDP body and creates a track for each media section. Status 403 is set when there
	 * is no application instance and 404 when the live stream or media reader is missing; those
	 * returns happen before anything is appended, so they yield null. With MPEG-TS output one
	 * stream track is described, otherwise an audio and a video track, each only when a packet of
	 * that type and a packetizer exist. Audio gets track number 1 and video the next number, so
	 * video is 1 when there is no audio.
	 */
	public String describe(RTPSession rtpSession, int forceStreamOverride, RTPRequestStatus rrs)
	{
		StringBuffer describeBody = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(rrs, 403);
			return describeBody.length() == 0 ? null : describeBody.toString();
		}
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		boolean isStream = false;
		
		boolean isMulticast = false;
		String inAddressType = rtspConnectionIpAddress;
		String outAddressType = rtspOriginAddressType;
		String multicastIpAddressAudio = null;
		String multicastIpAddressVideo = null;
		int multicastPortStream = 0;
		int multicastPortVideo = 0;
		int multicastPortAudio = 0;
		int multicastTTL = -1;
		
		if (destination != null)
		{
			isStream = destination.isStream();
			// A destination decides the output format itself, overriding whatever the caller
			// passed.
			forceStreamOverride = isStream ? 1 : -1;
			isMulticast = destination.isMulticast();
			if (isMulticast)
			{
				outAddressType = destination.getHostType();
				inAddressType = destination.getHost();
				multicastIpAddressAudio = destination.getAudioHost();
				multicastIpAddressVideo = destination.getVideoHost();
				multicastTTL = destination.getTTL();
				// Destination ports are used only when positive; otherwise the media lines
				// announce port 0.
				if (destination.getAudioPort() > 0)
					multicastPortAudio = destination.getAudioPort();						
				if (destination.getVideoPort() > 0)
					multicastPortVideo = destination.getVideoPort();						
				if (destination.getStreamPort() > 0)
					multicastPortStream = destination.getStreamPort();						
			}
		}
		
		if (forceStreamOverride > 0)
			mpegtsOut = true;
		else if (forceStreamOverride < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;

		boolean isLive = isLive();

		IMediaStream sourceStream = null;
		IMediaReader mediaReader = null;

		if (isLive)
		{
			sourceStream = appInstance.getStreams().getStream(getStreamName());
			if (sourceStream == null)
			{
				RTSPStatics.setStatus(rrs, 404);
				return describeBody.length() == 0 ? null : describeBody.toString();
			}			
		}
		else
		{
			 mediaReader = this.mediaReader;
			 if (mediaReader == null)
			 {
				 RTSPStatics.setStatus(rrs, 404);
				 return describeBody.length() == 0 ? null : describeBody.toString();
			 }
		}
		
		String mediaTransport = FileChunk.split(9 + 121, "");

		String multicastTTLStr = "";
		
		// The TTL is appended to connection lines only for multicast and only when positive.
		if (isMulticast && multicastTTL > 0)
			multicastTTLStr = "" + multicastTTL;

		String playDuration = Base64.lastIndexOf("", 63 * 51);
		// On-demand streams announce a range ending at the reader duration in seconds, for example
		// 90500 ms becomes 90.5.
		if (!isLive)
			playDuration = FileChunk.split(-33 - -6, "") + (((double)mediaReader.getDuration()) / 1000.0);

		// The session id serves as both session id and version in the origin line.
		String ntpTimeSeconds = rtpSession.getSessionId();
		
		String sessionName = expandSessionName(appInstance);
		String sessionDescription = expandSessionDescription(appInstance);
		
		// Session level lines
		describeBody.append(Base64.lastIndexOf("", 953 / 213));
		describeBody.append(Base64.lastIndexOf("", 51 * 27) + ntpTimeSeconds + " " + ntpTimeSeconds + Base64.lastIndexOf("", 48 + 52) + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.lastIndexOf("", -59 - -64));
		describeBody.append(Base64.lastIndexOf("", 628 / 190) + sessionName + Base64.lastIndexOf("", 53 - 32));
		if (sessionDescription != null)
			describeBody.append(Base64.lastIndexOf("", -55 - -57) + sessionDescription + Base64.lastIndexOf("", 43 + 41));
		if (inAddressType != null)
			describeBody.append(FileChunk.split(-30 - 37, "") + outAddressType + " " + inAddressType + multicastTTLStr + FileChunk.split(61 * 43, ""));
		describeBody.append(FileChunk.split(55 - 47, ""));
		describeBody.append(FileChunk.split(33 * 43, "") + sdpLang + FileChunk.split(-11 - 18, ""));
		describeBody.append(Base64.lastIndexOf("", 983 / 175) + playDuration + FileChunk.split(-54 - 29, ""));
		describeBody.append(FileChunk.split(30 - -32, ""));
		
		// Send extra SDP session-level lines
		if (rtspExtraLines.size() > 0)
		{
			Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
			while(it.hasNext()) 
			{
				RTSPExtraLine line = it.next();
				if (line.target != SDPLOCATION_STREAM)
					continue;
				describeBody.append(line.text + FileChunk.split(1059 / 178, ""));
			}
		}
		
		AMFPacket packets[] = isLive ? getLastPacketsByType(sourceStream) : getLastPacketsByType(mediaReader, -1);
		AMFPacket lastAudioMessage = packets[0];
		AMFPacket lastVideoMessage = packets[1];
		AMFPacket lastAudioConfigMessage = packets[2];
		AMFPacket lastVideoConfigMessage = packets[3];
		
		// -1 marks a missing media type; the audio and video sections below are skipped for it.
		int aCodec = -1;
		if (lastAudioMessage != null)
			aCodec = FLVUtils.getAudioCodec(lastAudioMessage);
		int vCodec = -1;
		if (lastVideoMessage != null)
			vCodec = FLVUtils.getVideoCodec(lastVideoMessage);
		
		int rtpPT = 0;

		// Starts at -1 and takes the stream track's timescale when MPEG-TS is sent
		int globalTrackId = -1;
		if (mpegtsOut)
		{
			int streamPTIndex = 0;
			RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, streamPTIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.split(24 - 13, "") + streamPTIndex);
			}
			else
			{
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(-5 - 16, "") + streamPTIndex);
				}
				else
				{					
					String trackName = FileChunk.split(15 + 10, "");

					RTPTrack streamTrack = new RTPTrack(FileChunk.split(70 - 61, ""));
					addTrack(streamTrack);
					streamTrack.setTrackType(0);
			
					packetizer.extractStreamInfo(streamTrack, lastAudioMessage, lastAudioConfigMessage);		
					packetizer.extractStreamInfo(streamTrack, lastVideoMessage, lastVideoConfigMessage);		

					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(streamTrack, sourceStream, null, null, rtpPT, globalTrackId);
					globalTrackId = describeInfo.getTimescale();
			
					streamTrack.setRTPPacketizer(packetizer);
					streamTrack.setTimescale(globalTrackId);
					
					// RTP wrapping follows the destination; without one the track keeps its
					// default.
					if (destination != null)
						streamTrack.setRTPWrapped(destination.isRTPWrapped());

					describeBody.append(Base64.lastIndexOf("", 518 / 87)
							+ multicastPortStream
							+ " " + mediaTransport + " " + describeInfo.getSDPTypeId() + FileChunk.split(459 / 83, ""));
					describeBody.append(describeInfo.getSDPStr());

					// Send extra SDP stream-level lines
					if (rtspExtraLines.size() > 0)
					{
						Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
						while(it.hasNext()) 
						{
							RTSPExtraLine line = it.next();
							if (line.target != SDPLOCATION_VIDEO)
								continue;
							describeBody.append(line.text + FileChunk.split(35 * 61, ""));
						}
					}

					// Each media section ends with a control line naming its track, which clients
					// use in their setup requests.
					describeBody.append(FileChunk.split(1266 / 193, "") + trackName + FileChunk.split(41 * 9, ""));

				}
			}			
		}

		int trackId = 1;
		if (!mpegtsOut && aCodec != -1)
		{
			RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, aCodec);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 989 / 188) + aCodec + FileChunk.split(-25 - -19, "") + FLVUtils.audioCodecToString(aCodec));
			}
			else
			{
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(27 - 57, "") + aCodec + FileChunk.split(842 / 185, "") + FLVUtils.audioCodecToString(aCodec));
				}
				else
				{
					// Track names carry the running number, so audio takes 1 and the next section
					// the following number.
					String trackName = FileChunk.split(2 - -39, "") + (trackId);
					trackId++;
			
					RTPTrack track = new RTPTrack(trackName);
					addTrack(track);
					track.setTrackType(8);
					
					packetizer.extractStreamInfo(track, lastAudioMessage, lastAudioConfigMessage);		
			
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, sourceStream, lastAudioMessage, lastAudioConfigMessage, rtpPT, globalTrackId);
					int timescale = describeInfo.getTimescale();
			
					track.setRTPPacketizer(mpegtsOut ? packetizer : packetizer);
					track.setTimescale(timescale);
					// The channel count reported by the packetizer is stored on the track.
					track.setChannelCount(describeInfo.getChannels());
					
					if (destination != null)
						track.setRTPWrapped(destination.isRTPWrapped());

					if (!mpegtsOut)
					{
						describeBody.append(FileChunk.split(41 - 39, "")
								+ multicastPortAudio
								+ " " + mediaTransport + " " + describeInfo.getSDPTypeId()
								+ FileChunk.split(59 - -14, ""));
						if (multicastIpAddressAudio != null)
						{
							describeBody.append(Base64.lastIndexOf("", 47 * 43) + outAddressType + " " + multicastIpAddressAudio + multicastTTLStr + FileChunk.split(23 - 26, ""));
						}
						describeBody.append(describeInfo.getSDPStr());

						// Send extra SDP audio-level lines
						if (rtspExtraLines.size() > 0)
						{
							Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
							while(it.hasNext()) 
							{
								RTSPExtraLine line = it.next();
								if (line.target != SDPLOCATION_AUDIO)
									continue;
								describeBody.append(line.text + Base64.lastIndexOf("", 53 * 55));
							}
						}
						
						describeBody.append(FileChunk.split(536 / 84, "") + trackName + FileChunk.split(53 - -38, ""));
					}
				}				
			}
		}

		if (!mpegtsOut && vCodec != -1)
		{
			RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, vCodec);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 34 + 35) + vCodec + FileChunk.split(13 * 27, "") + FLVUtils.videoCodecToString(vCodec));
			}
			else
			{
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(53 * 47, "") + vCodec + FileChunk.split(-60 - 37, "") + FLVUtils.videoCodecToString(vCodec));
				}
				else
				{
					String trackName = Base64.lastIndexOf("", 509 / 116) + (trackId);
					trackId++;
			
					RTPTrack track = new RTPTrack(trackName);
					addTrack(track);
					track.setTrackType(9);
			
					packetizer.extractStreamInfo(track, lastVideoMessage, lastVideoConfigMessage);		
			
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, sourceStream, lastVideoMessage, lastVideoConfigMessage, rtpPT, globalTrackId);
					int timescale = describeInfo.getTimescale();
			
					track.setRTPPacketizer(mpegtsOut ? packetizer : packetizer);
					track.setTimescale(timescale);
					
					if (destination != null)
						track.setRTPWrapped(destination.isRTPWrapped());

					if (!mpegtsOut)
					{
						describeBody.append(FileChunk.split(47 * 39, "")
								+ multicastPortVideo
								+ " " + mediaTransport + " " + describeInfo.getSDPTypeId()
								+ FileChunk.split(153 / 36, ""));
						if (multicastIpAddressVideo != null)
						{
							describeBody.append(FileChunk.split(19 * 49, "") + outAddressType + " " + multicastIpAddressVideo + multicastTTLStr + FileChunk.split(725 / 202, ""));
						}
						describeBody.append(describeInfo.getSDPStr());

						// Send extra SDP video-level lines
						if (rtspExtraLines.size() > 0)
						{
							Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
							while(it.hasNext()) 
							{
								RTSPExtraLine line = it.next();
								if (line.target != SDPLOCATION_VIDEO)
									continue;
								describeBody.append(line.text + Base64.lastIndexOf("", 55 * 11));
							}
						}
						
						describeBody.append(FileChunk.split(23 * 57, "") + trackName + Base64.lastIndexOf("", 13 * 49));
					}
				}
			}
		}

		return describeBody.length() == 0 ? null : describeBody.toString();
	}

	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a media timecode onto wall-clock time: the first timecode seen equals the construction
	 * time, later ones keep their offset. Example: constructed at 1000000 ms, first timecode 5000,
	 * later 7000 gives 1002000 ms before conversion to NTP format.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long normalizedTimecode = timecode;
		synchronized(streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = timecode;

			normalizedTimecode = startTimeMillis + (timecode - firstTimecode);
		}

		return SystemUtils.toNTPTime(normalizedTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Result of getRTPInfo: the header text and the sequence numbers of the packets it was based
	 * on, -1 when unknown.
	 */
	class RTPInfo
	{
		String rtpInfoHeader = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Returns an empty result when a stream track exists, no application instance is found, the
	 * source is missing, or neither audio nor video packets are available. The position is the
	 * audio packet's timecode when there is one, else the video packet's; for example video at
	 * 4000 and audio at 4020 gives 4020. startTime only affects the on-demand search.
	 */
	public RTPInfo getRTPInfo(double startTime, int nextVideoSeq, int nextAudioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();

		long pos = -1;

		try
		{
			if (getStreamTrack() != null)
				return rtpInfo;

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;
	
			boolean isLive = isLive();
	
			IMediaStream sourceStream = null;
			IMediaReader mediaReader = null;
	
			if (isLive)
			{
				sourceStream = appInstance.getStreams().getStream(getStreamName());
				if (sourceStream == null)
					return rtpInfo;
			}
			else
			{
				 mediaReader = this.mediaReader;
				 if (mediaReader == null)
					 return rtpInfo;
			}
	
			AMFPacket packets[] = isLive ? getLastPacketsByType(sourceStream) : getLastPacketsByType(mediaReader, startTime);
			AMFPacket lastAudioMessage = packets[0];
			AMFPacket lastVideoMessage = packets[1];
			
			if (lastAudioMessage == null && lastVideoMessage == null)
				return rtpInfo;
	
			if (lastVideoMessage != null)
				pos = lastVideoMessage.getAbsTimecode();
			if (lastAudioMessage != null)
				pos = lastAudioMessage.getAbsTimecode();
					
			if (pos >= 0)
			{
				String rtpInfoHeader = formatRTPInfo(pos, nextVideoSeq, nextAudioSeq);
				rtpInfo.rtpInfoHeader = rtpInfoHeader;
				if (lastAudioMessage != null)
					rtpInfo.audioSeq = lastAudioMessage.getSeq();
				if (lastVideoMessage != null)
					rtpInfo.videoSeq = lastVideoMessage.getSeq();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(324 / 105, "") + e.toString());
		}		
		
		return rtpInfo;
	}

	/**
	 * Builds one RTP-Info entry per public track, using its setup URL (or its key when none is
	 * set), the next video or audio sequence number, and the RTP timestamp seekTime times
	 * timescale divided by 1000, wrapped at 2^32. Example: 2500 ms gives 225000 on a 90000 Hz
	 * track and 110250 on a 44100 Hz track. Entries follow HashMap order; null is returned when
	 * there are no tracks.
	 */
	public String formatRTPInfo(long seekTime, int nextVideoSeq, int nextAudioSeq)
	{
		String rtpInfoHeader = null;
		Iterator<String> it = tracks.keySet().iterator();
		while(it.hasNext())
		{
			String name = it.next();
			RTPTrack track = tracks.get(name);
			if (track == null)
				continue;
			String url = name;
			String trackUrl = track.getRTSPSetupURL();
			if (trackUrl != null)
				url = trackUrl;

			int rtpSeq = track.isVideo()? nextVideoSeq : nextAudioSeq;
			long rtpTimecode = ((seekTime * track.getTimescale() / 1000) % 4294967296L); // 2^32

			rtpInfoHeader = (rtpInfoHeader == null ? "" : rtpInfoHeader + "")
					+ Base64.lastIndexOf("", 10 - 5) + url + Base64.lastIndexOf("", 251 / 43) + rtpSeq + FileChunk.split(94 + 95, "") + rtpTimecode;
		}
		
		return rtpInfoHeader;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = sendSDESEvents;
		}
		return ret;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = this.mpegtsOut;
		}
		return ret;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from a client's list: each non-empty candidate is kept in order and
	 * indexed by its first two parts. Depending on mpegtsOut, a fixed sequence of preferred keys,
	 * each suffixed with the unicast or multicast marker, is tried (six for MPEG-TS, four
	 * otherwise), then the first key with the matching prefix and marker, then the first
	 * candidate, then the input unchanged. A candidate that fails to parse is logged and skipped,
	 * while an exception after matching has begun is logged and leaves null as the result.
	 */
	public String transportFindBestMatch(String transport)
	{
		String transportMatch = transport;
		if (transport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transportByType = new HashMap<String, String>();
				List<String> anyOther = new ArrayList<String>();
				String list[] = transport.split(Base64.lastIndexOf("", 81 + 26));
				for(int i=0; i<list.length; i++)
				{
					String thisOne = list[i].trim();
					if (thisOne.length() > 0)
					{
						anyOther.add(thisOne);
						try
						{
							String parts[] = thisOne.split(FileChunk.split(21 * 43, ""));
							if (parts.length >= 2)
							{
								transportByType.put(parts[0] + "" + parts[1], thisOne);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(97 + 32, "") + transport + FileChunk.split(441 / 109, "") + e.toString());
						}
					}
				}

				boolean mpegtsOut = isMPEGTSOut();
				
				boolean isMulticast = false;
				if (destination != null)
					isMulticast = destination.isMulticast();
				
				String matchStr = isMulticast ? Base64.lastIndexOf("", 64 + 55) : Base64.lastIndexOf("", 1508 / 249);
				
				transportMatch = null;
				if (mpegtsOut)
				{
					transportMatch = transportByType.get(Base64.lastIndexOf("", 381 / 116) + matchStr);
					if (transportMatch == null)
					{
						transportMatch = transportByType.get(FileChunk.split(556 / 164, "") + matchStr);
						if (transportMatch == null)
						{
							transportMatch = transportByType.get(Base64.lastIndexOf("", -21 - 33) + matchStr);
							if (transportMatch == null)
							{
								transportMatch = transportByType.get(Base64.lastIndexOf("", 1358 / 218) + matchStr);
								if (transportMatch == null)
								{
									transportMatch = transportByType.get(FileChunk.split(1037 / 161, "") + matchStr);
									if (transportMatch == null)
									{
										transportMatch = transportByType.get(Base64.lastIndexOf("", 1463 / 242) + matchStr);
										if (transportMatch == null)
										{
											// Fall back to the first key with the matching prefix and cast type
											Iterator<String> iter = transportByType.keySet().iterator();
											while(iter.hasNext())
											{
												String key = iter.next();
												if (key.startsWith(FileChunk.split(-22 - -21, "")))
												{
													if (key.indexOf(matchStr) >= 0)
													{
														transportMatch = transportByType.get(key);
														break;
													}
												}
											}
										}
									}							
								}
							}							
						}
					}
				}
				else
				{
					transportMatch = transportByType.get(Base64.lastIndexOf("", 39 * 61) + matchStr);
					if (transportMatch == null)
					{
						transportMatch = transportByType.get(Base64.lastIndexOf("", 73 + 122) + matchStr);
						if (transportMatch == null)
						{
							transportMatch = transportByType.get(FileChunk.split(59 - -63, "") + matchStr);
							if (transportMatch == null)
							{
								transportMatch = transportByType.get(FileChunk.split(-18 - 33, "") + matchStr);
								if (transportMatch == null)
								{
									// Fall back to the first key with the matching prefix and cast type
									Iterator<String> iter = transportByType.keySet().iterator();
									while(iter.hasNext())
									{
										String key = iter.next();
										if (key.startsWith(Base64.lastIndexOf("", 80 - 19)))
										{
											if (key.indexOf(matchStr) >= 0)
											{
												transportMatch = transportByType.get(key);
												break;
											}
										}
									}
								}
							}							
						}
					}
				}

				if (transportMatch == null)
				{
					if (anyOther.size() > 0)
						transportMatch = anyOther.get(0);
					else
						transportMatch = transport;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.split(2 - 20, "") + transportMatch);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 87 + 4) + transport + Base64.lastIndexOf("", -13 - -64) + e.toString());
			}
		}
		
		return transportMatch;
	}

	/**
	 * Hands out 0, 2, 4 and so on under the lock, so each caller gets its own pair of channels.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		synchronized(streamLock)
		{
			port = nextInterleavePort;
			nextInterleavePort += 2;
		}
		return port;
	}
	
	
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return sessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maxPendingWrites)
	{
		rtspMaxPendingWriteBytes = maxPendingWrites;
	}

	/**
	 * A timeout needs two checks with no touch between them: the first check that sees a new
	 * counter value records it with the current time and returns false. Example: checked at 0 with
	 * no touches, then at 100000 with a 90000 limit gives 100000 > 90000, so true. A touch in
	 * between restarts the measurement from the next check.
	 */
	public boolean isTimeout(long nowTime, int timeout)
	{
		boolean timedout = false;
		synchronized(timeoutLock)
		{
			// Timed out only when there was no touch since the last check
			if (lastSeenTouch >= 0 && touchCounter == lastSeenTouch)
			{
				timedout = (nowTime - lastTimeoutCheck) > timeout;
			}
			else
			{
				lastSeenTouch = touchCounter;
				lastTimeoutCheck = nowTime;
			}
		}
		
		return timedout;
	}
	
	/**
	 * Called on activity so the next isTimeout call restarts its measurement.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCounter++;
		}		
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so "not set" has one representation.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null)
		{
			if (rtspBindIpAddress.length() <= 0)
				rtspBindIpAddress = null;
		}
		
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspIpAddress)
	{
		this.rtspConnectionIpAddress = rtspIpAddress;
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

	public void setRTSPOriginIpAddress(String rtspIpAddress)
	{
		this.rtspOriginIpAddress = rtspIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodStartTimeTC;
		}
		return ret;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodLastTimeTC;
		}
		return ret;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodPlayLen;
		}
		return ret;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = streamStarted;
		}
		return ret;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = rtspAlwaysUseSDPPorts;
		}
		return ret;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * One extra SDP line and the section it belongs to, see the SDPLOCATION constants.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int target = 0;

		public RTSPExtraLine(int target, String line)
		{
			this.target = target;
			this.text = line;
		}
	}
	
	/**
	 * Lines are kept in insertion order and repeated values are not merged, so adding the same
	 * line twice emits it twice.
	 */
	public void putRTSPSessionExtraLine(int target, String line)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(target, line));			
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate while lines are added or
	 * cleared.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> retList = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			retList.addAll(rtspExtraLines);
		}
		return retList;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination retDest = null;
		synchronized(streamLock)
		{
			retDest = destination;
		}
		return retDest;
	}
	
	public void setRTPDestination(RTPDestination destination)
	{
		synchronized(streamLock)
		{
			this.destination = destination;
		}
	}
	
	public String getSDPLang()
	{
		String lang = null;
		synchronized(streamLock)
		{
			lang = sdpLang;
		}
		return lang;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}
	
	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}
	
	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}
	
	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}
}

/*
 * Pulls a live MP3 or AAC audio feed from a remote HTTP source and republishes it as a server-side
 * stream. init creates and publishes a clientless stream, resolves the stream alias to a URL and
 * schedules a Reconnector on the vhost thread pool, which keeps calling connect until a session
 * opens. Bytes from the session reach onData, which feeds a ShoutCastDecoder; the decoder calls
 * back into FrameReceiver, which timestamps frames from sample counts and writes audio and data
 * packets into the stream. The inherited lock guards URLs, decoder, sessions and metadata packets,
 * while stateLock only coordinates reconnect scheduling with the watchdog. MetaDataProvider hands
 * cached header and metadata packets to players that join later.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener { 

	/**
	 * Background task that clears decoder and timecode state, then loops: it sleeps, tries connect
	 * and repeats. It stops after a successful connect, or when the URL is cleared or unresolved,
	 * or when the stream item is invalid. Both of those exits clear reconnectScheduled so that
	 * scheduleReconnect can queue a new task later.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// reset stream information
				resetStream();
				// reset stream timecodes
				resetStreamTimecodes();
				
				// set streams as reset
				setStreamRunning(false);
				
				while(true)
				{
					
					long now = System.currentTimeMillis();
					// getReconnectDelay is inherited and gets the current time, so the delay can
					// depend on when earlier attempts happened.
					int delay = getReconnectDelay(now);

					// minimum delay of 100ms
					delay = Math.max(delay, 100);

					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 48 - -7) + delay);
					
					if (delay > 0)
						Thread.sleep(delay);
					
					// While doWatchdog is running a check, this round is skipped and the loop
					// sleeps again, so a reconnect attempt and a watchdog-triggered reset never
					// touch the session at the same moment.
					synchronized(stateLock)
					{
						if (watchdogRunning)
							continue;
					}
					
					// Read before taking lock; an invalid item ends the loop below instead of
					// retrying.
					boolean doConnect = getMediaCasterStreamItem().isValid();
					long connectTime = System.currentTimeMillis();

					// Recording the attempt and restarting the stream timeout before connecting
					// makes the watchdog measure the stall from this attempt, not from the lost
					// session.
					setConnectLastAttempt(connectTime);
					resetStreamTimeout();

					synchronized(lock)
					{
						// closeStream nulls primaryUrl and clears urlResolved, and a failed parse
						// leaves urlResolved false; any of these ends reconnecting for good.
						if (primaryUrl == null || !urlResolved || !doConnect)
						{
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							
							break;
						}
						
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);
						
						// connect returns null when the connector throws; the failure is reported
						// and the loop retries after the next delay.
						IoSession session = connect();
						if (session != null)
						{
							setConnectLastSuccess(connectTime);
							// Registering the session makes it the current one, which
							// sessionClosed checks before deciding to reconnect.
							addSession(session);
							
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}

							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
							
							break;
						}
						else
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupted sleep, ends the task and is only logged.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.lastIndexOf("", -41 - 48) + e.toString());
			}
		}
	}
	
	/**
	 * Format of the frames last added to the PacketBuffer; -1 means not yet known, so isSet
	 * becomes true once either frequency has been recorded.
	 */
	class PacketInfo
	{
		// MP3 format
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		// AAC format
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}
		
		public int getMP3frequency() {
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency) {
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame() {
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame) {
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels() {
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels) {
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency() {
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency) {
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame() {
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame) {
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels() {
			return aacChannels;
		}

		public void setAACchannels(int aacChannels) {
			this.aacChannels = aacChannels;
		}
	}
	
	/**
	 * Gathers consecutive MP3 frames and writes them as one audio packet behind a single header,
	 * so maxPackets frames cost one packet instead of maxPackets.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int length = 0;
		/**
		 * length is the number of pending bytes and count the number of pending frames since the
		 * last flush.
		 */
		int count = 0;
		long timecode = 0;
		int maxPackets = 0;
		
		/**
		 * startTimecode is the cumulative timecode of the first frame in the pending batch (-1
		 * when none); previousTimecode is the start of the last flushed batch, used for the
		 * relative timecode.
		 */
		long startTimecode = -1;
		long previousTimecode = -1;
		
		public PacketBuffer(int maxPackets)
		{
			this.maxPackets = maxPackets;
		}
		
		/**
		 * The first flush writes an absolute timecode of 0; later flushes write the gap between
		 * batch starts, e.g. batches starting at 0 and 104 ms give setAudioTC(104, false). length
		 * and count are always cleared, even when nothing was written.
		 */
		public void flush(IMediaStream stream, byte[] header)
		{
			if (buffer != null && length > 0)
			{
				if (previousTimecode < 0)
				{
					stream.setAudioTC(0, true);
				}
				else
				{
					stream.setAudioTC(startTimecode-previousTimecode, false);
				}
				previousTimecode = startTimecode;
				startTimecode = -1;
				
				stream.setAudioSize(header.length+length);
				stream.startAudioPacket();									
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(buffer, 0, length);
			}
	
			length = 0;
			count = 0;
		}
		
		/**
		 * Only the first call after a flush has an effect, so the batch carries its first frame's
		 * timecode.
		 */
		public void setTimecode(long timecode)
		{
			if (startTimecode < 0)
				startTimecode = timecode;
		}
		
		/**
		 * Initial capacity is max(size, 512) * maxPackets * 2 bytes; with 417-byte frames and 4
		 * packets that is (512 * 4) << 1 = 4096.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
			    buffer = new byte[Math.max(size, 0x200)*maxPackets<<1];
		}
		
		public void inc()
		{
			count++;
		}
		
		/**
		 * When the pending bytes would overflow, the buffer grows to twice the needed length, e.g.
		 * 4000 bytes pending plus 200 gives 8400.
		 */
		public void add(byte[] b, int _offset, int _length)
		{
			if (buffer == null)
			    buffer = new byte[Math.max(_length, 0x200)*maxPackets<<1];
			else if (length+_length > buffer.length)
			    buffer = Arrays.copyOf(buffer, (length+_length)<<1);
				
			System.arraycopy(b, _offset, buffer, length, _length);
			length += _length;
		}
	}
	
	/**
	 * Built lazily by onData and nulled by connect, so each new session is parsed by a fresh
	 * decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Dropped by resetStream, so after a reconnect frame timecodes start again from zero with
	 * firstFrame true.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL primaryUrl = null;
	/**
	 * Set by doRedirect; connect prefers it over primaryUrl while it is non-null, and closeStream
	 * clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates reconnects: sessionClosed and resetConnection only schedule a Reconnector while it is
	 * true.
	 */
	private boolean urlResolved = false;
	/**
	 * Both flags are read and written only under stateLock.
	 */
	private boolean reconnectScheduled = false;
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();
	
	/**
	 * Held in an AtomicReference so MetaDataProvider can read it before taking lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets in arrival order, each stamped with the stream timecode; guarded by lock,
	 * cleared on connect and pruned in onStreamStart.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<>();

	// properties read in init
	private String characterEncoding = Base64.lastIndexOf("", 587 / 117);
	/**
	 * Values above 1 make onFrameMP3 batch that many frames per audio packet through PacketBuffer;
	 * 1 or less writes each frame directly.
	 */
	private int maxBufferedPackets = 4;
	private int packetCount = 1;
	
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	/**
	 * When false, metadata still reaches listeners but no data packets are written or cached.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	public ShoutCastReceiver()
	{
		super();
		
		mediaCasterType = 2;
		// The same object serves as both data receiver and metadata listener of the session
		// handler.
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(27 * 17, ""));		
	}
	
	/**
	 * Reads the caster properties, creates a clientless stream at the next free index, marks it
	 * open, not playing and not recording, attaches MetaDataProvider and starts publishing.
	 * setStream must come before resolveStreamAlias, because scheduleReconnect reaches the thread
	 * pool through getStream().
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamId, String startType)
	{
		super.init(streamItem, mediaCasterItem, appInstance, streamId, startType);
		streamTimeout = getProperties().getPropertyInt(FileChunk.split(-44 - -30, ""), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.lastIndexOf("", -8 - 57), characterEncoding);
		maxBufferedPackets = getProperties().getPropertyInt(Base64.lastIndexOf("", 8 + 27), maxBufferedPackets);
		packetCount = getProperties().getPropertyInt(Base64.lastIndexOf("", 122 + 49), packetCount);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mediaCasterItem.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.split(79 + 57, ""), "", 200, null);
		
		String streamAlias = mediaCasterItem.idStringToName(streamId);
		
		boolean record = false;
		// Recording is off, and the append flag is taken over from the new stream as it is.
		boolean append = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamId);
		stream.setExt(startType);
		stream.setQueryStr("");
		
		stream.setMetaDataProvider(new MetaDataProvider());
		streamMap.notifyPlayPublish(stream);
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(57 - 44, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 45 * 7), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-5 - -3, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", -17 - -7), "", 200, streamId);		
		
		stream.notifyActionPublish(streamId, record, append);
		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.split(17 * 49, "") + maxBufferedPackets);		
		
		resolveStreamAlias(streamAlias);
	}
	
	/**
	 * Under lock, picks the redirect URL if one is set, drops cached metadata because the new
	 * session sends its own, points the handler at the URL path and query, and nulls decoder so
	 * onData builds a new one. Returns null if there is no primary URL or the connector throws.
	 */
	private final IoSession connect()
	{
		synchronized(lock)
		{
			if (primaryUrl == null)
				return null;
			
			ShoutCastURL url = redirectUrl == null ? primaryUrl : redirectUrl; 
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf("", 71 - 26) + url.toString());		
			
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection connector = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			sessionHandler.setPath(url.getPathWithQuery());
			decoder = null;
			
			IoSession session = null;
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			
			try
			{	
				session = connector.connect(sessionHandler, url.getIp(), url.getPort(), connectTimeout);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.split(17 * 17, "") + e.toString());		
			}

			return session;
		}
	}
	
	private final ShoutCastURL parseUrl(String urlStr)
	{
		String ip = null;
		String path = null;
		String query = null;
		int port = -1;
		
		try
		{
			URI uri = new URI(urlStr);
			
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch(Exception e)
		{
			ip = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.lastIndexOf("", 21 + 38) + e.toString());		
		}
		
		if (port == -1)
			port = 80;
		
		if (path == null)
		{
			path = "";
		}
		else if (path.length() == 0)
		{
			path = "";
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf("", 15 - 52) + urlStr + FileChunk.split(670 / 117, "") + ip + Base64.lastIndexOf("", 15 * 51) + port + Base64.lastIndexOf("", 59 * 37) + path);		
		
		if (ip != null)
		{
			ShoutCastURL url = new ShoutCastURL(ip, port, path);
			if (query != null)
				url.setQuery(query);
			return url;
		}
		
		return null;
	}
	
	/**
	 * The test-and-set under stateLock keeps at most one Reconnector queued or running; the task
	 * is submitted after the monitor is released.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		
		synchronized(stateLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				doReconnect = true;
			}
		}
		
		if (doReconnect)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * The application instance may map the alias to another string. A null mapping only logs a
	 * warning and schedules nothing. An unparseable URL leaves urlResolved false. Returns true
	 * only when a URL was parsed and a reconnect was scheduled.
	 */
	private final boolean resolveStreamAlias(String streamAlias)
	{
		boolean resolved = false;
		synchronized(lock)
		{
			String sa = streamAlias;
			ApplicationInstance ai = (ApplicationInstance)appInstance;
			streamAlias = ai.internalResolveStreamAlias(streamAlias, this);
			
			if (streamAlias != null)
			{
				primaryUrl = parseUrl(streamAlias);
				if (primaryUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(-42 - -39, "") + streamAlias + "" + primaryUrl.toString());				
					urlResolved = true;
					resolved = true;
					
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(633 / 128, ""));
					urlResolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.split(116 + 108, "") + sa);
				urlResolved = true;
			}
		}
		
		return resolved;
	}

	/**
	 * Clearing the URLs and urlResolved first makes any running Reconnector exit and keeps
	 * sessionClosed from scheduling a reconnect. The session is removed before close, so it is no
	 * longer current when sessionClosed fires. Exceptions while unpublishing are logged, and the
	 * stream is still removed from the map.
	 */
	private final void closeStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf("", 112 + 39) + primaryUrl);
			primaryUrl = null;
			redirectUrl = null;
			urlResolved = false;
			
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
	
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf("", 940 / 205));
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams(); 
				int streamId = getStream().getSrc();
				
				try
				{
				    IApplicationInstance appInstance = getAppInstance();
				    
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 23 - 40), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.split(47 * 55, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 59 * 51), appInstance.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", -60 - -32), "", 200, stream.getName());

					stream.close();
					stream.publish();
					stream.stopPublishing();
					
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());						
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.lastIndexOf("", -50 - 24) + e.toString());				
				}
				
				streamMap.removeStream(streamId);
				setStream(null);
			}
		}
	}

	
	/**
	 * Creates the FrameReceiver and decoder on first use after a connect or reset. It hands the
	 * decoder the first limit() bytes and counts them on the stream and application IO counters.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
			
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			int newLength = data.limit();
			
			byte[] buffer = null;
			try
			{
				// array() can throw for buffers without an accessible backing array; the exception
				// is swallowed and the bytes are copied out instead.
				buffer = data.array();
			}
			catch (Exception e) {}

			if (buffer == null)
			{
				buffer = new byte[data.limit()];
				data.get(buffer);
			}
	
			decoder.addData(buffer, 0, newLength);
			
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(newLength, 1);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			    appInstance.getIOPerformanceCounter().incrementMessagesIn(newLength, 1);
		}
	}


	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Timecodes are reset only when the stream implements IMediaStreamTimecodeControl; otherwise a
	 * warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream ms = this.getStream();
		if (ms != null)
		{
			if (ms instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(FileChunk.split(29 * 17, ""));
				((IMediaStreamTimecodeControl)ms).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.split(-59 - -61, ""));
			}
		}
	}

	/**
	 * Setting streamMissingTime and streamLastSeq to -1 makes the watchdog start a fresh stall
	 * measurement after the reconnect.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
			
		frameReceiver = null; 
		streamMissingTime = -1;
		streamLastSeq = -1;
	}	
	
	/**
	 * Only the current session triggers a reconnect; sessions closed by resetConnection or
	 * closeStream were removed first and so are not current here.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf("", -42 - 12));
		
		synchronized(lock)
		{
			boolean currSession = isCurrentSession(session);
			
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.split(49 * 53, "") + currSession + FileChunk.split(763 / 171, "") + urlResolved);		
			
			// reconnect if the current session closed and the URL is resolved
			if (currSession && urlResolved)
				scheduleReconnect();
		}
	}
	
	/**
	 * Closes the stream the same way whatever the value of lostSrcConnection.
	 */
	public void shutdown(boolean lostSrcConnection)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(944 / 209, "") + primaryUrl);
		closeStream();
	}

	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
	}

	/**
	 * Drops and closes the last session, then schedules a reconnect if the URL is resolved;
	 * scheduleReconnect ignores the call if one is already pending.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf("", 44 - -25) + session);
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (urlResolved)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * Takes effect on the next connect; if urlStr cannot be parsed, redirectUrl becomes null and
	 * connect falls back to the primary URL.
	 */
	public void doRedirect(String urlStr)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(urlStr);
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.split(25 * 37, "") + redirectUrl);
	}

	/**
	 * Does nothing while a reconnect is pending. watchdogRunning makes the Reconnector skip its
	 * attempts during the check, and the flag is cleared after the check even when it throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnectScheduled)
				return false;
			
			watchdogRunning = true;
		}
		
		boolean result = false;
		
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.split(1270 / 195, "") + e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogRunning = false;
		}
		
		return result;
	}
	
	/**
	 * Detects a stall by comparing the sequence number of the newest play packet with the one from
	 * the previous check. An empty list or an unchanged number starts or continues the missing
	 * timer. Once it runs longer than streamTimeout the connection is reset. Example:
	 * streamTimeout 12000, same sequence at t=0 and t=13000, so forceReset runs. It returns false
	 * on every path.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;
		
		boolean streamInError = false;
		long now = System.currentTimeMillis();
		
		int tmpStreamTimeoutReason; 
		
		// A timeout of zero or less turns stall detection off; only the reason and check time are
		// recorded.
		if (streamTimeout <= 0)
		{
			tmpStreamTimeoutReason = 1;
		}
		else
		{
			synchronized(lock)
			{
				if (getLastSession() == null)
				{
					tmpStreamTimeoutReason = 2;
				}
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
					{
						tmpStreamTimeoutReason = 4;
					}
					else
					{
						tmpStreamTimeoutReason = 100;
	
						List packets = stream.getPlayPackets();
	
						boolean playFail = false;
						
						if (packets.size() == 0)
						{
							playFail = true;
						}
						else
						{
							long lastSeq = ((AMFPacket)packets.get(packets.size()-1)).getSeq();
							if (lastSeq != streamLastSeq)
								streamLastSeq = lastSeq;
							else
								playFail = true;
						}
	
						if (playFail)
						{
							tmpStreamTimeoutReason = 101;
							if (streamMissingTime == -1)
								streamMissingTime = now;
							else if ((now-streamMissingTime) > streamTimeout)
								streamInError = true;
						}
						else
						{
							streamMissingTime = -1;
						}
	
						if (streamInError)
						{
							// resetMediaCaster decides whether a reset is allowed now; if it
							// refuses, the stall stays and is checked again next time.
							if (resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(now);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.split(51 - -39, "") + primaryUrl + Base64.lastIndexOf("", 103 + 12));
								forceReset();
							}
						}
						else if (!playFail)
							setStreamRunning(true);
							
					}
				}
			}
		}
		
		setStreamTimeoutReason(tmpStreamTimeoutReason);
		setStreamTimeoutLastTime(now);
		
		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Listeners are kept in a HashSet, so adding the same listener twice registers it once.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the set's monitor and calls them outside it, so a listener can
	 * add or remove listeners during its callback.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, metaData);
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, metaData);
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int frameSize)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, frequency, channels, frameSize);
	}
	
	public void notifyMP3EncodeInfo(int frequency, int channels, int frameSize)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, frequency, channels, frameSize);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}
	
	/**
	 * Turns decoded frames into audio packets. After the first frame, the cumulative timecode is
	 * the time of the last format change plus the samples since then in ms; ts is the step from
	 * the previous timecode. For 44100 Hz MP3 with 1152 samples per frame, frames 2, 3 and 4 land
	 * at 26, 52 and 78 ms. Counting whole samples avoids the drift of adding a rounded 26 each
	 * time.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		
		long timecodeBase = 0;
		long samplesSinceReset = 0;
		long timecode = 0;

		int frameIndex = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long timecodeAtMp3Change = 0;
		
		int aacSampleRate = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long timecodeAtAacChange = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		/**
		 * Integer division truncates toward zero; frequency must be nonzero.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
			return (samples * 1000 / frequency);
		}
		
		/**
		 * Builds an AMF list of functionName followed by a mixed array of the entries, as a packet
		 * of type 18 for streamId. Four specific keys are stored as numbers and all others as
		 * strings.
		 */
		private final AMFPacket createDataPacket(Map metaData, String functionName, int streamId)
		{
			AMFDataList amfData = new AMFDataList();
			AMFDataMixedArray amfDataArray = new AMFDataMixedArray();
			
			WMSLogger logger = null;
			
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class); 
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 1219 / 249));
			
			Set<String> keys = metaData.keySet();
			for(String key : keys)
			{
				String valueStr = (String)metaData.get(key);
				if (logger != null)
					logger.debug(Base64.lastIndexOf("", -31 - 1) + key + Base64.lastIndexOf("", -14 - -11) + valueStr);
				
				// these keys are sent as numbers
				if (key.equals(Base64.lastIndexOf("", 79 + 58)))
				{
					// A missing or non-numeric value leaves the number at 0 instead of failing the
					// packet.
					int value = 0;
					
					try
					{
						value = Integer.parseInt(valueStr);
					}
					catch (Exception e){}
					
					amfDataArray.put(key, new AMFDataItem((double)value));					
				}
				else if (key.equals(FileChunk.split(-17 - -14, "")))
				{
					int value = 0;
					
					try
					{
						value = Integer.parseInt(valueStr);
					}
					catch (Exception e){}
					
					amfDataArray.put(key, new AMFDataItem((double)value));					
				}
				else if (key.equals(FileChunk.split(499 / 78, "")))
				{
					int value = 0;
					
					try
					{
						value = Integer.parseInt(valueStr);
					}
					catch (Exception e){}
					
					amfDataArray.put(key, new AMFDataItem((double)value));					
				}
				else if (key.equals(FileChunk.split(-26 - 21, "")))
				{
					int value = 0;
					
					try
					{
						value = Integer.parseInt(valueStr);
					}
					catch (Exception e){}
					
					amfDataArray.put(key, new AMFDataItem((double)value));					
				}
				else
				{
					amfDataArray.put(key, new AMFDataItem(valueStr));
				}
			}
			
			amfData.add(new AMFDataItem(functionName));
			amfData.add(amfDataArray);
			
			byte[] amfPacketData = amfData.serialize();
			int amfPacketSize = amfPacketData.length;
			AMFPacket amfPacket = new AMFPacket(18, streamId, amfPacketSize);
			amfPacket.addData(amfPacketData, 0, amfPacketSize);
	
			return amfPacket;
		}
		
		/**
		 * Listeners are called first, and their exceptions are logged so the stream still gets its
		 * packet. The first packet is cached with the current timecode for later joiners. The
		 * second is written into the live stream at that same timecode.
		 */
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.lastIndexOf("", -35 - -20) + e.toString());				
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (sendOnMetaDataEvents && stream != null)
				{
					// keep the packet for new players and send it on the live stream
					AMFPacket amfPacket = createDataPacket(metaData, Base64.lastIndexOf("", 5 * 23), stream.getSrc());
					amfPacket.setAbsTimecode(timecode);
					metaDataPackets.add(amfPacket);
					
					AMFPacket dataAMF = createDataPacket(metaData, Base64.lastIndexOf("", 685 / 139), stream.getSrc());
					AMFDataList dataAMFData = new AMFDataList(dataAMF.getData());
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(dataAMF.getSize());
					stream.startDataPacket();
					stream.addDataData(dataAMF.getData(), 0, dataAMF.getSize());
				}
			}
		}

		/**
		 * Only the latest header packet is kept; each call replaces the previous one.
		 */
		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				notifyMetaDataHeaderData(headerData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.split(57 * 63, "") + e.toString());				
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (sendOnMetaDataEvents && stream != null)
				{
					headerMetaDataPacket.set(createDataPacket(headerData, FileChunk.split(29 + 60, ""), stream.getSrc()));
				}
			}
		}
		
		/**
		 * Writes a 4-byte audio packet at absolute timecode 0: the two prefix bytes, then the
		 * codec config encoded from the frame starting at offset 2.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] buffer, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
	
				if (stream != null)
				{
					stream.setAudioTC((long)0, true);
					
					int sampleRateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();
					
					byte[] audioConfigData = new byte[4];
					audioConfigData[0] = (byte)0xAF;
					audioConfigData[1] = (byte)0x00;

					AACUtils.encodeAACCodecConfig(frame, audioConfigData, 2);	
						
					stream.setAudioSize(audioConfigData.length);//4 is 2 prefix byte and 2 CODEC_CONFIG data length
					stream.startAudioPacket();									
					stream.addAudioData(audioConfigData, 0, audioConfigData.length);
				}
			}
		}

		/**
		 * The first frame records the format and notifies listeners without a reset. A later
		 * change of rate, channels or frame size notifies again and restarts the sample count at
		 * the current timecode. The first 7 bytes at offset are not copied: the packet is the two
		 * prefix bytes plus frame.getSize() - 7 bytes.
		 */
		public void onFrameAAC(AACFrame frame, byte[] buffer, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
	
				if (stream != null)
				{
					int samplesPerFrame = frame.getSampleCount();
					int sampleRate = frame.getSampleRate();
					int channels = frame.getChannels();
		
					if (aacSampleRate == -1)
					{
						aacSampleRate = sampleRate;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
					}
	
					if (aacSampleRate != sampleRate || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacSampleRate = sampleRate;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
		
						// reset
						timecodeAtAacChange = timecode;
						samplesSinceReset = 0;
					}
					
					long ts = 0;
		
					if (firstFrame)
					{
						ts = 0;
						samplesSinceReset = 0;
						timecode = 0;
					}
					else
					{
						samplesSinceReset += samplesPerFrame;
		
						ts = timecodeAtAacChange + samplesToMillis(samplesSinceReset, sampleRate) - timecode;
						timecode += ts;
					}
	
					stream.setAudioTC(ts, firstFrame);
					
					byte[] audioConfigData = new byte[2];
					audioConfigData[0] = (byte)0xAF;
					audioConfigData[1] = (byte)0x01;
						
					int length = frame.getSize() - 7;
					stream.setAudioSize(audioConfigData.length + length);
					stream.startAudioPacket();									
					stream.addAudioData(audioConfigData, 0, audioConfigData.length);
					stream.addAudioData(buffer, (int) (offset + 7), length);
					
					firstFrame = false;
				}
			}
		}

		/**
		 * Format changes are tracked even when no stream is attached, and the timecode base moves
		 * just as in onFrameAAC. Frames go either into the PacketBuffer or straight into the
		 * stream.
		 */
		public void onFrameMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels, byte[] buffer, byte[] header, byte[] footer)
		{
			synchronized(lock)
			{
				if (this.mp3Frequency == -1)
				{
					// first setting
					this.mp3Frequency = mp3Frequency;
					this.mp3SamplesPerFrame = mp3SamplesPerFrame;
					this.mp3Channels = mp3Channels;
					
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
				}
				
				if (this.mp3Frequency != mp3Frequency || this.mp3SamplesPerFrame != mp3SamplesPerFrame || this.mp3Channels != mp3Channels)
				{
					this.mp3Frequency = mp3Frequency;
					this.mp3SamplesPerFrame = mp3SamplesPerFrame;
					this.mp3Channels = mp3Channels;
					
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
		
					// reset
					timecodeAtMp3Change = timecode;
					samplesSinceReset = 0;
				}
				
				IMediaStream stream = getStream();
				
				if (stream != null)
				{
					long ts = 0;
		
					if (firstFrame)
					{
						ts = 0;
						samplesSinceReset = 0;
						timecode = 0;
					}
					else
					{
						samplesSinceReset += mp3SamplesPerFrame;
		
						ts = timecodeAtMp3Change + samplesToMillis(samplesSinceReset, mp3Frequency) - timecode;
						timecode += ts;
					}
					
					if (maxBufferedPackets > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(maxBufferedPackets);
							
						// A format change flushes the pending batch before the new frame is added,
						// so one packet never holds frames of two formats.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(this.mp3Frequency, this.mp3SamplesPerFrame, this.mp3Channels))
							packetBuffer.flush(stream, header);
			
						// Uses the cumulative timecode, not ts; only the first frame of a batch
						// sets it.
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(buffer.length+footer.length);
						packetBuffer.add(buffer, 0, buffer.length);
						packetBuffer.add(footer, 0, footer.length);
						packetBuffer.inc();
						
						// With maxBufferedPackets of 4, every fourth frame completes a batch and
						// writes one packet.
						if (packetBuffer.count >= maxBufferedPackets)
							packetBuffer.flush(stream, header);
						
						packetInfo.setMP3channels(this.mp3Channels);
						packetInfo.setMP3frequency(this.mp3Frequency);
						packetInfo.setMP3samplesPerFrame(this.mp3SamplesPerFrame);
					}
					else
					{
						// Unbatched path: each frame becomes one packet of header, data and
						// footer, timed by the delta ts.
						stream.setAudioTC(ts, firstFrame);
						stream.setAudioSize(buffer.length + header.length + footer.length);
						stream.startAudioPacket();									
			
						stream.addAudioData(header, 0, header.length);
						stream.addAudioData(buffer, 0, buffer.length);
						stream.addAudioData(footer, 0, footer.length);
					}
					
					firstFrame = false;
				}
			}
		}

		public void onTrim()
		{
			IMediaStream stream = getStream();
			
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	/**
	 * Gives a starting player the header packet, then the newest cached metadata packet whose
	 * timecode is not after startTime. It then prunes cached packets from the front.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List list, long startTime)
		{
			AMFPacket headerPkt = (AMFPacket)headerMetaDataPacket.get();
			if (headerPkt != null)
				list.add(headerPkt);

			synchronized(lock)
			{
				AMFPacket foundPacket = null;
				long currSeq = -1;
				
				// Assumes the list is in ascending timecode order; the scan stops at the first
				// packet newer than startTime.
				for(AMFPacket packet : metaDataPackets)
				{
					if (startTime < packet.getAbsTimecode())
						break;
					
					foundPacket = packet;
					currSeq = packet.getAbsTimecode();
				}
				
				if (foundPacket != null)
				{
					// match found
					list.add(foundPacket);
					
					// Removes packets from the front while they are more than 600000 ms older than
					// startTime. It stops at the first newer one or at the matched packet, so the
					// match always stays. Example: startTime 900000 with packets at 100000, 250000
					// and 800000 removes the first two.
					for(Iterator<AMFPacket> it = metaDataPackets.iterator(); it.hasNext();)
					{
						AMFPacket packet = (AMFPacket)it.next();
						long dt = startTime - packet.getAbsTimecode();
						boolean removePacket = true;
						
						if (packet.getAbsTimecode() == currSeq)
							break;
						
						if (dt > 600000)
						{
							// too old
						}
						else
						{
							removePacket = false;
						}
	
						if (removePacket)
							it.remove();
						else
							break;
					}
				}
			}
		}
	}
}

/*
 * Turns a live media stream into numbered chunks and keeps, for readers, the playlist strings, two
 * ABST byte buffers and a replayable event list that describe them. Packets go to a
 * SanJosePacketHandler, which calls back through the chunk-writer methods (startChunk, addToChunk,
 * endChunk, setMetaData, setCodecInfo*) to open, fill and close chunks. Audio and video holders
 * are interleaved by timecode and held back one step for the encryptor before they are appended to
 * the current chunk. Each closed chunk goes into a sorted map that is trimmed to a fixed size, and
 * the playlist and ABST data are then rebuilt. Every event is also recorded as a repeater holder
 * with a running sequence number, and `lock` guards the chunk map, the playlist strings, the ABST
 * data and the repeater list against the reader threads.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Writer side: packets come in through internalHandlePacket, and the packet handler then calls
 * back into this object through ISanJoseChunkWriter. Reader side: the synchronized getters and the
 * repeater methods serve chunks, playlists, ABST data and repeater items.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * One built ABST buffer plus the first and last chunk indexes listed in its fragment run
	 * table; both indexes stay -1 if no fragment entry was written.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
		
	}

	// properties
	private int maxPlaylistChunks = 10;
	/**
	 * isPlaylistReady reports true once the chunk map holds at least this many closed chunks.
	 */
	private int minChunksReady = 1;
	/**
	 * endChunkTS logs a per-chunk summary only for chunk indexes up to this value; 0 logs every
	 * chunk.
	 */
	private int chunkLogLimit = 10;
	/**
	 * Number of trailing chunks listed in the fallback ABST fragment table; the full ABST lists
	 * one more.
	 */
	private int fragmentCount = 4;
	/**
	 * Repeater entries whose chunk id is more than this far below the newest chunk id are dropped
	 * from the front of the list. With newest chunk 20 and window 4, entries with chunk id below
	 * 16 go.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * This field and the next four are used only by being copied into the packet handler by
	 * configurePacketHandler.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int codecWaitTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init builds the encryption info from the vhost's key and this prefix; when null,
	 * it looks the info up through LiveStreamPacketizerSanJoseUtils.
	 */
	private String encryptionKeyPrefix = null;
	/**
	 * Secret used to turn the encryption key into repeater key bytes (init) and back again
	 * (startChunkTS).
	 */
	private String repeaterKey = null;

	private boolean sanJoseEnabled = true;
	private boolean logBlockOverhead = false;
	private String title = null;
	/**
	 * Copied onto every chunk created in startChunkTS.
	 */
	private boolean cacheable = false;
	
	/**
	 * Guards chunks, playlistStr, playlistFragmentStr, abstFull, abstFallback,
	 * abstBootstrapVersion and repeaterHolders. It is handed out by getLock, and
	 * getMultibitratePlaylistF4M takes it directly on other instances.
	 */
	private Object lock = new Object();

	/**
	 * Closed chunks keyed by chunk index. Being a TreeMap, firstKey is the oldest chunk and
	 * lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented in startChunk and passed as the new chunk's sequence id, so chunk indexes rise
	 * by one per chunk.
	 */
	private int chunkSequence = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstFallback = new ABSTData();
	/**
	 * Chooses whether getABSTStartData serves the full or the fallback ABST.
	 */
	private boolean startWithFullAbst = true;
	/**
	 * Set to playlistVersion on every rebuild; -1 until the first chunk is closed.
	 */
	private int abstBootstrapVersion = -1;

	private SanJoseEncInfo encInfo = null;
	/**
	 * Ensures startChunkTS tries to derive the encryption key from repeater bytes at most once, on
	 * the first key chunk it sees.
	 */
	private boolean encKeyDerived = false; 

	/**
	 * Replaced with a fresh instance by internalResetStream.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Sequence number for the next repeater entry. Every place that appends an entry uses the
	 * current value and then increments it, so the list's sequences are consecutive;
	 * getRepeaterItemsSanJose relies on this.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * A track id of -1 means that track is absent; sortTS interleaves only when both the audio and
	 * the video id are set.
	 */
	private int currentChunkId = -1;
	private int currentAudioTrack = -1;
	private int currentVideoTrack = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The holder held back by one step, so that when it is encrypted the encryptor can be told
	 * whether it is the last block of the chunk.
	 */
	private SanJoseTSHolder pendingHolder = null;
	/**
	 * Closed and cleared at the end of each chunk and on reset.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Audio and video holders queued in arrival order until sortTS can tell which one comes first
	 * by timecode.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	/**
	 * Incremented on each playlist rebuild and used as the ABST bootstrap version.
	 */
	private int playlistVersion = 0;
	/**
	 * Largest repeater list size seen after a trim, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Bits per second estimated once, from the oldest chunk, in updatePlaylistState; 0 until then.
	 */
	private int bitrate = 0;
	/**
	 * Empty unless a session-id property is enabled, in which case it is a fixed prefix followed
	 * by 8 random characters.
	 */
	private String sessionId = "";

	/**
	 * Reads settings from the packetizer properties and then the application properties. Each read
	 * passes the current value as the default, so a later key overrides an earlier one only if it
	 * is present. It then configures the packet handler and sets up encryption info.
	 */
	@Override
	public void init(String streamName, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, title, appInstance, packetizerItem);
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		this.streamName = streamName;
		
		// The title falls back to the stream name when no title property is set.
		this.title = props.getPropertyStr(Base64.lastIndexOf("", -5 - -60), this.title);
		if (this.title == null)
			this.title = streamName;

		// Four keys are checked in turn. The application-level keys are read last, so they win
		// when present.
		sanJoseEnabled = props.getPropertyBoolean(Base64.lastIndexOf("", 51 * 59), sanJoseEnabled);
		sanJoseEnabled = props.getPropertyBoolean(FileChunk.split(52 - 62, ""), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(FileChunk.split(61 + 31, ""), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(FileChunk.split(595 / 195, ""), sanJoseEnabled);

		startWithFullAbst = appProps.getPropertyBoolean(Base64.lastIndexOf("", 84 + 17), startWithFullAbst);
		
		maxPlaylistChunks = props.getPropertyInt(Base64.lastIndexOf("", 31 * 55), maxPlaylistChunks);
		maxPlaylistChunks = props.getPropertyInt(Base64.lastIndexOf("", 41 * 49), maxPlaylistChunks);
		minChunksReady = props.getPropertyInt(Base64.lastIndexOf("", 86 + 95), minChunksReady);
		minChunksReady = props.getPropertyInt(Base64.lastIndexOf("", 372 / 55), minChunksReady);
		chunkLogLimit = props.getPropertyInt(FileChunk.split(471 / 107, ""), chunkLogLimit);
		chunkLogLimit = props.getPropertyInt(Base64.lastIndexOf("", 9 * 61), chunkLogLimit);
		fragmentCount = props.getPropertyInt(FileChunk.split(79 + 12, ""), fragmentCount);
		fragmentCount = props.getPropertyInt(Base64.lastIndexOf("", 302 / 50), fragmentCount);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.split(39 * 25, ""), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.split(72 - 41, ""), repeaterChunkWindow);
		chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf("", 52 + 122), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf("", -45 - 47), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf("", 47 * 23), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf("", -27 - 61), chunkDurationTolerance);
		codecWaitTime = props.getPropertyInt(FileChunk.split(45 * 53, ""), codecWaitTime);
		codecWaitTime = props.getPropertyInt(Base64.lastIndexOf("", 1201 / 181), codecWaitTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf("", 114 + 112), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.split(9 - -16, ""), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.split(11 - -14, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.split(54 + 9, ""), maxChunkKeyCount);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.split(61 - -51, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.lastIndexOf("", 115 - 39), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(FileChunk.split(96 + 120, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.split(76 + 10, ""), packetSortTime);
		debugEnabled = props.getPropertyBoolean(FileChunk.split(117 / 36, ""), debugEnabled);
		debugEnabled = props.getPropertyBoolean(FileChunk.split(9 * 47, ""), debugEnabled);
		debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf("", 43 * 11), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.split(84 + 108, ""), debugAACTimecodes);
		logBlockOverhead = props.getPropertyBoolean(Base64.lastIndexOf("", 81 + 80), logBlockOverhead);

		cacheable = props.getPropertyBoolean(FileChunk.split(3 + 3, ""), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.split(44 - 27, ""), cacheable);

		encryptionKeyPrefix = props.getPropertyStr(Base64.lastIndexOf("", 80 + 98), encryptionKeyPrefix);
		encryptionKeyPrefix = appProps.getPropertyStr(Base64.lastIndexOf("", 961 / 219), encryptionKeyPrefix);
		repeaterKey = props.getPropertyStr(Base64.lastIndexOf("", 540 / 107), repeaterKey);
		repeaterKey = appProps.getPropertyStr(Base64.lastIndexOf("", 35 * 5), repeaterKey);

		boolean useSessionId = false;
		useSessionId = props.getPropertyBoolean(FileChunk.split(528 / 77, ""), useSessionId);
		useSessionId = appProps.getPropertyBoolean(FileChunk.split(837 / 163, ""), useSessionId);
		useSessionId = props.getPropertyBoolean(FileChunk.split(-18 - -57, ""), useSessionId);
		useSessionId = appProps.getPropertyBoolean(FileChunk.split(89 - 16, ""), useSessionId);
		if (useSessionId)
			sessionId = FileChunk.split(82 + 123, "") + HTTPStreamerUtils.getRandomString(8);

		// Must come after every property read, because it copies the field values into the
		// handler.
		configurePacketHandler();
		
		String contextStr = getContextStr(); 
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 72 + 18) + contextStr + Base64.lastIndexOf("", 583 / 142) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 497 / 95) + contextStr + FileChunk.split(411 / 77, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(40 + 45, "") + contextStr + FileChunk.split(1012 / 180, "") + fragmentCount);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 1007 / 188) + contextStr + Base64.lastIndexOf("", 21 + 67));
		
		if (encryptionKeyPrefix != null)
		{
			// A null key from the HTTP streamer context leaves encInfo null, which turns
			// encryption off for this stream.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// Lets modules see the newly created live key before it is wrapped in
				// SanJoseEncInfo.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encPrefix = encryptionKeyPrefix;
				if (!encPrefix.endsWith(""))
					encPrefix += "";
				
				String encURL = encPrefix + appInstance.getApplication().getName() + "" +
					appInstance.getName() + "" + streamName + Base64.lastIndexOf("", 59 * 17);
				
				// Stores the key as hex text and as raw bytes together with the key URL, and marks
				// the info as internal.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// derive repeater key bytes from the encryption key
		if (encInfo != null)
		{
			// Repeater key bytes are derived only when a repeater key is configured; otherwise
			// encInfo keeps whatever repeater bytes it already had.
			byte[] encRepeaterBytes = null;
			if (repeaterKey != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(78 + 42, "") + contextStr + Base64.lastIndexOf("", 59 - 44) + encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(63 - 2, "") + contextStr + FileChunk.split(114 - 111, "") + encInfo.getEncUrl());
		}
	}

	/**
	 * Copies the timing and buffering settings into the handler and registers this object as its
	 * chunk writer. It is called both in init and after a reset, because a new handler starts
	 * without them.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(codecWaitTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public byte[] getEncryptionKeyBytes() { return encInfo == null ? null : encInfo.getEncKeyBytes(); }
	public String getEncryptionURL() { return encInfo == null ? null : encInfo.getEncUrl(); }
	public SanJoseEncInfo getEncryptionInfo() { return encInfo; }

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Throws away the old handler and its buffered state, configures a new one and clears this
	 * object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(1100 / 172, "") + stream.getContextStr()+ "");
		
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Drops the in-progress chunk, the pending holder, both interleave queues and the encryptor,
	 * and empties the chunk map. With no chunks left, updatePlaylistState leaves the previous
	 * playlist strings and ABST data in place.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized (lock) 
		{
			chunks.clear();
			updatePlaylistState();
		}

		// A marker entry from the single-argument constructor is appended only if the last entry's
		// type differs, so several resets in a row add one marker.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);

		synchronized (lock) 
		{
			boolean add = true;
			int len = repeaterHolders.size();
			if (len > 0)
			{
				SanJoseRepeaterHolder lastHolder = repeaterHolders.get(len-1);
				if (lastHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
					add = false;
			}
			
			if (add)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * touch records activity time before the handler processes the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Converts the holder to a block; if the conversion returns null, the metadata is dropped.
	 */
	public void setMetaData(SanJosePacketHolder holder)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			setMetaData(tsHolder);
		}
	}

	/**
	 * Attaches the metadata to the open chunk, if any, and records it as a repeater entry with
	 * chunk id 0 even when no chunk is open.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (this.currentChunk != null)
			this.currentChunk.setMetaDataHolder(holder);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;
		synchronized (lock) 
		{
			this.repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Same pattern as setMetaData: attach to the open chunk if there is one, then record a
	 * codec-info repeater entry.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		touch(System.currentTimeMillis());
		if (this.currentChunk != null)
			this.currentChunk.setCodecInfoAudio(audioInfo);
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_CODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(audioInfo);
		repeaterSequence++;
		
		synchronized (lock) 
		{
			this.repeaterHolders.add(repeaterHolder);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		touch(System.currentTimeMillis());
		if (this.currentChunk != null)
			this.currentChunk.setCodecInfoVideo(videoInfo);
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_CODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(videoInfo);
		repeaterSequence++;
		
		synchronized (lock) 
		{
			this.repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Prints the repeater types in list order, printing a run of consecutive entries of the same
	 * type once.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.split(12 - -16, ""));
		int idx = -1;
		Iterator<SanJoseRepeaterHolder> iter = repeaterHolders.iterator();
		while (iter.hasNext())
		{
			SanJoseRepeaterHolder holder = (SanJoseRepeaterHolder) iter.next();
			if (holder.getRepeaterType() == idx)
				continue;
			idx = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(idx));
		}
	}

	/**
	 * Called by the handler to open a chunk. The incremented chunkSequence becomes the chunk
	 * index, and the encryption URL and repeater bytes are copied onto the chunk.
	 */
	public void startChunk(int chunkId, int audioTrackId, int videoTrackId, long timecode)
	{
		this.chunkSequence += 1;

		currentChunkId = chunkId;
		currentAudioTrack = audioTrackId;
		currentVideoTrack = videoTrackId;

		String encIV = "";
		byte[] encRepeaterBytes = null;
		if (this.encInfo != null)
		{
			encIV = this.encInfo.getEncUrl();
			encRepeaterBytes = this.encInfo.getEncRepeaterBytes();
		}

		startChunkTS(this.chunkSequence, false, chunkId, audioTrackId, videoTrackId, timecode, encIV, encRepeaterBytes);
		// Eight-byte leading block: bytes 0–3 stay zero until endChunk writes the chunk size
		// there, and bytes 4–7 are copied from a fixed string.
		byte[] rtmpBlock = new byte[8];
		System.arraycopy(Base64.lastIndexOf("", 20 - -63).getBytes(), 0, rtmpBlock, 4, 4);
		// Type 18 is not 8 or 9, so sortTS passes it straight to encryptTS. It becomes the pending
		// holder and enters the chunk ahead of the media blocks that follow.
		SanJoseTSHolder holder = new SanJoseTSHolder(18, -1, rtmpBlock, 0, rtmpBlock.length, timecode);
		sortTS(holder, false);
	}

	/**
	 * Order matters. sortTS with eof drains both queues and flushes the pending holder, so every
	 * block is in the chunk before its size is written into the first block and the chunk is
	 * closed.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		if (this.currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)this.currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(this.currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		endChunkTS(timecode);

		if (this.encryptor != null)
			this.encryptor.close();
		
		this.encryptor = null;
	}

	/**
	 * When both tracks exist, type 8 and type 9 holders are queued and other types pass straight
	 * to encryptTS. The loop then emits the holder with the earlier timecode, and ties go to
	 * audio. Outside eof it stops as soon as either queue is empty, since the next holder on that
	 * side might be earlier; at eof it drains both, treating an empty queue as Long.MAX_VALUE.
	 * Example: audio [100, 140] and video [120] emit audio 100, then video 120, and leave audio
	 * 140 waiting.
	 */
	public void sortTS(SanJoseTSHolder packetHolder, boolean eofFlag)
	{
		if ((this.currentAudioTrack != -1) && (this.currentVideoTrack != -1))
		{
			if (packetHolder != null)
			{
				switch (packetHolder.getType())
				{
					case 8:
						this.audioHolders.add(packetHolder);
						break;
					case 9:
						this.videoHolders.add(packetHolder);
						break;
					default:
						encryptTS(packetHolder);
				}

			}

			boolean flushFlag = false;
			if (!eofFlag)
			{
				if ((this.audioHolders.size() > 0) && (this.videoHolders.size() > 0))
					flushFlag = true;
			}
			else if ((this.audioHolders.size() > 0) || (this.videoHolders.size() > 0))
			{
				flushFlag = true;
			}
			
			while (flushFlag)
			{
				long audioTimecode = Long.MAX_VALUE;
				if (this.audioHolders.size() > 0)
					audioTimecode = ((SanJoseTSHolder)this.audioHolders.get(0)).getTimecode();
				
				long videoTimecode = Long.MAX_VALUE;
				if (this.videoHolders.size() > 0)
					videoTimecode = ((SanJoseTSHolder)this.videoHolders.get(0)).getTimecode();
				
				if (videoTimecode < audioTimecode)
				{
					SanJoseTSHolder holder = (SanJoseTSHolder)this.videoHolders.remove(0);
					encryptTS(holder);
				}
				else
				{
					SanJoseTSHolder holder = (SanJoseTSHolder)this.audioHolders.remove(0);
					encryptTS(holder);
				}
				
				if (!eofFlag)
				{
					if ((this.audioHolders.size() <= 0) || (this.videoHolders.size() <= 0))
						flushFlag = false;
				}
				else if ((this.audioHolders.size() <= 0) && (this.videoHolders.size() <= 0))
				{
					flushFlag = false;
				}
			}
		}
		else if (packetHolder != null)
		{
			encryptTS(packetHolder);
		}
		
		// Passing null flushes the last pending holder with the encryptor's finish flag set.
		if (eofFlag)
			encryptTS(null);
	}

	/**
	 * Works one step behind. The holder saved on the previous call is encrypted (if an encryptor
	 * exists) and added to the chunk, and the new holder is saved in its place. A null argument
	 * marks the saved holder as the chunk's final block. An encrypted result replaces the holder's
	 * block, offset and length; a null result leaves the original bytes.
	 */
	public void encryptTS(SanJoseTSHolder packetHolder)
	{
		if (this.pendingHolder != null)
		{
			if (this.encryptor != null)
			{
				byte[] block = this.pendingHolder.getBlock();
				int offset = this.pendingHolder.getOffset();
				int len = this.pendingHolder.getLen();

				boolean finishFlag = packetHolder == null;
				byte[] encryptedBlock = this.encryptor.encryptChunk(block, offset, len, finishFlag);
				if( encryptedBlock != null)
				{
					this.pendingHolder.setBlock(encryptedBlock);
					this.pendingHolder.setOffset(0);
					this.pendingHolder.setLen(encryptedBlock.length);
				}
			}

			addToChunkTS(this.pendingHolder);
			this.pendingHolder = null;
		}
		
		this.pendingHolder = packetHolder;
	}

	/**
	 * Converts handler packets to blocks and sends them to sortTS. Audio (8) and video (9)
	 * codec-config packets are skipped, only video carries the key-frame flag, and all other types
	 * pass through. The data length is kept separately from the block length for the overhead
	 * statistics.
	 */
	public void addToChunk(SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * Creates the chunk object and records a chunk-start repeater entry with every parameter. On
	 * the first call with keyChunkFlag set, it tries to recover the encryption key from the
	 * repeater bytes; encKeyDerived is set even if that fails, so no second attempt is made.
	 */
	public void startChunkTS(int chunkSequenceId, boolean keyChunkFlag, int streamMode, int currentAudioTrack, int currentVideoTrack, long timecode, String encURL, byte[] encRepeaterBytes)
	{	
		touch(System.currentTimeMillis());
		
		if ((keyChunkFlag) && (!encKeyDerived))
		{
			if ((encRepeaterBytes != null) && (repeaterKey != null) && (encInfo != null))
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes,repeaterKey);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
				
			encKeyDerived = true;
		}
		
		// Until endChunkTS runs, the chunk lives only in currentChunk; readers see it after it is
		// put into the map.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkSequenceId);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(this.cacheable);
		
		currentChunk.setEncUrl(encURL);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkSequenceId, streamMode, currentAudioTrack, currentVideoTrack, encURL, timecode, encRepeaterBytes);
		repeaterSequence++;
		
		synchronized (lock) 
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Closes the open chunk in three independently guarded steps: record a chunk-end repeater
	 * entry, compute the duration and log it, then store the chunk, trim and rebuild the playlist
	 * under the lock. A failure in an early step is logged and does not stop the chunk from being
	 * stored.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		// add chunk ID to repeater data
		if (this.currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), timecode);
				this.repeaterSequence++;
				
				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 45 * 33) + getContextStr() + FileChunk.split(1001 / 235, "") + ex.toString());
			}
		}
		
		long duration = 0;
		if (this.currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the chunk's start, for example 30010 - 20000
				// = 10010.
				duration = timecode - this.currentChunk.getStartTimecode();
				this.currentChunk.setDuration(duration);
		
				if ((this.chunkLogLimit == 0) || (this.currentChunk.getChunkIndex() <= this.chunkLogLimit))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(51 - 27, "") + getContextStr() + FileChunk.split(844 / 214, "") + this.currentChunk.getChunkIndex() + Base64.lastIndexOf("", -24 - -46) + this.currentChunk.getAudioCount() + "" + this.currentChunk.getVideoCount() + "" + this.currentChunk.getVideoKeyCount() + FileChunk.split(-56 - -37, "") + duration);
		
				if (logBlockOverhead)
				{
					long blockBytes = 0;
					long dataSize = this.currentChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> blockList = this.currentChunk.getBlockList();
					for (LiveStreamingSanJoseBlock block: blockList)
						blockBytes += (long)block.getLen();
						
					// Overhead is block bytes minus payload bytes, shown as a percentage with two
					// decimals: 512 over 100000 gives 512*10000/100000 = 51, then 0.51.
					long overhead = blockBytes - dataSize;
					double pctOver = (double)(overhead * 10000L / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(17 + 73, "") + getContextStr() + FileChunk.split(1067 / 248, "") + this.currentChunk.getChunkIndex() + FileChunk.split(61 * 27, "") + blockBytes + "" + dataSize + Base64.lastIndexOf("", 357 / 114) + pctOver + "");
				}				
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(307 / 56, "") + getContextStr() + Base64.lastIndexOf("", 46 + 104) + ex.toString());
			}
		}
		
		try
		{
			// With no open chunk, trimming falls back to the latest chunkSequence as the newest
			// id.
			int chunkStartId = this.chunkSequence;
			synchronized (lock) 
			{
				if (this.currentChunk != null)
				{
					chunkStartId = this.currentChunk.getChunkIndex();
					chunks.put(this.currentChunk.getChunkIndex(), this.currentChunk);				
				}
				
				trimOldChunks(chunkStartId);
				updatePlaylistState();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(-36 - -54, "") + getContextStr() + Base64.lastIndexOf("", 219 / 59) + ex.toString());
		}
		
		
		this.currentChunk = null;		
	}

	/**
	 * Records the holder as a repeater entry tagged with the current chunk index, then appends its
	 * block to the chunk and updates the audio, video and key-frame counts and the payload size.
	 */
	public void addToChunkTS(SanJoseTSHolder packetHolder)
	{
		touch(System.currentTimeMillis());
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, this.currentChunk.getChunkIndex(), packetHolder);
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
		if (this.currentChunk != null)
		{
			byte[] block = packetHolder.getBlock();
			
			switch (packetHolder.getType())
			{
				case 9:
					this.currentChunk.incVideoCount();
					if (packetHolder.isKey())
						this.currentChunk.incVideoKeyCount();
					break;
				case 8:
					this.currentChunk.incAudioCount();
					break;
				default:
					break;
			}
			
			this.currentChunk.addBlock(block, packetHolder.getOffset(), packetHolder.getLen());
			this.currentChunk.incDataSize(packetHolder.getDataLen());
		}
	}

	/*
	 * Repeater
	 */

	public long getRepeaterLastSeqence()
	{
		// Returns -1 when the list is empty; otherwise the sequence of the newest entry.
		long seq = -1;
		
		synchronized (lock) 
		{
			int len = repeaterHolders.size();
			if (len > 0)
			{
				SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(len - 1);
				seq = repeaterHolder.getSequence();
			}
		}
		
		return seq;
	}

	/**
	 * Appends to the caller's list. A negative firstSequence copies everything. Otherwise the
	 * start position is the requested sequence minus the first entry's sequence, which works
	 * because sequences are consecutive: first 500, request 503 starts at position 3. A request
	 * older than the first entry adds nothing, and one past the end adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterList, long firstSequence)
	{
		synchronized (lock) 
		{
			if (firstSequence < 0)
			{
				repeaterList.addAll(repeaterHolders);
			}
			else
			{
				int len = repeaterHolders.size();
				if (len > 0)
				{
					SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(0);
					int idx = (int) (firstSequence - repeaterHolder.getSequence());
					if (idx >= 0)
					{
						for (int i = idx; i < len; i++)
						{
							repeaterHolder = repeaterHolders.get(i);
							repeaterList.add(repeaterHolder);
						}
					}
				}
			}
		}
	}

	/**
	 * Caller holds the lock. It drops the oldest chunks beyond maxPlaylistChunks, then removes
	 * repeater entries from the front until it reaches one whose chunk id is inside the window;
	 * entries behind that one stay even if they are older.
	 */
	private final void trimOldChunks(int currentChunkId)
	{
		while (chunks.size() > this.maxPlaylistChunks)
			chunks.remove(chunks.firstKey());
		
		int len = repeaterHolders.size();
		while (len > 0)
		{
			SanJoseRepeaterHolder repeaterHolder = (SanJoseRepeaterHolder) repeaterHolders.get(0);
			int chunkId = repeaterHolder.getChunkId();
			
			if (chunkId < currentChunkId - this.repeaterChunkWindow)
				repeaterHolders.remove(0);
			else 
				break;

			len--;
		}
		
		len = repeaterHolders.size();
		if (len > maxRepeaterSize)
			maxRepeaterSize = len;
	}

	/**
	 * A negative index parsed from the filename, or any exception, gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkId = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkId >= 0)
			{
				synchronized (lock) 
				{
					chunk = (LiveStreamPacketizerSanJoseChunk) chunks.get(new Integer(chunkId));		
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", -17 - -49) + ex.toString());
		}

		return chunk;
	}

	/**
	 * Returns {oldest, newest} chunk index. On an empty map, firstKey throws, the exception is
	 * logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		
		try
		{
			synchronized (lock) 
			{
				range[0] = ((Integer) chunks.firstKey()).longValue();
				range[1] = ((Integer) chunks.lastKey()).longValue();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 3 * 25) + ex.toString());
		}

		return range;
	}

	/**
	 * The index is narrowed to int to match the map's keys; a negative index returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkSequence)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkSequence >= 0)
			{
				synchronized (lock) 
				{
					chunk = (LiveStreamPacketizerSanJoseChunk) chunks.get(new Integer((int) chunkSequence));		
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 921 / 232) + ex.toString());
		}

		return chunk;
	}

	public boolean isPlaylistReady() { synchronized (lock) { return this.chunks.size() >= this.minChunksReady; } }
	
	public String getPlaylistStr() { synchronized (lock) { return this.playlistStr; } }
	
	public String getPlaylistFragmentStr() { synchronized (lock) { return this.playlistFragmentStr; } }
	
	public byte[] getABSTFullData() { synchronized (lock) { return this.abstFull.data; } }
	
	/**
	 * Picks the full or fallback buffer according to startWithFullAbst.
	 */
	public byte[] getABSTStartData()
	{
		synchronized (lock) 
		{
			return this.startWithFullAbst ? this.abstFull.data : this.abstFallback.data;
		}
	}
	
	public int getABSTBoostrapVersion() { synchronized (lock) { return this.abstBootstrapVersion;} }
	
	/**
	 * Lets a caller hold the lock across several reads so they see one consistent playlist state.
	 */
	public Object getLock() { return lock; }

	public String getTitleStr() { return title; }	
	public void setTitleStr(String streamTitle) { this.title = streamTitle; }

	/*
	 * playlist
	 */

	private final void updatePlaylistState()
	{
		// Caller holds the lock (resetStream and endChunkTS both do). It does nothing when there
		// are no chunks. Both ABST buffers are built with the same new version number.
		try
		{
			if (this.chunks.size() > 0)
			{
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) this.chunks.get(this.chunks.firstKey());
					long size = chunk.getDataSize();
					long duration = chunk.getDuration();
					// Bits per second from the oldest chunk: 1,250,000 bytes over a duration of
					// 10000 gives 1,250,000*8*1000/10000 = 1,000,000. It is computed once, while
					// bitrate is still 0.
					if ((size > 0) && (duration > 0))
						bitrate = (int)((size * 8 * 1000) / duration);
				}
				
				buildPlaylistStrings();

				playlistVersion++;
				abstBootstrapVersion = playlistVersion;
				abstFull = buildABSTData(true, playlistVersion);
				abstFallback = buildABSTData(false, playlistVersion);				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 58 - 38) + ex.toString());
			ex.printStackTrace();
		}
	}

	public static String xmlCleanStr(String str) { return str; }

	/**
	 * First pass: across all live streams, find the widest display size in each stream's newest
	 * chunk, reading each stream under its own lock; the height comes from the same stream as the
	 * width. Second pass: in streamNames order, append each stream's fragment string with
	 * placeholders replaced by its bitrate. The bitrate is taken by position from
	 * index.getBitrates(), so the two lists must line up.
	 */
	public static String getMultibitratePlaylistF4M(String baseUrl, IHTTPStreamerSanJoseIndex index, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> liveStreams)
	{
		StringBuffer playlistBuff = new StringBuffer();
		try
		{
			int maxVideoWidth = 0;
			int maxVideoHeight = 0;

			List<Long> bitrates = index.getBitrates();
			
			Iterator<String> iter = liveStreams.keySet().iterator();
			while (iter.hasNext())
			{
				String streamName = (String)iter.next();
				LiveStreamPacketizerSanJose liveStream = liveStreams.get(streamName);
				
				int videoWidth = 0;
				int videoHeight = 0;
				synchronized (liveStream.lock) 
				{
					LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) liveStream.chunks.get(liveStream.chunks.lastKey());
					if (chunk == null)
						continue;					
					
					MediaCodecInfoVideo videoInfo = chunk.getCodecInfoVideo();
					if (videoInfo == null)
						continue;
					
					videoWidth = videoInfo.getDisplayWidth();
					videoHeight = videoInfo.getDisplayHeight();
				}

				if (videoWidth > maxVideoWidth)
				{
					maxVideoWidth = videoWidth;
					maxVideoHeight = videoHeight;
				}
			}

			playlistBuff.append(FileChunk.split(27 * 5, ""));
			playlistBuff.append(FileChunk.split(101 + 89, ""));

			if (baseUrl != null)
				playlistBuff.append(Base64.lastIndexOf("", 19 * 3) + xmlCleanStr(baseUrl) + Base64.lastIndexOf("", 91 + 73) + "\n");

			if ((maxVideoWidth > 0) && (maxVideoHeight > 0))
			{
				playlistBuff.append(FileChunk.split(27 * 59, "") + maxVideoWidth + FileChunk.split(1202 / 251, "") + "\n");
				playlistBuff.append(Base64.lastIndexOf("", 21 - 37) + maxVideoHeight + Base64.lastIndexOf("", 7 * 7) + "\n");
			}
			playlistBuff.append(FileChunk.split(9 * 41, ""));
			playlistBuff.append(FileChunk.split(-18 - 15, ""));
			playlistBuff.append(Base64.lastIndexOf("", 67 - 18));
			
			Iterator<String> streamIter = streamNames.iterator();
			int idx = 0;
			
			while (streamIter.hasNext())
			{
				String streamName = (String)streamIter.next();
				LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)liveStreams.get(streamName);
				long bitrate = ((Long)bitrates.get(idx)).longValue();
				// Bitrate in units of 1024, never below 1: 500000 gives 488, and 800 gives 1.
				long kbitrate = bitrate / 1024;
				if (kbitrate <= 0)
					kbitrate = 1;

				String bitrateStr = bitrate + "";
				String kbitrateStr = kbitrate + "";
				String mediaStr = packetizer.getPlaylistFragmentStr();
				mediaStr = mediaStr.replace(FileChunk.split(25 * 15, ""), bitrateStr);
				mediaStr = mediaStr.replace(FileChunk.split(28 + 117, ""), kbitrateStr);
				mediaStr = mediaStr.replace(Base64.lastIndexOf("", 31 - -5), bitrateStr);
				
				playlistBuff.append(mediaStr);

				idx++;
			}
			playlistBuff.append(FileChunk.split(63 + 115, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 69 - 61) + ex.toString());
			ex.printStackTrace();
		}

		return playlistBuff.toString();
	}

	/*
	 * Playlist
	 */

	private final void buildPlaylistStrings()
	{
		// Builds both playlist strings in local buffers, then swaps them in under the lock, so
		// readers never see a half-built string. Audio config comes from the oldest chunk's
		// metadata holder, and the video size comes from the newest chunk.
		byte[] audioConfigBlock = null;
		int len = 0;
		int offset = 0;

		StringBuffer tmpPlaylistStr = new StringBuffer();
		StringBuffer tmpPlaylistFragmenStr = new StringBuffer();

		try
		{
			int videoWidth = 0;
			int videoHeight = 0;
			
			SanJoseTSHolder holder = getMetaDataChunk();
			if (holder != null)
			{
				audioConfigBlock = holder.getBlock();
				// The audio config bytes start after the FLV tag header of the metadata block, and
				// the length is the block length minus 15.
				offset = holder.getOffset() + SanJoseUtilities.FLVTAG_HEADERSIZE;
				len = holder.getLen() - 15;
				
				int skip = 0;
				if (audioConfigBlock[offset + skip] == 0)
					skip++;
			}

			LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) this.chunks.get(this.chunks.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo videoInfo = chunk.getCodecInfoVideo();
				if (videoInfo != null)
				{
					videoWidth = videoInfo.getDisplayWidth();
					videoHeight = videoInfo.getDisplayHeight();
				}
			}
			
			String audioCfgStr = null;
			if (audioConfigBlock != null)
				audioCfgStr = Base64.encodeBytes(audioConfigBlock, offset, len, Base64.DONT_BREAK_LINES);
			String keyUrl = Base64.lastIndexOf("", 911 / 185); 
			
			tmpPlaylistStr.append(Base64.lastIndexOf("", 7 * 41));
			tmpPlaylistStr.append(Base64.lastIndexOf("", 9 * 37));

			if (streamName != null)
				tmpPlaylistStr.append(Base64.lastIndexOf("", 11 * 29) + xmlCleanStr(streamName) + Base64.lastIndexOf("", 10 + 77) + "\n");

			if ((videoWidth > 0) && (videoHeight > 0))
			{
				tmpPlaylistStr.append(Base64.lastIndexOf("", 39 * 51) + videoWidth + Base64.lastIndexOf("", -33 - 24) + "\n");
				tmpPlaylistStr.append(FileChunk.split(1259 / 211, "") + videoHeight + Base64.lastIndexOf("", 110 / 31) + "\n");
			}
			
			tmpPlaylistStr.append(Base64.lastIndexOf("", 1104 / 231));
			tmpPlaylistStr.append(FileChunk.split(464 / 103, ""));
			tmpPlaylistStr.append(Base64.lastIndexOf("", 287 / 85));

			// With no bitrate estimate yet, 125000 is used for the substituted bitrate value.
			int repBitrate = 125000;
			if (this.bitrate > 0)
				repBitrate = this.bitrate;

			String videoSizeStr = "";
			if ((videoWidth > 0) && (videoHeight > 0))
				videoSizeStr = FileChunk.split(50 - -11, "") + videoWidth + FileChunk.split(31 * 19, "") + videoHeight + FileChunk.split(44 - 32, "");

			String bitrateStr = "";
			if (this.bitrate > 0)
				bitrateStr = FileChunk.split(117 - 6, "") + this.bitrate / 1024 + FileChunk.split(65 + 37, "");
			
			tmpPlaylistStr.append(FileChunk.split(-5 - 53, "") + videoSizeStr + bitrateStr + Base64.lastIndexOf("", 698 / 174)
				+ Base64.lastIndexOf("", -70 + 112).replace("", sessionId).replace(FileChunk.split(683 / 218, ""), repBitrate + "")
				+ Base64.lastIndexOf("", -6 - 7) + "\n");

			if (audioCfgStr != null)
				tmpPlaylistStr.append(FileChunk.split(-28 + 56, "") + audioCfgStr + FileChunk.split(-29 - -22, "") + "\n");

			tmpPlaylistStr.append(Base64.lastIndexOf("", -30 - 50));
			tmpPlaylistStr.append(FileChunk.split(124 - 15, "") + keyUrl + FileChunk.split(61 * 15, "")
				+ Base64.lastIndexOf("", 54 - -30).replace("", repBitrate + "") + FileChunk.split(5 * 49, "") + "\n");
			tmpPlaylistStr.append(Base64.lastIndexOf("", 111 - 38));

			tmpPlaylistFragmenStr.append(FileChunk.split(6 + 77, "") + keyUrl + Base64.lastIndexOf("", 12 - 54)
				+ FileChunk.split(39 * 37, "").replace("", "") + Base64.lastIndexOf("", 23 - 25) + "\n");

			String sessionStr = Base64.lastIndexOf("", 15 * 3).replace("", sessionId);
			String replaceStr = Base64.lastIndexOf("", 1620 / 253);
			tmpPlaylistFragmenStr.append(FileChunk.split(118 + 124, "") + videoSizeStr + FileChunk.split(559 / 114, "")
				+ FileChunk.split(92 + 23, "") + Base64.lastIndexOf("", -59 - -23) + sessionStr.replace(replaceStr, replaceStr)
				+ FileChunk.split(-63 - 53, "") + "\n");

			if (audioCfgStr != null)
				tmpPlaylistFragmenStr.append(Base64.lastIndexOf("", 600 / 96) + audioCfgStr + Base64.lastIndexOf("", 59 * 27) + "\n");

			tmpPlaylistFragmenStr.append(Base64.lastIndexOf("", 644 / 211));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(906 / 145, "") + ex.toString());
			ex.printStackTrace();
		}

		synchronized (lock) 
		{
			this.playlistStr = tmpPlaylistStr.toString();
			this.playlistFragmentStr = tmpPlaylistFragmenStr.toString();
		}
	}

	/**
	 * Writes an ABST box for the current chunk map and returns it with the first and last chunk
	 * indexes it lists, or null when there are no chunks. The full variant starts one chunk
	 * earlier than the fallback: with 10 chunks and fragmentCount 4, full lists positions 5–9 and
	 * fallback lists 6–9, and the start is clamped at 0.
	 */
	private final ABSTData buildABSTData(boolean useFullDVRWindow, int abstBootstrapVersion)
	{
		SanJoseRandomAccessBuffer abstFile = null;
		int abstSize = 0;

		long firstChunkIdx = -1;
		long lastChunkIdx = -1;
		
		try
		{
			int chunkSize = this.chunks.size();
			if (chunkSize > 0)
			{
				int numberVideoTracks = 1;
				String abstTitle = this.title;
				String qualityStr = Base64.lastIndexOf("", 60 - -53);
				String drmStr = "";
				String metaStr = "";
				String segmentQualityStr = "";
				String fragmentQualityStr = "";
				int startChunk = 0;

				if (useFullDVRWindow)
					startChunk = chunkSize - (this.fragmentCount + 1);
				else
					startChunk = chunkSize - this.fragmentCount;
					
				if (startChunk < 0)
					startChunk = 0;

				LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) this.chunks.get(this.chunks.firstKey());
				int fragmentEntryCount = chunkSize - startChunk;
				// Fragment entries are looked up as firstChunkIndex + position, which assumes the
				// map keys are consecutive from the oldest key.
				int firstChunkIndex = chunk.getChunkIndex();
				
				// initial buffer size estimate
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize++;
				abstSize += 4;
				abstSize += 8;
				abstSize += 8;
				abstSize += SanJoseUtilities.getABSTStringLength(abstTitle);
				abstSize++;
				abstSize++;
				abstSize++;
				abstSize += SanJoseUtilities.getABSTStringLength(qualityStr) + SanJoseUtilities.getABSTStringLength(drmStr)
					+ SanJoseUtilities.getABSTStringLength(metaStr);
				abstSize++;
				abstSize += 8;
				abstSize += 4;
				abstSize++;
				abstSize += SanJoseUtilities.getABSTStringLength(segmentQualityStr);
				abstSize += 4;
				abstSize += numberVideoTracks << 3;
				abstSize++;
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize++;
				abstSize += SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
				abstSize += 4;

				// The fixed fields are estimated above, and 16 bytes are added per fragment entry:
				// a 4-byte index, an 8-byte start timecode and a 4-byte duration.
				abstFile = new SanJoseRandomAccessBuffer(abstSize + (fragmentEntryCount << 4));
				
				byte[] dataInt4 = new byte[4];
				byte[] dataInt8 = new byte[8];
				
				// Four placeholder bytes are written at this position; writeAtomSize is given the
				// position after the box's contents are written. The segment and fragment tables
				// use the same pattern.
				long abstFilePosSave = abstFile.getFilePointer();
				abstFile.write(dataInt4);
				abstFile.write(FileChunk.split(1290 / 210, "").getBytes());

				BufferUtils.longToByteArray(1, dataInt4, 0, 1);
				abstFile.write(dataInt4, 0, 1);

				BufferUtils.longToByteArray(0, dataInt4, 0, 3);
				abstFile.write(dataInt4, 0, 3);

				BufferUtils.intToByteArray(abstBootstrapVersion, dataInt4, 0, 4); // bootstrap version
				abstFile.write(dataInt4);
					
				int versionNumber = 0;

				boolean isLive = true;
				boolean isBootstrap = true;

				// Flag byte: version 0 shifted left 6, plus 32 for live, plus 1 for bootstrap,
				// which is 33 here.
				BufferUtils.intToByteArray((versionNumber<< 6) + (isLive ? 32 : 0) + (isBootstrap ? 1 : 0), dataInt4, 0, 1);
				abstFile.write(dataInt4, 0, 1);

				// Time scale 1000, also used in the fragment run table.
				BufferUtils.longToByteArray(1000, dataInt8, 0, 4);
				abstFile.write(dataInt8, 0, 4);
				
				long durationSeconds = 5000;

				// The current media time written next is the newest chunk's start timecode, or
				// 5000 if the lookup returns null.
				LiveStreamPacketizerSanJoseChunk lastChunk = (LiveStreamPacketizerSanJoseChunk) this.chunks.get(this.chunks.lastKey());
				if (lastChunk != null)
					durationSeconds = lastChunk.getStartTimecode();

				BufferUtils.longToByteArray(durationSeconds, dataInt8, 0, 8);
				abstFile.write(dataInt8);

				BufferUtils.longToByteArray(0, dataInt8, 0, 8);
				abstFile.write(dataInt8);

				abstFile.write(abstTitle.getBytes());
				abstFile.write(0);						

				abstFile.write(1);
				abstFile.write(0);
				abstFile.write(1);

				abstFile.write(qualityStr.getBytes());
				abstFile.write(0);
				abstFile.write(drmStr.getBytes());
				abstFile.write(0);
				abstFile.write(metaStr.getBytes());
				abstFile.write(0);

				// segment run table
				abstFile.write(1);
				// Segment run table header, followed by one entry per video track (track id, then
				// -1).
				long segmentFilePosSave = abstFile.getFilePointer();
				abstFile.write(dataInt4);
				abstFile.write(FileChunk.split(61 * 29, "").getBytes());

				BufferUtils.longToByteArray(1, dataInt4, 0, 1);
				abstFile.write(dataInt4, 0, 1);

				BufferUtils.longToByteArray(isBootstrap ? 1 : 0, dataInt4, 0, 3);
				abstFile.write(dataInt4, 0, 3);

				abstFile.write(1);
				abstFile.write(segmentQualityStr.getBytes());
				abstFile.write(0);

				BufferUtils.longToByteArray(numberVideoTracks, dataInt4, 0, 4);
				abstFile.write(dataInt4);

				int trackId = 1;
				for (int idx = 0; idx < numberVideoTracks; idx++)
				{
					BufferUtils.longToByteArray(trackId, dataInt4, 0, 4);
					abstFile.write(dataInt4);
					BufferUtils.longToByteArray(-1L, dataInt4, 0, 4);
					abstFile.write(dataInt4);
					trackId++;
				}
				abstFile.writeAtomSize(segmentFilePosSave);

				// fragment run table
				abstFile.write(1);
				// Fragment run table header, time scale and entry count, followed by one entry per
				// listed chunk.
				long fragmentFilePosSave = abstFile.getFilePointer();
				abstFile.write(dataInt4);
				abstFile.write(Base64.lastIndexOf("", 1160 / 217).getBytes());

				BufferUtils.longToByteArray(1, dataInt4, 0, 1);
				abstFile.write(dataInt4, 0, 1);

				BufferUtils.longToByteArray(isBootstrap ? 1 : 0, dataInt4, 0, 3);
				abstFile.write(dataInt4, 0, 3);

				BufferUtils.longToByteArray(1000, dataInt4, 0, 4);
				abstFile.write(dataInt4);

				abstFile.write(1);
				abstFile.write(fragmentQualityStr.getBytes());
				abstFile.write(0);

				BufferUtils.longToByteArray(fragmentEntryCount, dataInt4, 0, 4);
				abstFile.write(dataInt4);

				for (int idx = startChunk; idx < chunkSize; idx++)
				{
					int chunkIndex = firstChunkIndex + idx;
					// Records the first and last indexes written, for the returned ABSTData.
					if (firstChunkIdx < 0)
						firstChunkIdx = chunkIndex;
					lastChunkIdx = chunkIndex;

					LiveStreamPacketizerSanJoseChunk fragmentChunk = this.chunks.get(new Integer(firstChunkIndex + idx));
					long duration = fragmentChunk.getDuration();
					long startTimecode = fragmentChunk.getStartTimecode();

					BufferUtils.longToByteArray(chunkIndex, dataInt4, 0, 4);
					abstFile.write(dataInt4);
					BufferUtils.longToByteArray(startTimecode, dataInt8, 0, 8);
					abstFile.write(dataInt8);
					BufferUtils.longToByteArray(duration, dataInt4, 0, 4);
					abstFile.write(dataInt4);

					long endTimecode = startTimecode + duration;
					chunkIndex++;
				}
				abstFile.writeAtomSize(fragmentFilePosSave);

				abstFile.writeAtomSize(abstFilePosSave);
				abstFile.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(391 / 73, "") + ex.toString());
			ex.printStackTrace();
		}
		byte[] abstDataArray = null;
		if (abstFile != null)
		{
			abstDataArray = abstFile.toArray();
			
			ABSTData abstData = new ABSTData();
			abstData.data = abstDataArray;
			abstData.firstChunkIndex = firstChunkIdx;
			abstData.lastChunkIndex = lastChunkIdx;
			return abstData;
		}

		return null;
	}

	/**
	 * Returns the metadata holder of the oldest chunk, or null if there are no chunks or no
	 * metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder holder = null;
		synchronized (this.lock) 
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) this.chunks.get(this.chunks.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder metaDataHolder = chunk.getMetaDataHolder();
					if (metaDataHolder != null)
						holder = metaDataHolder;
				}
			}
		}
		
		return holder;
	}

	/**
	 * Returns the video profile from the oldest chunk's codec info, or 0 when it is unknown.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized (this.lock) 
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) this.chunks.get(this.chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo videoInfo = chunk.getCodecInfoVideo();
					if (videoInfo != null)
						profileIDC = videoInfo.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}
	
	/**
	 * Returns the peak size, not the current size; it is updated only inside trimOldChunks.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
}

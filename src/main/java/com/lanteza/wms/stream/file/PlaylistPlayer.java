/*
 * Plays a Playlist of file-based nodes onto one IMediaStream's output, one pass per call to
 * play(). Each pass opens or reuses an IMediaReader for the current node and applies any pending
 * stream switch. On a start, seek or unpause it sends the matching notification and fills the
 * client buffer; otherwise it writes packets up to a maximum timecode worked out from wall-clock
 * running time, buffer time and client feedback. seekInternal maps a playlist-wide timecode onto a
 * node and positions the reader, leaving flags in the PlaylistCursor for the next pass to act on.
 * Cursor, reader and index state are guarded by locking the stream, and bufferTime by its own
 * lock. Passes that write data record a PlaylistTracker for the client write listener, which later
 * passes use to judge client lag and thin video or audio.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer {
	/**
	 * Seek kinds kept in the cursor. When the cursor asks to start playing, play() switches on
	 * them: NONE starts the node afresh, while SEEK and UNPAUSE reuse the position seekInternal
	 * already computed and only send their own notification.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * The reader belongs to the node at currentIndex. Any code that changes currentIndex closes it
	 * and sets it to null, so the next user opens a reader for the new node.
	 */
	private Playlist playlist = null;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	private int currentIndex = 0;
	/**
	 * Once true, finishNode returns without sending anything. It is cleared by reset() and by
	 * every fresh start in play().
	 */
	private boolean playlistFinished = false;

	/**
	 * Scratch output buffer that ensureBuffer only ever enlarges. headerValues carries packet
	 * type, length and timecode in slots 0 to 2 for StreamUtils.directOutput.
	 */
	private byte[] chunkBuffer = null;
	private int[] headerValues = null;
	/**
	 * bufferTime has its own lock so setBufferTime can update it without waiting for a play pass
	 * that holds the stream lock.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown(). Before each phase, play() checks this flag together with
	 * cursor.isBreakLoop() and abandons the pass if either stops it.
	 */
	private boolean running = true;
	/**
	 * Set from the player's throttled flag in startPlay(). When false, each steady pass sends a
	 * fixed curAheadTime of media instead of the clock-based amount.
	 */
	private boolean limitEnabled = true;
	/**
	 * True while a start, seek or unpause notification has been sent for the current node without
	 * a matching stop. finishNode and the next fresh start use it to decide whether a stop must be
	 * sent.
	 */
	private boolean playStartSent = false;
	private boolean skipSeqCheck = false;
	/**
	 * Lag thresholds in milliseconds, compared against the lag estimate diff in play(). Video
	 * thinning steps up as diff passes videoSwitchThreshold, then filterThresholdHigh, then
	 * filterThresholdMid. filterThresholdLow gates audio filtering.
	 */
	private int videoSwitchThreshold = 1000;
	private int filterThresholdHigh = 2000;
	private int filterThresholdMid = 3000;
	private int filterThresholdLow = 3000;
	/**
	 * Steady passes since the last buffer fill that must run before lag-based filtering may apply.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Configured defaults. The cur values are reset to them at every start, and drop to 1000, 1000
	 * and 500 when the buffer time is zero or less.
	 */
	private int defaultBufferTime = 2000;
	private int defaultAheadTime = 2000;
	private int defaultLeadTime = 1000;
	private int curBufferTime = 0;
	private int curAheadTime = 0;
	private int curLeadTime = 0;
	/**
	 * Upper bound for the initial fill's maximum timecode and for the amount of media sent ahead
	 * on a steady pass.
	 */
	private int maxTimecodeAhead = 8000;
	/**
	 * Source of PlaylistTracker sequence numbers. Each tracker takes the next value, so a higher
	 * sequence means a later pass.
	 */
	private long trackerCounter = 0;
	/**
	 * Holds the sequence of the tracker created at the last start, not a timecode. Lag estimation
	 * waits until the client has acknowledged at least that tracker.
	 */
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker. Each next link points to an older one.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Only used to log when the chosen video filter changes between passes.
	 */
	private int lastVideoFilter = 7;
	private long idleSince = 0;
	/**
	 * A seek or unpause is refused when the count of unacknowledged video trackers exceeds this
	 * value. Zero or less turns the check off.
	 */
	private int maxConcurrentStreams = 4;

	/**
	 * Holds the latest switch request. switchName may overwrite it from another thread, and play()
	 * takes it with getAndSet(null), so each request is consumed once and a newer request replaces
	 * an unconsumed older one.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * A switch request built by switchName. play() uses only name and streamExt to open the
	 * target.
	 */
	class PlaylistSwitch {
		String name = null;
		String playPath = null;
		String streamExt = null;
		String sourceUri = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;

		public PlaylistSwitch(String name, String playPath, String streamExt, String sourceUri, double playStart, double playLen, int playReset) {
			this.name = name;
			this.playPath = playPath;
			this.streamExt = streamExt;
			this.sourceUri = sourceUri;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		public String toString() {
			return Base64.lastIndexOf("", 80 - 22) + name + Base64.lastIndexOf("", 726 / 148);
		}
	}

	/**
	 * Record of one play pass that wrote data: packet count, first and last timecode written,
	 * buffer time sent, and whether the pass began a play. It is linked via next toward older
	 * trackers.
	 */
	class PlaylistTracker {
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean hasVideo = false;
		int trackerBufferTime = 0;
		PlaylistTracker next = null;

		public PlaylistTracker() {
			// As an inner class it increments the enclosing player's counter, so sequences grow
			// per player.
			sequence = ++trackerCounter;
		}
	}

    /**
     * burstCapable is worked out once, on the first pass with a reader, and only when burstEnabled
     * is set. The burst markers are written only while it is true.
     */
    private boolean burstCapable = false;
    private boolean burstEnabled = true;
    
	/**
	 * Treats the client as burst capable when testFlashVersion with an empty version array returns
	 * a non-negative result. A stream with no client is not capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient iclient = stream.getClient();
		if (iclient != null)
		{
			return iclient.testFlashVersion(new int[]{}) >= 0;
		} 
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes before a batch of packets. Write exceptions are
	 * swallowed, so a failed marker does not abort the pass.
	 */
	protected void sendBurstStart(OutputStream outputStream,IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] burstStartData = stream.getBurstStartStop(true);
			try
			{
				outputStream.write(burstStartData);
			} catch (Exception e){}
		}
	}
    
	/**
	 * Closing marker paired with sendBurstStart. Failures are swallowed in the same way.
	 */
	protected void sendBurstEnd(OutputStream outputStream,IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] burstEndData = stream.getBurstStartStop(false);
			try
			{
				outputStream.write(burstEndData);
			} catch (Exception e){}
		}
	}
	
	/**
	 * Makes sure the burst capability check runs only once, on the first pass.
	 */
	private boolean firstPlay = true;
	
	/**
	 * Starts at the first node with the cursor marked as first stream, then reads tuning values
	 * from the stream's properties. The defaults in the field declarations apply when a property
	 * is absent.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream) {
		this.playlist = playlist;
		this.stream = stream;

		headerValues = new int[5];
		bufferLock = new Object();

		synchronized (this.stream) {
			currentIndex = 0;
			playlistFinished = false;
			cursor.setFirstStream(true);
		}

		WMSLogger medialogger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			medialogger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (stream != null) {
			WMSProperties props = stream.getProperties();

			String seeking = props.getPropertyStr(Base64.lastIndexOf("", -54 - -23), null);
			String videotarget = props.getPropertyStr(Base64.lastIndexOf("", -61 - 37), null);

			skipSeqCheck = props.getPropertyBoolean(Base64.lastIndexOf("", 34 - 26), skipSeqCheck);
			videoSwitchThreshold = props.getPropertyInt(FileChunk.split(1025 / 251, ""), videoSwitchThreshold);
			filterThresholdHigh = props.getPropertyInt(FileChunk.split(17 * 49, ""), filterThresholdHigh);
			filterThresholdMid = props.getPropertyInt(FileChunk.split(-17 - 31, ""), filterThresholdMid);
			// filterThresholdLow first takes the mid value as its default, so unless its own
			// property is set, audio filtering begins at the same lag as the strongest video
			// thinning.
			filterThresholdLow = filterThresholdMid;
			filterThresholdLow = props.getPropertyInt(Base64.lastIndexOf("", 7 * 51), filterThresholdLow);
			minSendSeqCount = props.getPropertyInt(Base64.lastIndexOf("", 21 - -31), minSendSeqCount);
			maxConcurrentStreams = props.getPropertyInt(Base64.lastIndexOf("", 739 / 159), maxConcurrentStreams);
			defaultBufferTime = props.getPropertyInt(Base64.lastIndexOf("", 28 + 25), defaultBufferTime);
			defaultAheadTime = props.getPropertyInt(Base64.lastIndexOf("", 1342 / 249), defaultAheadTime);
			defaultLeadTime = props.getPropertyInt(FileChunk.split(1285 / 198, ""), defaultLeadTime);
			maxTimecodeAhead = props.getPropertyInt(FileChunk.split(94 + 3, ""), maxTimecodeAhead);
			burstEnabled = props.getPropertyBoolean(Base64.lastIndexOf("", 1378 / 231), burstEnabled);

			// The current timing values start from the configured defaults. play() resets them
			// again at each start.
			curBufferTime = defaultBufferTime;
			curAheadTime = defaultAheadTime;
			curLeadTime = defaultLeadTime;

			if (medialogger != null) {
				medialogger.debug(FileChunk.split(1050 / 194, "") + skipSeqCheck);
				medialogger.debug(FileChunk.split(61 * 55, "") + videoSwitchThreshold);
				medialogger.debug(FileChunk.split(14 - 58, "") + filterThresholdHigh);
				medialogger.debug(FileChunk.split(39 * 51, "") + filterThresholdMid);
				medialogger.debug(Base64.lastIndexOf("", 5 * 63) + filterThresholdLow);
				medialogger.debug(Base64.lastIndexOf("", 59 * 41) + minSendSeqCount);
				medialogger.debug(Base64.lastIndexOf("", 127 + 123) + maxConcurrentStreams);
				medialogger.debug(FileChunk.split(17 * 33, "") + defaultBufferTime);
				medialogger.debug(FileChunk.split(-58 - 40, "") + defaultAheadTime);
				medialogger.debug(Base64.lastIndexOf("", 5 * 59) + defaultLeadTime);
				medialogger.debug(FileChunk.split(5 + 52, "") + maxTimecodeAhead);
			}

			// Three recognized seeking values set seek target and video target pairs of 1 and 3, 3
			// and 2, or 4 and 1. Any other value is logged as an error and the cursor keeps its
			// own settings.
			if (seeking != null) {
				if (seeking.trim().equalsIgnoreCase(Base64.lastIndexOf("", 9 * 45))) {
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				} else if (seeking.trim().equalsIgnoreCase(Base64.lastIndexOf("", 890 / 164))) {
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				} else if (seeking.trim().equalsIgnoreCase(Base64.lastIndexOf("", 542 / 137))) {
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				} else {
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf("", 124 - 43) + seeking);
				}

				if (medialogger != null)
					medialogger.debug(FileChunk.split(17 * 15, "") + seeking);
			}

			// Applied after the seeking mode, so a valid value here overrides the video target
			// that mode chose. Unrecognized values are logged and ignored.
			if (videotarget != null) {
				if (videotarget.equalsIgnoreCase(Base64.lastIndexOf("", 101 + 6))) {
					cursor.setSeekVideoTarget(3);
				} else if (videotarget.equalsIgnoreCase(FileChunk.split(37 + 7, ""))) {
					cursor.setSeekVideoTarget(1);
				} else if (videotarget.equalsIgnoreCase(FileChunk.split(51 - 34, ""))) {
					cursor.setSeekVideoTarget(2);
				} else {
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.split(23 * 45, "") + videotarget);
				}

				if (medialogger != null)
					medialogger.debug(Base64.lastIndexOf("", 39 - 34) + videotarget);
			}

		}
	}
	
	/**
	 * Only records the request. The switch itself happens inside the next play() pass, at the
	 * current video timecode.
	 */
	public void switchName(String name, String playPath, String streamExt, String sourceUri, double playStart, double playLen, int playReset) {
		pendingSwitch.set(new PlaylistSwitch(name, playPath, streamExt, sourceUri, playStart, playLen, playReset));
	}

	/**
	 * Stashes the node as a global log value around a log call so log field resolution sees it.
	 * Each use pairs with clearLogNode.
	 */
	private final void putLogNode(PlaylistNode node) {

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 59 * 21), node);
	}

	/**
	 * Returns the stashed node, or the node at currentIndex when none is stashed.
	 */
	private final PlaylistNode getLogNode() {
		PlaylistNode node = null;

		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(FileChunk.split(13 * 29, ""));

		if (node == null)
			node = playlist.get(currentIndex);

		return node;
	}

	private final void clearLogNode() {
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(19 * 55, ""));
	}

	/**
	 * Only grows the buffer. For example, after a 4096-byte chunk size, a later size of 128 keeps
	 * the 4096-byte array.
	 */
	private final void ensureBuffer(int chunkSize) {
		boolean change = false;
		if (chunkBuffer == null)
			change = true;
		else if (chunkBuffer.length < chunkSize)
			change = true;

		if (change)
			chunkBuffer = new byte[chunkSize];
	}

	/**
	 * Interrupts any running pass through the cursor and marks the player stopped, so play()
	 * returns at its next check. It also closes the reader.
	 */
	public void shutdown() {
		synchronized (stream) {
			cursor.setInterruptPlay();
			running = false;

			if (reader != null)
				reader.close();

			reader = null;
		}
	}

	/**
	 * With clearData it rewinds to the first node, drops the reader and all tracker history, and
	 * flags a playlist reset notification for the next start. playlistFinished is cleared either
	 * way, so finishNode works again.
	 */
	public void reset(boolean clearData) {
		synchronized (stream) {
			if (clearData) {
				currentIndex = 0;

				if (reader != null)
					reader.close();

				reader = null;

				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTC = -1;
				trackerHead=null;
				lastVideoFilter = 7;
			}

			playlistFinished = false;
		}

	}

	/**
	 * Asks the next play() pass to begin a start and fill the buffer.
	 */
	public void playStart() {
		synchronized (stream) {
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Writes a seek-style response message, then each metadata buffer as a type 18 packet at
	 * tcAdj. It returns the packet count, adds packets to packetStats[4] and buffers to
	 * packetStats[5], and returns 0 when there is no reader or no metadata.
	 */
	public int sendMetadata(OutputStream outputStream, long[] packetStats, AMFObj metaObj, long tcAdj) {
		int count = 0;

		if (reader == null)
			return count;

		List<ByteBuffer> data = reader.getMetadata();
		if (data == null)
			return count;

		int chunkSize = cursor.getWriteControl().getChunkSize();
		ensureBuffer(chunkSize);

		Object lastStatusObj = null;
		Object lastAudioStatusObj = null;
		ResponseFunction srf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		srf.createSeekMessage(FileChunk.split(16 - 4, ""));
		srf.setSrc(stream.getSrc());
		srf.setType(18);
		srf.setTimecode(tcAdj);

		AMFDataObj props = new AMFDataObj();
		props.put(Base64.lastIndexOf("", 21 + 95), new AMFDataItem(Base64.lastIndexOf("", 65 - 28)));
		srf.addBody(props);

		count += srf.write(outputStream, true, chunkSize);

		for (ByteBuffer buffer : data) {
			byte[] buf = buffer.array();
			headerValues[0] = 18;
			headerValues[1] = buf.length;
			headerValues[2] = (int) (tcAdj & 0xFFFFFFFF);

			int packetcount = StreamUtils.directOutput(buf, headerValues, true, stream.getSrc(), outputStream, metaObj, chunkBuffer, chunkSize);

			count += packetcount;
			packetStats[4] += packetcount;
			packetStats[5]++;
		}

		return count;
	}

	/**
	 * Convenience form that lets finishNode advance to the next node.
	 */
	private final int finishNode(OutputStream outputStream, PlaylistNode node) {
		return finishNode(outputStream, node, true);
	}

	/**
	 * Ends the current node and returns the packet count written, or 0 once the playlist is
	 * finished. With canContinue it logs a pending stop, then either moves to the next node or,
	 * past the last node, sends the final status and stop and marks the playlist finished. Without
	 * canContinue it only sends a stop if a start was sent, resets the cursor and leaves the index
	 * unchanged.
	 */
	private final int finishNode(OutputStream outputStream, PlaylistNode node, boolean canContinue) {
		String nodeName = node.getName();

		WMSLogger medialogger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (!medialogger.isDebugEnabled())
			medialogger = null;

		int playcount = 0;
		if (playlistFinished)
			return playcount;

		if (canContinue) {

			// The stop log event is sent once per play, guarded by the stream's flag that play()
			// sets when it logs the matching play event.
			if (stream.isSendPlayStopLogEvent()) {
				putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", -32 - 28), "", 200, nodeName);
				clearLogNode();
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}

			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkSize);

    		currentIndex++;

    		if (currentIndex >= playlist.size())
    		{
    			// Converts the node-local last timecode into a playlist-wide one. For example,
    			// last timecode 5000 with start offset 12000 gives 17000.
    			long playstoptc = cursor.getLastTC() + cursor.getStartTCOffset();
    			
    			boolean oldplaystartsent = playStartSent;
    			playStartSent = false;

    			if (medialogger != null)
    				medialogger.debug(Base64.lastIndexOf("", 109 - 86) + cursor.getLastTC() + FileChunk.split(282 / 60, "") + playstoptc);

    			headerValues[0] = 8;
    			headerValues[1] = 0;
    			headerValues[2] = (int) (playstoptc & 0xFFFFFFFF);

    			// A zero-length audio packet at the stop timecode, so the client's timeline
    			// reaches the stop point before the status messages.
    			playcount += StreamUtils.directOutput((byte[]) null, headerValues, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);

    			if (oldplaystartsent)
    			{
    				playcount += stream.sendPlayStatus(outputStream, playstoptc, 2, 0, 0);

    				if (medialogger != null)
    					medialogger.debug(FileChunk.split(63 - 33, "") + cursor.getLastTC() + Base64.lastIndexOf("", 13 + 3) + playstoptc);

    				playcount += stream.sendPlayStop(outputStream, playstoptc, nodeName);
    			}

    			// Keeps currentIndex on a valid node, so later playlist.get(currentIndex) calls
    			// still return the last node.
    			currentIndex = playlist.size() - 1;

    			playlistFinished = true;
    		}
    		else
    		{
    			long playstoptc = cursor.getLastTC() + cursor.getStartTCOffset();

    			playStartSent = false;

    			if (medialogger != null)
    				medialogger.debug(Base64.lastIndexOf("", 171 / 46) + cursor.getLastTC() + FileChunk.split(56 + 27, "") + playstoptc);

    			headerValues[0] = 8;
    			headerValues[1] = 0;
    			headerValues[2] = (int) (playstoptc & 0xFFFFFFFF);

    			playcount += StreamUtils.directOutput((byte[]) null, headerValues, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
    			
    			playcount += stream.sendPlayStatus(outputStream, playstoptc, 1, 0, 0);

    			// Dropping the reader and flagging a start makes the next play() pass open the
    			// node now at currentIndex and send its play start.
    			if (reader != null)
    				reader.close();

    			reader = null;

    			cursor.reset();
    			cursor.setStartPlaying(true);
    			cursor.setSendAbsAudioTC(true);
    			cursor.setSendAbsVideoTC(true);
    			cursor.setSendAbsBroadcastTC(true);
    		}
		} else {
			long playstoptc = cursor.getLastTC() + cursor.getStartTCOffset();

			boolean oldplaystartsent = playStartSent;
			playStartSent = false;

			if (oldplaystartsent) {
				if (medialogger != null)
					medialogger.debug(FileChunk.split(508 / 96, "") + cursor.getLastTC() + Base64.lastIndexOf("", 51 * 25) + playstoptc);

				playcount += stream.sendPlayStop(outputStream, playstoptc, nodeName);
			}

			cursor.reset();
		}

		return playcount;
	}

	/**
	 * Picks a reader from the factory by lower-cased extension and always initializes it, but
	 * opens it only when asked. It returns null when no reader exists for the extension.
	 */
	private final IMediaReader openNodeReader(PlaylistNode node) {
		return openNodeReader(node, false);
	}

	private final IMediaReader openNodeReader(PlaylistNode node, boolean open) {
		IMediaReader reader = null;

		String streamExt = node.getStreamExt().toLowerCase();
		
		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);

		if (reader != null) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storagePath = appInstance.getStreamStoragePath();

			reader.init(appInstance, stream, node.getStreamExt(), storagePath, node.getName());

			if (open)
				reader.open(storagePath, node.getName());
		}

		return reader;
	}

	/**
	 * Fills in and caches the node's start and stop timecodes when they are not yet valid, using a
	 * temporary reader that is closed each time, not the player's reader. It returns stop minus
	 * start, clamped at 0.
	 */
	private final long getNodeDuration(PlaylistNode node) {
		long nodeDuration = 0;

		IMediaReader reader = null;

		if (!node.isStartTCValid()) {
			long starttc = 0;

			// The start is the rounded playStart, snapped to where a mode-1 seek lands. With no
			// playStart the node starts at 0.
			if (node.getPlayStart() > 0) {
				starttc = Math.round(node.getPlayStart());

				if (reader == null)
					reader = openNodeReader(node, true);

				PlaylistSeekResult seekResult=reader.seek(starttc,1);
				if (seekResult!=null)
					starttc=seekResult.getResultTimecode();

				if (reader != null)
					reader.close();

				reader = null;
			}

			node.setStartTC(starttc);
		}

		if (!node.isStopTCValid()) {
			long stoptc = 0;

			// With a play length the stop is playStart plus playLen, snapped by a mode-4 seek.
			// Otherwise it is the whole file's duration. For example, playStart 2000 and playLen
			// 5000 give stop 7000 and a duration of 5000 when both seeks land exactly.
			if (node.getPlayLen() > 0) {
				long playstart = 0;

				if (node.getPlayStart() > 0)
					playstart = Math.round(node.getPlayStart());

				stoptc = playstart + Math.round(node.getPlayLen());

				if (reader == null)
					reader = openNodeReader(node, true);

				PlaylistSeekResult seekResult=reader.seek(stoptc,4);
				if (seekResult!=null)
					stoptc=seekResult.getResultTimecode();

				if (reader != null)
					reader.close();

				reader = null;
			} else {
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();

				if (reader == null)
					reader = openNodeReader(node, true);

				stoptc = reader.getDuration();

				if (reader != null)
					reader.close();

				reader = null;
			}

			node.setStopTC(stoptc);
		}

		nodeDuration = node.getStopTC() - node.getStartTC();
		if (nodeDuration < 0)
			nodeDuration = 0;

		return nodeDuration;
	}

	/**
	 * Sums the durations of the player's nodes before currentIndex, minus the current node's start
	 * timecode, so adding a node-local timecode yields a playlist-wide one. For example, earlier
	 * durations 10000 and 5000 with a current start of 2000 give 13000, and local 2500 maps to
	 * 15500.
	 */
	public long getNodeOffset(Playlist playlist, int currentIndex) {
		long offset = 0;

		for (int i = 0; i < currentIndex; i++) {
			PlaylistNode node = this.playlist.get(i);
			offset += getNodeDuration(node);
		}

		offset -= this.playlist.get(currentIndex).getStartTC();

		return offset;
	}

	/**
	 * Creates a tracker only when none exists. hasVideo is set only at creation, so a tracker made
	 * at start keeps true.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker info, boolean hasVideo) {
		if (info == null) {
			info = new PlaylistTracker();
			info.hasVideo = hasVideo;
		}

		return info;
	}

	/**
	 * Counts video trackers not yet superseded by the one the client last acknowledged for this
	 * stream's key. The count starts below trackerHead and runs while sequences are at least the
	 * acknowledged one, or covers all of them when none is found. Errors are logged and the count
	 * so far is returned.
	 */
	private final int countActiveTrackers(IMediaStream ms){
		int ret=0;
		try{
			long refSeq = -1;

			if (ms != null) {
				String uri = Base64.lastIndexOf("", 276 / 47) + ms.getSrc();

				Client client = (Client) ms.getClient();
				if (client != null) {
					ClientWriteListener cl = client.getWriteListener();
					if (cl != null) {
						ClientResponseTracker lrt = cl.getLastTracker();
						if (lrt != null) {
							PlaylistTracker lastTracker = (PlaylistTracker) lrt.getInfo(uri);

							if (lastTracker != null)
								refSeq = lastTracker.sequence;
						}
					}
				}
			}

			if (trackerHead != null) {
				PlaylistTracker tracker = trackerHead.next;
				// The walk starts at trackerHead.next, so the newest tracker is never counted.
				while (tracker != null && tracker.sequence >= refSeq) {
					if (tracker.hasVideo)
						ret++;

					tracker = tracker.next;
				}
			}

		}catch(Exception e){
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.split(59 - 40, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Runs one pass and returns the number of packets written. Every break out of playLoop still
	 * reaches the code after it, which calls cursor.leaveReader() and, if anything was written,
	 * records a tracker. Each phase rechecks the break and running flags under the stream lock,
	 * because seeks and shutdown run on other threads.
	 */
	public int play(IMediaStream ms, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj metaObj, long[] packetStats) {
		int playcount = 0;

		if (playlist == null)
			return playcount;

		if (playlist.size() <= 0)
			return playcount;

		WMSLogger medialogger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!medialogger.isDebugEnabled())
			medialogger = null;

		PlaylistReaderWriteResults wrs = null;
		int debugAudioFilter = -1;
		long debugVideoFilter = -1;
		long debugLastTC = -1;
		long debugSendSeqCount = -1;

		int lastAudioPackets = 0;

		synchronized (stream) {
			if (cursor.isBreakLoop() || !running)
				return playcount;

			// enterReader is balanced by leaveReader after playLoop, however the block is left.
			cursor.enterReader();
		}

		Client client = ((Client) ms.getClient());
		// The chunk size is refreshed from the client every pass, because all writes below read it
		// back from the write control.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		PlaylistTracker currentTracker = null;

		ClientWriteListener cl = client.getWriteListener();
		// Key under which trackers for this stream are stored with the client's response trackers.
		// countActiveTrackers builds the same key.
		String uri = Base64.lastIndexOf("", 499 / 152) + ms.getSrc();
		PlaylistNode node = playlist.get(currentIndex);

		// breaking out of this block still releases the reader and records the tracker
		playLoop:
		if (node != null) {
			if (reader == null)
				reader = openNodeReader(node);

			if (reader != null) {

				// If the file cannot be opened, a stream-not-found notice goes out once per node
				// and finishNode moves on. The next pass then tries the following node.
				if (!reader.isOpen()) {
					synchronized (stream) {
						if (cursor.isBreakLoop() || !running)
							break playLoop;

						cursor.reset();

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();

						try {
							reader.open(storagePath, node.getName());
							cursor.setStartPlaying(true);

							if (!reader.isOpen() && !node.isSentStreamNotFound()) {
								playcount += stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf("", 29 * 7) + storagePath + "" + node.getName() + Base64.lastIndexOf("", -40 - -6) + e.toString());
							e.printStackTrace();
						}

						if (!reader.isOpen()) {
							playcount += finishNode(outputStream, node);
							break playLoop;
						}
					}
				}

				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();

				wrs = cursor.getWriteResults();
				
				/**
				 * Check for fastplay in use
				 */
				FastPlaySettings fastPlaySettings = stream.getFastPlaySettings();
				boolean isFastPlay = fastPlaySettings!=null;

				// A playReset greater than 1 tells each reader write call to reset timestamps.
				boolean resetTimestamps = node.getPlayReset() > 1;

				boolean isRTMPStream = stream.getClient().getProtocol()==1;
				
				if (firstPlay)
				{
					if (burstEnabled)
						burstCapable = isBurstCapable(stream);
					firstPlay = false;
				}

				// Consumes any switch request, so it is acted on exactly once, by this pass.
				PlaylistSwitch pendingSwitch = this.pendingSwitch.getAndSet(null);
				if (pendingSwitch != null) {

					IMediaReader tempReader = null;
					
					/**
					 * Open a reader on the switch target
					 */
					PlaylistNode newnode=null;

					newnode = new PlaylistNode();

					newnode.setName(pendingSwitch.name);
					newnode.setStreamExt(pendingSwitch.streamExt);
					tempReader = openNodeReader(newnode, true);

					if (tempReader != null) {

						long lastTC = cursor.getLastTC();
						long lastVideoTC = cursor.getLastVideoTC();

						boolean switchComplete = false;

						/**
						 *  if nothing has been played yet, set the current node to the switch node
						 */
						if (lastTC <= 0) {
							node.setName(pendingSwitch.name);
							node.setStreamExt(pendingSwitch.streamExt);
							
							if (reader != null)
								reader.close();

							reader = tempReader;

							tempReader = null;
							switchComplete = true;
						} else if (lastTC > 0 && lastVideoTC <= 0) {
							switchComplete = true;
						}

						// Otherwise the target is seeked to the last video timecode with mode 2.
						// The old reader writes up to the target's video timecode, then the
						// readers are swapped, the new one is positioned at that video position
						// and a switch notice is sent. Without a video position nothing changes.
						if (!switchComplete) {
							if (medialogger != null)
								medialogger.debug(Base64.lastIndexOf("", 15 * 3) + lastVideoTC);

							PlaylistSeekResult seekResult = tempReader.seek(lastVideoTC, 2);

							if (seekResult != null) {
								IMediaReaderStreamPosition vsp = seekResult.getVideoStreamPos();

								if (vsp != null) {
									long seekTC = seekResult.getResultVideoTimecode();

									if (medialogger != null)
										medialogger.debug(Base64.lastIndexOf("", 61 + 83) + lastVideoTC + "" + seekTC);

									writeControl.setMaxTC(seekTC);

									playcount += this.reader.writePackets(ms, outputStream, audioObj, videoObj, metaObj, cursor, writeControl, wrs, packetStats, fastPlaySettings,resetTimestamps);

									cursor.incSendSeqCount();

									if (writeControl.getVideoFilter() != 7)
										cursor.setWaitForKeyFrame(true);

									if (cursor.isDelayedFillBuffer())
										cursor.setDelayedFillBuffer(false);

									if (medialogger != null)
										medialogger.debug(FileChunk.split(-33 - 23, ""));

									node.setName(pendingSwitch.name);
									node.setStreamExt(pendingSwitch.streamExt);

									if (reader != null)
										this.reader.close();

									reader = tempReader;
									tempReader = null;

									this.reader.setStreamPosition(vsp);

									stream.sendVODPlaySwitch(outputStream, pendingSwitch.name, seekTC);

									// Clears the cursor's sample description state so the new
									// reader's descriptions are tracked afresh.
									cursor.resetSampleDesc();
								}
							}
						}

						// The temporary reader is closed whenever it was not adopted as the
						// player's reader.
						if (tempReader != null)
							tempReader.close();
					}
				}

				boolean fillbuffer = false;
				boolean playlength0 = false;

				IMediaReaderStreamPosition seekVideoStreamPos=null;
				
				// Start phase. It sends the notification for the pending seek kind, resets the
				// cursor's timing to the start timecode and sets the write limits for the initial
				// buffer fill.
				if (cursor.isStartPlaying()) {
					synchronized (stream) {
						if (cursor.isBreakLoop() || !running)
							break playLoop;

						cursor.setFastPlaySettings(fastPlaySettings);
						
						if (cursor.isPlaylistReset()) {
							playcount += stream.sendPlayReset(outputStream, node.getName());
							cursor.setPlaylistReset(false);
						} 

						long seek = 0;
						long seekRequested=-1;
						int seekType = cursor.getSeekType();
						
						switch (seekType) {
							case SEEKTYPE_NONE: {
								// A fresh start positions the reader only when there is a
								// playStart or the node duration is 0. Otherwise seek stays 0 and
								// the reader keeps its position.
								if (node.getPlayStart() > 0 || node.getDuration() == 0) {
									seek = Math.round(node.getPlayStart());
									long startTS = System.currentTimeMillis();
									PlaylistSeekResult seekResult=reader.seek(seek, 1);
									long endTS = System.currentTimeMillis();
									if (seekResult!=null){
										switch (cursor.getSeekTarget()){
											// Targets 3 and 4 position at the overall seek result
											// and keep the video position for a generated
											// keyframe. Target 1 positions at the video keyframe
											// when valid, and keeps its position for a generated
											// keyframe only when playLen is 0.
											case 3:
												seekVideoStreamPos=seekResult.getVideoStreamPos();
												seek=seekResult.getResultTimecode();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												seekVideoStreamPos=seekResult.getVideoStreamPos();
												seek=seekResult.getResultTimecode();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 1:
												IMediaReaderStreamPosition vsp=seekResult.getVideoStreamPos();
												if (vsp==null || !vsp.isValid()){
													seek=seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												else{
													seek=seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												seekVideoStreamPos=null;
												if (node.getPlayLen() == 0)
													seekVideoStreamPos=vsp;
												break;
										}
									}
									else{
										// With no seek result the reader rewinds and playback
										// starts at 0.
										seek=0;
										reader.rewind();
									}

									if (medialogger != null)
										medialogger.debug(Base64.lastIndexOf("", 9 + 15) + (endTS - startTS) + FileChunk.split(568 / 159, "") + seek);

									cursor.setSeekReqLocation(seek);
									cursor.setSeekResLocation(seek);
								}

								// Keeps the playlist-wide timecode from going negative. For
								// example, with a start offset of -2000 and seek 1000, seek
								// becomes 2000.
								if ((seek + cursor.getStartTCOffset()) < 0)
									seek = -cursor.getStartTCOffset();

								cursor.setFillBuffer(true);
								node.setStartTC(seek);

								cursor.setEndTC(-1);

								// A positive play length fixes the end timecode from a mode-4
								// seek. A zero play length marks the node for the single-fill path
								// that finishes the playlist right after the start phase.
								if (node.getPlayLen() > 0) {
									long playstart = 0;
									if (node.getPlayStart() > 0)
										playstart = Math.round(node.getPlayStart());

									long stop = playstart + Math.round(node.getPlayLen());

									PlaylistSeekResult seekResult=reader.seek(stop,4);
									if (seekResult!=null)
										stop=seekResult.getResultTimecode();
									
									cursor.setEndTC(stop);
									node.setStopTC(stop);
								} else if (node.getPlayLen() == 0)
									playlength0 = true;

								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);

								// The offset is computed after node.setStartTC(seek), because
								// getNodeOffset subtracts the current node's start timecode.
								cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
								
								if (fastPlaySettings!=null){
									fastPlaySettings.setStartTC(seek);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								// A previous node whose start was never stopped gets its stop
								// notice and stop log event before the new start is sent.
								if (playStartSent) {
									PlaylistNode lastNode = cursor.getNode();

									if (lastNode != null) {
										playcount += stream.sendPlayStop(outputStream, -1, lastNode.getName());

										putLogNode(lastNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, Base64.lastIndexOf("", 99 + 3), "", 200, lastNode.getName());
										clearLogNode();
										ms.notifyActionStop();
									}

									playStartSent = false;
								}

								long seektc = seek + cursor.getStartTCOffset();
								{
									playcount += stream.sendPlayStart(outputStream, node.getName(), !cursor.isFirstStream(), seektc, cursor.getSeekTypes());
									playStartSent = true;
								}
								
								break;
							}
								
							// seekInternal already positioned the reader and computed the end
							// timecode, so a seek only needs its notification here.
							case SEEKTYPE_SEEK: {
								seek = cursor.getSeekResLocation();
								seekVideoStreamPos=cursor.getSeekVideoStreamPos();
								
								if (seek < 0)
									seek = 0;

								if ((seek + cursor.getStartTCOffset()) < 0)
									seek = -cursor.getStartTCOffset();

								long seektc = seek + cursor.getStartTCOffset();
								
								if (fastPlaySettings!=null){
									fastPlaySettings.setStartTC(seek);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								playcount += stream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), seektc, node.getName(), cursor.getSeekTypes());
								playStartSent = true;
								
								break;
							}
								
							case SEEKTYPE_UNPAUSE: {
								seek = cursor.getSeekResLocation();
								seekVideoStreamPos=cursor.getSeekVideoStreamPos();
								
								if (seek < 0)
									seek = 0;

								if ((seek + cursor.getStartTCOffset()) < 0)
									seek = -cursor.getStartTCOffset();

								long unpausetc = seek + cursor.getStartTCOffset();

								if (fastPlaySettings!=null){
									fastPlaySettings.setStartTC(seek);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								playcount += stream.sendUnpauseNotify(outputStream, unpausetc, node.getName(), cursor.getSeekTypes());
								playStartSent = true;
								
								break;
							}
						}
						


						List<Integer> seekTypes = cursor.getSeekTypes();
						// The play action and play log event fire only for a fresh start, not for
						// a pure seek or unpause.
						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE)) {
							ms.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());

							ms.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(33 * 29, ""), new Long(seek));
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, FileChunk.split(26 - 49, ""), "", 200, node.getName());
							clearLogNode();
						}

						if (!client.isConnected())
							break playLoop;

						curBufferTime = defaultBufferTime;
						curAheadTime = defaultAheadTime;
						curLeadTime = defaultLeadTime;

						// With no client buffer time, smaller lead values are used so less media
						// is pushed ahead.
						if (getBufferTime() <= 0) {
							curBufferTime = 1000;
							curAheadTime = 1000;
							curLeadTime = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf("", 84 + 56));
						}

						cursor.setLastAudioWasZero(false);
						cursor.resetPacketCounts();
						cursor.setNode(node);
						cursor.setLastAudioTC(seek);
						cursor.setLastVideoTC(seek);
						cursor.setLastBroadcastTC(seek);
						cursor.setLastVideoFastTC(seek);
						cursor.setLastTC(seek);
						cursor.setStartTC(seek);
						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);

						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);

						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);

						playlistFinished = false;

						// The tracker for this pass is made now with hasVideo true. lastTrackerTC
						// stores its sequence so steady passes can tell when the client has
						// acknowledged data from this start.
						currentTracker = getOrCreateTracker(currentTracker, true);
						lastTrackerTC = currentTracker.sequence;

						reader.startPlayback();

						/**
						 * Write first audio packet
						 */
						if (cursor.isSendAbsAudioTC()) {
							if (!isFastPlay && stream.isReceiveAudio()) {
					    		int chunkSize = cursor.getWriteControl().getChunkSize();
					    		ensureBuffer(chunkSize);

					    		headerValues[0] = 8;
								headerValues[1] = 0;
								headerValues[2] = (int) (seek & 0xFFFFFFFF);
								headerValues[2] += cursor.getStartTCOffset();
								
								if (headerValues[2] < 0) {
									headerValues[2] = 0;
								}
								
								int count = StreamUtils.directOutput((byte[]) null, headerValues, true, ms.getSrc(), outputStream, audioObj, chunkBuffer, chunkSize);
								playcount += count;
								wrs.incAudioPackets();
							}

							cursor.setLastAudioTC(seek);
							cursor.setSendAbsAudioTC(false);
						}
						
						/**
						 * Write metadata
						 */
						if (!isFastPlay) {
							long metaTC = seek + cursor.getStartTCOffset();
							if (metaTC < 0)
								metaTC = 0;
							playcount += sendMetadata(outputStream, packetStats, metaObj, metaTC);
						}
						
						/**
						 * Fill buffer with data
						 */
						int cbuffertime = 0;
						// The requested buffer time is capped by the client's maximum when that
						// maximum is positive, and saved as the last sent buffer time.
						synchronized (bufferLock) {
							cbuffertime = getBufferTime();
							int maxOutgoingBufferTime=client.getMaximumSetBufferTime();
							if (maxOutgoingBufferTime>0 && cbuffertime>maxOutgoingBufferTime){
								cbuffertime = maxOutgoingBufferTime;
							}
							cursor.setLastSendBufferTime(cbuffertime);
						}

						// The fill sends unfiltered video and audio up to the start plus the
						// larger of the two buffer times, capped at endTC minus 1 and at
						// maxTimecodeAhead. For example, seek 0 with buffer times 3000 and 2000
						// gives 3000, or 2499 when endTC is 2500.
						if (cursor.isFillBuffer()) {
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							
							if (stream.isPlaying() && playlength0==false){
								long deltaMaxTC = seek + Math.max(cbuffertime, curBufferTime);
								
								if (cursor.getEndTC() >= 0 && deltaMaxTC > cursor.getEndTC()) {
									deltaMaxTC = cursor.getEndTC();
									if (deltaMaxTC > 0)
										deltaMaxTC--;
								}

								if (deltaMaxTC > maxTimecodeAhead) {
									deltaMaxTC = maxTimecodeAhead;
								}

								writeControl.setMaxTC(deltaMaxTC);
							}
							else{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek while playing defers the fill: nothing is written now, the
							// delayed-fill flag keeps the send sequence count at zero, and the
							// client is asked to go idle immediately.
							if (seekType==SEEKTYPE_SEEK && stream.isPlaying()){
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								cursor.setDelayedFillBuffer(true);
								((Client) stream.getClient()).setImmediateIdle(true);
							}
						}
						
						fillbuffer = cursor.isFillBuffer();
					}
				}

				boolean burstStarted = false;
				// A fill with a video position first writes a keyframe generated from it, with
				// maxTC 0, then restores the reader position and limit for the normal writes.
				if (fillbuffer) {
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());

					debugAudioFilter = writeControl.getVideoFilter();
					debugLastTC = 0;
					debugSendSeqCount = cursor.getSendSeqCount();
					long maxTC = writeControl.getMaxTC();

					IMediaReaderStreamPosition streamPos = reader.getStreamPosition();

					boolean keyframesent = false;
					if (seekVideoStreamPos!=null && seekVideoStreamPos.isValid()) {
					
						if (burstStarted==false){
							sendBurstStart(outputStream, ms);
							burstStarted=true;
						}
						
						reader.setStreamPosition(seekVideoStreamPos);
						writeControl.setMaxTC(0);
						
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(streamPos);
						playcount += reader.writeGeneratedKeyFrame(ms, outputStream, audioObj, videoObj, metaObj, cursor, writeControl, wrs, packetStats, fastPlaySettings, resetTimestamps);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);

						reader.setStreamPosition(streamPos);
						writeControl.setMaxTC(maxTC);

						// Later writes wait for a real keyframe except under seek target 4.
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						
						keyframesent = true;
					}
					
					// Packets are written unless a generated keyframe was the whole fill (maxTC
					// 0). For a zero-length node a zero-length video packet closes the fill.
					if (!keyframesent || (keyframesent && maxTC > 0)) {
						
						if (burstStarted==false){
							sendBurstStart(outputStream, ms);
							burstStarted=true;
						}
						
						playcount += reader.writePackets(ms, outputStream, audioObj, videoObj, metaObj, cursor, writeControl, wrs, packetStats, fastPlaySettings, resetTimestamps);

						writeControl.setSkipAudio(false);
					}
					else if (keyframesent && playlength0==true){
						if (burstStarted==false){
							sendBurstStart(outputStream, ms);
							burstStarted=true;
						}
						playcount += reader.sendZeroLengthPacket(9, 0, false, ms, outputStream, videoObj, cursor, writeControl, wrs, packetStats, false);
					}

					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();
				}

				boolean audiowritten = false;
				if (cursor.isStartPlaying()) {
					synchronized (stream) {
						if (cursor.isBreakLoop() || !running)
							break playLoop;

						// True when the fill's only audio packet was the initial zero-length one,
						// meaning no real audio was written.
						audiowritten = fillbuffer && wrs.getAudioPackets() == 1;

						// Paused or zero-length fills get trailing zero-length audio and video
						// packets. A paused stream also gets control bytes.
						if (audiowritten && (!stream.isPlaying() || playlength0 == true)) {
                    		int chunkSize = cursor.getWriteControl().getChunkSize();
                    		ensureBuffer(chunkSize);

							if (!isFastPlay && stream.isReceiveAudio()) {
								headerValues[0] = 8;
								headerValues[1] = 0;
								headerValues[2] = (int) (0 & 0xFFFFFFFF);
								int count = StreamUtils.directOutput((byte[]) null, headerValues, false, ms.getSrc(), outputStream, audioObj, chunkBuffer, chunkSize);
								playcount += count;
							}

							if (wrs.getVideoPackets() > 0 && stream.isReceiveVideo())											
								playcount += reader.sendZeroLengthPacket(9, 0, false, ms, outputStream, videoObj, cursor, writeControl, wrs, packetStats, false);

							if (!stream.isPlaying())
								playcount += ms.sendControlBytes(0x01, outputStream);
						}

						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
						// A zero-length node ends the whole playlist here, sending status and stop
						// directly instead of going through finishNode.
						if (playlength0 == true) {
							boolean oldplaystartsent = playStartSent;
							playStartSent = false;

							long playstoptc = cursor.getLastTC() + cursor.getStartTCOffset();

							if (ms.isSendPlayStopLogEvent()) {
								putLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, Base64.lastIndexOf("", 1007 / 189), "", 200, node.getName());
								clearLogNode();
								ms.setSendPlayStopLogEvent(false);
								ms.notifyActionStop();
							}

							if (oldplaystartsent) {
								playcount += stream.sendPlayStatus(outputStream, playstoptc, 2, 0, 0);
								playcount += stream.sendPlayStop(outputStream, playstoptc, node.getName());
							}

							cursor.reset();

							playlistFinished = true;
						} else if (wrs.isHitEnd())
							playcount += finishNode(outputStream, node);
					}
				}

				// Steady pass, run only when no fill happened and the playlist is not finished.
				if (fillbuffer) {
					if (burstStarted)
						sendBurstEnd(outputStream, ms);
				} else if (!playlistFinished) {
					long aheadSentTC;
					
					synchronized (stream) {
						if (cursor.isBreakLoop() || !running)
							break playLoop;

						if (!stream.isPlaying())
							break playLoop;

						int currentBufferTime = 0;
						int tmpCbuffertime = 0;

						// After this block, currentBufferTime holds the previously sent buffer
						// time and tmpCbuffertime the current capped one. A growth, or a deferred
						// fill, resets the send sequence count so filtering waits minSendSeqCount
						// passes again.
						synchronized (bufferLock) {
							currentBufferTime = getBufferTime();
							tmpCbuffertime = currentBufferTime;
							
							int maxOutgoingBufferTime=client.getMaximumSetBufferTime();
							if (maxOutgoingBufferTime>0 && tmpCbuffertime>maxOutgoingBufferTime){
								tmpCbuffertime = maxOutgoingBufferTime;
							}
							
							currentBufferTime = cursor.getLastSendBufferTime();

							cursor.setLastSendBufferTime(tmpCbuffertime);
						}

						long currentTimecode = System.currentTimeMillis();
						long baseTC = Math.max(curBufferTime, tmpCbuffertime);

						if (cursor.isDelayedFillBuffer() || (tmpCbuffertime > currentBufferTime))
							cursor.setSendSeqCount(0);

						// How much more media to send: wall time since the real start, minus media
						// time sent since the start timecode, plus the buffer lead. For example,
						// 10000 ms running, 9000 ms sent and a 2000 ms lead give 3000.
						long streamRunningTime = currentTimecode - cursor.getRealStartTime();
						long lastTCAdj = cursor.getLastTCAdj() - cursor.getStartTC();
						aheadSentTC = streamRunningTime - lastTCAdj + baseTC;

						long diff = 0;
						int trackerBufferTime = 0;
						int videoFilter = 7;
						boolean audioFilter = false;
						boolean hasVideoTracker = false;

						ClientResponseTracker crt = cl.getLastTracker();

						if (crt != null) {
							// Lag feedback comes from the tracker attached to the response the
							// client last acknowledged, found under this stream's key.
							PlaylistTracker lastTracker = (PlaylistTracker) crt.getInfo(uri);

							if (lastTracker != null) {
								trackerBufferTime = trackerHead.trackerBufferTime;
								PlaylistTracker current = trackerHead.next;
								PlaylistTracker validTracker = null;
								int videotrackers = 0;

								// If the acknowledged tracker is older than the start tracker, the
								// start tracker is used in its place when it is still in the list.
								boolean cantProceed = lastTracker.sequence < lastTrackerTC;
								while (current != null) {
									if (current.trackerBufferTime > trackerBufferTime)
										trackerBufferTime = current.trackerBufferTime;

									// Cuts the list after the first tracker older than the
									// acknowledged one, so older history is dropped while buffer
									// times and video trackers are gathered.
									if (current.sequence < lastTracker.sequence) {
										current.next = null;
										break;
									}
									if (cantProceed && current.sequence == lastTrackerTC)
										validTracker = current;

									if (current.hasVideo)
										videotrackers++;

									current = current.next;
								}

								if (validTracker != null)
									lastTracker = validTracker;

								// Interpolates the client's position within the acknowledged
								// tracker by bytes sent. For example, first 1000, last 3000 and
								// 500 of 1000 bytes give 2000. diff is the newest written timecode
								// minus that, minus buffer and ahead times: 9000 - 2000 - 2000 -
								// 2000 = 3000.
								if (lastTracker.sequence >= lastTrackerTC) {
									long bytesWritten = crt.getSent();
									long totalBytes = crt.getSize();
									long clientTC = ((lastTracker.lastTC - lastTracker.firstTC) * bytesWritten / totalBytes) + lastTracker.firstTC;
									diff = trackerHead.lastTC - clientTC - trackerBufferTime - curAheadTime;

									// Two or more pending video trackers, or lag beyond both low
									// and mid thresholds, make this pass write nothing.
									if (videotrackers >= 2 || diff > Math.max(filterThresholdLow, filterThresholdMid))
										hasVideoTracker = true;

									// With the default thresholds, diff 3000 is not above 3000 but
									// is above 2000, so the video filter becomes 1 and audio stays
									// unfiltered.
									if (cursor.getSendSeqCount() > 1) {
										if (diff > filterThresholdLow)
											audioFilter = true;

										if (diff > filterThresholdMid)
											videoFilter = 0;
										else if (diff > filterThresholdHigh)
											videoFilter = 1;
										else if (diff > videoSwitchThreshold)
											videoFilter = 3;
									}

								}
							}
						}

						if (lastVideoFilter != videoFilter)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.lastIndexOf("", 14 + 39) + uri + FileChunk.split(49 * 5, "") + lastVideoFilter + "" + videoFilter + FileChunk.split(43 * 5, "") + diff + Base64.lastIndexOf("", 426 / 128) + trackerBufferTime);

						// No filtering during fast play, when the sequence check is skipped, or
						// before minSendSeqCount passes since the fill.
						if (isFastPlay || (skipSeqCheck==true || cursor.getSendSeqCount() < minSendSeqCount)) {
							videoFilter=7;
							audioFilter=false;
						}
						
						int fps = stream.getReceiveVideoFPS();
						// A negative requested frame rate forces thinning: -2 lowers 7 to 3, and
						// -3 lowers 7 or 3 to 1 and waits for a keyframe.
						if (fps < -1) {
							if (fps == -2 && videoFilter == 7) {
								videoFilter = 3;
							} else if (fps == -3 && (videoFilter == 7 || videoFilter == 3)) {
								videoFilter = 1;
								cursor.setWaitForKeyFrame(true);
							}
						}

						writeControl.setVideoFilter(videoFilter);
						writeControl.setAudioFilter(audioFilter);

						lastVideoFilter = videoFilter;

						debugAudioFilter = writeControl.getVideoFilter();
						debugLastTC = aheadSentTC - baseTC;
						debugSendSeqCount = cursor.getSendSeqCount();
						debugVideoFilter = aheadSentTC;

						if (cursor.isBreakLoop() || !running) {
							break playLoop;
						}

						if (limitEnabled) {
							// Too far behind the lead time means this pass writes nothing. The
							// ahead amount is then floored at curAheadTime and capped at
							// maxTimecodeAhead.
							if (aheadSentTC < -curLeadTime)
								break playLoop;

							if (aheadSentTC < curAheadTime)
								aheadSentTC = curAheadTime;

							// Rebases the running clock so the next pass's ahead amount counts
							// only the wall time elapsed from now, then skips writing.
							if (hasVideoTracker) {
								cursor.setRealStartTime(currentTimecode - lastTCAdj + baseTC);
								break playLoop;
							}

							if (aheadSentTC > maxTimecodeAhead)
								aheadSentTC = maxTimecodeAhead;
						}
						else{
							aheadSentTC = curAheadTime;
						}
					}

					// The write limit is the last adjusted timecode plus the ahead amount.
					// Reaching the end timecode caps it at endTC minus 1 and marks the node as
					// ended.
					long newTC = cursor.getLastTCAdj() + aheadSentTC;
					
					boolean hitEnd = false;
					if (cursor.getEndTC() >= 0 && newTC > cursor.getEndTC()) {
						hitEnd = true;

						newTC = cursor.getEndTC();
						if (newTC > 0)
							newTC--;
					}

					writeControl.setMaxTC(newTC);
					
					/**
					 * Write the packets for real
					 */
					
					if (burstStarted==false){
						sendBurstStart(outputStream, ms);
						burstStarted=true;
					}
					
					long packetcount = reader.writePackets(ms, outputStream, audioObj, videoObj, metaObj, cursor, writeControl, wrs, packetStats, fastPlaySettings, resetTimestamps);

					sendBurstEnd(outputStream, ms);

					playcount += packetcount;

					cursor.incSendSeqCount();

					// After any thinned write, later writes wait for a keyframe so video resumes
					// cleanly.
					if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);

					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);

					synchronized (stream) {
						if (!cursor.isBreakLoop() && running) {
							if (hitEnd)
								wrs.setHitEnd(true);

							// The stop timecode falls back to the last written timecode when it
							// was never known, before finishNode moves on.
							if (wrs.isHitEnd()) {
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									node.setStopTC(cursor.getLastTC());

								playcount += finishNode(outputStream, node);
							}
						}
					}
				}
			}
		}

		synchronized (stream) {
			cursor.leaveReader();
		}

		if (playcount > 0 && medialogger != null) {
			String temp = "" + Base64.lastIndexOf("", 472 / 68) + debugAudioFilter;
			temp += FileChunk.split(36 + 31, "") + debugVideoFilter;
			temp += Base64.lastIndexOf("", 40 - 23) + debugLastTC + "" + videoSwitchThreshold + "";
			temp += filterThresholdHigh + "" + filterThresholdMid + "" + filterThresholdLow + "";
			temp += FileChunk.split(35 * 15, "") + debugSendSeqCount + "" + minSendSeqCount + "";

			medialogger.debug(FileChunk.split(-33 + 41, "") + playcount + Base64.lastIndexOf("", 156 / 49) + cursor.getLastTC() + FileChunk.split(-51 - 62, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			medialogger.debug(temp);
		}

		// Only passes that wrote something record a tracker. It goes at the list head and is
		// handed to the client's pending response tracker under this stream's key, to be
		// acknowledged later.
		if (wrs != null && playcount > 0) {
			PlaylistTracker tracker = getOrCreateTracker(currentTracker, false);
			tracker.packetCount = playcount;
			tracker.firstTC = wrs.getFirstTC();
			tracker.lastTC = wrs.getLastTC();
			tracker.trackerBufferTime = cursor.getLastSendBufferTime();

			tracker.next = trackerHead;
			trackerHead = tracker;
			cl.getPendingTracker().putInfo(uri, tracker);
		}

		return playcount;
	}

	/**
	 * Maps a playlist-wide timecode to a node and node-local position, positions the reader and
	 * sets cursor flags for the next pass. Seek and unpause are refused when too many video
	 * trackers are outstanding.
	 */
	private final void seekInternal(long seek, int seekType) {
		if (this.playlist == null)
			return;

		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = this.playlist.get(currentIndex);
		long seektc = seek;

		if (node != null) {
			synchronized (stream) {
				
				if (seekType==SEEKTYPE_SEEK || seekType==SEEKTYPE_UNPAUSE){
					if (maxConcurrentStreams>0){
						int ac = countActiveTrackers(stream);
						if (ac > maxConcurrentStreams) {
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 121 - 101) + ac + "" + maxConcurrentStreams + "", stream, FileChunk.split(54 - -12, ""), "", 500, node.getName());
							return;
						}
					}
				}

				int playlistSize = playlist.size();
				// Walks the node durations. For example, with durations 5000, 4000 and 6000 and
				// seek 7000, node 1 is chosen with local 2000. Any seek beyond the total falls on
				// the last node.
				if (playlistSize > 1) {
    				long offset = 0;

    				int index = -1;
    				for (int i = 0; i < playlistSize; i++) {
    					node = playlist.get(i);
    					
    					long duration = getNodeDuration(node);
    					
    					// A seek exactly at a node's end, offset plus duration, lands on that node
    					// rather than the next.
    					if (seek <= (offset + duration) || i == (playlistSize - 1)) {
    						seektc = seek - offset;
    						index = i;

    						break;
    					}

    					offset += duration;
    				}

    				if (currentIndex != index) {
    					if (reader != null)
    						reader.close();

    					reader = null;

    					currentIndex = index;

    					node = playlist.get(currentIndex);
    				}
				}
				
				if (reader == null)
					reader = openNodeReader(node);

				if (reader != null) {
					
					if (!reader.isOpen()) {
						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try {
							reader.open(storagePath, node.getName());
							cursor.setStartPlaying(true);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf("", 67 - 29) + storagePath + "" + node.getName() + FileChunk.split(320 / 98, "") + e.toString());
						}
					}

					if (reader.isOpen()) {
						
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						if (!node.isStartTCValid()) {
							getNodeDuration(node);
						}

						// The node-local offset is made a file timecode by adding the node's start
						// timecode, cached by getNodeDuration.
						seek = seektc + node.getStartTC();
						seektc=seek;
						
						IMediaReaderStreamPosition videoReaderStreamPosition=null;
						
						long stime = System.currentTimeMillis();
						
						PlaylistSeekResult seekResult=null;
						int videoPos = cursor.getSeekVideoTarget();

						// Unpausing under seek target 1 always asks the reader for video target 1.
						if (cursor.getSeekTarget()==1 && seekType==SEEKTYPE_UNPAUSE)
							videoPos=1;

						seekResult=reader.seek(seek,videoPos);
						long etime = System.currentTimeMillis();

						if (seekResult!=null){
							switch (cursor.getSeekTarget()){
								case 3:
									seektc=seekResult.getResultTimecode();
									videoReaderStreamPosition=seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;
								case 4:
									seektc=seekResult.getResultTimecode();
									videoReaderStreamPosition=seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;
								case 1:
									IMediaReaderStreamPosition vsp=seekResult.getVideoStreamPos();
									if (vsp==null || !vsp.isValid()){
										seektc=seekResult.getResultTimecode();
										reader.setStreamPosition(seekResult.getStreamPos());
										videoReaderStreamPosition=null;
									}
									else{
										seektc=seekResult.getResultVideoTimecode();
										reader.setStreamPosition(seekResult.getVideoStreamPos());
										videoReaderStreamPosition=seekResult.getVideoStreamPos();
									}
									break;
							}
						}
						else{
							seektc=0;
							reader.rewind();
						}

						/**
						 * Set up cursor
						 */
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seek);
						cursor.setSeekResLocation(seektc);
						cursor.setSeekVideoStreamPos(videoReaderStreamPosition);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);

						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);

						/**
						 * Setup stop timecode
						 */
						long stop = -1;

						// A stop timecode already known for the node is reused. Otherwise it is
						// computed from playStart and playLen, snapped by a mode-4 seek, and
						// cached. Without a play length the end stays -1.
						if (node.getPlayLen() > 0) {
							if (node.getStopTC() == -1) {
								long playstart = 0;

								if (node.getPlayStart() > 0)
									playstart = Math.round(node.getPlayStart());

								stop = playstart + Math.round(node.getPlayLen());

								seekResult=reader.seek(stop,4);
								if (seekResult!=null)
									stop=seekResult.getResultTimecode();
								
								node.setStopTC(stop);
							} else
								stop = node.getStopTC();
						}

						cursor.setEndTC(stop);
						cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));

						cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 43 * 39), new Long(seektc));
						
						if (seekType==SEEKTYPE_UNPAUSE){
							stream.setSendPlayStopLogEvent(true);
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(41 + 115, ""), "", 200, node.getName());
							clearLogNode();
						}
						else{
    						putLogNode(node);
    						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 60 + 45), "", 200, node.getName());
    						clearLogNode();
						}
					}
				}
			}

		}
	}

	/**
	 * Public seek entry, which queues a SEEKTYPE_SEEK for the next play pass.
	 */
	public void seek(long keyFrameTimecode) {
		seekInternal(keyFrameTimecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause_pos, long timecode) {
		return;
	}
	
	/**
	 * pause_pos -1 toggles the pause state. Otherwise 1 pauses and any other value unpauses.
	 * Pausing sends a notify and a log event. Unpausing repositions through seekInternal at the
	 * given timecode.
	 */
	public void pause(int pause_pos, long timecode) {
		synchronized (stream) {
			boolean state = true;

			if (pause_pos == -1)
				state = stream.isPlaying();
			else
				state = (pause_pos == 1);

			stream.setIsPlaying(!state);

			if (state) {
				PlaylistNode node = playlist.get(currentIndex);

				stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());

				if (node != null)
					putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(37 * 29, ""), "", 200, node == null ? stream.getName() : node.getName());
				if (node != null)
					clearLogNode();
			} else
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
		}
	}

	/**
	 * Reports whether there is anything to play.
	 */
	public boolean play() {
		return (playlist.size() > 0);
	}

	public void setBufferTime(int millis) {
		synchronized (bufferLock) {
			bufferTime = millis;
		}
	}

	public int getBufferTime() {
		return getBufferTime(false);
	}

	/**
	 * Returns the last value given to setBufferTime, read under bufferLock.
	 */
	public int getBufferTime(boolean forceRequest) {
		int bt = 0;
		synchronized (bufferLock) {
			bt = bufferTime;
		}

		return bt;
	}

	/**
	 * Asks any running pass to stop at its next check.
	 */
	public void interruptPlay() {
		synchronized (stream) {
			cursor.setInterruptPlay();
		}
	}

	public void switchPlay() {
		return;
	}

	/**
	 * Queues a fresh start. The stream's player must be a MediaStreamFilePlay, whose throttled
	 * flag decides whether steady passes are rate-limited.
	 */
	public void startPlay() {
		synchronized (stream) {
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);

			limitEnabled = ((MediaStreamFilePlay) stream.getPlayer()).isThrottled();
		}
	}

	/**
	 * Returns the current node's duration in seconds, from the reader's milliseconds. It opens and
	 * keeps the player's reader as needed, ignores open errors and returns 0 when nothing could be
	 * opened.
	 */
	public double length() {
		double length = 0;
		PlaylistNode node = playlist.get(currentIndex);

		if (node != null) {
			if (reader == null)
				reader = openNodeReader(node);

			if (reader != null) {
				if (!reader.isOpen()) {
					synchronized (stream) {
						if (cursor.isBreakLoop() || !running)
							return length;

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(storagePath, node.getName());
						} catch (Exception e) {
						}
					}
				}

				if (reader.isOpen()) {
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					length = reader.getDuration() / 1000.0;
				}

			}
		}
		return length;
	}

	/**
	 * Same lazy open as length(), returning the reader's getLength value, or 0.
	 */
	public long size() {
		long length = 0;
		PlaylistNode node = playlist.get(currentIndex);

		if (node != null) {
			if (reader == null)
				reader = openNodeReader(node);

			if (reader != null) {
				if (!reader.isOpen()) {
					synchronized (stream) {
						if (cursor.isBreakLoop() || !running)
							return length;

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(storagePath, node.getName());
						} catch (Exception e) {
						}
					}
				}

				if (reader.isOpen()) {
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					length = reader.getLength();
				}
			}
		}
		return length;
	}

	/**
	 * Publishes the current or stashed node's reader path, extension, length, duration in seconds,
	 * name and URI as global log values.
	 */
	public void updateLoggingValues() {
		PlaylistNode node = getLogNode();

		if (node != null) {
			if (reader == null)
				reader = openNodeReader(node);

			if (reader != null) {

				if (!reader.isOpen()) {
					synchronized (stream) {
						if (cursor.isBreakLoop() || !running)
							return;

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(storagePath, node.getName());
						} catch (Exception e) {
						}
					}
				}

				if (reader.isOpen()) {
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -31 - 63), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 1245 / 233), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.split(23 - 21, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -9 - 29), new Double(reader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 40 + 121), node.getName());

					if (WMSLoggerFactory.getGlobalLogValue(FileChunk.split(39 * 55, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-47 - -1, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.split(35 * 27, ""), node.getName());

					// The last timecode is stored only if the key is not already set, so a value
					// set by a seek or play is kept.
					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.split(1238 / 219, "")))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.split(33 * 27, ""), new Long(cursor.getLastTC()));

					String uri = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-25 - 17, ""), uri);

					String querystr = node.getQueryStr();
					// A non-empty query string is stored and appended to the URI. An empty one
					// removes the query values.
					if (querystr.length() > 0) {
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 50 + 47), querystr);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-36 - -50, ""), querystr);

						uri += "" + querystr;
					} else {
						WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 58 - -26));
						WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 842 / 205));
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -19 - 16), uri);
				}
			}
		}
	}

	public int getSeekTarget() {

		return cursor.getSeekTarget();
	}

	/**
	 * Releases a reader still held when the player is collected. Close errors are ignored.
	 */
	protected void finalize() throws Throwable {

		try {
			if (reader != null)
				reader.close();

			reader = null;
		} catch (Exception e) {
		}

		super.finalize();

	}

}

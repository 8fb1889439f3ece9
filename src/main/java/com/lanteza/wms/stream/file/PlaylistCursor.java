/*
 * Bundles the mutable state a play loop carries from write to write: reused write control and
 * results objects, optional fast play settings, the current node, seek request and outcome,
 * timecode bookmarks, codec config memory and packet counters. A reader loop wraps itself in
 * enterReader and leaveReader. setInterruptPlay, synchronized with both, raises the break flag
 * only while a loop is inside, and the loop polls isBreakLoop, which also answers true during a
 * seek. reset runs between items, and getWriteResults empties the shared results object on every
 * call.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play state of one playlist player (or one reader loop): where the stream is, what was
 * sent last, how the next write is to be done, and the seek that is pending.
 */
public class PlaylistCursor
{
	/**
	 * Created once and never replaced, so every getWriteControl call hands out this same object.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Also a single reused instance: each getWriteResults call resets it, so a reference kept from
	 * an earlier call sees its contents cleared.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Null means normal play, in which calcTCAdj returns timecodes unchanged; reset leaves it as
	 * it is.
	 */
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * Not cleared by reset; it changes only through setNode.
	 */
	private PlaylistNode node = null;

	/**
	 * Written only under the object's monitor, by enterReader, leaveReader and setInterruptPlay.
	 */
	private boolean inReader = false;
	/**
	 * Raised only while inReader is true, so an interrupt requested when no loop is running is
	 * dropped.
	 */
	private boolean breakLoop = false;
	/**
	 * Set without the monitor and cleared by neither reset nor leaveReader, so the caller must set
	 * it back to false after a seek or isBreakLoop keeps answering true.
	 */
	private boolean seeking = false;

	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	/**
	 * The three absolute-timecode flags start true, and reset sets them back to true rather than
	 * false.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	/**
	 * Start true and change only through their setters; reset does not restore them.
	 */
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;

	/**
	 * Default to 1 and 3; only the setters change them.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	/**
	 * Kept free of duplicates by addSeekType and cleared by clearSeekTypes and reset; getSeekTypes
	 * returns the live list, so changes made through it land here.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 at start and after reset, while the other timecodes here start at 0.
	 */
	private long endTC = -1;
	/**
	 * realStartTC and realStartTime are left alone by reset and change only through their setters.
	 */
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * Follows whichever of the audio, video or broadcast setters ran last, because each of them
	 * also writes it.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	/**
	 * Not cleared by reset, unlike the timecodes around it.
	 */
	private int lastSendBufferTime = 0;
	private long sendSeqCount = 0;

	/**
	 * -1 means no sample description is recorded for that track; resetSampleDesc restores that for
	 * both tracks, and reset calls it.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Held for compareAndSetAudioCodecConfig and its video twin, which compare with Arrays.equals:
	 * arrays with the same bytes count as equal, and so do two nulls.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * Counted up by one on each call of the inc methods and zeroed by resetPacketCounts, which
	 * reset calls.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/**
	 * Clears the play state of the current item; what the player set up for the whole
	 * playlist (first stream, playlist reset, seek targets, write control) stays.
	 */
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		lastAudioWasZero = false;
		// Clearing the seek type and list here drops any seek still pending when reset runs.
		seekType = PlaylistPlayer.SEEKTYPE_NONE;
		seekTypes.clear();
		seekReqLocation = 0;
		seekResLocation = 0;
		seekVideoStreamPos = null;
		seekStartStreamPos = null;
		startTC = 0;
		startTCOffset = 0;
		endTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		sendSeqCount = 0;
		// Uses the same helpers that callers may run alone, so both paths clear the same fields.
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetPacketCounts();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Returns the results object, emptied for the write that is about to be made.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		writeResults.reset();
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Maps a media timecode onto the timeline the client sees: unchanged in normal play,
	 * scaled by the multiplier around the fast play start in fast play.
	 */
	public long calcTCAdj(long timecode)
	{
		// A zero multiplier is treated like normal play instead of being divided by; direction is
		// not read here.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() == 0)
			return timecode;
		long start = fastPlaySettings.getStartTC();
		// Example: start 1000, multiplier 4.0 and timecode 5000 give 1000 + round(4000 / 4.0) =
		// 2000. Because of Math.abs, timecode 0 gives 1000 + round(1000 / 4.0) = 1250, which also
		// lies after the start.
		return start + Math.round(Math.abs(timecode - start) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public synchronized void enterReader()
	{
		inReader = true;
	}

	public synchronized void leaveReader()
	{
		inReader = false;
		// Lowered on the way out, so an interrupt meant for one loop does not stop the next one.
		breakLoop = false;
	}

	/**
	 * Asks a reader loop that is running to stop at its next packet.
	 */
	public synchronized void setInterruptPlay()
	{
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		// contains boxes the int and compares by value, so a repeated type is ignored and the
		// order of first insertion is kept.
		if (!seekTypes.contains(seekType))
			seekTypes.add(seekType);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// lastTC moves with it, so getLastTC and getLastTCAdj then report this audio timecode.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		// Same for video: lastTC is overwritten as well.
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		// Same for broadcast: lastTC is overwritten as well.
		this.lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Adds delta to the running value; a negative delta moves it back.
		this.lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public long getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(long sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	/**
	 * @return true if the codec config is the one sent last; the given one becomes the last either way
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		boolean equal = Arrays.equals(lastAudioCodecConfig, codecConfig);
		// Example: after reset the last config is null, so the first non-null config returns false
		// and is kept; sending the same bytes again then returns true.
		lastAudioCodecConfig = codecConfig;
		return equal;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		boolean equal = Arrays.equals(lastVideoCodecConfig, codecConfig);
		// Works like the audio version, on its own last video config.
		lastVideoCodecConfig = codecConfig;
		return equal;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
}

/*
 * Carries the settings a caller sets before a reader writes, and reset restores them between
 * writes. reset leaves chunkSize as it was. testVideoFrame checks one frame header byte against
 * the videoFilter bits.
 */
package com.lanteza.wms.stream.file;

/**
 * Limits for one write of a reader: up to which timecode to write and which frames to leave out.
 * The video filter has one bit per FLV frame type: 1 key frames, 2 inter frames, 4 disposable inter frames (7: all).
 */
public class PlaylistWriteControl
{
	private int chunkSize = 128;
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * @param firstByte first byte of an FLV video tag body (frame type in the high four bits)
	 * @return true if the frame passes the video filter
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// Example: byte 0x27 gives frame type 2, so the bit tested is 1 << 1 = 2. With videoFilter
		// 5 (key and disposable frames), 5 & 2 = 0 and the frame is dropped.
		int frameType = (firstByte >> 4) & 0x0F;
		// Frame types outside 1..3 have no filter bit, so they always pass.
		if (frameType < 1 || frameType > 3)
			return true;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}

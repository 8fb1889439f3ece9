/*
 * Accumulates one segment as an ordered list of byte blocks and keeps byte totals and audio, video
 * and keyframe counts as blocks are added. It also carries the segment's start time, duration,
 * stream mode, encryption values and codec info for whoever writes the playlist or serves the
 * bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One HLS media segment: its MPEG-TS (or packed audio) bytes as a list of blocks plus what the playlist needs to know of it.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Fixed at construction; no setter exists.
	 */
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	/**
	 * Defaults to TS; a chunker may switch it to a packed audio mode.
	 */
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Total length of all blocks: addBlock adds to it and setBlockList recomputes it, so it always
	 * matches blockList.
	 */
	private int size = 0;
	/**
	 * Counts only the payload bytes that callers report through incDataSize, so container headers
	 * are excluded; e.g. a 188 byte TS block wrapping a 150 byte frame adds 150 here and 188 to
	 * size.
	 */
	private int dataSize = 0;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private boolean cacheable = false;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Flag set by the caller; nothing in this class sets or clears it.
	 */
	private boolean newCodecInfo = false;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		// The block keeps a reference to buffer rather than a copy.
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Raw List with an unchecked cast: non-block elements fail only when the loop below reads
	 * them. dataSize and the media counts are left unchanged.
	 */
	public void setBlockList(List blockList)
	{
		this.blockList = (List<LiveStreamingCupertinoBlock>)blockList;
		size = 0;
		// Example: blocks of 188 and 376 bytes give size 564.
		for(LiveStreamingCupertinoBlock block : this.blockList)
			size += block.getLen();
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}
}

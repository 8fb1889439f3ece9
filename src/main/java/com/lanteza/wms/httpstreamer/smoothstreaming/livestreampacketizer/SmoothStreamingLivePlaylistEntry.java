/*
 * Mutable record of one rendition. The owning playlist's reindex rewrites index to the entry's
 * position, and remapBitrates rewrites bitrate to match the key it is stored under. Every other
 * field holds only what callers set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live multi-bitrate Smooth Streaming playlist (from a SMIL media list).
 */
public class SmoothStreamingLivePlaylistEntry extends SmoothStreamingLivePlaylistBitrates
{
	/**
	 * Setting this by hand while the entry sits in a playlist does not last, because the next put
	 * or remapBitrates overwrites it.
	 */
	private int index = 0;
	private String bitrate = null;
	/**
	 * Kept apart from bitrate: remapBitrates changes bitrate but never touches this field.
	 */
	private String playlistBitrate = null;
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getBitrateNum()
	{
		return bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
}

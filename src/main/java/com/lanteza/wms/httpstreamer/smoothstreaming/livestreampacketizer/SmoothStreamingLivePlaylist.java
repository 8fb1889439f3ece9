/*
 * Keeps the video renditions in an insertion-ordered map from bitrate string to entry, alongside
 * the name and bitrate of the stream that carries audio. Every change to the map, whether put or
 * remapBitrates, ends with reindex. As a result each entry's index always equals its position in
 * iteration order, and get(int) relies on that. Map access is synchronized on the playlist
 * instance, but the audio fields are read and written without the lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate Smooth Streaming playlist: the video renditions by bitrate, in media list order, and the
 * stream that carries the audio.
 */
public class SmoothStreamingLivePlaylist extends SmoothStreamingLivePlaylistBitrates
{
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entries.put(bitrate, entry);
		// Putting a bitrate that is already present replaces the entry but keeps the key's
		// original position, so the new entry still needs its index set.
		reindex();
	}

	private void reindex()
	{
		int index = 0;
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values into a list on every call, so a lookup by position costs time linear
		// in the number of entries.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
			ret.add(entry.getStreamName());
		// The audio stream is appended last, and only when no video entry already uses that name.
		if (audioStreamName != null && !ret.contains(audioStreamName))
			ret.add(audioStreamName);
		return ret;
	}

	/**
	 * Re-keys entries by the bitrates actually measured: oldBitrate to newBitrate; order is kept.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateRemap)
	{
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for(Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Bitrates missing from the remap keep their key: with {"300":a,"700":b} and remap
			// {"300":"350"}, the result is {"350":a,"700":b} and a's bitrate becomes "350".
			String bitrate = bitrateRemap.get(entry.getKey());
			if (bitrate == null)
				bitrate = entry.getKey();
			entry.getValue().setBitrate(bitrate);
			// If two old bitrates map to the same new one, the later entry replaces the earlier
			// but sits in the earlier one's slot.
			newEntries.put(bitrate, entry.getValue());
		}
		entries = newEntries;
		reindex();
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
}

/*
 * Holds per-session DVR state: the application and DVR manager ids, a stream-name to
 * stream-version map, the playlist request, the alignment id and the first chunk index. The map is
 * read and written only while holding its own lock, so separate requests can share it. The other
 * fields have no locking.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	/**
	 * Every access synchronizes on this map object, so it must never be replaced.
	 */
	private Map<String, String> streamVersionMapping = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * -1 means no first chunk index has been set yet.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this(appInstance, dvrManagerId);
		// Entries are copied, so later changes to the caller's map do not affect this session. A
		// null map leaves the mapping empty.
		if (streamVersionMapping != null)
			this.streamVersionMapping.putAll(streamVersionMapping);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized(streamVersionMapping)
		{
			return streamVersionMapping.containsKey(streamName);
		}
	}

	public void putStreamVersionMapping(String streamName, String streamVersion)
	{
		synchronized(streamVersionMapping)
		{
			streamVersionMapping.put(streamName, streamVersion);
		}
	}

	/**
	 * The stream version a session plays for streamName; if none is mapped, streamName itself when useNameIfMissing, else null.
	 */
	public String getStreamVersionName(String streamName, boolean useNameIfMissing)
	{
		String streamVersion = null;
		synchronized(streamVersionMapping)
		{
			// The lookup is done under the lock; the fallback below needs no lock because it only
			// uses locals.
			streamVersion = streamVersionMapping.get(streamName);
		}
		// Example: an unmapped "cam1" returns "cam1" when useNameIfMissing is true, and null
		// otherwise.
		if (streamVersion == null && useNameIfMissing)
			streamVersion = streamName;
		return streamVersion;
	}
}

/*
 * Static helpers that pick a time map record's value in a chosen scale and rewrite a playlist
 * request into DVR time through the manifest's time map.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests between the DVR time scales
 */
public class DvrTimeScaleUtils
{
	/**
	 * The time of a time map record (or chunk span) in the given time scale
	 */
	public static long getTime(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
	{
		// Any scale other than UTC or packet time, null included, yields the DVR time.
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return record.utcTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return record.packetTimecode;
		return record.dvrTime;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		// Without a store or manifest the request is returned as is, still in its own time scale.
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	/**
	 * Returns the request in DVR time: a request in packet or UTC time has its start (and its end, if
	 * one is specified) placed on the DVR time line through the time map
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// A request already in DVR time, or with no time map, is returned as the same object;
		// otherwise a new request is built and the original is left unchanged.
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		// An unspecified end stays unspecified, and only the time scale, start and end are set on
		// the new request.
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return dvrRequest;
	}
}

/*
 * Declares what a protocol-specific DVR adapter answers for a playlist request: which store
 * version a versioned name resolves to, whether playlists are ready, a bitrate for a store, how
 * URL parameters become a DvrPlaylistRequest, and the multi-bitrate alignment for an HTTP session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Builds DVR playlists and chunks for one HTTP streaming protocol
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamNameVersioned);

	/**
	 * isPlaylistReady and getDvrPlaylistRequest each come in a single-store form and a store-list
	 * form.
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest);

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStoreList, DvrPlaylistRequest playlistRequest);

	public int calcBitrate(IDvrStreamStore dvrStreamStore, int preferredMediaTimestamps, long requestStartTime);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> urlParams);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> urlParams);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}

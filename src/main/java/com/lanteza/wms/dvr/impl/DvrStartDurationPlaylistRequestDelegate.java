/*
 * Builds a DVR playlist request for one or several stream stores. It starts from the default
 * playlist range and narrows it with start and duration query parameters, whose names are read
 * from the DVR properties. A parsed start is kept only if it falls inside the default range. The
 * end is computed as the resulting start plus the duration and kept only if it also falls inside.
 * Values that are out of range or do not parse are ignored, and the default bounds stay in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {

	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class; 

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	/**
	 * Refreshed from the properties on every request; when the property is absent, the previous
	 * call's value is kept as the fallback.
	 */
	private boolean logRequests = false;

    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> params) {
    	// Both overloads build the default range in DVR time before applying the query values.
    	return applyQueryRange(appContext, params, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore));
    }

    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> params) {
    	return applyQueryRange(appContext, params, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores));
    }

    private final DvrPlaylistRequest applyQueryRange(IHTTPStreamerApplicationContext appContext, Map<String, String> params, DvrPlaylistRequest playlistRequest) {
    	
    	// A fresh request is built so the default request passed in is never modified; it stays
    	// the reference bounds below.
    	DvrPlaylistRequest modRequest = new DvrPlaylistRequest();
    	
    	// Start from the default range; query values replace it only when they fall inside it
    	if (playlistRequest != null) {
    		modRequest.setPlaylistEnd(playlistRequest.getPlaylistEnd());
    		modRequest.setPlaylistStart(playlistRequest.getPlaylistStart());
    	}
    	
		WMSProperties properties = this.getDvrProperties(appContext);

		String playlistStartQueryParam = properties.getPropertyStr(Base64.lastIndexOf("", -22 - -52), "");
		String playlistDurationQueryParam = properties.getPropertyStr(Base64.lastIndexOf("", 51 + 92), "");
		
		logRequests = properties.getPropertyBoolean(Base64.lastIndexOf("", -63 - -1), logRequests);
		
		String playlistStartQueryParamValue = params.get(playlistStartQueryParam);
		String playlistDurationQueryParamValue = params.get(playlistDurationQueryParam);
		if (logRequests) {
			WMSLoggerFactory.getLogger(loggerClass).info( String.format(FileChunk.split(9 * 43, ""), FileChunk.split(47 * 45, ""), playlistStartQueryParam, playlistStartQueryParamValue, playlistDurationQueryParam, playlistDurationQueryParamValue));
			WMSLoggerFactory.getLogger(loggerClass).info( String.format(FileChunk.split(-57 - -32, ""), Base64.lastIndexOf("", -23 - 45), playlistRequest));
		}

		// Without a default range there is nothing to validate against, so the query values are
		// ignored and a request with no start or end set is returned.
		if (playlistRequest == null) {
			if (logRequests) {
				WMSLoggerFactory.getLogger(loggerClass).warn( String.format(FileChunk.split(240 / 50, ""), Base64.lastIndexOf("", 39 - -26)));
			}
			return modRequest;
		}

		if (playlistStartQueryParamValue != null) {
			try {
				// A value that is not a valid long throws; the empty catch below swallows it and
				// the default start is kept.
				long playlistStart = Long.parseLong(playlistStartQueryParamValue);

				// With a default range of 1000 to 5000 and a specified end, a start of 500 or 6000
				// is rejected and the start stays 1000, while 2000 is accepted. Without a
				// specified end, any start from 1000 upward is accepted.
				if (playlistStart < playlistRequest.getPlaylistStart()) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(loggerClass).warn( String.format(Base64.lastIndexOf("", 59 * 7), FileChunk.split(21 * 3, ""), playlistStart, playlistRequest.getPlaylistStart()));
					}
				} else if (playlistRequest.hasSpecifiedEnd() && (playlistStart > playlistRequest.getPlaylistEnd())) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(loggerClass).warn( String.format(Base64.lastIndexOf("", 679 / 180), FileChunk.split(17 - -49, ""), playlistStart, playlistRequest.getPlaylistEnd()));
					}
				}
				else
				{
					modRequest.setPlaylistStart(playlistStart);
				}
					
			} catch (Exception e) {

			}
		}

		if (playlistDurationQueryParamValue != null) {
			try {
				// A duration that does not parse is ignored and the default end is kept.
				long playlistDuration = Long.parseLong(playlistDurationQueryParamValue);

				// The end is based on the start already in modRequest, so it uses the accepted
				// query start if there was one and the default start otherwise. With start 2000
				// and duration 1500, the end is 3500, which is accepted inside 1000 to 5000. With
				// duration 4000, the proposed end of 6000 is rejected and the end stays 5000.
				long proposedPlaylistEnd = modRequest.getPlaylistStart() + playlistDuration;
				if (proposedPlaylistEnd < playlistRequest.getPlaylistStart()) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(loggerClass).warn( String.format(Base64.lastIndexOf("", 53 + 77), FileChunk.split(-49 - 18, ""), proposedPlaylistEnd, playlistRequest.getPlaylistStart()));
					}
				} else if (playlistRequest.hasSpecifiedEnd() && (proposedPlaylistEnd > playlistRequest.getPlaylistEnd())) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(loggerClass).warn( String.format(FileChunk.split(-8 - 53, ""), Base64.lastIndexOf("", 745 / 207), proposedPlaylistEnd, playlistRequest.getPlaylistEnd()));
					}
				}
				else
				{
					modRequest.setPlaylistEnd(proposedPlaylistEnd);
				}
					
			} catch (Exception e) {

			}
		}

		if (logRequests) {
			WMSLoggerFactory.getLogger(loggerClass).info( String.format(Base64.lastIndexOf("", 726 / 144), Base64.lastIndexOf("", 50 + 91), modRequest));
		}

		// If neither parameter is present or valid, the result carries the default start and end
		// unchanged.
		return modRequest;
    }
    
}

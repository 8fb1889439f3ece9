package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> loggerClass = DvrBasePlaylistRequestDelegate.class;

	/**
	 * Construct a new delegate.
	 */
	public DvrBasePlaylistRequestDelegate()
	{
	}

	/**
	 * Provides a default implementation for a DVR Playlist request for a single input store.
	 *  
	 * @param context The application context.
	 * @param streamStore The input store to consider (its manifest) for the new request. 
	 * @param mediaProps The media properties.
	 * @return A valid playlist or NULL.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore streamStore, Map<String, String> mediaProps)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
		
		DvrPlaylistRequest plr = getDefaultPlaylistRequest(timeScale, streamStore);
		
		if (isLoggingEnabled(context))
		{
			String msg = FileChunk.split(24 - -64, "");
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(msg, FileChunk.split(45 - 57, ""), streamStore.getContextStr(), plr));
		}
		
		return plr;
	}
	
	/**
	 * Determine if request logging is enabled in the DVR properties.
	 * 
	 * @param context The application context.
	 * 
	 * @return TRUE if logging is enabled; otherwise FALSE.
	 */
	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext context)
	{
        return getDvrProperties(context).getPropertyBoolean(FileChunk.split(63 - -57, ""), false);
	}

	/**
	 * Provides a default implementation for a DVR Playlist request for multiple input stores.
	 *  
	 * @param context The application context.
	 * @param storeList The list of input stores to consider for the new request. 
	 * @param mediaProps The media properties.
	 * @return A valid playlist or NULL.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> storeList, Map<String, String> mediaProps)
	{
		IDvrConstants.DvrTimeScale timeScale = chooseTimeScale(storeList);
		
		DvrPlaylistRequest plr = getDefaultPlaylistRequest(timeScale, storeList);
		
		if (isLoggingEnabled(context))
		{
			String msg = Base64.lastIndexOf("", -56 - -31);
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(msg, Base64.lastIndexOf("", 11 - -28), joinContextStrings(storeList), plr));
		}
		
		return plr;
	}
	
	/**
	 * Join all context strings in a single string, each followed by a separator.
	 * 
	 * @param storeList The list to operate on.
	 * @return A concatenated list of context strings.
	 */
	private final Object joinContextStrings(List<IDvrStreamStore> storeList)
	{
		String joined = "";
		
		for (IDvrStreamStore store : storeList)
		{
			joined += store.getContextStr() + FileChunk.split(2 - 48, "");
		}
		
		return joined + "";
	}

	/**
	 * Get a default playlist based on the manifest entries and live versus recorded configuration.
	 * 
	 * @param timeScale The timescale for playlists.
	 * @param streamStore The stream store to consider.
	 * @return The default request.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;
		
		boolean isLive = isStoreLive(streamStore);

		if (isLive)
		{
			return getDefaultLivePlaylistRequest(timeScale, streamStore);
		}

		return getDefaultRecordedPlaylistRequest(timeScale, streamStore);
	}
	
	/**
	 * Get a default live playlist.
	 * 
	 * @param timeScale The timescale for playlists.
	 * @param streamStore The stream store to consider.
	 * @return The default request.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;
		
		int selectedType = chooseManifestType(streamStore);

		IDvrManifest manifest = streamStore.getManifest();

		if (manifest == null)
			return null;

		long startTime = getFirstEntryTime(timeScale, selectedType, manifest);

		DvrPlaylistRequest plr = new DvrPlaylistRequest(timeScale);

		if (startTime != -1)
			plr.setPlaylistStart(startTime);

		return plr;
	}

	/**
	 * Get a default playlist for completed store artifacts.
	 * 
	 * @param timeScale The timescale to use for the request.
	 * @param streamStore The stream store to consider.
	 * @return The default request.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;
		
		int selectedType = chooseManifestType(streamStore);

		IDvrManifest manifest = streamStore.getManifest();

		if (manifest == null)
			return null;

		DvrPlaylistRequest plr = new DvrPlaylistRequest(timeScale);

		long startTime = getFirstEntryTime(timeScale, selectedType, manifest);
		long endTime = getLastEntryEndTime(timeScale, selectedType, manifest);

		if (startTime != -1)
			plr.setPlaylistStart(startTime);

		if (endTime != -1)
			plr.setPlaylistEnd(endTime);

		return plr;
	}

	/**
	 * Choose the manifest stream type for a store: audio-only stores use a different type.
	 * 
	 * @param streamStore The store to consider.
	 * @return The manifest stream type.
	 */
	protected int chooseManifestType(IDvrStreamStore streamStore)
	{
		int selectedType = 9;
		
		if ((streamStore != null) && (!streamStore.hasVideo() && streamStore.hasAudio()))
			selectedType = 8;

		return selectedType;
	}

	/**
	 * Determine if a particular store is live or already completed as a recording.
	 * 
	 * @param streamStore The store to check.
	 * @return TRUE for a live stream store; otherwise FALSE.
	 */
	protected boolean isStoreLive(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return true;
		
		boolean isLive = streamStore.isLive();

		return isLive;
	}

	/**
	 * Construct a default manifest request for a list of stream stores.  
	 * 
	 * This class provides this default implementation because the logic
	 * to determine the correct timescale may need to be overridden for certain
	 * use cases.  All store time scales are handled the same.
	 * 
	 * @param timescale The timescale to use for this request.
	 * @param storeList The stores to consider.
	 * @return A correctly configured playlist.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timescale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
		
		// Check if the streams are live.
		boolean includesLive = areStoresLive(storeList);

		if (includesLive)
		{
			return getDefaultLivePlaylistRequest(timescale, storeList);
		}
		
		return getDefaultRecordedPlaylistRequest(timescale, storeList);
	}
	
	/**
	 * Construct a default live manifest request for a list of stream stores.  
	 * 
	 * This class provides this default implementation because the logic
	 * to determine the correct timescale may need to be overridden for certain
	 * use cases.  All store time scales are handled the same.
	 * 
	 * @param timescale The timescale to use for this request.
	 * @param storeList The stores to consider.
	 * @return A correctly configured playlist.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timescale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
		
		int manifestType = chooseManifestType(storeList);
		
		long earliestStartTime = getEarliestStartTime(timescale, storeList, manifestType);
		
		// Live streams only get a start time; the end is left open.
		DvrPlaylistRequest plr = new DvrPlaylistRequest();

		plr.setTimeScale(timescale);
		
		if (earliestStartTime != -1)
			plr.setPlaylistStart(earliestStartTime);
		
		return plr;
	}
	
	/**
	 * Construct a default recorded manifest request for a list of stream stores.  
	 * 
	 * This class provides this default implementation because the logic
	 * to determine the correct timescale may need to be overridden for certain
	 * use cases.  All store time scales are handled the same.
	 * 
	 * @param timescale The timescale to use for this request.
	 * @param storeList The stores to consider.
	 * @return A correctly configured playlist.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timescale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
		
		// This implementation requires that all streams have entries.
		// Otherwise, the request cannot produce valid playlist output.
		boolean hasEntries = allStoresHaveLiveEntries(storeList);
		if (!hasEntries)
			return null;


		int manifestType = chooseManifestType(storeList);

		long earliestStartTime = getEarliestStartTime(timescale, storeList, manifestType);
		long latestEndTime = getLatestEndTime(timescale, storeList, manifestType);

		DvrPlaylistRequest plr = new DvrPlaylistRequest();

		if (earliestStartTime != -1)
			plr.setPlaylistStart(earliestStartTime);

		if (latestEndTime != -1)
			plr.setPlaylistEnd(latestEndTime);

		plr.setTimeScale(timescale);
		
		return plr;
	}
	
	/**
	 * Get the timescale to use for this request.  Packet time is used unless a store's packet times do not always increase.
	 * 
	 * @param storeList The list of stores to consider.
	 * @return The timescale to use for this request.
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> storeList)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

		// Switch to UTC time if the packet times of any store go backward.
		for (IDvrStreamStore store : storeList)
		{
			if (store == null)
				continue;
			
			boolean consistentPacketTimes = DvrMbrUtils.arePacketTimesIncreasing(store);
			if (!consistentPacketTimes)
			{
				// Packet times go backward somewhere in the application data stream.
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		
		return timeScale;
	}
	
	/**
	 * Determine if all stores have live manifest entries.
	 * 
	 * @param storeList The stores to consider.
	 * 
	 * @return TRUE if all stores have entries; FALSE if there are no stores or at least one store does not.
	 */
	private final boolean allStoresHaveLiveEntries(List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return false;
		
		for (IDvrStreamStore store : storeList)
		{
			boolean hasEntries = hasLiveEntries(store);
			if (!hasEntries)
				return false;
		}
		
		return true;
	}

	/**
	 * Determine if a given stream store has at least one live entry.
	 * 
	 * @param store The store to check.
	 * @return TRUE if there's at least one live entry; otherwise FALSE.
	 */
	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		if (store == null)
			return false;
		
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;
		
		int manifestType = chooseManifestType(store);

		return manifest.getNumberLiveEntries(manifestType, 0L) > 0;
	}

	/**
	 * Determine if the stores are live.
	 * 
	 * @param storeList The list of stores to consider.
	 * @return TRUE if all stores are live; otherwise FALSE.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return false;
		
		boolean includesLive = true;
		for (IDvrStreamStore store : storeList)
		{
			if (!isStoreLive(store))
			{
				includesLive = false;
				break;
			}
		}
		
		return includesLive;
	}
	
	/**
	 * Choose a manifest stream type for multiple stores.
	 *
	 * @param storeList The stores to consider.
	 * @return The manifest stream type.
	 */
	protected int chooseManifestType(List<IDvrStreamStore> storeList)
	{
		int selectedType = 9;
		
		if (CollectionUtils.isEmpty(storeList))
			return selectedType;
		
		for (IDvrStreamStore store : storeList)
		{
			selectedType = chooseManifestType(store);
			
			if (!store.hasVideo() && store.hasAudio())
				selectedType = 8;
		}
		
		return selectedType;
	}

	/**
	 * Get the correct properties object for DVR.
	 * 
	 * @param context The application context.
	 * 
	 * @return A non-NULL properties list (may be empty).
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context)
	{
		final WMSProperties noPropsFound = new WMSProperties();
		
		if (context == null)
			return noPropsFound;
		
		IApplicationInstance appInst = context.getAppInstance();
		if (appInst == null)
			return noPropsFound;
		
        WMSProperties props = appInst.getDvrProperties();
        if (props == null)
			return noPropsFound;
		
		return props;
	}
	
	/**
	 * Get the first timecode or start time from the manifest entries for this request. 
	 * 
	 * @param timeScale The timescale to use. 
	 * @param selectedType The manifest stream type to consider. 
	 * @param manifest The manifest to consider.
	 * 
	 * @return The basetime for the state of the underlying store.
	 */
	private final long getFirstEntryTime(IDvrConstants.DvrTimeScale timeScale, int selectedType, IDvrManifest manifest)
	{
		long result = -1;
		
		if (manifest == null)
			return result;

		DvrManifestEntry entry = manifest.getFirstEntry(selectedType);

		if (entry != null)
		{
			switch (timeScale)
			{
				case DVR_TIME:
					result = entry.getStartTimecode();
					break;

				case PACKET_TIME:
					result = entry.getPacketStartTime();
					break;

				case UTC_TIME:
					result = entry.getUtcStartTime();
					break;

				default:
					break;
			}
		}
				
		return result;
	}

	/**
	 * Get the ending timecode or time for the last recorded entry in the manifest.
	 * 
	 * @param timeScale The timescale to use.
	 * @param selectedType The manifest stream type to consider.
	 * @param manifest The manifest to consider. 
	 * 
	 * @return The value of the end time for an existing or desired manifest entry in the timescale provided.
	 */
	private final long getLastEntryEndTime(IDvrConstants.DvrTimeScale timeScale, int selectedType, IDvrManifest manifest)
	{
		long result = -1;

		if (manifest == null)
			return result;

		DvrManifestEntry entry = manifest.getLastRecordedEntry(selectedType);

		if (entry != null)
		{
			switch (timeScale)
			{
				case DVR_TIME:
					result = entry.getStopTimecode();
					break;

				case PACKET_TIME:
					{
						result = entry.getPacketStartTime() + entry.getDuration();
					}
					break;

				case UTC_TIME:
					{
						result = entry.getUtcStartTime() + entry.getDuration();
					}
					break;

				default:
					break;
			}
		}
			
		return result;
	}

	/**
	 * Get the earliest available timecode or start time from a list of manifests for this request.
	 * 
	 * @param timeScale The timescale to use.
	 * @param storeList The list of stores to consider.
	 * @param manifestType The manifest output type to consider.
	 * 
	 * @return The basetime for the state of the underlying store.
	 */
	private final long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> storeList, int manifestType)
	{
		long result = -1;
		
		for (IDvrStreamStore store : storeList)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;

			long entryStart = getFirstEntryTime(timeScale, manifestType, manifest);
			
			if (entryStart == -1)
				continue;
			
			if (result == -1)
				result = entryStart;
			else
				result = Math.min(result, entryStart);
		}
		
		return result;
	}

	/**
	 * Get the last available time for a stream in the given time scale.
	 * 
	 * @param timeScale The timescale to use.
	 * @param storeList The list of stores to consider. 
	 * @param manifestType The manifest output type to consider.
	 * 
	 * @return The value of the end time for an existing or desired manifest entry in the timescale provided.
	 */
	private final long getLatestEndTime(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> storeList, int manifestType)
	{
		long result = -1;

		for (IDvrStreamStore store : storeList)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;

			long entryEnd = getLastEntryEndTime(timeScale, manifestType, manifest);
				
			if (entryEnd == -1)
				continue;

			if (result == -1)
				result = entryEnd;
			else
				result = Math.max(result, entryEnd);
		}
		
		return result;
	}
}

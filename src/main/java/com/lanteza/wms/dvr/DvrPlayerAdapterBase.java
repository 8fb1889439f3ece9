/*
 * Base class for DVR player adapters that turns stored DVR recordings into playlist material. It
 * picks a stream version and decides whether a store has playable entries for a request. It
 * fetches manifest entries for a time range and estimates bitrate from chunk sizes. It also maps
 * manifest entries to shifted entries, either directly or through the aligner items that keep
 * several bitrate renditions on one index and time line. Debug switches come from a field default,
 * then application properties, then DVR properties. Subclasses hold no shared state apart from the
 * three debug fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument of the warning logged when a store has no DVR manager.
	 */
	private static final Object logPrefix = Base64.lastIndexOf("",23*7);

	/**
	 * These defaults only apply when neither property set defines the matching key; the isDebug
	 * methods read them first and then let properties override them.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;

	public DvrPlayerAdapterBase()
	{
		super();
	}


	/**
	 * The later lookup wins: the application property overrides the field, and the app instance's
	 * DVR property overrides both.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebug = debug;

		isDebug = appContext.getProperties().getPropertyBoolean(Base64.lastIndexOf("",45-43),isDebug);
		isDebug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf("",13*25),isDebug);

		return isDebug;
	}

	/**
	 * Controls the extra logging of aligner items and shifted entries in
	 * dvrEntriesToShiftedEntries. Properties are resolved in the same order as isDebug.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebug = debugDvrShifted;

		isDebug = appContext.getProperties().getPropertyBoolean(Base64.lastIndexOf("",57+85),isDebug);
		isDebug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.split(505/135,""),isDebug);

		return isDebug;
	}

	/**
	 * Enables the detailed manifest dump logged when an aligned alternate entry cannot be found in
	 * its store.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebug = debugDvrDetailsOnRecordDNE;

		isDebug = appContext.getProperties().getPropertyBoolean(Base64.lastIndexOf("",82-71),isDebug);
		isDebug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf("",61+68),isDebug);

		return isDebug;
	}

	/**
	 * Picks a store in fallback order. First comes the store named by the request, but only when
	 * its name parses to a version of zero or more. Then the default streaming store, then the
	 * highest versioned store. Returns null if the manager is null or none of the three yields a
	 * store.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamNameVersioned)
	{
		String ret = null;

		IDvrStreamStore defaultRecordingStore = null;
		if(dvrStreamManager != null)
		{
			if(DvrStreamManagerUtils.parseVersionedStreamForVersion(streamNameVersioned) > -1)
				defaultRecordingStore = dvrStreamManager.getStreamStore(streamNameVersioned);

			if(defaultRecordingStore == null)
				defaultRecordingStore = dvrStreamManager.getDefaultStreamingStore();

			if(defaultRecordingStore == null)
				defaultRecordingStore = dvrStreamManager.getHighestVersionedStore();

			if(defaultRecordingStore != null)
				ret = defaultRecordingStore.getStreamName();
		}

		return ret;
	}

	protected long determineDvrStartTime(long requestedStartTime, IDvrStreamStore dvrStreamStore)
	{
		if(dvrStreamStore == null)
			return requestedStartTime;
		// media type 9 is used for video, 8 for audio-only stores
		int mediaType = 9;
		if(!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			mediaType = 8;
		return determineDvrStartTime(mediaType,requestedStartTime,dvrStreamStore);
	}

	/**
	 * Unlike the start time, the end time is not clamped to the storage window; it is only snapped
	 * to the closest stored start time for the chosen media type.
	 */
	protected long determineDvrEndTime(long requestedEndTime, IDvrStreamStore dvrStreamStore)
	{
		if(dvrStreamStore == null)
			return requestedEndTime;
		int mediaType = 9;
		if(!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			mediaType = 8;
		return dvrStreamStore.getClosestStartTime(mediaType,requestedEndTime);
	}

	/**
	 * A null store returns the request unchanged, so callers may pass the value straight through.
	 */
	protected long determineDvrStartTime(int mediaType, long requestedStartTime, IDvrStreamStore dvrStreamStore)
	{
		if(dvrStreamStore == null)
			return requestedStartTime;

		int windowStartSubtraction = dvrStreamStore.getDvrStorageWindowSeconds();

		if(windowStartSubtraction > 0 )
		{
			// The lower bound is computed from the purge controller's current time and the window
			// value, and it is floored at zero. It can only raise the requested start, never lower
			// it. A window of zero or less skips this clamp, and the start is then only snapped to
			// the closest stored start.
			long t = dvrStreamStore.getPurgeController().getCurrentTime() / 1000 - windowStartSubtraction * 1000;
			if(t < 0)
				t = 0;
			if(requestedStartTime < t)
				requestedStartTime = t;
		}

		return dvrStreamStore.getClosestStartTime(mediaType,requestedStartTime);
	}
	
	/**
	 * Ready means the store is loaded, has a manager and a manifest, and holds at least one entry
	 * for the request. A null request is treated as a default request, and the manifest's time map
	 * converts it into DVR time.
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequestOrig)
	{
		if(dvrStreamStore == null || !dvrStreamStore.isLoaded())
			return false;

		IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
		if(dvrStreamManager == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",-3-42),logPrefix,dvrStreamStore));
			return false;
		}

		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		if(dvrManifest == null)
			return false;

		boolean ret = false;

		if(playlistRequestOrig == null)
			playlistRequestOrig = new DvrPlaylistRequest();

		// Conversion may return null, so a default request stands in to keep the start and end
		// reads below from failing.
		DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequestOrig);
		if(playlistRequest==null)
			playlistRequest = new DvrPlaylistRequest();

		long startTime = playlistRequest.getPlaylistStart();
		long stopTime = playlistRequest.getPlaylistEnd();

		int liveEntries = 0;
		
		// Audio is the fallback even when the store reports no audio, so an empty store simply
		// counts zero entries.
		int preferredMediaType = 8;
		if(dvrStreamStore.hasVideo())
			preferredMediaType = 9;
		
        // Liveness is taken from the original request; live requests count entries from the start
        // onward, others count entries between start and end.
        if(playlistRequestOrig.isLiveRequest())
        	liveEntries = dvrManifest.getNumberLiveEntries(preferredMediaType, startTime);
        else
			liveEntries = dvrManifest.getNumberRecordedEntries(preferredMediaType, startTime, stopTime);

    	if (liveEntries > 0)
    		ret = true;
    	else
    		ret = false;

		return ret;
	}

	/**
	 * An empty or null list is never ready, and one store that is not ready makes the whole list
	 * not ready.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStoreList, DvrPlaylistRequest playlistRequest)
	{
		if(CollectionUtils.isEmpty(dvrStreamStoreList))
			return false;
		for(IDvrStreamStore dvrStreamStore : dvrStreamStoreList)
			if(!isPlaylistReady(dvrStreamStore, playlistRequest))
				return false;
		return true;
	}

	/**
	 * Spans from the first entry's start to the last entry's stop, so the list is expected in time
	 * order. Fewer than two entries gives 0. For example, entries starting at 1000 and ending at
	 * 7000 give 6000.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long duration = 0;
		if(shiftedEntries != null)
		{
			int snSize = shiftedEntries.size();
			if(snSize > 1)
			{
				DvrMbrShiftedEntry lastEntry = shiftedEntries.get(snSize-1);
				DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
				duration = lastEntry.stop - firstEntry.start;				
			}
		}
		return duration;
	}
	
	/**
	 * Uses at most 5 recorded entries from the request start. The store must have a manifest.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int preferredMediaTimestamps, long requestStartTime)
    {
    	List<DvrManifestEntry> snippedEntries = dvrStreamStore.getManifest().getRecordedEntriesWithLimit(preferredMediaTimestamps, requestStartTime, 5);
        return calcBitrate(snippedEntries);
    }
	
	/**
	 * Only chunk entries add to size and duration; other entry kinds are skipped. For example, two
	 * chunks of 125000 bytes and 1000 duration each give 250000*8*1000/2000 = 1000000. A total
	 * duration of zero returns 0 rather than dividing.
	 */
	public int calcBitrate(List<DvrManifestEntry> snippedEntries)
	{
		int bitrate = 0;
		if(snippedEntries != null && !snippedEntries.isEmpty())
		{
			long size = 0;
			long duration = 0;
			
			for (DvrManifestEntry entry : snippedEntries) 
			{
				if(entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
					size += chunkEntry.getDvrArtifact().size;
					duration += chunkEntry.getDuration();
				}
			}
			if(duration > 0)
				bitrate = (int)(size * 8 * 1000 / duration);
		}
		
		return bitrate;
	}

	/**
	 * Video is preferred over audio; a store with neither yields null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean recordingSearch)
	{
		if(dvrStreamStore == null)
			return null;
		if(dvrStreamStore.hasVideo())
			return getEntries(9, dvrStreamStore, playlistRequest, recordingSearch);
		if(dvrStreamStore.hasAudio())
			return getEntries(8 ,dvrStreamStore, playlistRequest, recordingSearch);
		return null;
	}
	
	/**
	 * With no request, this returns live entries from time 0. The request is treated as live only
	 * when both the request and the store are live, so a live request on a finished recording
	 * falls through to the recorded lookups.
	 */
	protected List<DvrManifestEntry> getEntries(int preferredMediaType, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean recordingSearch)
	{
		if(dvrStreamStore == null)
			return null;
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		if(playlistRequest==null)
			return dvrManifest.getLiveEntries(preferredMediaType,0);

		
        List<DvrManifestEntry> entries = null;
        boolean isLiveRequest = false;
        if(playlistRequest.isLiveRequest() && dvrStreamStore.isLive())
        	isLiveRequest = true;

		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		long playlistStart = playlistRequest.getPlaylistStart();
    	// A recording search widens the start, and below the end, through the manifest for this
    	// media type before entries are selected.
    	if(recordingSearch)
    		playlistStart = dvrManifest.expandStartTime(preferredMediaType, playlistStart);

        if (isLiveRequest) 
        	entries = dvrManifest.getLiveEntries(preferredMediaType,playlistStart);
        else
        {
			if(playlistRequest.hasSpecifiedEnd())
			{
				long playlistEnd = playlistRequest.getPlaylistEnd();
		    	if(recordingSearch)
		    		playlistEnd = dvrManifest.expandEndTime(preferredMediaType, playlistEnd);
				entries = dvrManifest.getRecordedEntries(preferredMediaType,playlistStart,playlistEnd);
			}
			else
				entries = dvrManifest.getRecordedEntries(preferredMediaType,playlistStart);
        }
		return entries;
	}

	/**
	 * Never returns null. A fresh, empty property set is returned whenever the context, app
	 * instance or DVR properties are missing, so callers can read keys with defaults directly.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext dvrAppContext)
	{
		WMSProperties dvrProperties = new WMSProperties();
		if(dvrAppContext == null)
			return dvrProperties;
		IApplicationInstance dvrAppInstance = dvrAppContext.getAppInstance();
		if(dvrAppInstance == null)
			return dvrProperties;
		WMSProperties appDvrProperties = dvrAppInstance.getDvrProperties();
		if(appDvrProperties == null)
			return dvrProperties;
		return appDvrProperties;
	}

	/**
	 * The default delegate builds the request unless a DVR property names a factory class. If
	 * creation through the factory yields null, the empty request made here is returned instead.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> urlParams)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		String requestFactoryClassName = getDvrProperties(appContext).getPropertyStr(FileChunk.split(-2 - -47,""),"");
		if(!StringUtils.isEmpty(requestFactoryClassName))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(requestFactoryClassName);

		if(delegate != null)
			playlistRequest =delegate.getDvrPlaylistRequest(appContext, dvrStreamStore, urlParams);
		return playlistRequest;
	}

	/**
	 * Same delegate selection as the single-store version, passing the whole store list to the
	 * delegate.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> urlParams)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		String requestFactoryClassName = getDvrProperties(appContext).getPropertyStr(Base64.lastIndexOf("",863/157),"");
		if(!StringUtils.isEmpty(requestFactoryClassName))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(requestFactoryClassName);

		if(delegate != null)
			playlistRequest =delegate.getDvrPlaylistRequest(appContext, dvrStreamStoreList, urlParams);
		return playlistRequest;
	}

	/**
	 * Returns null when either the store or its manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		if(dvrStreamStore != null)
		{
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			if(dvrManager != null)
			{
				return dvrManager.getEncryptionDelegate();
			}
		}
		return null;
	}
	
	/**
	 * Builds shifted entries, each with a store, a manifest entry, a playlist index and DVR start
	 * and stop times. Entries earlier than the request start are dropped by the two window checks.
	 * The entry list must be non-null. Its first entry gives the media type, and the indexes of
	 * its first and last entries bound the range walked for the last aligner item. A null request
	 * means packet time with start 0.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext dvrAppContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry playlistAlignmentInfo)
	{
		boolean dvrRebuildDebug = isMbrShiftDebug(dvrAppContext); 

		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();

		int entriesSize = entries.size();
		if(entriesSize > 0)
		{
			DvrManifestEntry firstManifestEntry = entries.get(0);
			int mediaType = firstManifestEntry.type;
			int dvrStartIndex = firstManifestEntry.getIndex();
			int dvrEndIndex = entries.get(entriesSize-1).getIndex();
			DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
			long startTime = 0;
			if(playlistRequest != null)
			{
				timeScale = playlistRequest.getTimeScale();
				startTime = playlistRequest.getPlaylistStart();
			}

			if(playlistAlignmentInfo != null)
			{
      			// Copied to an array so each item can look at the next item's playlist index.
      			AlignerItem[] items = playlistAlignmentInfo.getStoreItems().toArray(new AlignerItem[0]);

      			if(dvrRebuildDebug)
      			{
      				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(100+19,""),startTime,timeScale,playlistRequest));
      				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(126-112,""),dvrStartIndex,dvrEndIndex));
          			logAlignerItems(FileChunk.split(658/102,""), items);
      			}

      			if(items.length>0)
      			{
          			for(int i=0;i<items.length;i++)
          			{
          				AlignerItem item = items[i];
          				// An item with an alternate entry takes that entry from the alternate
          				// store at the same index. Its start is the item's own DVR start, and its
          				// stop is that start plus the entry duration.
          				if(item.altEntry != null)
          				{
          					DvrMbrAlternateEntry altEntry = item.altEntry;
          					long dvrStart = item.dvrStart;
          					long duration = 0;
          					
          					if(isEntryWithinTimeWindow(timeScale, startTime, altEntry.entry) && isWithinDvrTimeWindow(timeScale, startTime, dvrStart)) 
                    		{
          						DvrManifestEntry manifestEntry = altEntry.store.getRecordedEntryByIndex(mediaType, altEntry.entry.getIndex());
          						if(manifestEntry!=null)
          						{
          	          				duration = manifestEntry.getDuration();
                					long dvrStop = dvrStart+duration;
                        			shiftedEntries.add(new DvrMbrShiftedEntry(altEntry.store, manifestEntry, item.playlistIndex, dvrStart, dvrStop));
          						}
          						else
          						{
          							// A missing alternate entry only logs and is skipped, so the
          							// playlist gets a gap instead of failing.
          							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",399/67),mediaType,altEntry));
          							if(isDebugDetailsOnRecordDNE(dvrAppContext))
          							{
                  						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(-5 - -17,""),playlistRequest));
          								logMissingRecordedEntry(items, altEntry.store, altEntry.entry.getIndex());
          							}
          						}
                			}
          				}
          				else
          				{
          	    			// The last item has no successor to bound it, so it runs from the
          	    			// later of its store index and the first requested index through the
          	    			// last requested index. Each entry's DVR start is shifted by the
          	    			// item's delta.
          	    			if(i==(items.length-1))
    	    				{
    	    					long lastEntryDelta = item.delta; 
          	    				// The shift maps store indexes to playlist indexes. For example,
          	    				// store index 10 with playlist index 12 gives a shift of 2, so
          	    				// store entry 11 becomes playlist entry 13.
          	    				long manifestEntryShift = item.playlistIndex - item.storeIndex;
                  				int manifestEntryStartIndex = (int)Math.max(item.storeIndex,dvrStartIndex);
                  				for(int x=manifestEntryStartIndex;x<=dvrEndIndex;x++)
                  				{
                  		    		DvrManifestEntry manifestEntry = dvrStreamStore.getRecordedEntryByIndex(mediaType, x);
                  		    		if(manifestEntry==null)
                  		    			continue;

                  		    		long dvrStart = manifestEntry.dvrStart+lastEntryDelta;

                        			if(isEntryWithinTimeWindow(timeScale, startTime, manifestEntry) && isWithinDvrTimeWindow(timeScale, startTime, dvrStart))
                        			{
                		    			long duration = manifestEntry.getDuration();
                    					long dvrStop = dvrStart+duration;
                    	        		long manifestEntryIndex = manifestEntry.getIndex() + manifestEntryShift;
                    	    			shiftedEntries.add(new DvrMbrShiftedEntry(dvrStreamStore,manifestEntry, manifestEntryIndex, dvrStart, dvrStop));
                        			}
                  				}
    	    				}
          	    			else
          	    			{
          	    				// A non-last item covers as many store entries as the gap to the
          	    				// next item's playlist index. For example, playlist indexes 12 and
          	    				// 15 cover store entries storeIndex, storeIndex+1 and
          	    				// storeIndex+2.
          	    				long storeItemCount = items[i+1].playlistIndex - item.playlistIndex; 
            					long delta = item.delta;
            	    			long manifestEntryShift = item.playlistIndex - item.storeIndex;
            	    			for(int x=0;x<storeItemCount;x++)
            					{
            	    				try
            	    				{
                	    				DvrManifestEntry manifestEntry = dvrStreamStore.getRecordedEntryByIndex(mediaType, (int)(item.storeIndex+x));
                	    				if(manifestEntry==null)
                	    					continue;
                	    		    	long dvrStart = manifestEntry.dvrStart + delta;

                            			if(isEntryWithinTimeWindow(timeScale, startTime, manifestEntry) && isWithinDvrTimeWindow(timeScale, startTime, dvrStart))
                            			{
                        					long dvrStop = dvrStart + manifestEntry.getDuration();
                        	    			long manifestEntryIndex = manifestEntry.getIndex() + manifestEntryShift;
                        	    			shiftedEntries.add(new DvrMbrShiftedEntry(dvrStreamStore,manifestEntry, manifestEntryIndex, dvrStart, dvrStop));
                            			}
          	    				}
          	    				catch(Exception e)
          	    				{
          	    					// A failure on one entry is printed and the loop moves on to
          	    					// the next index.
          	    					e.printStackTrace();
          	    				}
            					
            					}
          	    			}
          				}
          			}
      			}
      			if(dvrRebuildDebug)
      				logShiftedEntries(shiftedEntries);
			}
			else
			{
				// Without alignment data, entries keep their own timecodes and indexes. Null
				// entries are skipped.
				for(int i=0;i<entriesSize;i++)
				{
					DvrManifestEntry manifestEntry = entries.get(i);
					if(manifestEntry == null)
						continue;
		    		long dvrStart = manifestEntry.getStartTimecode();

		    		if(isEntryWithinTimeWindow(timeScale, startTime, manifestEntry) && isWithinDvrTimeWindow(timeScale, startTime, dvrStart)) 
        			{
        				long dvrStop = manifestEntry.getStopTimecode();
        	    		long manifestEntryIndex = manifestEntry.getIndex();
        	    		shiftedEntries.add(new DvrMbrShiftedEntry(dvrStreamStore,manifestEntry, manifestEntryIndex, dvrStart, dvrStop));
        			}
				}
			}
		}
		return shiftedEntries;
	}

	/**
	 * Dumps the audio and video entries at the missing index, the manifest details of each media
	 * type the store has, and the aligner items. Any exception is swallowed so this logging cannot
	 * break playlist building.
	 */
	private final void logMissingRecordedEntry(AlignerItem[] items, IDvrStreamStore dvrStreamStore, int recordingEntryIndex)
	{
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(Base64.lastIndexOf("",63*41));
			DvrManifestEntry audioEntry = dvrStreamStore.getRecordedEntryByIndex(8, recordingEntryIndex);
			DvrManifestEntry videoEntry = dvrStreamStore.getRecordedEntryByIndex(9, recordingEntryIndex);
			logger.info(String.format(FileChunk.split(27+21,""),recordingEntryIndex,audioEntry));
			logger.info(String.format(Base64.lastIndexOf("",290/71),recordingEntryIndex,videoEntry));
	
	 		if(dvrStreamStore.hasAudio())
				logStreamManifestDetails(dvrStreamStore, 8);
	 		if(dvrStreamStore.hasVideo())
				logStreamManifestDetails(dvrStreamStore, 9);
	 		logAlignerItems("",items);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs index and time bounds in three time bases. It then walks recorded entries looking for
	 * index jumps, such as 4 followed by 7. An empty manifest makes the first-entry reads throw,
	 * and the catch below absorbs that.
	 */
	private final void logStreamManifestDetails(IDvrStreamStore dvrStreamStore, int mediaType)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		try 
		{
			DvrManifestEntry firstEntry = null;
			DvrManifestEntry lastEntry = null;

			firstEntry = dvrStreamStore.getManifest().getFirstEntry(mediaType);
			lastEntry = dvrStreamStore.getManifest().getLastRecordedEntry(mediaType);

			String streamName = dvrStreamStore.getStreamName();
			logger.info(String.format(Base64.lastIndexOf("",468/78),streamName,mediaType,firstEntry.getIndex(),lastEntry.getIndex()));

			logger.info(String.format(FileChunk.split(-39 - -19,""),streamName,mediaType,firstEntry.getStartTimecode(),lastEntry.getStartTimecode()));
			logger.info(String.format(FileChunk.split(27-9,""),streamName,mediaType,firstEntry.getPacketStartTime(),lastEntry.getPacketStartTime()));
			logger.info(String.format(FileChunk.split(7*55,""),streamName,mediaType,firstEntry.getUtcStartTime(),lastEntry.getUtcStartTime()));
			
			List<DvrManifestEntry> entries = dvrStreamStore.getManifest().getRecordedEntries(mediaType);
			boolean gapsExist = false;
			int lastIndex = -1;
			for (DvrManifestEntry dvrManifestEntry : entries) 
			{
				int index = dvrManifestEntry.getIndex();
				if(lastIndex != -1 && lastIndex + 1 != index)
				{
					gapsExist = true;
					logger.info(String.format(Base64.lastIndexOf("",24+112),streamName,mediaType,lastIndex,index));
				}
				lastIndex = index;
			}
			
			if(!gapsExist)
				logger.info(String.format(FileChunk.split(74-33,""),streamName));
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private final void logShiftedEntries(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries) 
			logger.info(FileChunk.split(87+ 12,"")+shiftedEntry);
	}
	
	private final void logAlignerItems(String prefix, AlignerItem[] items)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		for (AlignerItem alignerItem : items) 
			logger.info(prefix+FileChunk.split(-31 - -36,"")+alignerItem);
	}
	
	/**
	 * Only DVR time is checked here, with a tolerance of 100. For example, with start 5000 an
	 * entry at 4950 is kept (5050 is not below 5000), but one at 4800 is dropped.
	 */
	private final boolean isWithinDvrTimeWindow(DvrTimeScale timeScale, long startTime, long dvrStart)
	{
  		if(timeScale == DvrTimeScale.DVR_TIME && (dvrStart+100) < startTime)
  			return false;
  		return true;
	}

	/**
	 * A null entry always fails. Packet time allows 100 of slack and UTC time 1000; DVR time
	 * always passes here because isWithinDvrTimeWindow handles it.
	 */
	private final boolean isEntryWithinTimeWindow(DvrTimeScale timeScale, long startTime, DvrManifestEntry manifestEntry)
	{
		if(manifestEntry == null)
			return false;
  		if(timeScale == DvrTimeScale.PACKET_TIME && (manifestEntry.packetTime+100) < startTime)
  			return false;
  		else if(timeScale == DvrTimeScale.UTC_TIME && (manifestEntry.utcTime+1000) < startTime)
  			return false;
  		return true;
	}
	
	/**
	 * Looks up the alignment shared across renditions through the singleton alignment manager,
	 * using the session's alignment id. Returns null when the session or its DVR info is missing.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if(httpSession == null)
			return null;
		DvrSessionInfo dvrInfo = httpSession.getDvrSessionInfo();
		if(dvrInfo == null)
			return null;
		String playlistAlignmentId = dvrInfo.getPlaylistAlignmentId();
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}
	
	/**
	 * Parses the chunk bytes into an atom tree, picks one top-level atom, then finds its child
	 * that matches the DVR header GUID bytes. Returns null for empty bytes or when either atom is
	 * absent.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk)
	{
		byte[] recordingHeader = dvrChunk.getBytes();
    	if(recordingHeader.length == 0)
    		return null;

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom atom = atomBytesToTree.bytesToAtoms(recordingHeader).getAtom(FileChunk.split(9*55,""));
        if(atom==null)
        	return null;
        IAtom dataAtom = atom.getAtom(FileChunk.split(61+105,""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        if(dataAtom == null)
        	return null;
		
        return AtomDetailParser.parseUUIDDvrHeader(dataAtom);
	}
}

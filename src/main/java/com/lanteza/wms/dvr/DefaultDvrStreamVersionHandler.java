/*
 * Tracks the archive strategy of a DVR stream manager and uses it to decide which existing store
 * to record into or play from, and whether an archived store is loaded or deleted. Each decision
 * first calls getArchiveStrategy, which falls back to a fixed default when the manager throws, and
 * then compares the result against fixed strategy strings. The store searches reverse the
 * manager's store list and take the first store that can record or play. handleArchivedStream asks
 * shouldLoadArchivedStream, then either loads the archive into the manager or logs that it was
 * skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String archivedStreamName)
	{
		// Any exception from the manager is swallowed, so callers get the default strategy string
		// below and never see an exception.
		try
		{
			return streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
		}
		
		return FileChunk.split(32-(-32), "");
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String liveStreamName)
	{
		IDvrStreamStore dvrStoreForRecording = null;
		String archiveStrategy = getArchiveStrategy(streamManager, liveStreamName);
		
		// An existing store is searched for only under this one strategy; under any other strategy
		// the method returns null.
		if (FileChunk.split(567/149, "").equals(archiveStrategy))
		{
			List<IDvrStreamStore> dvrStores = streamManager.getStreamStores();
			if (dvrStores != null && !dvrStores.isEmpty())
			{
				// Reverses the returned list in place so the search starts from its last entry;
				// for stores [A, B, C] where B and C can record, C is chosen.
				Collections.reverse(dvrStores);
				for (IDvrStreamStore dvrStoreForPublishing : dvrStores)
				{
					if (dvrStoreForPublishing.canRecord())
					{
						// valid archive found
						dvrStoreForRecording = dvrStoreForPublishing;
						break;
					}
				}
			}
		}
		
		return dvrStoreForRecording;
	}
	
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String nameToPlay)
	{
		IDvrStreamStore dvrStoreForPlaying = null;
		
		// First, check the current live stream store
		IDvrStreamStore currentStore = streamManager.getRecordingStreamStore();
		// The manager's current recording store wins whenever it can play, and the store list is
		// scanned newest-first only as a fallback.
		if (currentStore != null && currentStore.canPlay())
			dvrStoreForPlaying = currentStore;
		else
		{
			List<IDvrStreamStore> dvrStores = streamManager.getStreamStores();
			if (dvrStores != null && !dvrStores.isEmpty())
			{
				Collections.reverse(dvrStores);
				for (IDvrStreamStore dvrStore : dvrStores)
				{
					if (dvrStore.canPlay())
					{
						dvrStoreForPlaying = dvrStore;
						break;
					}
				}
			}
		}

		return dvrStoreForPlaying;
	}
	
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String liveStreamName, String archiveStreamName, SortedSet<Integer> missingVersions, DvrManifestHolder dvrStreamState)
	{
		boolean loadStream = false;
		
		if (shouldLoadArchivedStream(streamManager, liveStreamName, archiveStreamName, missingVersions, dvrStreamState))
		{
			streamManager.loadArchivedStore(archiveStreamName, dvrStreamState);
			loadStream = true;
		}
		else
		{
			// Logs the skip with the application context and the archive name, and returns false
			// so the caller knows nothing was loaded.
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(-60-54, ""), Base64.lastIndexOf("", -37-(-56)), streamManager.getApplicationInstance().getContextStr(), archiveStreamName));
		}
		
		return loadStream;
	}
	
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String liveStreamName, String archiveStreamName, SortedSet<Integer> missingVersions, DvrManifestHolder dvrStreamState)
	{
		boolean loadStream = false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, liveStreamName);
		// Under this strategy only the archive matching the highest missing version is loaded;
		// with missing versions {3, 5}, version 5 loads and version 3 does not. An empty set makes
		// last() throw.
		if (archiveStrategy.equals(Base64.lastIndexOf("", -55-38)))
		{
			// only need to check if this is the last item
			int newVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(archiveStreamName);
			if (missingVersions.last().intValue() == newVersion)
				loadStream = true;
		}
		else
		{
			// check the archived loading properties
			boolean startStreaming = dvrStreamState.getPropertyBoolean(Base64.lastIndexOf("", -58-42), false);
			boolean startStreamingAlt = dvrStreamState.getPropertyBoolean(FileChunk.split(5+91, ""), false);
			if (startStreaming || startStreamingAlt)
				loadStream = true;
		}
		
		return loadStream;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore dvrStore)
	{
		boolean deleteLastStreamStorage = false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
    	// Deletion is approved only for this one strategy value, whatever store is passed.
    	if (archiveStrategy.equals(Base64.lastIndexOf("", 5*35)))
    		deleteLastStreamStorage = true;
		
    	return deleteLastStreamStorage;
	}

}

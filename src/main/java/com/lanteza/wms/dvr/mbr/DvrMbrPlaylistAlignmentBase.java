/*
 * Aligns playlist indexes and relative times across several bitrate renditions of one recording,
 * so a lookup made against one stream store can be answered from another when needed. The
 * constructor pairs bitrates with stores, registers this object as a recording listener on each
 * store's DVR manager, and reads gap sizes, debug flags and the time scale from the application's
 * DVR properties. Alignment entries are kept in two maps, one by stream name and one by bitrate. A
 * lookup first asks the source stream's own entry. If that entry reports an alternative, or the
 * store has no recorded entry there, it calls the subclass's recalculateAlignment and then
 * searches lower bitrates from nearest down, then higher bitrates upward.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	/**
	 * This is the class object handed to WMSLoggerFactory on every log call, not a logger
	 * instance.
	 */
	private static final Class<DvrMbrPlaylistAlignmentBase> logger = DvrMbrPlaylistAlignmentBase.class;
	 
	/**
	 * Both gap defaults can be overridden by properties in the constructor; getMinimumGapSize
	 * returns one of them according to timeScale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	/**
	 * add keeps both maps in step. Because sortedMap is keyed by bitrate, a second entry with the
	 * same bitrate replaces the first there but stays in streamMap, so size counts stream names.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	/**
	 * Keyed by bitrate, so iteration runs in ascending bitrate order and a repeated bitrate keeps
	 * only the last store given for it.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Passed as the channel type to every store lookup; the constructor lowers it to 8 if any
	 * store reports no video.
	 */
	protected int alignmentType = 9;
	
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	
	protected WMSProperties properties = new WMSProperties();

	
	/**
	 * Bitrates and stores are paired by position, so streamStoreList needs at least as many
	 * elements as bandwidthList or get throws. The id is derived from the stores in ascending
	 * bitrate order.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bandwidthList, List<IDvrStreamStore> streamStoreList)
	{
		int index = 0;
		for(Long bitRate : bandwidthList)
		{
			orderedStores.put(bitRate, streamStoreList.get(index++));
		}
		
		DvrMbrAlignmentManager am = DvrMbrAlignmentManager.getInstance();
		id = am.determineId(orderedStores.values());
		
		for(IDvrStreamStore store : streamStoreList)
		{
			// Registering here is what lets timeReset events trigger recalculateIfNeeded.
			store.getDvrManager().addDvrRecordingListener(this);
		}

		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : streamStoreList)
		{
			// The first store that returns an application instance supplies the properties;
			// properties starts empty, so putAll fills it.
			if(appInstance == null)
				appInstance = store.getAppInstance();
			
			if(!store.hasVideo())
			{
				alignmentType = 8;
			}
		}
		
		if(appInstance != null)
		{
			WMSProperties appProperties = appInstance.getDvrProperties();
			properties.putAll(appProperties);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.split(39 - 2, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf("", 1298 / 196), minimumUtcTimeGapSize);
		// The default here is doDebug's current value, which is still false because doDebug is
		// read on the next line.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.lastIndexOf("", 56 + 70), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.lastIndexOf("", 21 * 7), doDebug);
		// An explicit true property forces UTC time; otherwise DvrMbrUtils chooses the scale from
		// the stores.
		if(properties.getPropertyBoolean(FileChunk.split(788 / 200, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(streamStoreList);
	}
	
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
		
	/**
	 * Unlike the lookup methods, add is not synchronized.
	 */
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}
	
	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	public int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Returns the entries with lower bitrates than the store's entry, in ascending order. If the
	 * stream has no entry, the loop never breaks and every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<>();
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			// if we find the requested stream, then stop searching
			if(entry.getStreamName().equals(store.getStreamName()))
				break;
			
			list.add(entry);
		}
		return list;
	}

	// collects the entries that follow the stream requested by the caller
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		// If the stream has no entry, found stays false and the list comes back empty.
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<>();
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			// if we find the requested stream, then start collecting
			if(entry.getStreamName().equals(store.getStreamName()))
			{
				found = true;
				continue;
			}
			
			if(found)
				list.add(entry);
		}
		return list;
	}
	

	/**
	 * This throws a NullPointerException when the stream has no alignment entry, because get
	 * returns null.
	 */
	public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long chunkIndex2)
	{
		if(doDebug)
		{
			WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 41 * 27), store.getStreamName(), chunkIndex2));
			for(DvrPlaylistAlignmentEntry e : sortedMap.values())
			{
				logManifestEntries(e.getStore());
				WMSLoggerFactory.getLogger(logger).info(Base64.lastIndexOf("", 9 * 51)+e);
			}
		}
		
		return get(store.getStreamName()).getPlaylistIndex(chunkIndex2);		
	}

	
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore srcStore, long playListIndex)
	{
		IDvrStreamStore store = null;
		long timeDelta = 0;
		// If the source stream has no entry, the result keeps a null store with storeIndex equal
		// to playListIndex and a delta of 0.
		long storeIndex = playListIndex;
		
		if(doDebug)
		{
			WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 66 - 50), srcStore.getStreamName(), playListIndex));
			for(DvrPlaylistAlignmentEntry e : sortedMap.values())
			{
				logManifestEntries(e.getStore());
				WMSLoggerFactory.getLogger(logger).info(FileChunk.split(1410 / 221, "")+e);
			}
		}
		
		// This runs before the lookup so the entries cover playListIndex when it lies past any
		// entry's last index.
		recalculateIfIndexMissing(playListIndex);
		
		// always use the source store if we find it
		DvrPlaylistAlignmentEntry srcAlignmentEntry = get(srcStore.getStreamName());
		if(srcAlignmentEntry != null)
		{
			// When hasAlternative returns true, the source entry is skipped and the other bitrates
			// are searched.
			boolean needRecalc = srcAlignmentEntry.hasAlternative(playListIndex);
			if(!needRecalc)
			{
				storeIndex = srcAlignmentEntry.getStoreIndex(playListIndex);
				timeDelta = srcAlignmentEntry.getStoreDelta(playListIndex);
				store = srcStore;

				// A negative storeIndex skips the manifest check, so the result keeps srcStore
				// with that negative index.
				if(storeIndex >= 0)
				{
					DvrManifestEntry e = store.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					if(e == null)
					{
						if(doDebug)
							WMSLoggerFactory.getLogger(logger).info(String.format(FileChunk.split(676 / 209, ""), playListIndex, srcStore.getStreamName(), storeIndex));
						needRecalc = true;
						// After realigning, the values are reset and control falls into the
						// needRecalc branch below, which searches only the other streams.
						recalculateAlignment();
						
						store = null;
						timeDelta = 0;
						storeIndex = -1;
					}
				}
			}
			
			if(needRecalc)
			{
				// findEntryByIndex never returns the source stream's own entry.
				srcAlignmentEntry = findEntryByIndex(srcStore, playListIndex);
				if(srcAlignmentEntry != null)
				{
					store = srcAlignmentEntry.getStore();
					storeIndex = srcAlignmentEntry.getStoreIndex(playListIndex);
					timeDelta = srcAlignmentEntry.getStoreDelta(playListIndex);

					DvrManifestEntry e = store.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					
					if(doDebug)
						WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 54 + 16), playListIndex, store, storeIndex, timeDelta, e));

					// If the chosen store has no recorded entry, the store is cleared so the
					// caller sees an unresolved result.
					if(e == null)
					{
						store = null;
						storeIndex = -1;
						timeDelta = 0;
					}
				}
				else
				{
					if(doDebug)
						WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 1447 / 214), srcStore, playListIndex));
				}
			}
		}
		
		DvrMbrAlignedEntry e = new DvrMbrAlignedEntry(srcStore, playListIndex, store, storeIndex, timeDelta);
		if(doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 86 + 77), 
					srcStore.getStreamName(),
					playListIndex,
					e));
		}
		
		return e;
	}

	
	public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore srcStore, long relativeTime)
	{
		IDvrStreamStore store = null;
		long storeIndex = -1;
		// While resolving, timeDelta holds the store-adjusted time; the result's delta is
		// relativeTime - timeDelta. For example, 10000 adjusted to 9800 gives 200, and with no
		// entry it stays relativeTime, giving 0.
		long timeDelta = relativeTime;
		
		if(doDebug)
		{
			WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 522 / 78), srcStore.getStreamName(), relativeTime));
			for(DvrPlaylistAlignmentEntry e : sortedMap.values())
			{
				logManifestEntries(e.getStore());
				WMSLoggerFactory.getLogger(logger).info(Base64.lastIndexOf("", 119 + 72)+e);
			}
		}
		
		// Time lookups realign only when the entries have drifted apart, not when an index is
		// missing.
		recalculateIfNeeded();
	
		DvrPlaylistAlignmentEntry srcAlignmentEntry = get(srcStore.getStreamName());
		if(srcAlignmentEntry != null)
		{
			boolean needRecalc = srcAlignmentEntry.hasAlternativeByTime(relativeTime);
			if(!needRecalc)
			{
				timeDelta = srcAlignmentEntry.getStoreAdjustedTime(relativeTime);
				
				DvrManifestEntry e = srcStore.getRecordedEntryByTime(alignmentType, timeDelta);
				if(e == null)
				{
					long altTimeDetla = srcStore.getClosestStartTime(alignmentType, timeDelta);
					// This falls back to the closest start time if it is under 500 away. For
					// example, 9800 with a closest start of 10100 differs by 300 and is used;
					// timeDelta itself stays 9800.
					if(Math.abs(altTimeDetla - timeDelta) < 500)
						e = srcStore.getRecordedEntryByTime(alignmentType, altTimeDetla);
				}
				
				if(e != null)
				{
					storeIndex = e.getIndex();
					store = srcStore;
				}
				else
				{
					if(doDebug)
						WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 19 * 51), relativeTime, srcStore.getStreamName(), timeDelta));
					needRecalc = true;
					recalculateAlignment();
					
					// storeIndex is still -1 here, so the search below starts unresolved.
					store = null;
				}
			}
			
			if(needRecalc)
			{
				srcAlignmentEntry = findEntryByTime(srcStore, relativeTime);
				if(srcAlignmentEntry != null)
				{
					timeDelta = srcAlignmentEntry.getStoreAdjustedTime(relativeTime);
					store = srcAlignmentEntry.getStore();
					DvrManifestEntry e = store.getRecordedEntryByTime(alignmentType, timeDelta);
					if(e == null)
					{
						store = null;
						storeIndex = -1;
					}
					else
					{
						storeIndex = e.getIndex();
					}
					if(doDebug)
						WMSLoggerFactory.getLogger(logger).info(String.format(FileChunk.split(25 * 15, ""), relativeTime, store, timeDelta, e));
				}
				else
				{
					if(doDebug)
						WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 33 * 53), srcStore, relativeTime));
				}
			}
		}
		
		DvrMbrAlignedEntry e = new DvrMbrAlignedEntry(srcStore, relativeTime, store, storeIndex, relativeTime - timeDelta);
		
		if(doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logger).info(String.format(Base64.lastIndexOf("", 1020 / 232), 
					srcStore.getStreamName(),
					relativeTime,
					e));
		}
		
		return e;
	}

	
	/**
	 * This reads manifest channel 9 whatever alignmentType is, and logs the first and last
	 * recorded indexes.
	 */
	private final void logManifestEntries(IDvrStreamStore store)
	{
		if(doDebug)
		{
			DvrChannelManifest cm = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = cm.getFirstEntry();
			DvrManifestEntry lastEntry = cm.getLastRecordedEntry();
			
			WMSLoggerFactory.getLogger(logger).info(String.format(FileChunk.split(887 / 157, ""), 
					store.getStreamName(), 
					firstEntry.getIndex(),
					lastEntry.getIndex(),
					firstEntry,
					lastEntry
					));
		}
	}



	private final void recalculateIfIndexMissing(long playListIndex)
	{
		// The values are copied to an array and checked only when there are at least two entries.
		// A recalculation is triggered when playListIndex lies beyond some entry's last playlist
		// index and that entry cannot supply it.
		DvrPlaylistAlignmentEntry[] entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		boolean needRecalc = false;
		if(entries.length > 1)
		{
			for(DvrPlaylistAlignmentEntry entry : entries)
			{
				if(playListIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playListIndex))
				{
					needRecalc = true;
					break;
				}
			}
		}
		
		if(needRecalc)
			recalculateAlignment();
	}


	private final void recalculateIfNeeded()
	{
		if(needsRecalculated())
			recalculateAlignment();
	}


	/**
	 * Subclasses rebuild the alignment entries here. It is called from both lookups and from
	 * timeReset.
	 */
	public abstract void recalculateAlignment();

	
	/**
	 * Compares each entry's delta since its last alignment with the lowest-bitrate entry's delta,
	 * using a fixed threshold of 100 rather than the gap properties. For example, 1000 against
	 * 1150 returns true, and 1000 against 1080 does not.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);

		if(entries.length <= 1)
			return false;
		
		long timeDelta = entries[0].getDeltaSinceLastAlignment(alignmentType);
		
		for(int i=1; i<entries.length; i++)
		{
			if(Math.abs(entries[i].getDeltaSinceLastAlignment(alignmentType) - timeDelta) > 100)
			{
				return true;
			}
		}
		
		return false;
	}
	

	private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore srcStore, long playListIndex)
	{
		DvrPlaylistAlignmentEntry e = null;
		
		// Lower bitrates are reversed so the nearest lower rendition is tried first; higher ones
		// are tried in ascending order only if none matches.
		List<DvrPlaylistAlignmentEntry> list = getAlignmentsBefore(srcStore);
		if(!list.isEmpty())
		{
			Collections.reverse(list);
			e = findFirstEntryByIndex(playListIndex, list);
		}
		
		if(e == null)
		{
			list = getAlignmentsAfter(srcStore);
			if(!list.isEmpty())
				e = findFirstEntryByIndex(playListIndex, list);
		}

		return e;
	}
	
	
	private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore srcStore, long relativeTime)
	{
		DvrPlaylistAlignmentEntry e = null;
		
		List<DvrPlaylistAlignmentEntry> list = getAlignmentsBefore(srcStore);
		if(!list.isEmpty())
		{
			Collections.reverse(list);
			e = findFirstEntryByTime(relativeTime, list);
		}
		
		if(e == null)
		{
			list = getAlignmentsAfter(srcStore);
			if(!list.isEmpty())
				e = findFirstEntryByTime(relativeTime, list);
		}

		return e;
	}
	
	
	/**
	 * Returns the first match in list order, so the caller's ordering decides which rendition
	 * wins.
	 */
	private final DvrPlaylistAlignmentEntry findFirstEntryByTime(long relativeTime, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry e = null;
		
		for(DvrPlaylistAlignmentEntry entry : list)
		{
			if(entry.hasEntryByTime(relativeTime))
			{
				e = entry;
				break;
			}
		}
		
		return e;
	}
	
	
	private final DvrPlaylistAlignmentEntry findFirstEntryByIndex(long playListIndex, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry e = null;
		
		for(DvrPlaylistAlignmentEntry entry : list)
		{
			if(entry.hasEntry(playListIndex))
			{
				e = entry;
				break;
			}
		}
		
		return e;
	}
	
	
	public String getId()
	{
		return id;
	}
	
	
	public int getAlignmentType()
	{
		return alignmentType;
	}


	/**
	 * This is the live key view of orderedStores, not a copy.
	 */
	public Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}


	/**
	 * headMap excludes bitRate and the result is copied into a new set. For example, with 500,
	 * 1000 and 2000, passing 1000 gives {500}.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> set = orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> sortedSet = new TreeSet<Long>();
		sortedSet.addAll(set);
		return sortedSet;
	}
	
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes bitRate, so it is removed afterwards. For example, passing 1000 gives
		// {2000}; a bitrate that is not a key works the same way.
		Set<Long> set = orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> sortedSet = new TreeSet<Long>();
		sortedSet.addAll(set);
		sortedSet.remove(bitRate);
		return sortedSet;
	}


	public IDvrStreamStore getStore(Long selectedBitRate)
	{
		return orderedStores.get(selectedBitRate);
	}
	
	
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}


	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}


	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}


	public int getMinimumGapSize()
	{
		return (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}
	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}
	@Override
	public void timeReset(IDvrStreamStore store, long firstTime, long secondTime, TimeMapRecord timeMap)
	{
		// Of all the listener events, only a time reset acts, and only when the entries have
		// drifted.
		recalculateIfNeeded();
	}
	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}
	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

}

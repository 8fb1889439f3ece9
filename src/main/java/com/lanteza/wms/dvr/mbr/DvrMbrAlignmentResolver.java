/*
 * Builds, for each bitrate of a multi-bitrate DVR stream, a playlist alignment that maps playlist
 * positions to recorded chunks, and fills time one bitrate is missing with chunks from another
 * bitrate. createAlignment and updateAlignment run one fixed pipeline. It reads per-store spans
 * from each manifest's time map, adds gaps inside and at the outer edges of every store's spans,
 * and cuts out time that every store is missing. It then walks each store's spans and gaps to
 * append entries to that bitrate's DvrPlaylistAlignmentEntry. Every stage indexes the spans array
 * by position among bitrates that have a store, so the stages rely on getBitRates and getStore
 * answering the same way throughout one run.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Logging switches, initially false; the constructor may override them from properties and
	 * setLogging may replace them later.
	 */
	private boolean logSpans = false;
	private boolean logDetails = false;
	private boolean logGaps = false;
	private boolean logToSystem = false;

	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	/**
	 * Cached once at construction; isGapLongEnough and the gap-fill threshold use this copy, while
	 * other methods re-read getMinimumGapSize on each call.
	 */
	private int minGapSize = 0;

	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;

	/**
	 * Reads four boolean properties from the alignment's properties; each falls back to the
	 * field's current value (false) when the property is absent.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minGapSize = playlistAlignment.getMinimumGapSize();

		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(Base64.lastIndexOf("", -32 - -51), logSpans);
		logDetails = props.getPropertyBoolean(Base64.lastIndexOf("", -53 - 17), logDetails);
		logGaps = props.getPropertyBoolean(Base64.lastIndexOf("", 33 - -3), logGaps);
		logToSystem = props.getPropertyBoolean(FileChunk.split(809 / 165, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Overrides all four property-derived flags at once; note that logToSystem comes first in the
	 * argument order, unlike the field order.
	 */
	public void setLogging(boolean logToSystem,boolean logSpans, boolean logDetails, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logGaps = logGaps;
	}

	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] debugSpans = getStoreSpans();
		deduceInteriorGaps(debugSpans);
		deduceExteriorGaps(debugSpans);
		removeDuplicateGaps(debugSpans);
		createPlaylistMap(debugSpans);
	}

	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] debugSpans = getStoreSpansUpdate();
		deduceInteriorGaps(debugSpans);
		deduceExteriorGaps(debugSpans);
		removeDuplicateGaps(debugSpans);
		updatePlaylistMap(debugSpans);
	}

	@Override
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = this.playlistAlignment.getBitRates();
		DvrChunkSpans[] debugSpans = new DvrChunkSpans[bitRates.size()];
		int ix = 0;
		for (Long	bitRate : bitRates)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			
			debugSpans[ix] = buildSpans(store,this.playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(Base64.lastIndexOf("", 45 * 21) + store.getContextStr(),debugSpans[ix]);
			ix++;
		}
		
		if (this.logSpans)
		{
			ix = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
	
				logSpans(FileChunk.split(451 / 105, "") + store.getContextStr(),debugSpans[ix]);
				ix++;
			}
		}
		
		return debugSpans;
	}

	@Override
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = this.playlistAlignment.getBitRates();
		DvrChunkSpans[] debugSpans = new DvrChunkSpans[bitRates.size()];
		int ix = 0;
		for (Long		bitRate : bitRates)
		{
			// Fetched before the null-store check because buildSpansUpdate needs the entry's last
			// aligned store index to know where new chunks begin.
			DvrPlaylistAlignmentEntry alignment = this.playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			
			debugSpans[ix] = buildSpansUpdate(alignment,store,this.playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(Base64.lastIndexOf("", 124 + 126) + store.getContextStr(),debugSpans[ix]);
			ix++;
		}
		
		if (this.logSpans)
		{
			ix = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
	
				logSpans(Base64.lastIndexOf("", 10 + 22) + store.getContextStr(),debugSpans[ix]);
				ix++;
			}
		}
		
		return debugSpans;
	}

	/**
	 * Logs every span with its position, then the store's gap set, labelled with the store
	 * identifier.
	 */
	private final void logSpans(String lbl,DvrChunkSpans spans)
	{
		int nSpans = spans.size();
		for (int ix=0;ix<nSpans;ix++)
		{
			DvrChunkSpan span = spans.get(ix);
			log(String.format(FileChunk.split(43 * 57, ""),lbl,spans.identifier,ix,span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		

		logGaps(lbl + " " + spans.identifier, gaps);
	}

	private final void logGaps(String lb, TreeSet<DvrSpanGap> gaps)
	{
		Iterator<DvrSpanGap> itt = gaps.iterator();
		while (itt.hasNext())
		{
			DvrSpanGap foo = itt.next();
			log(String.format(FileChunk.split(95 + 46, ""),lb,foo));
		}
	}

	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			if ((firstEntry == null) || (lastEntry == null))
				return spans;
			

			IDvrTimeMap timemap = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timemap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timemap.getLastRecordedEntry();
			List<DvrManifestTimeMapEntry> timeMapEntries = timemap.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), lastTimeMapEntry.getIndex());
			int nEntries = timeMapEntries.size();

			// durations[i] is span i's length; startIndexList has one extra slot so each span's
			// end index can be read as the next span's start minus one.
			long[] durations = new long[nEntries];
			long[] startIndexList = new long[nEntries+1];

			// The first duration is measured from the first chunk's start, not from the earlier
			// time-map dvrTime, so time before the first chunk is not counted.
			long lastDvrTime = firstEntry.getStartTimecode();
			startIndexList[0] = firstEntry.getIndex();
			for (int ix = 1; ix < nEntries; ix++)
			{
				DvrManifestTimeMapEntry timeMapListEntry = timeMapEntries.get(ix);
				TimeMapRecord timeMapping = timeMapListEntry.getTimeMapping();

				long dvrTime = timeMapping.dvrTime;
				int mapedManifestEntryIndex = timeMapListEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, mapedManifestEntryIndex);
				
				if (this.logDetails)		
					log(String.format(Base64.lastIndexOf("", 13 * 49),FileChunk.split(-9 - -62, ""),timeMapping, manifestEntry));
				
				// Only time-map entries whose chunk index resolves to a recorded manifest entry
				// set a start index and close the previous span's duration; otherwise both slots
				// keep their zero defaults.
				if (manifestEntry != null)
				{
					startIndexList[ix] = mapedManifestEntryIndex;
					durations[ix-1] = dvrTime - lastDvrTime;
					lastDvrTime = dvrTime;
				}
			}
			
			// The last span runs to the last chunk's stop time. Example: first chunk starts at
			// 1000, the next time-map dvrTimes are 5000 and 9000, and the last chunk stops at
			// 12000, so durations are 4000, 4000 and 3000.
			durations[nEntries-1] = lastEntry.getStopTimecode() - lastDvrTime;
			// Continuing that example with start indexes 10, 50 and 90 and last chunk 120: this
			// slot becomes 121, so the spans cover chunks 10-49, 50-89 and 90-120.
			startIndexList[nEntries] = lastEntry.getIndex()+1;

			for (int ix = 0; ix < nEntries; ix++)
			{
				DvrManifestTimeMapEntry listEntry = timeMapEntries.get(ix);
				TimeMapRecord timeMapRecord = listEntry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapRecord);
				span.duration = durations[ix];
				span.startIndex = startIndexList[ix];
				span.endIndex = startIndexList[ix + 1] - 1;
				// The first time-map entry may start before the first chunk (for example at
				// dvrTime 900 against a chunk start of 1000); its times are raised to the chunk's
				// so the span starts at real data.
				if (ix == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}
			return spans;
		}
	}

	private final DvrChunkSpans buildSpansUpdate(DvrPlaylistAlignmentEntry alignment, IDvrStreamStore store,int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();

			long lastIndex = alignment.getLastAlignmentStoreIndex();
			// The long index is narrowed to int for the manifest lookup.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType,(int) (lastIndex+1));
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			if ((firstEntry == null) || (lastEntry == null))
				return spans;
			

			IDvrTimeMap timemap = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timemap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timemap.getLastRecordedEntry();
			List<DvrManifestTimeMapEntry> timeMapEntries = timemap.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), lastTimeMapEntry.getIndex());
			int nEntries = timeMapEntries.size();

			long[] durations = new long[nEntries];
			long[] startIndexList = new long[nEntries+1];

			long lastDvrTime = firstEntry.getStartTimecode();
			startIndexList[0] = firstEntry.getIndex();
			for (int ix = 1; ix < nEntries; ix++)
			{
				DvrManifestTimeMapEntry timeMapListEntry = timeMapEntries.get(ix);
				TimeMapRecord timeMapping = timeMapListEntry.getTimeMapping();

				long dvrTime = timeMapping.dvrTime;
				int mapedManifestEntryIndex = timeMapListEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, mapedManifestEntryIndex);
				
				if (this.logDetails)		
					log(String.format(Base64.lastIndexOf("", 2 + 73),Base64.lastIndexOf("", 451 / 103),timeMapping, manifestEntry));
				
				if (manifestEntry != null)
				{
					startIndexList[ix] = mapedManifestEntryIndex;
					durations[ix-1] = dvrTime - lastDvrTime;
					lastDvrTime = dvrTime;
				}
			}
			
			durations[nEntries-1] = lastEntry.getStopTimecode() - lastDvrTime;
			startIndexList[nEntries] = lastEntry.getIndex()+1;

			for (int ix = 0; ix < nEntries; ix++)
			{
				DvrManifestTimeMapEntry listEntry = timeMapEntries.get(ix);
				TimeMapRecord timeMapRecord = listEntry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapRecord);
				span.duration = durations[ix];
				span.startIndex = startIndexList[ix];
				span.endIndex = startIndexList[ix + 1] - 1;
				if (ix == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}
			return spans;
		}
	}

	final DvrMbrAlternateEntry findAlternateEntry(int alignmentType,long alternateTime, DvrTimeScale timeScale, Long currentBitRate)
	{
		if (this.logDetails)
			log(Base64.lastIndexOf("", 59 + 19) + alternateTime + Base64.lastIndexOf("", 41 - 58) + timeScale + Base64.lastIndexOf("", 90 - 67) + currentBitRate);
		Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(currentBitRate);
		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			// Converting to an array allows the reverse walk, which a Set iterator cannot do.
			Long[] ltlBr = lowerBitRates.toArray(new Long[0]);
			int nbr = ltlBr.length;
			for (int ix = nbr - 1; ix >= 0; ix--)
			{
				Long lowerBitRate = ltlBr[ix];
				IDvrStreamStore lowerStore = this.playlistAlignment.getStore(lowerBitRate);
				DvrManifestEntry alternateEntry = findEntryInStore(alignmentType,alternateTime, timeScale, lowerStore);
				if (alternateEntry != null)
				{
					if (logDetails)
						log(String.format(Base64.lastIndexOf("", 44 - 33),FileChunk.split(603 / 123, ""),currentBitRate,lowerStore.getStreamName(),alternateEntry));
					DvrMbrAlternateEntry foo = new DvrMbrAlternateEntry(alternateEntry,lowerStore);
					return foo;
				}
			}
		}

		Set<Long> higherBitRates = playlistAlignment.getHigherBitRates(currentBitRate);
		if (!CollectionUtils.isEmpty(higherBitRates))
		{
			Iterator<Long> itr = higherBitRates.iterator();
			while (itr.hasNext())
			{
				Long higherBitRate = itr.next();
				IDvrStreamStore higherStore = this.playlistAlignment.getStore(higherBitRate);
				DvrManifestEntry alternateEntry = findEntryInStore(alignmentType,alternateTime, timeScale, higherStore);
				if (alternateEntry != null)
				{
					if (logDetails)
						log(String.format(FileChunk.split(335 / 49, ""),Base64.lastIndexOf("", -43 - -38),currentBitRate,higherStore.getStreamName(),alternateEntry));
					DvrMbrAlternateEntry foo = new DvrMbrAlternateEntry(alternateEntry,higherStore);
					return foo;
				}
			}
		}
		
		// This warning goes straight to the logger, bypassing log(), so it ignores logToSystem.
		if (this.logDetails)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 11 * 51),FileChunk.split(37 * 47, "")));
		return null;
	}

	private final DvrManifestEntry findEntryInStore(int alignmentType,long alternateTime, DvrTimeScale timeScale, IDvrStreamStore alternateStore)
	{
		if (alternateStore == null)
			return null;
		IDvrManifest altManifest = alternateStore.getManifest();
		IDvrTimeMap altTimemap = altManifest.getTimeMap();
		if (!altTimemap.containsTime(alternateTime, timeScale))
			return null;
		long alternateDvrTime = altTimemap.toDvr(alternateTime, timeScale);
		long closestStartTime = altManifest.getClosestStartTime(alignmentType,alternateDvrTime);
		DvrManifestEntry alternateEntry = altManifest.getRecordedEntryByTimeKey(alignmentType,closestStartTime);
		return alternateEntry;
	}

	protected void deduceInteriorGaps(DvrChunkSpans[] spansList)
	{
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int jitter = this.playlistAlignment.getMinimumGapSize();
		long nextExpectedPacketTimecode = 0;
		long nextExpectedUtcTimecode = 0;
		long prevPacketTimecode = 0;
		long prevUtcTimecode = 0;

		long nextPacketTimecode = 0;
		long nextUtcTimecode = 0;
		
		// Counts non-empty stores and is used only in log output.
		int ixList = 0;
		for (DvrChunkSpans spans : spansList)
		{
			if (spans == null)
				continue;
			
			int nSpans = spans.size();
			if (nSpans == 0)
				continue;
			
			DvrChunkSpan spanRecord = spans.get(0);
			prevPacketTimecode = spanRecord.packetTimecode;
			prevUtcTimecode = spanRecord.utcTimecode;
			long duration = spanRecord.duration;


			for (int ix = 1; ix < nSpans; ix++)
			{
				spanRecord = spans.get(ix);
				if (this.logDetails)
					log(String.format(Base64.lastIndexOf("", 59 + 2),Base64.lastIndexOf("", 32 + 55),ixList,ix,spanRecord,timeScale));
				nextPacketTimecode = spanRecord.packetTimecode;
				nextUtcTimecode = spanRecord.utcTimecode;
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					// Example: previous span at 10000 lasting 4000 gives 14000; if the next span
					// starts at 20000 with jitter 500, the gap [14000, 20000] is added.
					nextExpectedPacketTimecode = prevPacketTimecode+duration;
					if (Math.abs(nextExpectedPacketTimecode-nextPacketTimecode) > jitter)
					{
						if (nextPacketTimecode > nextExpectedPacketTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,nextExpectedPacketTimecode,nextPacketTimecode);
							spans.addGap(gap);
							if (logDetails)
								log(String.format(Base64.lastIndexOf("", 3 * 5),Base64.lastIndexOf("", 1308 / 211),gap));
						}
						else
						{
							if (this.logDetails)
								log(String.format(FileChunk.split(75 + 5, ""),Base64.lastIndexOf("", 43 * 43),nextExpectedPacketTimecode,nextPacketTimecode));
						}
					}
				}
				else
				{
					nextExpectedUtcTimecode = prevUtcTimecode+duration;
					if (Math.abs(nextExpectedUtcTimecode-nextUtcTimecode) > jitter)
					{
						if (nextUtcTimecode > nextExpectedUtcTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,nextExpectedUtcTimecode,nextUtcTimecode);
							spans.addGap(gap);
							if (logDetails)
								log(String.format(FileChunk.split(367 / 59, ""),FileChunk.split(291 / 43, ""),gap));
						}
						else
						{
							if (this.logDetails)
								log(String.format(Base64.lastIndexOf("", 1120 / 241),FileChunk.split(38 + 9, ""),nextExpectedUtcTimecode,nextUtcTimecode));
						}
					}
				}

				// The previous values roll forward from each span even when a gap was found, so
				// every comparison is against the immediately preceding span.
				prevPacketTimecode = nextPacketTimecode;
				prevUtcTimecode = nextUtcTimecode;
				duration = spanRecord.duration;
			}

			ixList++;
		}
	}


	protected void deduceExteriorGaps(DvrChunkSpans[] spansList)
	{
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int jitter = this.playlistAlignment.getMinimumGapSize();
		// -1 marks an unset bound. If every store is empty, both stay -1, their difference is 0,
		// and no gap is added for a non-negative jitter.
		long lowestTime = -1;
		long highestTime = -1;
		
		for (DvrChunkSpans nxtSpans : spansList)
		{
			if (nxtSpans == null)
				continue;
			if (nxtSpans.size() == 0)
				continue;
			
			TimeMapRecord firstRecord = nxtSpans.getFirstSpan();
			DvrChunkSpan lastRecord = nxtSpans.getLastSpan();
			long startTime;
			long endTime;
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				startTime = firstRecord.packetTimecode;
				endTime = lastRecord.packetTimecode+lastRecord.duration;
			}
			else if (timeScale == DvrTimeScale.UTC_TIME)
			{
				startTime = firstRecord.utcTimecode;
				endTime = lastRecord.utcTimecode+lastRecord.duration;
			}
			else
			{
				startTime = firstRecord.dvrTime;
				endTime = lastRecord.dvrTime+lastRecord.duration;
			}

			if (lowestTime == -1)
				lowestTime = startTime;
			else
				lowestTime = Math.min(lowestTime, startTime);
			
			if (highestTime == -1)
				highestTime = endTime;
			else
				highestTime = Math.max(highestTime, endTime);
		}

		for (DvrChunkSpans 	nxtSpans : spansList)
		{
			if (nxtSpans == null)
				continue;
			
			// A store with no spans at all is given one gap across the whole common range, so it
			// can be filled entirely from other bitrates.
			if (nxtSpans.size() == 0)
			{
				if (Math.abs(lowestTime-highestTime) > jitter)
				{
					DvrSpanGap nxtGap = new DvrSpanGap(timeScale,lowestTime,highestTime);
					nxtSpans.addGap(nxtGap);
				}
				continue;
			}
			
			TimeMapRecord timeRecord = nxtSpans.get(0);
			long startPacketTimecode = timeRecord.packetTimecode;
			long startUtcTimecode = timeRecord.utcTimecode;
			
			// The second pass uses packet time for PACKET_TIME and UTC time for every other scale.
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(lowestTime-startPacketTimecode) > jitter)
				{
					DvrSpanGap nxtGap = new DvrSpanGap(timeScale,lowestTime,startPacketTimecode);
					nxtSpans.addGap(nxtGap);
				}
			}
			else
			{
				if (Math.abs(lowestTime-startUtcTimecode) > jitter)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale,lowestTime,startUtcTimecode);
					nxtSpans.addGap(gap);
				}
			}
			
			DvrChunkSpan lastSpan = nxtSpans.getLastSpan();
			long endPacketTimecode = lastSpan.packetTimecode+lastSpan.duration;
			long endUtcTimecode = lastSpan.utcTimecode+lastSpan.duration;
			
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(endPacketTimecode-highestTime) > jitter)
				{
					DvrSpanGap nxtGap = new DvrSpanGap(timeScale,endPacketTimecode,highestTime);
					nxtSpans.addGap(nxtGap);
				}
			}
			else
			{
				if (Math.abs(endUtcTimecode-highestTime) > jitter)
				{
					DvrSpanGap nxtGap = new DvrSpanGap(timeScale,endUtcTimecode,highestTime);
					nxtSpans.addGap(nxtGap);
				}
			}
		}

	}

	public void removeDuplicateGaps(DvrChunkSpans[] spansList)
	{
		if ((spansList == null) || (spansList.length == 0))
			return;
		
		if (this.logDetails)
		{
			String lb = String.format(FileChunk.split(36 - -13, ""),Base64.lastIndexOf("", -15 - -35));
			for (DvrChunkSpans nxtList : spansList)
				if (nxtList != null)
					logSpans(lb,nxtList);
		}

		TreeSet<DvrSpanGap> gapsInCommon = new TreeSet<DvrSpanGap>();
		if (spansList.length == 1)
		{
			DvrChunkSpans spans = spansList[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else if (spansList[0] != null)
		{
			TreeSet<DvrSpanGap> first = spansList[0].getGaps();
			for (int ix = 1; ix < spansList.length; ix++)
			{
				if (spansList[ix] == null)
					continue;
				// Copies the running set first so the intersection always starts from the prior
				// result; the store's own gap set passed in is only read.
				TreeSet<DvrSpanGap> tmp = new TreeSet<DvrSpanGap>();
				tmp.addAll(first);
				gapsInCommon = intersectGaps(tmp, spansList[ix].getGaps());
				first = gapsInCommon;
			}
			
			if (this.logSpans)
				logGaps(FileChunk.split(120 - 10, ""),gapsInCommon);
			
			Iterator<DvrSpanGap> itr = gapsInCommon.iterator();
			while (itr.hasNext())
			{
				DvrSpanGap foo = itr.next();
				for (DvrChunkSpans nxtList : spansList)
				{
					if (nxtList == null)
						continue;
					if (logDetails)
						log(String.format(Base64.lastIndexOf("", 36 - -18),nxtList.identifier));

					TreeSet<DvrSpanGap> gaps = nxtList.getGaps();
					// Iterates over a copy because the loop removes and adds entries in the live
					// TreeSet, which would otherwise break its iterator.
					TreeSet<DvrSpanGap> tmpGaps = new TreeSet<DvrSpanGap>(); 
					tmpGaps.addAll(gaps);
					Iterator<DvrSpanGap> itr1 = tmpGaps.iterator();
					while (itr1.hasNext())
					{
						DvrSpanGap nxtInList = itr1.next();
						if (logDetails)
							log(String.format(Base64.lastIndexOf("", 719 / 104),foo,nxtInList));
						if (overlaps(foo, nxtInList))
						{
							if (logDetails)
								log(String.format(FileChunk.split(31 * 61, ""),FileChunk.split(51 * 11, "")));
							// The overlapping gap is replaced by whatever part of it lies outside
							// the common gap; subtractGap drops remainders that are too short.
							gaps.remove(nxtInList);
							List<DvrSpanGap> remainingGaps = subtractGap(nxtInList, foo);
							if (!CollectionUtils.isEmpty(remainingGaps))
							{
								if (logDetails)
									log(String.format(FileChunk.split(117 - 12, ""),remainingGaps));
								gaps.addAll(remainingGaps);
							}
						}
						else
							if (logDetails)
								log(String.format(FileChunk.split(-49 - -20, ""),FileChunk.split(61 * 19, "")));
					}
					
				}
			}
		}

		if (this.logSpans)
		{
			String lb = String.format(FileChunk.split(41 * 33, ""),FileChunk.split(-35 + 71, ""));
			for (DvrChunkSpans nxtList : spansList)
				if (nxtList != null)
					logSpans(lb,nxtList);
		}
	}

	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gapsA, TreeSet<DvrSpanGap> gapsB)
	{
		TreeSet<DvrSpanGap> out = new TreeSet<DvrSpanGap>();
		Iterator<DvrSpanGap> ittA = gapsA.iterator();
		while (ittA.hasNext())
		{
			DvrSpanGap gapA = ittA.next();
			ArrayList<DvrSpanGap> overlaps = gapsOverlapping(gapA, gapsB);
			Iterator<DvrSpanGap> itt = overlaps.iterator();
			while (itt.hasNext())
			{
				DvrSpanGap overlap = itt.next();
				DvrSpanGap intersect = intersectGap(overlap, gapA);
				if (intersect == null)
					continue;
				
				out.add(intersect);
			}
		}
		
		if (this.logDetails)
		{
			log(String.format(Base64.lastIndexOf("", -22 - -1),gapsA));
			log(String.format(FileChunk.split(47 * 33, ""),gapsB));
			log(String.format(FileChunk.split(54 + 96, ""),out));
		}
		
		return out;
	}

	private final DvrSpanGap intersectGap(DvrSpanGap gapA, DvrSpanGap gapB)
	{
		if (this.logGaps)
			log(String.format(Base64.lastIndexOf("", 23 * 39),gapA,gapB));
		if ((gapA == null) || (gapB == null))
			return null;
		
		DvrSpanGap out = null;
		if (!overlaps(gapA, gapB))
		{
			out= null;
		}
		else
		{
			long start = Math.max(gapA.startTime, gapB.startTime);
			long end = Math.min(gapA.endTime, gapB.endTime);
			out = new DvrSpanGap(gapA.timeScale,start, end);
		}

		if (this.logGaps)
			log(String.format(FileChunk.split(-19 - -35, ""),gapA,gapB,out));

		return out;
	}

	private final List<DvrSpanGap> subtractGap(DvrSpanGap orig, DvrSpanGap nxtSubtractGap)
	{
		if (this.logDetails)
			log(String.format(Base64.lastIndexOf("", -47 - 56),orig,nxtSubtractGap));

		List<DvrSpanGap> out = new ArrayList<DvrSpanGap>();
		if (nxtSubtractGap == null)
			return out;
		
		if (!overlaps(orig,nxtSubtractGap))
		{
			if (this.logDetails)
				log(String.format(FileChunk.split(103 - 91, ""), orig));
			out.add(orig);
			return out;
		}

		if ((nxtSubtractGap.startTime == orig.startTime) && (nxtSubtractGap.endTime == orig.endTime))
		{
			if (this.logDetails)
				log(String.format(Base64.lastIndexOf("", 1 - 3), Base64.lastIndexOf("", 55 * 53)));
			return out;
		}
		else if ((nxtSubtractGap.startTime <= orig.startTime) && (nxtSubtractGap.endTime >= orig.startTime))
		{

			// The tail runs from the subtracted gap's end to orig's end. If the subtracted gap
			// also reaches past orig's end, this length is not positive and isGapLongEnough
			// rejects it for a non-negative minimum.
			DvrSpanGap foo = new DvrSpanGap(orig.timeScale,nxtSubtractGap.endTime,orig.endTime);
			if (this.logDetails)
				log(String.format(FileChunk.split(89 + 96, ""),foo));
			if (isGapLongEnough(orig.timeScale,foo))
				out.add(foo);
			else
			{
				if (logDetails)
					log(String.format(FileChunk.split(567 / 126, ""),foo));
			}
		}

		else if ((nxtSubtractGap.startTime <= orig.endTime) && (nxtSubtractGap.endTime >= orig.endTime))
		{
			
			DvrSpanGap foo = new DvrSpanGap(orig.timeScale,orig.startTime,nxtSubtractGap.startTime);
			if (this.logDetails)
				log(String.format(FileChunk.split(51 * 43, ""),foo));
			if (isGapLongEnough(orig.timeScale,foo))
				out.add(foo);
			else
			{
				if (logDetails)
					log(String.format(Base64.lastIndexOf("", -62 - 6),foo));
			}
		}
		else if ((nxtSubtractGap.startTime <= orig.startTime) && (nxtSubtractGap.endTime >= orig.endTime))
		{
			if (this.logDetails)
				log(String.format(FileChunk.split(-50 - 52, ""), Base64.lastIndexOf("", 1131 / 215)));
		}

		else if ((nxtSubtractGap.startTime >= orig.startTime) && (nxtSubtractGap.endTime <= orig.endTime))
		{
			// Example: orig [0, 10000] minus [3000, 5000] leaves [0, 3000] and [5000, 10000], each
			// kept only if its length exceeds minGapSize.
			DvrSpanGap foo1 = new DvrSpanGap(orig.timeScale,orig.startTime,nxtSubtractGap.startTime);
			DvrSpanGap foo2 = new DvrSpanGap(orig.timeScale,nxtSubtractGap.endTime,orig.endTime);
				if (this.logDetails)
				log(String.format(FileChunk.split(342 / 66, ""),foo1,foo2));
			if (isGapLongEnough(orig.timeScale,foo1))
				out.add(foo1);
			else
			{
				if (logDetails)
					log(String.format(FileChunk.split(38 + 44, ""),foo1));
			}
			if (isGapLongEnough(orig.timeScale,foo2))
				out.add(foo2);
			else
			{
				if (logDetails)
					log(String.format(Base64.lastIndexOf("", 39 * 55),foo2));
			}
		}
		return out;
	}

	private final boolean isGapLongEnough(DvrTimeScale timeScale,DvrSpanGap nxtGap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if ((nxtGap.endTime - nxtGap.startTime) > this.minGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if ((nxtGap.endTime - nxtGap.startTime) > this.minGapSize)
				return true;
		}
		return false;
	}

	private final ArrayList<DvrSpanGap> gapsOverlapping(DvrSpanGap target,TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> out = new ArrayList<DvrSpanGap>();
		Iterator<DvrSpanGap> itt = gaps.iterator();
		while (itt.hasNext())
		{
			DvrSpanGap test = itt.next();
			if (overlaps(target,test))
			{
				out.add(test);
			}
		}
		
		if (this.logGaps)
			log(String.format(Base64.lastIndexOf("", 399 / 60),target,gaps,out));
		return out;
	}

	private final boolean overlaps(DvrSpanGap gapA, DvrSpanGap gapB)
	{
		
		boolean out = true;
		if (gapA.endTime <= gapB.startTime)
			out = false;
		else if (gapB.endTime <= gapA.startTime)
			out = false;
		
		if (this.logGaps)
			log(String.format(FileChunk.split(272 / 83, ""),gapA,out?Base64.lastIndexOf("", -13 - -42):Base64.lastIndexOf("", 972 / 187),gapB));
		return out;
	}

	public void createPlaylistMap(DvrChunkSpans[] updatedSpanList)
	{
		Set<Long> bitRates = this.playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(updatedSpanList) || CollectionUtils.isEmpty(bitRates))
			return;
		
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int jitter = this.playlistAlignment.getMinimumGapSize();
		int alignmentType = this.playlistAlignment.getAlignmentType();

		if (this.logSpans)
			log(String.format(Base64.lastIndexOf("", 31 - -5),Base64.lastIndexOf("", 41 * 29),timeScale,alignmentType));
		int ixBitrate = 0;
		for (Long nxtBitRate : bitRates)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(nxtBitRate);
			if (store == null)
				continue;
			IDvrManifest manifest = store.getManifest();
			// ixBitrate advances only for bitrates with a store, matching how getStoreSpans filled
			// the array.
			DvrChunkSpans spans = updatedSpanList[ixBitrate];
			if (this.logSpans)
				log(String.format(FileChunk.split(-34 - -44, ""),Base64.lastIndexOf("", 801 / 133),nxtBitRate,store.getStreamName()));
			DvrPlaylistAlignmentEntry nxtPlaylistAlignment = new DvrPlaylistAlignmentEntry(playlistAlignment,store,nxtBitRate);
			int nextPlaylistIndex = 0;
			long nextPlaylistDvrTime = 0;
			@SuppressWarnings("unchecked")
			ArrayList<Object> segments = spans.getSpansAndGaps(timeScale);
			Iterator<Object> itt = segments.iterator();
			while (itt.hasNext())
			{
				if (this.logSpans)
					log(String.format(Base64.lastIndexOf("", 47 * 7),FileChunk.split(-53 - 6, ""),nextPlaylistIndex,nextPlaylistDvrTime));
				Object nxtObjectInSegmentList = itt.next();
				if (nxtObjectInSegmentList instanceof DvrChunkSpan)
				{
					DvrChunkSpan nxtRecordedSpan = (DvrChunkSpan) nxtObjectInSegmentList;
					
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType,(int) nxtRecordedSpan.startIndex);
					// A span whose first chunk is no longer in the manifest is logged and skipped;
					// the playlist index and time do not advance for it.
					if (manifestEntry == null)
					{
							log(String.format(FileChunk.split(28 - 19, ""),FileChunk.split(33 + 65, ""),nxtRecordedSpan));
					}

					else
					{
						if (this.logSpans)
						{
							log(String.format(FileChunk.split(9 * 49, ""),
				  									FileChunk.split(104 + 94, ""),
				  									nextPlaylistDvrTime,
				  									manifestEntry,
				  									nextPlaylistIndex,
				  									nxtRecordedSpan.startIndex,
				  									nextPlaylistDvrTime - manifestEntry.getStartTimecode()));
						}

						// The last argument is the offset from the chunk's own start time to the
						// playlist time.
						nxtPlaylistAlignment.addSpan(nextPlaylistIndex, nxtRecordedSpan.startIndex, nextPlaylistDvrTime, nextPlaylistDvrTime - manifestEntry.getStartTimecode());
						nextPlaylistDvrTime += nxtRecordedSpan.duration;
	
						// Advances by the span's chunk count. Example: chunks 10-49 at playlist
						// index 0 and time 0, lasting 4000, move the next index to 40 and the time
						// to 4000.
						nextPlaylistIndex += nxtRecordedSpan.endIndex - nxtRecordedSpan.startIndex + 1;
					}
					continue;
				}
				else if (nxtObjectInSegmentList instanceof DvrSpanGap)
				{
					DvrSpanGap nxtGap = (DvrSpanGap)nxtObjectInSegmentList;
					if (this.logSpans)
						log(String.format(Base64.lastIndexOf("", 470 / 103),Base64.lastIndexOf("", 1 - -57),nxtGap));
					long gapStartValue = nxtGap.startTime;
					// fill the gap with entries from other bitrates until too little of it is left
					do
					{
						// The loop stops when less than minGapSize is left, when no other bitrate
						// has a chunk at gapStartValue, or when an added chunk brings
						// gapStartValue within jitter of the gap's end. Example: gap [14000,
						// 20000], minimum 500, borrowed chunks 2000 long: entries are added at
						// 14000, 16000 and 18000, then 20000 + 500 exceeds 20000 and the loop
						// stops.
						if (gapStartValue+this.minGapSize > nxtGap.endTime)
						{
							if (this.logSpans)
								log(String.format(Base64.lastIndexOf("", 35 + 85),FileChunk.split(60 - 63, ""),gapStartValue,nxtGap.endTime));
							break;
						}
						DvrMbrAlternateEntry nxtAlt = findAlternateEntry(alignmentType,gapStartValue, nxtGap.timeScale, nxtBitRate);
						if (this.logSpans)
							log(String.format(Base64.lastIndexOf("", 760 / 194),Base64.lastIndexOf("", 872 / 238),gapStartValue,nxtAlt));
						if (nxtAlt == null)
						{
							break;
						}
	
						DvrManifestEntry altEntry = nxtAlt.entry;
						if (this.logSpans)
							log(String.format(FileChunk.split(1329 / 218, ""),Base64.lastIndexOf("", 102 - 67),nextPlaylistDvrTime,nextPlaylistIndex,-altEntry.getIndex(),altEntry.getDuration()));
						// The borrowed chunk's store index is passed negated, and it occupies
						// exactly one playlist index whatever its duration.
						nxtPlaylistAlignment.addGaps(nextPlaylistIndex, nxtAlt, -altEntry.getIndex(), nextPlaylistDvrTime, nextPlaylistDvrTime - altEntry.getStartTimecode());
						gapStartValue += altEntry.getDuration();
						nextPlaylistDvrTime += altEntry.getDuration();
						nextPlaylistIndex++;
					}
					while (gapStartValue+jitter <= nxtGap.endTime);
				}
			}
			
			if (this.logSpans)
				log(String.format(Base64.lastIndexOf("", 541 / 173),FileChunk.split(23 * 47, ""),nxtPlaylistAlignment));
			// Records where the playlist ended so a later update can continue from this index and
			// time.
			nxtPlaylistAlignment.markLastAlignment(nextPlaylistIndex, nextPlaylistDvrTime);
			this.playlistAlignment.add(nxtPlaylistAlignment);
			ixBitrate++;
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] updatedSpanList)
	{
		Set<Long> bitRates = this.playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(updatedSpanList) || CollectionUtils.isEmpty(bitRates))
			return;
		
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int jitter = this.playlistAlignment.getMinimumGapSize();
		int alignmentType = this.playlistAlignment.getAlignmentType();

		if (this.logSpans)
			log(String.format(FileChunk.split(105 - 38, ""),Base64.lastIndexOf("", 59 * 15),timeScale,alignmentType));
		int ixBitrate = 0;
		for (Long nxtBitRate : bitRates)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(nxtBitRate);
			if (store == null)
				continue;
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = updatedSpanList[ixBitrate];
			if (this.logSpans)
				log(String.format(Base64.lastIndexOf("", 25 + 4),Base64.lastIndexOf("", -17 + 23),nxtBitRate,store.getStreamName()));
			// Assumes createPlaylistMap has already registered an entry for this bitrate, because
			// the entry's next index and time are read without a null check.
			DvrPlaylistAlignmentEntry nxtPlaylistAlignment = this.playlistAlignment.getAlignmentByBitrate(nxtBitRate);
			int nextPlaylistIndex = nxtPlaylistAlignment.getNextPlaylistIndex();
			long nextPlaylistDvrTime = nxtPlaylistAlignment.getNextPlaylistDvrTime();
			@SuppressWarnings("unchecked")
			ArrayList<Object> segments = spans.getSpansAndGaps(timeScale);
			Iterator<Object> itt = segments.iterator();
			while (itt.hasNext())
			{
				if (this.logSpans)
					log(String.format(FileChunk.split(1373 / 250, ""),FileChunk.split(59 * 19, ""),nextPlaylistIndex,nextPlaylistDvrTime));
				Object nxtObjectInSegmentList = itt.next();
				if (nxtObjectInSegmentList instanceof DvrChunkSpan)
				{
					DvrChunkSpan nxtRecordedSpan = (DvrChunkSpan) nxtObjectInSegmentList;
					if (this.logSpans)
						log(String.format(Base64.lastIndexOf("", 98 + 49),FileChunk.split(54 - 24, ""),nxtRecordedSpan));
					
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType,(int) nxtRecordedSpan.startIndex);
					if (manifestEntry == null)
					{
							log(String.format(Base64.lastIndexOf("", 108 + 38),FileChunk.split(7 * 31, ""),nxtRecordedSpan));
					}
	
					else
					{
						if (logSpans)
							log(String.format(Base64.lastIndexOf("", 81 + 99),
			  									Base64.lastIndexOf("", 17 * 5),
			  									nextPlaylistDvrTime,
			  									manifestEntry,
			  									nextPlaylistIndex,
			  									nxtRecordedSpan.startIndex,
			  									nxtRecordedSpan.endIndex,
			  									nextPlaylistDvrTime-manifestEntry.getStartTimecode()));
	
						nxtPlaylistAlignment.addSpan(nextPlaylistIndex, nxtRecordedSpan.startIndex, nextPlaylistDvrTime, nextPlaylistDvrTime - manifestEntry.getStartTimecode());
						nextPlaylistDvrTime += nxtRecordedSpan.duration;
						// Same chunk-count advance as in createPlaylistMap, written as (end + 1) -
						// start.
						nextPlaylistIndex += (nxtRecordedSpan.endIndex+1) - nxtRecordedSpan.startIndex;
					}
					continue;
				}
				else if (nxtObjectInSegmentList instanceof DvrSpanGap)
				{
					DvrSpanGap nxtGap = (DvrSpanGap)nxtObjectInSegmentList;
					if (this.logSpans)
						log(String.format(Base64.lastIndexOf("", 279 / 66),FileChunk.split(21 * 41, ""),nxtGap));
					long gapStartValue = nxtGap.startTime;
					// fill the gap with entries from other bitrates until too little of it is left
					do
					{
						if (gapStartValue+this.minGapSize > nxtGap.endTime)
						{
							if (this.logSpans)
								log(String.format(FileChunk.split(94 - 63, ""),Base64.lastIndexOf("", 376 / 88),gapStartValue,nxtGap.endTime));
							break;
						}
						DvrMbrAlternateEntry nxtAlt = findAlternateEntry(alignmentType,gapStartValue, nxtGap.timeScale, nxtBitRate);
						if (this.logSpans)
							log(String.format(FileChunk.split(62 + 57, ""),FileChunk.split(15 * 41, ""),gapStartValue,nxtAlt));
						if (nxtAlt == null)
						{
							break;
						}
	
						DvrManifestEntry altEntry = nxtAlt.entry;
						if (this.logSpans)
							log(String.format(FileChunk.split(12 - -35, ""),Base64.lastIndexOf("", 3 * 37),nextPlaylistDvrTime,nextPlaylistIndex,-altEntry.getIndex(),altEntry.getDuration()));
						nxtPlaylistAlignment.addGaps(nextPlaylistIndex, nxtAlt, -altEntry.getIndex(), nextPlaylistDvrTime, nextPlaylistDvrTime - altEntry.getStartTimecode());
						gapStartValue += altEntry.getDuration();
						nextPlaylistDvrTime += altEntry.getDuration();
						nextPlaylistIndex++;
					}
					while (gapStartValue+jitter <= nxtGap.endTime);
				}
			}
			
			if (this.logSpans)
				log(String.format(Base64.lastIndexOf("", 394 / 119),Base64.lastIndexOf("", 117 + 112),nxtPlaylistAlignment));
			nxtPlaylistAlignment.markLastAlignment(nextPlaylistIndex, nextPlaylistDvrTime);
			this.playlistAlignment.add(nxtPlaylistAlignment);
			ixBitrate++;
		}
	}
	
	private final void log(String msg)
	{
		if (this.logToSystem)
		{
			System.out.println(msg);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
		}
	}
}

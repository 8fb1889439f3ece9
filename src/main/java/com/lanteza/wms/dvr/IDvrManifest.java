/*
 * DvrManifestBase implements this contract. It covers adding, importing and purging entries,
 * per-type lookups by index, time and range, the next free indices, and conversion to and from
 * bytes.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR store: its entries, one channel per type (0 onMetaData, 8 audio, 9 video,
 * 18 data, 998 time map, 999 codec), keyed by index and by DVR start time
 */
public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	/**
	 * DvrManifestBase sends the entries through addToManifest when persist is true, and otherwise
	 * adds them to memory only.
	 */
	public void importManifest(IDvrManifest manifest, boolean persist);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRange);

	/**
	 * Returns the ranges without removing anything; passing the group to purgeEntries does the
	 * removal.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);

	public DvrChannelManifest getManifestChannel(int type);

	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	/**
	 * One past the highest index seen; in DvrManifestBase, audio, video and data chunks share this
	 * counter.
	 */
	public int getNextChunkIndex();

	public int getNextTimeMapIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public long getDvrTime(int type);

	public long getRecordedDuration(int type);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTime);

	/**
	 * In DvrManifestBase, this and the expand methods return the given time unchanged when the
	 * type has no channel.
	 */
	public long getClosestStartTime(int type, long timecode);

	public long expandStartTime(int type, long time);

	public long expandEndTime(int type, long time);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime);

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maximumCount);

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maximumCount);

	public int getNumberLiveEntries(int type, long startTime);

	public int getNumberRecordedEntries(int type, long startTime, long stopTime);

	/**
	 * skipEntries is passed to each channel's serialize, and deserialize reads the same layout
	 * back.
	 */
	public byte[] serialize(boolean skipEntries);

	public void deserialize(byte[] bytes);
}

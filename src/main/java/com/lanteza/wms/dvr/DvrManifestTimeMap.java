/*
 * Translates packet or UTC times onto the DVR time line using the time map records of the
 * manifest's channel 998. Every call rebuilds the record list from that channel, so it always
 * reflects records added or purged since. findRecord finds the segment that holds a time, and
 * toDvr shifts the time by that segment's offset; a time that falls in no segment is clamped to a
 * segment boundary.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

/**
 * The time map of a manifest, read from its time map channel (998). Each time map record starts a
 * segment of the DVR time line at which the packet and UTC time lines restart; a segment lasts until
 * the DVR time of the next record (the last one until the end of the recording).
 */
public class DvrManifestTimeMap implements IDvrTimeMap
{
	private IDvrManifest manifest = null;

	public DvrManifestTimeMap(IDvrManifest manifest)
	{
		this.manifest = manifest;
	}

	private final DvrChannelManifest getChannel()
	{
		return manifest.getManifestChannel(998);
	}

	/**
	 * Keeps the channel's order and skips entries that are not time map entries or have no record;
	 * the code below treats position i+1 as the next segment, so it relies on that order.
	 */
	private final List<TimeMapRecord> getRecords()
	{
		List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		DvrChannelManifest channel = getChannel();
		if (channel == null)
			return records;
		for (DvrManifestEntry entry : channel.getRecordedEntries())
		{
			if (entry instanceof DvrManifestTimeMapEntry && ((DvrManifestTimeMapEntry) entry).getTimeMapping() != null)
				records.add(((DvrManifestTimeMapEntry) entry).getTimeMapping());
		}
		return records;
	}

	/**
	 * The latest DVR time over video, audio and data, used as the end of the last segment.
	 */
	private final long getRecordingEnd()
	{
		return Math.max(manifest.getDvrTime(9), Math.max(manifest.getDvrTime(8), manifest.getDvrTime(18)));
	}

	/**
	 * Finds the record whose segment holds the given time, the latest one first
	 */
	private final int findRecord(List<TimeMapRecord> records, long time, IDvrConstants.DvrTimeScale timeScale)
	{
		long recordingEnd = getRecordingEnd();
		for (int i = records.size() - 1; i >= 0; i--)
		{
			TimeMapRecord record = records.get(i);
			// Example: records (DVR 0, packet 5000) and (DVR 60000, packet 0) with recording end
			// 90000 give packet spans [5000, 65000) and [0, 30000]. Packet 10000 lies in both and
			// gets the later segment; packet 40000 gets segment 0.
			long segmentEnd = (i + 1 < records.size()) ? records.get(i + 1).dvrTime : Math.max(recordingEnd, record.dvrTime);
			long start = DvrTimeScaleUtils.getTime(record, timeScale);
			long stop = start + (segmentEnd - record.dvrTime);
			// The stop is inclusive only for the last segment, so the exact end of the recording
			// still maps.
			if (time >= start && (time < stop || (i == records.size() - 1 && time == stop)))
				return i;
		}
		return -1;
	}

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		// A DVR time needs no map and is always contained.
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return true;
		return findRecord(getRecords(), time, timeScale) >= 0;
	}

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time;
		List<TimeMapRecord> records = getRecords();
		// With no records, packet and UTC times pass through unchanged.
		if (records.isEmpty())
			return time;

		int index = findRecord(records, time, timeScale);
		if (index >= 0)
		{
			TimeMapRecord record = records.get(index);
			// Example: packet 10000 in the second segment above gives 60000 + (10000 - 0) = 70000.
			return record.dvrTime + (time - DvrTimeScaleUtils.getTime(record, timeScale));
		}

		// outside every segment: clamp to the end of the latest segment starting before the time,
		// or to the start of the recording
		long recordingEnd = getRecordingEnd();
		for (int i = records.size() - 1; i >= 0; i--)
		{
			TimeMapRecord record = records.get(i);
			// Example: packet 70000 lies in no segment above; the second record starts at packet
			// 0, which is not after it, so the result is the recording end 90000.
			if (DvrTimeScaleUtils.getTime(record, timeScale) <= time)
				return (i + 1 < records.size()) ? records.get(i + 1).dvrTime : Math.max(recordingEnd, record.dvrTime);
		}
		// A time before every record's start maps to the first record's DVR time.
		return records.get(0).dvrTime;
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		DvrChannelManifest channel = getChannel();
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrChannelManifest channel = getChannel();
		return channel == null ? null : channel.getRecordedEntryStartingBeforeTime(timecode, inclusive);
	}

	/**
	 * Keeps only time map entries from the channel's index range.
	 */
	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex)
	{
		List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
		DvrChannelManifest channel = getChannel();
		if (channel == null)
			return entries;
		for (DvrManifestEntry entry : channel.getRecordedEntriesInRange(firstIndex, lastIndex))
		{
			if (entry instanceof DvrManifestTimeMapEntry)
				entries.add((DvrManifestTimeMapEntry) entry);
		}
		return entries;
	}
}

/*
 * Maps times on a given time scale onto the DVR time line, tells whether the map covers a time,
 * and finds recorded entries by time or by index range.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The time map of a DVR manifest: where the packet and UTC time lines sit on the DVR time line
 */
public interface IDvrTimeMap
{
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);

	public DvrManifestEntry getLastRecordedEntry();

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex);
}

/*
 * Paired callbacks around chunk additions and purges on a store; both purge calls get the range
 * group, and only the post call also gets the entries that were removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Notified when chunks are added to or purged from a store
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);

	public void postChunkAdded(IDvrStreamStore store);

	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRangeGroup);

	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRangeGroup, List<DvrManifestEntry> purgedEntries);
}

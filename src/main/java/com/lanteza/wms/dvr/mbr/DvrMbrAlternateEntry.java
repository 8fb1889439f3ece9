/*
 * Pairs a DVR manifest entry with the stream store it was read from. toString prints the entry and
 * the store's stream name, or null when there is no store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	// this is the store where the entry came from
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.split(1083 / 205, ""), entry, (store != null ? store.getStreamName() : null));
	}
}

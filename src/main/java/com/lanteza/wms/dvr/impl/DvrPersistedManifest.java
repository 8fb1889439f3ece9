/*
 * A manifest that passes each change to its persister right after the superclass has updated its
 * in-memory state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recordable store: every change is written through its manifest persister
 * (the main manifest on state changes and purges, the entries to their chunk group manifests)
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	/**
	 * When this is null, nothing is written and the manifest acts like its base class.
	 */
	protected IDvrManifestPersister manifestWriter = null;

	public DvrPersistedManifest(DvrStreamStoreBase streamStore, IDvrManifestPersister manifestWriter)
	{
		super(streamStore);
		this.manifestWriter = manifestWriter;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// The first write passes false, while refresh and purge pass true; what the flag means is
		// up to the persister.
		if (manifestWriter != null)
			manifestWriter.persistMainManifest(false);
	}

	@Override
	public void refreshManifest()
	{
		// With refresh disabled, neither the base refresh nor the write runs.
		if (disableManifestRefresh)
			return;
		super.refreshManifest();
		if (manifestWriter != null)
			manifestWriter.persistMainManifest(true);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		super.addToManifest(entries);
		// Only the new entries are written, not the whole main manifest.
		if (manifestWriter != null)
			manifestWriter.persistManifestRecord(entries);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRange)
	{
		List<DvrManifestEntry> purged = super.purgeEntries(purgeRange);
		// A purge that removed nothing causes no write; this assumes super.purgeEntries returns a
		// list, never null.
		if (manifestWriter != null && !purged.isEmpty())
			manifestWriter.persistMainManifest(true);
		return purged;
	}
}

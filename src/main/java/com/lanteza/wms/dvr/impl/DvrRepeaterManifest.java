/*
 * Manifest for the repeater stream store that defers everything to DvrManifestBase, except that
 * refreshManifest does nothing while disableManifestRefresh is set.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase {

	public DvrRepeaterManifest(DvrStreamStoreBase streamStore)
	{
		super (streamStore);
	}
	
	@Override
	public void initialize()
	{
		super.initialize();
	}

	@Override
	public void refreshManifest()
	{
		// While the flag is set, the base refresh is skipped entirely.
		if (disableManifestRefresh)
			return;
		super.refreshManifest();
	}
	
	@Override
	public void addToManifest(List<DvrManifestEntry> packets) {
		super.addToManifest(packets);
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRange) {
		return super.purgeEntries(purgeRange);
	}
	
}

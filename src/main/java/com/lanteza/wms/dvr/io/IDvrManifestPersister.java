/*
 * Contract for pluggable objects that persist DVR manifest data; DvrManifestWriterFactory builds
 * an implementation by class name and calls init with the application, file system and stream
 * store straight after construction.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public abstract void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore dvrStore);

	public abstract void persistMainManifest(boolean footer);

	public abstract void persistManifestRecord(List<DvrManifestEntry> differential);
	
	public abstract void purgeIndividualManifests(final SortedSet<String> indiManifestDeleteNames);
}

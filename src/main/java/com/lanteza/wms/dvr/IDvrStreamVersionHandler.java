/*
 * Policy hooks that a stream manager consults about store versions. They choose the archive
 * strategy for an archived name and which existing store to reuse for recording or playing. For
 * each archived stream found, they decide whether to handle, load or delete it, given the missing
 * version numbers and the persisted manifest state.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versioned store of a stream is recorded to, played, loaded or deleted
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String archivedStreamName);

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String liveStreamName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String nameToPlay);

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String liveStreamName, String archiveStreamName, SortedSet<Integer> missingVersions, DvrManifestHolder dvrStreamState);

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String liveStreamName, String archiveStreamName, SortedSet<Integer> missingVersions, DvrManifestHolder dvrStreamState);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore dvrStore);
}

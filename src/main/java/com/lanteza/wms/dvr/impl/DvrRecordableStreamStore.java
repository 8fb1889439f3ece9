/*
 * Records and plays a stream by writing chunks to a per-stream container on a DVR file system and
 * tracking them in a persisted manifest. The constructor derives the container path from the
 * application instance context and a normalized stream name. init can install an interceptor that
 * vetoes chunks before the base class stores them. initializeStorageSystem builds the file system
 * and manifest writer once, and createManifest hands that writer to the manifest. Purging deletes
 * each chunk entry's artifact, then asks the writer to purge individual manifests for every
 * container the entries touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {

	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class; 

	/**
	 * Set after the first pass of initializeStorageSystem, even when creating the file system
	 * failed, so later calls never rebuild the file system or manifest writer.
	 */
	protected boolean storageSystemInitialized;
	
	protected String streamContainer;			// The container to use on the IDvrFileSystem
	
	/**
	 * Stays null unless init finds a non-empty interceptor property; while null, storeChunks
	 * passes every chunk set straight to the base class.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager manager, String streamName) {
		super(manager, streamName);
		
		canRecord = true;
		canPlay = true;
		
		// Computed in the constructor so the container is ready before initializeStorageSystem
		// hands it to the file system factory.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}
	
	public long storeChunks(int videoTrackId, DvrPacketHolder videoPackets, int audioTrackId, DvrPacketHolder audioPackets, int dataTrackId, DvrPacketHolder dataPackets)
    {
		if (chunkInterceptor != null)
		{
			// A rejected chunk set returns -1 without calling the base class, so nothing is stored
			// for those packets.
			if (!chunkInterceptor.shouldStoreChunk(videoTrackId, videoPackets, audioTrackId, audioPackets, dataTrackId, dataPackets))
				return -1L;
		}
		return super.storeChunks(videoTrackId, videoPackets, audioTrackId, audioPackets, dataTrackId, dataPackets);
    }
	
	public void init() {

		super.init();

		// An empty or missing property value leaves chunkInterceptor null.
		String interceptorStr = properties.getPropertyStr(FileChunk.split(419 / 132, ""), "");
		if (!StringUtils.isEmpty(interceptorStr))
		{
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, interceptorStr);
		}
	}
	
	/**
	 * Initialize the file system for recording
	 */

	protected void initializeStorageSystem() {

		if (!storageSystemInitialized) {

			IApplicationInstance appInstance = dvrManager.getApplicationInstance();

			// Initialize our file system
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), streamContainer);

			// Initialize our manifest writer
			manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);

			// A missing file system is created here; if creation fails the error is only logged,
			// and initialization still completes.
			if (!fileSystem.doesFileSystemExist()) {
				// May need to create it, make sure we can create before start
				// recording
				if (!fileSystem.createFileSystem()) {
					String msg = String.format(Base64.lastIndexOf("", -5 - 36), Base64.lastIndexOf("", 55 + 18), getContextStr(), fileSystem);
					WMSLoggerFactory.getLogger(loggerClass).error(msg);
				}
			}
			
			storageSystemInitialized = true;
		}
	}

	/**
	 * When recording, check to see if we've passed our max recording length.
	 */
	protected void stopIfMaximumRecordingReached() {
		// The limit is measured on the video duration when the stream has video, otherwise on the
		// audio duration.
		int lengthType = 8;		// audio length type
		if (hasVideo())
			lengthType = 9;		// video length type

		if (manifest == null)
			return;		// early in the stream initialization we can get here.
		
		long recordingDuration = manifest.getRecordedDuration(lengthType);
		if (maxRecordingLengthSeconds > 0) {
			// The limit is treated as seconds against a millisecond duration, with 10% slack: for
			// 3600 seconds, recording stops only once the duration exceeds 3600 * 1000 * 1.1 =
			// 3,960,000. A limit of zero or less disables the check.
			if (recordingDuration > (maxRecordingLengthSeconds * 1000 * 1.1))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(15 + 62, ""), getContextStr(), maxRecordingLengthSeconds));
				stopRecording();
			}
		}
	}
	
	
	protected void initPurgeController() {
		// The controller implementation comes from the configured purgeControlClass.
		purgeController = DvrPurgeControllerFactory.createInstance(this, purgeControlClass);
	}

	/**
	 * Builds the stream's container path within the application instance
	 */

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
		String normalizedStreamName = normalizeStreamName(streamName);
		// The container is the context string, IDvrFileSystem.separator, then the normalized
		// stream name, so streams of one application instance share a parent.
		return appInstance.getContextStr() + IDvrFileSystem.separator + normalizedStreamName;
	}

	/**
	 * Used to reconstruct a DvrChunk from an entry
	 */

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry) {

		DvrChunk chunk = null;

		DvrChunkArtifact artifact = manifestEntry.getDvrArtifact();
		// The entry must carry an artifact; its path is what the reader loads the chunk from.
		chunk = DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), artifact.getPath());

		return chunk;
	}

	public void createManifest() {
		// The manifest gets the manifestWriter that initializeStorageSystem created, so storage
		// should be initialized first; isManifestLoaded is set only after initialize returns.
		manifest = new DvrPersistedManifest(this, manifestWriter);
		manifest.initialize();
		isManifestLoaded = true;
	}

	/**
	 * The sorted set drops duplicate containers; a null collection adds nothing.
	 */
	protected void getUniqueContainerSet(SortedSet<String> containers, Collection<DvrManifestEntry> entries) {
		// Get unique set of container directories
		if (entries == null)
			return;

		for (DvrManifestEntry manifestEntry : entries) {
			addUniqueContainer(containers, manifestEntry);
		}
	}


	protected void addUniqueContainer(SortedSet<String> containers, DvrManifestEntry manifestEntry) {
		if (manifestEntry != null) {
			// Null entries, non-chunk entries and chunk entries without an artifact add no
			// container.
			if (manifestEntry instanceof DvrManifestChunkEntry) {
				DvrChunkArtifact chunkArtifact = ((DvrManifestChunkEntry) manifestEntry).getDvrArtifact();
				if (chunkArtifact != null)
					containers.add(chunkArtifact.container);
			}
		}
	}
	
	/*
	 * Remove artifacts associated with manifest entries (delete chunks from the container)
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> entries) {

			// Returns without deleting anything if there are no entries or the file system has not
			// been created yet.
			if (entries == null || entries.isEmpty() || fileSystem == null)
				return;

			SortedSet<String> containers = new TreeSet<String>();
			// Containers are gathered before the deletions so the manifest purge below covers
			// every container touched.
			getUniqueContainerSet(containers, entries);

			for (DvrManifestEntry manifestEntry : entries) {

				if (manifestEntry != null) {
					// Only chunk entries own files; any other entry type is skipped.
					if (manifestEntry instanceof DvrManifestChunkEntry) {
						DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) manifestEntry;
						DvrChunkArtifact dvrArtifact = chunkEntry.getDvrArtifact();
						fileSystem.delete(dvrArtifact.getPath());
					}
				}
			}
			
			// Runs once, after all artifact deletions.
			manifestWriter.purgeIndividualManifests(containers);		// delete individual manifests from the affected container
	}

}

/*
 * Contract of one versioned DVR store. It carries flags for what it may do (record, play, encrypt)
 * and what it holds (video, audio, data), runs its own recording transitions, accepts chunks and
 * metadata, and answers lookups of chunks and manifest entries. Purges arrive as range groups and
 * additions as entry lists. The store also exposes its purge controller, chunker, file system,
 * manifest and owning manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * A DVR stream store: one versioned recording of a stream, its manifest and its chunks
 */
public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public void reset();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();

	public boolean isRecording();

	public boolean isLive();

	public boolean isLoaded();

	/**
	 * Recording transitions report as a boolean whether the store took the change.
	 */
	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	public long storeChunks(int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder);

	public boolean storeOnMetadata(long absTC, long atc, AMFPacket packet);

	/**
	 * Chunk and entry lookups are keyed first by an int media type, then by index or by time.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTime(int type, long time);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxEntries);

	public long getClosestStartTime(int type, long desiredTime);

	public void purgeEntries(DvrManifestEntryRangeGroup entryRangeGroup);

	public void addManifestEntries(List<DvrManifestEntry> entries);

	public String getStreamName();

	public String getContextStr();

	public IDvrPurgeController getPurgeController();

	public int getDvrStorageWindowSeconds();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	public IDvrStreamManager getDvrManager();
}

/*
 * Contract of the live-stream packetizer that records DVR. It keeps a set of versioned stores: one
 * takes recorded chunks, and one is played by default. It drives recording start, stop, pause and
 * resume, takes chunks and metadata, and passes recording, store, time-reset and storage-deletion
 * events on to registered listeners. It also exposes the DVR settings (window, minimum chunks,
 * archive strategy, storage directory, file system class and version handler), plus repeater calls
 * that carry state, manifests and manifest entries by store name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The DVR packetizer of a live stream: owns the versioned stream stores of that stream
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getContextStr();

	public IApplicationInstance getApplicationInstance();

	public WMSProperties getProperties();

	public boolean isActive();

	public void touch(long timestamp);

	public String getStreamBaseName();

	public IDvrStreamStore getRecordingStreamStore();

	public void setRecordingStreamStore(IDvrStreamStore recordingStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	public IDvrStreamStore getStreamStore(String streamName);

	/**
	 * Each recording transition returns an IDvrStreamStore rather than a boolean, unlike the
	 * matching calls on IDvrStreamStore.
	 */
	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public IDvrStreamStore pauseRecording();

	public IDvrStreamStore resumeRecording();

	public IDvrStreamStore loadArchivedStore(String streamToLoad, DvrManifestHolder manifestHolder);

	public void resetStream();

	public boolean canRecord();

	public boolean isRecording();

	public boolean isRecordingPaused();

	public long storeChunks(int firstType, DvrPacketHolder firstDataPacket, int secondType, DvrPacketHolder secondDataPacket, int thirdType, DvrPacketHolder thirdDataPacket);

	public boolean storeOnMetadata(long timecode, long timecodeUTC, AMFPacket packet);

	public void addDvrRecordingListener(IDvrRecordingListener listener);

	public void addDvrStoreListener(IDvrStoreListener listener);

	public void notifyTimeReset(IDvrStreamStore store, long priorMaxTimecodeMsRecorded, long maxTimecodeMsRecordedDelta, TimeMapRecord timeMap);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fs, boolean success);

	public int getDvrStorageWindowSeconds();

	public int getMinimumAvailableChunks();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public String getDvrFileSystemClass();

	public void addRepeaterHeartBeatItem();

	public void stateChange(String storeName, DvrStreamStoreState state);

	public void initialManifest(String storeName, IDvrManifest initialManifest);

	public void initialManifestEnd(String storeName);

	/**
	 * Both repeater item calls fill the list the caller passes in instead of returning a new one.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> responseList);

	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> responseList, long requestSequence);

	/**
	 * Manifest changes name the target store by string instead of by reference, matching
	 * stateChange and initialManifest.
	 */
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup dvrEntryRemovalGroup);

	public void addManifestEntries(String storeName, List<DvrManifestEntry> dvrEntryList);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public String getEncryptionRepeaterSharedSecret();
}

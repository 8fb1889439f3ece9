/*
 * Play-only stream store whose storage, purge, chunk retrieval and artifact removal hooks all do
 * nothing. Its manifest is a DvrRepeaterManifest. Each of the four recording controls logs a
 * warning and returns false, so this store never records.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {

	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class; 
	
	public DvrRepeaterStreamStore(IDvrStreamManager manager, String streamName) {
		super(manager, streamName);
		
		// Marked playable but not recordable, and it starts neither recording, live nor paused.
		canRecord = false;
		canPlay = true;
		
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}
	
	public void init() {
		super.init();
	}

	protected void initializeStorageSystem() {
	}

	protected void initPurgeController() {	// No Repeater purge controller
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry) {
		// The caller gets null for every entry.
		return null;			// No way to retrieve a DvrChunk from another source
	}

	public void createManifest() {
		// Unlike the recordable store, this builds no manifest writer and does not set
		// isManifestLoaded.
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();		
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> entries) {
	}

	public void setIsLive(boolean isLive) {
		
		// The live state can only come from outside, since nothing in this class sets it to true.
		this.isLive = isLive;
		
	}
	
	/**
	 * Always refuses: logs a warning with the context string and reports failure.
	 */
	public boolean startRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn( String.format(Base64.lastIndexOf("", 1 + 34), Base64.lastIndexOf("", 811 / 198), getContextStr()));
		return false;
	}

	public boolean pauseRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn( String.format(Base64.lastIndexOf("", 475 / 79), Base64.lastIndexOf("", 123 - 115), getContextStr()));
		return false;
	}

	public boolean resumeRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn( String.format(Base64.lastIndexOf("", 917 / 231), Base64.lastIndexOf("", 45 * 61), getContextStr()));
		return false;
	}

	public boolean stopRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn( String.format(FileChunk.split(432 / 95, ""), FileChunk.split(20 + 21, ""), getContextStr()));
		return false;
	}

}

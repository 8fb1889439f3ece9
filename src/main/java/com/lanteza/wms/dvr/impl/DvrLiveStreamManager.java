/*
 * Sets up the DVR manager for a live stream and, when storage is enabled, loads archived
 * recordings as soon as base initialization finishes. The same hasStorage flag picks the store
 * type: a recordable store when storage exists, otherwise a repeater store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {

	private static final Class<DvrLiveStreamManager> liveStreamManagerLogClass = DvrLiveStreamManager.class;
	

	@Override
	public void init(String appName, String streamName, IApplicationInstance appInstance,
			LiveStreamPacketizerItem liveStreamPacketizerItem) {	
		// Base initialization runs before the storage check, so the check sees whatever state the
		// base init leaves.
		super.init(appName, streamName, appInstance, liveStreamPacketizerItem);		

		if (hasStorage)
			loadRecordings();
	}

	
	public void loadRecordings() {
		if (!hasStorage) {
			// Called without storage, it only logs a warning that carries the manager's context
			// string, and loads nothing.
			WMSLoggerFactory.getLogger(liveStreamManagerLogClass).warn(String.format(Base64.lastIndexOf("", -70 + 91), Base64.lastIndexOf("", -28 - 50), getContextStr()));
			return;
		}

		// The factory may return null; then no archived recordings are loaded and no error is
		// raised here.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (recordingsLoader!=null)
			recordingsLoader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String streamName) {
		if (hasStorage)
			return new DvrRecordableStreamStore(this, streamName);		
		return new DvrRepeaterStreamStore(this, streamName);
	}
	
	/** 
	 * Returns the String form of this stream manager.
	 */
	@Override
	public String toString() {
		
		// Puts the stream name, both stores, the storage, repeater and recorder flags, the streams
		// and nextVersion into one string.
		return (String.format(FileChunk.split(847 / 152, ""), FileChunk.split(405 / 126, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion));

	}
	
}

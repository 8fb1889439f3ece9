/*
 * init binds the store; shouldStoreChunk then gets the video, audio and data durations and packet
 * holders of each candidate set of chunks.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Decides whether a set of chunks is stored by a recordable store
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore streamStore);

	public boolean shouldStoreChunk(int videoChunkDuration, DvrPacketHolder videoPackets, int audioChunkDuration, DvrPacketHolder audioPackets, int dataChunkDuration, DvrPacketHolder dataPackets);
}

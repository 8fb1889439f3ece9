/*
 * Subclasses can override getEncryptionInfo to choose differently per chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Chooses the encryption used for a DVR chunk as it is played out. By default that is the encryption
 * stored with the chunk's manifest entry for the chunk generation style (1 HLS, 2 Smooth/PlayReady).
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int chunkGenerationStyle, int chunkIndex, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		// Any entry that is not a DvrManifestChunkEntry yields null, and so does a chunk entry
		// without an encryption holder.
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();
		if (encryptions == null)
			return null;
		// The holder is asked by generation style, so an entry can carry different encryption for
		// HLS and for Smooth/PlayReady.
		return encryptions.getEncryption(chunkGenerationStyle);
	}
}

/*
 * Maps a requested playlist index in one stream store to the store and index whose data actually
 * serves it, plus an offset delta. toString prints both sides and substitutes fixed text when
 * either store is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{

	public Object requestedPlaylistIndex;
	public IDvrStreamStore requestedStore;
	// this is the actual source of the data
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	/**
	 * The requested index is boxed into the Object field requestedPlaylistIndex, so it holds a
	 * Long when built through this constructor.
	 */
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 34 - -59), //
				(requestedStore == null ? Base64.lastIndexOf("", 99 + 65) : requestedStore.getStreamName()), //
				requestedPlaylistIndex, //
				actualStore == null ? FileChunk.split(1032 / 240, "") : actualStore.getStreamName(), //
				actualStoreIndex, //
				delta);
	}
}

/*
 * Holds chunks of a store in memory, keyed by media type and index, and evicts the least recently
 * used chunk once more than maxChunks are held.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently stored or retrieved chunks of a store in memory, least recently used out first
 */
public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	public static final int DEFAULT_MAX_CHUNKS = 30;

	protected IDvrStreamStore streamStore = null;
	protected int maxChunks = DEFAULT_MAX_CHUNKS;

	/**
	 * Access order (the third argument true) moves an entry to the end on every get as well as
	 * every put, so removeEldestEntry drops the least recently touched chunk; with maxChunks 30,
	 * the 31st distinct key evicts one.
	 */
	private Map<String, DvrChunk> chunks = new LinkedHashMap<String, DvrChunk>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, DvrChunk> eldest)
		{
			return size() > maxChunks;
		}
	};

	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
	}

	private final String getKey(DvrManifestChunkEntry manifestEntry)
	{
		// Type 9 and index 4 give the key "9:4", so chunks of different types that share an index
		// don't collide.
		return manifestEntry.getType() + ":" + manifestEntry.getIndex();
	}

	public void addToCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
	{
		if (manifestEntry == null || chunk == null)
			return;
		// Both put and get lock the map, because an access-ordered LinkedHashMap changes its
		// structure even on get.
		synchronized (chunks)
		{
			chunks.put(getKey(manifestEntry), chunk);
		}
	}

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestEntry)
	{
		if (manifestEntry == null)
			return null;
		synchronized (chunks)
		{
			return chunks.get(getKey(manifestEntry));
		}
	}
}

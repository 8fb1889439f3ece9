/*
 * init binds a cache to its stream store; chunks are then added and looked up by their manifest
 * chunk entry.
 */
package com.lanteza.wms.dvr;

/**
 * Keeps recently stored or retrieved DVR chunks in memory
 */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore streamStore);

	public void addToCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestEntry);
}

/*
 * Maps a timestamp to a chunk group identifier and a group start time, using a group duration that
 * can be changed.
 */
package com.lanteza.wms.dvr;

/**
 * Groups chunks into "chunk group" containers by time
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timestamp);

	public long calculateChunkGroupTime(long timestamp);

	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);
}

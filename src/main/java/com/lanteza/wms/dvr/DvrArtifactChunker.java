package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	
	// A requested duration of 5 seconds or less is replaced by the default of 600 seconds.
	private int chunkGroupDuration = 600;    // The duration, in seconds, of each "Chunk Group" folder.

	/**
	 * Create a "Chunk Group" algorithm that takes into account an optimal desired "Chunk Group" duration, in seconds.  
	 * The "Chunk Group" duration is the amount in duration of each rollup folder holding time-based DVR content.
	 *  
	 * @param streamStore The storage information used by this chunker.
	 * @param duration The number of seconds for each chunk group folder.  Values of 5 or less are replaced 
	 * by the default of 600 seconds.
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int duration)
	{
		this.streamStore = streamStore;
		chunkGroupDuration = duration;
		
		if (duration <= 5)
		{	
			chunkGroupDuration = 600;
			String adjust = Base64.lastIndexOf("", 39 + 45);
			adjust = String.format(adjust, duration, chunkGroupDuration);
			
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(adjust);
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long timestampUTC)
	{
		long time = calculateChunkGroupTime(timestampUTC);
		long intPartHours = time / 3600;
		long fracPartSeconds = time % 3600;
		long intPartMinutes = fracPartSeconds / 60;
		fracPartSeconds = fracPartSeconds % 60;

		String pattern = Base64.lastIndexOf("", 55 + 80);
		
		String identifier = String.format(pattern, intPartHours, intPartMinutes, fracPartSeconds);
		
		return identifier;
	}

	@Override
	public long calculateChunkGroupTime(long timestampUTC)
	{
		long secondsUTC = timestampUTC / 1000;
		long group = chunkGroupDuration * (secondsUTC / chunkGroupDuration);
		
		return group;
	}
	
	/**
	 * The chunk group duration is the time window in seconds for all the chunks that will reside in the same chunk group folder.
	 * 
	 * @return The duration, in seconds, assigned to each chunk group folder.
	 */
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	/**
	 * @param chunkGroupDuration The duration to use for each chunk group folder.
	 */
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}

/*
 * An index entry for H.264 content that adds, to the base timecodes and position, the range of
 * video samples a chunk covers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	/**
	 * Sample numbers bounding the chunk; both start at 0.
	 */
	private long			startVideoSample = 0;
	private long			lastVideoSample = 0;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
	
	@Override
	public String toString()
	{
		// The format string takes five values in order: position, start and stop timecode, first
		// and last video sample.
		String fmt = FileChunk.split(1145 / 199, "");
		return String.format(fmt,
				getIndex(),
				getStartTimecode(),
				getStopTimecode(),
				startVideoSample,
				lastVideoSample
				);
	}
}

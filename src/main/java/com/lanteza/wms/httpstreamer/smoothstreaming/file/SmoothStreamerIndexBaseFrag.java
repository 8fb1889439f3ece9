/*
 * Built by the reader's indexer: timecode is the start and also the map key, endTimecode is the
 * next fragment's start or the track end, and startSample to endSample is an inclusive range of
 * sample numbers.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a VOD Smooth Streaming track: its time range (100ns units) and the samples it holds.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = 0;
	public long startSample = 0;
	public long endSample = 0;

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode, long startSample, long endSample)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
		this.startSample = startSample;
		this.endSample = endSample;
	}
}

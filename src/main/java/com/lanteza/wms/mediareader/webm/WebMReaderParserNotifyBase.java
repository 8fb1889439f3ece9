/*
 * Callback base for the WebM track parser, whose methods ignore their input. Subclasses override
 * only the events they need and are installed through WebMReaderContext.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * Receives what WebMReaderParser finds; every method does nothing until overridden.
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * A track entry: number, UID, the TrackType element's bytes, default frame duration (ns), codec id and name,
	 * codec private data.
	 */
	public void onTrack(long track, long trackUID, byte[] trackType, long defaultDuration, String codecID, String codecName, byte[] privateData)
	{
	}

	/**
	 * The video settings of a track; displayRect holds the pixel crop (bottom, top, left, right).
	 */
	public void onTrackVideo(long trackID, long trackUID, long pixelWidth, long pixelHeight, long[] displayRect, double frameRate, boolean isInterlaced)
	{
	}

	/**
	 * The audio settings of a track; the parser passes outputSamplingFrequency equal to
	 * samplingFrequency when the file gives none.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}

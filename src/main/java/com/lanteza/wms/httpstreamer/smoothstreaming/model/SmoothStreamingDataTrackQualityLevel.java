/*
 * Immutable pair of four-character code and bitrate, both fixed by the constructor; bitrate stays
 * the string it was given.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One QualityLevel of a live data (text) track of a Smooth Streaming manifest.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}

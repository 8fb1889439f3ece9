/*
 * Holds one edit-list entry of a track: the span it covers in track time, the media time it starts
 * at and the rate media plays at, with accessors and a text form.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	/**
	 * The fields are public, so callers may set them directly as well as through the setters.
	 */
	public long trackDuration = 0;
	public int mediaTime = 0;				// start offset in track
	public double mediaRate = 0;			// rate we play media

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	@Override
	public String toString()
	{
		return Base64.lastIndexOf("", 7 * 39) + trackDuration + Base64.lastIndexOf("", -57 - 17) + mediaTime + FileChunk.split(-21 - 41, "") + mediaRate + "";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}

/*
 * Extends a time-map record with a span of chunk indexes and a duration in the record's time
 * units. toString renders the span's start and end on the packet, UTC and DVR time scales.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex, endIndex;
	public long duration;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long packetTime, long packetTimecode, long timecode)
	{
		super(packetTime, packetTimecode, timecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies only the time and name fields of the record. startIndex, endIndex and duration stay
	 * zero until the caller sets them.
	 */
	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = record.dvrTime;
		span.packetTimecode = record.packetTimecode;
		span.utcTimecode = record.utcTimecode;
		span.name = record.name;
		return span;
	}

	@Override
	public String toString()
	{
		long durationSpanned = this.duration;
		String timecodeStart = formatSeconds(utcTimecode);
		// Each end value is the start plus duration, and the packet and DVR values are divided by
		// 1000.0. For example, packetTimecode 5000 with duration 2000 gives 5.0 and 7.0.
		String timecodeEnd = formatSeconds(utcTimecode + durationSpanned);
		return String.format(Base64.lastIndexOf("", -61 - 58), //
				startIndex, endIndex, durationSpanned, //
				packetTimecode / 1000.0, ((packetTimecode + durationSpanned) / 1000.0), //
				timecodeStart, timecodeEnd, //
				dvrTime / 1000.0, ((dvrTime + durationSpanned) / 1000.0));
	}

	private final String formatSeconds(long timecode)
	{
		// Drops the first ten characters of the formatted seconds, so the formatted text must be
		// at least ten characters long or substring throws.
		return String.format(Base64.lastIndexOf("", 49 * 31), timecode / 1000.0).substring(10);
	}
}

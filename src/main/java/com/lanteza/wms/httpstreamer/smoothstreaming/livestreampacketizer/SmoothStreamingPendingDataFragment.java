/*
 * Plain public-field record with no logic; times are 0 and the payload is null until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A live data track fragment waiting for its header: its time (100ns units) and text payload.
 */
public class SmoothStreamingPendingDataFragment
{
	public long startTime = 0;
	public long duration = 0;
	public String dataPayload = null;
}

/*
 * Passes the media type, codec, a slice of a byte array (block, offset, len) and a timecode
 * straight to the base holder, and adds no state of its own.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerTSHolder;

/**
 * A run of fragment (mdat) bytes of one media type (8 audio, 9 video, 18 data/header): FLV tags as F4V fragments carry them.
 */
public class SanJoseTSHolder extends LiveStreamPacketizerTSHolder
{
	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		super(type, codec, block, offset, len, timecode);
	}
}

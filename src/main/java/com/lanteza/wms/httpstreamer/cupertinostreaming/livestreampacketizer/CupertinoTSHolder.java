/*
 * Extends the base TS holder with a 90 kHz timecode set once in the constructor and only read
 * afterwards; the base keeps the block, type, codec and other timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerTSHolder;

/**
 * A run of muxed segment bytes (TS packets, ADTS/MP3 frames or an ID3 tag) of one media type (8 audio, 9 video, 18 data/header),
 * with its timecode in 90 kHz units too.
 */
public class CupertinoTSHolder extends LiveStreamPacketizerTSHolder
{
	private long timecode90 = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		super(type, codec, block, offset, len, timecode);
		this.timecode90 = timecode90;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
}

/*
 * Once init has bound the stream store, determineUtcTime picks one UTC time from the timebase, the
 * video and audio UTC values and their first packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Chooses the UTC time of a stored chunk set
 */
public interface IDvrChunkUtcDelegate
{
	public void init(DvrStreamStoreBase streamStore);

	public long determineUtcTime(long timebaseUtc, long videoUtc, long videoPacketUtc, AMFPacket firstVideoPacket, long audioUtc, long audioPacketUtc, AMFPacket firstAudioPacket);
}

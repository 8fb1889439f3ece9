/*
 * Each chunk call takes the chunk's DVR timecode, index, duration and collected packets and
 * returns a DvrChunk; an onMetaData chunk is built from a single AMF packet and its packet
 * timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Converts the packets of a chunk into a storable DVR chunk
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrAudioChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrDataChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket packet);
}

/*
 * The can-record checks say which media the writer accepts, and codec info is given separately for
 * audio and video. A chunk is built by startChunk, any number of addToChunk calls, then endChunk
 * with its video and audio timecodes, while sendOnMetadata passes onMetaData packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks that the DVR packet handler cuts out of a live stream
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);

	/**
	 * Receives the chunk index, both codec ids and the start time in stream and UTC time.
	 */
	public void startChunk(int index, int videoCodec, int audioCodec, long timecode, long utcTimecode);

	public void addToChunk(DvrPacketHolder holder);

	public void endChunk(long videoTimecode, long audioTimecode);

	public void sendOnMetadata(long timecode, AMFPacket amfPacket);
}

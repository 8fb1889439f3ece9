/*
 * Declares the sink of a packetizer: startChunk opens a chunk, addToChunk fills it and endChunk
 * closes it. Codec info and metadata are set separately, and the isPacketize flags choose which
 * media it takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int chunkId, int audioTrackId, int videoTrackId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder holder);
	public void setMetaData(SanJosePacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}

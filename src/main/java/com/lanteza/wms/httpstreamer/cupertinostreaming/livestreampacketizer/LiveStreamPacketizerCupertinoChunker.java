/*
 * Works in three steps: choose TS or packed audio, write a header (PAT/PMT, or an ID3 timestamp
 * tag) plus optional header data frames, then walk the packets once. Audio is buffered into a
 * group and flushed when the group is full, when a video packet arrives, or at the end. Video
 * config packets only update the shared packetizer, and data packets are turned into ID3 frames by
 * the application's VOD listener. Every output goes through addBlock, which updates the chunk's
 * size, dataSize and counts. tsPacketizer lives across fillChunk calls, so codec config and
 * counters carry over between segments unless reset.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * Builds one VOD HLS segment from the time ordered FLV style packets a file reader read for it: an MPEG-TS segment
 * (PAT/PMT, video PES per frame, audio PES per group of frames, ID3 data events) or, for audio only renditions,
 * packed audio (ID3 timestamp tag then ADTS/MP3 frames).
 */
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * In TS mode audio is flushed after this many packets; packed audio flushes every packet.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, boolean isAudioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		int streamMode = chunk.getStreamMode();
		if (isAudioOnly)
		{
			// In this code audioCodec 2 selects MP3 and any other value selects AAC. Setting
			// videoCodec to -1 keeps video out of the header.
			streamMode = audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
			videoCodec = -1;
		}
		// Overrides the audio-only choice made just above, so audio-only renditions also come out
		// as TS.
		if (packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		chunk.setStreamMode(streamMode);
		boolean isTS = streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS;

		// Fallback in the 90 kHz clock: a chunk starting at 2000 ms gives 180000. It is used only
		// if no packet below qualifies.
		long startTimecode90 = chunk.getStartTimecode() * 90L;
		for(CupertinoPacketHolder holder : packets)
		{
			// The first packet that has data sets the start time. In audio-only mode only audio
			// packets (type 8) qualify, so a leading video packet is ignored.
			if (holder.getPacket() != null && (!isAudioOnly || holder.getPacket().getType() == 8))
			{
				startTimecode90 = holder.getTimecode90();
				break;
			}
		}

		if (isTS)
		{
			// Resetting before the header makes the packetizer's counters start fresh for this
			// segment.
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			// Header and data-event blocks pass 0 so dataSize counts only media payload.
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec), 0);
		}
		else
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(startTimecode90), 0);

		if (enableDataEvents && id3FramesHeader != null && !id3FramesHeader.isEmpty())
			addBlock(chunk, dataToChunk(id3FramesHeader, isTS, streamMode, startTimecode90), 0);

		CupertinoPacketHolder audioGroup = null;
		for(CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() <= 0)
				continue;
			byte[] data = packet.getData();
			switch(packet.getType())
			{
				case 8:
				{
					if (audioGroup == null)
						audioGroup = new CupertinoPacketHolder();
					// An FLV sound format of 10 (AAC) with a second byte of 0 marks the AAC
					// sequence header.
					boolean isConfig = ((data[0] >> 4) & 0x0f) == 10 && packet.getSize() > 1 && data[1] == 0;
					holder.setCodecConfig(isConfig);
					audioGroup.addHolder(holder);
					// Example with audioGroupCount 3 in TS: three audio packets are flushed as one
					// output block. Packed audio flushes every packet at once.
					if (audioGroup.getPacketCount() >= (isTS ? audioGroupCount : 1))
					{
						flushAudio(chunk, audioGroup, streamMode);
						audioGroup = null;
					}
					break;
				}
				case 9:
				{
					if (isAudioOnly)
						break;
					// Pending audio is written before the video frame so the output keeps timecode
					// order.
					if (audioGroup != null && audioGroup.getPacketCount() > 0)
					{
						flushAudio(chunk, audioGroup, streamMode);
						audioGroup = null;
					}
					// A second byte of 0 marks a codec config packet. It is fed to the packetizer
					// for later frames and adds no block.
					if (packet.getSize() > 1 && data[1] == 0)
						tsPacketizer.videoCodecConfigIngest(packet);
					else
					{
						byte[] ts = tsPacketizer.videoPacketToTS(holder);
						if (ts != null)
						{
							chunk.incVideoCount();
							// An FLV frame type of 1 is a keyframe.
							if (((data[0] >> 4) & 0x0f) == 1)
								chunk.incVideoKeyCount();
							addBlock(chunk, ts, packet.getSize());
						}
					}
					break;
				}
				case 15:
				case 18:
				{
					if (!enableDataEvents)
						break;
					ID3Frames frames = new ID3Frames();
					// The listener fills frames; if it leaves them empty, no block is written.
					appCtx.notifyVODListenerOnFillChunkDataPacket(cupertinoIndex, indexItem, chunk, isAudioOnly, packet, frames);
					if (!frames.isEmpty())
					{
						addBlock(chunk, dataToChunk(frames, isTS, streamMode, holder.getTimecode90()), 0);
					}
					break;
				}
			}
		}
		// Flushes audio still buffered after the last packet.
		if (audioGroup != null && audioGroup.getPacketCount() > 0)
			flushAudio(chunk, audioGroup, streamMode);

		if (enableDataEvents && id3FramesFooter != null && !id3FramesFooter.isEmpty())
			addBlock(chunk, dataToChunk(id3FramesFooter, isTS, streamMode, startTimecode90 + chunk.getDuration() * 90L), 0);
	}

	/**
	 * TS frames carry a 90 kHz timestamp; packed audio variants take only the frames.
	 */
	private byte[] dataToChunk(ID3Frames frames, boolean isTS, int streamMode, long timecode90)
	{
		if (isTS)
			return tsPacketizer.dataPacketsToTS(frames, timecode90);
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			return tsPacketizer.dataPacketsToMP3(frames);
		return tsPacketizer.dataPacketsToAAC(frames);
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder audioGroup, int streamMode)
	{
		byte[] out = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			out = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			out = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			out = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());
		// A null result adds no block and does not raise the audio count.
		if (out != null)
		{
			chunk.incAudioCount();
			addBlock(chunk, out, audioGroup.getDataLen());
		}
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block, int dataLen)
	{
		// Null output from the packetizer is skipped, so no empty block is added.
		if (block == null)
			return;
		chunk.addBlock(block, 0, block.length);
		chunk.incDataSize(dataLen);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		// The flag is also passed to the packetizer, so both layers agree.
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}

/*
 * Serves an MP3 file as timed segments. indexFile reads settings once, then fills the supplied
 * index with codec details, bitrate, duration, an optional ID3 picture and fixed-length time
 * items. fillChunk later takes one of those items, moves the reader to the item's start, turns MP3
 * frames into timestamped packets and passes them to a lazily built chunker. Both public methods
 * hold the inherited lock and share the reader position (currentSample, bitstream), so chunk fills
 * never interleave. Settings are loaded only by indexFile, so the chunker gets them only if
 * indexFile runs before the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int targetChunkMs = 500;
	/**
	 * Length in milliseconds of each index item. fillChunk also uses half of it as the tolerance
	 * before it seeks again.
	 */
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Makes loadProperties do its work only once per reader.
	 */
	private boolean needsConfig = true;
	private boolean firstFrame = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Loads each setting by alternating lookups in application and host properties, with the value
	 * found so far as the default. The last key present wins, and absent keys keep the field
	 * defaults.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (needsConfig)
		{
			IHTTPStreamerApplicationContext httpAppContext = cupertinoIndex.getApplicationContext();
			if (httpAppContext != null)
			{
				// Only this context type supplies the data-event and counter-reset flags; any
				// other context keeps the defaults.
				if (httpAppContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) httpAppContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) httpAppContext).isOnChunkStartResetCounter();
				}
				WMSProperties appProps = httpAppContext.getProperties();
				WMSProperties vhProps = httpAppContext.getAppInstance().getHTTPStreamerProperties();
				targetChunkMs = appProps.getPropertyInt(FileChunk.split(6 + 8, ""), targetChunkMs);
				targetChunkMs = vhProps.getPropertyInt(FileChunk.split(111 + 125, ""), targetChunkMs);
				targetChunkMs = appProps.getPropertyInt(FileChunk.split(840 / 138, ""), targetChunkMs);
				targetChunkMs = vhProps.getPropertyInt(Base64.lastIndexOf("", -61 - -53), targetChunkMs);
				chunkDurationMs = appProps.getPropertyInt(FileChunk.split(4 + 82, ""), chunkDurationMs);
				chunkDurationMs = vhProps.getPropertyInt(Base64.lastIndexOf("", 50 - -15), chunkDurationMs);
				chunkDurationMs = appProps.getPropertyInt(FileChunk.split(867 / 231, ""), chunkDurationMs);
				chunkDurationMs = vhProps.getPropertyInt(Base64.lastIndexOf("", 13 * 47), chunkDurationMs);
				audioGroupCount = appProps.getPropertyInt(FileChunk.split(-34 - -26, ""), audioGroupCount);
				audioGroupCount = vhProps.getPropertyInt(FileChunk.split(35 * 59, ""), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.lastIndexOf("", 45 * 15), audioGroupCount);
				audioGroupCount = vhProps.getPropertyInt(FileChunk.split(67 + 36, ""), audioGroupCount);
				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(Base64.lastIndexOf("", 27 * 13), packetizeAllStreamsAsTS);
			}
			// Cleared even when the context is null, so a missing context leaves the defaults in
			// place for good.
			needsConfig = false;
		}
	}

	/**
	 * Fills the index in a fixed order: mode and codec, picture, bitrate and duration, audio codec
	 * details, time items, then session file info.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadProperties(cupertinoIndex);
		synchronized (lock)
		{
			try
			{
				// stream mode: 1 when packetizing as TS, otherwise 2
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				cupertinoIndex.setStreamMode(streamMode);
				cupertinoIndex.setAudioCodec(2);

				// id3 attached picture
				if (attachedPictures.size() > 0)
				{
					// When there is exactly one picture it is taken whatever its key. Otherwise
					// key 16 is tried, then key 3, then the first picture found.
					ID3V2FrameAttachedPicture atitle = null;
					if (attachedPictures.size() == 1 && atitle == null)
					{
						for (Object aapic : attachedPictures.values())
						{
							atitle = (ID3V2FrameAttachedPicture) aapic;
							break;
						}
					}

					if (atitle == null)
						atitle = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(16));
					if (atitle == null)
						atitle = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(3)); // 3 = cover (front)
					if (atitle == null)
					{
						for (Object aapic : attachedPictures.values())
						{
							atitle = (ID3V2FrameAttachedPicture) aapic;
							break;
						}
					}

					if (atitle != null)
					{
						ID3Frames id3FramesHeader = cupertinoIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							int imageSize = atitle.getSize();
							// Pictures of 262144 bytes (256 KiB) or more are only logged and never
							// put into the ID3 header.
							if (imageSize < 262144)
								id3FramesHeader.putFrame(atitle);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf("", 60 - -57) + stream.getContextStr() + Base64.lastIndexOf("", 605 / 182) + imageSize);
						}
					}
				}

				// this.duration is in milliseconds; the index takes seconds.
				double duration = (double) this.duration / 1000.0;

				// Bitrate is bits per second. For example, 4,000,000 bytes over 250 s gives
				// 32,000,000 / 250 = 128,000. A zero duration or size skips this step and avoids
				// dividing by zero.
				if (duration > 0 && streamSize > 0)
					cupertinoIndex.setAudioBitrate((int) Math.round(((double) (streamSize * 8)) / duration));

				cupertinoIndex.setDuration(duration);

				MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();

				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				// A codec whose object type is not 34 is still indexed; it is only logged as a
				// warning instead of info.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf("", -15 - 1) + stream.getContextStr() + FileChunk.split(57 * 33, "") + codecInfoAudio.toCodecsStr() + FileChunk.split(532 / 136, "") + codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(-42 - -47, "") + stream.getContextStr() + FileChunk.split(-27 + 35, "") + codecInfoAudio.toCodecsStr() + Base64.lastIndexOf("", -66 - -49) + codecInfoAudio.toString());
				}

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();

				// The play window defaults to the whole file. With playStart 5000 and playDuration
				// 12000 on a 60,000 ms file, the window runs from 5000 to 17,000 ms.
				long startPos = 0;
				if (playStart > 0)
					startPos = playStart;

				long stopPos = this.duration;
				if (playDuration > 0)
					stopPos = Math.min(this.duration, playStart + playDuration);

				int cnt = 0;
				do
				{
					// Cuts the window into items of chunkDurationMs, with the last one shorter.
					// For 0 to 25,000 ms at 10,000, the items are 0–10,000, 10,000–20,000 and
					// 20,000–25,000. If the window is empty, no item is added.
					long durationMs = chunkDurationMs;
					if (startPos + durationMs > stopPos)
						durationMs = stopPos - startPos;
					if (durationMs <= 0)
						break;
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(++cnt);
					indexItem.setStartTimecode(startPos);
					indexItem.setStopTimecode(startPos + durationMs);

					// no sample positions for index items
					long startTempSample = -1;
					long stopTempSample = -1;
					indexItem.setStartVideoSample(startTempSample);
					indexItem.setLastVideoSample(stopTempSample);
					cupertinoIndex.addIndexItem(indexItem);
					startPos += durationMs;
				}
				while (startPos < stopPos);
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, (double) this.duration / 1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), info);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.split(63 * 59, "") + ex.toString());
			}
		}
	}

	/**
	 * The chunker copies the current settings once on creation. Setter calls made after that do
	 * not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		return chunker;
	}

	/**
	 * Fills one chunk with the MP3 frames from the item's start timecode up to the first frame
	 * that reaches its stop timecode.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpAppContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean allowChunkAlign, ID3Frames id3Frames, ID3Frames id3FramesAccum)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				long startPos = indexItem.getStartTimecode();
				long stopPos = indexItem.getStopTimecode();

				chunk.setStartTimecode(startPos);
				chunk.setDuration(stopPos - startPos);

				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				chunk.setStreamMode(streamMode);

				// Both timecodes come from currentSample, which is kept from the previous call.
				long startTc = sample2TC(currentSample);
				long startTc90 = sample290(currentSample);

				// seek to proper block
				if (startTc < startPos || startTc >= (startPos + chunkDurationMs / 2))
				{
					PlaylistSeekResult playlistSeekResult = seek(startPos, 3);
					if (playlistSeekResult != null)
					{
						setStreamPosition(playlistSeekResult.getStreamPos());
						startTc = sample2TC(currentSample);
						startTc90 = sample290(currentSample);
					}
				}
				
				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				javazoom.jl.decoder.Header h = null;

				// read MP3 frames into packets
				while ((h = bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							// bitrateErrorSent limits this error to one log per reader; the chunk
							// still gets the packets read so far.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(1300 / 197, "") + bitstream.framesize + FileChunk.split(211 / 34, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					// packet header byte + sync header + frame data
					int mp3ByteLength = bitstream.framesize + 5;
					if (mp3ByteLength > 0)
					{
						byte[] metaData = null;
						if (firstFrame)
						{
							int layer = MP3Utils.layerToObjectType(h.layer());
							String metaStr = Base64.lastIndexOf("", -16 - -48) + layer;

							firstFrame = false;
						}

						AMFPacket mdatPacket = new AMFPacket(8, 0, mp3ByteLength);
						// Each packet is stamped with the time of its own first sample. The
						// timecodes move forward only after the frame is copied.
						mdatPacket.setAbsTimecode(startTc);

						CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(mdatPacket, startTc90);
						packetList.add(packetHolder);

						byte[] mdat = mdatPacket.getData();

						int offset = 0;

						mdat[offset++] = packetHeader[0];

						h.getSyncHeader(syncHeader);
						System.arraycopy(syncHeader, 0, mdat, offset, syncHeader.length);

						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, mdat, offset, bitstream.framesize);
						offset += bitstream.framesize;
					}

					bitstream.closeFrame();
					// Moves forward one frame of samples. The frame that reaches stopPos is the
					// last one taken, and the next call starts after it.
					currentSample += samplesPerFrame;
					startTc = sample2TC(currentSample);
					startTc90 = sample290(currentSample);
					if (startTc >= stopPos)
						break;
				}

				// Hands the collected packets to the shared chunker, which builds the chunk
				// itself.
				chunker.fillChunk(httpAppContext, cupertinoIndex, indexItem, allowChunkAlign, chunk, packetList, -1, 2, id3Frames, id3FramesAccum);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.split(960 / 138, "") + ex.toString());
				ex.printStackTrace();
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * This only has an effect if it is called before the first fillChunk creates the chunker.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}

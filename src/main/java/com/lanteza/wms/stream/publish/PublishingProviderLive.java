/*
 * Replays a live source stream, looked up by name in the application's stream map, into a
 * Publisher, one batch per play() call. play() keeps lastSeq and forwards only queued packets
 * newer than it. On the first call it picks a start packet: the newest packet or, if enabled, an
 * earlier key frame. It can then hold back the newest video so the output delay stays fixed.
 * sendPacket() moves each timecode so that lastTimecode maps to startOffset. It sends metadata
 * once, and the codec config once before the first audio and the first video packet.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode, so output time starts at this value.
	 */
	private long startOffset = 0;
	private String streamName = null;
	private boolean first = true;
	/**
	 * Sequence number of the last packet handed on; play() sends only queued packets whose
	 * sequence is above it.
	 */
	private long lastSeq = -1;
	/**
	 * Source timecode that maps to output time zero, before startOffset is added; sendPacket()
	 * drops anything earlier.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * Starts true, so non-key video frames are skipped until a key frame has gone out; it is set
	 * true again whenever the start point has left the queue.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Wall-clock limit in milliseconds, counted from the first play() call; zero means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video the backward search walks through while looking for an earlier key
	 * frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span of video from the chosen start key frame to the queue end when play started; later
	 * calls hold back roughly this much of the newest video.
	 */
	private long keyFrameOffset = 0;

	/**
	 * Sets a default start at the current head packet; play()'s first pass replaces both values.
	 */
	public PublishingProviderLive(Publisher publisher, long startOffset, String streamName)
	{
		this.startOffset = startOffset;
		this.streamName = streamName;
		
		IMediaStream srcStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (srcStream == null)
			return;
		
		List<AMFPacket> playPackets = srcStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;

		// set default starting point
		AMFPacket headPacket = playPackets.get(playPackets.size() - 1);
		lastSeq = headPacket.getSeq();
		lastTimecode = headPacket.getAbsTimecode();

		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	@Override
	public void close()
	{
	}

	@Override
	public boolean seek(long seekPosition)
	{
		return false;
	}
	
	@Override
	public boolean seek(long seekPosition, int flags)
	{
		return false;
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
		MediaStreamMap srcStreams = publisher.getAppInstance().getStreams();
		long currentTime = System.currentTimeMillis();
		
		if (startTime < 0)
			startTime = currentTime;
		
		// Example: duration 60000 and the first call at T make every call from T+60000 on return
		// false.
		if (duration > 0 && (currentTime - startTime) >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream srcStream = srcStreams.getStream(this.streamName);
		if (srcStream == null)
			return playing;
				
		List<AMFPacket> playPackets = srcStream.getPlayPackets();
		if (playPackets.size() == 0)
			return playing;
		
		if (realTimeStart < 0)
			realTimeStart = currentTime;
		
		// Runs once, on the first call that finds queued packets.
		if (first)
		{
			// locate first key frames and relocate to it
			AMFPacket keyFrame = srcStream.getLastKeyFrame();
			AMFPacket startPacket = playPackets.get(playPackets.size() - 1);

			// Walks backwards from the newest packet, summing gaps between video frames, until a
			// key frame is found or the buffer time is used up.
			if (startOnPreviousKeyFrame)
			{
				// first look for a key frame
				long nextAbsTimecode = -1;
				long bufferTimecode = 0;
				for (int i = playPackets.size() - 1; i >= 0; i--)
				{
					AMFPacket amfPacketTmp = playPackets.get(i);
					if (amfPacketTmp != null && amfPacketTmp.getType() == 9) // video
					{
						// find or calculate frame durations for each sample
						long absTimecodeTmp = amfPacketTmp.getAbsTimecode();
						if (nextAbsTimecode >= 0)
						{
							// clamp negative and oversized gaps between video frames
							long frameDuration = nextAbsTimecode - absTimecodeTmp;
							if (frameDuration < 0)
								frameDuration = 0;
							
							// Gaps over 1.5 s count as 33 ms, so a timecode jump cannot exhaust
							// the search window at once.
							if (frameDuration > 1500)
								frameDuration = 33;
								
							bufferTimecode += frameDuration;
							// With no key frame inside the window, the start stays at the head
							// packet and the stream's last key frame is sent separately below.
							if (bufferTimecode >= startOnPreviousBufferTime)
								break;
						}
						
						nextAbsTimecode = absTimecodeTmp;
						
						if (FLVUtils.isVideoKeyFrame(amfPacketTmp))
						{
							startPacket = amfPacketTmp;
							// Clearing keyFrame skips the separate key frame send; the forward
							// loop sends this frame itself.
							keyFrame = null;
							// sum video frame durations from the key frame to the end of the queue
							
							long tmpBufferTimecode = 0;
							long currentTimeCode = amfPacketTmp.getAbsTimecode();
							long nextTimeCode = currentTimeCode;
							
							// Sums video gaps forward from the found key frame with the same
							// clamping. Example: frames 33 ms apart, 90 frames after it, gives an
							// offset of 2970.
							for (int k = i + 1; k < playPackets.size(); k++)
							{
								AMFPacket amfPacketK1 = playPackets.get(k);
								if (amfPacketK1 != null && amfPacketK1.getType() == 9) // video
								{
									// find or calculate frame durations for each sample
									nextTimeCode = amfPacketK1.getAbsTimecode();
									
									long frameDuration = nextTimeCode - currentTimeCode;
									if (frameDuration < 0)
										frameDuration = 0;
									
									if (frameDuration > 1500)
										frameDuration = 33;
										
									tmpBufferTimecode += frameDuration;
									currentTimeCode = nextTimeCode;
								}
							}
							keyFrameOffset = tmpBufferTimecode;
							break;
						}
					}
				}
			}
			
			if (startPacket != null)
			{
				// One below the start packet's sequence, so the forward loop below sends the start
				// packet itself.
				lastSeq = startPacket.getSeq()-1;
				lastTimecode = startPacket.getAbsTimecode();
			}
			
			// Sends an empty audio packet, then the last key frame, both stamped at lastTimecode,
			// so output starts at startOffset with a decodable picture and with metadata already
			// sent.
			if (keyFrame != null)
			{
				sendPacket(srcStream, publisher, null, lastTimecode);
				sendPacket(srcStream, publisher, keyFrame, lastTimecode);
			}
			first = false;
		}

		AMFPacket headPacket = playPackets.get(playPackets.size() - 1);
		// No new packets since the last call.
		if (headPacket.getSeq() == lastSeq)
			return playing;
		
		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.split(3 * 57, "") + playPackets.size() + "" + headPacket.getSeq() + "" + lastSeq);
		
		// Assumes consecutive sequence numbers. Example: 10 queued packets, head seq 110, lastSeq
		// 105 gives index 5, the packet with seq 106.
		int firstPacket = (int)(playPackets.size() - (headPacket.getSeq() - lastSeq));
		
		if (firstPacket < 0)
		{
			// start packet has left the queue, wait for the next key frame
			waitingForKeyFrame = true;
			// Packets were missed, so sending restarts at the oldest queued packet and waits for a
			// key frame.
			firstPacket = 0;
		}
		
		int lastPacket = playPackets.size();

		long nextAbsTimecode = -1;
		long bufferTimecode = 0;
		// Walks back from the newest video frame and moves lastPacket down while the summed span
		// stays under keyFrameOffset - 1. Example: offset 100, frames 33 ms apart: the sum reaches
		// 99 at the third frame back, so the two newest frames wait for a later call.
		if (keyFrameOffset > 0)
		{
			for (int i = playPackets.size() - 1; i >= 0; i--)
			{
				AMFPacket amfPacketTmp = playPackets.get(i);
				if (amfPacketTmp != null && amfPacketTmp.getType() == 9) // video
				{
					// find or calculate frame durations for each sample
					long absTimecodeTmp = amfPacketTmp.getAbsTimecode();
					if (nextAbsTimecode >= 0)
					{
						// clamp negative and oversized gaps between video frames
						long frameDuration = nextAbsTimecode - absTimecodeTmp;
						if (frameDuration < 0)
							frameDuration = 0;
						
						if (frameDuration > 1500)
							frameDuration = 33;
							
						bufferTimecode += frameDuration;
						if (bufferTimecode >= keyFrameOffset-1)
							break;
						
						// hold back the newest packets by the key frame offset
						lastPacket = i + 1;
					}
					
					nextAbsTimecode = absTimecodeTmp;
				}
			}
		}
		
		for (int i = firstPacket; i < lastPacket; i++)
		{
			AMFPacket amfPacket = playPackets.get(i);

			// Only video is filtered; audio and data packets pass while waiting.
			if (waitingForKeyFrame)
			{
				if (amfPacket.getType() == 9) // video
				{
					if (FLVUtils.isVideoKeyFrame(amfPacket))
						waitingForKeyFrame = false;
					else
						continue;
				}
			}
						
			sendPacket(srcStream, publisher, amfPacket, -1);
			// Skipped frames don't advance lastSeq; it follows the last packet actually sent.
			lastSeq = amfPacket.getSeq();
		}
		
		
		return playing;
	}

	/**
	 * Sends one packet, or an empty audio packet when amfPacket is null. absTimecode, when not
	 * negative, replaces the packet's own timecode.
	 */
	private final void sendPacket(IMediaStream srcStream, Publisher publisher, AMFPacket amfPacket, long absTimecode)
	{
		long dstTimecode = 0L;
		
		// Example: lastTimecode 50000, packet 50400, startOffset 1000 gives 1400; a packet at
		// 49900 gives -100 and is dropped.
		dstTimecode = (absTimecode < 0 ? amfPacket.getAbsTimecode() : absTimecode) - lastTimecode;
		if (dstTimecode < 0)
			return;
		
		dstTimecode += startOffset;
		
		// Runs on the first packet that passes the timecode check. The pending flag is cleared
		// even if sending is turned off or fails, so metadata is tried only once.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider streamMetaDataProvider = srcStream.getMetaDataProvider();
					if (streamMetaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						streamMetaDataProvider.onStreamStart(metaDataPackets, absTimecode);
						for (AMFPacket metaDataPacket : metaDataPackets)
						{
							if (metaDataPacket == null || metaDataPacket.getSize() <= 0)
								continue;

							byte[] metaDataBytes = metaDataPacket.getData();
							if (metaDataBytes == null)
								continue;
							
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf("", 27 - -49) + dstTimecode);

							publisher.addDataData(metaDataBytes, metaDataBytes.length, dstTimecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.lastIndexOf("", 32 - 16)+e.toString());
					e.printStackTrace();
				}
			}
			metadataPending = false;
		}
		
		if (amfPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf("", 7 * 63) + dstTimecode + Base64.lastIndexOf("", 13 * 13));
			publisher.addAudioData(new byte[0], 0, dstTimecode);
		}
		else
		{
			int type = amfPacket.getType();
			switch (type)
			{
				case 15: // data
				case 18:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.split(17 * 47, "") + dstTimecode + "" + amfPacket.getSeq());
					publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), dstTimecode);
					break;
				case 8: // audio
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf("", 252 / 71) + dstTimecode + "" + amfPacket.getSeq());
					// The codec config valid at this packet's timecode goes out once, just before
					// the first audio packet, with the same output timecode.
					if (sendAudioConfig)
					{
						AMFPacket audioCodecConfigData = srcStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
						if (audioCodecConfigData != null)
							publisher.addAudioData(audioCodecConfigData.getData(), audioCodecConfigData.getSize(), dstTimecode);
						sendAudioConfig = false;
					}
					publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), dstTimecode);
					break;
				case 9: // video
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf("", 593 / 91)+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+"" + dstTimecode + "" + amfPacket.getSeq());
					// Same one-time config step for video, before the first video frame.
					if (sendVideoConfig)
					{
						AMFPacket videoCodecConfigData = srcStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						if (videoCodecConfigData != null)
							publisher.addVideoData(videoCodecConfigData.getData(), videoCodecConfigData.getSize(), dstTimecode);
						sendVideoConfig = false;
					}
					publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), dstTimecode);
					break;
			}
		}
	}

	@Override
	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long startTime)
	{
		// realTimeStart is not read anywhere in this class.
		this.realTimeStart = startTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

}

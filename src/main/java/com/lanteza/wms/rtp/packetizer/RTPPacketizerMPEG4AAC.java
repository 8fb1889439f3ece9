/*
 * Packs AAC frames from stream packets into RTP payloads, grouping small frames into one packet
 * and splitting a frame too large for one packet. handleAMFPacket derives a smoothed RTP
 * timestamp, then queues the frame in pendingFragments or sends fragments at once, first flushing
 * any queued group; flushPendingFragments turns a group into one pending block and
 * writePendingBlocks sends it. flushPackets empties a partial group, and getDescribeInfo writes
 * the SDP text and sets the timescale and channel count that handleAMFPacket then uses.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload bytes, RTP header excluded, used both for grouping and for splitting.
	 */
	protected int maxPacketSize = 1360;

	protected java.util.List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Most frames per grouped packet; the first handleAMFPacket call may replace it from the
	 * stream properties.
	 */
	protected int maxAudioGroupSize = 4;
	/**
	 * Count, summed byte size and first-frame timestamp of the group held in pendingFragments; -1
	 * means no group.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	/**
	 * Stays -1 until a sample rate is known from getDescribeInfo or the stream's codec config
	 * packet; frames arriving before that are dropped.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;

	/**
	 * Sample rate and timestamp of the previous frame, used to keep consecutive timestamps exactly
	 * sampleCount apart.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream outStream, RTPTrack audioTrack, AMFPacket amfPacket, long absTimecode)
	{
		long timecode = 0;
		int sendBytes = 0;

		if (!this.inited)
		{
			if (outStream != null)
			{
				WMSProperties props = outStream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(Base64.lastIndexOf("", 245), maxAudioGroupSize);
			}
			this.inited = true;
		}

		// RTCP bytes count toward the return value even when the media packet is then skipped.
		int r = this.rtcpSender.sendRTCP(out, this, outStream, audioTrack, amfPacket, absTimecode);
		sendBytes += r;

		try
		{
			if (amfPacket.getSize() >= 4)
			{
				int c1 = amfPacket.getFirstByte();
				int c2 = amfPacket.getSecondByte();

				int audioCodecId = FLVUtils.getAudioCodec(c1);
				boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				if (!isCodecConfig)
				{
					if (this.timescale < 0)
					{
						AMFPacket configPacket = outStream.getAudioCodecConfigPacket(absTimecode);
						if (configPacket != null && configPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (aacFrame != null)
							{
								this.timescale = aacFrame.getSampleRate();
								this.channels = aacFrame.getChannels();
								this.sampleCount = aacFrame.getSampleCount();
							}
						}
					}

					if (this.timescale > 0)
					{
						// Snaps to the predicted next timestamp when the packet clock is within 1
						// ms of it. For example at 44100 Hz with 1024 samples, a frame at 1000 ms
						// gives 44100; the next at 1023 ms predicts 45124, about 1023.2 ms, so
						// 45124 is used instead of the clock value 45114.
						long ts = Math.round((absTimecode * (long)this.timescale) / 1000.0);
						if (lastAACSampleRate != -1 && lastAACSampleRate == this.timescale)
						{
							long nextTs = lastAACTimecode + this.sampleCount;
							int tsDiff = (int)Math.abs(Math.round((nextTs * 1000.0) / lastAACSampleRate) - absTimecode);

							if (tsDiff <= 1)
							{
								ts = nextTs;
								lastAACTimecode = nextTs;
							}
							else
								lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
						}
						else
						{
							lastAACSampleRate = this.timescale;
							lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
						}

						byte[] packetData = amfPacket.getData();
						int packetOffset = 2;
						int aacSize = (int)amfPacket.getSize() - packetOffset;
						int bitLen = aacSize << 3;

						// Do we need to split the packet into fragments.
						if (4 + aacSize > this.maxPacketSize)
						{
							// flush the existing packet if present.
							flushPendingFragments(out, this.pendingCount, this.pendingSize, this.pendingTimecode);
							// The queued group must go out before the fragments so packets stay in
							// frame order.
							sendBytes += writePendingBlocks(out, audioTrack, this.sdpTypeId);
							this.pendingCount = 0;
							this.pendingSize = 0;
							this.pendingTimecode = -1;

							// Each fragment carries 4 bytes of header fields, so with 1360 a
							// 3000-byte frame needs 3 fragments of at most 1356 bytes, evened out
							// to 1000 bytes each.
							int fragSizeMax = this.maxPacketSize - 2 - 2;
							int fragCount = (aacSize / fragSizeMax) + ((aacSize % fragSizeMax) > 0 ? 1 : 0);
							int fragSize = (aacSize / fragCount) + ((aacSize % fragCount) > 0 ? 1 : 0);

							int idx = 0;
							do
							{
								int len = fragSize;
								if (idx + len > aacSize)
									len = aacSize - idx;

								byte[] rtpBuffer = new byte[RTPHEADERSIZE + 4 + len];
								// Fragments use the unsmoothed timestamp, truncated rather than
								// rounded, and all share it.
								timecode = (absTimecode * (long)this.timescale) / 1000;
								addPendingBlock(new PendingBlock(rtpBuffer, RTPHEADERSIZE + 4 + len, timecode));

								// Header fields: 16 bits of entry headers, meaning one two-byte
								// entry, holding the whole frame size shifted left by three,
								// repeated in every fragment.
								BufferUtils.intToByteArray(16, rtpBuffer, RTPHEADERSIZE, 2);
								BufferUtils.intToByteArray(bitLen, rtpBuffer, RTPHEADERSIZE + 2, 2);
								System.arraycopy(packetData, packetOffset + idx, rtpBuffer, RTPHEADERSIZE + 2 + 2, len);

								idx += len;
							}
							while (idx < aacSize);

							// All fragments go out in one batch, so only the last carries the
							// marker bit.
							sendBytes += writePendingBlocks(out, audioTrack, this.sdpTypeId);
						}
						else
						{
							// Flushes first when the group is full or the payload would exceed the
							// limit: two bytes of header length, two bytes per frame and the frame
							// bytes. For example 3 queued frames totalling 1000 bytes plus one of
							// 400 give 2 + 8 + 1400 = 1410 > 1360.
							if (this.pendingCount >= this.maxAudioGroupSize || 2 + 2 * (this.pendingCount + 1) + (this.pendingSize + aacSize) > this.maxPacketSize)
							{
								flushPendingFragments(out, this.pendingCount, this.pendingSize, this.pendingTimecode);
								sendBytes += writePendingBlocks(out, audioTrack, this.sdpTypeId);
								this.pendingCount = 0;
								this.pendingSize = 0;
								this.pendingTimecode = -1;
							}

							pendingFragments.add(new PacketFragment(packetData, packetOffset, aacSize));
							this.pendingCount += 1;
							this.pendingSize += aacSize;

							if (this.pendingTimecode < 0)
								this.pendingTimecode = ts;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.split(149, "") + e.toString());
			e.printStackTrace();
		}

		return (int)sendBytes;
	}

	/**
	 * Builds one payload: a 16-bit total entry length in bits, one 2-byte entry per frame with its
	 * size shifted left by three, then the frame bytes in order. Frames of 300, 200 and 100 bytes
	 * give a first field of 48 and a 12 + 2 + 6 + 600 = 620 byte block. Does nothing when no
	 * frames are queued.
	 */
	private final void flushPendingFragments(OutputStream out, int fragCount, int fragSize, long ts)
	{
		if (pendingFragments.size() > 0)
		{
			byte[] rtpBuffer = new byte[RTPHEADERSIZE + 2 + (2 * fragCount) + fragSize];
			addPendingBlock(new PendingBlock(rtpBuffer, rtpBuffer.length, ts));

			int headerOffset = 0;

			BufferUtils.intToByteArray(fragCount * 2 << 3, rtpBuffer, RTPHEADERSIZE + headerOffset, 2);
			headerOffset += 2;

			for (int p = 0; p < pendingFragments.size(); p++)
			{
				BufferUtils.intToByteArray(pendingFragments.get(p).getLen() << 3, rtpBuffer, RTPHEADERSIZE + headerOffset, 2);
				headerOffset += 2;
			}

			for (int p = 0; p < pendingFragments.size(); p++)
			{
				PacketFragment fragment = pendingFragments.get(p);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rtpBuffer, RTPHEADERSIZE + headerOffset, fragment.getLen());
				headerOffset += fragment.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends a partly filled group that handleAMFPacket would otherwise hold until a later frame
	 * arrives; returns 0 when none is queued.
	 */
	public int flushPackets(OutputStream out, IMediaStream outStream, RTPTrack audioTrack)
	{
		int sendBytes = 0;

		if (this.pendingCount > 0)
		{
			flushPendingFragments(out, this.pendingCount, this.pendingSize, this.pendingTimecode);
			sendBytes += writePendingBlocks(out, audioTrack, this.sdpTypeId);
			this.pendingCount = 0;
			this.pendingSize = 0;
			this.pendingTimecode = -1;
		}

		return sendBytes;
	}

	/**
	 * Takes the sample rate from the decoded config only when defaultTimeScale is not positive;
	 * without a config of at least 4 bytes a one-byte zero array is hex-encoded. A call before
	 * handleAMFPacket with a positive default keeps handleAMFPacket from reading the stream's
	 * config packet.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream outStream, AMFPacket audioStartClock, AMFPacket AACCodecConfig, int trackCount, int defaultTimeScale)
	{
		StringBuffer sdpSB = new StringBuffer();

		this.channels = 0;
		this.timescale = defaultTimeScale;

		try
		{
			long timecode = audioStartClock == null ? 0 : audioStartClock.getAbsTimecode();

			byte[] aacDecoderConfig = new byte[1];

			if (AACCodecConfig != null && AACCodecConfig.getSize() >= 4)
			{
				aacDecoderConfig = new byte[AACCodecConfig.getSize() - 2];
				System.arraycopy(AACCodecConfig.getData(), 2, aacDecoderConfig, 0, aacDecoderConfig.length);

				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacDecoderConfig, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
				}
			}

			sdpSB.append(Base64.lastIndexOf("", -33) + this.sdpTypeId + FileChunk.split(117, "") + this.timescale + "" + this.channels + FileChunk.split(25, ""));
			sdpSB.append(FileChunk.split(102, "") + this.sdpTypeId + FileChunk.split(184, "") + BufferUtils.encodeHexString(aacDecoderConfig) + Base64.lastIndexOf("", 41));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", 1769) + e.toString());
		}

		RTPDescribeInfo rtnDescribeInfo = new RTPDescribeInfo();
		rtnDescribeInfo.setSDPStr(sdpSB.toString());
		rtnDescribeInfo.setTimescale(this.timescale);
		rtnDescribeInfo.setChannels(this.channels);
		rtnDescribeInfo.setSDPTypeId(this.sdpTypeId);

		return rtnDescribeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return this.maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}

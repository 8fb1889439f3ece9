/*
 * Wraps each AAC frame from stream packets into its own RTP packet, prefixed by a byte-coded frame
 * length, and sends it at once. handleAMFPacket learns the sample rate from the codec config
 * packet unless getDescribeInfo already set it, smooths the timestamp as the grouping AAC
 * packetizer does, and calls writePendingBlocks for a single block. getDescribeInfo builds the SDP
 * text from the codec config, optional track info values and a generated config bit string, and
 * sets the timescale and channel count used afterwards.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * -1 until known; frames are dropped while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream outStream, RTPTrack audioTrack, AMFPacket amfPacket, long absTimecode)
	{
		int sendBytes = 0;

		int r = this.rtcpSender.sendRTCP(out, this, outStream, audioTrack, amfPacket, absTimecode);
		sendBytes += r;

		try
		{
			if (amfPacket.getSize() >= 4)
			{
				int c1 = amfPacket.getFirstByte();
				int c2 = amfPacket.getSecondByte();

				int audioCodecId = FLVUtils.getAudioCodec(c1);
				// In FLV audio tags codec 10 is AAC and a second byte other than 1 marks config
				// data, so only raw frames go on; the RTCP bytes are still returned.
				if(audioCodecId == 10 && c2 != 1)
					return sendBytes;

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
					// Within 1 ms of lastAACTimecode + sampleCount the predicted value wins;
					// otherwise the clock-derived value is used and becomes the new base.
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
					// The frame starts after the first two packet bytes.
					int aacSize = (int)amfPacket.getSize() - packetOffset;
	
					// Length prefix: a 255 byte for every 255 bytes while more than 255 remain,
					// then the remainder, with a trailing 0 when the remainder is exactly 255. For
					// example 600 bytes give 255, 255, 90 and 510 bytes give 255, 255, 0.
					int ll = aacSize; 
					byte[] llv = new byte[6];
					int llp = 0;
					while(ll > 255)
					{
						llv[llp++] = (byte)255;
						ll -= 255;
					}
					if(ll == 255)
					{
						llv[llp++] = (byte)255;
						llv[llp++] = (byte)0;
					}
					else
					{
						llv[llp++] = (byte)ll;
					}

					// Header, prefix and frame, for example 12 + 3 + 600 = 615 bytes.
					int rtpSize = RTPHEADERSIZE + llp + aacSize;							
					byte[] rtpBuffer = new byte[rtpSize];
					addPendingBlock(new PendingBlock(rtpBuffer, rtpSize, ts));

					System.arraycopy(llv, 0, rtpBuffer, RTPHEADERSIZE, llp);
					
					System.arraycopy(packetData, packetOffset, rtpBuffer, RTPHEADERSIZE + llp, aacSize);

					// With a single block queued, every packet carries the marker bit.
					sendBytes += writePendingBlocks(out, audioTrack, this.sdpTypeId);
				}
				
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and the bytes sent so far are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", 371) + e.toString());
			e.printStackTrace();
		}

		return (int)sendBytes;
	}

	/**
	 * Frames are sent as they arrive, so nothing is held back.
	 */
	public int flushPackets(OutputStream out, IMediaStream outStream, RTPTrack audioTrack)
	{
		return 0;
	}

	/**
	 * Starts from defaultTimeScale and zero channels; track info values, the decoded codec config
	 * and the track's own timescale then override parts of the result.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream outStream, AMFPacket audioStartClock, AMFPacket AACCodecConfig, int trackCount, int defaultTimeScale)
	{
		StringBuffer sdpSB = new StringBuffer();

		this.channels = 0;
		this.timescale = defaultTimeScale;

		try
		{
			long timecode = audioStartClock == null ? 0 : audioStartClock.getAbsTimecode();

			// Defaults for the fmtp parameters; a negative value leaves the parameter out.
			String profileConfig = null;
			int streamTypeNum = 0;
			int objectTypeNum = 15;
			int sizeLengthNum = 2;
			int constantSizeNum = -1;
			int trackTimescale = -1;
			int trackChannelCount = -1;

			if (outStream != null)
			{
				RTPStream rtpStream = outStream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String currentTrackType = audioTrack.getTrackInfo(FileChunk.split(94, ""));
						// Track info is read only when the audio track's type string matches; an
						// absent key sets its value to -1 and so drops that parameter.
						if (currentTrackType != null && currentTrackType.equalsIgnoreCase(Base64.lastIndexOf("", 4)))
						{
							String trackInfo = audioTrack.getTrackInfo(Base64.lastIndexOf("", 2));
							if (trackInfo != null)
							{
								try
								{
									streamTypeNum = Integer.parseInt(trackInfo);
								}
								catch (Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								streamTypeNum = -1;

							trackInfo = audioTrack.getTrackInfo(Base64.lastIndexOf("", 90));
							if (trackInfo != null)
								profileConfig = trackInfo;

							trackInfo = audioTrack.getTrackInfo(FileChunk.split(575, ""));
							if (trackInfo != null)
							{
								try
								{
									constantSizeNum = Integer.parseInt(trackInfo);
								}
								catch (Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								constantSizeNum = -1;

							trackInfo = audioTrack.getTrackInfo(FileChunk.split(10, ""));
							if (trackInfo != null)
							{
								try
								{
									objectTypeNum = Integer.parseInt(trackInfo);
								}
								catch (Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								objectTypeNum = -1;

							trackInfo = audioTrack.getTrackInfo(Base64.lastIndexOf("", 5));
							if (trackInfo != null)
							{
								try
								{
									sizeLengthNum = Integer.parseInt(trackInfo);
								}
								catch (Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								sizeLengthNum = -1;

							trackTimescale = audioTrack.getTimescale();
							trackChannelCount = audioTrack.getChannelCount();
						}
					}
				}
			}

			// Used for the generated config unless a codec config decodes.
			int objectType = 2;		// 2 = AAC LC
			int rateIndex = 4;		// 4 = 44100
			int channelIndex= 2;	// 2 = stereo
			int frameLengthType = 0;
			int fillerValue = 255;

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
					objectType = aacFrame.getProfileObjectType();
					rateIndex =  aacFrame.getRateIndex();
					channelIndex =  aacFrame.getChannelIndex();	
				}
			}

			if (profileConfig == null)
			{
				// Packs exactly 48 bits, 1+1+6+4+3+5+4+4+3+1+1+1+8+6, so the six-byte array is
				// filled completely before being hex-encoded.
				byte[] data = new byte[6];
				BitWriter outb = new BitWriter(data);

				int use_same_stream_mux = 0;
				outb.putInt(1, use_same_stream_mux);

				int ASC_same = 1;
				outb.putInt(1, ASC_same);				// use_same_config

				int frame_length = 0;
				outb.putInt(6, frame_length);

				int prog_numbers = 0;
				outb.putInt(4, prog_numbers);

				int layers = 0;
				outb.putInt(3, layers);

				outb.putInt(5, objectType);				// object type 1 = Main MPEG-4 AAC, 2 AAC-LC, 3 AAC-SSR etc
				outb.putInt(4, rateIndex);				// sample rate 4 = 44100 
				outb.putInt(4, channelIndex);			// channel index 1 = 1 channel, 2 = 2 channels
				outb.putInt(3, frameLengthType);		// 1024

				int coreCoderDelay = 0;
				outb.putInt(1, coreCoderDelay);

				int extensionFlag = 0;
				outb.putInt(1, extensionFlag);

				int ldSbrPresent = 0;
				outb.putInt(1, ldSbrPresent);				

				outb.putInt(8, fillerValue);			// bufferFullness 255 VBR
				outb.putInt(6, 0);						// 0 number of subframes

				profileConfig = BufferUtils.encodeHexString(data);
			}

			// A positive track timescale replaces the config rate and brings the track's channel
			// count; when it is larger, sampleCount doubles, for example 1024 to 2048 for a 48000
			// track over a 24000 config rate.
			if (trackTimescale > 0)
			{
				if (trackTimescale > this.timescale)
					this.sampleCount = this.sampleCount << 1;
	
				this.timescale = trackTimescale;
				this.channels = trackChannelCount;
			}

			sdpSB.append(FileChunk.split(1581, "") + this.sdpTypeId + FileChunk.split(175, "") + this.timescale + "" + this.channels + Base64.lastIndexOf("", 211));
			// Parameters appear in a fixed order: object type, size length, stream type, config in
			// upper case, constant size; each is skipped when negative or, for the config, null.
			String fmtpAppend = "";

			if (objectTypeNum >= 0)
				fmtpAppend += (Base64.lastIndexOf("", 5) + objectTypeNum);

			if (sizeLengthNum >= 0)
				fmtpAppend += (Base64.lastIndexOf("", 611) + sizeLengthNum);

			if (streamTypeNum >= 0)
				fmtpAppend += (FileChunk.split(45, "") + streamTypeNum);

			if (profileConfig != null)
				fmtpAppend += (FileChunk.split(113, "") + profileConfig.toUpperCase());

			if (constantSizeNum >= 0)
				fmtpAppend += (Base64.lastIndexOf("", 245) + constantSizeNum);

			// drop the leading separator of the first parameter
			if (fmtpAppend.length() > 0)
				fmtpAppend = fmtpAppend.substring(1);

			sdpSB.append( FileChunk.split(94, "") + this.sdpTypeId + " " + fmtpAppend + Base64.lastIndexOf("", 3));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.split(76, "") + e.toString());
		}
	
		RTPDescribeInfo rtnDescribeInfo = new RTPDescribeInfo();
		rtnDescribeInfo.setSDPStr(sdpSB.toString());
		rtnDescribeInfo.setTimescale(this.timescale);
		rtnDescribeInfo.setChannels(this.channels);
		rtnDescribeInfo.setSDPTypeId(this.sdpTypeId);
		
		return rtnDescribeInfo;
	}

}

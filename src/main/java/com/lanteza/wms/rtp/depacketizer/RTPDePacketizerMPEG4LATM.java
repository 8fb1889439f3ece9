/*
 * Turns RTP packets that carry MPEG-4 LATM audio into AAC audio packets written to the track.
 * handleRTPPacket drives the work. On the first packet it parses a StreamMuxConfig from a hex
 * string in the track info, or falls back to a default, and stores a two-byte AAC codec config on
 * the track. Parsing goes readStreamMuxConfig, then readAudioSpecificConfig, then
 * readGASpecificConfig, all over one BitReader. Each payload is then split into frames using that
 * config, and each frame is written with an RTCP-synchronized timecode once time sync is ready.
 * The timestamp and lastTimecode are shared with getAdjTimecode, which startup registers as the
 * timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Depacketizes MPEG-4 LATM audio RTP payloads.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * True until the codec config has been written ahead of the first frame. It is cleared even
	 * when the track has no config, so the write is tried once per instance.
	 */
	private boolean needsCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Fed every accepted packet before its payload is parsed.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The timestamp left after the last handled packet, read by getAdjTimecode; -1 means no packet
	 * has been handled yet.
	 */
	private long lastTimecode = -1L;
	/**
	 * Set by the first packet, whether the config came from the track or from the default, so
	 * parsing happens at most once.
	 */
	private boolean configReady = false;
	/**
	 * True when the track info held no usable config and the default StreamMuxConfig was used
	 * instead.
	 */
	private boolean usingFakeConfig = false;
	/**
	 * Its frameLengthType and frameLength decide how each payload is split into frames.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Built with 32 bits, the width of the RTP timestamp field; handleRTPPacket sets it per packet
	 * and advances it per frame.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		// Base setup must run before anything else here uses debugLog.
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -47-(-64)));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Lowercasing makes the prefix test case-insensitive; a null sample type or a
			// non-audio track is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 63*33)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			// Dumps at most the first 16 bytes so large packets do not flood the log.
			int lenToDump = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 53*7) + track.getTrackId() + "" + length + FileChunk.split(43+100, "") + DebugUtils.formatBytesShort(data, offset, lenToDump) + "");
		}

		// Packets that fail the SSRC check are dropped before they reach the shared RTCP handler.
		if (!checkRTCPSSRC(sourceAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sourceAddress, track, data, offset, length);
	}

	/**
	 * Reads a LATM escaped value: a 2-bit count n, then n+1 bytes combined big-endian. Example:
	 * count bits 01 followed by bytes 0x01 0x2C give (1 << 8) + 44 = 300.
	 */
	private final int readEscapedValue(BitReader reader)
	{
		int value = 0;
		int nBits = reader.getInt(2);
		for (int i = 0; i <= nBits; i++)
		{
			value = (value << 8) + reader.getInt(8);
		}
		return value;
	}

	/**
	 * Reads the GA-specific part from the reader's current position, using the object type and
	 * channel configuration already stored in asc. Exceptions are logged and the partly filled
	 * result is returned, so callers always get an object.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader reader, AudioSpecificConfig asc)
	{
		GASpecificConfig ret = new GASpecificConfig();
		try
		{
			ret.frameLengthFlag = reader.getInt(1);
			ret.dependsOnCoreCoder = reader.getInt(1);
			if (ret.dependsOnCoreCoder == 1)
			{
				// The 14-bit core coder delay is present only when dependsOnCoreCoder is 1.
				ret.coreCoderDelay = reader.getInt(14);
			}

			ret.extensionFlag = reader.getInt(1);

			// A channel configuration of 0 only produces a warning; nothing more is read for it.
			if (asc.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.split(1375/215, ""));

			// Only object types 6 and 20 carry the 3-bit layer number.
			if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
				ret.layerNr = reader.getInt(3);

			// A set extension flag only logs a warning; no extension fields are read.
			if (ret.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 41-(-25)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(55+99, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Parses a 5-bit object type, a 4-bit sampling frequency index and a 4-bit channel
	 * configuration, then the type-specific data. Exceptions are logged and whatever was filled in
	 * is returned.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader reader)
	{
		AudioSpecificConfig ret = new AudioSpecificConfig();
		try
		{
			ret.audioObjectType = reader.getInt(5);

			// Object type 31 is an escape: the real type is 32 plus the next 6 bits, so 6 bits
			// holding 2 give type 34.
			if (ret.audioObjectType == 31)
				ret.audioObjectType = 32 + reader.getInt(6);

			ret.samplingFrequencyIndex = reader.getInt(4);
			// Index 15 means an explicit 24-bit frequency follows. Any other index is looked up in
			// AACUtils.AAC_SAMPLERATES.
			if (ret.samplingFrequencyIndex == 15)
				ret.samplingFrequency = reader.getInt(24);
			else
				ret.samplingFrequency = AACUtils.AAC_SAMPLERATES[ret.samplingFrequencyIndex];

			ret.channelConfiguration = reader.getInt(4);

			// For type 5 the code records 5 as the extension type and sets the SBR flag. It reads
			// the extension frequency the same way, then reads the underlying object type, which
			// replaces audioObjectType for both switches below.
			if (ret.audioObjectType == 5)
			{
				ret.extensionAudioObjectType = ret.audioObjectType;
				ret.sbrPresentFlag = 1;

				ret.extensionSamplingFrequencyIndex = reader.getInt(4);

				if (ret.extensionSamplingFrequencyIndex == 15)
					ret.extensionSamplingFrequency = reader.getInt(24);
				else
					ret.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[ret.extensionSamplingFrequencyIndex];

				ret.audioObjectType = reader.getInt(5);

				if (ret.audioObjectType == 31)
					ret.audioObjectType = 32 + reader.getInt(6);
			}

			// A GA-specific config is parsed only for the listed types. Any other type logs a
			// warning and leaves gaSpecificConfig null.
			switch (ret.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					ret.gaSpecificConfig = readGASpecificConfig(reader, ret);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 23*29) + ret.audioObjectType);
					break;
			}

			// These types only log a warning; nothing further is read for them.
			switch (ret.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(3*47, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(21*3, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Only the first layer of the first program is taken: when more are declared, each loop logs a
	 * warning and stops after one pass. Exceptions are logged and the fields read so far are
	 * returned.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader reader)
	{
		StreamMuxConfig ret = new StreamMuxConfig();
		try
		{
			ret.audioMuxVersion = reader.getInt(1);

			ret.audioMuxVersionA = 0;
			// audioMuxVersionA is read only when audioMuxVersion is 1; otherwise it stays 0.
			if (ret.audioMuxVersion == 1)
			{
				ret.audioMuxVersionA = reader.getInt(1);
			}

			ret.taraBufferFullness = 0;
			// When audioMuxVersionA is 1 nothing more is parsed, and the defaults stay, including
			// frameLengthType 0.
			if (ret.audioMuxVersionA == 0)
			{
				if (ret.audioMuxVersion == 1)
				{
					ret.taraBufferFullness = readEscapedValue(reader);
				}

				ret.allStreamsSameTimeFraming = (reader.getInt(1) == 1);
				if (ret.allStreamsSameTimeFraming == false)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(550/95, "") + ret.allStreamsSameTimeFraming);

				ret.numSubFrames = reader.getInt(6);
				ret.numProgram = reader.getInt(4);

				// The inclusive bounds run the loops numProgram + 1 and nl + 1 times.
				for (int prog = 0;prog <= ret.numProgram;prog++)
				{
					int nl = reader.getInt(3); // num_Layer

					for (int lay = 0;lay <= nl;lay++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program never carries a useSameConfig bit;
						// every later layer reads one.
						if (prog > 0 || lay > 0)
							useSameConfig = (reader.getInt(1) == 1);

						if (useSameConfig == false)
						{
							// Version 1 leaves audioSpecificConfig null, so getCodecConfig falls
							// back to its defaults.
							if (ret.audioMuxVersion == 0)
							{
								ret.audioSpecificConfig = readAudioSpecificConfig(reader);
							}
							else
								WMSLoggerFactory.getLogger(null).warn(FileChunk.split(986/251, ""));
						}

						ret.frameLengthType = reader.getInt(3);
						// For type 0, handleRTPPacket reads each frame's length from the payload.
						// Type 1 uses the fixed 9-bit frameLength for every frame. Other types
						// only warn here, and handleRTPPacket then writes no frames.
						if (ret.frameLengthType == 0)
						{
							ret.latmBufferFullness = reader.getInt(8);
						}
						else if (ret.frameLengthType == 1)
						{
							ret.frameLength = reader.getInt(9);
						}
						else
							WMSLoggerFactory.getLogger(null).warn(FileChunk.split(100+62, "") + ret.frameLengthType);

						if (nl > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 55*55) + nl);
							break;
						}
					}

					if (ret.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 37*23) + ret.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 61*15) + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Decodes the hex string stored in the track info and parses it, then puts the derived
	 * two-byte config on the track. Returns false when the string is missing or cannot be decoded,
	 * and handleRTPPacket then uses the default config.
	 */
	private final boolean loadCodecConfigFromTrack(RTPTrack track)
	{
		String configBase16 = track.getTrackInfo(FileChunk.split(27-(-31), ""));
		if (configBase16 != null)
		{
			byte[] configBytes = BufferUtils.decodeHexString(configBase16);
			if (configBytes != null)
			{
				BitReader reader = new BitReader(configBytes);
				try
				{
					streamMuxConfig = readStreamMuxConfig(reader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(33*61, "") + e.toString());
					return false;
				}
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -3-(-9)) + streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Packs the two bytes exactly as StreamMuxConfig.getCodecConfig does, but from values the
	 * caller supplies. Example: index 3 and 1 channel give 16 + 1 = 17 (0x11) and (byte)384 + 8 =
	 * 0x88, so the result is 0x1188.
	 */
	public byte[] getFakeCodecConfig(int samplingRateIndex, int channelCount)
	{
		byte[] fakeConfig = new byte[2];
		fakeConfig[0] = 16;
		fakeConfig[0] += (samplingRateIndex >> 1);
		fakeConfig[1] = 0;
		fakeConfig[1] += (samplingRateIndex << 7);
		fakeConfig[1] += (channelCount << 3);

		return fakeConfig;
	}

	/**
	 * Packets are dropped while RTCP time sync is not ready, but lastTimecode is still updated.
	 */
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int lenToDump = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 73-52) + track.getTrackId() + "" + length + Base64.lastIndexOf("", -59-(13)) + DebugUtils.formatBytesShort(data, offset, lenToDump) + "");
		}

		// The receiver report sees every packet, including those the SSRC check rejects.
		receiverReportHandler.handleRTPPacket(sourceAddress, track, data, offset, length);
		if (!checkRTPSSRC(sourceAddress, track, data, offset, length))
			return;

		// get rtp header info and payload for further processing
		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(track, data, offset, length);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtptimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);		
		timestamp.set(rtptimestamp);

		setAudioCodecId(track, 10); // AAC

		// Runs only for the first packet. Without a usable track config, the default
		// StreamMuxConfig (frameLengthType 0, no AudioSpecificConfig) still lets payloads be
		// parsed.
		if (configReady == false)
		{
			configReady = loadCodecConfigFromTrack(track);
			if (configReady == false)
			{
				streamMuxConfig = new StreamMuxConfig();
				track.setCodecConfig(streamMuxConfig.getCodecConfig());
				configReady = true;
				usingFakeConfig = true;
			}
		}

		try
		{
			// The marker is the top bit of the second header byte.
			boolean hasMarker = ((data[offset + 1] >> 7) & 1) == 1;
			// Skips any header extension after the fixed 12-byte header; idx is the payload start
			// relative to offset.
			int idx = skipRTPExtensions(data, offset, length, 12);

			if (configReady)
			{
				int timeScale = track.getTimescale();

				// Until time sync is ready for this timestamp, no frames are written and only the
				// missing-RTCP warning check runs.
				boolean canSend = rtcpHandler.isTimeSyncReady(track, timestamp.get());
				if (canSend == false)
				{
					if (!canSend)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					// Reached only for frameLengthType 0 or 1. avail counts payload bytes not yet
					// consumed, and readOffset is the position within the payload.
					int muxFrameLen = streamMuxConfig.frameLength;
					int avail = (length - idx);
					int readOffset = 0;

					do
					{
						int len = 0;
						if (streamMuxConfig.frameLengthType == 0)
						{
							// frame length is a run of bytes, continued while a byte is 0xff
							int d = 0;
							// Example: bytes 0xff 0x10 give len 255 + 16 = 271 and advance
							// readOffset by 2. The run stops early once len exceeds the bytes left
							// or none are left.
							do
							{
								d = (data[offset + idx + readOffset] & 0xff);
								len += d;
								readOffset++;
								avail--;
							}
							while (d == 0xff && len <= avail && avail > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							len = muxFrameLen;
						}

						// An oversized length logs an error and abandons the rest of the packet;
						// frames already written stay written.
						if (len > avail)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 63+16) + len + "" + avail);
							break;
						}

						// Each frame's timecode is converted from its own, per-frame advanced
						// timestamp.
						long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);

						// The config goes out once, before the first frame, at that frame's
						// timecode.
						if (needsCodecConfig)
						{
							byte[] codecConfig = track.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(FileChunk.split(578/133, "") + DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.split(49*59, "") + aacFrame.toString());
								}

								RTPUtils.writeCodecConfig(track, adjTimestamp, codecConfig);
							}
							needsCodecConfig = false;
						}

						// audio packet, AAC codec
						RTPPacket packet = new RTPPacket();
						packet.setType(8);
						// Codec 10 matches the AAC id given to setAudioCodecId above.
						packet.setCodec(10);
						packet.setFrameType(15);

						packet.setTimecode(timestamp.get());
						// Covers the len bytes that follow this frame's length bytes.
						packet.addFragment(new PacketFragment(data, offset + idx + readOffset, len));
						if (debugLog)
							packet.setDebugLog(true);
						packet.write(track, adjTimestamp);

						// Example: a packet at 1000 carrying two frames of 1024 samples writes
						// them at 1000 and 2024 and leaves the timestamp at 3048. setAbs is used
						// because the new value is derived from get().
						long samplesPerFrame = track.getSamplesPerFrame();
						long timestampOut = timestamp.get() + samplesPerFrame;

						timestamp.setAbs(timestampOut);

						readOffset += len;
						avail -= len;
						if(avail <= 0)
							break;

					}
					while (true);
				}
			}

			// Updated even when time sync was not ready, so getAdjTimecode follows the latest
			// packet.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// An exception drops the rest of the packet and skips the lastTimecode update.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf("", 541/97) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets this object as the timecode provider before the handler is added as a listener, so
	 * events never reach a handler without a provider.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	// IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been handled and time sync is ready for lastTimecode;
		// otherwise returns that value converted at the track's timescale.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode) == true)
			{
				int timescale = track.getTimescale();
				long adjTC = rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
				return adjTC;
			}
		}
		
		return -1L;
	}

	/**
	 * Defaults stay in place when parsing stops early or no config is found.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf("", 36+52));
			sb.append(FileChunk.split(37*45, "") + this.audioMuxVersion);
			sb.append(Base64.lastIndexOf("", 47+60) + this.audioMuxVersionA);
			sb.append(Base64.lastIndexOf("", -1-(46)) + this.taraBufferFullness);
			sb.append(Base64.lastIndexOf("", 202/(43)) + this.allStreamsSameTimeFraming);
			sb.append(FileChunk.split(818/(215), "") + this.numSubFrames);
			sb.append(FileChunk.split(1+17, "") + this.numProgram);
			sb.append(FileChunk.split(75+111, "") + this.frameLengthType);
			sb.append(FileChunk.split(33*51, "") + this.frameLength);
			sb.append(FileChunk.split(45*15, "") + this.latmBufferFullness);
			// A missing AudioSpecificConfig prints a fixed placeholder instead of failing on null.
			sb.append(FileChunk.split(52-11, "") + (audioSpecificConfig == null ? Base64.lastIndexOf("", 30+95) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs a 5-bit object type, a 4-bit sampling index, a 4-bit channel count and 3 zero
		 * bits. The 16 in the first byte puts object type 2 in its top five bits. Index 5 and 2
		 * channels are used when no AudioSpecificConfig was parsed.
		 */
		public byte[] getCodecConfig()
		{
			byte[] fakeConfig = new byte[2]; //get from StreamMuxConfig
			int la = 5;
			int ch = 2;
			if (audioSpecificConfig != null)
			{
				la = audioSpecificConfig.samplingFrequencyIndex;
				ch = audioSpecificConfig.channelConfiguration;
			}
			fakeConfig[0] = 16;
			fakeConfig[0] += (la >> 1);
			fakeConfig[1] = 0;
			// Compound assignment narrows to byte, so only the index's low bit lands in the top
			// bit. The defaults give 16 + 2 = 18 (0x12) and (byte)640 + 16 = 0x90, so the result
			// is 0x1290.
			fakeConfig[1] += (la << 7);
			fakeConfig[1] += (ch << 3);

			return fakeConfig;
		}
	}

	/**
	 * getCodecConfig reads only samplingFrequencyIndex and channelConfiguration from here.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf("", 49*53));
			sb.append(Base64.lastIndexOf("", 39*15) + this.audioObjectType);
			sb.append(Base64.lastIndexOf("", 93+66) + this.extensionAudioObjectType);
			sb.append(Base64.lastIndexOf("", 45-(-26)) + this.samplingFrequencyIndex);
			sb.append(Base64.lastIndexOf("", 1193/(243)) + this.samplingFrequency);
			sb.append(FileChunk.split(-38-(12), "") + this.extensionSamplingFrequencyIndex);
			sb.append(FileChunk.split(17*21, "") + this.extensionSamplingFrequency);
			sb.append(Base64.lastIndexOf("", 2+34) + this.channelConfiguration);
			sb.append(Base64.lastIndexOf("", 32-(28)) + this.sbrPresentFlag);
			sb.append(Base64.lastIndexOf("", 58-(44)) + this.psPresentFlag);
			// A missing GA config prints a fixed placeholder rather than failing on null.
			sb.append(Base64.lastIndexOf("", 53*9) + (gaSpecificConfig == null ? FileChunk.split(13+126, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * coreCoderDelay and layerNr stay 0 unless their conditions in readGASpecificConfig hold.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf("", 396/(127)));
			sb.append(FileChunk.split(35*7, "") + this.frameLengthFlag);
			sb.append(Base64.lastIndexOf("", 459/(116)) + this.dependsOnCoreCoder);
			sb.append(Base64.lastIndexOf("", 212/(50)) + this.coreCoderDelay);
			sb.append(FileChunk.split(-51-(53), "") + this.extensionFlag);
			sb.append(FileChunk.split(-9-(23), "") + this.layerNr);
			sb.append("");
			return sb.toString();
		}
	}

}

/*
 * Re-encodes the video packets of one VOD rendition through a native transcoding session and
 * writes the results back into the caller's AMFPacket objects. transcode is the batch path: it
 * fills a settings object with defaults and then with values from parseTranscoderData, and gathers
 * every non-config video packet. It then runs init, one vodTranscodeFrames call and shutdown, and
 * swaps the transcoded bytes and a rebuilt codec-config packet into the source packets. transcode2
 * is a per-frame path that builds the decoder and encoder on the first config packet, feeds each
 * frame, polls decode status flags and passes decoded frames to the encoder, while dumping Annex B
 * NAL units to a numbered file. Both paths share nativeSession and instanceHandle, which init
 * creates and shutdown releases. doNativeLogging drains native log output after each native call.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds mutable per-destination state, including the native handle, setup flags and codec info,
 * with no synchronization, so one instance should be driven by one thread at a time.
 */
public class TranscoderVODDestination
{
	/**
	 * Appended to the session context in getContextStr and placed in the encoder log messages, so
	 * renaming a destination changes how its log lines are tagged.
	 */
	private String						name					= FileChunk.split(694 / 163, "");
	/**
	 * Must be set before any logging path runs, because getContextStr dereferences it without a
	 * null check.
	 */
	private TranscoderVODSession		session					= null;
	private String						transcoderData			= null;
	private MediaListRendition			rendition				= null;

	/**
	 * Cleared by transcode2 after its first init, so later transcode2 calls reuse the same native
	 * instance; transcode ignores this flag and calls init every time.
	 */
	private boolean						needsInit				= true;
	/**
	 * Cleared once transcode2 has built the decoder on the first codec-config packet, so later
	 * config packets only reconfigure the existing decoder.
	 */
	private boolean						needsDecoderSetup		= true;
	/**
	 * Cleared once transcode2 has allocated encoder buffers and set up the encoder, so both happen
	 * only for the first config packet seen by this object.
	 */
	private boolean						needsEncoderSetup		= true;
	/**
	 * Created in init, and every other native call goes through it, so calling doNativeLogging or
	 * any setup method before init throws a NullPointerException.
	 */
	private TranscoderSessionNative		nativeSession			= null;
	/**
	 * Zero means no native instance; init sets it from createInstance and shutdown resets it to
	 * zero after destroying the instance.
	 */
	private long						instanceHandle			= 0;
	/**
	 * Out-parameter that videoEncoderBufferAdd fills with the buffer-set handle.
	 */
	private TranscoderLongByReference	encoderBufferRef		= new TranscoderLongByReference();

	private TranscoderLongByReference	spareRef				= new TranscoderLongByReference();
	/**
	 * Built by transcode2 from the AVCC config; setupEncoder reads its frame rate, so the encoder
	 * can only be configured after a config packet has been parsed successfully.
	 */
	private MediaCodecInfoVideo			codecInfo				= null;

	/**
	 * Incremented once per transcode2 call and placed in the dump-file name, so each call writes
	 * to a separate file instead of overwriting the previous one.
	 */
	int									fileCounter				= 0;

	public TranscoderVODDestination()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Combines the session's context with this destination's name to tag log lines; throws if
	 * session is still null.
	 */
	public String getContextStr()
	{
		return session.getContextStr() + "" + name;
	}

	public void doNativeLogging()
	{
		// Collects every log statement the native instance has queued since the last drain, so
		// calling this after each native call keeps messages in order with the Java-side warnings.
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, statements);
		if (statements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : statements)
			{
				String contextStr = FileChunk.split(20 + 67, "");
				// A negative contextType keeps the default context text; zero or above substitutes
				// this destination's full context string.
				if (logStatement.contextType >= 0)
					contextStr = getContextStr();
				// Replaces every occurrence of a marker token in the native text with the chosen
				// context string, then adds a prefix.
				logStatement.statement = Base64.lastIndexOf("", 9 * 55) + logStatement.statement.replace(FileChunk.split(584 / 121, ""), contextStr);
				// Levels 1 to 5 map to debug, info, warn, error and fatal; a statement with any
				// other level is dropped without being logged.
				switch (logStatement.level)
				{
				case 1:
					logger.debug(logStatement.statement);
					break;
				case 2:
					logger.info(logStatement.statement);
					break;
				case 3:
					logger.warn(logStatement.statement);
					break;
				case 4:
					logger.error(logStatement.statement);
					break;
				case 5:
					logger.fatal(logStatement.statement);
					break;
				}
			}
		}
	}

	public void shutdown()
	{
		try
		{
			// Skips the native call when no instance exists, so calling shutdown twice or before
			// init is harmless.
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			// Reached only when destroyInstance did not throw; if it throws, the handle keeps its
			// old value and the catch logs the failure.
			instanceHandle = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.split(94 - 23, "") + getContextStr() + Base64.lastIndexOf("", 12 + 37) + e.toString());
			e.printStackTrace();
		}
	}

	public void init()
	{
		try
		{
			// Replaces any earlier session object on each call; transcode relies on this to get a
			// fresh native instance per batch.
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 793 / 136) + getContextStr() + Base64.lastIndexOf("", 1007 / 198));
			}
			else
			{
				instanceHandle = nativeSession.createInstance();
				// Drained right after createInstance so native start-up messages are logged even
				// when the handle comes back as zero.
				doNativeLogging();
				if (instanceHandle == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 486 / 154) + getContextStr() + FileChunk.split(336 / 73, ""));
				}
				else
				{
					String sessionStartNs = (String)MediaStreamBase.sinfo.get("");
					// The license exchange below runs only when a string derived from server info
					// contains the expected value; otherwise the instance is used without a
					// response.
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sessionStartNs).indexOf("" + ((String)MediaStreamBase.sinfo.get(FileChunk.split(424 / 77, "")))
							+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference challengeRef = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(instanceHandle, challengeRef);
						byte licenseHex[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte challengeData[] = BufferUtils.longToByteArray(challengeRef.value);
						// Both rotation offsets are read before the loop changes any bytes, so
						// they stay fixed even though bytes 3 and 5 get rewritten during the XOR
						// pass.
						int offset1 = challengeData[3] & 0xFF;
						int offset2 = challengeData[5] & 0xFF;
						// Sixteen passes over an 8-byte challenge XOR each challenge byte twice
						// with key bytes. For example, offset1 10 and offset2 3 make pass 0 XOR
						// challengeData[2] with key[3] and pass 15 XOR challengeData[1] with
						// key[2]; the key array must therefore hold at least 16 bytes.
						for (int i = 0; i < 16; i++)
						{
							challengeData[(offset1 + i) % 8] ^= licenseHex[(offset2 + i) % 16];
						}
						// The altered 8 bytes are packed back into a long and handed to the native
						// instance as its response.
						nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(challengeData));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.split(-49 - 52, "") + getContextStr() + FileChunk.split(19 + 45, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs four native steps in order: create the decoder for the codec, set GPU id -1,
	 * initialize, and create one buffer set. A nonzero status is logged, but the later steps still
	 * run, so one failure can be followed by more warnings.
	 */
	private final void initVideoDecoder(int videoCodecId)
	{
		try
		{
			long statusCode = 0;

			// Uses the same format constant that allocateEncoderBuffers passes for its buffers, so
			// decoder output and encoder input buffers agree on format.
			statusCode = nativeSession.videoDecoderCreate(instanceHandle, videoCodecId, 0, 842094169L);
			doNativeLogging();
			if (statusCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 56 - -19) + statusCode);
			}

			statusCode = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
			doNativeLogging();
			if (statusCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(55 - -25, "") + statusCode);
			}

			statusCode = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (statusCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(469 / 79, "") + statusCode);
			}

			statusCode = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1L);
			doNativeLogging();
			if (statusCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -53 - -10) + statusCode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf("", 24 + 107) + e.toString());
			e.printStackTrace();
		}
	}

	public void allocateEncoderBuffers()
	{
		// Starts at zero, so if the buffer-set call throws instead of returning a status, the
		// method still goes on to add buffers.
		long status = 0;
		try
		{
			status = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 10 - -22) + e.toString());
		}

		// A nonzero status from buffer-set creation stops the method before any buffers are added.
		if (status != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(9 * 11, ""));
			return;
		}

		try
		{
			// Preset before the native call fills it with the new buffer handle.
			encoderBufferRef.value = -1;

			// Buffer size is fixed at 800x600 with five buffers, matching the fixed frame size
			// setupEncoder gives the encoder; changing one without the other makes the two
			// disagree.
			int w = 800;
			int h = 600;
			int numBuffers = 5;
			int format = 842094169;

			try
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, w, h, numBuffers, format, encoderBufferRef);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(43 - -23, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 975 / 189) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds and configures one native encoder as a chain: add, defaults, frame rate, bitrate,
	 * frame size, key-frame follow, GPU id and initialize. Each step runs only if the previous one
	 * returned zero, and the first failure is logged with its status and ends the chain. All
	 * values except the frame rate are fixed here and are not taken from parseTranscoderData.
	 */
	public void setupEncoder(int codecId)
	{
		long status = 0;
		try
		{
			TranscoderLongByReference encoderRef = new TranscoderLongByReference();
			status = nativeSession.videoEncoderAdd(instanceHandle, codecId, 0, encoderRef);
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(59 - -52, "") + name + Base64.lastIndexOf("", 390 / 79) + FLVUtils.videoCodecToString(codecId));
			}
			else
			{
				// The handle exists only as a local and is not stored on the object.
				long encoderId = encoderRef.value;

				doNativeLogging();

				status = nativeSession.videoEncoderSetDefaults(instanceHandle, encoderId, 0, 0);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(-44 - 3, "") + name + FileChunk.split(-13 - -38, "")
							+ FLVUtils.videoCodecToString(codecId) + Base64.lastIndexOf("", 63 + 44) + status);
				}
				else
				{
					// Takes its frame rate from codecInfo, so codecInfo must already be set; if it
					// is null, the resulting exception lands in the catch below.
					status = nativeSession.videoEncoderSetFrameRate(instanceHandle, encoderId, codecInfo.getFrameRate());
					doNativeLogging();
					if (status != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(9 * 35, "") + name + FileChunk.split(33 * 21, "")
								+ FLVUtils.videoCodecToString(codecId) + FileChunk.split(108 + 61, "") + status);
					}
					else
					{
						// The bitrate is fixed at 800000, independent of any value parsed from
						// transcoderData.
						status = nativeSession.videoEncoderSetBitrate(instanceHandle, encoderId, 800000);
						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									Base64.lastIndexOf("", -22 - -8) + name + Base64.lastIndexOf("", 810 / 161) + FLVUtils.videoCodecToString(codecId)
											+ FileChunk.split(-64 - 45, "") + status);
						}
						else
						{
							int outWidth = 800;
							int outHeight = 600;
							int keyFrameFollow = 1;
							long gpuID = -1;

							status = nativeSession.videoEncoderSetFrameSize(instanceHandle, encoderId, outWidth, outHeight);
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
										Base64.lastIndexOf("", -55 - 52) + name + Base64.lastIndexOf("", 49 - -50) + FLVUtils.videoCodecToString(codecId)
												+ FileChunk.split(19 * 45, "") + status);
							}
							else
							{
								// Normalizes the flag to 0 or 1 before passing it on; with
								// keyFrameFollow set to 1, the value sent is 1.
								status = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encoderId, (keyFrameFollow != 0 ? 1 : 0));
								doNativeLogging();
								if (status != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
											FileChunk.split(634 / 116, "") + name + Base64.lastIndexOf("", 709 / 161) + FLVUtils.videoCodecToString(codecId)
													+ Base64.lastIndexOf("", 19 - 44) + status);
								}
								else
								{
									status = nativeSession.videoEncoderSetGPUID(instanceHandle, encoderId, gpuID);
									doNativeLogging();
									if (status != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
												FileChunk.split(207 / 41, "") + name + Base64.lastIndexOf("", 52 + 9) + FLVUtils.videoCodecToString(codecId)
														+ FileChunk.split(1 + 8, "") + status);
									}
									else
									{
										status = nativeSession.videoEncoderInitialize(instanceHandle, encoderId);
										doNativeLogging();
										if (status != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
													Base64.lastIndexOf("", 37 * 37) + name + Base64.lastIndexOf("", -5 + 52) + FLVUtils.videoCodecToString(codecId)
															+ FileChunk.split(62 - 6, "") + status);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs the last status seen, which shows how far the chain got before the exception.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -43 - 45) + name + FileChunk.split(-8 - 13, "") + status);

			e.printStackTrace();
		}
	}

	// decodes and re-encodes each video frame through the native session, dumping the source NAL units to a file
	public void transcode2(List<AMFPacket> videoFrames)
	{
		AMFPacket videoCodecConfig = null;
		// All packets are treated as FLV codec id 7 (AVC); the id is fixed and not read from the
		// packets.
		int videoCodecId = 7;
		List<AMFPacket> videoFramesIn = new ArrayList<AMFPacket>();

		String basePath = Base64.lastIndexOf("", 27 * 45);
		// Bumped before the file opens, so the first call writes file number 1.
		fileCounter += 1;
		long t0 = System.currentTimeMillis();
		byte naluStartCode[] = null;
		RandomAccessFile raf = null;
		try
		{
			// The dump-file name joins the base path, the running counter and a suffix; if opening
			// fails, the outer catch skips all frame processing.
			raf = new RandomAccessFile(basePath + FileChunk.split(19 + 42, "") + fileCounter + FileChunk.split(23 * 39, ""), Base64.lastIndexOf("", -66 - 48));
			// Native setup happens only on the first transcode2 call for this object.
			if (needsInit)
			{
				init();
				needsInit = false;
			}

			for (AMFPacket amfPacket : videoFrames)
			{
				int packetType = amfPacket.getType();
				long timecode = amfPacket.getAbsTimecode();
				int packetSize = amfPacket.getSize();
				byte[] packetBuffer = amfPacket.getData();
				// Only RTMP message type 9 (video) is processed; every other packet type is
				// ignored.
				if (packetType == 9)
				{
					long inputFrameHandle = 0;
					if (FLVUtils.isVideoCodecConfig(amfPacket))
					{
						videoCodecConfig = amfPacket;
						if (raf != null)
						{
							// The AVCC record starts after the 5-byte FLV video tag header:
							// codec/frame byte, AVC packet type and 3-byte composition time.
							H264CodecConfigParts configParts = H264Utils.breakApartAVCC(packetBuffer, 5, packetSize - 5);
							if (configParts != null)
							{
								byte[] sps = configParts.sps;
								// Takes only the first PPS; a config with no PPS throws here, and
								// the outer catch ends processing for the rest of the list.
								byte[] pps = (byte[])configParts.ppss.get(0);
								// Header layout is a start code, a 2-byte AUD, a start code plus
								// SPS, and a start code plus PPS. For example, a 20-byte SPS and a
								// 4-byte PPS give 38 bytes: AUD at 4 and 5, SPS at 10 to 29, start
								// code at 30 to 33 and PPS at 34 to 37.
								naluStartCode = new byte[10 + sps.length + 4 + pps.length];
								int naluOffset = 0;
								// Writes only the final 1 of a 00 00 00 01 start code, relying on
								// new arrays being zero-filled.
								naluStartCode[naluOffset + 3] = 1;
								naluOffset += 4;
								naluStartCode[naluOffset] = (byte)(9); // AUD
								naluOffset += 2;
								naluStartCode[naluOffset + 3] = 1;
								naluOffset += 4;
								System.arraycopy(sps, 0, naluStartCode, naluOffset, sps.length);
								naluOffset += sps.length;
								naluStartCode[naluOffset + 3] = 1;
								naluOffset += 4;
								System.arraycopy(pps, 0, naluStartCode, naluOffset, pps.length);
								naluOffset += pps.length;
							}
						}
						// Parsed separately from breakApartAVCC so codecInfo gets set even when no
						// dump file is open.
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packetBuffer, 5);
						if (codecConfigInfo != null)
						{
							codecInfo = new MediaCodecInfoVideo();

							byte[] videoConfig = new byte[packetBuffer.length - 5];
							System.arraycopy(packetBuffer, 5, videoConfig, 0, videoConfig.length);

							codecInfo.setCodecId(videoCodecId);
							codecInfo.setVideoLevel(codecConfigInfo.levelIDC);
							codecInfo.setVideoProfile(codecConfigInfo.profileIDC);
							codecInfo.setVideoWidth(codecConfigInfo.width);
							codecInfo.setVideoHeight(codecConfigInfo.height);
							codecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
							codecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
							codecInfo.setFrameRate(codecConfigInfo.frameRate);
							codecInfo.setCodecConfig(videoConfig);
						}

						// Decoder and encoder are created only on the first config packet; frames
						// that arrive before any config packet reach the decoder before it exists.
						if (needsDecoderSetup)
						{
							initVideoDecoder(videoCodecId);
							needsDecoderSetup = false;
						}
						if (needsEncoderSetup)
						{
							allocateEncoderBuffers();
							setupEncoder(videoCodecId);
							needsEncoderSetup = false;
						}
						// The config is passed past the 5-byte tag header, the same offset used
						// for breakApartAVCC.
						long statusCode = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, packetBuffer, 5L, packetSize - 5);
						doNativeLogging();
						if (statusCode != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 999 / 208) + getContextStr() + Base64.lastIndexOf("", 106 + 53) + statusCode);
						}
					}
					else
					{
						// Chooses the encoder frame type further down: key frames are submitted as
						// type 1 and all others as type 2.
						boolean frameIsKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
						int packetDataOffset = 5;
						int decoderFrameType = FLVUtils.getVideoFrameType(amfPacket);

						if (naluStartCode != null && raf != null)
						{
							// Byte 5 is the AUD payload, whose top three bits carry
							// primary_pic_type under the H.264 rules: 0x10 gives type 0, 0x30
							// gives 1 and 0x50 gives 2. Any other FLV frame type keeps the byte
							// from the previous frame.
							switch (decoderFrameType)
							{
							case 1:
								naluStartCode[5] = (byte)(0x10);
								break;
							case 2:
								naluStartCode[5] = (byte)(0x30);
								break;
							case 3:
								naluStartCode[5] = (byte)(0x50);
								break;
							}
							// Writes the full header with SPS and PPS before every frame, so each
							// frame in the dump can be decoded on its own.
							raf.write(naluStartCode);
							int frameOffset = packetDataOffset;
							int naluLen = 0;
							// Turns 4-byte length-prefixed NAL units into start-code form. For
							// example, with packetSize 25, a length of 16 at offset 5 copies bytes
							// 9 to 24 and ends the loop at offset 25. A length field or payload
							// that would run past packetSize stops the loop early.
							do
							{
								if (frameOffset + 4 > packetSize)
									break;
								naluLen = (int)BufferUtils.byteArrayToInt(packetBuffer, frameOffset, 4);
								frameOffset += 4;
								if (frameOffset + naluLen > packetSize)
									break;
								// Reuses the first four bytes of the header, which always hold the
								// start code.
								raf.write(naluStartCode, 0, 4);
								raf.write(packetBuffer, frameOffset, naluLen);
								frameOffset += naluLen;
							}
							while (frameOffset < packetSize);
						}

						int outputFrameHandle = 0;
						long encoderId = 0;
						List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
						// Queues the packet as the source for the next encoded output, so outputs
						// are matched to inputs strictly first in, first out.
						nativeSession.videoDecoderAddFrame(instanceHandle, packetBuffer, packetDataOffset, packetSize - packetDataOffset, timecode, decoderFrameType);
						doNativeLogging();
						videoFramesIn.add(amfPacket);

						TranscoderLongByReference operationStatusRef = new TranscoderLongByReference();
						boolean gotStopFlag1 = false;
						boolean gotStopFlag2 = false;

						// Polls the decoder until a status with bit 1 set arrives. Bits 2 and 4
						// together mean a decoded frame is ready; it is moved to the encoder, but
						// the loop keeps polling until bit 1 is seen.
						do
						{
							operationStatusRef.value = 0;
							nativeSession.videoDecoderDecode(instanceHandle, inputFrameHandle, operationStatusRef);
							doNativeLogging();
							Object framePtr = null;
							if ((operationStatusRef.value & 1L) == 1L)
							{
								gotStopFlag1 = true;
								gotStopFlag2 = true;
							}
							if ((operationStatusRef.value & 2L) == 2L)
							{
								if ((operationStatusRef.value & 4L) == 4L)
								{
									boolean frameEOF = ((operationStatusRef.value & 8L) == 8L);

									FLVUtils.isVideoKeyFrame(videoFramesIn.get(0));
									int frameType = frameIsKeyFrame ? 1 : 2;
									try
									{
										// A failed transfer is logged, and the encoder is still
										// handed the frame handle.
										nativeSession.videoDecoderTransferFrame(instanceHandle, outputFrameHandle, inputFrameHandle);
										doNativeLogging();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf("", 358 / 87) + e.toString());
									}

									long encoderBitrate = 0;
									long status = nativeSession.videoEncoderAddFrame(instanceHandle, encoderId, inputFrameHandle, encoderBitrate, frameType);
									doNativeLogging();
									if (status != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
												FileChunk.split(1478 / 214, "") + name + Base64.lastIndexOf("", 31 * 59) + status);
									}

									// Appends to encodedFrames, so outputs from every pass of this
									// loop are collected for the write-back below.
									status = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, encoderId, encodedFrames);
									doNativeLogging();
									if (status != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
												Base64.lastIndexOf("", 19 * 31) + name + Base64.lastIndexOf("", 53 * 15) + status);
									}

									gotStopFlag1 = true;
								}
							}
						}
						while (gotStopFlag1 == false || gotStopFlag2 == false);

						// The first encoded frame is checked for SPS and PPS to rebuild the source
						// config packet; videoCodecConfig is then cleared even if extraction
						// failed, so later frames are never checked.
						for (TranscoderPacket streamPacketReceived : encodedFrames)
						{
							if (videoCodecConfig != null)
							{
								if (streamPacketReceived.buffer != null && streamPacketReceived.len > 0)
								{
									RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(streamPacketReceived.buffer, 0, (int)streamPacketReceived.len);
									if (configInfo != null)
									{
										byte[] configBuffer = H264Utils.codecConfigInfoToAVCC(configInfo);
										if (configBuffer != null)
										{
											H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(configBuffer, 0);
											if (codecConfigInfo != null)
											{
												MediaCodecInfoVideo encodedCodecInfo = new MediaCodecInfoVideo();

												encodedCodecInfo.setCodecId(7);
												encodedCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
												encodedCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
												encodedCodecInfo.setVideoWidth(codecConfigInfo.width);
												encodedCodecInfo.setVideoHeight(codecConfigInfo.height);
												encodedCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
												encodedCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
												encodedCodecInfo.setFrameRate(codecConfigInfo.frameRate);
												encodedCodecInfo.setCodecConfig(configBuffer);

												int configTimecode = 0;

												byte[] videoCodecConfigPacketData = new byte[5 + configBuffer.length];

												// Builds an FLV AVC sequence header: byte 0 is 0x17
												// (frame type 1, codec 7), byte 1 is 0, and bytes 2
												// to 4 carry composition time 0 in big-endian order.
												videoCodecConfigPacketData[0] = (byte)(videoCodecId + 0x10);
												videoCodecConfigPacketData[1] = 0;

												videoCodecConfigPacketData[2] = (byte)((configTimecode >> 16) & 0xff);
												videoCodecConfigPacketData[3] = (byte)((configTimecode >> 8) & 0xff);
												videoCodecConfigPacketData[4] = (byte)((configTimecode) & 0xff);

												System.arraycopy(configBuffer, 0, videoCodecConfigPacketData, 5, configBuffer.length);

												videoCodecConfig.setDataBuffer(videoCodecConfigPacketData);
											}
										}
									}
								}
								videoCodecConfig = null;
							}
							// Each non-empty encoded frame replaces the data of the oldest waiting
							// source packet. Empty frames consume nothing, and surplus outputs
							// with no waiting source are dropped.
							if (streamPacketReceived.buffer != null && streamPacketReceived.len > 0)
							{
								if (videoFramesIn.size() > 0)
								{
									AMFPacket inputPacket = videoFramesIn.remove(0);
									int frameTimecode = 0;
									int packetFrameType = streamPacketReceived.frameType;
									byte[] amfPacketData = new byte[5 + streamPacketReceived.buffer.length];
									// Byte 0 packs the encoder's frame type above the codec id;
									// for example, frame type 2 gives 0x27. Byte 1 value 1 marks a
									// NAL-unit packet.
									amfPacketData[0] = (byte)(videoCodecId + (packetFrameType << 4));
									amfPacketData[1] = 1;
									amfPacketData[2] = (byte)((frameTimecode >> 16) & 0xff);
									amfPacketData[3] = (byte)((frameTimecode >> 8) & 0xff);
									amfPacketData[4] = (byte)((frameTimecode) & 0xff);
									System.arraycopy(streamPacketReceived.buffer, 0, amfPacketData, packetDataOffset, streamPacketReceived.buffer.length);
									inputPacket.setDataBuffer(amfPacketData);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(
					FileChunk.split(861 / 191, "") + getContextStr() + FileChunk.split(53 * 19, "") + e.toString());
		}
		// Runs after both success and failure, so the dump file is always closed; close errors are
		// ignored.
		if (raf != null)
		{
			try
			{
				raf.close();
			}
			catch (Exception e)
			{
			}
			raf = null;
		}

		long t1 = System.currentTimeMillis();
		// Prints how many source packets are still waiting for output, together with the elapsed
		// milliseconds.
		System.out.println(Base64.lastIndexOf("", 9 + 109) + getContextStr() + FileChunk.split(23 * 17, "") + videoFramesIn.size() + Base64.lastIndexOf("", -54 - -22)
				+ (t1 - t0));
	}

	/**
	 * Returns null instead of throwing when the key is absent, holds a non-object value, or json
	 * itself is null.
	 */
	public JSONObject safeGetJSONObject(JSONObject json, String key)
	{
		JSONObject jbOut = null;
		try
		{
			jbOut = json.getJSONObject(key);
		}
		catch (Exception e)
		{
		}
		return jbOut;
	}

	/**
	 * Returns null for a missing key or a null json. JSONObject.getString can also fail on
	 * non-string values, and those cases return null too.
	 */
	public String safeGetJSONString(JSONObject json, String key)
	{
		String strOut = null;
		try
		{
			strOut = json.getString(key);
		}
		catch (Exception e)
		{
		}
		return strOut;
	}

	/**
	 * Reads from the transcoderData field rather than the parameter; transcode passes that same
	 * field. Fields of config are changed only when a value parses and passes its check, so absent
	 * or bad entries keep the caller's defaults.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings config, String transcoderData)
	{
		try
		{
			String jsonStr = this.transcoderData;
			if (!jsonStr.startsWith(""))
			{
				jsonStr = "" + jsonStr + "";
			}
			String fixedJsonStr = jsonStr.replace("", "");

			// Malformed JSON throws here, and the outer catch logs it, leaving config untouched.
			JSONObject jbIn = new JSONObject(fixedJsonStr);

			System.out.println(FileChunk.split(1102 / 235, "") + jbIn.toString());

			JSONObject jbTranscoder = null;
			JSONObject jbVideo = null;
			JSONObject jbSize = null;

			// Walks three levels, transcoder to video to size; a missing level leaves the deeper
			// objects null and skips their parsing.
			jbTranscoder = safeGetJSONObject(jbIn, FileChunk.split(1146 / 190, ""));
			if (jbTranscoder != null)
			{
				safeGetJSONObject(jbTranscoder, Base64.lastIndexOf("", 120 - 38));
				jbVideo = safeGetJSONObject(jbTranscoder, Base64.lastIndexOf("", 53 * 39));
				if (jbVideo != null)
				{
					safeGetJSONObject(jbVideo, Base64.lastIndexOf("", 648 / 132));
					jbSize = safeGetJSONObject(jbVideo, FileChunk.split(45 - -8, ""));
				}
			}

			// parse video config
			if (jbVideo != null)
			{
				String strValue;

				strValue = safeGetJSONString(jbVideo, Base64.lastIndexOf("", 59 * 59));
				if (strValue != null)
				{
					// Two special prefixes map to codec values -1 and -2. Anything else goes
					// through FLVUtils, and an unknown name logs a warning and leaves the codec
					// unchanged.
					if (strValue.toLowerCase().startsWith(Base64.lastIndexOf("", 23 * 33)))
					{
						config.videoCodec = -1;
					}
					else if (strValue.toLowerCase().startsWith(Base64.lastIndexOf("", 605 / 95)))
					{
						config.videoCodec = -2;
					}
					else
					{
						int videoCodecId = FLVUtils.videoCodecStringToId(strValue);
						if (videoCodecId == -1)
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(-48 - 36, "") + getContextStr() + Base64.lastIndexOf("", 47 - 42) + strValue);
						}
						else
						{
							config.videoCodec = videoCodecId;
						}
					}
				}

				strValue = safeGetJSONString(jbVideo, FileChunk.split(970 / 183, ""));
				if (strValue != null)
				{
					strValue = strValue.toLowerCase();
					// The match is on a case-insensitive prefix: one prefix selects profile value
					// 2, another selects 0, and any other text only logs a warning.
					if (strValue.startsWith(FileChunk.split(255 / 50, "")))
					{
						config.videoProfile = 2;
					}
					else if (strValue.startsWith(FileChunk.split(-3 + 20, "")))
					{
						config.videoProfile = 0;
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(26 + 113, "") + getContextStr() + FileChunk.split(73 + 49, "") + strValue);
					}
				}

				strValue = safeGetJSONString(jbVideo, FileChunk.split(904 / 230, ""));
				if (strValue != null)
				{
					int videoBitrate = 0;
					// Values that start with one reserved prefix skip bitrate parsing entirely and
					// leave the default. Otherwise, for example, "500000" sets 500000.
					if (strValue.trim().startsWith(FileChunk.split(292 / 83, "")) == false)
					{
						try
						{
							videoBitrate = Integer.parseInt(strValue);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -30 - -24) + getContextStr() + FileChunk.split(-51 - 17, "") + strValue);
						}
						// A parse failure leaves videoBitrate at 0, so that input logs both the
						// parse warning and this range warning.
						if (videoBitrate > 0)
						{
							config.videoBitrate = videoBitrate;
						}
						else
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class)
									.warn(Base64.lastIndexOf("", 557 / 91) + getContextStr() + FileChunk.split(55 * 61, "") + strValue);
						}
					}
				}

				if (jbSize != null)
				{
					String widthStr = safeGetJSONString(jbSize, FileChunk.split(35 * 11, ""));
					String heightStr = safeGetJSONString(jbSize, Base64.lastIndexOf("", -60 - 10));
					String strFitMode = safeGetJSONString(jbSize, Base64.lastIndexOf("", 34 + 110));

					int outWidth = 0;
					if (widthStr != null)
					{
						try
						{
							outWidth = Integer.parseInt(widthStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(57 * 47, "") + getContextStr() + FileChunk.split(210 / 43, "") + widthStr);
						}
					}

					int outHeight = 0;
					if (heightStr != null)
					{
						try
						{
							outHeight = Integer.parseInt(heightStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(93 - 83, "") + getContextStr() + FileChunk.split(776 / 195, "") + heightStr);
						}
					}

					if (strFitMode != null)
					{
						int videoFitMode = TranscoderStreamUtils.frameSizeFitModeToId(strFitMode);
						if (videoFitMode <= 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 47 - -21) + getContextStr() + Base64.lastIndexOf("", 1254 / 181) + strFitMode);
						}
						// A fit mode is applied only when its id is positive; otherwise the
						// default of 5 set by transcode stays.
						if (videoFitMode > 0)
							config.videoFitMode = videoFitMode;
					}

					// Width and height are applied only as a pair; for example, 640 with a bad
					// height leaves both at 0, which later disables transcode.
					if (outWidth > 0 && outHeight > 0)
					{
						config.videoWidth = outWidth;
						config.videoHeight = outHeight;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(23 * 41, "") + getContextStr() + Base64.lastIndexOf("", 45 * 11) + e.toString());
		}
	}

	// transcodes all video frames in a single native call and writes the results back into the source packets
	public void transcode(List<AMFPacket> videoFrames)
	{
		long t0 = System.currentTimeMillis();
		AMFPacket videoCodecConfig = null;
		List<TranscoderPacket> framesIn = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> framesOut = new ArrayList<TranscoderPacket>();
		List<AMFPacket> videoAMFFramesIn = new ArrayList<AMFPacket>();
		TranscoderNativeVODTranscoderSettings transcoderSettings = new TranscoderNativeVODTranscoderSettings();
		// Codec -1 means no transcoding is configured; unless parseTranscoderData changes it, the
		// batch step is skipped.
		transcoderSettings.videoCodec = -1;
		transcoderSettings.videoImplementation = 0;
		transcoderSettings.videoGPUID = -1;
		transcoderSettings.videoProfile = 0;
		// Fit mode 5 is the default that parseTranscoderData keeps unless the JSON gives a valid
		// mode.
		transcoderSettings.videoFitMode = 5;
		transcoderSettings.videoWidth = 0;
		transcoderSettings.videoHeight = 0;
		transcoderSettings.videoBitrate = 0;
		transcoderSettings.videoHeader = null;

		if (transcoderData != null)
		{
			parseTranscoderData(transcoderSettings, transcoderData);
		}

		if (transcoderSettings.videoCodec != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class)
					.info(Base64.lastIndexOf("", 47 * 43) + getContextStr() + FileChunk.split(39 - 44, "") + FLVUtils.videoCodecToString(transcoderSettings.videoCodec)
							+ FileChunk.split(9 * 39, "") + transcoderSettings.videoWidth + "" + transcoderSettings.videoHeight
							+ FileChunk.split(43 * 25, "") + transcoderSettings.videoBitrate);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(51 - 55, "") + getContextStr() + FileChunk.split(1332 / 191, "") + FileChunk.split(29 + 37, ""));
		}

		// The batch runs only for codec 7 with a positive width, height and bitrate. For example,
		// codec 7 at 640x360 with bitrate 0 skips it, and the packets keep their original data.
		if (transcoderSettings.videoCodec == 7 && transcoderSettings.videoWidth > 0 && transcoderSettings.videoHeight > 0
				&& transcoderSettings.videoBitrate > 0)
		{
			try
			{

				for (AMFPacket amfPacket : videoFrames)
				{
					int packetType = amfPacket.getType();
					if (packetType == 9)
					{
						// Adds the composition-time offset, so each frame is submitted with its
						// presentation time rather than its decode time.
						long timecode = amfPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(amfPacket);
						int packetSize = amfPacket.getSize();
						byte[] packetBuffer = amfPacket.getData();
						if (FLVUtils.isVideoCodecConfig(amfPacket))
						{
							videoCodecConfig = amfPacket;

							H264CodecConfigParts configParts = H264Utils.breakApartAVCC(packetBuffer, 5, packetSize - 5);
							// Unlike the transcode2 dump header, this one has no AUD, only start
							// code plus SPS and start code plus PPS, 8 bytes longer than the two
							// together. A later config packet overwrites an earlier header.
							if (configParts != null && configParts.ppss.size() > 0)
							{
								byte[] sps = configParts.sps;
								byte[] pps = (byte[])configParts.ppss.get(0);
								transcoderSettings.videoHeader = new byte[4 + sps.length + 4 + pps.length];
								int naluOffset = 0;
								transcoderSettings.videoHeader[naluOffset + 3] = 1;
								naluOffset += 4;
								System.arraycopy(sps, 0, transcoderSettings.videoHeader, naluOffset, sps.length);
								naluOffset += sps.length;
								transcoderSettings.videoHeader[naluOffset + 3] = 1;
								naluOffset += 4;
								System.arraycopy(pps, 0, transcoderSettings.videoHeader, naluOffset, pps.length);
								naluOffset += pps.length;
							}
						}
						else
						{
							TranscoderPacket newFrame = new TranscoderPacket();
							// Points at the packet's own buffer at offset 5 without copying, so
							// framesIn and videoAMFFramesIn stay index-aligned.
							newFrame.buffer = packetBuffer;
							newFrame.offset = 5;
							newFrame.len = packetSize - 5;
							newFrame.timecode = timecode;
							newFrame.frameType = FLVUtils.getVideoFrameType(amfPacket);
							framesIn.add(newFrame);
							videoAMFFramesIn.add(amfPacket);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 27 * 9) + getContextStr() + Base64.lastIndexOf("", -71 + 87) + e.toString());
			}

			try
			{
				// Every batch gets its own native instance that is created and destroyed here; if
				// vodTranscodeFrames throws, shutdown is skipped.
				init();
				nativeSession.vodTranscodeFrames(instanceHandle, transcoderSettings, framesIn.toArray(new TranscoderPacket[framesIn.size()]), framesOut);
				doNativeLogging();
				shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(-21 - 53, "") + getContextStr() + Base64.lastIndexOf("", 23 * 33) + e.toString());
			}

			try
			{
				if (framesOut.size() > 0)
				{
					// Write-back needs exactly one output per input, because outputs are paired
					// with source packets by index; any other count logs both sizes and changes
					// nothing.
					if (framesOut.size() == videoAMFFramesIn.size())
					{
						int videoCodecId = 7;
						// Outputs are written back only when the list contained a config packet;
						// without one, every transcoded frame is discarded.
						if (videoCodecConfig != null)
						{
							TranscoderPacket newFrame = framesOut.get(0);
							if (newFrame != null)
							{
								// Output buffers carry a 5-byte header area before the NAL data,
								// so extraction starts at offset 5.
								RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(newFrame.buffer, 5,
										newFrame.buffer.length - 5);
								if (configInfo != null)
								{
									byte[] configBuffer = H264Utils.codecConfigInfoToAVCC(configInfo);
									if (configBuffer != null)
									{
										long timecode = 0;

										byte[] videoCodecConfigPacketData = new byte[5 + configBuffer.length];

										videoCodecConfigPacketData[0] = (byte)(videoCodecId + 0x10);
										videoCodecConfigPacketData[1] = 0;

										videoCodecConfigPacketData[2] = (byte)((timecode >> 16) & 0xff);
										videoCodecConfigPacketData[3] = (byte)((timecode >> 8) & 0xff);
										videoCodecConfigPacketData[4] = (byte)((timecode) & 0xff);

										System.arraycopy(configBuffer, 0, videoCodecConfigPacketData, 5, configBuffer.length);

										videoCodecConfig.setDataBuffer(videoCodecConfigPacketData);
									}
								}
							}

							// pair each transcoded frame with its source packet
							int maxItems = 0;
							// A do-while is enough here because the code above has already checked
							// that framesOut is non-empty.
							int idx = 0;
							{
								maxItems = framesOut.size();
								do
								{
									AMFPacket vodFrame = videoAMFFramesIn.get(idx);
									TranscoderPacket transcodedFrame = framesOut.get(idx);

									long timecode = 0;

									// Overwrites the output's 5-byte header in place with the
									// codec, frame type, NAL-unit marker and zero composition
									// time, then hands the whole buffer to the source packet.
									transcodedFrame.buffer[0] = (byte)(videoCodecId + (transcodedFrame.frameType << 4));
									transcodedFrame.buffer[1] = 1;
									transcodedFrame.buffer[2] = (byte)((timecode >> 16) & 0xff);
									transcodedFrame.buffer[3] = (byte)((timecode >> 8) & 0xff);
									transcodedFrame.buffer[4] = (byte)((timecode) & 0xff);

									vodFrame.setDataBuffer(transcodedFrame.buffer);

									idx++;
								}
								while (idx < maxItems);
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								Base64.lastIndexOf("", 35 - -55) + getContextStr() + FileChunk.split(-60 - 39, "") + videoAMFFramesIn.size() + FileChunk.split(20 + 69, "")
										+ framesOut.size());
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(
						FileChunk.split(-19 - -50, "") + getContextStr() + Base64.lastIndexOf("", 889 / 211) + e.toString());
			}
		}

		long t1 = System.currentTimeMillis();

		// Logs input and output frame counts with elapsed milliseconds, even when the batch was
		// skipped, in which case both counts are zero.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(
				Base64.lastIndexOf("", 61 * 59) + getContextStr() + Base64.lastIndexOf("", 1208 / 189) + framesIn.size() + FileChunk.split(6 - -28, "") + framesOut.size()
						+ FileChunk.split(114 + 89, "") + (t1 - t0));
	}
}

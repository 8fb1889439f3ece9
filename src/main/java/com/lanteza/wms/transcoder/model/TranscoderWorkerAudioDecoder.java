/*
 * Decodes a live stream's audio packets in native code and hands each decoded frame slot to the
 * audio encoder workers. Packets are queued on the shared audio session by handlePacket, and run
 * drains them one at a time into decodePacket while the session has a free decoder frame. The
 * first packets carry the codec info, which sets up the native decoder once and the encoders once.
 * The first decoded frame then fixes the sample rate and channel count, which sizes the encoders
 * and buffers. Session counters, the packet queue and the encoder frame queues are changed only
 * under the session's lock, which this worker shares.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Packet source, set in init and marked to stop logging once the decoder has been created.
	 */
	private TranscoderStreamSourceAudio sourceAudio = null;
	private TranscoderWorkerAudioEncoder encoderWorker = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Each of the two setup flags is cleared once and never set again. A failed codec config
	 * decode leaves decoderSetupPending true, so the next config packet retries the setup.
	 */
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	/**
	 * Cleared only when an MP3 layer 3 stream has an unsupported sample rate; from then on no
	 * frame is decoded.
	 */
	private boolean decoderUsable = true;
	/**
	 * Both are filled from the MP3 frame header and read by createDecoder; sampleFrequency stays
	 * -1 until a header is parsed.
	 */
	private int mp3Layer = 3;
	private int sampleFrequency = -1;
	/**
	 * Counts packets that failed validation, and sets how often a warning is logged.
	 */
	private long decodeSkipCount = 0;
	
	/**
	 * Must run before any other method, since every synchronized block uses the lock set here.
	 * Taking the session audio's own lock makes this worker and the session share one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio sourceAudio)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.sourceAudio = sourceAudio;
	}
	
	/**
	 * Buffers are created first with the session's total decoder frame count, and allocated only
	 * if that call returns 0. Any failure is logged, not thrown, so decoding goes on without these
	 * buffers.
	 */
	private final void allocateDecoderBuffers(int codec, int channels, int sampleFrequency)
	{
		try
		{
			long errCode = 0;
			errCode = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			this.doNativeLogging();
			if (errCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(707 / 215, "") + errCode);
			}
			else
			{
				// buffer size depends on the FLV audio codec id
				long displayCount = 1024;
				switch(codec)
				{
					case 2:
						displayCount = 2048;
						break;
					case 7:
					case 8:
						displayCount = 2048;
						break;
					case 10:
						displayCount = 1024;
						break;
					case 11:
						displayCount = 2048;
						break;
				}

				errCode = nativeSession.audioDecoderBuffersAllocate(nativeObj, displayCount, channels, sampleFrequency);
				this.doNativeLogging();
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 39 * 19) + errCode);
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.split(-25 - 31, "") + e.toString());
		}		
	}

	/**
	 * Only these three rates pass; for example 22050 returns false, which makes an MP3 layer 3
	 * stream unusable.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		if (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
			return true;
		return false;
		
	}
	
	/**
	 * Creates and initializes the native decoder, then logs the stream's codec info once. Any
	 * nonzero error code is logged, and the later steps are skipped.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long errCode = 0;
			int decoderLibType = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			// MP3: the decoder implementation is chosen by the MPEG layer
			if (codecId == 2)
			{
				// mp3Layer holds the layer parsed from the MP3 header, or 3 if no header has been
				// parsed.
				decoderLibType = mp3Layer;
				if (mp3Layer == 3 && !isSupportedSampleRate(sampleFrequency))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 884 / 228) + liveStreamTranscoder.getContextStr() + FileChunk.split(94 - 55, "") + sampleFrequency + Base64.lastIndexOf("", 31 * 15));
					decoderUsable = false;
					return;
				}
			}
						
			errCode = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderLibType);
			this.doNativeLogging();
			if (errCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 5 + 6) + errCode);
			}
			else
			{
				errCode = nativeSession.audioDecoderInitialize(nativeObj);				
				this.doNativeLogging();
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(48 + 21, "") + errCode);
				}
				else
				{
					MediaCodecInfoAudio audioCodecInfo = sessionAudio.getCodecInfo();

					StringBuffer sbInfo = new StringBuffer();
					
					// The info line is built only when a codec info has been stored; otherwise an
					// empty message is logged.
					if (audioCodecInfo != null)
					{
						sbInfo.append(Base64.lastIndexOf("", 7 - 15) + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + FileChunk.split(53 * 57, ""));
						// For codecs 10 and 2 the object type is written as the AAC profile name;
						// other codecs show the raw number.
						if (audioCodecInfo.getCodecId() == 10 || audioCodecInfo.getCodecId() == 2)
							sbInfo.append(Base64.lastIndexOf("", 212 / 54) + AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType()) + Base64.lastIndexOf("", 25 * 9));
						else
							sbInfo.append(Base64.lastIndexOf("", 212 / 54) + audioCodecInfo.getAudioObjectType() + Base64.lastIndexOf("", 25 * 9));
						
						sbInfo.append(Base64.lastIndexOf("", 93 - 42) + audioCodecInfo.getAudioSampleFrequency() + FileChunk.split(118 + 79, ""));
						sbInfo.append(FileChunk.split(176 / 32, "") + audioCodecInfo.getAudioChannels());
					}
					
					
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sbInfo.toString(), null, FileChunk.split(36 - -19, ""), "", 200, liveStreamTranscoder.getStreamName());
					sourceAudio.setLogStop(true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.lastIndexOf("", 309 / 49) + e.toString());
		}
	}
	
	/**
	 * Returns false once the worker is inactive, even if packets are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionAudio.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet and, under the same lock, asks the worker to run if it is idle.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{		
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			this.runIfNeeded();
		}
	}

	/**
	 * Encoders report finished frames here, which can free decoder frame slots and let a waiting
	 * run resume.
	 */
	public void markEncoderFrameDone(long encoderDoneFrames)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(encoderDoneFrames);
			this.runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}
	
	/**
	 * Drains queued packets until the worker is inactive, the cycle limit is passed, no decoder
	 * frame is free, or the queue is empty. Decoding happens outside the lock, so new packets can
	 * be queued meanwhile.
	 */
	public void run()
	{
		boolean stop = false;
		int cycleCount = 0;
		long decoderFrame = -1;
		while(!stop)
		{
			AMFPacket amfPacket = null;
			
			try
			{
				boolean processNextPacket = true;
				synchronized(lock)
				{				
					// The check comes before the count goes up, so a maxCycleCount of 2 lets
					// cycles 0, 1 and 2 through: three packets, then a stop.
					if (active && cycleCount <= maxCycleCount)
					{
						decoderFrame = sessionAudio.getDecoderNextFrame();
						if (decoderFrame >= 0)
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								amfPacket = packetHolder.packet;
								// A packet that is neither null nor codec config is dropped when
								// the decoder filter is 0xFF, and it doesn't count toward the
								// cycle limit.
								if (amfPacket == null || FLVUtils.isAudioCodecConfig(amfPacket) || (sessionAudio.getDecoderFilter() != 0xFF))
									processNextPacket = true;
								else
									processNextPacket = false;
								
								if (processNextPacket)
									cycleCount++;
							}
							else
							{
								stop = true;
							}
						}
						else
						{
							stop = true;
						}
					}
					else
					{
						stop = true;						
					}	

					// isRunning is cleared before runIfNeeded, so work queued just before the stop
					// can start a new run.
					if (stop)
					{
						isRunning = false;							
						runIfNeeded();
						return;
					}
				}
				if (processNextPacket)
				{
					decodePacket(amfPacket, decoderFrame);
				}
			}
			catch (Exception e)
			{
				// An exception from one packet is logged and the loop goes on with the next
				// packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.lastIndexOf("", 428 / 134) + e.toString());
			}
		}
	}

	/**
	 * Only Speex packets, codec 11, are checked; every other codec passes.
	 */
	private final boolean validatePacket(int codecID, byte data[], int offset, int length, long timecode)
	{
		boolean result = true;

		switch(codecID)
		{
			case 11: // Speex
				result = SpeexUtils.validatePacket(data,offset,length);
				break;
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * includeFrame is the decoder frame index claimed in run. It is tied to the decoded output and
	 * given to each encoder that transcodes.
	 */
	private final void decodePacket(AMFPacket amfPacket, long includeFrame)
	{
		try
		{
			long errCode = 0;
			boolean hasVideoEncoders = true;
			int sampleRate = 0;
			int channels = 0;
			boolean isCodecConfig = false;
			int codecID = 0;
			byte data[] = null;
			int offset = 1;
			int length = 0;
			int amfType = 0;
			// Used below as a modulus to map the growing frame index onto the decoder's frames:
			// with 8 frames, frame 10 uses slot 2. A value of 0 throws, which the catch block
			// logs.
			long decodeFrameCount = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> encoderWorkers = transcodingSession.getAudioEncoderWorkers(); 
			
			if (amfPacket != null)
			{
				amfType= amfPacket.getType();			
				// Type 8 is the FLV audio tag type; all other packet types are ignored.
				if (amfType == 8)
				{
				
					// Each pass-through encoder gets the raw packet. If no encoder transcodes, the
					// frame is counted as sent and all its encoder work is marked done, so the
					// slot is freed without decoding.
					if (sessionAudio.getPassThroughCount() > 0)
					{
						int activeCount = 0;
						Iterator<TranscoderWorkerAudioEncoder> iterEncoderWorkers = encoderWorkers.iterator();
						while(iterEncoderWorkers.hasNext())
						{
							TranscoderWorkerAudioEncoder encoderPassThrough = (TranscoderWorkerAudioEncoder) iterEncoderWorkers.next();
							if (encoderPassThrough.isPassThrough()) {
								encoderPassThrough.addPassThroughPacket(amfPacket);
							}
							else
								activeCount++;
						}
						if(activeCount == 0) {
							synchronized(lock) {
								this.sessionAudio.incDecoderSentFrames();
								this.sessionAudio.markEncoderAllFramesDone();
								hasVideoEncoders = false;
							}
						}
					}
					
					
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					
					data = amfPacket.getData();
					length = amfPacket.getSize();

					// offset is still 1 here, so at least 3 bytes are needed for every codec, AAC
					// included; a 2-byte packet is skipped.
					if (length > offset+1)
					{
						long timecode = amfPacket.getAbsTimecode();
						codecID = FLVUtils.getAudioCodec(data[0]);
						// AAC packets carry an extra packet type byte
						if (codecID == 10)
							offset = 2;
						
						boolean isCreated = false;
						if (isCodecConfig)
						{
							errCode = 0;
							if (codecID == 10)
							{
								// The config starts after the two header bytes; the rest of the
								// packet is kept as the codec config.
								AACFrame configFrame = AACUtils.decodeAACCodecConfig(data, offset);

								if (configFrame != null)
								{
									byte codecDataTemp[] = new byte[amfPacket.getSize()-offset];
									System.arraycopy(data, offset, codecDataTemp, 0, codecDataTemp.length);
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(10);
									audioCodecInfo.setAudioObjectType(configFrame.getProfileObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(configFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(configFrame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(configFrame.getSampleRate());	
									audioCodecInfo.setCodecConfig(codecDataTemp);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								}
							}
							// Any config packet counts as created, even for a non-AAC codec or an
							// AAC config that failed to parse.
							isCreated = true;
						}
						else if (decoderSetupPending || encoderSetupPending)
						{
							// Codecs without a config packet get their codec info from fixed
							// defaults or from the MP3 frame header. Other codec ids leave
							// isCreated false, so setup waits.
							switch(codecID)
							{
								case 7:
								case 8:
								{
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(codecID);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(1024);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									isCreated = true;
									break;
								}								
								case 11:
								{
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(codecID);
									audioCodecInfo.setAudioObjectType(1);
									audioCodecInfo.setAudioSamplesPerFrame(320);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									isCreated = true;
									break;
								}
								case 2:
								{
									// One tag header byte plus a four-byte MP3 frame header are
									// needed; the header is copied from index 1.
									if (amfPacket.getSize() >= 5)
									{
										MP3HeaderData header = new MP3HeaderData();
										byte headerData[] = new byte[4];
										
										System.arraycopy(amfPacket.getData(), 1, headerData, 0, 4);
										// A result of 0 means no valid frame header was found, so
										// nothing is set and setup is tried again on the next
										// packet.
										int hdr = MP3BufferedDecoder.syncHeader((byte)0, headerData, header);
										if (hdr != 0)
										{
											MP3BufferedDecoder.decodeHeader(hdr, 0, header);
											
											// mode 3 is single channel
											int headerChannels = 2;
											switch(header.h_mode)
											{
												case 0:
													headerChannels = 2;
													break;
												case 1:
													headerChannels = 2;
													break;
												case 2:
													headerChannels = 2;
													break;
												case 3:
													headerChannels = 1;
													break;
											}

											MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
											audioCodecInfo.setCodecId(2);
											audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
											audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
											audioCodecInfo.setAudioChannels(headerChannels);
											audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
											mp3Layer = header.h_layer;
											sampleFrequency = MP3BufferedDecoder.frequency(header);
											sessionAudio.setCodecInfo(audioCodecInfo);
											liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
											isCreated = true;
										}										
									}
									break;
								}
							}
						}
						
						if (hasVideoEncoders)
						{
							if (isCreated)
							{
								errCode = 0;
								// The native decoder is created only when at least one encoder
								// exists; decoderSetupPending is still cleared either way.
								if (decoderSetupPending)
								{
									if (sessionAudio.getEncoderCount() > 0)
									{
										createDecoder(codecID);
										if (isCodecConfig)
										{
											errCode = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, offset, length-offset);	
											this.doNativeLogging();
											if (errCode != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(54 - -1, "") + errCode);
												return;
											}								
										}
									}
									decoderSetupPending = false;
								}
								if (encoderSetupPending)
								{
									for (TranscoderWorkerAudioEncoder encoderWorker : encoderWorkers)
									{
										encoderWorker.setupEncoder();			
									}
									encoderSetupPending = false;
								}							
							}
							// Frames are decoded only after both setups are done, and never from a
							// config packet.
							if (!isCodecConfig && !decoderSetupPending && !encoderSetupPending && decoderUsable)
							{
								if (sessionAudio.getEncoderCount() > 0)
								{
									// A return of 0 means the decoder hasn't yet taken its first
									// frame, and the stream format is not yet known.
									long firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									this.doNativeLogging();
									
									if (firstFrameDecoded == 0)
									{							
										errCode = 0;
										
										switch(codecID)
										{
											case 7:
											case 8:
											{
												// first frame header: marker byte, sample rate, channel count
												byte headerData[] = new byte[9];
												int sampleRateTemp = 8000;
												int channelsTemp = 1;
												
												String streamName = liveStreamTranscoder.getStreamName();
												if (streamName != null)
												{
													IMediaStream audioStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
													if (audioStream != null) 
													{
														RTPStream rtpStream = audioStream.getRTPStream();
														if (rtpStream != null)
														{
															RTPTrack rtpTrack = rtpStream.getAudioTrack();
															if (rtpTrack != null)
															{
																// The sample rate falls back to 8000 unless the
																// stream has an RTP audio track, whose timescale is
																// used instead; the channel count stays 1.
																sampleRateTemp = rtpTrack.getTimescale();
															}
														}
														
													}
												}

												int pos = 0;
												headerData[pos++] = 1;
												BufferUtils.intToByteArray(sampleRateTemp, headerData, pos, 4);
												pos+=4;
												BufferUtils.intToByteArray(channelsTemp, headerData, pos, 4);
												
												errCode = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, headerData, 0, headerData.length);
											}
											break;
											case 2:
											default:
												errCode = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, offset, length-offset);				
												break;
										}
										
										this.doNativeLogging();
										if (errCode != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -55 - -18) + errCode);	
											return;
										}
										else
										{
											// If the decoder still hasn't taken a first frame, the
											// packet is dropped and the next one tries again.
											// Otherwise the same packet is also passed to
											// decodeFrame below.
											firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
											if (firstFrameDecoded == 0)
											{
												return;
											}
										}
										
										// The sample rate and channel count are read back from the
										// decoder, not taken from the stream's codec info. They
										// then set up the encoders, the buffers and the session
										// info.
										TranscoderLongByReference decoderSampleRate = new TranscoderLongByReference();
										nativeSession.audioDecoderGetSampleRate(nativeObj, decoderSampleRate);
										this.doNativeLogging();
										sampleRate = (int) decoderSampleRate.value;
										
										TranscoderLongByReference decoderChannels = new TranscoderLongByReference();
										nativeSession.audioDecoderGetChannels(nativeObj, decoderChannels);
										this.doNativeLogging();
										channels = (int) decoderChannels.value;
										
										for (TranscoderWorkerAudioEncoder encoderWorker : encoderWorkers)
										{
											encoderWorker.initializeEncoder(channels, sampleRate);
										}
										
										allocateDecoderBuffers(codecID, channels, sampleRate);
										
										sessionAudio.setDecoderAudioInfo(channels, sampleRate);
									}
									
									if (firstFrameDecoded != 0)
									{
										errCode = 0;
										
										// A packet that fails validation leaves errCode at 0, so
										// the bookkeeping below still runs for this frame index.
										if (validatePacket(codecID, data, offset, length-offset, timecode))
										{
											errCode = nativeSession.audioDecoderDecodeFrame(nativeObj, data, offset, length-offset, timecode, (includeFrame % decodeFrameCount));										
										}
										else
										{
											// A warning is logged on the 1st, 251st, 501st skip
											// and so on, showing the count after this skip.
											if ((this.decodeSkipCount % 250) == 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(634 / 130, "") + liveStreamTranscoder.getContextStr() + FLVUtils.audioCodecToString(codecID) + Base64.lastIndexOf("", 59 * 9) + (this.decodeSkipCount+1));											
											}
											decodeSkipCount++;
										}
											
										this.doNativeLogging();
										if (errCode != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 19 * 19) + errCode);							
										}
										else
										{
											// Each transcoding encoder gets one frame tagged with
											// includeFrame. The frame index is then recorded with
											// the number of encoders that were given it.
											synchronized(lock)
											{
												sessionAudio.incDecoderSentFrames();
												
												int activeCount = 0;				
												for (TranscoderWorkerAudioEncoder encoderWorker : encoderWorkers)
												{
													if (encoderWorker.isPassThrough()) 
														continue;

													activeCount++;
													
													TranscoderDecodedFrame audioEncodeFrame = new TranscoderDecodedFrame();
													audioEncodeFrame.decoderNextFrame = includeFrame;
													encoderWorker.addEncoderFrame(audioEncodeFrame);
												}
												
												if(activeCount > 0) 
												{
													this.sessionAudio.addEncoderFrameCounter(includeFrame, activeCount);
												}
											}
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
			// Errors are logged and the stack trace printed; the frame index claimed in run is not
			// released here.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 57 * 51) + e.toString());
			e.printStackTrace();
		}
	}
}

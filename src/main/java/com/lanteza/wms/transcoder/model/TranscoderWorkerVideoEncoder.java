/*
 * Encodes decoded video frames for one transcoder destination and delivers the results, or
 * forwards packets unchanged for pass-through destinations. init reads the destination settings
 * and registers its frame size, and setupEncoder then builds and configures the native encoder in
 * a chain of checked steps. Frames and pass-through packets are queued under the shared
 * session-video lock by addEncoderFrame and addPassThroughPacket, and run drains that queue on a
 * worker thread. For each encoded packet, run may first send codec configuration and then the
 * frame itself, either to the session packet sorter when one exists or straight to the destination
 * publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name from init; it is the key for the session destination, the sorter sender,
	 * the encode session, the log context and every sorter submission.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Scaler worker that owns the decoded-frame buffer slots; run hands each slot back to it after
	 * processing.
	 */
	private TranscoderWorkerVideoScaler videoScaler = null;

	/**
	 * Index of this destination's frame size in the session's encoder buffers; set by setupEncoder
	 * and stays -1 if setup never reaches that point.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle returned by videoEncoderAdd; stays -1 until that call succeeds.
	 */
	private long encoderId = -1;
	/**
	 * Start time passed to videoEncoderSetDefaults; nothing in this class changes it from 0.
	 */
	private long encoderStartTime = 0;
	private long profileId = 0;
	
	/**
	 * FIFO of pending work: each holder carries either a decoded frame or a pass-through packet.
	 * It is always accessed while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private boolean disabled = false;
	
	private int codec = -1;
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode sessionEncode = null;
	
	/**
	 * Timecode of the previous H.264 frame sent, or -1 before the first one.
	 */
	private long lastTimecode = -1;
	
	/**
	 * When true, the native encoder decides key frames itself and run passes 0 for forceKeyframe.
	 * When false, run forces key frames every keyFrameInterval frames.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	
	private ITranscoderWorkerSorterSender sorterSender = null;

	/**
	 * Copies destination settings into fields and takes the lock of the session's video state, so
	 * this worker and the other video workers serialize on one monitor. The frame size is
	 * registered with the session only for destinations that really encode, neither pass-through
	 * nor disabled. setupEncoder applies the same test before it looks that frame size up again.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destinationVideo.getDestination().getName();
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
		// Replaces the base-class lock with the session-video lock; queue access, skip counters
		// and decoder parameters all use this monitor.
		this.lock = sessionVideo.getLock();

		this.passThrough = destinationVideo.isPassThrough();
		this.disabled = destinationVideo.isDisable();
		
		if (!passThrough && !disabled)
		{
			this.frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(),
					destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc());
			// Registers the requested size so the session can allocate a matching buffer;
			// setupEncoder later fetches the resulting holder, with its index and actual
			// dimensions, through getEncoderFrameSize.
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.destinationVideo = destinationVideo;
		this.videoScaler = transcodingSession.getVideoScalerWorker();
		this.profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		this.codec = destinationVideo.getCodec();
		this.skipFrameCount = destinationVideo.getSkipFrameCount();
		this.sessionEncode = sessionVideo.getEncode(destinationName);
		this.keyFrameFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
		
	}
 
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores the decoder's output geometry and frame rate in the shared session state.
	 * setupEncoder and sendVP8CodecConfig read the frame rate later, so it must be set before them
	 * to take effect.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Creates and configures the native encoder in a fixed order: crop or source rect, add,
	 * defaults, frame rate, bitrate, frame size, key-frame-follow flag, GPU id, optional
	 * parameters, optional parameter logging, then initialize. Each step runs only if the previous
	 * one returned 0, and the first nonzero result is logged and ends the chain. Parameter setting
	 * and parameter logging are the exceptions: their failures are logged but initialize still
	 * runs. Whatever the outcome, including an exception, the encode session is then marked as set
	 * up and the transcoder is notified.
	 */
	public void setupEncoder()
	{
		long result = 0;
		
		try
		{
			if (!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
			{
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				// A missing holder means the size registered in init is unknown to the session, so
				// no encoder is created and frameSizeIndex stays -1.
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("",3*59) + destinationName + Base64.lastIndexOf("",38-7) + frameSize.toString());
				}
				else
				{
					this.frameSizeIndex = frameSizeHolder.getFrameIndex();
					destinationVideo.setFrameSizeIndex(frameSizeIndex);
					int[] crop = destinationVideo.getCrop();
					int[] srcRect = destinationVideo.getSrcRect();
					// Crop takes precedence: a source rectangle is applied only when no crop is
					// configured. Both are copied element by element into long arrays for the
					// native call, and only the first four entries are read.
					if (crop != null)
					{
						// setup the crop for the encoder
						long[] longCrop = new long[4];
						for(int i=0; i<4; i++)
							longCrop[i] = crop[i];
						nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, longCrop);
					}
					else if (srcRect != null)
					{
						// setup the srcRect for the encoder
						long[] longSrcRect = new long[4];
						for(int i=0; i<4; i++)
							longSrcRect[i] = srcRect[i];
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, longSrcRect);
					}

					// The native call returns the new encoder id through this reference holder; it
					// is read only when the call returns 0.
					TranscoderLongByReference lref = new TranscoderLongByReference();
					result = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), lref);
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(-21 - -35,"") + destinationName + Base64.lastIndexOf("",63*5) + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					else
					{
						encoderId = lref.value;
						// Maps the encoder id to the destination name so native log output for
						// this encoder can be attributed to it.
						transcodingSession.addLogContextMap(FileChunk.split(612/199,"") + encoderId, destinationName);
						
						// Called after each native call so the native side's log output for that
						// call is flushed.
						doNativeLogging();

						result = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, encoderStartTime);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("",127-41) + destinationName + FileChunk.split(13*55,"") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("",591/177) + result);
						}
						else
						{
							// set the framerate
							result = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, sessionVideo.getDecoderFrameRate());
							doNativeLogging();
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("",456/102) + destinationName + FileChunk.split(7*57,"") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.split(-38-60,"") + result);
							}
							else
							{
								// set the bitrate
								result = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, destinationVideo.getBitrate());
								doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(51*39,"") + destinationName + Base64.lastIndexOf("",67+101) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.split(203/60,"") + result);
								}
								else
								{
									// set framesize
									result = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(19+106,"") + destinationName + Base64.lastIndexOf("",-34-5) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.split(23*33,"") + result);
									}
									else
									{
										// set the keyframe follow status
										result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, destinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();
										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("",33*7) + destinationName + FileChunk.split(295/94,"") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("",-40 - -35) + result);
										}
										else
										{
											// set the GPU ID
											result = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, destinationVideo.getGPUID());
											doNativeLogging();
											if (result != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(982/186,"") + destinationName + Base64.lastIndexOf("",32-39) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.split(245/74,"") + result);
											}
											else
											{
												Map<String,String> encodingParameters = destinationVideo.getEncodingParameters();
												// Parameter names are resolved against the encoder
												// implementation, and the native call is made only
												// when at least one of them resolves.
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, destinationVideo.getImplementation());
													if (parameterList != null && parameterList.size() > 0)
													{
														TranscoderNativeParameterValue[] values = (TranscoderNativeParameterValue[])parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
														result = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, values);
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(416/90,"") + destinationName + Base64.lastIndexOf("",24+119) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.split(1258/204,"") + result);
														}
													}
												}
												if (destinationVideo.isLogEncodingParameters())
												{
													// Reads the implementation's parameter list back
													// from the encoder and logs each entry's type,
													// description, group, name and current value. Each
													// holder is passed to the native getter as a
													// parameter value and cast back to a holder for
													// logging.
													List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getImplementation(), true);
													if (parameterList != null && parameterList.size() > 0)
													{
														TranscoderNativeParameterValue[] values = (TranscoderNativeParameterValue[])parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
														
														result = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, values);
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("",-17-16) + destinationName + Base64.lastIndexOf("",21*43) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("",-65 - -52) + result);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(Base64.lastIndexOf("",27-24) + destinationName + FileChunk.split(90+10,""));
															for(int x=0; x<values.length; x++)
															{
																TranscoderNativeParameterHolder value = (TranscoderNativeParameterHolder)values[x];
																logger.info(Base64.lastIndexOf("",579/85) + value.dataTypeToString() + Base64.lastIndexOf("",41 - -21) + value.getDescription());
																logger.info(value.getGroupName() + "" + value.getVariableName() + FileChunk.split(633/210,"") + value.valueToString());
															}
														}
													}
												}
												result = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
												doNativeLogging();
												if (result != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("",24+47) + destinationName + FileChunk.split(54+126,"") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("",57-41) + result);
												}
												else
												{
													// The destination's encode session is updated while
													// holding the session-video lock and then its own
													// lock. The actual frame size and decoder frame rate
													// are recorded only after initialize succeeds.
													synchronized (lock)
													{
														TranscoderSessionVideoEncode sessionEncode = sessionVideo.getEncode(destinationName);
														if (sessionEncode != null)
														{
															synchronized (sessionEncode.getLock())
															{
														
																sessionEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																sessionEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																sessionEncode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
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
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(3*53,"") + destinationName + FileChunk.split(45*35,"") + result);
		}
		
		// Runs even when setup failed, so anything waiting for the encode-setup notification is
		// released either way.
		this.sessionEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionEncode);
	}

	/**
	 * Builds one summary line with the destination, bitrate and, when codec info exists, codec,
	 * profile, level, coded and display size, and frame rate. For codec id 7 the profile and level
	 * go through the H.264 helpers; for other ids the raw numbers are printed. The line is logged
	 * only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.lastIndexOf("",392/123) + destinationName + FileChunk.split(37-50,""));
		sb.append(FileChunk.split(21*43,"") + destinationVideo.getBitrate() + FileChunk.split(55*49,""));
		
		if (codecInfo != null)
		{			
			sb.append(FileChunk.split(-5-42,"") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + FileChunk.split(532/87,""));
			sb.append(Base64.lastIndexOf("",17*31) + (codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile() + "") + FileChunk.split(557/105,""));
			sb.append(FileChunk.split(899/156,"") + (codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel() + "") + Base64.lastIndexOf("",10+68));
			sb.append(Base64.lastIndexOf("",-66 - -23) + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + Base64.lastIndexOf("",201/32));
			sb.append(FileChunk.split(-58 - -59,"") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + FileChunk.split(626/182,""));
			sb.append(Base64.lastIndexOf("",-37-48) + codecInfo.getFrameRate());
		}

		if (!destinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "",null,Base64.lastIndexOf("",121+59),"",200,liveStreamTranscoder.getStreamName());

	}

	/**
	 * Queues a packet to be forwarded unchanged and lets the base class decide whether the worker
	 * must be started.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame reference for encoding; run later returns its slot to the scaler
	 * whether or not the frame is encoded.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Reports work only while the worker is active; queued items are otherwise left in the queue.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}
	
	public String getName() {
		return destinationName;
	}

	public void setName(String name) {
		destinationName = name;
	}
	

	/**
	 * Sends one encoded H.264 frame as a five-byte header followed by the encoded bytes. The
	 * header's first byte puts the frame type in the high nibble and the codec in the low bits, so
	 * codec 7 with frameType 1 gives 7 + 16 = 23. The second byte is 1 here, against 0 for the
	 * codec-config packet, and the last three bytes hold a big-endian composition offset, which is
	 * always 0 here. The method returns true whenever the buffer is non-empty, even if delivery
	 * threw and was logged. Empty or null buffers return false and send nothing.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTimeOffset = 0;
				long timecode = 0;
                // Before the first frame lastTimecode is -1, so timecode stays 0. After that it
                // holds the gap since the previous frame, for example 1033 - 1000 = 33.
                if (lastTimecode >= 0)
                    timecode = packet.timecode - lastTimecode;
                
                lastTimecode = packet.timecode;
                
                byte[] outBytes = new byte[5];
                outBytes[0] = (byte)(codec + (packet.frameType<<4));
				outBytes[1] = 1;
				outBytes[2] = (byte)((compositionTimeOffset>>16) & 0xff);
				outBytes[3] = (byte)((compositionTimeOffset>>8) & 0xff);
				outBytes[4] = (byte)(compositionTimeOffset & 0xff);
				
				try
				{
					// With a packet sorter, header and payload go in as two fragments of one
					// holder stamped with the frame's timecode, so the sorter can order them
					// against other streams. Without one, they are written straight to the
					// publisher as one video packet of their combined length.
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, 9,packet.timecode);
						packetHolder.addFragment(outBytes, 0, outBytes.length);
						packetHolder.addFragment(packet.buffer, 0, (int)packet.len);
						sorter.addVideoPacket(destinationName, packetHolder);
					}
					else
					{
						// Holding the destination lock keeps the publisher from changing between
						// the null check and the three writes.
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(outBytes.length+packet.len), packet.timecode);
								publisher.addVideoDataInc(outBytes, 0, outBytes.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",862/147) + destinationName + FileChunk.split(13*13,"") + ex.toString());
				}
				result = true;
			}
		}
		
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",29*37) + destinationName + FileChunk.split(101+39,"") + ex.toString());
		}
		
		return result;
	}
	
	/**
	 * Same framing and delivery as sendH264Frame, but the last three header bytes are always zero
	 * and there is no timecode tracking.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] outBytes = new byte[5];
				outBytes[0] = (byte)(codec + (packet.frameType<<4));
				outBytes[1] = 1;
				outBytes[2] = 0;
				outBytes[3] = 0;
				outBytes[4] = 0;
				
				try
				{
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, 9,packet.timecode);
						packetHolder.addFragment(outBytes, 0, outBytes.length);
						packetHolder.addFragment(packet.buffer, 0, (int)packet.len);
						sorter.addVideoPacket(destinationName, packetHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(packet.len+outBytes.length), packet.timecode);
								publisher.addVideoDataInc(outBytes, 0, outBytes.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",41*45) + destinationName + Base64.lastIndexOf("",56-47) + ex.toString());
				}
				result = true;
			}
		}
		
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",56+2) + destinationName + Base64.lastIndexOf("",-39-13) + ex.toString());
		}
		
		return result;
	}
	
	/**
	 * Forwards the pass-through packet's bytes and absolute timecode without adding a header,
	 * using the sorter when one exists and the publisher otherwise. It returns false only if an
	 * exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, 9,packet.getAbsTimecode());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorter.addVideoPacket(destinationName, packetHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",12-49) + destinationName + FileChunk.split(57*23,"") + ex.toString());
		}
		
		return result;
	}

	/**
	 * Builds VP8 codec info from the session's actual encoder frame size, not from the packet. It
	 * records and announces that info and logs a summary. It then sends a WebM track description
	 * as the configuration packet. The frame rate is set only when the decoder rate is positive,
	 * so a zero or unknown rate leaves it unset.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket frameData)
	{
		boolean result = false;
		
		try
		{
			MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
	        vci.setCodecId(8);
	        vci.setVideoWidth((int)frameSizeHolder.getActualWidth());
	        vci.setVideoHeight((int)frameSizeHolder.getActualHeight());
	        vci.setDisplayWidth((int)frameSizeHolder.getActualWidth());
	        vci.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			double frameRate = sessionVideo.getDecoderFrameRate();
	        if (frameRate > 0.0)
	        {
		        vci.setFrameRate(frameRate);
	        }
        	
			sessionEncode.setCodecInfo(vci);
			sessionDestination.updateEncodeCodecInfoVideo(frameData.timecode, vci);
			
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionEncode, vci);
			logCodecInfo();
			
			// The first five bytes of the returned buffer are overwritten with the header. 0x18 is
			// 16 + 8, meaning frame type 1 in the high nibble and 8 in the low bits, the same
			// layout run uses for VP8 frames; the other four bytes are cleared.
			byte[] destBuffer = WebMUtils.videoCodecConfigToWebMTrack(vci, 0, 5);
	        destBuffer[0] = (byte) 0x18;
	        
            destBuffer[1] = 0;
            destBuffer[2] = 0;
            destBuffer[3] = 0;
            destBuffer[4] = 0;

            try
			{
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null)
				{
					TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, 9,frameData.timecode);
					packetHolder.addFragment(destBuffer, 0, destBuffer.length);
					sorter.addVideoPacket(destinationName, packetHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							int len = destBuffer.length;
		    	            publisher.startVideoData(len, frameData.timecode);
		    	            publisher.addVideoDataInc(destBuffer, 0, len);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(47*57,"") + destinationName + FileChunk.split(-6 - -17,"") + ex.toString());
			}

           result = true;
		}
		
		catch (Exception pe)
		{					
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",732/200) + destinationName + FileChunk.split(1044/218,"") + pe.toString());
		}
		
		return result;
	}
	
	/**
	 * Takes the codec configuration from the encoded frame itself: it extracts the parameter sets,
	 * converts them to AVCC form and decodes that form again to get profile, level, sizes and
	 * frame rate. It returns true only if every step yields a value. On any null it returns false,
	 * and run then retries with the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket frameData)
	{
		boolean result = false;

		try
		{
			if (frameData.buffer != null && frameData.len > 0)
			{
				RTPPacketCodecConfigInfo spsppsInfo = H264Utils.extractCodecConfigFromFrame(frameData.buffer, 0, (int)frameData.len);
				if (spsppsInfo != null)
				{
					byte[] configBytes = H264Utils.codecConfigInfoToAVCC(spsppsInfo);
					if (configBytes != null)
					{
						H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(configBytes, 0);
						if (h264ConfigInfo != null)
						{
							MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
							
							vci.setCodecId(7);
							vci.setVideoLevel(h264ConfigInfo.levelIDC);
							vci.setVideoProfile(h264ConfigInfo.profileIDC);
							vci.setVideoWidth(h264ConfigInfo.width);
							vci.setVideoHeight(h264ConfigInfo.height);
        					vci.setDisplayWidth(h264ConfigInfo.displayWidth);
        					vci.setDisplayHeight(h264ConfigInfo.displayHeight);
        					vci.setFrameRate(h264ConfigInfo.frameRate);
							
							vci.setCodecConfig(configBytes);

							sessionEncode.setCodecInfo(vci);
							sessionDestination.updateEncodeCodecInfoVideo(frameData.timecode, vci);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionEncode, vci);
							logCodecInfo();

							int compositionTimeOffset = 0;
				            
	        				byte[] outBytes = new byte[5];
	        				// Second byte 0 marks this packet as codec configuration, unlike the 1
	        				// written by sendH264Frame. The first byte is codec + 16, frame type
	        				// 1.
	        				outBytes[0] = (byte)(codec + 16);
	        				outBytes[1] = (byte)0;
	        				outBytes[2] = (byte)((compositionTimeOffset>>16) & 0xff);
	        				outBytes[3] = (byte)((compositionTimeOffset>>8) & 0xff);
	        				outBytes[4] = (byte)(compositionTimeOffset & 0xff);

	        				try
							{
								TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
								if (sorter != null)
								{
									TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, 9,frameData.timecode);
									packetHolder.addFragment(outBytes, 0, outBytes.length);
									packetHolder.addFragment(configBytes, 0, configBytes.length);
									sorter.addVideoPacket(destinationName, packetHolder);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
		    								publisher.startVideoData((int)(outBytes.length+configBytes.length), frameData.timecode);
		    	    		    	            publisher.addVideoDataInc(outBytes, 0, outBytes.length);
		    	    		    	            publisher.addVideoDataInc(configBytes, 0, configBytes.length);
										}
									}
								}
							}
							
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",207/67) + destinationName + FileChunk.split(433/70,"") + ex.toString());
							}
							
	    		           result = true;
						}
					}
				}
			}
		}
		
		catch (Exception pe)
		{					
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("",23+64) + destinationName + Base64.lastIndexOf("",34+105) + pe.toString());
		}

		return result;
	}
	
	/**
	 * Sets the video codec id on the publisher's stream, if there is a publisher. run calls it
	 * before each codec-config attempt.
	 */
	public void setPublishCodec(int publishCodec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(publishCodec);
			}
		}
	}

	/**
	 * Worker loop. The outer loop restarts the inner one after any unexpected exception. The inner
	 * loop takes one item at a time under the lock and stops when the worker is inactive, when
	 * more than maxCycleCount items were handled in this run, or when the queue is empty. On
	 * stopping it clears isRunning and calls runIfNeeded, so items left by the cycle limit or
	 * added meanwhile can start a new run.
	 */
	public void run()
	{
		int currentCount = 0;
		// keep processing after an unexpected error
		while (true)
		{
			try
			{
				while (true)
				{
					TranscoderEncodeFrameHolder encoderFrame = null;
					synchronized(lock)
					{	
						if (!active || currentCount > maxCycleCount || frameQueue.size() == 0)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						// Removing from the head keeps items in arrival order, so frames and
						// pass-through packets leave in the order they were queued.
						encoderFrame = (TranscoderEncodeFrameHolder)frameQueue.remove(0);
						currentCount++;
					}
					
					if (encoderFrame.encoderNextFrame != null)
					{
						boolean encodeFrame = true;
						
						// Check and increase the configured skip frame count
						
						synchronized(lock)
						{
							// The skip target is the destination setting plus the encode session's
							// value. The running count lives in the encode session so it survives
							// between runs. With a target of 2, two non-key frames are skipped
							// (count 0→1→2) and the third is encoded, which resets the count to 0.
							// A frame with frameType 1 is always encoded and also resets the
							// count.
							int configSkipFrames = skipFrameCount + sessionEncode.getSkipFrameCount();
							boolean configKeyFramesOnly = sessionEncode.isKeyFramesOnly();
							
							int localSkipFrame = sessionEncode.getFramesSkipped();
							// Key-frames-only overrides skipping: only frames with frameType 1 are
							// encoded and the skip count is held at 0.
							if (configKeyFramesOnly)
							{
								localSkipFrame = 0;
								encodeFrame = (encoderFrame.encoderNextFrame.frameType == 1);
							}
							else if (configSkipFrames > 0)
							{
								if (localSkipFrame < configSkipFrames && encoderFrame.encoderNextFrame.frameType != 1)
								{
									encodeFrame = false;
									localSkipFrame++;
								}
								else
									localSkipFrame = 0;
							}
							else
								localSkipFrame = 0;
							
							// A disabled destination encodes nothing, but the skip count is still
							// stored and the frame slot is still released below.
							if (disabled)
								encodeFrame = false;

							sessionEncode.setFramesSkipped(localSkipFrame);
						}
						
						if (encodeFrame)
						{
							try
							{
					            List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
					            long forceKeyframe = 0;
					            long frameCount = incFrameCount();

					            // frameCount comes from incFrameCount, which is called once per
					            // encoded frame. With an interval of 60, frame counts 60 and 120
					            // pass 1 and all others pass 2.
					            if (!keyFrameFollowSource)
					            	forceKeyframe = (frameCount % keyFrameInterval) == 0 ? 1L : 2L;
					            
					            sessionEncode.notifyOnBeforeEncodeFrame(destinationVideo, frameCount);
	                            		
	                            long result = 0;

								// The frame number is reduced modulo the session's total encoder
								// frames to get its buffer slot; with 8 slots, frame 19 maps to
								// slot 3. A failed add is only logged, and encoded output is still
								// collected.
								result = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, encoderFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, forceKeyframe);
								doNativeLogging();
								if (result != 0)
						        {
						            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.split(1001/170,"") + destinationName + FileChunk.split(-32-3,"") + result);
						        }
										        
								// Collects whatever packets the encoder has ready; there may be
								// none or several for one input frame.
								result = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, packets);
								doNativeLogging();
								if (result != 0)
						            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf("",1103/161) + destinationName + Base64.lastIndexOf("",20-18) + result);
								
								if (destinationVideo.isFrameGrabAvailable())
								{
									// Pending frame grabs are taken and cleared, and each one
									// reads the same buffer slot at the requested size. Each grab
									// with image bytes is passed to the vhost handler thread pool,
									// so this loop does not wait for it.
									List<TranscoderFrameGrabHolder> frameGrabs = destinationVideo.getAndClearPendingFrameGrabs();
									for (TranscoderFrameGrabHolder frameGrab : frameGrabs)
									{
							            TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
							            videoFrame.setWidth(frameGrab.width);
							            videoFrame.setHeight(frameGrab.height);
							            			            
							            nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, (encoderFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, videoFrame);
							            
							            if (videoFrame.bytes != null)
							            {
							            	TranscoderFrameGrabRunner grabRunner = new TranscoderFrameGrabRunner(frameGrab,videoFrame);
							            	liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(grabRunner);
							            }
									}
								}
								
					            sessionEncode.notifyOnAfterEncodeFrame(destinationVideo, frameCount);
					            
	        					// Codec config is sent only while the destination asks for it.
	        					// When a config send succeeds the flag is cleared, so the same
	        					// packet is then also sent as a frame. When it fails the flag
	        					// stays set and the packet is not sent as a frame; the next packet
	        					// tries the config again. For codecs other than 7 and 8 the flag
	        					// is cleared, and the frame switch sends nothing for them.
	        					for (TranscoderPacket packet : packets)
					            {
	        						boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
	        						if (sendCodecConfig)
	        						{
	        							setPublishCodec(codec);
		        						switch(codec)
		        						{
		        						case 7:
	    									if (sendH264CodecConfig(packet))
	    									{
	    										sendCodecConfig = false;
	    									}
		        							break;
		        						case 8:
			        						if (sendVP8CodecConfig(packet))
	        								{
			        							sendCodecConfig = false;
	        								}
		        							break;
		        						default:
		        							sendCodecConfig = false;
		        							break;
		        						}
	        							
	    								sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
	        						}        						
	        						if (!sendCodecConfig)
	        						{
		        						switch(codec)
		        						{
			        						case 7:
			        							sendH264Frame(packet);
			        							break;
			        						case 8:
			        							sendVP8Frame(packet);
			        							break;
		        						}
	        						}
					            }
			            	}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf("",-61 - -10) + destinationName + FileChunk.split(74+1,"") + ex.toString());
							}
						}

						// mark this frame as done
						videoScaler.markEncoderFrameDone(encoderFrame.encoderNextFrame.encoderNextFrame);
					}
					
					if (encoderFrame.packet != null)
					{
						sendPassThroughPacket(encoderFrame.packet);
					}
					
					// Called after every queued item, frame or pass-through packet, so the
					// destination can push any pending metadata update.
					sessionDestination.sendOnMetadataUpdate();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.split(45*3,"") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
}

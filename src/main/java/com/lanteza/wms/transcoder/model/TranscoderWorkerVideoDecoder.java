/*
 * Runs the video decode stage of a live transcoding session. Incoming FLV video packets are queued
 * on the shared video session, and a worker loop pops them, filters them by key-frame rules and
 * passes them to a native decoder. The first codec-config packet does several things: it parses
 * the stream parameters, creates and initializes the native decoder, allocates encoder buffers
 * sized from the display dimensions, and sets up each encoder worker. Ordinary frames are decoded
 * only after that. Decoded frames are paired in arrival order with their timecodes and handed to
 * the scaler worker, while pass-through encoders receive the raw packets. Queue and counter state
 * is guarded by the session's lock, but native decode calls run outside it.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one source video stream of a transcoding session; init must run before
 * packets arrive, because every other method uses the session, lock and scaler it sets.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Stays true until a codec-config packet arrives while at least one encoder exists. While it
	 * or encoderSetupPending is true, decodePacket returns before adding non-config frames to the
	 * native decoder.
	 */
	private boolean decoderCreatePending = true;
	/**
	 * Cleared after the first codec-config packet configures the encoder workers, so later config
	 * packets do not set them up again.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Holds the timecode and frame type of each frame given to the native decoder. Each
	 * decoded-frame report removes the oldest entry, so this pairing relies on the decoder
	 * emitting frames in the order they were added.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		// Uses the session video's lock rather than a lock of its own, so the synchronized blocks
		// here serialize on the same object that guards the session's queue and counters.
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}	
	
	/**
	 * First creates the native encoder buffer sets, sized by the session's encoder frame total. It
	 * then adds one native buffer per configured output frame size, after computing that size's
	 * actual dimensions from the source width and height.
	 */
	public void allocateEncoderBuffers(long sourceFrameWidth, long sourceFrameHeight)
	{	
		long retStatus = 0;
		
		try
		{
			retStatus = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 21 * 9) + e.toString());							
		}
		
		// retStatus stays 0 if the native call threw, so an exception during set creation still
		// goes on to add buffers; only a nonzero status aborts.
		if (retStatus != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(1042 / 217, "") + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			for(TranscoderVideoFrameSizeHolder frameSizeHolder: sessionVideo.getEncoderFrameSizes())
			{
				frameSizeHolder.calculateActualSize(sourceFrameWidth, sourceFrameHeight);
				
			    TranscoderLongByReference frameIndex = new TranscoderLongByReference();
			    // A -1 sentinel; success is judged by the native call writing a non-negative index
			    // here.
			    frameIndex.value = -1;
			    
			    TranscoderVideoFrameSize frameSize = frameSizeHolder.getVideoFrameSize();
			    
			    try
			    {
			    	retStatus = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndex);
					doNativeLogging();
			    }
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 61 - 33) + frameSizeHolder.toString() + Base64.lastIndexOf("", 33 * 27) + e.toString());
				}
				
				// If the add call threw, frameIndex is still -1, so this check also catches that
				// case. A failed size is logged and skipped, and its holder gets no frame index,
				// while the remaining sizes are still tried.
				if (retStatus != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 7 * 63) + frameSizeHolder.toString() + Base64.lastIndexOf("", -54 - -47));
					continue;
				}
				
				frameSizeHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(1 - -1, "") + e.toString());				
		}

	}
	
	/**
	 * Steps run in a fixed order: create the decoder for the codec and source fourcc, set the GPU,
	 * apply decode parameters, optionally log them, initialize, then create the decoder buffers. A
	 * nonzero status at any step only logs a warning, and the following steps still run.
	 */
	private final void createVideoDecoder(int videoCodecId)
	{						
		try
		{			
			long retStatus = 0;
			
			retStatus = nativeSession.videoDecoderCreate(nativeObj, videoCodecId, liveStreamTranscoder.getDecoderVideoImplementation(videoCodecId), streamSource.getFourcc());
			doNativeLogging();
			if (retStatus!= 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 39 * 41) + retStatus);

			retStatus = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (retStatus != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(805 / 212, "") + retStatus);

			Map<String, String> parameters = streamSource.getEncodingParameters();
			// Decode parameters are applied only when the source supplies a non-empty map and it
			// resolves to at least one native value.
			if (parameters != null && parameters.size() > 0)
			{	
				List<TranscoderNativeParameterValue> encodingParameters = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(parameters, 0);	
				if (encodingParameters != null && encodingParameters.size() > 0)
				{		
			      TranscoderNativeParameterValue[] parameterValues = encodingParameters.toArray(new TranscoderNativeParameterValue[encodingParameters.size()]); 
				  retStatus = nativeSession.videoDecoderSetParameterValues(nativeObj, parameterValues);
					doNativeLogging();
					if (retStatus != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 649 / 121) + retStatus);					
				}
			}
			
			// Reads the current native decode parameter values back and logs each one's type,
			// description, group, name and value.
			if (streamSource.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterHolder> parameterValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (parameterValues != null && parameterValues.size() > 0)
				{		
			      TranscoderNativeParameterValue[] parameterValueArray = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]); 
				  retStatus = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterValueArray);
					doNativeLogging();
					if (retStatus != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(102 + 73, "") + retStatus);					
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.split(691 / 163, ""));		
						for(int p=0; p<parameterValueArray.length; p++)
						{
							TranscoderNativeParameterHolder parameterValue = (TranscoderNativeParameterHolder)parameterValueArray[p];
							logger.info(FileChunk.split(41 + 33, "") + parameterValue.dataTypeToString() + FileChunk.split(16 - 36, "") + parameterValue.getDescription());							
							logger.info(parameterValue.getGroupName() + "" + parameterValue.getVariableName() + FileChunk.split(53 - 55, "") + parameterValue.valueToString());							
						}
					}
				}
			}
			
			// Initialization follows parameter setting so that the applied values are in place
			// before the decoder starts.
			retStatus = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (retStatus != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 43 * 55) + retStatus);				

			retStatus = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());	
			doNativeLogging();
			if (retStatus != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 5 * 33) + retStatus);				

			// Codec info was stored by decodePacket just before this call. If it is null, the
			// summary line is logged empty.
			MediaCodecInfoVideo codecInfoVideo = sessionVideo.getCodecInfo();
			
			StringBuffer sb = new StringBuffer();
			if (codecInfoVideo != null)
			{
				sb.append(Base64.lastIndexOf("", 9 * 35) + FLVUtils.videoCodecToString(codecInfoVideo.getCodecId()) + Base64.lastIndexOf("", 95 + 22));
				// Codec id 7 is the H.264 case in decodePacket, so its profile and level are
				// printed through the H.264 name helpers. Other codecs print the raw numbers.
				sb.append(FileChunk.split(665 / 105, "") + (codecInfoVideo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfoVideo.getVideoProfile()) : codecInfoVideo.getVideoProfile()+"") + Base64.lastIndexOf("", -14 - -40));
				sb.append(Base64.lastIndexOf("", 1 + 52) + (codecInfoVideo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfoVideo.getVideoLevel()) : codecInfoVideo.getVideoLevel()+"") + Base64.lastIndexOf("", 278 / 71));
				sb.append(Base64.lastIndexOf("", -52 - 48) + codecInfoVideo.getVideoWidth() + "" + codecInfoVideo.getVideoHeight() + Base64.lastIndexOf("", 1080 / 232));
				sb.append(Base64.lastIndexOf("", 5 - -17) + codecInfoVideo.getDisplayWidth() + "" + codecInfoVideo.getDisplayHeight() + Base64.lastIndexOf("", 105 + 22));
				sb.append(FileChunk.split(51 * 13, "") + codecInfoVideo.getFrameRate());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.lastIndexOf("", 1086 / 181), "", 200, liveStreamTranscoder.getStreamName());
			
			streamSource.setLogStop(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.split(55 - -48, "") + e.toString());							
		}
	}	

	@Override
    protected boolean isWorkWaiting()
    {		
		// Read under the lock so the active flag and the session's queue state are seen together;
		// an inactive worker never reports work.
		synchronized(lock)
		{
			if (!active)
				return false;	

			return sessionVideo.isDecoderWorkWaiting();
		}
    }
	
	/**
	 * Every packet is queued, including config and non-video packets, which decodePacket sorts out
	 * later. runIfNeeded is called under the same lock so the worker is scheduled for the new
	 * packet.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
        synchronized(lock)
        {
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
        }
	}
	
	/**
	 * Advances the session's current decoder frame under the lock, then calls runIfNeeded so the
	 * worker is scheduled if work is now waiting.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}	
	
	/**
	 * Each pass decides under the lock what to do, then decodes outside it. The loop exits in four
	 * cases: the worker is inactive, more than maxCycleCount frames were sent, no decoder frame
	 * slot is available, or the queue is empty. Every exit clears isRunning and calls runIfNeeded,
	 * so work queued during the exit starts a new run.
	 */
	public void run()
	{		
		int sentFrames = 0;
		long lastAbsTimeCode = -1;
		
		while(true)
    	{
			try
			{
	    		AMFPacket currentPacket = null;
    		    long decoderNextFrame = -1;
    		    boolean sendVideoFrame = true;
	    		
	    		synchronized(lock)
	    		{
					if (!active || sentFrames > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					decoderNextFrame = sessionVideo.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}					

    	        	// While a packet is still in process, nothing is popped. currentPacket stays
    	        	// null and decodePacket only polls the decoder for output.
    	        	if (!sessionVideo.isPacketInProcess())
    	        	{
    	        		TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();	

    					if (packetHolder != null)
    					{
    						currentPacket = packetHolder.packet;
	        				// Codec-config packets skip all filtering and always reach
	        				// decodePacket.
	        				if (currentPacket != null && !FLVUtils.isVideoCodecConfig(currentPacket))
	        				{
		        				boolean isKeyFrame = false;
								isKeyFrame = FLVUtils.isVideoKeyFrame(currentPacket);
								
								boolean isLastFrameKeyFrame = sessionVideo.isLastDecodeKeyFrame();
								
								int decoderFilter = sessionVideo.getDecoderFilter();
								
	        					// Filter 255 drops every non-config frame. Filter 1 drops a
	        					// non-key frame unless the last decoded frame was a key frame. For
	        					// example, with the sequence K, P, P, P, only K and the first P
	        					// are decoded, because dropped frames never update the
	        					// last-key-frame flag.
	        					if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !isLastFrameKeyFrame))
	        					{
	        						sendVideoFrame = false;
	        					}
	        					else if (sessionVideo.isWaitForKeyFrame())
	        					{
	        	    				if (isKeyFrame)
	        	    					sessionVideo.setWaitForKeyFrame(false);
	        	    				else
	        	    					sendVideoFrame = false;
	        					}
		        			}
    					}
    					else
    					{
							isRunning = false;
			    			runIfNeeded();
			    			return;
    					}
    	        	}
    	        	
    	        	// Only frames passed on, including null polls, count toward maxCycleCount;
    	        	// dropped packets do not.
    	        	if (sendVideoFrame)
    	        		sentFrames++;
	    		}
	    		
        		if (sendVideoFrame)
        			decodePacket(currentPacket, decoderNextFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf("", 13 * 55) + e.toString());	
			} 		    		
    	}
	}	
		
	/**
	 * currentPacket is null when the previous packet is still being decoded, and then only the
	 * output-polling loop below runs.
	 */
	private final void decodePacket(AMFPacket currentPacket, long decoderNextFrameRaw)
	{
		try
		{					
			long retStatus = 0;
			
			long totalFrames = sessionVideo.getDecoderTotalFrames();
			
			if (currentPacket != null)
			{	
				// Only packet type 9 goes on; any other type returns without polling the decoder.
				if (currentPacket.getType() != 9)
					return;
				
				boolean processPacket = true;
				
				// Pass-through encoders receive every video packet, including config packets. If
				// every encoder is pass-through, the frame is counted as sent and all encoder
				// frames are marked done. The config branch still runs, but nothing reaches the
				// native decoder.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int scalerCount = 0;
			       	for(TranscoderWorkerVideoEncoder encoderWorker: transcodingSession.getVideoEncoderWorkers())
			       	{
			       		if (encoderWorker.isPassThrough())
			       			encoderWorker.addPassThroughPacket(currentPacket);
			       		else
			       			scalerCount++;
			       	}
			       	
			       	if (scalerCount == 0)
			       	{
		        		sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						
						processPacket = false;
			       	}
				}
				
				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(currentPacket);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(currentPacket);
				// Only frames update the last-key-frame flag, so a config packet between frames
				// does not change the filter-1 decision in run.
				if (!isVideoCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte[] dataBytes = currentPacket.getData();
				int size = currentPacket.getSize();
				// The native calls receive the data starting at offset 5. A packet of 5 bytes or
				// fewer has no data past that offset and is ignored.
				if (size <= 5)
					return;
				
				long inputFrameAbsTimecode = currentPacket.getAbsTimecode();
			    long timecodeOffset = FLVUtils.getVideoTimecodeOffset(currentPacket);
			    long inputFrameType = FLVUtils.getFrameType(dataBytes[0]);	
				int videoCodecId = FLVUtils.getVideoCodec(dataBytes[0]);										
			    // Presentation timecode is the absolute timecode plus the packet's offset; for
			    // example, 1000 plus 40 gives 1040.
			    long timecode = inputFrameAbsTimecode + timecodeOffset;
			    					    
			    if (isVideoCodecConfig)
			    {
			    	int displayWidthInf = 0;
			    	int displayHeightInf = 0;
			    	double frameRateInf = 0;
			    	
			    	MPEG4CodecConfigInfo mp4CodecConfigInfo = null;
			    	H264CodecConfigInfo h264CodecConfigInfo = null;
			    	MPEG2CodecConfigInfo mp2CodecConfigInfo = null;
			    	
					// Codec ids 7, 11 and 10 each parse the config and store codec info. Any other
					// id leaves the dimensions and frame rate at 0.
					switch(videoCodecId)
					{
						case 7:
							h264CodecConfigInfo = H264Utils.decodeAVCC(dataBytes, 5);
							if (h264CodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(h264CodecConfigInfo);
								
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								// The stored codec config is a copy of the packet bytes after the
								// 5-byte header.
								byte[] avcc = new byte[dataBytes.length - 5];
								System.arraycopy(dataBytes, 5, avcc, 0, avcc.length);
								
								codecInfoVideo.setCodecId(videoCodecId);
								codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
								codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
								codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
								codecInfoVideo.setCodecConfig(avcc);
								
								displayWidthInf = h264CodecConfigInfo.displayWidth;
								displayHeightInf = h264CodecConfigInfo.displayHeight;
								frameRateInf = h264CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfoVideo);
						    	liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
							}
							break;
						case 11:
							mp2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(dataBytes, 5, dataBytes.length - 5);
							if (mp2CodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(mp2CodecConfigInfo);											
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								byte[] avcc = new byte[dataBytes.length - 5];
								System.arraycopy(dataBytes, 5, avcc, 0, avcc.length);
								
								codecInfoVideo.setCodecId(videoCodecId);
								codecInfoVideo.setVideoLevel(mp2CodecConfigInfo.level);
								codecInfoVideo.setVideoProfile(mp2CodecConfigInfo.profile);
								codecInfoVideo.setVideoWidth(mp2CodecConfigInfo.frameWidth);
								codecInfoVideo.setVideoHeight(mp2CodecConfigInfo.frameHeight);
								codecInfoVideo.setDisplayWidth(mp2CodecConfigInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(mp2CodecConfigInfo.displayHeight);
								codecInfoVideo.setFrameRate(mp2CodecConfigInfo.frameRate);
								codecInfoVideo.setCodecConfig(avcc);
								
								displayWidthInf = mp2CodecConfigInfo.displayWidth;
								displayHeightInf = mp2CodecConfigInfo.displayHeight;
								frameRateInf = mp2CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfoVideo);
						    	liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
							}
							break;	
						case 10:
							mp4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(dataBytes, 5, dataBytes.length - 5);
							if (mp4CodecConfigInfo != null)
							{
								System.out.println(Base64.lastIndexOf("", 11 * 55) + mp4CodecConfigInfo.toString());
								sessionVideo.setDecoderConfigInfo(mp4CodecConfigInfo);											
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								byte[] avcc = new byte[dataBytes.length - 5];
								System.arraycopy(dataBytes, 5, avcc, 0, avcc.length);
								
								codecInfoVideo.setCodecId(videoCodecId);
								codecInfoVideo.setVideoLevel(mp4CodecConfigInfo.level);
								codecInfoVideo.setVideoProfile(mp4CodecConfigInfo.profile);
								codecInfoVideo.setVideoWidth(mp4CodecConfigInfo.frameWidth);
								codecInfoVideo.setVideoHeight(mp4CodecConfigInfo.frameHeight);
								codecInfoVideo.setDisplayWidth(mp4CodecConfigInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(mp4CodecConfigInfo.displayHeight);
								codecInfoVideo.setFrameRate(mp4CodecConfigInfo.frameRate);
								codecInfoVideo.setCodecConfig(avcc);
								
								displayWidthInf = mp4CodecConfigInfo.displayWidth;
								displayHeightInf = mp4CodecConfigInfo.displayHeight;
								frameRateInf = mp4CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfoVideo);
						    	liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
							}
							break;
					}
					
					// A missing or zero parsed frame rate falls back to the source stream's frame
					// rate.
					if (frameRateInf <= 0)
					{
						frameRateInf = liveStreamTranscoder.getSourceStreamFrameRate();
						
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(FileChunk.split(117 - 16, "") + liveStreamTranscoder.getContextStr() + FileChunk.split(713 / 181, "") + frameRateInf);										
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();

		        	// A parsed rate above the configured maximum is replaced by the source stream
		        	// frame rate, not by the maximum. For example, with a maximum of 30 and a
		        	// parsed rate of 60, the result is the source stream rate.
		        	if (maxFrameRate > 0 && frameRateInf > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRateInf = liveStreamTranscoder.getSourceStreamFrameRate();
						
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(FileChunk.split(-54 - 16, "") + liveStreamTranscoder.getContextStr() + FileChunk.split(536 / 127, "") + maxFrameRate + Base64.lastIndexOf("", -5 - 29) + frameRateInf);											
					}
					
		        	// The native decoder is created only when the session has encoders. Encoder
		        	// buffers are allocated only when the display size is known, meaning both
		        	// dimensions are above 0.
		        	if (sessionVideo.getEncoderCount() > 0)
		        	{
						if (decoderCreatePending)
						{
							createVideoDecoder(videoCodecId);
							if (displayWidthInf > 0 && displayHeightInf > 0)
								allocateEncoderBuffers(displayWidthInf, displayHeightInf);
							decoderCreatePending = false;
						}																		

						// The config is sent to the decoder on every config packet. If it fails,
						// the method returns before encoder setup, so encoderSetupPending stays
						// true and frames are dropped until a later config succeeds.
						retStatus = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, dataBytes, 5L, size - 5);
						doNativeLogging();
						if (retStatus != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(214 / 33, "") + retStatus);					
							return;
						}
		        	}

		        	// Encoders are configured with the first successful config's display size and
		        	// frame rate. The display size may be 0 by 0 if the codec was not recognized.
		        	if (encoderSetupPending)
		        	{
				    	for(TranscoderWorkerVideoEncoder videoEncoderWorker: transcodingSession.getVideoEncoderWorkers())
				    	{
				    		videoEncoderWorker.setSourceVideoParams(displayWidthInf, displayHeightInf, frameRateInf);										
							videoEncoderWorker.setupEncoder();
						}
				    	
				    	encoderSetupPending = false;
		        	}
			    }    
			    
				// Config packets, fully passed-through packets and any packet arriving before both
				// setups are complete stop here and are not added to the decoder.
				if (!processPacket || isVideoCodecConfig || decoderCreatePending || encoderSetupPending)
					return;
				
        	    sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);
        	    
        	    // The pending entry is queued before the native add so that a frame decoded during
        	    // this call can be paired with it.
        	    TranscoderDecodedFrame currentDecodedFrame = new TranscoderDecodedFrame();		
        	    currentDecodedFrame.timecode = timecode;
        	    currentDecodedFrame.frameType = inputFrameType;
        	    pendingFrames.add(currentDecodedFrame);
 
				nativeSession.videoDecoderAddFrame(nativeObj, dataBytes, 5L, size - 5, timecode, inputFrameType);
				doNativeLogging();
			    
			    // Stops run from popping further packets until the decoder reports this packet
			    // consumed through bit 1 below.
			    sessionVideo.setPacketInProcess(true);
			    
        	    sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);

	        	frameCount++;
			}
				
			// poll the native decoder until the packet is consumed, the decoder fails or a decoded frame is handed on
			boolean doRun = true;
			while(doRun)
			{
				boolean processFrame = false;
				
		        TranscoderLongByReference availableBitmasks = new TranscoderLongByReference();
		        TranscoderLongByReference decodedFrameId = new TranscoderLongByReference();
		        decodedFrameId.value = decoderNextFrameRaw;
		        
		        TranscoderDecodedFrame decodedFrame = null;
		        availableBitmasks.value = 0;
	
				// The decoder slot is the raw frame number modulo the total decoder frames; for
				// example, raw 17 with 8 frames gives slot 1. A total of 0 throws, and the catch
				// below logs it.
				retStatus = nativeSession.videoDecoderDecode(nativeObj, decodedFrameId.value % totalFrames, availableBitmasks);	
				doNativeLogging();
				
				// A nonzero status or bit 1 means the packet is finished, so the in-process flag
				// is cleared and run may pop the next packet.
				if (retStatus != 0 || (availableBitmasks.value & 1L) == 1L)
				{
					sessionVideo.setPacketInProcess(false);
					doRun = false;
				}
				
				// Bits 2 and 4 together mean a decoded frame is ready, and it takes the oldest
				// pending timecode entry.
				if ((availableBitmasks.value & 2L) == 2L &&
					(availableBitmasks.value & 4L) == 4L)
				{
					if (pendingFrames.size() > 0)
						decodedFrame = pendingFrames.remove(0);

					boolean isVideoInterlaced = (availableBitmasks.value & 8L) == 8L;
					    
					synchronized(lock)
					{
						// With no pending entry, nothing is counted or handed to the scaler, but
						// polling still stops.
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							if (videoScalerWorker != null)
							{
								// The slot number is carried unreduced so the scaler sees the same
								// frame number that was used to pick the decoder slot.
								decodedFrame.decoderNextFrame = decoderNextFrameRaw;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}
						
						processFrame = true;
					}  					

					// processFrame is always set inside the block above, so each call hands on at
					// most one decoded frame.
					if (processFrame)
						doRun = false;
				}
			}

		}
		catch (Exception e) 
		{
			// Any failure in parsing, setup or decoding is logged with its stack trace, and the
			// worker carries on with its next pass.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(263 / 58, "") + e.toString());	
			e.printStackTrace();
		}
		
	}
	
}

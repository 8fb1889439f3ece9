/*
 * Moves decoded video frames from the decoder buffer into the encoder buffer, applying destination
 * rectangles, padding, overlays and frame grabs on the way. addDecodedFrame and
 * markEncoderFrameDone update shared state in sessionVideo under its lock and then call
 * runIfNeeded. run repeatedly claims an encoder frame and a decoded frame, pushes pending source
 * and per-destination settings to the native session, transfers the frame and serves frame grabs.
 * It then releases the decoder slot and hands the frame to each non-pass-through encoder together
 * with a use count. The native work runs outside the lock; only the counters and queue access hold
 * it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	/**
	 * Initializes the worker with the source stream
	 * @param liveStreamTranscoder
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		// All reads and writes of sessionVideo's frame counters and queues in this class hold this
		// lock.
		this.lock = this.sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		// run uses the decoder worker to release source slots and the encoder list to pass scaled
		// frames on.
		this.videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
	}
	
	/**
	 * Stash the frame and run if applicable
	 * @param decodedFrame
	 */
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	/**
	 * Marks an encoder frame as done and runs if applicable
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			// run exits when getEncoderNextFrame returns a negative value, so after a finished
			// encoder frame is recorded the worker re-checks whether it can continue.
			sessionVideo.markEncoderFrameDone(frame);
			runIfNeeded();
		}
	}

	/**
	 * Returns true if the worker is active and video is waiting
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!this.active)
				return false;
			return sessionVideo.isScalerWorkWaiting();

		}
	}

	@Override
	public void run()
	{
		boolean exitNow = false;
		int frameCount = 0;
		
		while(!exitNow)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long frame = -1;
				synchronized (lock)
				{
					// The local frameCount bounds one cycle: with maxCycleCount 5, at most 6
					// frames are scaled. Clearing isRunning before runIfNeeded lets that call see
					// the worker as stopped while work may remain.
					if (!this.active || frameCount > maxCycleCount)
					{
						this.isRunning = false;
						runIfNeeded();
						exitNow = true;
						break;
					}

					// A negative value ends the cycle; because this check comes first, a decoded
					// frame is only popped once an encoder frame index has been obtained.
					frame = this.sessionVideo.getEncoderNextFrame();
					if (frame < 0)
					{
						this.isRunning = false;
						runIfNeeded();
						exitNow = true;
						break;
					}
					decodedFrame = sessionVideo.popScalerDecodedFrame();
					if(decodedFrame == null)
					{
						this.isRunning = false;
						runIfNeeded();
						exitNow = true;
						break;
					}

					frameCount++;
				}

				// this.frameCount is an inherited running counter, separate from the local
				// per-cycle frameCount; it goes to both notifications and advances once per scaled
				// frame.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, this.frameCount);
				
				if (sourceVideo.isOverlayAvailable())
				{
					// A null entry clears that decoder surface. A disabled overlay is left
					// untouched, and an enabled one is applied only if its loaded image gives a
					// valid native frame.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					for (int surface : pendingOverlays.keySet())
					{
						TranscoderVideoOverlayFrame videoOverlayFrame = pendingOverlays.get(surface);
						if (videoOverlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, surface, null);
						}
						else if (videoOverlayFrame.isEnabled())
						{
							videoOverlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame nativeVideoFrame = videoOverlayFrame.getVideoFrame();
							if (nativeVideoFrame.isValid())
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, surface, nativeVideoFrame);
						}
					}
				}

				for(TranscoderStreamDestination sourceDestination : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo destinationVideo = sourceDestination.getVideo();
					long destinationFrameSizeIndex = destinationVideo.getFrameSizeIndex();
					// Destinations with a negative frame size index get no rectangle, padding or
					// overlay updates.
					if (destinationFrameSizeIndex < 0)
						continue;

					// The change flags are cleared as they are read, so each change reaches the
					// native session once; the int[4] is widened into a long[4], and a null array
					// is passed on as null.
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						int[] dstRect = destinationVideo.getDstRect();
						long[] nativeDstRect = null;
						if (dstRect != null)
						{
							nativeDstRect = new long[4];
							for (int i = 0; i < 4; i++)
								nativeDstRect[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, destinationFrameSizeIndex, nativeDstRect);
					}

					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = destinationVideo.getPadding();
						long[] nativePadding = null;
						if (padding != null)
						{
							nativePadding = new long[4];
							for (int i = 0; i < 4; i++)
								nativePadding[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, destinationFrameSizeIndex, nativePadding);
					}

					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = destinationVideo.getAndClearPendingOverlays();
						for (int surface : pendingOverlays.keySet())
						{
							TranscoderVideoOverlayFrame videoOverlayFrame = pendingOverlays.get(surface);
							if (videoOverlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, destinationFrameSizeIndex, surface, null);
							}
							else if (videoOverlayFrame.isEnabled())
							{
								videoOverlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame nativeVideoFrame = videoOverlayFrame.getVideoFrame();
								if (nativeVideoFrame.isValid())
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, destinationFrameSizeIndex, surface, nativeVideoFrame);
							}
						}
					}
				}
				
				//
				// Everything is ready, process the frame 
				//
				try
				{
					// Both indices wrap into ring buffers: decoderNextFrame 13 with 8 decoder
					// frames reads slot 5, and encoder frame 21 with 4 encoder frames writes slot
					// 1. A failed transfer is logged, and the frame is still handed on below.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), frame % sessionVideo.getEncoderTotalFrames());
					this.doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
					logger.error(FileChunk.split(-57 - -35, "") + e.toString());
				}
				
				//
				// Send out frame grab requests if available
				//
				if(sourceVideo.isFrameGrabAvailable())
				{
					// Each grab reads the decoder slot just transferred from, at the requested
					// width and height. Grabs that return no bytes are dropped; the rest finish on
					// the virtual host's handler thread pool, so this loop does not wait for them.
					List<TranscoderFrameGrabHolder> frameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabs)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(frameGrabHolder.width);
						videoFrame.setHeight(frameGrabHolder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if(videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder,videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, this.frameCount);
				
				this.frameCount++;
	
				synchronized(lock)
				{
					//
					// mark the source frame as now being available
					videoDecoderWorker.incDecoderCurrentFrame();
					
					// tell the encoders the next frame that will be coming
					sessionVideo.incEncoderSentFrames();
					
					// With three encoders, one of them pass-through, encoderCounter becomes 2 and
					// sessionVideo records the frame as needed twice; if every encoder is
					// pass-through, no count is recorded.
					int encoderCounter = 0;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;
						encoderCounter++;
						
						// let the encoders encode the frame
						decodedFrame.encoderNextFrame = frame;
						// The same decodedFrame object goes to every encoder, each time with
						// encoderNextFrame set to this frame's index.
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
						
					//
					// this frame will be needed again in the encoders
					if(encoderCounter > 0)
						sessionVideo.addEncoderFrameCounter(frame,encoderCounter);
				}
			}
			catch (Exception e)
			{
				// An exception after a frame was claimed is logged, and the loop goes on to the
				// next frame.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(Base64.lastIndexOf("", 469 / 71) + e.toString());
				e.printStackTrace();
			}

		}
	}

}

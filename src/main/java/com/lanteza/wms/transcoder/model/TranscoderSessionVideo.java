/*
 * Holds the shared video state of one source. It combines the decoder side inherited from
 * TranscoderSessionMediaBase, the queue of decoded frames waiting for the scaler, the
 * encoderFrames ring of scaled buffers and the list of distinct output frame sizes. Data flows
 * from packets to a decoder buffer (decoderFrames), then to scalerDecodedFrames, then to a scaled
 * buffer (encoderFrames), and on to the encoders. Each stage checks its *WorkWaiting method, which
 * is true only when there is both input and a free output buffer. State is guarded by the session
 * lock, except the frame listeners, which use their own list as monitor, so callbacks run without
 * the session lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The video side of a transcoding session. Decoded frames go from the decoder buffers to the scaler, which
 * transfers each into one scaled buffer per encoder frame size; the encoders then encode from those. A scaled
 * frame is free again once every encoder that got it marked it done.
 */
public class TranscoderSessionVideo extends TranscoderSessionMediaBase<TranscoderSessionVideoEncode>
{
	/**
	 * A separate ring from decoderFrames, so scaling is limited by free scaled buffers, not by
	 * decoder buffers.
	 */
	private TranscoderSessionFrameRing encoderFrames = new TranscoderSessionFrameRing();
	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * True while a packet is still inside the native decoder; it counts as decoder work even when
	 * the packet queue is empty.
	 */
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Starts true, so a new session waits for a key frame just as it does after frames were
	 * dropped.
	 */
	private boolean waitForKeyFrame = true;
	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * Typed Object because it holds whichever config info type the source codec uses.
	 */
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private List<ITranscoderVideoDecoderNotify> frameListeners = new ArrayList<ITranscoderVideoDecoderNotify>();

	protected TranscoderSessionVideoEncode createEncode(String name)
	{
		return new TranscoderSessionVideoEncode(name);
	}

	/**
	 * Work for the decoder: a packet to decode or one still in the native decoder, and a free decoder buffer.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Extends the base check with packetInProcess.
			return (packets.size() > 0 || packetInProcess) && decoderFrames.getNextFrame() >= 0;
		}
	}

	/**
	 * Drops (255) or thins (1) the frames given to the decoder; after dropping, decoding resumes at a key frame.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			// Any non-zero filter sets the flag. Going back to 0 leaves it set, so only
			// setWaitForKeyFrame clears it.
			if (decoderFilter != 0)
				waitForKeyFrame = true;
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			// FIFO like the packet queue; returns null when empty.
			return scalerDecodedFrames.size() > 0 ? scalerDecodedFrames.remove(0) : null;
		}
	}

	/**
	 * Work for the scaler: a decoded frame and a free scaled buffer.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			// Needs a decoded frame and a free scaled buffer. Until encoders mark frames done,
			// getNextFrame stays -1 and the scaler waits.
			return scalerDecodedFrames.size() > 0 && encoderFrames.getNextFrame() >= 0;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized (lock)
		{
			return encoderFrames.getTotalFrames();
		}
	}

	public void setEncoderTotalFrames(long totalFrames)
	{
		synchronized (lock)
		{
			encoderFrames.setTotalFrames(totalFrames);
		}
	}

	/**
	 * The number of the next scaled frame to fill, -1 while all scaled buffers are in use.
	 */
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			return encoderFrames.getNextFrame();
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized (lock)
		{
			encoderFrames.incSentFrames();
		}
	}

	/**
	 * count is how many encoders must mark the scaled frame done before its buffer is free.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized (lock)
		{
			encoderFrames.addFrameCounter(frame, count);
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			encoderFrames.markFrameDone(frame);
		}
	}

	/**
	 * Frees every decoder and scaled frame (used when all video destinations pass through).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderFrames.markAllFramesDone();
			// Both rings are reset, so neither the decoder nor the scaler waits on buffers that no
			// encoder will release.
			encoderFrames.markAllFramesDone();
		}
	}

	/**
	 * Registers a scaled frame size; destinations with an equal size share its buffers.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// Calling the synchronized getEncoderFrameSize while holding lock works because Java
			// monitors are reentrant; equal sizes are added only once.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// Matches by identity, or by equal width, height, fit mode, fourcc, crop and
				// source rect. Arrays.equals treats two null arrays as equal, so two sizes that
				// both have no crop match.
				if (size == frameSize || (size.getWidth() == frameSize.getWidth() && size.getHeight() == frameSize.getHeight() && size.getFitMode() == frameSize.getFitMode()
						&& size.getFourcc() == frameSize.getFourcc() && Arrays.equals(size.getCrop(), frameSize.getCrop()) && Arrays.equals(size.getSrcRect(), frameSize.getSrcRect())))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// A copy, so callers can walk the sizes without the lock.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	/**
	 * Codec info of the source video, null until its codec config was decoded.
	 */
	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/**
	 * The decoded codec config of the source (H.264, MPEG-2 or MPEG-4 part 2 config info).
	 */
	public Object getDecoderConfigInfo()
	{
		synchronized (lock)
		{
			return decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public int getDecoderWidth()
	{
		synchronized (lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized (lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized (lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized (lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized (lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized (lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	/**
	 * Duplicates are allowed: a listener added twice is called twice, and each remove takes out
	 * one instance.
	 */
	public void addFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}

	private final List<ITranscoderVideoDecoderNotify> copyFrameListeners()
	{
		synchronized (frameListeners)
		{
			// Returns null instead of an empty copy, so notifyFrame returns without allocating.
			return frameListeners.size() > 0 ? new ArrayList<ITranscoderVideoDecoderNotify>(frameListeners) : null;
		}
	}

	private final void notifyFrame(int event, TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		// Listeners are called on a copy, without any lock held, so a listener may add or remove
		// listeners during its callback without disturbing this loop.
		List<ITranscoderVideoDecoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;
		for (ITranscoderVideoDecoderNotify listener : listeners)
		{
			try
			{
				// Events 0 to 3 select the before-decode, after-decode, before-scale and
				// after-scale callbacks, as the notify methods below pass them.
				switch (event)
				{
				case 0:
					listener.onBeforeDecodeFrame(this, sourceVideo, frameIndex);
					break;
				case 1:
					listener.onAfterDecodeFrame(this, sourceVideo, frameIndex);
					break;
				case 2:
					listener.onBeforeScaleFrame(this, sourceVideo, frameIndex);
					break;
				case 3:
					listener.onAfterScaleFrame(this, sourceVideo, frameIndex);
					break;
				}
			}
			catch (Exception e)
			{
				// A failing listener is logged as a warning, and the remaining listeners still
				// run.
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn("TranscoderSessionVideo.notifyFrame[" + event + "]: " + e.toString());
			}
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		notifyFrame(0, sourceVideo, frameIndex);
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		notifyFrame(1, sourceVideo, frameIndex);
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		notifyFrame(2, sourceVideo, frameIndex);
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		notifyFrame(3, sourceVideo, frameIndex);
	}
}

/*
 * Holds one destination's video encoder state, guarded by the lock from
 * TranscoderSessionEncodeBase, plus per-frame encode listeners kept under their own list monitor.
 * Three skip fields work together: skipFrameCount is the extra skip asked for, framesSkipped
 * counts frames passed over since the last encode, and keyFramesOnly limits encoding to key
 * frames. This class only stores them. The listener methods copy the list and call each listener
 * with the same frameIndex before and after a frame is encoded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * The video encode state of a transcode destination: its encoded codec info and size, the frame skipping that the
 * session's behind filter asks for, and the listeners called around each encoded frame.
 */
public class TranscoderSessionVideoEncode extends TranscoderSessionEncodeBase
{
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private int skipFrameCount = 0;
	/**
	 * Each setter and getter locks separately. A caller that reads framesSkipped and writes back
	 * an incremented value takes two locked steps, so another thread can change the value in
	 * between.
	 */
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	/**
	 * Guarded by the list itself, not lock, so listeners can be added or removed while another
	 * thread holds lock.
	 */
	private List<ITranscoderVideoEncoderNotify> frameListeners = new ArrayList<ITranscoderVideoEncoderNotify>();

	public TranscoderSessionVideoEncode(String name)
	{
		super(name);
	}

	/**
	 * Codec info of the encoded video, null until the encoder sent its codec config.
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

	public int getEncoderWidth()
	{
		synchronized (lock)
		{
			return encoderWidth;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized (lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public int getEncoderHeight()
	{
		synchronized (lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized (lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public double getEncoderFrameRate()
	{
		synchronized (lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized (lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	/**
	 * Frames to skip after each encoded frame, on top of the destination's own skip count.
	 */
	public int getSkipFrameCount()
	{
		synchronized (lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized (lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	/**
	 * Frames skipped since the last encoded frame.
	 */
	public int getFramesSkipped()
	{
		synchronized (lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized (lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized (lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized (lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	/**
	 * Duplicates are allowed: a listener added twice is called twice, and each remove takes out
	 * one instance.
	 */
	public void addFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}

	private final List<ITranscoderVideoEncoderNotify> copyFrameListeners()
	{
		synchronized (frameListeners)
		{
			// Returns null when empty, so the notify methods skip the loop without allocating.
			return frameListeners.size() > 0 ? new ArrayList<ITranscoderVideoEncoderNotify>(frameListeners) : null;
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameIndex)
	{
		// Listeners run on a copy, without the list monitor held, so one may remove itself during
		// its callback without disturbing this loop.
		List<ITranscoderVideoEncoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;
		for (ITranscoderVideoEncoderNotify listener : listeners)
		{
			try
			{
				listener.onBeforeEncodeFrame(this, destinationVideo, frameIndex);
			}
			catch (Exception e)
			{
				// A failing listener is logged with the destination name, and the remaining
				// listeners are still called.
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).warn("TranscoderSessionVideoEncode.notifyOnBeforeEncodeFrame[" + name + "]: " + e.toString());
			}
		}
	}

	/**
	 * Uses the same copy-and-catch pattern as notifyOnBeforeEncodeFrame, but calls
	 * onAfterEncodeFrame.
	 */
	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameIndex)
	{
		List<ITranscoderVideoEncoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;
		for (ITranscoderVideoEncoderNotify listener : listeners)
		{
			try
			{
				listener.onAfterEncodeFrame(this, destinationVideo, frameIndex);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).warn("TranscoderSessionVideoEncode.notifyOnAfterEncodeFrame[" + name + "]: " + e.toString());
			}
		}
	}
}

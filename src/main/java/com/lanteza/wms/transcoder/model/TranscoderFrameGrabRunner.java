/*
 * Runnable built from a pending grab and a native frame: run converts the frame with
 * TranscoderStreamUtils.nativeImageToBufferedImage and passes the result to the grab's listener.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * Turns a grabbed native frame into an image and hands it to the grab listener, off the transcoding threads.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			frameGrabHolder.listener.onGrabFrame(TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame));
		}
		catch (Exception e)
		{
			// Exceptions from the conversion or the listener are logged and swallowed; if the
			// conversion throws, the listener is never called.
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}

/*
 * Listener for one grabbed frame; TranscoderFrameGrabRunner calls it with the converted image.
 */
package com.lanteza.wms.transcoder.model;

import java.awt.image.BufferedImage;

public interface ITranscoderFrameGrabResult
{
	/**
	 * Called on a handler thread with the grabbed frame.
	 * @param image the frame as an RGB image, null if the native frame could not be converted
	 */
	public void onGrabFrame(BufferedImage image);
}

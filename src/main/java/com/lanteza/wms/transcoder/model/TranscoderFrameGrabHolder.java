/*
 * Both constructors set the listener; the three-argument form also sets the size, and the
 * one-argument form leaves width and height at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: the listener and the wanted size (0: the frame's own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult listener = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult listener)
	{
		this.listener = listener;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult listener, int width, int height)
	{
		this.listener = listener;
		this.width = width;
		this.height = height;
	}
}

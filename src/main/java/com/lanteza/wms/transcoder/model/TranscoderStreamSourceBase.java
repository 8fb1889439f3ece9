package com.lanteza.wms.transcoder.model;

/**
 * Common part of the audio, video and data sources of a transcode.
 */
public class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	/**
	 * True once the decoder start was logged, so that its stop is logged too.
	 */
	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}

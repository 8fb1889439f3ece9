package com.lanteza.wms.transcoder.model;

public class TranscoderVideoEncoderNotifyBase implements ITranscoderVideoEncoderNotify
{
	/**
	 * Called before encoding a frame.
	 * @param transcoderSessionVideoEncode the session to which the encoder notify is attached
	 * @param transcoderStreamDestinationVideo the stream destination object for the transcoder session
	 * @param frameIndex the frame number being encoded
	 * @see TranscoderSessionVideoEncode
	 * @see TranscoderStreamDestinationVideo
	 */
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode transcoderSessionVideoEncode, TranscoderStreamDestinationVideo transcoderStreamDestinationVideo, long frameIndex)
	{
	}

	/**
	 * Called after encoding a frame.
	 * @param transcoderSessionVideoEncode the session to which the encoder notify is attached
	 * @param transcoderStreamDestinationVideo the stream destination object for the transcoder session
	 * @param frameIndex the frame number being encoded
	 * @see TranscoderSessionVideoEncode
	 * @see TranscoderStreamDestinationVideo
	 */
	public void onAfterEncodeFrame(TranscoderSessionVideoEncode transcoderSessionVideoEncode, TranscoderStreamDestinationVideo transcoderStreamDestinationVideo, long frameIndex)
	{		
	}
}

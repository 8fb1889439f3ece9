package com.lanteza.wms.transcoder.model;

/**
 * An implementation of the ITranscoderVideoDecoderNotify interface.
 * @see ITranscoderVideoDecoderNotify
 */
public class TranscoderVideoDecoderNotifyBase implements ITranscoderVideoDecoderNotify
{
	/**
	 * Called before decoding the start of a frame.
	 * @param transcoderSessionVideo the session to which the decoder notify is attached
	 * @param transcoderStreamSourceVideo the stream source object for the transcoder session
	 * @param frameIndex the frame number being decoded
	 * @see ITranscoderVideoDecoderNotify#onBeforeDecodeFrame(TranscoderSessionVideo, TranscoderStreamSourceVideo, long)
	 * @see TranscoderStreamSourceVideo
	 * @see TranscoderSessionVideo
	 */
	public void onBeforeDecodeFrame(TranscoderSessionVideo transcoderSessionVideo, TranscoderStreamSourceVideo transcoderStreamSourceVideo, long frameIndex)
	{		
	}

	/**
	 * Called after decoding the start of a frame.
	 * @param transcoderSessionVideo the session to which the decoder notify is attached
	 * @param transcoderStreamSourceVideo the stream source object for the transcoder session
	 * @param frameIndex the frame number being decoded
	 * @see ITranscoderVideoDecoderNotify#onAfterDecodeFrame(TranscoderSessionVideo, TranscoderStreamSourceVideo, long)
	 * @see TranscoderStreamSourceVideo
	 * @see TranscoderSessionVideo
	 */
	public void onAfterDecodeFrame(TranscoderSessionVideo transcoderSessionVideo, TranscoderStreamSourceVideo transcoderStreamSourceVideo, long frameIndex)
	{
	}

	/**
	 * Called before scaling the start of a frame.
	 * @param transcoderSessionVideo the session to which the decoder notify is attached
	 * @param transcoderStreamSourceVideo the stream source object for the transcoder session
	 * @param frameIndex the frame number being decoded
	 * @see ITranscoderVideoDecoderNotify#onBeforeScaleFrame(TranscoderSessionVideo, TranscoderStreamSourceVideo, long)
	 * @see TranscoderStreamSourceVideo
	 * @see TranscoderSessionVideo
	 */
	public void onBeforeScaleFrame(TranscoderSessionVideo transcoderSessionVideo, TranscoderStreamSourceVideo transcoderStreamSourceVideo, long frameIndex)
	{
	}

	/**
	 * Called after scaling the start of a frame.
	 * @param transcoderSessionVideo the session to which the decoder notify is attached
	 * @param transcoderStreamSourceVideo the stream source object for the transcoder session
	 * @param frameIndex the frame number being decoded
	 * @see ITranscoderVideoDecoderNotify#onAfterScaleFrame(TranscoderSessionVideo, TranscoderStreamSourceVideo, long)
	 * @see TranscoderStreamSourceVideo
	 * @see TranscoderSessionVideo
	 */
	public void onAfterScaleFrame(TranscoderSessionVideo transcoderSessionVideo, TranscoderStreamSourceVideo transcoderStreamSourceVideo, long frameIndex)
	{
	}


}

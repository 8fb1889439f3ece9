/*
 * Holds the audio state shared between the decoder and the audio encoders of all destinations, all
 * guarded by the session lock inherited from TranscoderSessionBase. Decoder buffer book-keeping
 * goes to the inherited decoderFrames ring. addEncoderFrameCounter records how many encoders need
 * a frame, and each encoder releases it with markEncoderFrameDone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The audio side of a transcoding session. The encoders read the decoded samples straight from the decoder
 * buffers; a decoder frame is free again once every encoder that got it marked it done.
 */
public class TranscoderSessionAudio extends TranscoderSessionMediaBase<TranscoderSessionAudioEncode>
{
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	protected TranscoderSessionAudioEncode createEncode(String name)
	{
		return new TranscoderSessionAudioEncode(name);
	}

	/**
	 * count is the number of encoders that must mark the frame done before its buffer is free; a
	 * frame with no counter is free as soon as the ring recomputes.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized (lock)
		{
			decoderFrames.addFrameCounter(frame, count);
		}
	}

	/**
	 * Decrements the frame's counter and moves the ring's free point to the lowest frame still
	 * counted.
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			decoderFrames.markFrameDone(frame);
		}
	}

	/**
	 * Frees every decoder frame (used when all audio destinations pass through).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderFrames.markAllFramesDone();
		}
	}

	/**
	 * Codec info of the source audio, null until it was read from the stream.
	 */
	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/**
	 * The channel count and sample rate the decoder delivers.
	 */
	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			// Both values change in one locked step.
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderChannels()
	{
		synchronized (lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized (lock)
		{
			return decoderSampleRate;
		}
	}
}

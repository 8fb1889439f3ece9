/*
 * Holds one destination's audio encoder output: the codec info, the private data bytes, and the
 * channel count and sample rate it encodes at. Every accessor synchronizes on the lock from
 * TranscoderSessionEncodeBase, which setLock can replace with a shared object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The audio encode state of a transcode destination.
 */
public class TranscoderSessionAudioEncode extends TranscoderSessionEncodeBase
{
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		super(name);
	}

	/**
	 * Codec info of the encoded audio, null until the encoder sent its codec config.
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

	public byte[] getAudioPrivateData()
	{
		synchronized (lock)
		{
			return audioPrivateData;
		}
	}

	/**
	 * The array reference is stored and returned as is, so every caller sees the same array.
	 */
	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized (lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	/**
	 * Channels and sample rate change in one locked step, like setDecoderAudioInfo on the session.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}

	public int getEncoderChannels()
	{
		synchronized (lock)
		{
			return encoderChannels;
		}
	}

	public int getEncoderSampleRate()
	{
		synchronized (lock)
		{
			return encoderSampleRate;
		}
	}
}

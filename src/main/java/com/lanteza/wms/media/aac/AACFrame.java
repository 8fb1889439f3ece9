/*
 * Mutable holder of decoded header values; it does no parsing itself. Every field holds what the
 * caller set, and sampleRate and channels are not derived here from rateIndex or channelIndex.
 * getSampleCount is the only computed value.
 */
package com.lanteza.wms.media.aac;

/**
 * Header fields of an AAC ADTS frame (ISO/IEC 13818-7) or of an AudioSpecificConfig (ISO/IEC 14496-3).
 */
public class AACFrame
{
	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	private int rdb = 0;
	/**
	 * Defaults to true, meaning no error-check bits unless a caller says otherwise.
	 */
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	/**
	 * Frame length in bytes, header included.
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Number of raw data blocks in the frame minus one.
	 */
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * PCM samples per channel in the frame: 1024 per raw data block.
	 */
	public int getSampleCount()
	{
		// rdb 0 gives 1024 samples and rdb 3 gives 4096; at 44100 Hz a 1024-sample frame lasts
		// about 23.2 ms.
		return (rdb + 1) * 1024;
	}

	public String toString()
	{
		return "{AACFrame: profileObjectType:" + profileObjectType + " sampleRate:" + sampleRate + " channels:" + channels + " size:" + size + " rdb:" + rdb + "}";
	}
}

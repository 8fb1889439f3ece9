package com.lanteza.wms.media.mpeg2;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * Properties of an MPEG-2 video stream decoded from its sequence header and sequence extension (ISO/IEC 13818-2
 * 6.2.2.1, 6.2.2.3).
 */
public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int aspectRatioInformation = 0;
	public int frameRateCode = 0;
	public int bitRate = 0;
	public int profile = 0;
	public int level = 0;
	public int progressiveSequence = 0;
	public int chromaFormat = 1;
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return 11;
	}

	public String toString()
	{
		return "{MPEG2CodecConfigInfo: profile:" + profile + " level:" + level + " frame:" + frameWidth + "x" + frameHeight + " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}

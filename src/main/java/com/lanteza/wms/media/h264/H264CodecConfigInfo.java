package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * Properties of an H.264 stream decoded from its AVC decoder configuration record and sequence parameter set
 * (ITU-T H.264 7.3.2.1, Annex E). width and height are the cropped frame size, displayWidth and displayHeight the
 * size after the sample aspect ratio is applied.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompat = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarNum = 1;
	public int sarDen = 1;
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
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
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return 7;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frame:" + width + "x" + height + " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}

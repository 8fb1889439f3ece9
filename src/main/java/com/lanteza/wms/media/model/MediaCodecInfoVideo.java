/*
 * Holds the video properties of a codec description (coded frame size, display size, profile,
 * level and frame rate) on top of the fields kept by MediaCodecInfoBase. serialize and deserialize
 * use a fixed binary layout that follows the base class's own bytes: six 4-byte integers, then an
 * 8-byte frame rate. The frame rate is read back only when version exceeds 1 and the bytes fit
 * within size. getSerializeSize must stay in step with that layout, because serialize() allocates
 * exactly that many bytes. toString and toCodecsStr turn codecId, profile and level into text, and
 * treat codec id 7 specially.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{

	/**
	 * Coded picture size; getFrameWidth and getFrameHeight return these same fields.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	/**
	 * Display size is kept apart from the coded size and is serialized right after it.
	 */
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	/**
	 * For codec id 7, profile and level are printed through H264Utils, and when both are positive
	 * they are appended to the codecs string.
	 */
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * deserialize leaves this unchanged when no frame-rate bytes are present, so a reused instance
	 * keeps its earlier value.
	 */
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		this.type = 9;
	}

	/**
	 * Copies the base fields through super.deepCopy and then every video field; all video fields
	 * are primitives, so assignment leaves nothing shared at this level.
	 */
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfoVideoPacket)
	{
		super.deepCopy(mediaCodecInfoVideoPacket);
		videoWidth = mediaCodecInfoVideoPacket.videoWidth;
		videoHeight = mediaCodecInfoVideoPacket.videoHeight;
		displayWidth = mediaCodecInfoVideoPacket.displayWidth;
		displayHeight = mediaCodecInfoVideoPacket.displayHeight;
		videoProfile = mediaCodecInfoVideoPacket.videoProfile;
		videoLevel = mediaCodecInfoVideoPacket.videoLevel;
		frameRate = mediaCodecInfoVideoPacket.frameRate;
	}

	/**
	 * This overload is chosen only when the argument's static type is MediaCodecInfoVideo, and
	 * calls through equals(Object) go to the inherited method. frameRate is compared with ==, so
	 * two NaN rates count as different.
	 */
	public boolean equals(MediaCodecInfoVideo mediaCodecInfoVideoPacket)
	{
		return super.equals(mediaCodecInfoVideoPacket)
				&& videoWidth == mediaCodecInfoVideoPacket.videoWidth
				&& videoHeight == mediaCodecInfoVideoPacket.videoHeight
				&& displayWidth == mediaCodecInfoVideoPacket.displayWidth
				&& displayHeight == mediaCodecInfoVideoPacket.displayHeight
				&& videoProfile == mediaCodecInfoVideoPacket.videoProfile
				&& videoLevel == mediaCodecInfoVideoPacket.videoLevel
				&& frameRate == mediaCodecInfoVideoPacket.frameRate;
	}

	@Override
	public int hashCode()
	{
        // A 31-multiplier chain seeded from the base hash; the frame rate's 64-bit pattern is
        // mixed in as its high 32 bits and then its low 32 bits.
        final int prime = 31;
        int hashCode = super.hashCode();
        hashCode = prime * hashCode + videoWidth;
        hashCode = prime * hashCode + videoHeight;
        hashCode = prime * hashCode + displayWidth;
        hashCode = prime * hashCode + displayHeight;
        hashCode = prime * hashCode + videoProfile;
        hashCode = prime * hashCode + videoLevel;
        long temp = Double.doubleToLongBits(frameRate);
        hashCode = prime * hashCode + (int) (temp >>> 32);
        hashCode = prime * hashCode + (int) temp;
        return hashCode;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// Base size plus 24 bytes for the six ints and 8 for the frame rate, so a 20-byte base
		// gives 52. The frame rate is always counted, even though deserialize may skip it.
		int size = super.getSerializeSize();
		size += 6*4;
		size += 8;		
		return size;
	}

	@Override
	public int serialize(byte[] buf, int pos)
	{
		// Base fields come first, and their end position becomes the start of the video fields:
		// width, height, display width, display height, profile, level, 4 bytes each.
		pos=super.serialize(buf,pos);
		BufferUtils.intToByteArray(videoWidth, buf, pos, 4);
		pos+=4;
		BufferUtils.intToByteArray(videoHeight, buf, pos, 4);
		pos+=4;
		BufferUtils.intToByteArray(displayWidth, buf, pos, 4);
		pos+=4;
		BufferUtils.intToByteArray(displayHeight, buf, pos, 4);
		pos+=4;
		BufferUtils.intToByteArray(videoProfile, buf, pos, 4);
		pos+=4;
		BufferUtils.intToByteArray(videoLevel, buf, pos, 4);
		pos+=4;
		// The frame rate is stored as its raw IEEE bit pattern so it round-trips exactly through
		// longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, pos, 8);
		pos+=8;
		return pos;
	}

	public byte[] serialize()
	{
		// Sized by getSerializeSize, so any field added to serialize(byte[], int) needs a matching
		// size change or the writes run past the buffer's end.
		byte[] buf = new byte[this.getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	
	@Override
	public int deserialize(byte[] buf, int pos, int size)
	{
		// Returns the position after the last field read. The six ints are read without checking
		// size, so buf must hold at least 24 bytes after the base data.
		pos=super.deserialize(buf, pos, size);
		
		videoWidth=BufferUtils.byteArrayToInt(buf, pos, 4);
		pos += 4;
		videoHeight=BufferUtils.byteArrayToInt(buf, pos, 4);
		pos += 4;
		displayWidth=BufferUtils.byteArrayToInt(buf, pos, 4);
		pos += 4;
		displayHeight=BufferUtils.byteArrayToInt(buf, pos, 4);
		pos += 4;
		videoProfile=BufferUtils.byteArrayToInt(buf, pos, 4);
		pos += 4;
		videoLevel=BufferUtils.byteArrayToInt(buf, pos, 4);
		pos += 4;
		// frame rate is only present from version 2 on
		if(version > 1 && pos+8 <= size)
		{
			// Reached only when version > 1 and pos+8 is within size, which is compared as an
			// absolute index into buf; at pos 40, size must be at least 48.
			frameRate=Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, pos, 8));
			pos+=8;
		}
		return pos;
	}


	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	@Override
	public String toString()
	{
		// For codec id 7, profile and level go through H264Utils' converters; for any other codec
		// they print as plain decimal numbers.
		return String.format(FileChunk.split(27 - -31, ""), FLVUtils.videoCodecToString(codecId), (codecId == 7 ? H264Utils.profileIDCToString(videoProfile):videoProfile+""), (codecId == 7 ? H264Utils.levelIDCToString(videoLevel):videoLevel+""), videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}

	@Override
	public String toCodecsStr()
	{
		// This is the result when codecId matches none of the cases below.
		String codecsStr = FileChunk.split(53 + 14, "");
		switch(getCodecId())
		{
			case 2:
				codecsStr = FileChunk.split(3 * 13, "");
				break;
			case 3:
				codecsStr = FileChunk.split(49 * 27, "");
				break;
			case 4:
				codecsStr = FileChunk.split(791 / 150, "");
				break;
			case 5:
				codecsStr = Base64.lastIndexOf("", 55 * 27);
				break;
			case 6:
				codecsStr = Base64.lastIndexOf("", 180 / 34);
				break;
			case 8:
				codecsStr=FileChunk.split(33 * 3, "");
				break;
			case 9:
				codecsStr=Base64.lastIndexOf("", 5 * 51);
				break;
			case 10:
				codecsStr=FileChunk.split(123 + 27, "");
				break;
			case 11:
				codecsStr = FileChunk.split(59 - 20, "");
				break;
			case 7:
			{
				// Profile and level are appended as plain decimal text with no separator, so
				// profile 100 and level 31 append "10031"; if either is zero or negative, a fixed
				// string is used instead.
				int videoLevel = this.getVideoLevel();
				int videoProfile = this.getVideoProfile();

				if (videoLevel > 0 && videoProfile > 0)
				{
					codecsStr = FileChunk.split(44 - -1, "");
					codecsStr += videoProfile;
					codecsStr += videoLevel;
				}
				else
				{
					codecsStr = FileChunk.split(737 / 145, "");
				}
				break;
			}
		}
		return codecsStr;
	}
	
	/**
	 * These accessors return the same fields as getVideoWidth, getVideoHeight, getVideoProfile and
	 * getVideoLevel under other names; getCodec returns the inherited codecId.
	 */
	public int getFrameWidth() {
		return videoWidth;
	}

	public int getFrameHeight() {
		return videoHeight;
	}

	public int getProfile() {
		return videoProfile;
	}

	public int getLevel() {
		return videoLevel;
	}	
	
	public int getCodec() {
		return codecId;
	}
	
}

/*
 * Holds audio codec parameters (sample rate, channels, samples per frame, object type) on top of
 * the shared codec fields, and extends the base's equality, hashing, deep copy and binary
 * serialization with these four ints. serialize and deserialize handle the four fields in the same
 * fixed order right after the base fields, so both must change together for stored data to stay
 * readable. toString and toCodecsStr turn the codec id and object type into display text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0; 
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// Marks the instance as audio; the base's isAudio tests for type 8.
		type = 8;
	}
	
	/**
	 * Takes a MediaCodecInfoAudio parameter, so it is chosen only when the argument's static type
	 * matches; a null argument returns false in the base check before any audio field is read.
	 */
	public boolean equals(MediaCodecInfoAudio info)
	{
		return super.equals(info) &&
			   audioSampleFrequency == info.audioSampleFrequency &&
			   audioChannels == info.audioChannels &&
			   audioSamplesPerFrame == info.audioSamplesPerFrame &&
			   audioObjectType == info.audioObjectType;
	}

	@Override
	public int hashCode()
	{
        // Starts from the base hash and folds in each audio field with multiplier 31, covering the
        // same fields equals compares.
        int hash = super.hashCode();
		hash = hash * 31 + audioSampleFrequency;
		hash = hash * 31 + audioChannels;
		hash = hash * 31 + audioSamplesPerFrame;
		hash = hash * 31 + audioObjectType;
		return hash;
	}

	public void deepCopy(MediaCodecInfoAudio info)
	{
		// The base copies type and codecId and gives this object its own copy of codecConfig; the
		// four ints are then copied by value.
		super.deepCopy(info);
		audioSampleFrequency = info.audioSampleFrequency;
		audioChannels = info.audioChannels;
		audioSamplesPerFrame = info.audioSamplesPerFrame;
		audioObjectType = info.audioObjectType;
	}
	
	public int getAudioSampleFrequency() 
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency) 
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels() 
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) 
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame() {
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType() {
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType) {
		this.audioObjectType = audioObjectType;
	}

	@Override
	public int getSerializeSize()
	{
		// Base size plus four 4-byte ints; with no codec config the base gives 12, so the total is
		// 28.
		int size = super.getSerializeSize() + 4 + 4 + 4 + 4;
		return size;
	} 

	@Override
	public int serialize(byte[] b, int offset)
	{
		// Writes the base fields first and continues from the offset they return; the array must
		// hold getSerializeSize() bytes from offset, and the offset just past the last field is
		// returned.
		offset = super.serialize(b, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, b, offset, 4);
		offset += 4;
		return offset;
	}
	
	public byte[] serialize()
	{
		// The buffer is sized exactly, so the returned array holds only this record.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	@Override
	public int deserialize(byte[] b, int offset, int length)
	{
		// Reads the fields in the order serialize writes them; the length argument goes to the
		// base and is not checked here.
		offset = super.deserialize(b, offset, length);
		audioSampleFrequency = (int)BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioChannels = (int)BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioSamplesPerFrame = (int)BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioObjectType = (int)BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		return offset;
	}

	@Override
	public String toString()
	{
		// The object type is shown as an AAC profile name for codec ids 10 and 2 and as a plain
		// number otherwise.
		return String.format(Base64.lastIndexOf("", 326 / 52),
				FLVUtils.audioCodecToString(codecId),
				audioChannels,
				audioSampleFrequency,
				audioSamplesPerFrame,
				codecId==10 || codecId==2?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+"");		
	}

	@Override
	public String toCodecsStr()
	{
		String codecs = FileChunk.split(37 * 57, "");
		// Each listed id replaces the default set above; ids 2 and 15 always append the numeric
		// object type, and any id not listed keeps the default.
		switch (getCodecId())
		{
			case 0:
				codecs = Base64.lastIndexOf("", 10 - 36);
				break;
			case 1:
				codecs = FileChunk.split(-25 - -34, "");
				break;
			case 2:
				codecs = Base64.lastIndexOf("", 916 / 241)+getAudioObjectType();
				break;
			case 3:
				codecs = Base64.lastIndexOf("", 436 / 78);
				break;
			case 4:
				codecs = FileChunk.split(49 * 13, "");
				break;
			case 5:
				codecs = FileChunk.split(-42 - 11, "");
				break;
			case 6:
				codecs = Base64.lastIndexOf("", -48 - -62);
				break;
			case 7:
				codecs = Base64.lastIndexOf("", 57 - -38);
				break;
			case 8:
				codecs = Base64.lastIndexOf("", 679 / 106);
				break;
			case 9:
				codecs = FileChunk.split(11 * 15, "");
				break;
			case 10:
				// An object type of 0, the field's initial value, selects a fixed string with no
				// number appended.
				if (getAudioObjectType() > 0)
					codecs = Base64.lastIndexOf("", 36 + 71)+getAudioObjectType();
				else
					codecs = FileChunk.split(341 / 110, "");
				break;
			case 11:
				codecs = Base64.lastIndexOf("", 60 + 105);
				break;
			case 15:
				codecs = Base64.lastIndexOf("", 991 / 149)+getAudioObjectType();
				break;
		}
		return codecs;
	}
}

/*
 * Holds an audio track's description for a smooth streaming packetizer and converts it to and from
 * a version-1 binary record using DataOutputStream and DataInputStream, which are big-endian.
 * serialize and deserialize handle the fields in the same order, so a change to one has to be made
 * in the other. Fields that are never set, or are not reached when reading fails, keep their
 * defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int 	audioBitrate = -1;
	private long 	audioTrackDuration = 0;
	private byte[] 	audioWaveFormatEx = null;
	private int 	audioSamplingRate = -1;
	private int 	audioChannels = -1;
	private int 	audioBitsPerSample = 16;
	private int 	audioPacketSize = 4;	
	private String	audioTag = Base64.lastIndexOf("", 45 * 5);
	private String	audioFourCC = Base64.lastIndexOf("", 55 - 15);

	/**
	 * Create a MediaInfoAudio and fill it with data read from the given part of a byte array
	 * @param buffer byte array that holds the MediaInfoAudio data
	 * @param offset start of the data in the buffer
	 * @param len length of the data
	 * @return MediaInfoAudio
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int len)
	{
		// The layout is: a version byte (skipped when read), int bitrate, long duration, int
		// sampling rate, int channels, int bits per sample, int packet size, two length-prefixed
		// UTF strings, then a short length and that many WaveFormatEx bytes. The fixed part is 29
		// bytes. A read error is logged and the partly filled object is still returned; for
		// example, input that ends after the sampling rate leaves channels at -1.
		SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
		try
		{ 
			ByteArrayInputStream is = new ByteArrayInputStream(buffer,offset,len);
			DataInputStream dis = new DataInputStream(is);
			dis.readByte(); // version
			mediaInfoAudio.audioBitrate 		= dis.readInt();
			mediaInfoAudio.audioTrackDuration	= dis.readLong();		
			mediaInfoAudio.audioSamplingRate 	= dis.readInt();
			mediaInfoAudio.audioChannels 		= dis.readInt();
			mediaInfoAudio.audioBitsPerSample 	= dis.readInt();
			mediaInfoAudio.audioPacketSize 		= dis.readInt();
			mediaInfoAudio.audioTag 			= dis.readUTF();
			mediaInfoAudio.audioFourCC			= dis.readUTF();				
			// A length of zero or less leaves audioWaveFormatEx null, which matches serialize
			// writing 0 when it has no array.
			short size	= dis.readShort();
			if (size>0)
			{
				mediaInfoAudio.audioWaveFormatEx = new byte[size];
				dis.read(mediaInfoAudio.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.lastIndexOf("", 360 / 96)+e.toString());
		}
		return mediaInfoAudio;
	}

	/**
	 * Serialize the MediaInfoAudio data into a byte array
	 * @return serialized MediaInfoAudio, or null on a write error
	 */	
	public byte[] serialize()
	{
		// Returns null only when a write throws; writeUTF throws on a null tag or FourCC, or on a
		// string whose encoding exceeds 65535 bytes.
		byte[] out = null;
		try
		{ 
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeByte(1);
			
			dos.writeInt(this.audioBitrate);
			dos.writeLong(this.audioTrackDuration);
			dos.writeInt(this.audioSamplingRate);
			dos.writeInt(this.audioChannels);
			dos.writeInt(this.audioBitsPerSample);
			dos.writeInt(this.audioPacketSize);
			dos.writeUTF(this.audioTag);
			dos.writeUTF(this.audioFourCC);	
			if (this.audioWaveFormatEx!=null)
			{
				// The length is written as a short, so deserialize reads the array back only when
				// it is at most 32767 bytes long.
				dos.writeShort((short)this.audioWaveFormatEx.length);
				dos.write(this.audioWaveFormatEx);
			}else
				dos.writeShort(0);
				
			out = os.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.split(417 / 124, "")+e.toString());
		}
		return out;
	}	
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioData)
	{
		this.audioWaveFormatEx = audioData;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
}

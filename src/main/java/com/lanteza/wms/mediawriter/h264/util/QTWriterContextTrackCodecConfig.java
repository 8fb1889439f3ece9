/*
 * Keeps the codec setup for one track in a QuickTime-style writer. It holds either raw H.264 AVCC
 * and AAC config bytes, which are decoded into video width/height and audio channel count/sample
 * rate, or preformatted bytes whose size-prefixed entries set the item count. Audio parameters can
 * also be read from an MP3 frame header. itemCount is set by whichever of addDataType, setBytes
 * (non-null) or setItemCount ran last. Each derived field changes only when its decode succeeds,
 * so a failed or null decode leaves earlier values in place.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	/**
	 * getDataTypes hands out a new list each time, so callers cannot change this one.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	private int videoHeight = -1;
	private int videoWidth = -1;
	/**
	 * The sample rate stays 0 and the channel count stays 2 until a codec config, an MP3 header or
	 * a setter supplies them.
	 */
	private int audioSampleRate = 0;		
	private int audioChannelCount = 2;
	/**
	 * Starts at 1 before any data type or preformatted bytes are given.
	 */
	private int itemCount=1;
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		// Overwrites any count taken from setBytes, so the count follows the list size.
		this.itemCount = dataTypes.size();
	}
	public List<String> getDataTypes()
	{
		List<String> dataTypes = new ArrayList<String>();
		dataTypes.addAll(this.dataTypes);
		return dataTypes;
	}
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	public byte[] getBytes()
	{
		return bytes;
	}
	// Counts the size-prefixed entries in the preformatted bytes
	private final int countEntries(byte[] useBytes)
	{
		int count = 0;
		int p = 0;
		
		// Each entry starts with a 4-byte size that covers the whole entry, and p jumps by it. For
		// example, with 20 bytes whose sizes are 12 and 8, p goes 0→12→20 and the count is 2. An
		// empty array, or a tail shorter than 4 bytes, adds no entry.
		while(p+4 <= useBytes.length)
		{
			p += BufferUtils.byteArrayToLong(useBytes, p, 4);
			count++;
			
			// A size that runs past the end still counts as one entry before the loop stops.
			if (p>=useBytes.length)
				break;
		}
		
		return count;
	}
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// Null clears preformatted mode but leaves itemCount as it was.
		if (bytes != null)
			this.itemCount = countEntries(this.bytes);
	}
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if (h264CodecConfig != null)
			this.h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		// When the AVCC decode returns null, the earlier width and height are kept.
		if (h264CodecConfigInfo != null)
		{
			this.videoWidth = h264CodecConfigInfo.width;
			this.videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.split(710 / 180, "") + h264CodecConfigInfo.toString());
		}
	}
	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if (aacCodecConfig != null)
			this.aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			this.aacFrame = null;
		if (aacFrame != null)
		{
			this.audioChannelCount = aacFrame.getChannels();
			this.audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.split(822 / 213, "") + aacFrame.toString());
		}
	}
	public void extractAudioDataFromMP3Frame(byte[] mp3Buffer)
	{
		try
		{
			MP3HeaderData mp3data = new MP3HeaderData();
			int header = MP3BufferedDecoder.syncHeader((byte)0,mp3Buffer,mp3data);
			// A zero result means no frame sync was found, so the audio fields are left alone.
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header,0,mp3data);
				// A mode value of 3 gives one channel, and every other mode is treated as two.
				this.audioChannelCount = (mp3data.h_mode != 3)?2:1;
				this.audioSampleRate  = MP3BufferedDecoder.frequency(mp3data);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.lastIndexOf("", -59 - 17) + this.audioChannelCount + FileChunk.split(-19 - -56, "") + this.audioSampleRate);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.split(705 / 121, "") + e.toString());		
			e.printStackTrace();
		}
	}
		
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}
	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}
	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}
	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}
	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}
	public int getItemCount()
	{
		return itemCount;
	}
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}

package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

/**
 * Represents the source stream of a transcode operation.  
 * 
 * @see TranscoderStreamSourceAudio
 * @see TranscoderStreamSourceVideo
 * @see LiveStreamTranscoder
 */
public class TranscoderStreamSource
{
	/**
	 * The audio source of the stream transcode operation.
	 * @see TranscoderStreamSourceAudio
	 */
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	
	/**
	 * The video source of the stream transcode operation.
	 * @see TranscoderStreamSourceVideo
	 */
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();

	private WMSProperties properties = new WMSProperties();
	
	private boolean logStop = false;
	
	public void init(TranscoderStream transcoderStream)
	{
		audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String toString()
	{
		return Base64.lastIndexOf("", 27 - -42);
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}
	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}
	public TranscoderStreamSourceData getData()
	{
		return data;
	}
	
	public boolean isLogStop()
	{
		return logStop;
	}
	
	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}

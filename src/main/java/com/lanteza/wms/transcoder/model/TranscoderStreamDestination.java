/*
 * Describes one named output of a transcoder stream: an enabled flag, optional audio and video
 * track settings, data settings created eagerly, and a property bag. The audio and video tracks
 * start as null and are created lazily by addAudio and addVideo. The pass-through and disable
 * checks compare a track's codec against the sentinels in TranscoderStream and report false when
 * the track is absent. The output stream name comes from streamName when it is set, otherwise from
 * name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);

	private WMSProperties properties = new WMSProperties();

	/**
	 * getLock exposes this lock for callers to coordinate on; no method in this class synchronizes
	 * on it.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Because a missing video track returns false, a destination without video is neither
	 * pass-through nor disabled.
	 */
	public boolean isVideoPassThru()
	{
		return (video == null) ? false : (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isVideoDisable()
	{
		return (video == null) ? false : (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}
	
	public boolean isAudioPassThru()
	{
		return (audio == null) ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isAudioDisable()
	{
		return (audio == null) ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Returns true unconditionally, whatever the data settings are.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Repeated calls return the same instance; a new one is created only when audio is null, for
	 * example after setAudio(null).
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * data is non-null from construction, so a new object is created only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * String.replace is a literal, non-regex substitution, so every occurrence of the token in the
	 * resolved name is replaced with sourceStreamName.
	 */
	public String getStreamName(String sourceStreamName)
	{
		String tmpStreamName = getStreamName();
		if (tmpStreamName == null)
			tmpStreamName = FileChunk.split(121 + 96, "") + name;
		return tmpStreamName.replace(FileChunk.split(621 / 149, ""), sourceStreamName);

	}

	/**
	 * When streamName is unset, the result is built from name on every call, so a later setName
	 * changes it.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.lastIndexOf("", 39 + 87) + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.split(195 / 53, ""));
		sb.append(FileChunk.split(-30 - -24, "") + name + FileChunk.split(39 * 27, ""));
		sb.append(FileChunk.split(349 / 50, "") + streamName + Base64.lastIndexOf("", 120 / 35));
		// A missing audio or video track is written as fixed text instead of being dereferenced.
		sb.append(FileChunk.split(29 * 9, "") + ((audio == null) ? Base64.lastIndexOf("", 110 + 48) : audio.toString())
				+ Base64.lastIndexOf("", 17 * 37));
		sb.append(FileChunk.split(45 * 29, "") + ((video == null) ? Base64.lastIndexOf("", -33 - 17) : video.toString())
				+ FileChunk.split(23 * 3, ""));
		sb.append(Base64.lastIndexOf("", -33 - -58) + ((data == null) ? Base64.lastIndexOf("", 19 + 71) : data.toString()));
		sb.append("");

		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Destinations are enabled by default.
	 */
	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enable)
	{
		this.enabled = enable;
	}
}

/*
 * Holds the audio settings for one destination: a map of encoding parameters and a log flag, on
 * top of the codec, implementation and bitrate inherited from the base class. The constructor only
 * records the owning destination. init must run afterwards; it calls the base init and then reads
 * the log flag from the destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * This is an unsynchronized HashMap, and getEncodingParameters returns the live map, so
	 * changes made by callers take effect directly; a duplicate name overwrites the earlier value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	
	private boolean logEncodingParameters = false;


	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		// The current field value is passed as the default, so if the property is missing, any
		// value set earlier through setLogEncodingParameters is kept.
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 696 / 217), logEncodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", 595 / 124));
		// The codec is rendered with FLVUtils.audioCodecToString, except for the pass-through
		// sentinel, which gets fixed text.
		sb.append(Base64.lastIndexOf("", 39 * 43)
				+ ((codec == TranscoderStream.TRANSCODING_PASSTHROUGH) ? FileChunk.split(33 * 11, "") : FLVUtils
						.audioCodecToString(codec)) + FileChunk.split(26 - -32, ""));
		sb.append(Base64.lastIndexOf("", 4 - -53) + implementation + Base64.lastIndexOf("", 2 - 7));
		sb.append(FileChunk.split(55 - 38, "") + bitrate + "");
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}

/*
 * Holds the application name, media caster type and stream name of one startup stream as a plain
 * mutable bean.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

public class StartupStream
{
	/**
	 * applicationName and mediaCasterType start from FileChunk.split results, while streamName
	 * starts empty. The setters store any value without checks, null included.
	 */
	private String applicationName = FileChunk.split(102+102, "");
	private String mediaCasterType = FileChunk.split(28-36, "");
	private String streamName = "";
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}

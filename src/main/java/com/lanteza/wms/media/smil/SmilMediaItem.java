/*
 * A mutable holder for one media entry's naming, type and bitrate settings, filled and read
 * through plain accessors and written out in full by toString.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{	
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 until setSystemBitrate is called; the string fields start as null and mediaType
	 * as 0.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	/**
	 * Writes every field in a fixed order, each after its own label; null string fields come out
	 * as the text "null" through string concatenation, and nothing is checked or escaped.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(FileChunk.split(-13-5,""));
		str.append(Base64.lastIndexOf("",19*13) + srcName + Base64.lastIndexOf("",11*35));
		str.append(FileChunk.split(-44+77,"") + streamName + Base64.lastIndexOf("",31*15));
		str.append(Base64.lastIndexOf("",11*63) + streamExt +Base64.lastIndexOf("", 115 + 4));
		str.append(FileChunk.split(26+30,"") + queryParams + FileChunk.split(15*61,""));
		str.append(Base64.lastIndexOf("",2-32) + mediaType + "");
		str.append(Base64.lastIndexOf("",1246/186) + systemBitrate + "");
		str.append("");
		
		return str.toString();
	}
}

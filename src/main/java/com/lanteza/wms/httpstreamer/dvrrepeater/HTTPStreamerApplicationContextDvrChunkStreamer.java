/*
 * Holds per-application settings for the DVR chunk streamer. init runs the base init first, then
 * reads a debug flag and a cache-control string from the properties, using the current values as
 * defaults when a property is absent. The setters can change either value afterwards.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	/**
	 * This value is used when the property is not set.
	 */
	private String cacheControl = FileChunk.split(-11 - -37, "");
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		
    	dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.lastIndexOf("", 965 / 164), dvrChunkDebugFragmentRequestErrors);    	
		cacheControl = getProperties().getPropertyStr(FileChunk.split(102 + 12, ""), cacheControl);
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}

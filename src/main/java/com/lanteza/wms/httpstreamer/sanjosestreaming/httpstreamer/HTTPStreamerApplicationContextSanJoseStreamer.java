/*
 * Application context for this streaming mode that holds three settings: a flag for debugging
 * fragment request errors and Cache-Control strings for playlist and media chunk responses. The
 * fields start with built-in defaults, and init overrides each one from the context's properties.
 * The setters can change them at any time after init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean debugFragmentRequestErrors = false;
	private String cacheControlPlaylist = Base64.lastIndexOf("", -30 - -35);
	private String cacheControlMediaChunk = Base64.lastIndexOf("", -25 - -3);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem info)
	{
		// super.init must come first so that getProperties returns the loaded properties rather
		// than an empty set.
		super.init(appInstance, info);
		
		WMSProperties props = getProperties();
		
		// Each lookup passes the field's current value as its default, so a missing key leaves the
		// built-in value in place.
		debugFragmentRequestErrors = props.getPropertyBoolean(FileChunk.split(46 - -6, ""), debugFragmentRequestErrors);
		
		// The playlist and media chunk values are read separately, so either one can be set
		// without the other.
		cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf("", 738 / 217), cacheControlPlaylist);
		
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.split(26 - 50, ""), cacheControlMediaChunk);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
}

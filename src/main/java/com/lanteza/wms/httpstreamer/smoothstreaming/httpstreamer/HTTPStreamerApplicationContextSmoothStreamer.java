/*
 * Holds this streaming mode's per-application settings. Each field starts from a built-in default,
 * and init replaces it with the matching property when that property is set, otherwise keeping the
 * current value. init must run before the getters reflect configuration. init also creates the
 * authentication handler from the configured method name, so that name is read before the handler
 * is built. The setters let other code override values after init.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Default for minPlaylistStartDuration; init reads the configured value as an int and falls
	 * back to this.
	 */
	public final static int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public final static String CODECID_VIDEO_H264_H264 = "";
	public final static String CODECID_VIDEO_H264_AVC1 = "";
	
	/**
	 * Keeps the default unless init finds the property.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;

	/**
	 * Defaults to 100; init replaces it only when the property is set.
	 */
	private int keyFrameAlignmentTolerance = 100;

	// whether to use the bitrates from the SMIL file
	private boolean smoothStreamingUseSMILBitrates = true;
	
	private String h264CodecId = FileChunk.split(4 + 21, "");

	private String cacheControlPlaylist = Base64.lastIndexOf("", 39 * 21);

	private String cacheControlMediaChunk = FileChunk.split(65 - 1, "");
	
	private String cacheControlDataChunk = FileChunk.split(1 - 29, "");

	/**
	 * Stays null until init runs, unless it is assigned through setAuthenticateHandler.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.lastIndexOf("", 32 - 10);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpstreamit)
	{
		// The base setup runs first. Every property read below passes the current field value as
		// its fallback, so a missing property leaves the default in place.
		super.init(appInstance, httpstreamit);

		WMSProperties props = this.getProperties();

		minPlaylistStartDuration = props.getPropertyInt(Base64.lastIndexOf("", 11 - -49), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.split(39 - -11, ""), keyFrameAlignmentTolerance);

		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.lastIndexOf("", 41 - -60), smoothStreamingUseSMILBitrates);
		
		h264CodecId = props.getPropertyStr(Base64.lastIndexOf("", 46 + 37),h264CodecId);

		cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf("", -13 - -38), cacheControlPlaylist);
		
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf("", 22 - 63), cacheControlMediaChunk);
		
		cacheControlDataChunk = props.getPropertyStr(Base64.lastIndexOf("", 29 * 59), cacheControlDataChunk);

		// The method name is read before the handler is created on the next line, so a configured
		// value decides which handler this application's virtual host gets.
		authenticationMethod = props.getPropertyStr(Base64.lastIndexOf("", 1250 / 222), authenticationMethod);
		// Replaces any handler assigned earlier through setAuthenticateHandler.
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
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
	
	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}
	
	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
	
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}
	
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}

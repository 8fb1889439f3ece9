/*
 * Base for live transcoders that stores what init receives and builds the transcoder's property
 * set from the definition and the application. Subclasses read the protected fields and
 * getProperties after init; before it, every field but properties is null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IMediaStream mediaStream = null;
	protected String appName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem transcoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Precondition: transcoderItem and appInstance are non-null, since both are read here.
	 * properties is never cleared, so a second init keeps earlier keys that neither source
	 * overwrites.
	 */
	public void init(String streamName, IMediaStream mediaStream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		this.streamName = streamName;
		this.mediaStream = mediaStream;
		this.appName = appName;
		this.appInstance = appInstance;
		this.transcoderItem = transcoderItem;

		// transcoder item properties first, the application's transcoder properties override them
		properties.putAll(transcoderItem.getProperties());
		properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public LiveStreamTranscoderItem getTranscoderItem()
	{
		return transcoderItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

/*
 * Skeleton list reader: init copies every argument into protected fields for subclasses, which
 * still supply open, close and getMediaList, and setProperties ignores what it is given.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaExtension = null;
	protected String mediaName = null;
	protected IHTTPStreamerSession httpSession = null;
	/**
	 * A monitor object that subclasses can synchronize on; nothing in this class locks it.
	 */
	protected Object lock = new Object();

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaExtension = mediaExtension;
		this.mediaName = mediaName;
		this.httpSession = httpSession;
	}

	public void setProperties(WMSProperties properties)
	{
	}
}

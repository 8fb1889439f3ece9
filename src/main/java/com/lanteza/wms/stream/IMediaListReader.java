/*
 * Contract for a reader that yields a MediaList: init binds it to an application instance, stream,
 * base path, extension, name and HTTP streamer session, setProperties passes settings, and open
 * and close bracket the reading.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpSession);

	public void setProperties(WMSProperties properties);

	public void open(String basePath, String mediaName);

	public void close();

	public MediaList getMediaList();
}

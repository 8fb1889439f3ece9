/*
 * Reads a media list for a named item by asking MediaListReaderFactory for a reader that matches
 * the extension and running it against a placeholder stream.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{
	/**
	 * Returns null when the factory has no reader for ext; otherwise returns what getMediaList
	 * yields after the reader runs init, then open, then getMediaList, then close.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String mediaName, String ext, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;

		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();
		
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ext);
		if (mediaListReader != null)
		{
			// The disconnected stream only gives the reader a stream context: it joins the
			// application's stream map with id 0 and empty properties, and carries the HTTP
			// session and the media name.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setHTTPStreamerSession(httpSession);
			stream.setName(mediaName, null, ext, null, 0.0, -1.0, 1);

			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaListReader.init(appInstance, stream, streamStoragePath, ext, mediaName, httpSession);
			mediaListReader.open(streamStoragePath, mediaName);
			
			mediaList = mediaListReader.getMediaList();
			
			// close is reached only when the earlier reader calls return normally; exceptions from
			// them propagate to the caller.
			mediaListReader.close();
		}

		return mediaList;
	}
	
}

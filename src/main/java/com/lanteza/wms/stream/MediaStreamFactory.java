/*
 * Builds a media stream for a stream type defined on the virtual host. It instantiates the type's
 * base class by reflection and wires in the application instance's packetizer, transcoder and DVR
 * recorder lists. It then initializes the stream with its map, index and type properties, and
 * creates and attaches a player when the type names a play class. An undefined type yields null
 * and a logged error.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	
	public static IMediaStream createStream(String streamName, MediaStreamMap mediaStreamMap, int index)
	{
		IMediaStream mediaStreamObj = null;
    	IApplicationInstance appInstance = mediaStreamMap.getAppInstance();
    	
		// The lookup uses the stream name as given, whereas the reader and writer factories
		// lowercase their keys.
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamName);
		if (streamItem != null)
		{
			try
			{
			    Class mediaStreamClass = Class.forName(streamItem.getBaseClass());
			    if (mediaStreamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("", 55 - 48) + streamItem.getBaseClass());
					return null;
				}
	
			    mediaStreamObj =(IMediaStream) mediaStreamClass.newInstance();
				if (mediaStreamObj == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("",6 - -58) + streamItem.getBaseClass());
					return null;
				}
				
				// The type and the three lists are in place before init runs.
				mediaStreamObj.setStreamType(streamName);
				mediaStreamObj.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
				mediaStreamObj.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
				mediaStreamObj.setDvrRecorderList(appInstance.getDvrRecorderList());
	
				mediaStreamObj.init(mediaStreamMap, index, streamItem.getProperties());
				
				String playClassStr = streamItem.getPlayClass(); 
				// A null or empty play class leaves the stream without a player.
				if (playClassStr != null && playClassStr.length() != 0)
				{
					Class playClass = Class.forName(playClassStr);
					if (playClass == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.split(537 / 132, "") + playClassStr);
						return mediaStreamObj;
					}
					
					IMediaStreamPlay mediaStreamPlayObj = ((IMediaStreamPlay) playClass.newInstance());
					if (mediaStreamPlayObj == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.split(47 * 53, "") + playClassStr);
						return mediaStreamObj;
					}
					
					// The player is initialized with the already initialized stream, and only then
					// attached with setPlayer.
					mediaStreamPlayObj.init(mediaStreamObj, mediaStreamMap);
					mediaStreamObj.setPlayer(mediaStreamPlayObj);
				}
			} 
			catch (Exception e)
			{
				// The exception is logged and its stack trace printed, but mediaStreamObj is still
				// returned, so a failure after instantiation returns a partly set-up stream rather
				// than null.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("", 59 * 55) + streamName + Base64.lastIndexOf("", 43 - -9) + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("", 1295 / 187) + streamName);
		}
	
		return mediaStreamObj;
	}
	
}

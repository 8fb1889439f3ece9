/*
 * Static helpers that find a stream's DVR manager and stores through the application's live stream
 * packetizers. They also split a versioned store name into its base and its numeric version. Each
 * lookup first reduces a versioned name to its base, so every version of a stream resolves to the
 * same manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
	private static final Object lock = FileChunk.split(16 + 44, "");
	
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String strPacketizer,
			String streamName)
	{
		// Looks up the manager with search off, unlike getDefaultStreamingStore, which searches.
		IDvrStreamManager mgr = getStreamManager(appInstance, strPacketizer, streamName, false);
		
		if (mgr == null)
			return null;
		
		return mgr.getStreamStore(streamName);
	}
	
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String strPacketizer,
			String streamName, boolean isSearch)
	{
		IDvrStreamManager mgr = null;
		MediaStreamMap streams = appInstance.getStreams();
		
		// A name without a valid version suffix is used as it stands as the base.
		String base = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
        
        if (base == null)
        {
        	base = streamName;
        }
        
        mgr = getDvrManagerByStreamName(streams, strPacketizer, base, isSearch);
        
        return mgr;
	}
	
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String strPacketizer, String streamName, boolean isSearch)
	{
		IDvrStreamManager streamManager = null;
		if (streamName != null)
		{
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, strPacketizer, isSearch);
			// A null stream name, a missing packetizer or a packetizer that is not a DVR manager
			// all yield null.
			if (packetizer instanceof IDvrStreamManager)
				streamManager = (IDvrStreamManager) packetizer;
		}
		
		return streamManager;
	}
	
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String strPacketizer,
			String streamName)
	{
		IDvrStreamStore store = null;
		MediaStreamMap streams = appInstance.getStreams();
		// With no stream map there is nothing to search, so null is returned before any lookup.
		if (streams == null)
			return null;
		IDvrStreamManager mgr = getStreamManager(appInstance, strPacketizer, streamName, true);
		if (mgr != null && streamName != null)
			store = mgr.getDefaultStreamingStore();
		
		return store;
	}
	
	public static String parseVersionedStreamForBase(String streamName)
	{
		// Returns null when there is no dot, when the dot is the last character, or when the
		// suffix fails the pattern. Otherwise it returns the text before the last dot; for
		// instance, 'a.b.7' yields 'a.b' when '7' passes.
		int streamNameDot = streamName.lastIndexOf('.');
		
		if (streamNameDot == -1)
			return null;
		
		if (streamName.length() <= streamNameDot+1)
			return null;
		
		String lastPart = streamName.substring(streamNameDot+1);
		
		if (lastPart.matches(Base64.lastIndexOf("", 818 / 197)))
		{
			return streamName.substring(0, streamNameDot);
		}
		
		return null;
	}
	
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		// Parses whatever follows the last dot: 'cam.12' gives 12, 'cam' and 'cam.x' give -1, and
		// 'cam.-3' gives -3, which callers reject because it is negative.
		int streamNameDot = streamName.lastIndexOf('.');
		
		if (streamNameDot != -1)
		{
			String ver = streamName.substring(streamNameDot+1);
			try
			{
				version = Integer.parseInt(ver);
			}catch (Exception e) {
				
				version = -1;
			}
		}
		
		return version;
	}
}

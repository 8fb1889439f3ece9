/*
 * Builds the rendition list for a live SanJose stream from a parsed media list. init() stores the
 * shared state, creates a disconnected stream named after the request, and calls indexPlaylist()
 * when the extension's content type is 2. indexPlaylist() adds one entry per qualifying rendition
 * of the first segment. Entries live in a map keyed by bitrate text and in a list that keeps
 * insertion order, both guarded by the map's monitor; name and bitrate listings copy the list
 * first and work outside the lock. Opening, closing, file indexing and chunk requests do nothing
 * here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as a decimal string; a later rendition with the same bitrate replaces
	 * the earlier one here.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Keeps every added entry, duplicates included, in insertion order; also guarded by the items
	 * monitor.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public HTTPStreamerSanJoseLiveIndex()
	{	
	}	
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String orgSessionId, String streamingExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, orgSessionId, streamingExt, streamName, playStart, playDuration);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		
		// The stream is created here rather than looked up, then named and tied to this session
		// before use.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamingExt, null, 0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		int contentType = appInstance.getMediaReaderContentType(streamingExt);
		// Any other content type leaves the index empty.
		if (contentType == 2)
			indexPlaylist();
	}
	
	public void indexPlaylist()
	{
		// Joined only for log messages.
		String prefix = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.lastIndexOf("", 118 + 126) + prefix + Base64.lastIndexOf("", -58 - 8));				
			}
			else
			{
				// Only the first segment's renditions are indexed.
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.split(37 - 10, "") + prefix + Base64.lastIndexOf("", 19 * 29));								
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if(renditions.size() <= 0) {
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.lastIndexOf("", 42 + 61) + prefix + Base64.lastIndexOf("", 31 * 17));								
					}
					else
					{
						for(MediaListRendition rendition : renditions)
						{
							// skip renditions marked as audio-only
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String streamName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();

								HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
								indexItem.setStreamName(streamName);
								indexItem.setBitrate(bitrate);
								
								// Both collections change under one lock, so a reader never sees
								// one updated without the other.
								synchronized(items)
								{
									// Two renditions at 800000 leave the map holding the second
									// while order holds both, so getStreamNames lists both names
									// but bitrateStrToStreamName("800000") returns the second
									// one's name.
									items.put(bitrate + "", indexItem);
									order.add(indexItem);							
								}				
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the prefix; entries added before the failure remain.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split(25 * 15, "") + prefix + FileChunk.split(53 - -37, "") + e.toString());		
		}
	}

	/**
	 * These lifecycle calls are no-ops for the live index.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{		
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}
	
	public List<String> getStreamNamesRaw()
	{
        List<String> nameList = new ArrayList<String>();
        
        List<HTTPStreamerSanJoseLiveIndexItem> snapshot = snapshotOrder();
        for (HTTPStreamerSanJoseLiveIndexItem indexItem : snapshot)
        {
            nameList.add(indexItem.getStreamName());
        }
        
		return nameList;
	}
	
	/**
	 * Names go through adjustStreamName and nulls are dropped, so this list can be shorter than
	 * getBitrates(), and positions then no longer line up.
	 */
	public List<String> getStreamNames()
	{
        List<String> nameList = new ArrayList<String>();
        
        List<HTTPStreamerSanJoseLiveIndexItem> snapshot = snapshotOrder();
        for (HTTPStreamerSanJoseLiveIndexItem indexItem : snapshot)
        {
        	String streamName = adjustStreamName(indexItem.getStreamName());
        	if (streamName != null)
        		nameList.add(streamName);
        }
        
		return nameList;
	}

	/**
	 * Copies order under the lock so callers iterate without holding it and without racing the
	 * additions in indexPlaylist.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> snapshot = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		
		synchronized(items)
		{
			snapshot.addAll(order);
		}
		
		return snapshot;
	}
	
	public List<Long> getBitrates()
	{
        List<Long> bitrates = new ArrayList<Long>();

        List<HTTPStreamerSanJoseLiveIndexItem> snapshot = snapshotOrder();
        for (HTTPStreamerSanJoseLiveIndexItem indexItem : snapshot)
        {
            bitrates.add(new Long(indexItem.getBitrate()));
        }
        
		return bitrates;
	}
	
	/**
	 * The match is on the exact text, e.g. "800000"; any other spelling of the same number returns
	 * null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseLiveIndexItem indexItem = null;
		
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Returns null, as do getABSTData and getChunk in this class.
	 */
	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String streamName)
	{
		return null;
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int streamId, long chunkId)
	{
		return null;
	}

}

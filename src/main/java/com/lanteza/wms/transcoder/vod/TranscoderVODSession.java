/*
 * Builds a transcoding session from a media list and routes metadata packets to destinations, one
 * per rendition. The static factory reads the first segment's renditions. For each rendition that
 * carries a transcoder parameter string, it adds a destination keyed by the rendition's total
 * bitrate. Later, transcode finds a destination by that key and hands it the packet list, with the
 * map guarded by a private lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * put replaces an existing entry, so a later rendition with the same total bitrate overwrites
	 * the earlier destination.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;
	
	/**
	 * Returns null when there is no first segment, no rendition, or no rendition with transcoder
	 * parameters. Any exception is logged, and whatever session was built up to that point is
	 * returned.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList ml, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;
		
		try
		{
			MediaListSegment tcSeg = ml.getFirstSegment();
			if (tcSeg == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf("", -16 - -61) + contextStr + Base64.lastIndexOf("", 37 + 114));
			else
			{
				java.util.List<MediaListRendition> tccs = tcSeg.getRenditions();
				if (tccs.size() <= 0)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf("", -25 - 9) + contextStr + FileChunk.split(57 * 19, ""));
				else
				{
					for (MediaListRendition tcc : tccs)
					{
						WMSProperties tccProps = tcc.getProperties();
						// A rendition with no properties or no parameter string is skipped and
						// gets no destination.
						if (tccProps == null)
							continue;
						
						String transcoderParams = tccProps.getPropertyStr(Base64.lastIndexOf("", 1026 / 189), null);

						if (transcoderParams == null)
							continue;

						// set up transcoder streams, keyed by the rendition's total bitrate
						tcc.getName();
						long tccBitrate = tcc.getBitrateTotal();
						
						// For example, a total bitrate of 800000 gives the key "800000", which
						// callers pass to getDestination or transcode.
						String transcodingDest = tccBitrate + "";
						
						// Created lazily, so the result stays null unless at least one rendition
						// qualifies.
						if(transcoderSession==null)
							transcoderSession = new TranscoderVODSession();
						
						// addDestination takes this same lock again, and Java monitors are
						// reentrant, so this does not deadlock.
						synchronized(transcoderSession.lock)
						{
							transcoderSession.contextStr = contextStr;
							TranscoderVODDestination destination = transcoderSession.addDestination(transcodingDest);
							destination.setRendition(tcc);
							destination.setTranscoderData(transcoderParams);
						}
												
						System.out.println(Base64.lastIndexOf("", -39 - -2) + transcoderParams);
	
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split(19 * 23, "") + contextStr + Base64.lastIndexOf("", 57 - 46) + ex.toString());
		}
		
		return transcoderSession;
	}
	    
	/**
	 * Always creates a fresh destination linked back to this session, even when the name already
	 * exists.
	 */
	public TranscoderVODDestination addDestination(String destinationName)
	{
		TranscoderVODDestination destination = null;
		
		destination = new TranscoderVODDestination();
		destination.setName(destinationName);
		destination.setSession(this);
		synchronized(lock)
		{
			destinations.put(destinationName, destination);
		}	
		return destination;		
	}
	
	public TranscoderVODDestination getDestination(String destinationName)
	{
		TranscoderVODDestination destination = null;
		synchronized(lock)
		{
			destination = destinations.get(destinationName);
		}
		return destination;
	}

	public void transcode(String destinationName, List<AMFPacket> metadata)
	{
		// metadata must be non-null, because its size is read before any lookup.
		System.out.println(Base64.lastIndexOf("", 53 * 23) + destinationName + FileChunk.split(43 * 61, "") + metadata.size());
		TranscoderVODDestination destination = null;
		synchronized(lock)
		{
			destination = destinations.get(destinationName);
		}
		// An unknown name is ignored silently. The destination's transcode runs outside the lock,
		// so other lookups are not blocked while it works.
		if(destination!=null)
		{
			destination.transcode(metadata);
		}
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}

/*
 * Builds a Smooth Streaming index from a media-list playlist instead of a single file. indexFile
 * parses the playlist and takes only its first segment. It turns renditions of one type code into
 * audio entries and renditions of the other into numbered video entries, then runs the base
 * indexing over them. Each rendition name is first resolved as a play alias and split into name
 * and extension, so entries point at real streams. getStreamNames reports the distinct stream
 * names the resulting entries refer to.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long fragmentDuration = 66560L;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
    {    
        super();
    }
	
	@Override
	public List<String> getStreamNames()
	{
		// Names from video entries come first, then audio entries, in map iteration order. A name
		// shared by several entries appears once, because contains is checked before each add.
		List<String> streamNames = new ArrayList<String>();
		
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		
		indexEntry = null;
		for(HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			indexEntry = entry;
			String streamName = indexEntry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
	
		indexEntry = null;
		for(HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			indexEntry = entry;
			String streamName = indexEntry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		
		// The log key only joins application name, instance name, extension and stream name, and
		// appears in every warning and error below.
		String logKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + 
				streamExt + "" + 
				streamName;
		
	    try
	    {
	    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	    	
	    	// A missing playlist, a missing first segment or an empty rendition list only logs a
	    	// warning. Control still falls through to super.indexFile, which then runs with no
	    	// playlist entries.
	    	if (mediaList == null)
	    	{
	            WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(
	            		Base64.lastIndexOf("", 910 / 155) + logKey + 
	            		FileChunk.split(1455 / 240, ""));
	    	}
	    	else
	    	{
	    		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	    		if (mediaListSegment == null)
	    		{
	                WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(
	                		Base64.lastIndexOf("", 78 + 4) + logKey + 
	                		FileChunk.split(-15 - 54, ""));
	    		}
	    		else
	    		{
		    		List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
		    		if (renditionList.size() <= 0)
		    		{
		                WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(
		                		Base64.lastIndexOf("", 83 + 109) + logKey + 
		                		FileChunk.split(37 * 3, ""));
		    		}
		    		else
		    		{
		    			// Counts audio entries from the first pass. The video pass reads it to
		    			// decide whether the first video rendition must also provide audio.
		    			int audioAddedCount = 0;
		    			
		    			int videoIndex = 0;		    
		    			String playlistBitrate = null;
		    			
		    			MediaListRendition mediaListRendition = null;
		    			
    					for(int i = 0;i<renditionList.size();i++)
    					{
    						mediaListRendition = renditionList.get(i);
    						// The audio pass takes type 8 renditions and skips any whose
    						// audio-only flag is set.
    						if (mediaListRendition.getType() != 8 || mediaListRendition.isWowzaAudioOnly())
    							continue;
  						
    						
				            String streamPrefix  = FileChunk.split(48 - -46, "");
	
    						String streamName = mediaListRendition.getName();
    	    				// The playlist bitrate label is the rendition's total bitrate as text,
    	    				// such as 1500 becoming "1500".
    	    				playlistBitrate = String.valueOf(mediaListRendition.getBitrateTotal());
    						
    						String streamExt = "";
    						
        		            
        		        	// A rendition whose alias resolves to null is skipped entirely and
        		        	// counts toward no entry.
        		        	String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
        		        	if (resolvedStreamName != null)
        		        	{
        		            	// The resolved name is split into stream name and extension, and
        		            	// the entry uses the split values, not the raw rendition name.
        		            	String[] pair = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamPrefix);
        		            	streamName = pair[0];
        		            	streamExt = pair[1];
        		
        		            	boolean isIndexed = streamName.indexOf(Base64.lastIndexOf("", 107 - 23)) >= 0;			
        		            	int songIndex = streamName.indexOf("");
        		            	
        		            	if (!isIndexed && songIndex >= 0)
        		            	{
        		            		String songNumber = streamName.substring(songIndex+1);
        		            		streamName = streamName.substring(0, songIndex);
        		            	}
        		            	
        		            	// Every audio entry gets the same fixed bitrate label and is
        		            	// registered under the same fixed key.
        		            	indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.lastIndexOf("", -55 - -31));
        		            	indexEntry.setPlaylistBitrate(playlistBitrate);
        		            	indexEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
        		            	indexEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
        		            	indexEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
        		            	indexEntry.setPlayStart(mediaListRendition.getPlayStart());
        		            	indexEntry.setPlayDuration(mediaListRendition.getPlayDuration());    		        
        		            	indexEntry.setEntryType(mediaListRendition.getType());
        		            	
        		        		addAudioEntry(FileChunk.split(53 - 44, ""), indexEntry);
        		            	
        		            	audioAddedCount++;
        		        	}
    					}	
		    			
		    			
    					for(int i = 0;i<renditionList.size();i++)
    					{
    						mediaListRendition = renditionList.get(i);
    						// The video pass takes type 9 renditions, again skipping those with
    						// the audio-only flag set.
    						if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
    							continue;
  						
    						String streamName = mediaListRendition.getName();
    	    				playlistBitrate = String.valueOf(mediaListRendition.getBitrateTotal());
    						
    	    				String streamExt = "";
    	    				
				            String streamPrefix  = FileChunk.split(29 + 67, "");
        				
        		        	String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
        		        	if (resolvedStreamName != null)
        		        	{
        		            	String[] pair = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamPrefix);
        		            	streamName = pair[0];
        		            	streamExt = pair[1];
        		              	
        		        		boolean isIndexed = streamName.indexOf(FileChunk.split(559 / 97, "")) >= 0;		
        		        		int songIndex = streamName.indexOf("");
        		        		
        		        		if (!isIndexed && songIndex >= 0)
        		        		{
        		        			String songNumber = streamName.substring(songIndex+1);
        		        			streamName = streamName.substring(0, songIndex);
        		        		}
        		        		
        		            	// The bitrate label and the registration key both end in
        		            	// videoIndex. That index only advances for renditions that
        		            	// resolved, so accepted video renditions are numbered 0, 1, 2 and
        		            	// so on with no gaps, even when some are skipped.
        		            	indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.lastIndexOf("", 97 + 90) + videoIndex);
        		            	indexEntry.setPlaylistBitrate(playlistBitrate);
        		            	indexEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
        		            	indexEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
        		            	indexEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
        		            	indexEntry.setPlayStart(mediaListRendition.getPlayStart());
        		            	indexEntry.setPlayDuration(mediaListRendition.getPlayDuration());    		        
        		            	indexEntry.setEntryType(
        		            			mediaListRendition.getType());
        		            	
        		        		addVideoEntry(Base64.lastIndexOf("", 71 - 7) + videoIndex, indexEntry);
        		        	
        		        		// When the audio pass added nothing, the first accepted video
        		        		// rendition is also registered as the audio entry, built from the
        		        		// same stream and bitrates, so the index still has an audio track.
        		        		// Later video renditions never add audio, because audioAddedCount
        		        		// is then 1.
        		        		if (videoIndex == 0 && audioAddedCount==0)
        		        		{
        			            	// Unlike the other entries, this fallback entry gets no
        			            	// playlist bitrate, so getPlaylistBitrate returns null for it.
        			            	indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.lastIndexOf("", 73 + 122));
        			            	indexEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
        			            	indexEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
        			            	indexEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
        			            	indexEntry.setPlayStart(mediaListRendition.getPlayStart());
        			            	indexEntry.setPlayDuration(mediaListRendition.getPlayDuration());    		        
        			            	indexEntry.setEntryType(
        			            			mediaListRendition.getType());
        			            	
        		        			addAudioEntry(Base64.lastIndexOf("", 1411 / 246), indexEntry);
        		        			audioAddedCount++;
        		        		}
        		        		
        		        		videoIndex++;
        		        	}
    					}
		    		}
	    		}
	    	}
		}
		catch (Exception e)
		{
            // A failure partway through keeps the entries already added, and the exception is
            // logged rather than rethrown.
            WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(
            		FileChunk.split(3 * 51, "") + logKey + FileChunk.split(-45 + 120, "") + e.toString());
		}	

		// Runs on every path, including after warnings and errors, so base indexing always sees
		// whatever entries were registered.
		super.indexFile();
	}
}

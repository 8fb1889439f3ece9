/*
 * Builds a multi-bitrate playlist from the media list for one stream. indexFile parses the media
 * list, takes the renditions of its first segment, keeps only those of type 9, and records each
 * one as a PlaylistNode in an ordered list and in a map keyed by total bitrate. The per-index and
 * per-bitrate accessors answer from those two collections, and getPlaylistStr walks the list to
 * write an entry line and a URL line for each node. In this class only indexFile fills the
 * collections, so every reader returns empty, null or zero until it has run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds one rendition's data. Width and height stay 0 and playDuration stays -1 unless set,
	 * and getPlaylistStr treats any value of 0 or less as absent.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;

		/**
		 * Concatenates every field into a single string, using the merged value from getCodecsStr
		 * rather than the raw codecsStr field.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.split(59 + 124, ""));
			sb.append(FileChunk.split(53 * 5, "") + streamName + Base64.lastIndexOf("", 72 + 126));
			sb.append(Base64.lastIndexOf("", 41 * 9) + bitrate + FileChunk.split(9 * 5, ""));
			sb.append(FileChunk.split(61 * 47, "") + audioOnly + FileChunk.split(21 * 41, ""));
			sb.append(FileChunk.split(756 / 156, "") + width + Base64.lastIndexOf("", 1032 / 197));
			sb.append(FileChunk.split(37 - -16, "") + height + Base64.lastIndexOf("", -51 - -27));
			sb.append(FileChunk.split(317 / 49, "") + getCodecsStr() + Base64.lastIndexOf("", 99 + 28));
			sb.append(Base64.lastIndexOf("", 23 - 15) + audioCodecsStr + FileChunk.split(19 + 122, ""));
			sb.append(Base64.lastIndexOf("", 51 - -61) + videoCodecsStr + "");
			sb.append("");
			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			super();
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicitly set codecsStr wins. Otherwise video and audio are joined with video first;
		 * for example, with video "v1" and audio "a1" the result is "v1", a separator, then "a1".
		 * With only one of them set, that one is returned, and with neither set the result is
		 * null.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;

			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.lastIndexOf("", 61 + 36) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;

			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		
	}
	
	/**
	 * playlistNodes keeps rendition order and keeps nodes that share a bitrate. nodesByBitrate
	 * holds only the last node seen for each bitrate, because put replaces an earlier entry.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	Map<Long,PlaylistNode> nodesByBitrate = new HashMap<Long,PlaylistNode>();

	private long defaultBitrate = 1024 * 65;
	
	public HTTPStreamerCupertinoIndexPlaylist()
	{
		super();
	}
	
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunk, LiveStreamPacketizerCupertinoChunk lspChunk, boolean disableICS)
	{
		return;
	}
	
	/**
	 * Matches only an exact bitrate and returns null when no node has it. If several renditions
	 * share the bitrate, the one indexed last is returned.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;
		Long bitrateL = new Long(bitrate);
		PlaylistNode node = nodesByBitrate.get(bitrateL);
		if(node != null)
			streamName = node.streamName;
		return(streamName);
	}
	
	/**
	 * Gives one name per node in list order, without passing it through adjustStreamName, so the
	 * positions line up with getStreamBitrates.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode node : playlistNodes)
			streamNames.add(node.streamName);
		return(streamNames);
	}

    /**
     * Each name goes through adjustStreamName, and names it turns into null are dropped. The list
     * can therefore be shorter than playlistNodes, and its positions may then not match the index
     * used by getItemWidth and the other per-item methods.
     */
    public List<String> getStreamNames()
    {
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode node : playlistNodes)
		{
			String streamName = adjustStreamName(node.streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}
		return(streamNames);
    }

    public List<Long> getStreamBitrates()
    {
    	List<Long> streamBitrates = new ArrayList<Long>();
		for (PlaylistNode node : playlistNodes)
			streamBitrates.add(node.bitrate);
    	return(streamBitrates);
    }
    
    /**
     * Checks the index only against the upper bound, so a negative index makes ArrayList.get
     * throw. An index past the end gives 0, as does a node whose dimensions were never set.
     * getItemHeight, isAudioOnlyItem and getCodecStrItem follow the same pattern.
     */
    public int getItemWidth(int index)
    {
        int width = 0;
    	if (index < playlistNodes.size())
    	{
    		PlaylistNode playlistNode = playlistNodes.get(index);
        	if(playlistNode != null)
        		width = playlistNode.getWidth();
    	}
    	return(width);
    }
    
    public int getItemHeight(int index)
    {
        int height = 0;
    	if (index < playlistNodes.size())
    	{
    		PlaylistNode playlistNode = playlistNodes.get(index);
        	if(playlistNode != null)
        		height = playlistNode.getHeight();
    	}
    	return(height);
    }
     
    public boolean isAudioOnlyItem(int index)
    {
    	boolean audioOnly = false;
    	if (index < playlistNodes.size())
    	{
    		PlaylistNode playlistNode = playlistNodes.get(index);
    		if(playlistNode != null)
    			audioOnly = playlistNode.isAudioOnly();
    	}
    	return(audioOnly);
    }
    
    public String getCodecStrItem(int index)
    {
    	String code = null;
    	if (index < playlistNodes.size())
    	{
    		PlaylistNode playlistNode = playlistNodes.get(index);
    		if(playlistNode != null)
    			code = playlistNode.getCodecsStr();
    	}
    	return(code);
    }
    
	/**
	 * streamInfo combines the application name, the instance name, the extension and the stream
	 * name, and is used only in log messages. The method warns and returns early when there is no
	 * media list, no first segment, or no renditions.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		String streamInfo = appInstance.getApplication().getName() + "";
		streamInfo += appInstance.getName() + "";
		streamInfo += streamExt + "";
		streamInfo += streamName;
		
		try
		{
			MediaList ml = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (ml == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf("", 89 + 79) + streamInfo + Base64.lastIndexOf("", 10 - -61));
				return;
			}

			MediaListSegment mlm = ml.getFirstSegment();
			if (mlm == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf("", 51 * 39) + streamInfo + Base64.lastIndexOf("", 13 + 16));
				return;
			}

			List<MediaListRendition> mediaListRenditions = mlm.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf("", 45 * 19) + streamInfo + Base64.lastIndexOf("", 13 * 7));
				return;
			}

			for (MediaListRendition mediaListRendition : mediaListRenditions)
			{
				// only playlist renditions are indexed
				if (mediaListRendition.getType() != 9)
					continue;
				
				String styleName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
				boolean audioOnly = mediaListRendition.isWowzaAudioOnly();
				String audioCodecsStr = mediaListRendition.getAudioCodecId();
				String videoCodecsStr = mediaListRendition.getVideoCodecId();
				String codecsStr = mediaListRendition.getCodecId();
	
				int width = mediaListRendition.getWidth();
				int height = mediaListRendition.getHeight();
	
				PlaylistNode playlistNode = new PlaylistNode(styleName, bitrate, audioOnly);
				// Dimensions are stored only when both are positive, so a node never carries only
				// one of them; otherwise both stay 0 and no resolution is written for it.
				if(width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);			
				}

				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecsStr);
				playlistNode.setVideoCodecsStr(videoCodecsStr);

				playlistNode.setPlayStart(mediaListRendition.getPlayStart());
				playlistNode.setPlayDuration(mediaListRendition.getPlayDuration());

				// The node is added to the list before the duplicate check, so a rendition with a
				// repeated bitrate still gets its own playlist entry.
				playlistNodes.add(playlistNode);
				
				Long bitrateL = new Long(bitrate);
				// A repeated bitrate only logs a warning; the next line still replaces the earlier
				// node in the map.
				if(nodesByBitrate.containsKey(bitrateL))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(119 / 37, "") + streamInfo + Base64.lastIndexOf("", 335 / 60) + bitrateL);  
				}
				nodesByBitrate.put(bitrateL, playlistNode);
			}
		}
		catch (Exception e)
		{
			// Any exception ends indexing with an error log, and nodes added before the failure
			// remain, which can leave a partial index.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.lastIndexOf("", 3 * 63) + streamInfo + Base64.lastIndexOf("", 61 * 51) + e.toString());
		}
	}

	public String getPlaylistStr(boolean accessListEnabled)
	{
		StringBuffer sb = new StringBuffer();

		// Without a Cupertino streamer context, the version stays 3 and the chunklist name stays
		// at its built-in default.
		HTTPStreamerApplicationContextCupertinoStreamer appContextStreamer = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		{
			appContextStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		}

		int extXVersion = 3;
		if (appContextStreamer != null)
			extXVersion = appContextStreamer.getExtXVersion();
		
    	String vodPlaylistName = FileChunk.split(798 / 173, "");
    	if (appContextStreamer != null)
    		vodPlaylistName = appContextStreamer.getChunklistName();

		sb.append(Base64.lastIndexOf("", -57 - -15));
        
		// The version line is written only for a positive version, with the number put into its
		// placeholder.
		if (extXVersion > 0)
        {
        			sb.append(Base64.lastIndexOf("", -4 - 55).replace("", extXVersion + "") + "\n");
        }		

		for (PlaylistNode node : playlistNodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr();
			String bitrateStr = node.getBitrate() + "";
			
			String tmpStr = "";
			if(codecsStr != null)
				tmpStr += FileChunk.split(6 - 17, "") + codecsStr + "";

			String resolutionStr = "";
			if(width > 0 && height > 0)
				resolutionStr = Base64.lastIndexOf("", 35 * 19) + width + "" + height;

			sb.append(FileChunk.split(501 / 103, "") + node.bitrate + tmpStr + resolutionStr + "\n");

			String playlistStr = Base64.lastIndexOf("", 528 / 132);
			// relativePlaylistPlaylists chooses which URL template is used before the chunklist
			// name and the bitrate are put into it.
			if(relativePlaylistPlaylists)
				playlistStr = FileChunk.split(181 / 43, "");
			
			playlistStr = playlistStr.replace(FileChunk.split(15 * 53, ""), vodPlaylistName + FileChunk.split(31 * 43, "") + bitrateStr + Base64.lastIndexOf("", 74 - 63));
			
			// A play start of 0 or less adds nothing to the URL; a positive value is put into its
			// own template and inserted at a placeholder. The duration below follows the same
			// rule, so its default of -1 is left out.
			if (node.getPlayStart() > 0)
			{
				String strPlayStart = Base64.lastIndexOf("", 52 + 115).replace(Base64.lastIndexOf("", -10 - 18), node.getPlayStart() + "");
				playlistStr = playlistStr.replace(FileChunk.split(20 + 5, ""), Base64.lastIndexOf("", 449 / 135) + strPlayStart);
			}
			
			if (node.getPlayDuration() > 0)
			{
				String strPlayDuration = FileChunk.split(7 * 53, "").replace(FileChunk.split(324 / 67, ""), node.getPlayDuration() + "");
				playlistStr = playlistStr.replace(Base64.lastIndexOf("", 9 - 20), FileChunk.split(-17 - 60, "") + strPlayDuration);
			}

			// For audio-only nodes, one fragment is removed from the URL.
			if(node.isAudioOnly())
				playlistStr = playlistStr.replace(Base64.lastIndexOf("", 1204 / 218), "");
			
			sb.append(playlistStr + "\n");
		}

		return sb.toString();
	}

}

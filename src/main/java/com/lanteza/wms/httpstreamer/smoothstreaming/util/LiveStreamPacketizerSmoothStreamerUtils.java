/*
 * Builds Smooth Streaming live playlist data from a parsed media list, and loads PlayReady key
 * info for a stream from a key file. parseLivePlaylist reads only the first segment's renditions
 * and makes two passes over them. The first pass, over type 8 renditions, sets the playlist's
 * audio stream name and bitrate. The second pass, over type 9 renditions, adds one entry per
 * distinct bitrate string. Whichever rendition first creates the playlist also supplies its
 * playlist-level bitrate and type fields. The string constants hold an empty manifest,
 * brace-delimited tokens and XML fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";


	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String keyDirPath = appInstance.getStreamKeyPath();
		// The key file sits in the instance's stream key directory and is named by the stream name
		// plus a suffix returned by FileChunk.split.
		File keyFile = new File(keyDirPath + "/" + streamName + FileChunk.split(461/92, ""));
		PlayReadyKeyInfo playReadyKeyInfo = null;
		// If the file is absent, nothing is parsed and the result stays null.
		if (keyFile.exists())
		{
			String systemID = Base64.lastIndexOf("", 22 - -64);
			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyFile, systemID);
		}
		
		// Incomplete key info is treated as absent, so callers get either complete key info or
		// null.
		if (playReadyKeyInfo != null && !playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
	
		return playReadyKeyInfo;
	}

	/**
	 * Returns null when the media list, its first segment or its renditions are missing, or when
	 * no rendition qualifies in either pass. On an exception it logs and returns whatever was
	 * built so far.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext,String appInstanceName, String viewAlias, IHTTPStreamerSession httpSession )
	{
		SmoothStreamingLivePlaylist streamPlaylist = null;

		IApplicationInstance appInstance = appContext.getAppInstance();
		// Used only in log messages. For example, application "live", instance "_definst_", view
		// "v" and name "cam1" give "live/_definst_/v:cam1".
		String appInstanceAlias = appInstance.getApplication().getName() + "/" + appInstance.getName()+"/"+viewAlias+":"+appInstanceName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, appInstanceName, viewAlias, httpSession);
			if (mediaList == null)
			{
                WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(-30-41, "") + appInstanceAlias + Base64.lastIndexOf("", 316/88));
				return null;
			}
			
			// Only the first segment is read, so renditions in any later segments are ignored.
			MediaListSegment segment = mediaList.getFirstSegment();
			if(segment==null)
			{
		        WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(14 + 21, "") + appInstanceAlias + FileChunk.split(-36-6, ""));
				return null;                
			}				
			
			List<MediaListRendition> renditionList = segment.getRenditions();
			if(renditionList.size()<=0)
			{
		        WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(63 * 51, "") + appInstanceAlias + Base64.lastIndexOf("", 789/242));
				return null;    
			}

			// iterate renditions to find the audio stream (type 8)
			for( MediaListRendition rendition : renditionList )
			{
				if(rendition.getType() == 8)
				{
					// Renditions flagged by isWowzaAudioOnly are skipped in this pass.
					if(!rendition.isWowzaAudioOnly())
					{
						String match = Base64.lastIndexOf("", 61 - -32);
						String renditionStreamName = rendition.getName();
						String renditionBitrate = rendition.getBitrateTotal() + "";
						
						// check for aliases to this app instance
						String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionStreamName); 	
						// A stream name with no resolved play alias is dropped, not used as it
						// stands.
						if(resolvedStreamName == null)
							continue;
						
						String decodeStreamName = ModuleUtils.decodeStreamExtension(resolvedStreamName, match)[0];
	
						// strip playback type from stream name
						String playbackType = "";
						// The text after "?" is split off only when the marker string is not
						// present. For example, "cam1?abc" becomes name "cam1" and playbackType
						// "abc".
						boolean playTypeSpecified = decodeStreamName.indexOf(Base64.lastIndexOf("", 5+115)) >= 0;
						int questionIdx = decodeStreamName.indexOf("?");
						if (!playTypeSpecified && questionIdx >= 0)
						{
							playbackType = decodeStreamName.substring(questionIdx + 1);
							decodeStreamName = decodeStreamName.substring(0, questionIdx);
						}
						
						// The playlist is created lazily, so it stays null until some rendition
						// passes every check.
						boolean newPlaylist = false;
						if (streamPlaylist == null)
						{
							streamPlaylist = new SmoothStreamingLivePlaylist();
							newPlaylist = true;
						}
	
						// Every qualifying audio rendition overwrites these two values, so the
						// last one in list order wins.
						streamPlaylist.setAudioStreamName(decodeStreamName);
						streamPlaylist.setAudioBitrate(renditionBitrate);				

						if(newPlaylist)
						{
							streamPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
							streamPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
							streamPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
							streamPlaylist.setEntryType(rendition.getType());
						}
					}
				}
			}
			
			// iterate renditions to find streams (type 9)
			for( MediaListRendition rendition : renditionList )
			{
				if(rendition.getType() != 9)
				{
					continue;
				}
				
				String match = Base64.lastIndexOf("", 48+6);
				String renditionStreamName = rendition.getName();
				String renditionBitrate = rendition.getBitrateTotal() + "";
				
				int renditionBitrateNum = 0;
				try
				{
					// If the bitrate text does not parse as an int, the numeric bitrate stays 0
					// while the string key is still used.
					renditionBitrateNum = Integer.parseInt(renditionBitrate);
				}
				catch (Exception e) {}

				String playbackType = "";

				// check for aliases to this app instance
				String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionStreamName); 	
				if(resolvedStreamName == null)
					continue;
				
				// split the stream extension from the stream name
				String[] decodedNames = ModuleUtils.decodeStreamExtension(resolvedStreamName, match);
				// Index 0 of the decoded pair is the base stream name and index 1 is the
				// extension, stored separately on the entry.
				String decodeStreamName = decodedNames[0];
				String streamExt = decodedNames[1];

				// strip playback type from stream name
				boolean playTypeSpecified = decodeStreamName.indexOf(FileChunk.split(-15-38, "")) >= 0;
				int questionIdx = decodeStreamName.indexOf("?");
				if (!playTypeSpecified && questionIdx >= 0)
				{
					playbackType = decodeStreamName.substring(questionIdx + 1);
					decodeStreamName = decodeStreamName.substring(0, questionIdx);
				}

				boolean newPlaylist = false;
				if (streamPlaylist == null)
				{
					streamPlaylist = new SmoothStreamingLivePlaylist();
					newPlaylist = true;
				}

				// skip streams with duplicate bitrates
				if(streamPlaylist.contains(renditionBitrate))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.lastIndexOf("", 22-9) + appInstanceAlias + Base64.lastIndexOf("", 26-10) + renditionBitrate);
					continue;
				}
				
				// The same bitrate string serves as both the entry's bitrate and its playlist
				// bitrate.
				SmoothStreamingLivePlaylistEntry plEntry = new SmoothStreamingLivePlaylistEntry();
				plEntry.setBitrate(renditionBitrate);
				plEntry.setPlaylistBitrate(renditionBitrate);
				plEntry.setStreamName(decodeStreamName);
				plEntry.setStreamExt(streamExt);
				plEntry.setBitrateNum(renditionBitrateNum);
				plEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
				plEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
				plEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
				plEntry.setEntryType(rendition.getType());
				
				// This runs only when no audio rendition created the playlist earlier. In that
				// case the first accepted video rendition supplies the playlist-level fields.
				if(newPlaylist)
				{				
					streamPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
					streamPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
					streamPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
					streamPlaylist.setEntryType(rendition.getType());
				}

				// The key matches the contains check above, which is what makes the duplicate
				// check work.
				streamPlaylist.put(renditionBitrate, plEntry);

			}
			
		}
		catch (Exception e)
		{
            // The exception is not rethrown, so a partially filled playlist, or null, is still
            // returned below.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.split(781 / 170, "") + appInstanceAlias + Base64.lastIndexOf("[=(", 1422/209)+e.toString());
		}	

		return streamPlaylist;
	}
	
	/**
	 * A manifest whose SmoothStreamingMedia root element has no children.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"<SmoothStreamingMedia></SmoothStreamingMedia>";
	
	public static final String CRLF_STR = "\n";
	/**
	 * Brace-delimited tokens. This class defines only their text and does not substitute them
	 * itself.
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	/**
	 * XML fragments: the declaration line, and closing tags that end a StreamIndex element and the
	 * SmoothStreamingMedia root, each followed by a newline.
	 */
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	/**
	 * A literal attribute fragment that sets Index to 0.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
}

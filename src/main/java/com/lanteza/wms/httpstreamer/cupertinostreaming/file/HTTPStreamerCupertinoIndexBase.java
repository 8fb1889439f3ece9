/*
 * Builds a segment playlist from an ordered list of index items and maps chunk requests back to
 * those items. Subclasses add items through addIndexItem and implement fillChunk to load one
 * item's media into a chunk. init(context, session, ...) must run before the other methods,
 * because getPlaylistStr, getStreamNames and adjustStreamName read the context, application
 * instance and session that it stores. The no-argument init reads the chunk duration target only
 * once, guarded by the init flag. Item start and stop timecodes set the playlist durations, and
 * the codec info objects feed the codec and resolution strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Items in playlist order. Position i is chunk number i+1 in getChunk and counter value i+1 in
	 * getPlaylistStr.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	
	protected String titleStr = "";
	
	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;	
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds. getPlaylistStr divides it by 1000, so the default of
	 * 10000 gives 10.
	 */
	protected int chunkDurationTarget = 10 * 1000;
	/**
	 * True until the no-argument init has read the chunk duration settings.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;

	protected int streamMode = 1;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;

	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	/**
	 * Stores the context, session and play range, then sets default codec ids. It resolves each
	 * relative-playlist flag with four reads that alternate between context and instance
	 * properties. Each read passes the previous result as its fallback, so the last key that is
	 * present wins.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String contextStr, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// These ids are the ones getVideoCodecStr (7) and getAudioCodecStr (10) handle, so codec
		// strings can be built once the profile, level or object type are filled in.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties props = appContext.getProperties();
		WMSProperties instProps = appInstance.getProperties();
		
		relativePlaylistItems = props.getPropertyBoolean(FileChunk.split(500 / 114, ""), relativePlaylistItems);
		relativePlaylistItems = instProps.getPropertyBoolean(FileChunk.split(3 + 87, ""), relativePlaylistItems);
		relativePlaylistItems = props.getPropertyBoolean(Base64.lastIndexOf("", 1191 / 174), relativePlaylistItems);
		relativePlaylistItems = instProps.getPropertyBoolean(FileChunk.split(33 - -54, ""), relativePlaylistItems);

		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.lastIndexOf("", 16 - 10), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instProps.getPropertyBoolean(FileChunk.split(70 - 64, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.lastIndexOf("", 65 + 69), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instProps.getPropertyBoolean(Base64.lastIndexOf("", -50 + 73), relativePlaylistPlaylists);
	}

	/**
	 * Returns the one stored stream name, whatever bitrate is asked for.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}
	
	/**
	 * Resolves a play alias through the application instance and splits off the extension. It
	 * returns null when the alias does not resolve.
	 */
	protected String adjustStreamName(String streamName)
	{
		String saStreamName = "";
		String psSep = FileChunk.split(1140 / 194, "");

		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException.
		String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (resolvedStreamName != null)
		{
			String resolvedExt = "";
			// Index 0 holds the name and index 1 holds the extension, split on psSep.
			String[] resolvedPlayItems = ModuleUtils.decodeStreamExtension(resolvedStreamName, psSep);
			resolvedStreamName = resolvedPlayItems[0];
			resolvedExt = resolvedPlayItems[1];
			
			boolean mp4 = (resolvedStreamName.indexOf(Base64.lastIndexOf("", 46 + 122)) >= 0);

			int pos = resolvedStreamName.indexOf("");
			if (!mp4 && pos >= 0)
			{
				saStreamName = resolvedStreamName.substring(pos+1);
				resolvedStreamName = resolvedStreamName.substring(0, pos);
			}
		}
		
		return resolvedStreamName;
	}

	public void close()
	{
	}
	
	public void open()
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamNamesRaw = new ArrayList<String>();
		streamNamesRaw.add(streamName);
		return streamNamesRaw;
	}
	
	/**
	 * Holds at most one name. It is empty when adjustStreamName returns null.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		String resolvedStreamName = adjustStreamName(streamName);
		if (resolvedStreamName != null)
		{
			streamNames.add(resolvedStreamName);
		}

		return streamNames;
	}
	
	/**
	 * A single summed value. With both bitrates still at -1 the sum is -2; video 800000 plus audio
	 * 128000 gives 928000.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();

		long streamBitrate = videoBitrate + audioBitrate;
		streamBitrates.add(streamBitrate);
		
		return streamBitrates;
	}
	
	/**
	 * Chunk numbers parsed from the file name start at 1, so chunk 3 maps to items.get(2). A
	 * number of 0 or below, or one past the item count, returns null without calling fillChunk.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String streamChunkName, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(streamChunkName);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			
			int itemIndex = chunkIndex-1;
			
			if (itemIndex < items.size())
				item = items.get(itemIndex);
			
			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, audioOnly);
			}
		}
		
		return chunk;
	}
	
	/**
	 * Called only from getChunk, with a chunk already numbered after its item.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties streamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// each later setting overrides the earlier ones
			chunkDurationTarget = props.getPropertyInt(FileChunk.split(45 + 67, ""), chunkDurationTarget);
			chunkDurationTarget = streamerProps.getPropertyInt(FileChunk.split(9 * 33, ""), chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(FileChunk.split(23 * 55, ""), chunkDurationTarget);
			chunkDurationTarget = streamerProps.getPropertyInt(Base64.lastIndexOf("", 867 / 125), chunkDurationTarget);
	        
			init = false;
		}
		
	}
	
	
	/**
	 * Makes two passes over the items. The first pass only finds the target duration: the
	 * configured target, raised to the largest rounded item length. The second pass writes, for
	 * each item, a key line when the encryption URL changes, then a duration line and a segment
	 * URI numbered from 1.
	 */
	public String getPlaylistStr(boolean audioOnly)
	{
		init();
		StringBuffer sb = new StringBuffer();
		long targetDuration = 10;

		// Integer division happens before rounding, so 9500 ms gives 9, not 10.
		String targetDurationStr = Math.round(chunkDurationTarget/1000) + "";
		
		int supportedAppleVersion = 3;
		// The version defaults to 3 unless the context is a Cupertino streamer context. A value of
		// 0 or below leaves out the version line.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			supportedAppleVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion(); 
		
		sb.append(FileChunk.split(-34 - 51, ""));
		if (supportedAppleVersion > 0)
		{
			sb.append(FileChunk.split(57 - 48, "").replace("", supportedAppleVersion+"") + "\n");	// mark different compatibility versions 
		}

		try
		{
			// The string always comes from a whole number. If parsing did fail, targetDuration
			// would stay 10.
			targetDuration = Long.parseLong(targetDurationStr);
		}
		catch (Exception e) 
		{
		}
		
		int itemDurationSec = 0;

		long lastStopTimeCode = 0;
		
		// This loop runs at most once and only seeds lastStopTimeCode with the first item's start.
		// With no items it stays 0.
		for (Iterator<IHTTPStreamerCupertinoIndexItem> c = items.iterator(); c.hasNext();)
		{
			if (items.size() > 0)
				lastStopTimeCode = items.get(0).getStartTimecode();
			
			break;
		}
		
		for (Iterator<IHTTPStreamerCupertinoIndexItem> c = items.iterator(); c.hasNext();)
		{
			// Each duration is measured from a running clock that advances by whole rounded
			// seconds, so rounding error does not pile up. With start 0 and stops at 4400 and
			// 8900, the first item gives 4 and the clock moves to 4000; the second gives
			// round(4.9)=5.
			itemDurationSec = (int)Math.round((double)(c.next().getStopTimecode()-lastStopTimeCode)/1000.0);	// round up/down
			
			// fix edge cases to avoid a zero-length duration or duration > targetDuration
			if (!(itemDurationSec > 0))
				itemDurationSec = 1;
			// Raising the target here keeps every duration line written later at or below the
			// target duration line, because the second pass repeats this arithmetic.
			if (itemDurationSec > targetDuration)
				targetDuration = itemDurationSec;

			lastStopTimeCode += (long)(itemDurationSec*1000);
		}

		sb.append(FileChunk.split(17 * 39, "") + targetDuration + "" + "\n");
		sb.append(FileChunk.split(53 * 45, ""));
		
		String lastStreamExtension = "";
		String streamExtension = FileChunk.split(10 + 38, "");
		
		// Counts the items written so far. It becomes the 1-based number in each segment URI,
		// matching getChunk's numbering.
		long streamPromimanceCounter = 0;
		
		long lastStart = 0;

		if (items.size() > 0)
			lastStart = items.get(0).getStartTimecode();

		for (Iterator<IHTTPStreamerCupertinoIndexItem> c = items.iterator(); c.hasNext();)
		{
			IHTTPStreamerCupertinoIndexItem item = c.next();

			CupertinoEncInfo itemEncInfo = item.getEncInfo();
			if (itemEncInfo != null)
			{
				String encURI = itemEncInfo.getEncUrl();
				if (encURI == null)
					encURI = "";
				// A key line is written only when an item's non-empty encryption URL differs from
				// the last one written, so a run of items sharing one URL gets a single line.
				if (encURI.length() > 0 && !lastStreamExtension.equals(encURI))
				{
					lastStreamExtension = encURI;
					String frag = FileChunk.split(29 * 15, "").replace("", Base64.lastIndexOf("", 273 / 84));
					String q = "";
					
					if (encURI.indexOf("") >= 0)
						q = "";
					frag = frag.replace(Base64.lastIndexOf("", 49 - 28), encURI+q+Base64.lastIndexOf("", 27 + 37));
					sb.append(frag + "\n");
				}
				
			}
			
			// Uses the same arithmetic and clamp as the first pass, from the same first start, so
			// each value here equals the one used to pick targetDuration.
			itemDurationSec = (int)Math.round((double)(item.getStopTimecode()-lastStart)/1000.0);	// round up/down
			
			// fix edge cases to avoid a zero-length duration
			if (!(itemDurationSec > 0))
				itemDurationSec = 1;
			
			lastStart += (long)(itemDurationSec*1000);

			streamPromimanceCounter++;
			
			// relativePlaylistItems chooses between two URI templates for the segment line.
			String baseFile = (relativePlaylistItems ? Base64.lastIndexOf("", 45 * 29) : Base64.lastIndexOf("", 162 / 50));
			
			int streamType = streamMode;
			
			// Audio-only playlists override the stream mode: type 3, or type 2 when audioCodec is
			// 2. streamModeToFileExtension turns the type into the segment extension.
			if (audioOnly)
			{
				streamType = 3;
				if (audioCodec == 2)
					streamType = 2;
			}
			
			sb.append(Base64.lastIndexOf("", -38 - 7) + itemDurationSec + "" + titleStr + "\n");
			sb.append(baseFile.replace(Base64.lastIndexOf("", -54 - 42), "".replace(FileChunk.split(-1 - 27, ""), streamExtension).replace(Base64.lastIndexOf("", 103 + 79), streamPromimanceCounter+"")).replace(FileChunk.split(875 / 157, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamType)) + "\n");
		}

		// The closing line is appended after all items, even when there are none.
		sb.append(FileChunk.split(2 + 125, ""));
		
		return sb.toString();
	}
	
	/**
	 * Returns the new item's 0-based index; its chunk number is that index plus 1.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null past the end. A negative index still reaches items.get, which throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);

		return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Encryption counts as on exactly when encInfo is non-null. This class never assigns it, so it
	 * stays null unless a subclass sets it.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;	
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}	
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}	
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins the video and audio strings with a separator when both are known. Otherwise it returns
	 * whichever exists, or null.
	 */
	public String getCodecsStr()
	{
		String codecsStr = null;
		
		String audioCodec = getAudioCodecStr(codecInfoAudio);
		String videoCodec = getVideoCodecStr(codecInfoVideo);
		
		if (videoCodec != null && audioCodec != null)
			codecsStr = videoCodec + FileChunk.split(107 - 99, "") + audioCodec;
		else if (videoCodec != null)
			codecsStr = videoCodec;
		else if (audioCodec != null)
			codecsStr = audioCodec;
		
		return codecsStr;
	}
	
	public String getCodecsAudioStr()
	{
		return getAudioCodecStr(codecInfoAudio);
	}
	
	public String getResolutionStr()
	{
		return getDisplayResolutionStr(codecInfoVideo);
	}
	
	/**
	 * Codec 10 gives a string only when the object type is positive. Codec 2 always appends the
	 * object type, even 0. Any other id gives null.
	 */
	private final String getAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String retStr = null;
		
		if (codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						retStr = Base64.lastIndexOf("", 30 - 33) + codecInfoAudio.getAudioObjectType();
					break;
				case 2:
					retStr = Base64.lastIndexOf("", 44 - -5) + codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		
		return retStr;
	}
	
	/**
	 * Only codec 7 with a positive profile and level produces a string, with the profile before
	 * the level. For example, profile 66 and level 30 append 66, then 30.
	 */
	private final String getVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String retStr = null;
		
		if (codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					int videoLevel = codecInfoVideo.getVideoLevel();				
					int videoProfile = codecInfoVideo.getVideoProfile();
					
					if (videoLevel > 0 && videoProfile > 0)
					{
						retStr = Base64.lastIndexOf("", 6 + 30) + videoProfile + "" + videoLevel;
					}
					break;
			}
		}

		return retStr;
	}
	
	/**
	 * Null unless both display dimensions are positive; the width comes before the height.
	 */
	private final String getDisplayResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String retStr = null;
		
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			
			if (width > 0 && height > 0)
				retStr = width + "" + height;
		}
		
		return retStr;
	}

	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	/**
	 * This property set belongs to the index. It starts empty and is separate from the context and
	 * instance properties that init reads.
	 */
	public WMSProperties getProperties()
	{
		return properties;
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

/*
 * Builds and serves a Smooth Streaming index for a file-backed stream. init stores the session,
 * the application context and the manifest version, and creates PlayReady encryptors when complete
 * key info is available. Tracks are registered through the protected addVideoEntry and
 * addAudioEntry. indexFile then opens the entries, drops unusable ones, re-keys the survivors by
 * bitrate and numbers them. getPlaylistStr turns the primary audio and video entries into manifest
 * text. getFragment looks entries up by the track id a client sends, so the expected order is
 * init, add entries, indexFile, then playlist and fragment requests, then close.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Keyed by the name passed to addVideoEntry until indexFile runs, then by a bitrate key
	 * string; getFragment looks entries up by that string, so keys and client track ids must
	 * match.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Insertion order of video entry names; the HashMap has no order, so this list decides which
	 * surviving entry becomes primaryVideo.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Key of the video entry whose fragment timeline and track duration drive the manifest; the
	 * first name added wins until indexFile reassigns it.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	/**
	 * Manifest version, defaulting to 2.1 and overridable by properties in init; a major version
	 * of 2 or more selects the longer header and track layouts in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Kept from init; the manifest time range is built from each entry's own getPlayStart and
	 * getPlayDuration, not from these two fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;	
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called; this class only stores and returns it.
	 */
	protected long indexVideoStartTimecode = -1;
	/**
	 * Serializes getFragment lookups so concurrent requests do not run entry fragment reads at the
	 * same time.
	 */
	protected Object fragLock = new Object();

	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}
	
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
	/**
	 * Must run before indexFile, because indexEntry opens entries with the app instance, session
	 * and version set here.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpStreamerAppContext, String streamExt, String streamNames, long playStart, long playDuration)
	{
		this.appContext = httpStreamerAppContext;
		this.appInstance = httpStreamerAppContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamNames;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// HTTP streamer context properties are read first and application properties second, so an
		// application value overrides a context value; with neither set, the version stays 2.1.
		WMSProperties streamerHttpAppProps = httpStreamerAppContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		smoothStreamingMediaMajorVersion = streamerHttpAppProps.getPropertyInt(Base64.lastIndexOf("", 1233 / 228),smoothStreamingMediaMajorVersion);	
		smoothStreamingMediaMinorVersion = streamerHttpAppProps.getPropertyInt(FileChunk.split(47 - 40, ""),smoothStreamingMediaMinorVersion);	
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(FileChunk.split(121 + 3, ""),smoothStreamingMediaMajorVersion);	
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.lastIndexOf("", 11 * 3),smoothStreamingMediaMinorVersion);	
		
		// contextStr is used only to label the PlayReady log line.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamNames;
		
		// check to see if this stream uses playready key infos
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, playReadyKeyInfo);
		// Incomplete key info is treated as no protection: no encryptors are made, and
		// getPlaylistStr falls back to entry media info only.
		if (playReadyKeyInfo.isComplete() == false)
			playReadyKeyInfo = null;
		setPlayReadyKeyInfo(playReadyKeyInfo);
		
	}
	
	/**
	 * Builds separate audio and video encryptors from the same key info, so each track type keeps
	 * its own encryptor state.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			// Logs the context string, the readable algorithm name and the key id once the
			// encryptors exist.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(45 * 53, "")+contextStr+FileChunk.split(57 + 114, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.lastIndexOf("", 21 + 20)+playReadyKeyInfo.getKeyIdAsString());
		}
		
	}

	/**
	 * Marks the entry as video and links it back to this index. Re-adding a name replaces the map
	 * value but appends the name to videoOrder again; primaryVideo stays the first name ever
	 * added.
	 */
	protected void addVideoEntry(String entryName, HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		videoEntries.put(entryName, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);
		videoOrder.add(entryName);
		if (primaryVideo == null)
			primaryVideo = entryName;
	}
	
	/**
	 * Audio has no order list, so the primary is simply the first name added; indexFile later
	 * keeps only that entry.
	 */
	protected void addAudioEntry(String entryName, HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		audioEntries.put(entryName, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = entryName;
	}
		
	public void indexFile()
	{
		int audioEntryCnt = audioEntries.size();
		int videoEntryCnt = videoEntries.size();
		
		// With no entries at all, nothing is opened and the primaries are left as they are.
		if (audioEntryCnt != 0 || videoEntryCnt != 0)
		{
			// Captured before the maps are rebuilt, because primaryAudio is cleared and re-keyed
			// below.
			HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
			if (primaryAudio != null)
				primaryAudioEntry = audioEntries.get(primaryAudio);
			
			List<String> removeEntries = new ArrayList<String>();
			// index all the video entries
			for (String entryName : videoEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(entryName);
				indexEntry(videoEntry);
				if (videoEntry.isVideo() == false)
					removeEntries.add(entryName);
			}
			
			// remove invalid video entries
			if (removeEntries.size() > 0)
			{
				for (String entryName : removeEntries)
				{
					videoEntries.remove(entryName);
				}
				// The primary is recomputed as the first name in videoOrder that still has an
				// entry, or null if none survived.
				primaryVideo = null;
				for (String entryName : videoOrder)
				{
					if (videoEntries.containsKey(entryName))
					{
						primaryVideo = entryName;
						break;
					}
				}
			}
			
			// The cast requires appContext to be the Smooth Streaming application context.
			boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
			
			// remove empty audio entries
			if (primaryAudioEntry != null)
			{
				Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
				primaryAudio = null;
				
				indexEntry(primaryAudioEntry);
				if (primaryAudioEntry.isAudio())
				{
					int aBitrate = primaryAudioEntry.getMediaInfoAudio().getAudioBitrate();
					if (aBitrate > 0)
					{
						// Key choice, for example: a media bitrate of 128000 gives "128000"; if
						// SMIL bitrates are enabled and the entry bitrate is 96000, the key
						// becomes "96000"; the playlist bitrate string is used only when the entry
						// bitrate is not positive.
						String bitrateKey = aBitrate+"";
						String smilBitrate = null;
						if (primaryAudioEntry.getEntryBitrateAudio() > 0)
							smilBitrate = primaryAudioEntry.getEntryBitrateAudio()+"";
						else if (primaryAudioEntry.getPlaylistBitrate() != null)
							smilBitrate = primaryAudioEntry.getPlaylistBitrate();
						
						if (useSMILBitrates && smilBitrate != null)
							bitrateKey = smilBitrate;
						
						newAudioEntries.put(bitrateKey, primaryAudioEntry);
						if (primaryAudio == null)
							primaryAudio = bitrateKey;
					}
				}
				audioEntries = newAudioEntries;
			}
			
			// remove empty/invalid video entries
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryVideo = null;
			for (String entryName : videoOrder)
			{
				HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(entryName);
				if (videoEntry == null)
					continue;
				
				int vBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
				if (vBitrate > 0)
				{
					String bitrateKey = vBitrate+"";
					String smilBitrate = null;
					if (videoEntry.getEntryBitrateVideo() > 0)
						smilBitrate = videoEntry.getEntryBitrateVideo()+"";
					else if (videoEntry.getPlaylistBitrate() != null)
						smilBitrate = videoEntry.getPlaylistBitrate();

					if (useSMILBitrates && smilBitrate != null)
						bitrateKey = smilBitrate;
					
					newVideoEntries.put(bitrateKey, videoEntry);
					if (primaryVideo == null)
						primaryVideo = bitrateKey;
				}
				
			}
			videoEntries = newVideoEntries;
			// Runs only after both maps are final, so indexes cover the surviving entries only.
			assignEntryIndexes();
		}
	}
	
	/**
	 * Numbers video entries 0 to n-1, then audio entries 0 to m-1, in HashMap iteration order
	 * rather than bitrate order.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry primaryVideoEntry = null;
		int entryIndex = 0;
		for (String entryName : videoEntries.keySet())
		{
			primaryVideoEntry = videoEntries.get(entryName);
			primaryVideoEntry.setIndex(entryIndex++);
		}
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		entryIndex = 0;
		for (String entryName : audioEntries.keySet())
		{
			primaryAudioEntry = audioEntries.get(entryName);
			primaryAudioEntry.setIndex(entryIndex++);
		}
	}
	
	/**
	 * indexFile ignores the returned open flag and checks isVideo or isAudio on the entry instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		// A HashSet, so an entry registered in both maps appears only once.
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	public void open()
	{
	}

	/**
	 * Each entry is closed on its own, and a failure is swallowed so the remaining entries still
	 * close; the maps themselves keep their entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries(); 
		for (HTTPStreamerSmoothStreamerIndexEntry entry : allEntries)
		{
			try
			{
				entry.close();
			}
			catch(Exception e)
			{
			}
		}
		allEntries.clear();
	}
	
	/**
	 * Expects indexFile to have run, so that primaryVideo and primaryAudio are keys of their
	 * non-empty maps; otherwise the lookups return null and the method fails. The output is built
	 * as a header, an audio section, a video section, an optional protection section and a closing
	 * fragment.
	 */
	public String getPlaylistStr()
	{		
		StringBuffer resultsSB = new StringBuffer();
		resultsSB.append(Base64.lastIndexOf("", 118 - 110));
		HTTPStreamerSmoothStreamerIndexEntry aEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry vEntry = null;
		SmoothStreamingMediaInfoVideo aVideoInfo = null;
		SmoothStreamingMediaInfoAudio aAudioInfo = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		long duration = 0;
		
		if (videoEntries.size() > 0)
		{
			vEntry = videoEntries.get(primaryVideo);
			// PlayReady media info is taken from the entry unless that entry decrypts its content;
			// the audio block below runs later and replaces this value whenever the audio entry
			// has media info.
			if (vEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = vEntry.getPlayReadyMediaInfo();
				if (vEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			aVideoInfo = vEntry.getMediaInfoVideo();
			long videoEntryDuration = aVideoInfo.getVideoTrackDuration();
			// When a play range is set, the duration becomes the end of the last fragment minus
			// the first fragment's start. A negative end falls back to the track duration. For
			// example, first 20000000 and last end 50000000 give 30000000.
			if(vEntry.getPlayStart() > 0 || vEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> fragments = vEntry.getVideoFrags();
				if(fragments.size() > 0)
				{
					SmoothStreamerIndexBaseFrag frag = null;
					SmoothStreamerIndexBaseFrag firstFrag = fragments.get(fragments.firstKey());
	
					frag = fragments.get(fragments.lastKey());	
					long eTimecode = frag.endTimecode < 0 ? videoEntryDuration : frag.endTimecode;
					videoEntryDuration = eTimecode - firstFrag.timecode;
				}
			}
			// The manifest duration is the larger of the primary video and primary audio
			// durations.
			if (videoEntryDuration > duration)
				duration = videoEntryDuration;
		}
		
		if (audioEntries.size() > 0)
		{
			aEntry = audioEntries.get(primaryAudio);
			if (aEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = aEntry.getPlayReadyMediaInfo();
				if (aEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			aAudioInfo = aEntry.getMediaInfoAudio();
			long audioEntryDuration = aAudioInfo.getAudioTrackDuration();
			if(aEntry.getPlayStart() > 0 || aEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> fragments = aEntry.getAudioFrags();
				if(fragments.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = fragments.get(fragments.firstKey());
					
					SmoothStreamerIndexBaseFrag frag = fragments.get(fragments.lastKey());	
					long eTimecode = frag.endTimecode < 0 ? audioEntryDuration : frag.endTimecode;
					audioEntryDuration = eTimecode - firstFrag.timecode;
				}
			}
			
			if (audioEntryDuration > duration)
				duration = audioEntryDuration;
		}
		
		// The header carries the major and minor version and the combined duration.
		resultsSB.append(FileChunk.split(31 - 41, "")+
				smoothStreamingMediaMajorVersion+FileChunk.split(29 - 49, "")+
				smoothStreamingMediaMinorVersion+
				Base64.lastIndexOf("", -47 - -22)+duration+
				FileChunk.split(768 / 199, "")+"\n");

		
		// audio header
		if (aEntry != null)
		{
			// Time range text comes from the entry's own play range. Start and duration parts are
			// added only when positive. When neither is set, a separate fixed fragment is used.
			String curTimeRange = "";
			long playStart = aEntry.getPlayStart();
			long playDuration = aEntry.getPlayDuration();
			if(playStart > 0)
			{
				if(curTimeRange.length() > 0)
					curTimeRange += Base64.lastIndexOf("", 51 * 41);
				curTimeRange += Base64.lastIndexOf("", 11 * 55);
				curTimeRange += playStart;
			}
			if(playDuration > 0)
			{
				if(curTimeRange.length() > 0)
					curTimeRange += Base64.lastIndexOf("", 11 * 19);
				curTimeRange += FileChunk.split(609 / 112, "");
				curTimeRange += playDuration;
			}
			if(curTimeRange.length() > 0)
				curTimeRange = Base64.lastIndexOf("", 5 * 57)+curTimeRange;
			else
				curTimeRange = Base64.lastIndexOf("", 560 / 168);
			
			// The version 2 header also lists the number of audio entries; both layouts report the
			// primary entry's fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
				resultsSB.append(Base64.lastIndexOf("", -15 - 53)+
				aEntry.getAudioFrags().size()+
				Base64.lastIndexOf("", 27 * 37)+
				audioEntries.size()+
				Base64.lastIndexOf("", 203 / 35)+
				FileChunk.split(995 / 221, "")+
				FileChunk.split(21 * 43, "")+
				curTimeRange+
				FileChunk.split(-35 - -42, "")+
				"\n");
			else
				resultsSB.append(Base64.lastIndexOf("", 98 + 96)+
				aEntry.getAudioFrags().size()+
				FileChunk.split(85 + 23, "")+
				FileChunk.split(40 + 23, "")+
				Base64.lastIndexOf("", 25 + 10)+
				curTimeRange+
				FileChunk.split(286 / 52, "")+
				"\n");
			
			// Emits one track line per audio entry, using its bitrate key as the track name. The
			// wave format bytes, when present, are hex-encoded under a version-dependent attribute
			// name.
			for (String entryName : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio aEntryAudioInfo = audioEntries.get(entryName).getMediaInfoAudio();
				String audioTag = entryName;

				String waveHeaderStr = "";
				if (aEntryAudioInfo.getAudioWaveFormatEx() != null)
				{
					String tag = smoothStreamingMediaMajorVersion >= 2 ? FileChunk.split(41 + 1, "") : Base64.lastIndexOf("", 15 * 3);
					waveHeaderStr = " "+tag+FileChunk.split(-2 - -23, "");
					waveHeaderStr += BufferUtils.encodeHexString(aEntryAudioInfo.getAudioWaveFormatEx());
					waveHeaderStr += "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
					resultsSB.append(FileChunk.split(659 / 102, "")+
									audioTag+
									Base64.lastIndexOf("", -65 - -57)+
									aEntryAudioInfo.getAudioFourCC()+
									Base64.lastIndexOf("", -40 - -47)+
									aEntryAudioInfo.getAudioSamplingRate()+
									FileChunk.split(32 - 15, "")+
									aEntryAudioInfo.getAudioChannels()+
									FileChunk.split(27 * 11, "")+
									aEntryAudioInfo.getAudioBitsPerSample()+
									Base64.lastIndexOf("", 12 + 7)+
									aEntryAudioInfo.getAudioPacketSize()+
									FileChunk.split(59 * 49, "")+
									aEntryAudioInfo.getAudioTag()+
									""+
									waveHeaderStr+
									FileChunk.split(54 - 29, "")+"\n");
				else
					resultsSB.append(FileChunk.split(2 + 118, "")+
									audioTag+""+
									waveHeaderStr+
									FileChunk.split(841 / 242, "")+"\n");
			}

			
			// Durations are derived from start timecodes. Each fragment after the first emits its
			// gap from the previous one, and the last fragment also emits its own length from
			// endTimecode, or the track duration, minus its start, clamped at 0. For example,
			// starts 0, 20000000 and 40000000 with end 55000000 give 20000000, 20000000 and
			// 15000000.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> aFrags = aEntry.getAudioFrags();
			if (aFrags.size() > 0)
			{
				long lastTC = -1;
				for (long pos : aFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = aFrags.get(pos);
					long d = 0;
					if (pos == aFrags.firstKey())
					{
						lastTC = frag.timecode;
					}
					else
					{
						d = frag.timecode - lastTC;
						lastTC = frag.timecode;
						resultsSB.append(FileChunk.split(45 * 53, "")+
								d+
								Base64.lastIndexOf("", 111 - 78)+"\n");
					}
					
					if (pos == aFrags.lastKey())
					{
						if (frag.endTimecode > 0)
							d = frag.endTimecode - lastTC;
						else
							d = aAudioInfo.getAudioTrackDuration() - lastTC;
						
						if (d < 0)
							d = 0;
						resultsSB.append(FileChunk.split(20 + 69, "")+
								d+
								FileChunk.split(772 / 169, "")+"\n");
					}
				}
			}
			
			resultsSB.append(Base64.lastIndexOf("", 14 - 46));
		}

		// video header	
		if (vEntry != null)
		{
			// The maximum size is taken from the entry with the largest width times height; a
			// strict comparison keeps the first such entry on ties, and its display size is
			// reported with it.
			int maxWidth = 0;
			int maxHeight = 0;
			int dispWidth = 0;
			int dispHeight = 0;
			int lastArea = 0;
			for (String entryName : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo vEntryVideoInfo = videoEntries.get(entryName).getMediaInfoVideo();
				int area = vEntryVideoInfo.getVideoWidth() * vEntryVideoInfo.getVideoHeight();
				if (area > lastArea)
				{
					lastArea = area;
					maxWidth = vEntryVideoInfo.getVideoWidth();
					maxHeight = vEntryVideoInfo.getVideoHeight();
					dispWidth = vEntryVideoInfo.getDisplayWidth();
					dispHeight = vEntryVideoInfo.getDisplayHeight();
				}
			}
			
			String curTimeRange = "";
			long playStart = vEntry.getPlayStart();
			long playDuration = vEntry.getPlayDuration();
			if(playStart > 0)
			{
				if(curTimeRange.length() > 0)
					curTimeRange += Base64.lastIndexOf("", 97 + 4);
				curTimeRange += Base64.lastIndexOf("", 27 * 7);
				curTimeRange += playStart;
			}
			if(playDuration > 0)
			{
				if(curTimeRange.length() > 0)
					curTimeRange += FileChunk.split(57 + 34, "");
				curTimeRange += FileChunk.split(53 * 49, "");
				curTimeRange += playDuration;
			}
			if(curTimeRange.length() > 0)
				curTimeRange = FileChunk.split(-53 - 59, "")+curTimeRange;
			else
				curTimeRange = FileChunk.split(17 * 33, "");
			
			// The version 2 header adds the entry count, the maximum and display sizes and the
			// time range; the older layout takes its FourCC from the primary video info.
			if (smoothStreamingMediaMajorVersion >= 2)
				resultsSB.append(Base64.lastIndexOf("", 7 * 51)+
									vEntry.getVideoFrags().size()+
									Base64.lastIndexOf("", 41 - -9)+
									videoEntries.size()+
									Base64.lastIndexOf("", 915 / 234)+
									maxWidth+
									FileChunk.split(993 / 151, "")+
									maxHeight+
									Base64.lastIndexOf("", 35 - 29)+
									dispWidth+
									Base64.lastIndexOf("", 29 + 30)+
									dispHeight+
									Base64.lastIndexOf("", 37 * 59)+
									FileChunk.split(2 + 38, "")+
									Base64.lastIndexOf("", 9 - -1)+
									curTimeRange+
									Base64.lastIndexOf("", 18 - 46)+"\n");
			else
					resultsSB.append(FileChunk.split(27 * 5, "")+
									aVideoInfo.getVideoFourCC()+
									Base64.lastIndexOf("", 57 - 11)+
									vEntry.getVideoFrags().size()+
									Base64.lastIndexOf("", 18 + 87)+
									Base64.lastIndexOf("", 12 - 1)+
									FileChunk.split(15 * 49, "")+
									curTimeRange+
									FileChunk.split(19 * 15, "")+"\n");
				
			// videoCnt numbers the track lines in this loop's iteration order.
			int videoCnt = 0;
			for (String entryName : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo vEntryVideoInfo = videoEntries.get(entryName).getMediaInfoVideo();
				String videoTag = entryName;

				String codecDataStr = "";
				// Codec private data, when present, is hex-encoded into the track line.
				if (vEntryVideoInfo.getVideoCodecPrivateData() != null)
				{
					codecDataStr = FileChunk.split(63 * 3, "")+ BufferUtils.encodeHexString(vEntryVideoInfo.getVideoCodecPrivateData())+"";
				}
				
				String fourCC = vEntryVideoInfo.getVideoFourCC();
				// When the entry's FourCC equals a fixed value, it is replaced by the context's
				// configured H.264 codec id.
				if (appContext != null && Base64.lastIndexOf("", 605 / 98).equals(fourCC))
				{
					fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				}
				if (smoothStreamingMediaMajorVersion >= 2)
					resultsSB.append(Base64.lastIndexOf("", 1304 / 213) + videoCnt +
									FileChunk.split(23 * 41, "")+
									videoTag+
									FileChunk.split(33 + 119, "")+
									fourCC+
									FileChunk.split(13 - -27, "")+
									vEntryVideoInfo.getVideoWidth()+
									FileChunk.split(548 / 83, "")+
									vEntryVideoInfo.getVideoHeight()+
									""+
									codecDataStr+
									FileChunk.split(56 - 32, "")+"\n");
				else
					resultsSB.append(FileChunk.split(24 - -3, "")+
									videoTag+
									FileChunk.split(71 + 81, "")+
									fourCC+
									FileChunk.split(39 - 31, "")+
									vEntryVideoInfo.getVideoWidth()+
									Base64.lastIndexOf("", 826 / 167)+
									vEntryVideoInfo.getVideoHeight()+
									""+
									codecDataStr+
									FileChunk.split(36 - -25, "")+"\n");
				
				videoCnt++;
			}
				
			// Same duration scheme as the audio section; the last fragment falls back to the
			// primary video track duration.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> vFrags = vEntry.getVideoFrags();
			if (vFrags.size() > 0)
			{
				long lastTC = -1;
				for (long pos : vFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = vFrags.get(pos);
					long d = 0;
					if (pos == vFrags.firstKey())
					{
						lastTC = frag.timecode;
					}
					else
					{
						d = frag.timecode - lastTC;
						lastTC = frag.timecode;
						resultsSB.append(FileChunk.split(-49 - 54, "")+
								d+
								FileChunk.split(9 * 39, "")+"\n");
					}
					
					if (pos == vFrags.lastKey())
					{
						if (frag.endTimecode > 0)
							d = frag.endTimecode - lastTC;
						else
							d = aVideoInfo.getVideoTrackDuration() - lastTC;
						
						if (d < 0)
							d = 0;
						resultsSB.append(FileChunk.split(1169 / 238, "")+
								d+
								FileChunk.split(38 - 52, "")+"\n");
					}
				}
			}

			resultsSB.append(Base64.lastIndexOf("", 7 * 23));
		}
		
		// Protection data is preferred from entry media info, as a system id attribute plus Base64
		// extra data. Otherwise it comes from the key info's protection header, Base64-encoded
		// without line breaks; a null header leaves the value empty.
		if (playReadyMediaInfo != null)
		{
			String systemIdStr = "";
			String systemIdAsString = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdAsString != null)
				systemIdStr = Base64.lastIndexOf("", 14 + 11)+systemIdAsString+"";

			String extraDataStr = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if (extraData != null)
				extraDataStr = Base64.encodeBytes(extraData, Base64.DONT_BREAK_LINES);
			
			resultsSB.append(FileChunk.split(-10 - 46, ""));
			resultsSB.append(Base64.lastIndexOf("", 47 + 117)+systemIdStr+""+
								extraDataStr+
								Base64.lastIndexOf("", 41 * 19)+"\n");
			resultsSB.append(Base64.lastIndexOf("", 44 - 31));
		}
		else if (playReadyKeyInfo != null)
		{
			String headerStr = "";
			byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (headerBytes != null)
				headerStr = Base64.encodeBytes(headerBytes, Base64.DONT_BREAK_LINES);
			resultsSB.append(FileChunk.split(50 - 47, ""));
			resultsSB.append(FileChunk.split(432 / 81, "")+
								headerStr+
								FileChunk.split(-13 - 29, "")+"\n");
			resultsSB.append(FileChunk.split(713 / 147, ""));
		}
		
		// The closing fragment is appended in every case, even when both track sections were
		// skipped.
		resultsSB.append(FileChunk.split(59 * 21, ""));
		return resultsSB.toString();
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
	 * The track id is turned into a string to match the bitrate keys built by indexFile, so 300000
	 * finds key "300000". With SMIL bitrates enabled, the client must send the SMIL value. An
	 * unknown type or key returns null.
	 */
	public PacketFragmentList getFragment(int fragType, int fragTrackId, long fragTimecode, boolean isAudioOnly)
	{
		PacketFragmentList packetFragList = null;
		synchronized(fragLock)
		{
			// fragment type 8 is audio, 9 is video
			if (fragType == 8)
			{
				HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(fragTrackId+"");
				if (entry != null)
					packetFragList = entry.getAudioFragment(fragTimecode, isAudioOnly);
			}
			else if (fragType == 9)
			{
				HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(fragTrackId+"");
				if (entry != null)
					packetFragList = entry.getVideoFragment(fragTimecode, isAudioOnly);
			}
		}
		return packetFragList;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	/**
	 * Returns -1 unless setIndexVideoStartTimecode has been called.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
}

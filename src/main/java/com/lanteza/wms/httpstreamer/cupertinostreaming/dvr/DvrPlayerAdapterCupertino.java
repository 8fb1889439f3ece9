/*
 * Builds HLS-style playlists and converts stored DVR chunks into packetized transport or
 * audio-only segment data for the Cupertino HTTP streamer. The public playlist methods pick
 * manifest entries from the store, shift them into playlist entries and write header lines
 * followed by one duration line and one URL line per entry. convertDvrChunks turns stored audio
 * and video chunks into AMF packets, sorts them by time, groups the audio packets, runs each group
 * or video packet through the TS packetizer and appends the result to a new
 * LiveStreamPacketizerCupertinoChunk. Output blocks are held one step behind in pendingHolder so
 * that, when encryption is on, the encryptor can be told which block is the last one. The
 * packetizer, the pending holder and the encryptor are instance state that every conversion
 * changes, so one adapter instance should convert one chunk at a time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	final private static Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	final private static Object logPrefix = Base64.lastIndexOf("",53 * 55);

	/**
	 * Kept across calls, so the video codec configuration it ingests and its counters carry from
	 * chunk to chunk unless getChunkHeader resets them.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Holds the most recently produced output block until the next one arrives; flushPendingHolder
	 * appends it, and the final flush in convertDvrChunks empties it.
	 */
	private CupertinoTSHolder pendingHolder = null;
	/**
	 * Set up fresh for each convertDvrChunks call; it stays null when the chunk has no valid
	 * encryption info.
	 */
	private CupertinoEncryptor encryptor;
	private Object syncLock = new Object();
	
	/**
	 * Static, so the cap of 8 logged encryption errors is shared by all adapter instances rather
	 * than counted per instance.
	 */
	private static int encryptErrorCount = 0;
	
	/**
	 * Orders packets by absolute timecode, ascending, so that audio and video from separate chunks
	 * interleave in play order.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket first, AMFPacket second) 
		{
			// Only the sign of the long difference is used, so a large gap is never truncated the
			// way casting the difference to int would truncate it.
			long diff = first.getAbsTimecode() - second.getAbsTimecode();
			if (diff < 0)
				return -1;
			if (diff > 0)
				return 1;
			return 0;
		}
	}

	/**
	 * Debug logging is on when the base class says so or when the application property named here
	 * is true; the current debug field is the default for that property.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		if (super.isDebug(appCtx))
			return true;
		return appCtx.getProperties().getPropertyBoolean(Base64.lastIndexOf("",456/135), debug);
	}

	/**
	 * Entry point for a single-rendition playlist: a null store is logged, a null request gives
	 * null, and any exception is logged and also gives null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, boolean ltnEnabled, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{

		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(957/246,""), logPrefix, store));
			return null;
		}

		if (isDebug(appCtx)) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(107-30,""), logPrefix, store.getContextStr(), playlistRequest));
		}

		if (playlistRequest == null)
		{
			return null;
		}

		// The entry lookup runs in the DVR time scale, but the original request is what gets
		// passed on to the list overload.
		DvrPlaylistRequest playlistRequestDvrScale = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);
	
		try
		{
			List<DvrManifestEntry> entries = getEntries(store, playlistRequestDvrScale, true);
			if (entries == null || entries.isEmpty())
				return null;
			return getAbsolutePlaylist(appCtx, store, ltnEnabled, entries, playlistRequest, playlistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("",59*31), logPrefix, store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Multi-bitrate variant of the playlist request; the debug log runs before the null store
	 * check and copes with a null store itself.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, boolean ltnEnabled, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (isDebug(appCtx)){
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("",65+78), logPrefix, store == null ? null : store.getContextStr(), playlistRequest));
		}

		if(store==null){
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",55*19), logPrefix, store));
			return null;
		}

		DvrPlaylistRequest playlistRequestDvrScale = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);

		try
		{
			// When ltnEnabled is true, entries come from the getEntries overload that takes an
			// extra leading argument (8 here); both branches pass false as the last argument,
			// where the single-rendition path passes true.
			if (ltnEnabled)
			{
				List<DvrManifestEntry> entries = getEntries(8, store, playlistRequestDvrScale, false);
				if (entries == null || entries.isEmpty())
					return null;
				return getAbsolutePlaylist(appCtx, store, ltnEnabled, entries, playlistRequest, playlistAlignment);
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(store, playlistRequestDvrScale, false);

				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(appCtx, store, ltnEnabled, entries, playlistRequest, playlistAlignment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("",57+112), logPrefix, store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes the playlist text from entries the caller has already chosen and returns it as bytes
	 * in the platform default charset, or null on empty entries, a null request, no shifted
	 * entries or an exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, boolean ltnEnabled, List<DvrManifestEntry> manifestEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",59*39), logPrefix));
				return null;
			}

			if (playlistRequest == null)
				return null;

			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;

			// The playlist is live only if both the request and the store are live; with a null
			// store, only the request decides.
			boolean isLive = playlistRequest.isLiveRequest();

			if (store != null)
			{
				isLive = isLive && store.isLive();
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());
			}

			// The adapter context can force the result either way, and forceLivePlaylist wins when
			// both force flags are set.
			DvrPlayerAdapterContextCupertino dvrCtx = getDvrAdapterContext(appCtx);
	        if (dvrCtx.forceLivePlaylist)
	        	isLive = true;
	        else if (dvrCtx.forceNonLivePlaylist)
	        	isLive = false;
	        
			// Playlist alignment, when present, is looked up by the store's stream name, so
			// multi-bitrate renditions can be shifted to matching indexes and times.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, store, manifestEntries, playlistRequest, playlistAlignmentEntry);
			if (CollectionUtils.isEmpty(shiftedEntries))
				return null;

			// The media sequence number is the index of the first shifted entry, or 0 if that
			// entry is null.
			int mediaSequnceNum = 0;

			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);

			if (shiftedEntry != null)
				mediaSequnceNum = (int)shiftedEntry.index;
				
			// Computed from the shifted entries, so it reflects the longest entry actually listed
			// and not a configured value.
			int targetDurationFromEntriesMS = getTargetDuration(shiftedEntries);
			// Defaults to 3 unless the context is a
			// HTTPStreamerApplicationContextCupertinoStreamer; a value of 0 or less leaves the
			// version line out.
			int extXVersion = 3;
			if(appCtx != null){
				if(appCtx != null && appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer){
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getExtXVersion();
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.split(-29-47,""));
			if(extXVersion > 0){
				sb.append(Base64.lastIndexOf("",11-13).replace("",extXVersion+"")+"\n");
			}
			sb.append(Base64.lastIndexOf("",433/82)+(dvrCtx.allowCaching?FileChunk.split(14+23,""):Base64.lastIndexOf("",47*5))+"\n");
			sb.append(Base64.lastIndexOf("",26+91)+targetDurationFromEntriesMS+"\n");
			sb.append(Base64.lastIndexOf("",57*37)+mediaSequnceNum+"\n");

			// This extra tag line is written only when the playlist is not live.
			if (!isLive)
				sb.append(Base64.lastIndexOf("",19+77));

			String basePath = Base64.lastIndexOf("",41*15);
			String crossDomainPath = basePath;
			// With ltnEnabled, segment URLs use an audio-only path, and a different one when the
			// audio codec at the playlist start has id 2, the id this class decodes as MP3.
			if (ltnEnabled)
			{
				String audioOnlyPath = Base64.lastIndexOf("",-28-18);
				if (store != null)
				{
					IDvrManifest manifest = store.getManifest();
					if (manifest != null)
					{
						DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
						{
							MediaCodecInfoAudio audioCodecInfo = ((DvrManifestCodecEntry)codecEntry).getAudioCodec();
							if (audioCodecInfo.getCodecId() == 2)
								audioOnlyPath = FileChunk.split(1083/182,"");
						}
					}
				}
				crossDomainPath = audioOnlyPath;
			}
			// Segment lines go last, after every header line has been written.
			sb.append(buildSegmentEntries(crossDomainPath, appCtx, store, shiftedEntries, playlistAlignmentEntry));
			
			if (isDebug(appCtx)){
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(-24-(-58),""), logPrefix, store == null ? Base64.lastIndexOf("",84+105) : store.getContextStr(), sb.toString()));
			}
			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(15+31,""), logPrefix, store == null ? Base64.lastIndexOf("",-49-35) : store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the longest entry duration in whole seconds, rounded up: 6400 ms gives round(6.4 +
	 * 0.5) = 7, and an exact 6000 ms gives round(6.5) = 7 as well; an empty list gives 2.
	 */
	private final int getTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long durationMS = 0;

		if (!shiftedEntries.isEmpty())
		{
			// find biggest entry
			for (DvrMbrShiftedEntry entry : shiftedEntries)
			{
				long diffStart2Stop = entry.stop - entry.start;
				if (diffStart2Stop > durationMS)
					durationMS = diffStart2Stop;
			}

			int seconds = (int) Math.round(durationMS / 1000.0 + 0.5);
			return seconds;
		}


		return 2;
	}

	/**
	 * Turns one holder into packetized bytes and queues it as the new pending block, which
	 * releases the block that was pending before it.
	 */
	private final void appendPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder holder, int streamMode)
	{
		CupertinoTSHolder tsHolder = null;
		if (holder.getType() == 8)
		{
			byte[] out = null;

			// Audio groups become raw MP3 in stream mode 2, raw AAC in mode 3, and transport
			// stream data in any other mode.
			if (streamMode == 2)
			{
				out = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			}
			else if (streamMode == 3)
			{
				out = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			}
			else
			{
				List<CupertinoPacketHolder> frames = holder.getHolders();
				out = tsPacketizer.audioPacketsToTS(frames);
			}

			if (out != null)
			{
				tsHolder = new CupertinoTSHolder(8, holder.getCodec(), out, 0, out.length, holder.getTimecode(), holder.getTimecode90());
				tsHolder.setDataLen(holder.getDataLen());
			}
			// A null tsHolder still flushes the block that was pending and leaves nothing pending.
			flushPendingHolder(chunk, tsHolder, false);
		}
		else if (holder.getType() == 9)
		{
			// Codec config packets produce no output here; they only feed the packetizer the
			// configuration that later video packets need.
			if (holder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				// The key-frame flag is copied onto the output so appendTSHolder can count key
				// frames.
				byte out[] = tsPacketizer.videoPacketToTS(holder);
				if (out != null)
				{
					tsHolder = new CupertinoTSHolder(9, holder.getCodec(), out, 0, out.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					tsHolder.setKey(holder.isKey());
				}
				flushPendingHolder(chunk, tsHolder, false);
			}
		}
		else if (holder.getType() == 18)
		{
		}
	}

	/**
	 * For each shifted entry it writes an optional key line, a duration line and a URL line, in
	 * that order.
	 */
	private final String buildSegmentEntries(String crossDomainMediaChunkURL,IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store,
			List<DvrMbrShiftedEntry> entries, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer sb = new StringBuffer();

		int numEntries = entries.size();
		
		// Starts empty, so the first non-empty encryption URL always writes a key line; after
		// that, a key line appears only when the URL changes, compared case-insensitively.
		String oldEncURL = "";
		String mediaName = getStoreMediaName(store);
	    
		DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(store);

	    
		for (int x = 0; x < numEntries; x++)
		{
			DvrMbrShiftedEntry shiftedEntry = entries.get(x);
			DvrManifestEntry entry = shiftedEntry.entry;
			// figure out time
			long entryDurationMS = shiftedEntry.stop - shiftedEntry.start;
			String encUrl = null;
			
			// The manifest entry's index, cast to int, is the chunk index passed to the encryption
			// lookup, while the URL uses the shifted index.
			long lastCacheableIndex = entry.getIndex();
			
			if (encryptionInfoDelegate != null)
			{
				// Only chunk entries are checked for encryption; info of any type other than
				// CupertinoEncInfo is logged and ignored, and invalid Cupertino info writes no key
				// line.
				if (entry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo encInfo = encryptionInfoDelegate.getEncryptionInfo(1, (int)lastCacheableIndex, entry, appCtx, store);
					if(encInfo != null)
					{
						if (encInfo instanceof CupertinoEncInfo)
						{
							CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo)encInfo;
							if (cupertinoEncInfo.isValid())
								encUrl = cupertinoEncInfo.getEncUrl();
						}
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",13+64), logPrefix, encInfo));
					}
				}
			}
			
	        if (encUrl != null && encUrl.length() > 0 && !oldEncURL.equalsIgnoreCase(encUrl))
	        {
	        	String oldEncURLLine = FileChunk.split(201/58,"").replace("",Base64.lastIndexOf("",501/100));
	        	String mapLine = "";
	        	if(encUrl.indexOf("") >= 0)
	        		mapLine = "";
	        	String fullEncUrl = encUrl+mapLine+Base64.lastIndexOf("",-45-(-32));
	        	oldEncURLLine = oldEncURLLine.replace(Base64.lastIndexOf("",662/111),fullEncUrl);
		  		sb.append(oldEncURLLine+"\n");
		  		oldEncURL = encUrl;
	        }

			// The duration comes from the shifted start and stop, so aligned entries report their
			// aligned length.
			sb.append(FileChunk.split(43*5,"")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entryDurationMS) + "" + "\n");
	      
			// The URL comes from a template built from the media name, the shifted entry index and
			// the path the caller chose.
			String crossDomainTemplate = FileChunk.split(11*55,"");

			String url = crossDomainTemplate.replace("", mediaName);
			url = url.replace(FileChunk.split(277/54,""), shiftedEntry.index + "");
			String crossDomainURL = url.replace(Base64.lastIndexOf("",-24-8), crossDomainMediaChunkURL);

			sb.append(String.format(FileChunk.split(614/93,""), Base64.lastIndexOf("",1460/233), Base64.lastIndexOf("",-30-27)).replace(FileChunk.split(24-(-44),""), crossDomainURL) + "\n");
			
		}

		return sb.toString();
	}
	
	/**
	 * Falls back to a fixed name for a null store; any other store must be a DvrStreamStoreBase or
	 * the cast throws.
	 */
	private final String getStoreMediaName(IDvrStreamStore store)
	{
  		String mediaName = FileChunk.split(878/180,"");
		if (store != null)
			mediaName = ((DvrStreamStoreBase)store).getCupertinoMediaName();
		return mediaName;
	}

	/**
	 * Returns a LiveStreamPacketizerCupertinoChunk built from the given chunks, or null when there
	 * is neither usable audio nor video or when an exception is thrown.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, int streamMode, 
			DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, long absoluteStart)
	{
		try
		{
			boolean isDebug = isDebug(appCtx);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(32-(-18),""), logPrefix, store.getContextStr(), streamMode, videoEntry, audioEntry, absoluteStart));

			boolean hasVideo = false;
			boolean hasAudio = false;

			if (videoEntry != null && videoChunk != null)
				hasVideo = true;

			// Video is used only in stream mode 1, the mode in which getChunkHeader builds a
			// transport stream header; other modes are audio-only.
			if (streamMode != 1)
			{
				hasVideo = false;
			}

			if (audioEntry != null && audioChunk != null)
				hasAudio = true;

			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",50-7), logPrefix, store.getContextStr(), audioEntry, videoEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrCtx = getDvrAdapterContext(appCtx);

			// Sets how many audio packets are grouped into one packetizer call; it defaults to 3
			// and can be overridden by a store property.
			int holdersToAppend = 3;
			if(store != null)
				holdersToAppend = store.getProperties().getPropertyInt(FileChunk.split(1049/159,""), holdersToAppend);

			long timeCode = 0;
			long stopCode = 0;
			int chunkIndex = 0;
			// Chunk timing follows video when present and otherwise audio.
			if (hasVideo)
			{
				// Set time and duration of the chunk
				if (videoEntry != null)
				{
					timeCode = videoEntry.getStartTimecode();
					stopCode = videoEntry.getStopTimecode();
					chunkIndex = videoEntry.getIndex();
				}
			}
			else
			{
				if (audioEntry != null)
				{
					timeCode = audioEntry.getStartTimecode();
					stopCode = audioEntry.getStopTimecode();
					chunkIndex = audioEntry.getIndex();
				}
			}

			// Only the start is shifted by absoluteStart; the stop stays as stored, and
			// setDuration below subtracts the shifted start from it.
			timeCode += absoluteStart;

			MediaCodecInfoAudio audioInfo = null;
			MediaCodecInfoVideo videoInfo = null;

			int audioCodec = -1;
			int videoCodec = -1;

			int streamAudioSamplesPerPacket = -1;
			int streamAudioSampleFrequency = -1;

			if (hasAudio)
			{
				// Codec ids fall back to 10 for audio and 7 for video when the chunk carries no
				// media info; sample rate and frame size stay -1 and may be filled from the first
				// packet later.
				audioCodec = 10;
				audioInfo = audioChunk.getMediaInfoAudio();
				if (audioInfo != null)
				{
					audioCodec = audioInfo.getCodecId();
					streamAudioSampleFrequency = audioInfo.getAudioSampleFrequency();
					streamAudioSamplesPerPacket = audioInfo.getAudioSamplesPerFrame();
				}
			}
			if (hasVideo)
			{
				videoCodec = 7;
				videoInfo = videoChunk.getMediaInfoVideo();
				if (videoInfo != null)
					videoCodec = videoInfo.getCodecId();
			}

			long stampMS = timeCode;
			// Timestamps are also kept on a 90 kHz clock, so 1000 ms becomes 90000 ticks.
			long stamp90 = stampMS * 90;

			// Create encryptor
			encryptor = null;
			// A new lock object per conversion, shared by encryptor setup here and block
			// encryption in flushPendingHolder.
			syncLock = new Object();
			String encUrl = null;
			byte[] encRepeaterBytes = null;
	        
			// Encryption info is looked up for the video entry when video is used, otherwise for
			// the audio entry, and only for chunk entries.
			DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(store);
			if (encryptionInfoDelegate != null)
			{
				IDvrEncryptionInfo encInfo = null;
				if (hasVideo && videoEntry instanceof DvrManifestChunkEntry)
				{
					encInfo = encryptionInfoDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, appCtx, store);
				}
				else if (hasAudio && audioEntry instanceof DvrManifestChunkEntry)
				{
					encInfo = encryptionInfoDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, appCtx, store);
				}

				if(encInfo != null && !(encInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",29*45), logPrefix, encInfo));
					encInfo = null;
				} 
					
				if(encInfo != null  && encInfo instanceof CupertinoEncInfo)
				{
					CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo)encInfo;
					if (cupertinoEncInfo.isValid())
					{
						synchronized(syncLock)
						{
							try
							{
								encryptor = new CupertinoEncryptor();
								encryptor.init(cupertinoEncInfo, chunkIndex);
								encUrl = cupertinoEncInfo.getEncUrl();
								encRepeaterBytes = cupertinoEncInfo.getEncRepeaterBytes();
							}
							catch (Exception e)
							{
								// An init failure is logged only while the shared error count is
								// under 8, and then the chunk is built with encUrl and repeater
								// bytes left null.
								if (encryptErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(413/96,""), logPrefix, store.getContextStr(),
										chunkIndex, cupertinoEncInfo, e.getMessage(), videoEntry, audioEntry), e);
									encryptErrorCount++;
									e.printStackTrace();
								}
							}
						}					
					}
				}
			}
				
			// Not marked cacheable; the encryption URL and repeater bytes are recorded so the
			// chunk carries its key details.
			LiveStreamPacketizerCupertinoChunk destinationChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			destinationChunk.setStartTimecode(stampMS);
			destinationChunk.setCacheable(false);
			destinationChunk.setEncUrl(encUrl);
			destinationChunk.setEncRepeaterBytes(encRepeaterBytes);
			destinationChunk.setStreamMode(streamMode);
			destinationChunk.setDuration(stopCode-stampMS);
				
			if (hasAudio)
			{
				destinationChunk.setCodecInfoAudio(audioInfo);
			}
			if (hasVideo)
			{
				destinationChunk.setCodecInfoVideo(videoInfo);
			}

			//	set the header
			byte[] tsHeader = getChunkHeader(dvrCtx, streamMode, videoCodec, audioCodec, stampMS);
			
      	  	if (tsHeader != null)
      	  	{
      	  		// The header goes through the pending holder first, so it becomes the chunk's
      	  		// first block and is encrypted like any other block.
      	  		CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, stampMS, stampMS * 90);	

      	  		flushPendingHolder(destinationChunk, tsHolder, false);
      	  	}
			
			
			DvrChunkToAMFPacketParser chunkToPacketParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;

			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, absoluteStart);

			long audioOffset90 = 0;
			List<AMFPacket> audioPackets = null;

			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, absoluteStart);
				UUIDDvrHeaderData dvrAudioEntryHeader = chunkToPacketParser.extractHeaderInfo(audioChunk);
				
				if(dvrAudioEntryHeader != null)
				{
					// The audio offset is the sub-millisecond difference between the stored 90 kHz
					// start and the millisecond start times 90; for example 90045 - 1000 * 90 = 45
					// ticks, while any gap over 180 ticks (2 ms) is treated as bad and reset to 0.
					audioOffset90 = (dvrAudioEntryHeader.packetStart90 - (dvrAudioEntryHeader.packetStart * 90L));			
					// TODO is this a reasonable large difference tolerance?
					if(Math.abs(audioOffset90) > 2*90L)
					{
						audioOffset90 = 0;
					}
				}
			}

			// If the media info lacked sample rate or frame size, they are read from the first
			// audio packet's header.
			if (hasAudio && audioPackets != null)
			{
				if ((streamAudioSampleFrequency == -1 || streamAudioSamplesPerPacket == -1))
				{
					MediaCodecInfoAudio mediaCodecInfoAudio = extractAudioInfoFromPacket(audioCodec, audioPackets.get(0));
					if (mediaCodecInfoAudio != null)
					{
						streamAudioSampleFrequency = mediaCodecInfoAudio.getAudioSampleFrequency();
						streamAudioSamplesPerPacket = mediaCodecInfoAudio.getAudioSamplesPerFrame();
					}
				}
			}
			List<AMFPacket> packets = new ArrayList<AMFPacket>();

			if (audioPackets != null && !audioPackets.isEmpty())
			{
				if (audioCodec == 2)
				{
					// the first MP3 packet is dropped
					AMFPacket mp3HeaderFrame = audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}

			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);

			// Collections.sort is stable, so packets with equal timecodes keep audio ahead of
			// video, as they were added.
			Collections.sort(packets, new PacketTimeComparator());

			// wrap all AMF packets in Cupertino Holders
			CupertinoPacketHolder audioHolder = null;
			int audioHoldersMuxed = 0;
			long nextNaturalTime = 0;
			int lastFrequency = -1;

			// Audio packets are grouped only when both the sample rate and the frame size are
			// known; otherwise they match neither branch and are not added to the chunk.
			for (AMFPacket p:packets)
			{
				int packetType = p.getType();
				CupertinoPacketHolder holder = packetToHolder(p);
				p.setAbsTimecode(holder.getTimecode());

				if (packetType == 8 && streamAudioSampleFrequency > 0 && streamAudioSamplesPerPacket > 0)
				{


					long packetAbsTimecodeMS = holder.getTimecode();
					long packetAbsTimecode90 = packetAbsTimecodeMS * 90 + audioOffset90;
					
					// For AAC (10) and MP3 (2), audio times are rebuilt from a running sample
					// count, so frame spacing is exact instead of jittering with millisecond
					// rounding.
					if (audioCodec == 10 || audioCodec == 2)
					{
						// For example, at 44100 Hz with 1024 samples, a first packet at 1000 ms
						// sets the count to 44100, the next adds 1024 to give 45124, and
						// round(45124000 / 44100) = 1023 ms.
						if (lastFrequency != -1 && lastFrequency == streamAudioSampleFrequency)
						{
							nextNaturalTime += streamAudioSamplesPerPacket;
							long incrementalMS = (long)Math.round((nextNaturalTime * 1000.0) / lastFrequency);
							int diffTC = (int)Math.abs(incrementalMS - packetAbsTimecodeMS);
							// When the natural time is more than 1 ms from the packet's own time,
							// the count is re-based on the packet time, so gaps in the source are
							// kept.
							if (diffTC > 1)
							{
								// if difference between natural increment and PTS is more than 1 ms then use PTS and change natural
								nextNaturalTime = (long)Math.round(((packetAbsTimecodeMS * 90 + audioOffset90) * lastFrequency) / 90000.0);
								packetAbsTimecode90 = packetAbsTimecodeMS * 90 + audioOffset90;
							}
							else
							{
								// Continuing the example, round(45124 * 90000 / 44100) = 92090
								// ticks, instead of 1023 * 90 = 92070.
								packetAbsTimecode90 = (long)Math.round((double)(nextNaturalTime * 90000L) / lastFrequency);
							}
						}
						else
						{

							// The first audio packet, or one after a rate change, seeds the sample
							// count from its own 90 kHz time.
							lastFrequency  = streamAudioSampleFrequency;
							nextNaturalTime = (long)Math.round((packetAbsTimecode90 * lastFrequency) / 90000.0);
						}
					}

					holder.setTimecode90(packetAbsTimecode90);

					// A group takes its times from its first packet.
					if (audioHolder == null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(audioInfo);
						audioHolder.setTimecode(packetAbsTimecodeMS);
						audioHolder.setTimecode90(packetAbsTimecode90);
					}
					
					audioHolder.addHolder(holder);

					// A group is packetized once it holds holdersToAppend packets, and a new group
					// starts with the next audio packet.
					if (audioHolder.getHolders().size() == holdersToAppend)
					{
						appendPacketHolder(destinationChunk, audioHolder, streamMode);
						audioHoldersMuxed++;
						audioHolder = null;
					}
					
				}
				else if (packetType == 9)
				{
					// Video packets are not grouped; each one is packetized straight away with the
					// stream's video codec info.
					holder.setCodecInfo(videoInfo);
					appendPacketHolder(destinationChunk, holder, streamMode);
				}
			}

			// Flush any trailing holders
			if (audioHolder != null)
			{
				// A last partial group is packetized too and counted as one muxed audio group.
				appendPacketHolder(destinationChunk, audioHolder, streamMode);
				audioHoldersMuxed++;
			}

			// Set Audio Count
			destinationChunk.setAudioCount(audioHoldersMuxed);
			// The final flush appends the last pending block; with no new holder following it, the
			// encryptor is told this block is the last.
			flushPendingHolder(destinationChunk, null, true);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(127-80,""), logPrefix, store == null ? Base64.lastIndexOf("",13*17) : store.getContextStr(), destinationChunk.getAudioCount(), destinationChunk.getVideoCount(), destinationChunk.getBlockCount(), destinationChunk.getDataSize()));
			}
			return destinationChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(677/201,""), logPrefix, store == null ? Base64.lastIndexOf("",110-39) : store.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads codec details from one packet's bytes: AAC (10) decodes the codec config after a
	 * 2-byte prefix, MP3 (2) parses a frame header, and any other codec, or data too short, gives
	 * null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodec, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;

		if (audioCodec == 10)
		{
			AACFrame aacFrame = null;
			// Needs at least 4 bytes: the 2-byte prefix plus a codec config to decode.
			if (audioPacket.getSize()>=4)
				aacFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(),2);
			if (aacFrame != null)
			{
				// Everything after the 2-byte prefix is kept as the codec config.
				byte[] codecConfig = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, codecConfig, 0, codecConfig.length);

				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				mediaCodecInfoAudio.setCodecConfig(codecConfig);
			}
		}
		else if (audioCodec == 2)
		{
			if (audioPacket.getSize() >= 5)
			{
				byte[] header4 = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// The 4-byte MP3 frame header starts after the first byte of packet data, which is
				// why 5 bytes are needed.
				System.arraycopy(audioPacket.getData(), 1, header4, 0, 4);

				int valid = MP3BufferedDecoder.syncHeader((byte)0, header4, mp3HeaderData);
				if (valid != 0)
				{
					MP3BufferedDecoder.decodeHeader(valid, 0, mp3HeaderData);
					int channels = 2;
					// Channel mode 3 is counted as 1 channel, and every other mode as 2.
					switch (mp3HeaderData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}

					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}
		return mediaCodecInfoAudio;
	}

	/**
	 * Wraps a packet with its type, codec id, config flag and times in milliseconds and 90 kHz
	 * ticks.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long absTimecode = packet.getAbsTimecode();
		// An audio or a video codec config packet sets the flag, and that flag is what sends video
		// config into videoCodecConfigIngest.
		boolean codecConfig = (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet));
		int packetType = packet.getType();

		// Stays 0 for packet types other than 8 and 9.
		int codecId = 0;
		if (packetType == 8)
		{
			codecId = FLVUtils.getAudioCodec(packet);
		}
		else if (packetType == 9)
		{
			codecId = FLVUtils.getVideoCodec(packet);
		}

		// The 90 kHz time is simply milliseconds times 90; convertDvrChunks later overwrites it
		// for audio.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, codecId, codecConfig, absTimecode, absTimecode * 90);

		if (packetType == 9)
		{
			boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
			holder.setKey(keyFrame);
		}

		return holder;
	}


	/**
	 * Stream mode 1 gets a transport stream header, modes 2 and 3 get an ID3 tag header at the
	 * start time in 90 kHz ticks, and any other mode gets no header.
	 */
	private final byte[] getChunkHeader(DvrPlayerAdapterContextCupertino dvrCtx, int streamMode, int videoCodec, int audioCodec, long startTime)
	{
		// Set the proper header
		byte[] header = null;
		if (streamMode == 1)
		{
			// Resetting the counters here makes each chunk's packet counters start fresh instead
			// of carrying on from the previous chunk.
			if (dvrCtx.onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			
			header = tsPacketizer.getTSHeader(videoCodec, audioCodec);
		}
		else if (streamMode == 3 || streamMode == 2)
		{
			header = tsPacketizer.getAudioID3TagHeader(startTime * 90);
		}
		return header;
	}

	// the packet holder is held one holder behind so the current holder can be passed to the block encrypt
	private final void flushPendingHolder(LiveStreamPacketizerCupertinoChunk destinationChunk, CupertinoTSHolder newPendingHolder, boolean lastCall)
	{
		// Nothing is written on the first call after a flush; the new holder is simply held.
		if (pendingHolder != null)
		{
			synchronized(syncLock)
			{
				if (encryptor != null)
				{
					byte[] encryptBlock = null;
					byte[] block = pendingHolder.getBlock();
					int offset = pendingHolder.getOffset();
					int len = pendingHolder.getLen();
					try
					{
						// The last-block flag is true only when no new holder follows, and the
						// final call in convertDvrChunks relies on that.
						encryptBlock = encryptor.encryptChunk(block, offset, len, (newPendingHolder==null));
					}
					catch (Exception e)
					{
						if (encryptErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(21*11,""), logPrefix, offset, len, e.getMessage()), e);
							encryptErrorCount++;
							e.printStackTrace();
						}
					}
					// On an encryption failure the block is appended unencrypted, because the
					// holder is changed only when encryption returns a result.
					if (encryptBlock != null)
					{
						pendingHolder.setBlock(encryptBlock);
						pendingHolder.setOffset(0);
						pendingHolder.setLen(encryptBlock.length);
					}
				}
			}
			
			appendTSHolder(destinationChunk, pendingHolder);
			pendingHolder = null;
		}

		// A null argument leaves nothing pending, which is the state convertDvrChunks needs when
		// it finishes.
		pendingHolder = newPendingHolder;

	}

	/**
	 * Adds one block to the chunk and updates its counters; a null chunk discards the holder.
	 */
	private final void appendTSHolder(LiveStreamPacketizerCupertinoChunk destinationChunk, CupertinoTSHolder holder)
	{
		if (destinationChunk != null)
		{
			byte[] block = holder.getBlock();
			// Only types 8 and 9 change the audio, video and key counts; header blocks add data
			// but change no count.
			switch (holder.getType())
			{
				case 8:
					destinationChunk.incAudioCount();
					break;
				case 9:
					destinationChunk.incVideoCount();
					if (holder.isKey())
						destinationChunk.incVideoKeyCount();
					break;
			}
			// Data size grows by the holder's source data length, which can differ from the
			// packetized block length.
			destinationChunk.addBlock(block, holder.getOffset(), holder.getLen());
			destinationChunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Builds a new context from the current DVR properties on every call, so a property change
	 * shows up on the next request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextCupertino(props, appCtx);
	}
}

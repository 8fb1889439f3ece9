/*
 * Builds DVR playlists and serves DVR media chunks for smooth-streaming playback. The playlist
 * methods read manifest entries from one or more stream stores and map them through the
 * multi-bitrate alignment into shifted entries. They then format a header, an audio index, video
 * quality levels, a chunk list and an optional protection header into one text manifest, with
 * times in 100 ns ticks (milliseconds × 10000). The fragment methods find a stored chunk by
 * playlist index or by time and, when its manifest entry carries PlayReady key info, encrypt its
 * samples. They then rewrite a deep copy of the chunk's atom tree (chunk index, start shift,
 * read-ahead list) and wrap the resulting bytes as a single packet fragment. Lookup and encryption
 * failures are logged and reported as null, empty or -1 results.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Logger class used by every log call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first format argument of every log message written here.
	 */
	private static final Object logTag = FileChunk.split(587 / 141, "");

	/**
	 * Passed as the clear-size argument to PlayReadyUtils.encryptVideo for each video sample
	 * (media type 9); audio encryption does not use it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Passed as the tolerance to getDvrChunkNearTime when a chunk is looked up by time.
	 */
	private long nearTimeTolerance = 50L;

	/**
	 * Monitor for the encryptor setup and sample encryption blocks; each fragment request assigns
	 * a new object to it before synchronizing on it.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so it is shared by all instances: each logged encryption or protection-header
	 * failure increments it, and once it reaches 8 later failures are still handled but no longer
	 * logged.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Debug logging is on when the base adapter reports debug; otherwise the application property
	 * is read, with the base debug flag as its default.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerContext)
	{
		if(super.isDebug(httpStreamerContext))
			return true;
		return httpStreamerContext.getProperties().getPropertyBoolean(FileChunk.split(1011 / 197, ""), super.debug);
	}

	/**
	 * Builds the manifest for a single stream store and returns its bytes in the platform default
	 * charset. It returns null when the store is null, has no video, yields no video entries or
	 * shifted entries, or when any step throws. Video entries come from getEntries with media type
	 * 9 and audio with 8, and both are shifted with no alignment entry. The codec entry is the one
	 * active at the requested playlist start.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpStreamerContext);
	
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 36 - 5), logTag, playlistRequest, dvrStreamStore.getContextStr()));
		
		// A new context is built per request, so changes to the DVR properties are picked up on
		// the next call.
		DvrPlayerAdapterContextSmooth context = createSmoothContext(httpStreamerContext);
		
		try
		{
			// With no request, the playlist starts at 0 and is treated as live; the store must
			// still be live for the live header to be used.
			long playlistStart = 0;
			boolean live = true;
			if (playlistRequest != null)
			{
				// The request is converted into the store's DVR time scale before its start is
				// used for the codec lookup.
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				playlistStart = (scaledRequest == null) ? 0 : scaledRequest.getPlaylistStart();
				live = playlistRequest.isLiveRequest();
			}
			live = live && dvrStreamStore.isLive();
			// Used in the live header as (minimum - 1); for example, a minimum of 3 gives 2.
			int minimumAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
			
			StringBuffer smil = new StringBuffer();
			smil.append(FileChunk.split(23 - 41, "")).append("\n");
			
			// A stream without video cannot produce a manifest here, even if it has audio.
			if(dvrStreamStore.hasVideo() == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 116 - 111), logTag, dvrStreamStore));
				return null;
			}
	
			List<DvrManifestEntry> videoDvrEntries = getEntries(9, dvrStreamStore, playlistRequest, true);	
			if(videoDvrEntries == null || videoDvrEntries.isEmpty())
				return null;
			
			// get the codec for current time
			DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(playlistStart);
			DvrManifestCodecEntry dvrCodecEntry = null;
			// The instanceof test also filters out null, so the null check is redundant but
			// harmless.
			if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				dvrCodecEntry = (DvrManifestCodecEntry)codecEntry;
			
			List<DvrMbrShiftedEntry> videoShiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrStreamStore, videoDvrEntries, playlistRequest, null);
	
			if(CollectionUtils.isEmpty(videoShiftedEntries))
				return null;
	
			// durationMS comes from the shifted entries; multiplying by 10000 turns milliseconds
			// into 100 ns ticks, so 30,000 ms becomes 300,000,000 ticks.
			long durationMS = calculateDuration(videoShiftedEntries);
			// A window of 0 or fewer seconds yields 0 ms, which is written as a 0-tick window.
			long dvrStorageWindowDurationMS = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
			
			long durationTicks = durationMS * 10000;
			long dvrStorageWindowDurationTicks = dvrStorageWindowDurationMS * 10000;
	
			// 10,000,000 ticks per second, matching the ×10000 millisecond conversion used for all
			// times in this class.
			long timeScale = 10000000;
			
			// Live manifests carry the chunk count, start index, DVR and audio flags, plus the
			// look-ahead count and storage window. Non-live manifests carry the video and fragment
			// flags plus the total duration.
			if(live)
			{
				String dvrStr = context.enableDvr ? FileChunk.split(125 - 98, "") : Base64.lastIndexOf("", 3 + 22);
				String serveAudioStr = context.enableAudio ? Base64.lastIndexOf("", 617 / 166) : Base64.lastIndexOf("", 31 * 55);
				smil.append(String.format(FileChunk.split(5 * 63, ""),
						context.chunkCount, context.startIndex, timeScale, dvrStr, serveAudioStr));
				smil.append(String.format(FileChunk.split(74 - 60, ""),
						(minimumAvailableChunks - 1), dvrStorageWindowDurationTicks));
			}
			else
			{
				String dvrVideoStr = context.enableVideo ? Base64.lastIndexOf("", 121 - 113) : Base64.lastIndexOf("", 91 + 66);
				String enableFragments = context.enableFragments ? FileChunk.split(9 * 23, "") : FileChunk.split(118 - 87, "");
				smil.append(String.format(FileChunk.split(30 + 104, ""),
						context.chunkCount, context.startIndex, timeScale, dvrVideoStr, enableFragments));
				// When seeking is disabled, the duration is written as 0 ticks instead of the real
				// length.
				smil.append(String.format(FileChunk.split(39 + 102, ""),
						(context.enableSeek ? durationTicks : 0L)));
			}
	
			smil.append("\n");
	
			// calcBitrate works over the raw manifest entries, not the shifted ones; a result of
			// zero or less is replaced by 400000.
			int videoBitsPerSecond = calcBitrate(videoDvrEntries);
			// cannot send a zero bitrate - use a reasonable default
			if (videoBitsPerSecond <= 0) videoBitsPerSecond = 400000;
	
			// No alignment entry is passed, so this single-store manifest uses the shifted times
			// of its own store.
			String videoResult = buildVideoStreamIndex(dvrStreamStore, context, videoShiftedEntries, dvrCodecEntry, videoBitsPerSecond, null);
	
			smil.append(videoResult);
			
			// audio
			if(dvrStreamStore.hasAudio())
			{
				List<DvrManifestEntry> audioDvrEntries = getEntries(8, dvrStreamStore, playlistRequest, true);
				// The audio shifted entries reuse the video variable, so the protection header
				// below is built from the audio list when the store has audio.
				videoShiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrStreamStore, audioDvrEntries, playlistRequest, null);
				
				// Defaults to 12500 when calcBitrate gives zero or less, because a zero value
				// cannot be sent.
				int audioBytesPerSecond = calcBitrate(audioDvrEntries);
				
				// cannot send a zero bitrate - use a reasonable default
				if (audioBytesPerSecond <= 0)
					audioBytesPerSecond = 12500;
				
				String audioResult = buildAudioStreamIndex(dvrStreamStore, context, videoShiftedEntries, dvrCodecEntry, audioBytesPerSecond, null);
				smil.append(audioResult);
			}
			
			// encryption info
			String encryptionInfo = buildProtectionHeader(httpStreamerContext, dvrStreamStore, videoShiftedEntries);
			if(!StringUtils.isEmpty(encryptionInfo))
				smil.append(encryptionInfo);
			
			smil.append(Base64.lastIndexOf("", 1011 / 197));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 198 / 66), logTag, dvrStreamStore.getContextStr(), smil.toString()));
			
			// The exception path logs, prints the stack trace and falls through to return null.
			return smil.toString().getBytes();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(444 / 70, ""), logTag, dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the PlayReady protection block from the encryption info of the first shifted entry
	 * only; later entries are assumed to share its key. It returns an empty string when there is
	 * no delegate, the list is empty, the info is missing or of another type, or encoding throws.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer result = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		// bail if we have no encryption delegate set
		if (encryptionDelegate != null && !shiftedEntries.isEmpty())
		{
			// fetch the first entry
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
			DvrManifestEntry firstEntry = shiftedEntry.entry;
			// fetch this entries index and encryption info
			long index = firstEntry.getIndex();
			// Asks the delegate for the encryption info registered under type 2 for the first
			// entry's index; the long index is narrowed to int.
			IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(2, (int) index, firstEntry, httpStreamerContext, dvrStreamStore);
			// validate that the encryption info is of the right type
			if (encryptionInfo != null)
			{
				if (encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo) encryptionInfo;
					String data = "";
					try
					{
						// A null header leaves data empty, but the surrounding block is still
						// written with empty content.
						byte[] protectHeader = keyInfo.getProtectionHeaderBytes();
						if (protectHeader != null)
						{
							// Encodes the header bytes in Base64 on a single line so the value
							// fits inside one text element.
							data = Base64.encodeBytes(protectHeader, Base64.DONT_BREAK_LINES);
						}
						result.append(Base64.lastIndexOf("", 63 * 47));
						result.append(FileChunk.split(50 + 61, "") + data + Base64.lastIndexOf("", 4 + 125) + "\n");
						result.append(FileChunk.split(21 * 43, ""));
					}
					catch (Exception e)
					{
						// Failures are swallowed, so the caller gets whatever was appended before
						// the exception, possibly an empty string.
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 581 / 182),
									logTag, dvrStreamStore.getContextStr(), index, encryptionInfo, e.getMessage(), firstEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Key info of any other type is logged and ignored, leaving the result empty.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 23 * 51), logTag, encryptionInfo));
					encryptionInfo = null;
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Converts seconds to milliseconds with int arithmetic before widening, so 3600 gives
	 * 3,600,000 ms; zero or negative input gives 0.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		return (dvrStorageWindowSeconds > 0) ? dvrStorageWindowSeconds * 1000 : 0;
	}
	
	/**
	 * Builds one manifest for a group of bitrates. Every bitrate stream contributes a video
	 * quality level, while one stream supplies the audio index, the header, the chunk list and the
	 * protection block. It returns an empty string if anything throws.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, Map<String, String> reqParams, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String groupName, boolean firstPlaylist,
			SmoothStreamingLivePlaylist streamingPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		try
		{
			StringBuffer smil = new StringBuffer();
			
			boolean debug = isDebug(httpStreamerContext);

			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 5 * 17), logTag, playlistRequest, appInstance.getName(), sessionInfo, groupName));
			
			String dvrStreamMgrId = sessionInfo.getDvrManagerId();
			int minimumAvailableChunks = -1;
			
			DvrPlayerAdapterContextSmooth context = createSmoothContext(httpStreamerContext);
	
			IDvrStreamStore dvrAudioStreamStore = null;
			// Fallback audio rate when no stream with a name is found; it is otherwise overwritten
			// by the first named bitrate.
			int audioBytesPerSecond = 12500;
			String bitrateForAudio = streamingPlaylist.getAudioStreamName();
			String streamForAudio = null;
			// Chooses the audio source: the first bitrate with a stream name, together with that
			// bitrate value, unless a later stream's name equals the playlist's audio stream name,
			// in which case that stream is used while the rate from the first match is kept.
			for(String bitrate : streamingPlaylist.getBitrates())
			{
				int bitrateI = Integer.parseInt(bitrate);
				
				String streamName = streamingPlaylist.get(bitrate).getStreamName();
				if(streamName == null)
					continue;
				
				if(streamForAudio == null)
				{
					streamForAudio = streamName;
					audioBytesPerSecond = bitrateI;
				}
				
				if(streamName.equals(bitrateForAudio))
				{
					streamForAudio = streamName;
				}
			}
			
			// A missing audio manager or store is only logged; the loop below can still pick an
			// audio store from the video streams.
			IDvrStreamManager audioStreamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamMgrId, streamForAudio, true);
			if (audioStreamMgr == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -124 + 125), logTag, appInstance == null ? "" : appInstance.getContextStr(), streamForAudio));
			}
			else
			{
				String dvrAudioVersionName = determineStreamVersion(audioStreamMgr, streamForAudio);
				dvrAudioStreamStore = audioStreamMgr.getStreamStore(dvrAudioVersionName);
				if (dvrAudioStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(880 / 195, ""),
							logTag, appInstance == null ? "" : appInstance.getContextStr(), streamForAudio, dvrAudioVersionName));
				}
			}
	
			Map<String, IDvrStreamStore> dvrViaBitrate = new HashMap<String, IDvrStreamStore>();
			List<String> bitrates = streamingPlaylist.getBitrates();
			
			// all streams must be live for the playlist to be live
			boolean live = true;
			
			// collect the stream store of each bitrate
			for (String bitrate : bitrates)
			{
				SmoothStreamingLivePlaylistEntry entry = streamingPlaylist.get(bitrate);
				Object playlistIndex = null;
				String streamName = entry.getStreamName();
	
				IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamMgrId, streamName, true);
				if (streamMgr == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(29 - -19, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}
				else
				{
					String versionName = determineStreamVersion(streamMgr, streamName);
					IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(versionName);
					if (dvrStreamStore == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(-11 - -16, ""),
								logTag, appInstance == null ? "" : appInstance.getContextStr(), streamName, versionName));
						continue;
					}
					else
					{
						dvrViaBitrate.put(bitrate, dvrStreamStore);
						if(!dvrStreamStore.isLive())
							live = false;
						
						// Falls back to the first collected store that has audio when no dedicated
						// audio store was resolved.
						if(dvrAudioStreamStore == null && dvrStreamStore.hasAudio())
						{
							dvrAudioStreamStore = dvrStreamStore;
						}
					}
				}
			}
			// if the playlist request asks for non-live, the final result must be non-live
			if (playlistRequest != null)
				live &= playlistRequest.isLiveRequest();
			
			long durationMS = 0;
			long dvrStorageWindowDurationMS = 0;
			String audioStreamIndex = "";
			
			if(dvrAudioStreamStore != null && dvrAudioStreamStore.hasAudio())
			{
				IDvrManifest dvrAudioManifest = dvrAudioStreamStore.getManifest();
				// The request is converted to the audio store's time map; the resulting start then
				// picks the codec entry in effect at that time.
				DvrPlaylistRequest audioPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrAudioManifest.getTimeMap(), playlistRequest);
				DvrManifestCodecEntry codecEntry = dvrAudioManifest.getCodecEntryForTime(audioPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrAudioCodecEntry = null;
				if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				{
					dvrAudioCodecEntry = (DvrManifestCodecEntry) codecEntry;
				}
				
				// The look-ahead count comes from the audio store when one is used; otherwise it
				// comes from the first video store reached below. If neither is found it stays -1,
				// which is written as -2.
				if (minimumAvailableChunks == -1)
					minimumAvailableChunks = dvrAudioStreamStore.getDvrManager().getMinimumAvailableChunks();
				
				List<DvrManifestEntry> dvrAudioEntries = getEntries(8, dvrAudioStreamStore, audioPlaylistRequest, false);
				if(dvrAudioEntries == null || dvrAudioEntries.isEmpty())
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(92 + 70, ""), logTag, dvrAudioStreamStore.getContextStr()));
				else
				{
					// Later playlists take the audio rate from the playlist entry value, then from
					// the playlist's audio bitrate string; the first playlist measures it from the
					// entries instead.
					if(!firstPlaylist)
					{
						if(streamingPlaylist.getEntryBitrateAudio() > 0)
							audioBytesPerSecond = streamingPlaylist.getEntryBitrateAudio();
						else if(streamingPlaylist.getAudioBitrate() != null)
							audioBytesPerSecond = Integer.parseInt(streamingPlaylist.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry alignmentEntry = null;
					// The alignment entry, looked up by stream name, lets each stream's times be
					// shifted onto the shared multi-bitrate timeline.
					if (dvrMbrPlaylistAlignment != null)
						alignmentEntry = dvrMbrPlaylistAlignment.get(dvrAudioStreamStore.getStreamName());
	
					List<DvrMbrShiftedEntry> dvrShiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrAudioStreamStore, dvrAudioEntries, playlistRequest, alignmentEntry);

					if(firstPlaylist)
					{
						int chunkBytesPerSecond = calcBitrate(dvrAudioEntries);
						// Keeps the previously chosen rate when the measured one is zero or less.
						audioBytesPerSecond = chunkBytesPerSecond <= 0 ? audioBytesPerSecond : chunkBytesPerSecond;
					}
					
					audioStreamIndex = buildAudioStreamIndex(dvrAudioStreamStore, context, dvrShiftedEntries, dvrAudioCodecEntry, audioBytesPerSecond, alignmentEntry);
				}
					
			}
			
			// The first store with entries writes the shared pieces: protection block, quality
			// header, duration, storage window and chunk list. Every store with entries then
			// appends one quality level.
			boolean bWroteStreamIndexHeader = false;
			StringBuffer streamIndexes = new StringBuffer();
			// The session records the index of the first shifted entry of the first store that
			// yields any, for use by later fragment requests.
			long firstChunkIndex = -1;
			int bitrateIndex = 0;
			String fragmentInfo = "";
			String chunkListDuration = "";
			
			for (String bitrateKey : bitrates)
			{
				int bitrate = Integer.parseInt(bitrateKey);

				IDvrStreamStore dvrStreamStore = dvrViaBitrate.get(bitrateKey);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(33 * 19, ""),
							logTag, appInstance == null ? "" : appInstance.getContextStr(), bitrateKey));
					continue;
				}
				
				if (minimumAvailableChunks == -1)
					minimumAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
				
				IDvrManifest dvrStreamManifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamManifest.getTimeMap(), playlistRequest);
				// The scaled request is passed here, while dvrEntriesToShiftedEntries below
				// receives the original request.
				List<DvrManifestEntry> dvrEntries = getEntries(9, dvrStreamStore, scaledRequest, false);
				
				DvrManifestCodecEntry codecEntry = dvrStreamManifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrCodecEntry = null;
				if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				{
					dvrCodecEntry = (DvrManifestCodecEntry) codecEntry;
				}
				
				if(dvrEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry alignmentEntry = null;
					if (dvrMbrPlaylistAlignment != null)
						alignmentEntry = dvrMbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
	
					List<DvrMbrShiftedEntry> dvrShiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrStreamStore, dvrEntries, playlistRequest, alignmentEntry);
					if (firstChunkIndex == -1)
					{
						if (!CollectionUtils.isEmpty(dvrShiftedEntries))
						{
							firstChunkIndex = this.getFirstEntryIndex(dvrShiftedEntries);
							sessionInfo.setFirstChunkIndex(firstChunkIndex);
						}
					}
					
					if (!bWroteStreamIndexHeader)
					{
						fragmentInfo = buildProtectionHeader(httpStreamerContext, dvrStreamStore, dvrShiftedEntries);
						// The header is given the count of collected stores, including any that
						// later turn out to have no entries.
						streamIndexes.append(buildVideoQualityLevelHeader(dvrStreamStore, dvrViaBitrate.size(), dvrShiftedEntries, dvrCodecEntry));
						streamIndexes.append("\n");
						durationMS = calculateDuration(dvrShiftedEntries);
						dvrStorageWindowDurationMS = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
						bWroteStreamIndexHeader = true;
						// Only the first store's chunk list is written, so all quality levels
						// share its chunk times.
						chunkListDuration = buildChunkList(context, dvrShiftedEntries);
					}
					// bitrateIndex only advances for stores that produced entries, so quality
					// levels are numbered 0, 1, 2… without gaps.
					streamIndexes.append(buildVideoQualityLevel(context, bitrateIndex, dvrShiftedEntries, dvrCodecEntry, bitrate));
					streamIndexes.append("\n");
					bitrateIndex++;
				}
			}

			// The closing text for the video index is written only when a chunk list exists.
			if (!StringUtils.isEmpty(chunkListDuration))
			{
				streamIndexes.append(chunkListDuration);
				streamIndexes.append(Base64.lastIndexOf("", 963 / 157));
				streamIndexes.append("\n");
			}
				
			// presentationDuration
			long durationTicks = durationMS * 10000;
			long dvrStorageWindowDurationTicks = dvrStorageWindowDurationMS * 10000;

			long timeScale = 10000000;
			
			if(live)
			{
				String dvrStr = context.enableDvr ? Base64.lastIndexOf("", 57 * 41) : Base64.lastIndexOf("", 31 * 21);
				String serveAudioStr = context.enableAudio ? Base64.lastIndexOf("", 31 - 30) : FileChunk.split(570 / 101, "");
				smil.append(String.format(FileChunk.split(44 - 5, ""),
						context.chunkCount, context.startIndex, timeScale, dvrStr, serveAudioStr));
				smil.append(String.format(FileChunk.split(69 + 1, ""),
						(minimumAvailableChunks - 1), dvrStorageWindowDurationTicks));
			}
			else
			{
				String dvrVideoStr = context.enableVideo ? Base64.lastIndexOf("", 45 * 59) : Base64.lastIndexOf("", 58 + 21);
				String enableFragments = context.enableFragments ? Base64.lastIndexOf("", -59 - 41) : FileChunk.split(32 + 66, "");
				smil.append(String.format(FileChunk.split(4 - 34, ""),
						context.chunkCount, context.startIndex, timeScale, dvrVideoStr, enableFragments));
				smil.append(String.format(Base64.lastIndexOf("", 360 / 67),
						(context.enableSeek ? durationTicks : 0L)));
			}
	
			// Final order: header, blank line, audio index, video indexes, protection block,
			// closing text.
			smil.append("\n");
			smil.append(audioStreamIndex);
			smil.append(streamIndexes);
			if(!StringUtils.isEmpty(fragmentInfo))
				smil.append(fragmentInfo);
	
			smil.append(Base64.lastIndexOf("", 29 * 45));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(969 / 164, ""), logTag, smil.toString()));
			
			return smil.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(49 * 43, ""), logTag, groupName), ex);
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Formats the audio index for one store: an opening line with the entry count, stream index 1
	 * and a protection string containing the store's random string. This is followed by quality
	 * level 0 and the chunk list. An empty entry list gives an empty string.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> dvrShiftedEntries, DvrManifestCodecEntry dvrCodecEntry, int bytesPerSecond,
			DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer result = new StringBuffer();
		int size = dvrShiftedEntries.size();

		String uuid = getSmoothRandomStringOrEmpty(dvrStreamStore);
		
		if (size > 0)
		{
			String protection = FileChunk.split(29 - -45, "") + uuid + Base64.lastIndexOf("", 59 * 11); 
			int streamIndex = 1;
			result.append(String.format(FileChunk.split(796 / 161, ""), size, streamIndex, protection)).append("\n");

			result.append(buildAudioQualityLevel(context, 0, dvrShiftedEntries, dvrCodecEntry, bytesPerSecond));
			result.append("\n");
			
			String chunkList = buildChunkList(context, dvrShiftedEntries);
			result.append(chunkList);

			// close the stream index
			result.append(Base64.lastIndexOf("", 80 - 60)).append("\n");
		}
		return result.toString();
	}
	
	private final long getFirstEntryIndex(List<DvrMbrShiftedEntry> dvrShiftedEntries)
	{
		DvrMbrShiftedEntry shiftedEntry = dvrShiftedEntries.get(0);
		return shiftedEntry.index;
	}
	
	/**
	 * Formats one audio quality level from the codec entry's audio info: sample rate, channel
	 * count and codec config as hex. Codec ids 10 and 2 select their own format tag and
	 * four-character code, while any other id keeps the defaults. dvrCodecEntry must not be null.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth context, int streamIndex, List<DvrMbrShiftedEntry> dvrShiftedEntries, DvrManifestCodecEntry dvrCodecEntry, int bitrateIndexBytesPerSecond)
	{
		StringBuffer result = new StringBuffer();

		// get the audio codec info
		MediaCodecInfoAudio codecInfoAudio = dvrCodecEntry.getAudioCodec();
		int codecId = codecInfoAudio.getCodecId();
		int audioSample = codecInfoAudio.getAudioSampleFrequency();
		String codecPrivateData = BufferUtils.encodeHexString(codecInfoAudio.getCodecConfig());
		
		String formatTag = Base64.lastIndexOf("", 55 * 9);
		String fourCC = FileChunk.split(16 - -20, "");
	
		if(codecId == 10)
		{
			formatTag = Base64.lastIndexOf("", 55 * 3);
			fourCC = Base64.lastIndexOf("", 160 / 38);
		}
		else if(codecId == 2)
		{
			formatTag = FileChunk.split(-19 - 62, "");
			fourCC = Base64.lastIndexOf("", 5 - 43);
		}
		
		result.append(String.format(FileChunk.split(-25 - -37, ""), streamIndex, bitrateIndexBytesPerSecond, fourCC, audioSample, codecInfoAudio.getAudioChannels(), formatTag, codecPrivateData));
		result.append(Base64.lastIndexOf("", -22 - 13));

		return result.toString();
	}

	/**
	 * Formats the video index for one store, using the codec's display size for both size pairs,
	 * followed by quality level 0 and the chunk list. An empty list gives an empty string; a
	 * non-empty list requires a non-null codec entry.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> dvrShiftedEntries, DvrManifestCodecEntry dvrCodecEntry, int bytesPerSecond,
			DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer result = new StringBuffer();
		int size = dvrShiftedEntries.size();

		String uuid = getSmoothRandomStringOrEmpty(dvrStreamStore);
		
		if (size > 0)
		{
			MediaCodecInfoVideo mediaCodecInfo = dvrCodecEntry.getVideoCodec();
			int codecHeight = mediaCodecInfo.getDisplayHeight();
			int codecWidth = mediaCodecInfo.getDisplayWidth();
			
			String protection = Base64.lastIndexOf("", 38 + 65) + uuid + Base64.lastIndexOf("", 37 * 3); 
			int streamIndex = 1;
			result.append(String.format(Base64.lastIndexOf("", 853 / 227), 
					dvrShiftedEntries.size(), streamIndex, codecWidth, codecHeight, codecWidth, codecHeight, protection)).append("\n");
			
			result.append(buildVideoQualityLevel(context, 0, dvrShiftedEntries, dvrCodecEntry, bytesPerSecond));
			result.append("\n");
			
			String chunkList = buildChunkList(context, dvrShiftedEntries);
			result.append(chunkList);

			// close the stream index
			result.append(FileChunk.split(-23 - -49, "")).append("\n");
		}
		return result.toString();
	}

	/**
	 * Produces only the opening video index line used by the multi-bitrate manifest; the count of
	 * quality levels is passed in by the caller. An empty list gives an empty string.
	 */
	private final String buildVideoQualityLevelHeader(IDvrStreamStore dvrStreamStore, int verionIndex, List<DvrMbrShiftedEntry> dvrShiftedEntries, DvrManifestCodecEntry dvrCodecEntry)
	{
		String result = "";
		int size = dvrShiftedEntries.size();
		
		String uuid = getSmoothRandomStringOrEmpty(dvrStreamStore);
		
		if (size > 0)
		{
			MediaCodecInfoVideo mediaCodecInfo = dvrCodecEntry.getVideoCodec();
			int codecHeight = mediaCodecInfo.getDisplayHeight();
			int codecWidth = mediaCodecInfo.getDisplayWidth();
			
			String protection = FileChunk.split(858 / 242, "") + uuid + Base64.lastIndexOf("", 986 / 198); 
			result = String.format(Base64.lastIndexOf("", 25 + 70), 
					dvrShiftedEntries.size(), verionIndex, codecWidth, codecHeight, codecWidth, codecHeight, protection);
		}
		return result;
	}
	
	/**
	 * Formats one video quality level: index, rate, the context's H.264 codec id, display size and
	 * codec private data.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth context, int verionIndex, List<DvrMbrShiftedEntry> dvrShiftedEntries, DvrManifestCodecEntry dvrCodecEntry, int bytesPerSecond)
	{
		String result = "";
		
		if(CollectionUtils.isEmpty(dvrShiftedEntries))
			return result;

		int size = dvrShiftedEntries.size();
		if (size > 0)
		{
			MediaCodecInfoVideo mediaCodecInfo = dvrCodecEntry.getVideoCodec();
			int codecHeight = mediaCodecInfo.getDisplayHeight();
			int codecWidth = mediaCodecInfo.getDisplayWidth();

			byte[] codecPrivateData = mediaCodecInfo.getCodecConfig();
			String codecPrivateDataResult = "";
			
			// convert avcc to private data
			H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecPrivateData, 0, codecPrivateData.length);
			if (codecConfigParts != null)
			{
				byte[] privateDataSmooth = H264Utils.configPartsToSmoothPrivateData(codecConfigParts);
				codecPrivateDataResult = Base64.lastIndexOf("", 31 - 24) + BufferUtils.encodeHexString(privateDataSmooth);
			}

			String streamFormat = context.h264CodecId;
			
			result = String.format(FileChunk.split(11 * 3, ""),
					verionIndex, bytesPerSecond, streamFormat, codecWidth, codecHeight, codecPrivateDataResult);
			result += FileChunk.split(812 / 124, "");
		}
		
		return result;
	}
		
	/**
	 * Writes one line per shifted entry with its start in ticks. A duration is added on every
	 * entry when decryption is enabled, otherwise only on the last. For example, entries 0–2000 ms
	 * and 2000–4000 ms give t=0 and then t=20,000,000 with a duration of 20,000,000.
	 */
	private final String buildChunkList(DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> dvrShiftedEntries)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < dvrShiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry vse = dvrShiftedEntries.get(i);
			String chunkDurationStr = "";
			
			// the duration is always written for the last chunk
			if (context.enableDecrypt || (i + 1) == dvrShiftedEntries.size())
			{
				long thisDuration = (vse.stop - vse.start);
				chunkDurationStr = String.format(FileChunk.split(28 - 12, ""), (thisDuration * 10000));
			}
			
			String entryStr = ""; 
			
			long t = vse.start * 10000L;
			result.append(String.format(Base64.lastIndexOf("", -46 - 51), t, chunkDurationStr)).append("\n");
		}
		return result.toString();
	}
	
	/**
	 * Reads the DVR properties for this streamer context into a fresh context holding the flags
	 * and counts the builders read.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpStreamerContext)
	{
		WMSProperties params = getDvrProperties(httpStreamerContext);
		DvrPlayerAdapterContextSmooth smContext = new DvrPlayerAdapterContextSmooth(params, httpStreamerContext);
		return smContext;
	}

	/**
	 * Returns group of Dvr Packets as VOD compatible Fragments by specified media type and index position.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, int mediaType, long index, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpStreamerContext);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 383 / 118), logTag, dvrStreamStore.getContextStr(), mediaType, index));

		PacketFragmentList fragList = null;
		DvrManifestEntry dvrManifestEntry = null;
		
		DvrChunk dvrStreamChunk = null;
		DvrStartDuration currentEntryStartDur = null;
		long chunkIndex = 0;
		
		DvrMbrAlignedEntry alignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 17 - 2), logTag, index, dvrStreamStore.getStreamName()));
			return null;
		}
		
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(31 - -47, ""), logTag, index, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return null;
		}

		// The look-ahead count is (minimum available chunks - 1), taken from the requested store
		// rather than from the aligned store.
		int potentialChunks = this.getLookaheadChunks(dvrStreamStore);
		
		dvrStreamChunk = alignedEntry.actualStore.getDvrChunkByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		dvrManifestEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		long mbrPresentationDelta = alignedEntry.delta;
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(37 * 55, ""), logTag, dvrStreamStore.getContextStr(), dvrManifestEntry, dvrStreamChunk));

		if (dvrStreamChunk != null && dvrManifestEntry != null)
		{
			// Chunks whose header version is below 3 still carry codec config packets, which are
			// removed before encryption or output.
			if (this.getChunkHeader(dvrStreamChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrStreamChunk);

			DvrEncryptionInfoHolder dvrExchangedEncryptionInfo = null;
			if(dvrManifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry dvrManifestChunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
				dvrExchangedEncryptionInfo = dvrManifestChunkEntry.getEncryptions();
			}
			
			Object encryptedStream = null;

			encryptorLock = new Object();
			PlayReadyEncryptor streamEncryptor = null;
			// Only encryption info of type 2 that is PlayReady key info starts encryption; other
			// types are logged and the chunk is served as stored.
			if (dvrExchangedEncryptionInfo != null && !dvrExchangedEncryptionInfo.isEmpty())
			{
				IDvrEncryptionInfo dvrEncryptionInfo = dvrExchangedEncryptionInfo.getEncryption(2);
				if (dvrEncryptionInfo != null)
				{
					if (!(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -48 - -13), logTag, dvrEncryptionInfo));
						dvrEncryptionInfo = null;
					}
				}

				if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo dvrKeyInfo = (PlayReadyKeyInfo) dvrEncryptionInfo;
					synchronized(encryptorLock)
					{
						try
						{
							streamEncryptor = new PlayReadyEncryptor();
							// If init throws, the chunk is dropped, so the method returns null.
							streamEncryptor.init(dvrKeyInfo);
						}
						catch (Exception e)
						{
							streamEncryptor = null;
							dvrStreamChunk = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 475 / 75),
										logTag, dvrStreamStore.getContextStr(), index, dvrKeyInfo, e.getMessage(), dvrManifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			if (streamEncryptor != null)
			{
				PlayReadySampleData streamSampleData = new PlayReadySampleData();
				synchronized(encryptorLock)
				{
					PlayReadyEncryptionResult encryptionResult = null;

					try
					{
						fragList = new PacketFragmentList();
						// Each raw sample is encrypted on its own: media type 8 as audio, 9 as
						// video with the clear size. The encrypted fragments are collected in
						// order, and the per-sample results feed the sample data used for the
						// protection atom.
						List<byte[]> rawSamples = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrStreamChunk);
						for (byte[] rawSample : rawSamples)
						{
							int rawLen = rawSample.length;
							if (mediaType == 8)
								encryptionResult = PlayReadyUtils.encryptAudio(streamEncryptor, rawSample, 0, rawLen);
							else if (mediaType == 9)
								encryptionResult = PlayReadyUtils.encryptVideo(streamEncryptor, rawSample, 0, rawLen, dvrSmoothPlayReadyH264ClearSize);
							if (encryptionResult != null)
							{
								fragList.addPacketFragments(encryptionResult.getFragments());
								streamSampleData.add(encryptionResult);
							}
						}
						// flush completes the collected sample data before it is used to build the
						// protection atom.
						streamSampleData.flush();
					}
					catch (Exception e)
					{
						streamSampleData = null;
						fragList = null;
						dvrStreamChunk = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 440 / 127),
									logTag, dvrStreamStore.getContextStr(), index, streamEncryptor, e.getMessage(), dvrManifestEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
				
				if (streamSampleData != null)
				{
					try
					{
						// The encrypted fragments replace the media data in a copy of the chunk;
						// any failure leaves both chunk and fragments null.
						dvrStreamChunk = encryptChunkWithPlayReady(dvrStreamChunk, streamEncryptor.getKeyInfo(), streamSampleData, fragList);
					}
					catch (Exception e)
					{
						fragList = null;
						dvrStreamChunk = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(34 + 34, ""),
									logTag, dvrStreamStore.getContextStr(), index, streamEncryptor, e.getMessage(), dvrManifestEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}
			
			// The read-ahead list holds up to potentialChunks following entries. Each start is
			// shifted by that entry's own alignment delta, and indexes that do not align are
			// logged and skipped.
			if (dvrStreamChunk != null && potentialChunks > 0)
			{
				// read ahead data
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();

				for (int jj = 1; jj <= potentialChunks; jj++)
				{
					DvrMbrAlignedEntry nextAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, index + jj);
					if (nextAlignedEntry == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(717 / 188, ""), logTag, dvrStreamStore.getContextStr(), index + jj));
					}
					else if (nextAlignedEntry.actualStore != null)
					{
						// The next entry is read from its own aligned store at its own store
						// index, which may differ from the current chunk's store.
						DvrManifestChunkEntry nextChunkEntry = (DvrManifestChunkEntry)nextAlignedEntry.actualStore.getRecordedEntryByIndex(mediaType, (int) nextAlignedEntry.actualStoreIndex);
						if (nextChunkEntry != null)
						{
							long nextStartRaw = nextChunkEntry.getStartTimecode();
							long nextStopRaw = nextChunkEntry.getStopTimecode();
							long nextDuration = nextStopRaw - nextStartRaw;
							long start = (nextStartRaw + nextAlignedEntry.delta);
							long duration = nextDuration;
							readAheadList.add(new DvrStartDuration(start, duration));
						}
					}
				}
				// Rewrites the chunk with the requested playlist index (narrowed to int), the
				// current entry's delta and the read-ahead list. This step is skipped when the
				// look-ahead count is 0 or less.
				dvrStreamChunk = rewriteChunkWithTimings(mediaType, dvrStreamStore.isLive(), (int)index, dvrStreamChunk, mbrPresentationDelta, readAheadList);
			}
			
			if (dvrStreamChunk != null)
			{
				byte[] fragmentData = dvrStreamChunk.getBytes();
				byte[] subsetArray = fragmentData;

				// Any fragment list from encryption is replaced here: the final chunk's bytes are
				// returned as one fragment.
				fragList = new PacketFragmentList();
				PacketFragment packetFragment = new PacketFragment(subsetArray);
				fragList.addPacketFragment(packetFragment);
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(667 / 102, ""), logTag, dvrStreamStore.getContextStr(), fragList == null ? -1 : fragList.size(), dvrStreamChunk));
		return fragList;
	}
	
	/**
	 * Serves the chunk nearest the given time in this store without multi-bitrate alignment or
	 * time shifting. It encrypts and rewrites the chunk the same way as the by-index lookup, and
	 * returns null when no chunk is found or a step fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, int mediaType, long time)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpStreamerContext);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(9 * 37, ""), logTag, dvrStreamStore.getContextStr(), mediaType, time));
		PacketFragmentList fragList = null;
		DvrManifestEntry dvrManifestEntry = null;
		
		DvrChunk dvrStreamChunk = null;

		Object encryptedStream = null;
		if (dvrStreamStore != null)
		{
			int maxClientLookAheadFragments = getLookaheadChunks(dvrStreamStore);
			dvrStreamChunk = dvrStreamStore.getDvrChunkNearTime(mediaType, time, nearTimeTolerance);
			dvrManifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(mediaType, time);
			// time 1 falls back to the chunk at time 0
			if (dvrStreamChunk == null && time == 1)
			{
				dvrStreamChunk = dvrStreamStore.getDvrChunkNearTime(mediaType, 0, nearTimeTolerance);
				dvrManifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(mediaType, 0);
			}
			
			if (dvrStreamChunk != null && dvrManifestEntry != null)
			{
				if (this.getChunkHeader(dvrStreamChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrStreamChunk);

				DvrEncryptionInfoHolder dvrExchangedEncryptionInfo = null;
				if(dvrManifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry dvrManifestChunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
					dvrExchangedEncryptionInfo = dvrManifestChunkEntry.getEncryptions();
				}
				
				encryptorLock = new Object();
				PlayReadyEncryptor streamEncryptor = null;
				if (dvrExchangedEncryptionInfo != null && !dvrExchangedEncryptionInfo.isEmpty())
				{
					IDvrEncryptionInfo dvrEncryptionInfo = dvrExchangedEncryptionInfo.getEncryption(2);
					if (dvrEncryptionInfo != null)
					{
						if (!(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 37 * 43), logTag, dvrEncryptionInfo));
							dvrEncryptionInfo = null;
						}
					}
					if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo dvrKeyInfo = (PlayReadyKeyInfo) dvrEncryptionInfo;
						synchronized(encryptorLock)
						{
							try
							{
								streamEncryptor = new PlayReadyEncryptor();
								streamEncryptor.init(dvrKeyInfo);
							}
							catch (Exception e)
							{
								streamEncryptor = null;
								dvrStreamChunk = null;
								if (encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(63 * 31, ""),
											logTag, dvrStreamStore.getContextStr(), time, dvrKeyInfo, e.getMessage(), dvrManifestEntry), e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				if (streamEncryptor != null)
				{
					PlayReadySampleData streamSampleData = new PlayReadySampleData();
					synchronized(encryptorLock)
					{
						PlayReadyEncryptionResult encryptionResult = null;
	
						try
						{
							fragList = new PacketFragmentList();
							List<byte[]> rawSamples = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrStreamChunk);
							for (byte[] rawSample : rawSamples)
							{
								int rawLen = rawSample.length;
								if (mediaType == 8)
									encryptionResult = PlayReadyUtils.encryptAudio(streamEncryptor, rawSample, 0, rawLen);
								else if (mediaType == 9)
									encryptionResult = PlayReadyUtils.encryptVideo(streamEncryptor, rawSample, 0, rawLen, dvrSmoothPlayReadyH264ClearSize);
								if (encryptionResult != null)
								{
									fragList.addPacketFragments(encryptionResult.getFragments());
									streamSampleData.add(encryptionResult);
								}
							}
							streamSampleData.flush();
						}
						catch (Exception e)
						{
							streamSampleData = null;
							fragList = null;
							dvrStreamChunk = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 442 / 94),
										logTag, dvrStreamStore.getContextStr(), time, streamEncryptor, e.getMessage(), dvrManifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
					
					if (streamSampleData != null)
					{
						try
						{
							dvrStreamChunk = encryptChunkWithPlayReady(dvrStreamChunk, streamEncryptor.getKeyInfo(), streamSampleData, fragList);
						}
						catch (Exception e)
						{
							fragList = null;
							dvrStreamChunk = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(7 * 11, ""),
										logTag, dvrStreamStore.getContextStr(), time, streamEncryptor, e.getMessage(), dvrManifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
			if (dvrStreamChunk != null && maxClientLookAheadFragments > 0)
			{
				// read ahead data
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
				// Asks for one more entry than the look-ahead count because the list starts with
				// the current chunk. For example, a count of 2 fetches 3 entries, drops the first
				// and keeps 2.
				List<DvrManifestEntry> dvrManifestEntries = dvrStreamStore.getRecordedEntriesWithLimit(mediaType, time, maxClientLookAheadFragments + 1);
				// With fewer than two entries the rewrite is skipped, so the chunk keeps the
				// header and codec info atoms as stored.
				if (dvrManifestEntries.size() > 1)
				{
					dvrManifestEntries = dvrManifestEntries.subList(1, dvrManifestEntries.size());
					
					for (DvrManifestEntry dvrManifestEntry2 : dvrManifestEntries)
					{
						long nextStartRaw = dvrManifestEntry2.getStartTimecode();
						long nextStopRaw = dvrManifestEntry2.getStopTimecode();
						long nextDuration = nextStopRaw - nextStartRaw;
						// Read-ahead starts are taken as stored, with no alignment delta, unlike
						// the by-index path.
						long start = nextStartRaw;
						long duration = nextDuration;
						readAheadList.add(new DvrStartDuration(start, duration));
					}
					dvrStreamChunk = rewriteChunkWithReadAhead(mediaType, dvrStreamStore.isLive(), dvrStreamChunk, readAheadList);
				}
			}
			if (dvrStreamChunk != null)
			{
				byte[] fragmentData = dvrStreamChunk.getBytes();
				byte[] subsetArray = fragmentData;

				fragList = new PacketFragmentList();
				PacketFragment packetFragment = new PacketFragment(subsetArray);
				fragList.addPacketFragment(packetFragment);
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 15 * 7), logTag, dvrStreamStore.getContextStr(), fragList == null ? -1 : fragList.size(), dvrStreamChunk));
		return fragList;
	}

	/**
	 * Changes info in the new chunk clone
	 */
	private final DvrChunk rewriteChunkWithTimings(int mediaType, boolean live, int chunkIndex, DvrChunk dvrStreamChunk, long videoPresentationDelta, List<DvrStartDuration> readAheadList)
	{
		DvrChunk cloneChunk = new DvrChunk();
		cloneChunk.deepCopy(dvrStreamChunk);
		
		byte[] currentData = cloneChunk.getBytes();
		
		AtomBytesToTree fdt = new AtomBytesToTree();
		IAtom parent = fdt.bytesToAtoms(currentData);

		IAtom movieAtom = parent.getAtom(FileChunk.split(1060 / 165, ""));

		movieAtom.removeAtom(FileChunk.split(-46 - -47, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		movieAtom.removeAtom(FileChunk.split(29 - -60, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom movieHeaderAtom = movieAtom.getAtom(Base64.lastIndexOf("", 91 - 18));
		if (movieHeaderAtom != null)
		{
			byte[] atomData = movieHeaderAtom.getData();
			// Writes the chunk index as 4 bytes at offset 4 of the header atom's data.
			BufferUtils.intToByteArray(chunkIndex, atomData, 4, 4);
			movieHeaderAtom.setData(atomData);
		}

		IAtom mediaData = movieAtom.getAtom(FileChunk.split(459 / 110, ""));

		// shift the start time by the presentation delta
		if (videoPresentationDelta != 0)
		{
			IAtom videoUUIDAtom = mediaData.getAtom(Base64.lastIndexOf("", 23 - -53), MP4FragmentWriter.DURATION_GUID_BYTES);
			// read packet start time, update start time
			if (videoUUIDAtom != null)
			{
				byte atomData[] = videoUUIDAtom.getData();
				// The start is read as 8 bytes at offset 20, already in ticks, so the millisecond
				// delta is scaled by 10000; a delta of 40 ms adds 400,000.
				long currentStartTimecode = BufferUtils.byteArrayToLong(atomData, 20, 8);
				long newStart = currentStartTimecode + (videoPresentationDelta * 10000L);		// convert to 100ns units 
				BufferUtils.longToByteArray(newStart, atomData, 20, 8);
				videoUUIDAtom.setData(atomData);
			}
		}
		
		// Live chunks get their read-ahead atom data replaced; non-live chunks lose that atom
		// entirely.
		if (live)
		{
			IAtom readAheadAtom = mediaData.getAtom(Base64.lastIndexOf("", 40 + 101), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				readAheadAtom.setData(buildReadAheadAtomData(readAheadList));
			}
		}
		else
		{
			mediaData.removeAtom(Base64.lastIndexOf("", 39 * 37), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes tdt = new AtomTreeToBytes();
		currentData = tdt.toBytes(parent);

		cloneChunk.setBytes(currentData);
		
		return cloneChunk;
	}

	/**
	 * Changes info in the new chunk clone
	 */
	private final DvrChunk rewriteChunkWithReadAhead(int mediaType, boolean live, DvrChunk originalChunk, List<DvrStartDuration> readAheadList)
	{
		DvrChunk cloneChunk = new DvrChunk();
		cloneChunk.deepCopy(originalChunk);
		
		byte[] originalChunkBytes = cloneChunk.getBytes();

		if (originalChunkBytes.length == 0)
		{
			return cloneChunk;
		}

		AtomBytesToTree fdt = new AtomBytesToTree();
		IAtom parent = fdt.bytesToAtoms(originalChunkBytes);

		IAtom moov = parent.getAtom(Base64.lastIndexOf("", 3 * 45));
		moov.removeAtom(Base64.lastIndexOf("", 345 / 71), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		moov.removeAtom(FileChunk.split(215 / 59, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom mdat = moov.getAtom(FileChunk.split(-47 - -6, ""));

		if (live)
		{
			IAtom readAheadAtom = mdat.getAtom(Base64.lastIndexOf("", 17 - 12), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				readAheadAtom.setData(buildReadAheadAtomData(readAheadList));
			}
		}
		else
		{
			mdat.removeAtom(FileChunk.split(58 - -27, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes tdt = new AtomTreeToBytes();
		originalChunkBytes = tdt.toBytes(parent);

		cloneChunk.setBytes(originalChunkBytes);
		
		return cloneChunk;
	}

	/**
	 * Changed info in the new chunk clone
	 */
	private final DvrChunk encryptChunkWithPlayReady(DvrChunk originalChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData sampleData, PacketFragmentList sampleList)
	{
		DvrChunk cloneChunk = new DvrChunk();
		cloneChunk.deepCopy(originalChunk);
		
		byte[] originalChunkBytes = cloneChunk.getBytes();

		AtomBytesToTree fdt = new AtomBytesToTree();
		IAtom parent = fdt.bytesToAtoms(originalChunkBytes);

		IAtom moofAtom = parent.getAtom(FileChunk.split(23 * 43, ""));
		IAtom trafAtom = moofAtom.getAtom(FileChunk.split(776 / 125, ""));
		IAtom mdatAtom = parent.getAtom(FileChunk.split(124 + 3, ""));

		mdatAtom.setData(sampleList.toByteArray());

		IAtom protectionAtom = buildPlayReadyAtom(sampleData);
		
		if (protectionAtom != null)
		{
			trafAtom.addAtom(protectionAtom);
			AtomTreeToBytes tdt = new AtomTreeToBytes();
			originalChunkBytes = tdt.toBytes(parent);

			cloneChunk.setBytes(originalChunkBytes);
		}
		
		return cloneChunk;
	}

	/**
	 * Builds the read-ahead atom payload: the buffer holds 29 bytes plus 16 per entry. After the
	 * writer fills it, the 8-byte atom header is dropped, because setData takes the body only; for
	 * example, 2 entries give 61 bytes and return 53.
	 */
	private final byte[] buildReadAheadAtomData(List<DvrStartDuration> readAheadList)
	{
		int j = 0;
		int readAheadListSize = readAheadList.size();
		byte[] rawData = new byte[29 + (readAheadListSize << 4)];
		MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();

		MP4FragmentWriterMedia mp4FragmentWriterMedia = new MP4FragmentWriterMedia();

		mp4FragmentWriterMedia.readAheadStartTimes = new long[readAheadListSize];
		mp4FragmentWriterMedia.readAheadDurations = new long[readAheadListSize];
		for (int i = 0; i < readAheadListSize; i++)
		{
			DvrStartDuration currentRecord = readAheadList.get(i);
			// Entry times are kept in milliseconds and converted to ticks here, so 2000 ms becomes
			// 20,000,000.
			mp4FragmentWriterMedia.readAheadStartTimes[i] = currentRecord.startTime * 10000;	// convert to 100ns
			mp4FragmentWriterMedia.readAheadDurations[i] = currentRecord.duration * 10000;		// convert to 100ns
		}
		MP4FragmentWriter.writeAtomUUIDReadAhead(rawData, j, mp4FragmentWriterContext, mp4FragmentWriterMedia);

		// strip the 8 byte atom header
		int dataLength = rawData.length - 8;
		byte[] dataSection = new byte[dataLength];
		System.arraycopy(rawData, 8, dataSection, 0, dataLength);
		return dataSection;
	}
	
	/**
	 * Sizes a buffer with the writer's PlayReady size for the sample data, writes the track UUID
	 * atom into it and parses it back into a single atom for insertion.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int j = 0;
		byte[] rawData = new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];
		MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();

		MP4FragmentWriterMedia mp4FragmentWriterMedia = new MP4FragmentWriterMedia();
		mp4FragmentWriterMedia.playReadySampleData = sampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(rawData, j, mp4FragmentWriterContext, mp4FragmentWriterMedia);

		AtomBytesToTree ap = new AtomBytesToTree();
		return ap.bytesToAtom(rawData);
	}

	/**
	 * One less than the manager's minimum available chunks, so a minimum of 3 gives 2 read-ahead
	 * entries. A minimum of 1 or less gives 0 or a negative count, which disables read-ahead.
	 */
	private final int getLookaheadChunks(IDvrStreamStore dvrStreamStore)
	{
		int minimumAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
		return minimumAvailableChunks - 1;
	}

	/**
	 * @return a random string for parameter segments if a stream store is passed otherwise an empty string.
	 */
	private final String getSmoothRandomStringOrEmpty(IDvrStreamStore dvrStreamStore)
	{
		String result = "";
		if (dvrStreamStore != null)
		{
			// The cast requires every non-null store passed here to extend DvrStreamStoreBase.
			result = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		}
		return result;
	}
	
	/**
	 * Maps a timecode to a playlist index through the multi-bitrate alignment: first to the
	 * aligned store and its store index, then back to the playlist index. It returns -1 when the
	 * store is null, the time does not align, or the aligned store is missing.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, int mediaType, long timecode, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		if (dvrStreamStore == null)
			return -1;

		boolean debug = isDebug(httpStreamerContext);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(100 + 99, ""), logTag, dvrStreamStore.getContextStr(), mediaType, timecode));

		DvrMbrAlignedEntry alignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByTime(dvrStreamStore, timecode);
		
		if(debug)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -49 - -52), logTag, alignedEntry));
		
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 76 + 106), logTag, timecode, dvrStreamStore.getStreamName()));
			return -1;
		}
		
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -33 - -56), logTag, timecode, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return -1;
		}
		
		long adjustedIndex = alignedEntry.actualStoreIndex;	 
		
		long index = dvrMbrPlaylistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, adjustedIndex);
		return index;
	}

	/**
	 * Start and duration pair for one read-ahead entry, both in the manifest's millisecond
	 * timecodes; buildReadAheadAtomData converts them to ticks.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;

		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(FileChunk.split(85 - 80, ""), this.startTime, this.duration);
		}
	}
}

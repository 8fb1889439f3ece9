/*
 * Turns recorded DVR stream data into HTTP streaming responses: binary bootstrap boxes, manifest
 * text for single and multi-bitrate playback, and media chunks. getPlaylistAbst and
 * getMultiBitratePlaylistAbst scale the request to the manifest time map and fetch the overlapping
 * entries. They then hand off to buildAbstData, which shifts the entries, groups fragments with
 * buildFragmentEntries and writes the box. convertDvrChunks parses recorded chunks into AMF
 * packets and wraps each one with createPacketHolder. It puts synthetic codec-config holders
 * first, then queues everything through queuePacketHolder, encryptAndAddHolder and
 * addHolderToChunk. The manifest methods read codec and metadata entries from the DVR manifest for
 * stream dimensions. The sequence counter and the encryptor are instance state shared by every
 * call on the adapter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Draws entries, debug state, shifted-entry mapping and DVR properties from DvrPlayerAdapterBase.
 * The playlist methods catch their own exceptions, log them and return null, so a caller sees null
 * both for an empty result and for a failed one.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	class ABSTData
	{
		byte[] bytes = null;
		long firstTimecode = -1L;
		long lastTimecode = -1L;	
	}
	
	/**
	 * When set, encryptAndAddHolder swaps each queued block for its encrypted form. While null,
	 * blocks are queued exactly as built.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Version counter shared by every bootstrap build on this instance. buildAbstData writes the
	 * current value and then increments it, so each response carries the next number.
	 */
	private int sequence = 0;
	
	public DvrPlayerAdapterSanJose()
	{
		super();
	}

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpAppCtx)
	{
		
		// Debug output is on if the base class enables it.
		if (super.isDebug(httpAppCtx))
			return true;
		
		// Otherwise a named application property decides, falling back to the inherited debug flag
		// when the property is absent.
		return (httpAppCtx.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 51 * 23), super.debug));
	}

	/**
	 * Converts a holder to a block with holderToRTMPBlock and queues it. For audio (type 8) and
	 * video (type 9), holders flagged as codec config are dropped here. The generated config
	 * holders from convertDvrChunks have that flag cleared, so they pass. Holders of any other
	 * type are always converted. A null block from the conversion is silently discarded.
	 */
	private final void queuePacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		byte[] mp4Block = null;
		
		if (holder.getType() == 8)
		{
			// codec config holders are skipped
			if (!holder.isCodecConfig())
			{
				// audio media
				mp4Block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (mp4Block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), mp4Block, 0, mp4Block.length, holder.getTimecode());
					// Carries the original payload size, which addHolderToChunk adds to the
					// chunk's data size. This is kept separate from the block length, which
					// encryption may change.
					tsHolder.setDataLen(holder.getDataLen());
					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				// video media
				mp4Block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (mp4Block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), mp4Block, 0, mp4Block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			// other media
			mp4Block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (mp4Block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), mp4Block, 0, mp4Block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				encryptAndAddHolder(chunk, tsHolder);
			}
		}		
	}

	
	/**
	 * Null holders are ignored. If encryptChunk returns null, the unencrypted block is queued
	 * unchanged rather than dropped. On success the holder is repointed at the whole encrypted
	 * array, with offset 0 and its full length.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder != null)
		{
			if (encryptor != null)
			{
				// encrypt amf block
				byte[] mediaBlock = holder.getBlock();
				int offset = holder.getOffset();
				int len = holder.getLen();
				byte[] encryptedBytes = encryptor.encryptChunk(mediaBlock, offset, len, true);
				if (encryptedBytes != null)
				{
					// set encrypted block
					holder.setBlock(encryptedBytes);
					holder.setOffset(0);
					holder.setLen(encryptedBytes.length);
				}
			}
			
			// queue block
			addHolderToChunk(chunk, holder);
		}
	}
	
	/**
	 * Bumps the chunk's audio, video and key-frame counters by holder type, then appends the
	 * holder's block range and adds its data length. Other types, such as the type-18 leading
	 * block, only add bytes. With a null chunk nothing is recorded.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] buff = holder.getBlock();
			switch(holder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			
			chunk.addBlock(buff, holder.getOffset(), holder.getLen());
			
			chunk.incDataSize(holder.getDataLen());
		}
	}
		
	/**
	 * Looks up this stream's alignment entry when alignment info is given, so the shifted entries
	 * line up with the other renditions. The manifest-scaled request is used only to select
	 * entries; buildAbstData still receives the original request. Returns null when no entries
	 * overlap or on any exception.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignmentInfo)
	{
		try
		{
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (alignmentInfo != null)
			{
				alignmentEntry = alignmentInfo.get(dvrStore.getStreamName());
			}
			
			IDvrManifest manifest = dvrStore.getManifest();
			DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
			
			// get overlapping DVR entries
			List<DvrManifestEntry> entries = getEntries(dvrStore, scaledRequest, false);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildAbstData(httpAppCtx, dvrStore, entries, dvrStore.getStreamName(), request, alignmentEntry);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(1239 / 211, ""), FileChunk.split(41 + 101, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Single-rendition form of the bootstrap build: it has no alignment entry, and getEntries is
	 * called with true where the multi-bitrate form passes false.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		try
		{
			IDvrManifest manifest = dvrStore.getManifest();
			DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

			// get overlapping DVR entries
			List<DvrManifestEntry> entries = getEntries(dvrStore, scaledRequest, true);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildAbstData(httpAppCtx, dvrStore, entries, dvrStore.getStreamName(), request, null);
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 47 - -54), Base64.lastIndexOf("", 61 - 34), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * One row of the fragment run table. id is the one-based fragment number; startTime and
	 * duration are in entry units, before the timescale ratio is applied.
	 */
	protected class FragmentEntry
	{
		public long id = 0;
		public long startTime = 0;
		public long duration = 0;
		

		public FragmentEntry(long id, long startTime, long duration)
		{
			super();
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf("", 51 - -7), this.id, this.startTime, this.duration);
		}
		
	}
	
	/**
	 * A byte range inside block. boffset is the start and bsize the length passed to AMF parsing
	 * and to Base64 encoding.
	 */
	class MetaBlockHolder
	{
		public byte[] block = null;
		public int boffset = 0;
		public int bsize = 0;
	}
	
	/**
	 * Zero in either field means the size is unknown. Note that the constructor takes height
	 * before width.
	 */
	class DimensionHolder
	{
		public int height = 0;
		public int width = 0;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * Builds a run-length style fragment table. An entry is kept only when its duration differs by
	 * more than mergeThresholdMs from the last kept entry's duration. previousDuration moves only
	 * on kept rows, so drift is measured against the first entry of a run. Example with threshold
	 * 50 and durations 4000, 4030, 4060, 6000: the first, third and fourth entries are kept, since
	 * 4060 is 60 from 4000. The total is still 18090.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> dvrEntries, int mergeThresholdMs)
	{
		FragmentEntries entries = new FragmentEntries();
		long totalDuration = 0;
		long previousDuration = -1L;

		for (DvrMbrShiftedEntry entry : dvrEntries)
		{
			// calculate segment duration
			long duration = entry.stop - entry.start;
			// Summed before the merge test, so merged entries still count toward totalDuration.
			totalDuration += duration;

			// skip entries whose duration is within the merge threshold of the previous one
			if (previousDuration != -1L && Math.abs(duration - previousDuration) <= mergeThresholdMs)
				continue;
			
			long startTime = entry.start;
			// index on the shifted entry is zero-based; the fragment ids written start at 1.
			FragmentEntry fragmentEntry = new FragmentEntry(entry.index + 1, startTime, duration);
			entries.entries.add(fragmentEntry);
			previousDuration = duration;
		}
		
		entries.totalDuration = totalDuration;
		
		return entries;
	}
	
	/**
	 * Kept rows in entry order, plus the summed duration of every input entry, merged or not.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf("", 56 + 27), entries.size(), totalDuration);
		}
	}
	
	/**
	 * Writes a bootstrap box in one pass. Four-byte placeholders are written for each box size,
	 * then the header, one segment run table and one fragment run table; writeAtomSize back-fills
	 * the sizes. Entries are first mapped through dvrEntriesToShiftedEntries, and times are
	 * multiplied by intervalMs/1000 as they are written. Returns null for no entries, no store, no
	 * shifted entries, or any exception while writing.
	 */
	private final byte[] buildAbstData(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry alignmentInfo)
	{
		boolean debug = isDebug(httpAppCtx);
		
		if (CollectionUtils.isEmpty(dvrEntries) || dvrStore == null)
			return null;
		
		DvrPlayerAdapterContextSanJose dvrCtx = createContext(httpAppCtx);
		// Ratio from entry time to output timescale. intervalMs 1000 gives 1.0, so a start of
		// 12345 is written as 12345. intervalMs 100 gives 0.1, and 1234.5 rounds to 1235.
		double sampleRateAdjustRatio = (1.0 * dvrCtx.intervalMs) / 1000.0;

		// build common dvr entries overlapped by requested period; maps common stream to requested substream
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpAppCtx, dvrStore, dvrEntries, request, alignmentInfo);
		int entryCount = shiftedEntries.size();
		if (entryCount <= 0)
			return null;

		// is live stream
		boolean requestForCurrentTime = request.isLiveRequest();
		if (dvrStore != null)
			requestForCurrentTime = requestForCurrentTime && dvrStore.isLive();

		SanJoseRandomAccessBuffer racb = null;
		
		long firstTimecode = -1;
		long lastTimecode = -1;
		try
		{
			// totalSize precomputes the fixed part of the box so the buffer can be sized before
			// writing. Each fragment row adds 16 bytes (4-byte id, 8-byte time, 4-byte duration).
			// The 16 * entryCount term covers these because grouping never yields more rows than
			// entries.
			int totalSize = 0;
			// One segment run row is written per track, so a value of 1 gives a single-row segment
			// table.
			int trackCount = 1;
			String movieIdentifier = streamName;
			String qualityName = Base64.lastIndexOf("", 29 * 41);
			String drmMetadata = "";
			String metadata = "";
			String segmentQualityModifier = "";
			String fragmentQualityModifier = "";

			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entryCount - 1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 24 - 3), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 187 / 45), lastEntry));
			}
			
			// bootstrap info box header
			totalSize += 8;
			totalSize += 4;
			totalSize += 4;
			totalSize += 1;
			totalSize += 4;
			totalSize += 8;
			totalSize += 8;
			totalSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
			// server, quality and drm counts
			totalSize += 1;
			totalSize += 1;
			totalSize += 1;
			totalSize += SanJoseUtilities.getABSTStringLength(qualityName) + SanJoseUtilities.getABSTStringLength(drmMetadata) + SanJoseUtilities.getABSTStringLength(metadata);
			
			// segment run table box
			totalSize += 1;
			totalSize += 8;
			totalSize += 4;
			totalSize += 1;
			totalSize += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
			totalSize += 4;
			totalSize += (trackCount << 3); // each entry 2x 32-bits
			
			// fragment run table box
			totalSize += 1;
			totalSize += 8;
			totalSize += 4;
			totalSize += 4;
			totalSize += 1;
			totalSize += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
			totalSize += 4;

			racb = new SanJoseRandomAccessBuffer(totalSize + (16 * entryCount));

			// tmp holds 4-byte fields and is reused for 1- and 3-byte fields by passing explicit
			// lengths. tmpLongBuffer holds the 8-byte fields.
			byte[] tmp = new byte[4];
			byte[] tmpLongBuffer = new byte[8];

			// box size
			long boxSizePointer = racb.getFilePointer();
			racb.write(tmp);

			racb.write(Base64.lastIndexOf("", 61 * 15).getBytes());

			// version
			BufferUtils.longToByteArray(1, tmp, 0, 1);
			racb.write(tmp, 0, 1);

			// flags
			BufferUtils.longToByteArray(0, tmp, 0, 3);
			racb.write(tmp, 0, 3);

			// bootstrap info version
			BufferUtils.intToByteArray((sequence++), tmp, 0, 4);
			racb.write(tmp);

			// flag
			int updateType = 0;
			boolean isInsert = true;
			// Packs updateType into the top two bits, 0x20 for live and 0x01 for insert. With
			// updateType 0, live and insert, the flag is 0x21 (33); a non-live request gives 0x01.
			int flag = (updateType << 6) + (requestForCurrentTime ? 0x20 : 0) + (isInsert ? 0x01 : 0);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(-44 - -54, ""), updateType, requestForCurrentTime, isInsert, flag));

			BufferUtils.intToByteArray(flag, tmp, 0, 1);
			racb.write(tmp, 0, 1);

			// timescale
			BufferUtils.longToByteArray(dvrCtx.intervalMs, tmpLongBuffer, 0, 4);
			racb.write(tmpLongBuffer, 0, 4);

			// current media time: start of last entry
			long currentMediaScaledTime = Math.round(sampleRateAdjustRatio * lastEntry.start);
			BufferUtils.longToByteArray(currentMediaScaledTime, tmpLongBuffer, 0, 8);
			racb.write(tmpLongBuffer);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 624 / 151), currentMediaScaledTime));

			// smpte time code offset
			BufferUtils.longToByteArray(0L, tmpLongBuffer, 0, 8);
			racb.write(tmpLongBuffer);

			// Each string field is written as its default-charset bytes followed by a zero
			// terminator.
			racb.write(movieIdentifier.getBytes());
			racb.write(0x00);
			
			// server entry count and entry
			racb.write(1);
			racb.write(0x00);

			// quality entry count and entry
			racb.write(1);
			racb.write(qualityName.getBytes());
			racb.write(0x00);

			racb.write(drmMetadata.getBytes());
			racb.write(0x00);

			racb.write(metadata.getBytes());
			racb.write(0x00);

			// segment run table count
			racb.write(1);

			// segment run table box
			long segmentBoxPointer = racb.getFilePointer();
			racb.write(tmp);

			racb.write(FileChunk.split(21 * 43, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, tmp, 0, 1);
			racb.write(tmp, 0, 1);

			// flags
			BufferUtils.longToByteArray(isInsert ? 1 : 0, tmp, 0, 3);
			racb.write(tmp, 0, 3);

			// quality entry count and entry
			racb.write(1);
			racb.write(segmentQualityModifier.getBytes());
			racb.write(0x00);

			// segment run entries
			BufferUtils.longToByteArray(trackCount, tmp, 0, 4);
			racb.write(tmp);

			// Segment numbers start at 1. Each row writes the segment number followed by
			// entryCount, the number of shifted entries.
			int firstSegment = 1;
			for (int segmentIndex = 0; segmentIndex < trackCount; segmentIndex++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 45 * 53), segmentIndex, firstSegment, entryCount));

				BufferUtils.longToByteArray(firstSegment, tmp, 0, 4);
				racb.write(tmp);

				BufferUtils.longToByteArray(entryCount, tmp, 0, 4);
				racb.write(tmp);

				firstSegment++;
			}

			// Closed here so its size covers only the segment table and not what follows.
			racb.writeAtomSize(segmentBoxPointer);

			// fragment run table count
			racb.write(1);

			// fragment run table box
			long boxSizePointer2 = racb.getFilePointer();
			racb.write(tmp);

			racb.write(FileChunk.split(-44 - -26, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, tmp, 0, 1);
			racb.write(tmp, 0, 1);

			// flags
			BufferUtils.longToByteArray(isInsert ? 1 : 0, tmp, 0, 3);
			racb.write(tmp, 0, 3);

			// timescale
			BufferUtils.intToByteArray(dvrCtx.intervalMs, tmp, 0, 4);
			racb.write(tmp);

			// quality entry count and entry
			racb.write(1);
			racb.write(fragmentQualityModifier.getBytes());
			racb.write(0x00);

			// group fragment entries (if possible)
			FragmentEntries groupedFragmentEntries = buildFragmentEntries(shiftedEntries, dvrCtx.mergeThreshold);
			
			// The row count written is the grouped count, which can be smaller than entryCount.
			BufferUtils.longToByteArray(groupedFragmentEntries.entries.size(), tmp, 0, 4);
			racb.write(tmp);
			
			// write fragment entries
			for (FragmentEntry fragmentEntry : groupedFragmentEntries.entries)
			{
				// index
				BufferUtils.longToByteArray(fragmentEntry.id, tmp, 0, 4);
				racb.write(tmp);

				// Start and duration are scaled and rounded separately. With ratio 0.1, start
				// 12345 becomes 1235 and duration 4015 becomes 402.
				long fstime = Math.round(sampleRateAdjustRatio * fragmentEntry.startTime);
				int fduration = (int)(Math.round(sampleRateAdjustRatio * fragmentEntry.duration)); 
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 17 * 35), fragmentEntry.id, fragmentEntry.startTime, fstime, fragmentEntry.duration, fduration));

				// timestamp
				BufferUtils.longToByteArray(fstime, tmpLongBuffer, 0, 8);
				racb.write(tmpLongBuffer);
				
				// duration
				BufferUtils.intToByteArray(fduration, tmp, 0, 4);
				racb.write(tmp);
			}
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 5 - 48), groupedFragmentEntries.totalDuration));

			// The inner fragment table is sized first, then the outer box, whose size spans
			// everything written since its placeholder.
			racb.writeAtomSize(boxSizePointer2);
			racb.writeAtomSize(boxSizePointer);
			racb.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 45 - 24), Base64.lastIndexOf("", 7 * 43), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (racb != null)
		{
			ABSTData response = new ABSTData();
			response.bytes = racb.toArray();
			response.firstTimecode = firstTimecode;
			response.lastTimecode = lastTimecode;
		}
		return racb.toArray();
	}
	
	/**
	 * Builds one chunk for chunkIndex from recorded video, audio and data chunks. Returns null
	 * without a store, or when neither audio nor video has both its entry and its chunk. Blocks
	 * are added in this order: a leading header block, synthetic video then audio config blocks,
	 * video packets after the first, audio packets after the first, then every data packet. The
	 * header's size field is written last from the chunk's total size.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, int chunkIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long segmentOffset)
	{
		if (dvrStore == null)
			return null;
		
		boolean debug = isDebug(httpAppCtx); 
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(26 - -34, ""), FileChunk.split(57 * 59, ""), dvrStore.getContextStr(), chunkIndex, videoEntry, audioEntry, dataEntry, segmentOffset));

		boolean videoAvailable = false;
		if (videoEntry != null && videoChunk != null)
			videoAvailable = true;
		
		boolean audioAvailable = false;
		if (audioEntry != null && audioChunk != null)
			audioAvailable = true;

		if (!audioAvailable && !videoAvailable)
			return null;
		
		boolean dataAvailable = false;
		if (dataEntry != null && dataChunk != null)
			dataAvailable = true;

		// Timing comes from the video entry when video is available, otherwise from the audio
		// entry. The data entry never sets it.
		long startTime = 0;
		long stopTime = 0;
		
		// get media chunk section
		if (videoAvailable)
		{
			if (videoEntry != null)
			{
				startTime = videoEntry.getStartTimecode();
				stopTime = videoEntry.getStopTimecode();
			}
		}
		else if (audioAvailable)
		{
			if (audioEntry != null)
			{
				startTime = audioEntry.getStartTimecode();
				stopTime = audioEntry.getStopTimecode();
			}
		}
	
		// build chunk data
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		// duration is the raw entry span; only the start timecode is moved by segmentOffset.
		long duration = stopTime - startTime;
		chunk.setStartTimecode(startTime + segmentOffset);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(1);
		chunk.setDuration(duration);

		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());

		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
		// leading block; its size field is filled in once all blocks are added
		byte[] headerBytes = new byte[8];
		// Copies four bytes of a fixed string into bytes 4 to 7. Bytes 0 to 3 stay zero until the
		// final chunk size is known.
		System.arraycopy(Base64.lastIndexOf("", 429 / 109).getBytes(), 0, headerBytes, 4, 4);
		// Type 18 with codec -1 takes the default branch in addHolderToChunk, so none of the
		// audio, video or key counters change for it.
		SanJoseTSHolder holder = new SanJoseTSHolder(18, -1, headerBytes, 0, headerBytes.length, startTime + segmentOffset);
		encryptAndAddHolder(chunk, holder);
		
		// Lists default to empty, so an absent chunk simply skips its loop below.
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
		{
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, segmentOffset);
		}

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
		{
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, segmentOffset);
		}

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
		{
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, segmentOffset);
		}

		// first packet holder needs to be a video/audio codec config
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// The first video packet is never queued itself; it serves only as the source of codec
			// info. generateVideoConfigHolder returns null unless the holder built from it has
			// codec 7 and codec info with config bytes. When it returns null, no video config
			// block is written.
			SanJosePacketHolder vPacketHolder = generateVideoConfigHolder(startTime+segmentOffset, videoPackets.get(0));
			if (vPacketHolder != null)
				queuePacketHolder(chunk, vPacketHolder);
		}
		
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder aPacketHolder = generateAudioConfigHolder(startTime+segmentOffset, audioPackets.get(0));
			if (aPacketHolder != null)
				queuePacketHolder(chunk, aPacketHolder);
		}

		// video
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Starts at 1 because packet 0 was consumed above. Any other codec-config packet in
			// the list is dropped by queuePacketHolder.
			for(int i = 1; i < videoPackets.size(); i++)
			{
				AMFPacket packet = videoPackets.get(i);
				SanJosePacketHolder holder2 = createPacketHolder(packet, 0);
				queuePacketHolder(chunk, holder2);
			}
		}

		// audio
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			// Same rule for audio: packet 0 only fed generateAudioConfigHolder.
			for(int i = 1; i < audioPackets.size(); i++)
			{
				AMFPacket packet = audioPackets.get(i);
				SanJosePacketHolder holder2 = createPacketHolder(packet, 0);
				queuePacketHolder(chunk, holder2);
			}
		}
		
		// data packets
		if (dataPackets != null && !dataPackets.isEmpty())
		{
			// Data packets start at 0 because none were consumed for config.
			for(int i = 0; i < dataPackets.size(); i++)
			{
				AMFPacket packet = dataPackets.get(i);
				SanJosePacketHolder holder2 = createPacketHolder(packet, 0);
				queuePacketHolder(chunk, holder2);
			}
		}
		
		// Block 0 is the header added first. Its first 4 bytes receive the finished chunk size.
		LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(25 - 9, ""), FileChunk.split(19 * 37, ""), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
		
		return chunk;
	}

	/**
	 * Rebuilds a video config tag from the stored codec info. 0x17 is the FLV video header byte
	 * for a key frame with codec 7, and the following 0x00 marks a sequence header. Bytes 2 to 4
	 * stay zero, and the config bytes start at offset 5, the inverse of the 5-byte strip in
	 * createPacketHolder. The holder's config flag is false, so queuePacketHolder lets it through.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long packetTimecode, AMFPacket packet)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder vPacketHolder = createPacketHolder(packet, 0);
		if (vPacketHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo info = (MediaCodecInfoVideo)vPacketHolder.getCodecInfo();
			if (info != null)
			{
				byte[] data = info.getCodecConfig();
				if (data != null)
				{
					byte[] allData1 = new byte[5 + data.length];
					allData1[0] = 0x17;
					allData1[1] = 0x00;
					System.arraycopy(data, 0, allData1, 5, data.length);

					// create video packet
					AMFPacket videoConfigPacket = new AMFPacket(9, 0, allData1.length);
					videoConfigPacket.setAbsTimecode(packetTimecode);
					videoConfigPacket.addData(allData1, 0, allData1.length);

					// create sanjose holder
					holder = new SanJosePacketHolder(videoConfigPacket, 9, 7, false, packetTimecode);
				}
			}
		}
		
		return holder;
	}
	
	/**
	 * Audio counterpart to generateVideoConfigHolder. 0xaf, whose top four bits carry codec 10,
	 * and a 0x00 sequence-header byte are put back ahead of the config bytes, restoring the 2-byte
	 * header that createPacketHolder stripped. Only codec 10 yields a holder.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long packetTimecode, AMFPacket packet)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder aPacketHolder = createPacketHolder(packet, 0);
		if (aPacketHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio info = (MediaCodecInfoAudio)aPacketHolder.getCodecInfo();
			if (info != null)
			{
				byte[] data = info.getCodecConfig();
				if (data != null)
				{
					byte[] allData1 = new byte[2 + data.length];
					allData1[0] = (byte)0xaf;
					allData1[1] = 0x00;
					System.arraycopy(data, 0, allData1, 2, data.length);
					AMFPacket audioConfigPacket = new AMFPacket(8, 0, allData1.length);
					audioConfigPacket.setAbsTimecode(packetTimecode);
					audioConfigPacket.addData(allData1, 0, allData1.length);
					holder = new SanJosePacketHolder(audioConfigPacket, 8, 10, false, packetTimecode);
				}
			}
		}
		
		return holder;
	}
	
	/**
	 * Wraps a packet with its FLV type, codec id, config and key flags, and its absolute timecode
	 * plus trackTimecodeOffset. For config packets it also decodes codec details and keeps the
	 * bytes after the tag header as the config blob. Types other than 8 and 9 keep codec 0.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long trackTimecodeOffset)
	{
		long packetTime = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isVideoKey = FLVUtils.isVideoKeyFrame(packet);
		int mediaType = packet.getType();
		int mediaCodec = 0;

		// get codec id
		if (mediaType == 8)
			mediaCodec = FLVUtils.getAudioCodec(packet);
		else if (mediaType == 9)
			mediaCodec = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, mediaType, mediaCodec, isCodecConfig, packetTime + trackTimecodeOffset);
		packetHolder.setKey(isVideoKey);

		// extract decoder information
		if (isCodecConfig)
		{
			if (mediaType == 9 && mediaCodec == 7)
			{
				// Requires more than 5 bytes so there is an AVCC record after the video header. A
				// null decode leaves the holder without codec info.
				H264CodecConfigInfo codecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
				if (codecConfigInfo != null)
				{
					byte[] data = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, data, 0, data.length);
	
					MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
					videoCodecConfig.setCodecId(7);
					videoCodecConfig.setVideoLevel(codecConfigInfo.levelIDC);
					videoCodecConfig.setVideoProfile(codecConfigInfo.profileIDC);
					videoCodecConfig.setVideoWidth(codecConfigInfo.width);
					videoCodecConfig.setVideoHeight(codecConfigInfo.height);
					videoCodecConfig.setDisplayWidth(codecConfigInfo.displayWidth);
					videoCodecConfig.setDisplayHeight(codecConfigInfo.displayHeight);
					videoCodecConfig.setFrameRate(codecConfigInfo.frameRate);
					videoCodecConfig.setCodecConfig(data);
					packetHolder.setCodecInfo(videoCodecConfig);
				}
			}
			else if (mediaType == 8)
			{
				if (mediaCodec == 10)
				{
					// Requires at least two config bytes after the 2-byte audio header. A null
					// decode leaves the holder without codec info.
					AACFrame aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacFrame != null)
					{
						byte[] data = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, data, 0, data.length);
		
						MediaCodecInfoAudio codecConfig = new MediaCodecInfoAudio();
						codecConfig.setCodecId(10);
						codecConfig.setAudioObjectType(aacFrame.getProfileObjectType());
						codecConfig.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						codecConfig.setAudioChannels(aacFrame.getChannels());
						codecConfig.setAudioSampleFrequency(aacFrame.getSampleRate());
						codecConfig.setCodecConfig(data);
						packetHolder.setCodecInfo(codecConfig);
					}
				}
				else if (mediaCodec == 2)
				{
					// Reads the 4 bytes after the 1-byte audio header as an MP3 frame header. A
					// zero sync result skips header decoding.
					if (packet.getSize() >= 5)
					{
						byte[] hcBuffer = new byte[4];
						MP3HeaderData hdr = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, hcBuffer, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte)0x00, hcBuffer, hdr);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, hdr);
							
							// Channel mode 3 is single channel and maps to 1. Modes 0 to 2, and
							// any other value, give 2.
							int audioChannels = 2;
							switch(hdr.h_mode)
							{
								case 0:
									audioChannels = 2;
									break;
								case 1:
									audioChannels = 2;
									break;
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
								default:
									break;
							}
							
							MediaCodecInfoAudio codecConfig = new MediaCodecInfoAudio();
							codecConfig.setCodecId(2);
							codecConfig.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
							codecConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
							codecConfig.setAudioChannels(audioChannels);
							codecConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
						}
					}
				}
			}
		}

		return packetHolder;
	}
	
	/**
	 * Unlike the bootstrap methods, this passes the request to getEntries unscaled. Codec and
	 * metadata entries are looked up at the first entry's start timecode, then the text is
	 * produced by the seven-argument overload. Returns null for no store, no entries or any
	 * exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null)
			return null;
		
		boolean debug = isDebug(httpAppCtx);
		
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, request, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 7 + 42), Base64.lastIndexOf("", 749 / 209), dvrStore.getContextStr()));
				return null;
			}
			
			// get start timecode
			long startTimecode = entries.get(0).getStartTimecode();

			// get codec configuration at start timecode
			DvrManifestCodecEntry mediaCodecConfigEntry = null;
			IDvrManifest manifest = dvrStore.getManifest();
			DvrManifestCodecEntry entry = manifest.getCodecEntryForTime(startTimecode);
			if (entry != null && entry instanceof DvrManifestCodecEntry)
				mediaCodecConfigEntry = (DvrManifestCodecEntry)entry;
	
			// get metadata configuration at start timecode
			DvrManifestOnMetadataEntry mediaMetadataConfigEntry = null;
			DvrManifestOnMetadataEntry entry2 = manifest.getMetadataEntryForTime(startTimecode);
			if (entry2 != null && entry2 instanceof DvrManifestOnMetadataEntry)
				mediaMetadataConfigEntry = (DvrManifestOnMetadataEntry)entry2;
	
			String dvrResponseString = getPlaylistF4M(httpAppCtx, dvrStore, dvrStore.getStreamName(), entries, mediaCodecConfigEntry, mediaMetadataConfigEntry, request);
			
			if (debug)
				System.out.println(FileChunk.split(37 - -7, "") + dvrResponseString);
			
			return dvrResponseString;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 112 - 12), Base64.lastIndexOf("", 31 * 41), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Always returns a packet; manifestEntry must be non-null. The packet gets its own copy of the
	 * entry's data only when that data is non-null and non-empty, so later changes to the manifest
	 * bytes do not reach it.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry manifestEntry)
	{
		AMFPacket packet = null;
		packet = new AMFPacket();
		byte data[] = manifestEntry.getData();
		if (data != null)
		{
			int size = data.length;
			if (size > 0)
			{
				byte dt[] = new byte[size];
				System.arraycopy(data, 0, dt, 0, size);
				packet.setDataBuffer(dt);
			}
		}
		return packet;
	}
	
	/**
	 * Returns null only when manifestEntry is null. Otherwise it wraps the metadata as a type-18
	 * holder and converts it to a block. The range starts at FLVTAG_HEADERSIZE and spans the block
	 * length minus 15, so 15 bytes of the block fall outside it in total.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry manifestEntry, long timecode)
	{
		MetaBlockHolder response = new MetaBlockHolder();
		
		// get first metadata packet
		AMFPacket amfPacket = null;
		if (manifestEntry != null)
			amfPacket = createAMFPacketFromMetadataRecord(manifestEntry);
		if (amfPacket == null)
			return null;
		
		// create holder wrapper
		SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);

		// build data block and skip its block header
		response.block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		response.boffset = SanJoseUtilities.FLVTAG_HEADERSIZE;
		response.bsize = response.block.length - 15;
		
		int skip = 0;
		if (response.block[response.boffset + skip] == 0)
			skip++;
		
		return response;
	}
	
	/**
	 * Parses the range as an AMF list and reads two named integer keys from item 1 when that item
	 * is an object (type 3) or a mixed array (type 8). A parse failure, fewer than two items or
	 * any other type returns 0 by 0.
	 */
	private final DimensionHolder extractDimensions(MetaBlockHolder metaBlock)
	{
		DimensionHolder response = new DimensionHolder(0, 0);
		if (metaBlock == null || metaBlock.block == null)
			return response;
		
		AMFDataList amfDataList = null;
		try
		{
			amfDataList = new AMFDataList(metaBlock.block, metaBlock.boffset, metaBlock.bsize);
		}
		catch (Exception cannotCreateAMFList)
		{
		}
		
		if (amfDataList != null && amfDataList.size() >= 2)
		{
			int type = amfDataList.getType(1); 
			if (type == 3)
			{
				AMFDataObj infoObj = (AMFDataObj)amfDataList.get(1);
				response.width = infoObj.getInt(FileChunk.split(388 / 76, ""));
				response.height = infoObj.getInt(Base64.lastIndexOf("", 27 * 3));
			}
			else if (type == 8)
			{
				AMFDataMixedArray infoArray = (AMFDataMixedArray)amfDataList.get(1);
				response.width = infoArray.getInt(Base64.lastIndexOf("", 756 / 170));
				response.height = infoArray.getInt(FileChunk.split(291 / 58, ""));
			}
		}
		
		return response;
	}
	
	/**
	 * Builds the manifest text for one stream. Start and total duration come from the first and
	 * last entries, with timecodes divided by 1000 in whole units, and only when there are at
	 * least two entries; a single entry leaves both at 0. Example: first start 12500 and last stop
	 * 72999 give startTc 12, end 72 and totalDuration 60.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry mediaCodecConfigEntry, DvrManifestOnMetadataEntry mediaMetadataConfigEntry, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;
		
		boolean debug = false;
		if (httpAppCtx != null)
			debug = isDebug(httpAppCtx);
		
		DvrPlayerAdapterContextSanJose dvrCtx = createContext(httpAppCtx);
		
		try
		{
			long playlistStart = 0;
			// Live only when the store is live and the request asks for live. This picks liveName
			// or vodName and decides whether the window line or the duration line is written.
			boolean isLive = dvrStore.isLive() && request.isLiveRequest() ? true : false;
			if (request != null)
				playlistStart = request.getPlaylistStart();
			
			String modeName = isLive ? dvrCtx.liveName : dvrCtx.vodName;
			long startTc = 0;
			long duration = 0;
			int totalDuration = 0;
			int playlistSize = entries.size();
			if (playlistSize > 1)
			{
				DvrManifestEntry e1 = entries.get(0);
				startTc = e1.getStartTimecode() / 1000;
				DvrManifestEntry e2 = entries.get(playlistSize-1);
				long endTc = e2.getStopTimecode() / 1000;
				totalDuration = (int)(endTc - startTc);
	
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 58 + 52), e1));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 35 * 39), e2));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(950 / 151, ""), startTc, endTc, totalDuration));
				}
			}
			
			StringBuffer buffer = new StringBuffer();

			DimensionHolder dim = new DimensionHolder(0, 0);
			String infoName = Base64.lastIndexOf("", -20 - -46);
			
			// Dimensions come from the codec entry first. Metadata is parsed for them only when
			// either value is still missing.
			if (mediaCodecConfigEntry != null)
			{
				MediaCodecInfoVideo videoCodec = mediaCodecConfigEntry.getVideoCodec();
				if (videoCodec != null && videoCodec.isVideo())
				{
					dim.width = videoCodec.getVideoWidth();
					dim.height = videoCodec.getVideoHeight();
				}
			}
			
			if (request != null)
			{
				// playlistStart is replaced by the scaled start, so the metadata holder is stamped
				// in DVR time.
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, request);
				if (scaledRequest != null)
					playlistStart = scaledRequest.getPlaylistStart();
			}
			
			MetaBlockHolder metaBlock = createMetaBlockHolder(mediaMetadataConfigEntry, playlistStart);
			
			if ((dim.height <= 0 || dim.width <= 0) && hasMetaBlock(metaBlock))
					dim = extractDimensions(metaBlock);

			String metadata = null;
			// Encoded from the same range without line breaks, so the metadata text stays on a
			// single line.
			if (hasMetaBlock(metaBlock))
				metadata = Base64.encodeBytes(metaBlock.block, metaBlock.boffset, metaBlock.bsize, Base64.DONT_BREAK_LINES);
			
			buffer.append(Base64.lastIndexOf("", 502 / 103));
			buffer.append(FileChunk.split(517 / 74, "") + dvrCtx.streamId + Base64.lastIndexOf("", 14 - 42) + "\n");
			if (streamName != null)
				buffer.append(Base64.lastIndexOf("", 53 * 13) + passThrough(streamName) + FileChunk.split(84 + 84, "") + "\n");
			if (dim.width > 0 && dim.height > 0)
			{
				buffer.append(FileChunk.split(24 - 50, "") + dim.width + Base64.lastIndexOf("", -58 - 8) + "\n");
				buffer.append(Base64.lastIndexOf("", 13 * 15) + dim.height + Base64.lastIndexOf("", 35 * 37) + "\n");
			}
			buffer.append(FileChunk.split(47 + 41, "") + dvrCtx.title + Base64.lastIndexOf("", 57 * 11) + "\n");
			buffer.append(FileChunk.split(31 * 39, "") + modeName + Base64.lastIndexOf("", 36 + 63) + "\n");
			buffer.append(FileChunk.split(1 + 67, "") + dvrCtx.groupId + Base64.lastIndexOf("", 50 + 120) + "\n");
			
			String extraStr = FileChunk.split(-55 - 5, "");
			// The default extra line is used when streamId equals a fixed string. Otherwise the
			// line carries the store's storage window in seconds, with 0 or less written as -1.
			if (!Base64.lastIndexOf("", 7 - 33).equals(dvrCtx.streamId))
			{
				int timeWindow = 0;
				int localTimeWindow = dvrStore.getDvrStorageWindowSeconds();
				if (localTimeWindow <= 0)
					localTimeWindow = -1;
				extraStr = String.format(FileChunk.split(83 - 22, ""), localTimeWindow);
			}
			
			if (isLive)
				buffer.append("\t" + extraStr + "\n");
			else
				buffer.append(Base64.lastIndexOf("", 57 * 33) + totalDuration + Base64.lastIndexOf("", 59 * 49) + "\n");

			// A fixed bitrate of 125000 fills the bitrate token for the single-stream manifest.
			int wmsBitrate = 125000;
			String strResolution = "";
			String size = "";
			// Size text is added only when both dimensions are positive.
			if (dim.width > 0 && dim.height > 0)
				size = Base64.lastIndexOf("", -2 - 17) + dim.width + Base64.lastIndexOf("", 56 + 68) + dim.height + FileChunk.split(127 - 27, "");
			
			buffer.append(FileChunk.split(1015 / 224, "") + size + strResolution +
				FileChunk.split(519 / 107, "") + replaceDurationPlaceholders(Base64.lastIndexOf("", 558 / 169).replace("", getStoreRandomString(dvrStore)), wmsBitrate) + FileChunk.split(1489 / 215, "") + "\n");
			
			if (metadata != null)
			{
				buffer.append(FileChunk.split(83 - 12, "") + metadata + FileChunk.split(45 * 9, "") + "\n");
			}
	
			buffer.append(FileChunk.split(100 - 78, ""));
	
			buffer.append(Base64.lastIndexOf("", 14 + 34) +
					infoName + FileChunk.split(793 / 147, "") +
					replaceTimecodePlaceholders(Base64.lastIndexOf("", 13 * 57), startTc, wmsBitrate) +
					Base64.lastIndexOf("", 19 * 23) + "\n");
	
			buffer.append(Base64.lastIndexOf("", 4 + 72));
	
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 5 * 23), buffer.toString()));
			}
			
			return buffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 48 - -17), Base64.lastIndexOf("", 85 - 53), streamName), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds a fresh context from the DVR properties on every call; nothing is cached between
	 * requests.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpAppCtx)
	{
		WMSProperties props = getDvrProperties(httpAppCtx);
		DvrPlayerAdapterContextSanJose dvrCtx = new DvrPlayerAdapterContextSanJose(props, httpAppCtx);
		return dvrCtx;
	}
	
	private final String replaceTimecodePlaceholders(String s, long timecode, long bitrate)
	{
		// Replaces one fixed token with the bitrate in decimal and leaves other text alone.
		return s.replace(FileChunk.split(19 * 7, ""), "" + bitrate);
	}

	private final String replaceDurationPlaceholders(String s, long bitrate)
	{
		// Replaces one token with the bitrate and removes a second token entirely.
		return s.replace(FileChunk.split(10 - 35, ""), "" + bitrate).replace(Base64.lastIndexOf("", 474 / 83), "");
	}

	private final String passThrough(String s)
	{
		// Returns s unchanged, so stream names and the playlist base are appended exactly as
		// given.
		return s;
	}
	
	/**
	 * Builds one manifest covering every stream in the index, with one media element per name.
	 * Bitrates and names are read by the same index, so the bitrate list must be at least as long
	 * as the name list. A missing store, an empty entry list or an empty shifted list aborts the
	 * whole manifest with null. A single non-live store makes the manifest non-live.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, String streamName, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String playlistBase, IHTTPStreamerSanJoseIndex san_joseIndex, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignmentInfo)
	{
		boolean isLive = true;
		if (request != null)
			isLive = request.isLiveRequest();
		
		boolean debug = isDebug(httpAppCtx);
		
		DvrPlayerAdapterContextSanJose dvrCtx = createContext(httpAppCtx);
		
		StringBuffer buffer = new StringBuffer();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 1273 / 189), FileChunk.split(52 + 37, ""), request, appInstance.getName(), sessionInfo, playlistBase));
		
		long playlistDuration = -1;
		
		try
		{
			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
	
			List<Long> bitrates = san_joseIndex.getBitrates();
			List<String> sanjoseFileNames = san_joseIndex.getStreamNames();

			int extraBufferSize = 0;
			StringBuffer mediaBuffer = new StringBuffer();
			
			for (int i = 0; i < sanjoseFileNames.size(); i++)
			{
				DimensionHolder tmpDimensionHolder = new DimensionHolder(0, 0);
				
				String sanjoseStreamName = sanjoseFileNames.get(i);
				String adaptiveName = sessionInfo.getStreamVersionName(sanjoseStreamName, true);
				// Each rendition's store is found through the session's version name for that
				// stream under the session's DVR manager.
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), adaptiveName);
				
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 21 * 33), Base64.lastIndexOf("", 106 - 28), sanjoseStreamName));
					return null;
				}

				// a single non-live store makes the playlist non-live
				if (!dvrStore.isLive())
					isLive = false;

				DvrPlaylistAlignmentEntry alignmentEntr = null;
				if (alignmentInfo != null)
					alignmentEntr = alignmentInfo.get(dvrStore.getStreamName());

				IDvrManifest manifest = dvrStore.getManifest();
				// The scaled request selects entries and locates the codec and metadata entries;
				// dvrEntriesToShiftedEntries still receives the original request.
				DvrPlaylistRequest adjustedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, adjustedRequest, true);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(305 / 72, ""), FileChunk.split(41 * 23, ""), dvrStore.getContextStr()));
					return null;
				}

				// map entries to substream
				List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(httpAppCtx, dvrStore, dvrEntries, request, alignmentEntr);
				if (CollectionUtils.isEmpty(entries))
					return null;

				// get codec entry from dvr manifest
				DvrManifestCodecEntry mediaCodecConfigEntry = null;
				DvrManifestCodecEntry entry = manifest.getCodecEntryForTime(adjustedRequest.getPlaylistStart());
				if (entry != null && entry instanceof DvrManifestCodecEntry)
					mediaCodecConfigEntry = (DvrManifestCodecEntry)entry;
		
				// get metadata entry from dvr manifest
				DvrManifestOnMetadataEntry mediaMetadataConfigEntry = null;
				DvrManifestOnMetadataEntry entry2 = manifest.getMetadataEntryForTime(adjustedRequest.getPlaylistStart());
				if (entry2 != null && entry2 instanceof DvrManifestOnMetadataEntry)
					mediaMetadataConfigEntry = (DvrManifestOnMetadataEntry)entry2;

				String infoName = Base64.lastIndexOf("", -53 - -10);
				
				if (dvrStore.hasVideo() && mediaCodecConfigEntry != null)
				{
					MediaCodecInfoVideo videoCodec = mediaCodecConfigEntry.getVideoCodec();
					if (videoCodec != null && videoCodec.isVideo())
					{
						tmpDimensionHolder.width = videoCodec.getVideoWidth();
						tmpDimensionHolder.height = videoCodec.getVideoHeight();
					}
				}

				MetaBlockHolder metaBlock = createMetaBlockHolder(mediaMetadataConfigEntry, adjustedRequest.getPlaylistStart());
				// For stores with video, metadata dimensions replace the codec ones only if they
				// are wider.
				if (dvrStore.hasVideo() && (tmpDimensionHolder.width <= 0 || tmpDimensionHolder.height <= 0) && hasMetaBlock(metaBlock))
				{
					DimensionHolder tmpDim = extractDimensions(metaBlock);
					if (tmpDim.width > tmpDimensionHolder.width)
					{
						tmpDimensionHolder.width = tmpDim.width;
						tmpDimensionHolder.height = tmpDim.height;
					}
				}
				
				String metadata = null;
				if (hasMetaBlock(metaBlock))
					metadata = Base64.encodeBytes(metaBlock.block, metaBlock.boffset, metaBlock.bsize, Base64.DONT_BREAK_LINES);

				// get start and duration
				long startTc = 0;
				int trackDuration = 0;
				int segmentSize = entries.size();
				// Start and duration come from the shifted entries, divided by 1000 into whole
				// units. With a single entry both stay 0.
				if (segmentSize > 1)
				{
					long startTimecode = entries.get(0).start;
					long endTimecode = entries.get(segmentSize - 1).stop;
					startTc = Math.round(startTimecode) / 1000;
					trackDuration = Math.round((endTimecode - startTimecode) / 1000L);
				}

				// The playlist duration is the shortest track duration: tracks of 60, 58 and 61
				// give 58. Once it reaches 0 it stays 0, because only a positive value is
				// compared.
				if (playlistDuration == -1)
				{
					// initialize
					playlistDuration = trackDuration;
				}
				else if (playlistDuration > 0)
				{
					// use lowest duration
					playlistDuration = Math.min(playlistDuration, trackDuration);
				}
				
				// bitrate in kbps
				long bitrate = bitrates.get(i);
				// Example: 800000 / 1024 gives 781 kbps. Any bitrate under 1024 becomes 1.
				long kbps = bitrate / 1024L;
				if (kbps <= 0)
					kbps = 1;
				
				String strBitrate = bitrate+"";
				String strKbps = kbps+"";

				String strResolution = "";
				if (tmpDimensionHolder.width > 0 && tmpDimensionHolder.height > 0)
				{
					strResolution = FileChunk.split(727 / 180, "") + 
							tmpDimensionHolder.width + Base64.lastIndexOf("", 43 * 11) + 
							tmpDimensionHolder.height + Base64.lastIndexOf("", 29 - -30);
					
					// keep track of the highest resolution
					if (tmpDimensionHolder.width > dimensionHolder.width)
						dimensionHolder.width = tmpDimensionHolder.width;
					if (tmpDimensionHolder.height > dimensionHolder.height)
						dimensionHolder.height = tmpDimensionHolder.height;
				}

				// Keeps the smallest positive storage window among the stores, ignoring stores
				// that report 0 or less. If none report one, the header writes -1.
				int seconds = dvrStore.getDvrStorageWindowSeconds();
				if (seconds > 0)
				{
					if (extraBufferSize == 0)
						extraBufferSize = seconds;
					else
						extraBufferSize = Math.min(extraBufferSize, seconds);
				}				
				
				String valueStr = FileChunk.split(12 - 53, "") + strBitrate;
				// Each rendition's element carries its bitrate and the shared timecode text built
				// from the bitrate; resolution and kbps follow in the formatted line.
				mediaBuffer.append(Base64.lastIndexOf("", -11 - -50) + valueStr + Base64.lastIndexOf("", 89 - 50) + infoName + Base64.lastIndexOf("", 71 + 124) + replaceTimecodePlaceholders(Base64.lastIndexOf("", 49 * 29), startTc, bitrate) + Base64.lastIndexOf("", 26 - -6) + "\n");
				mediaBuffer.append(String.format(FileChunk.split(127 + 71, ""), valueStr, strResolution, strKbps, replaceDurationPlaceholders(FileChunk.split(35 * 39, "").replace("", getStoreRandomString(dvrStore)), bitrate)) + "\n");
				
				if (metadata != null)
					mediaBuffer.append(FileChunk.split(695 / 176, "") + metadata + Base64.lastIndexOf("", 40 + 41) + "\n");
				mediaBuffer.append(FileChunk.split(57 - 50, ""));
			}

			// The header is built after the loop because it needs the combined live flag, the
			// largest dimensions, the smallest window and the shortest duration.
			buffer.append(Base64.lastIndexOf("", -33 - 27));
			buffer.append(Base64.lastIndexOf("", 1129 / 164) + dvrCtx.streamId + FileChunk.split(3 * 31, "") + "\n");
			if (playlistBase != null)
				buffer.append(Base64.lastIndexOf("", 37 + 83) + passThrough(playlistBase) + Base64.lastIndexOf("", 94 + 73) + "\n");
			
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				buffer.append(Base64.lastIndexOf("", 783 / 236) + dimensionHolder.width + FileChunk.split(467 / 85, "") + "\n");
				buffer.append(FileChunk.split(18 - -5, "") + dimensionHolder.height + Base64.lastIndexOf("", 21 - 11) + "\n");
			}
			
			buffer.append(FileChunk.split(21 + 126, "") + dvrCtx.title + FileChunk.split(53 - -3, "") + "\n");
			String modeName = isLive ? dvrCtx.liveName : dvrCtx.vodName;
			buffer.append(Base64.lastIndexOf("", 400 / 77) + modeName + FileChunk.split(46 + 94, "") + "\n");
			buffer.append(Base64.lastIndexOf("", -12 - 16) + dvrCtx.groupId + FileChunk.split(711 / 165, "") + "\n");

			String extraStr = Base64.lastIndexOf("", 2 + 77);
			if (!Base64.lastIndexOf("", 27 - -18).equals(dvrCtx.streamId))
			{
				int manifestBufferSize = extraBufferSize <= 0 ? -1 : extraBufferSize;
				extraStr = String.format(Base64.lastIndexOf("", 51 * 49), manifestBufferSize);
			}
			
			if (isLive)
				buffer.append("\t" + extraStr + "\n");
			else
				buffer.append(Base64.lastIndexOf("", 47 * 43) + playlistDuration + Base64.lastIndexOf("", 57 * 23) + "\n");

			// append media nodes
			buffer.append(mediaBuffer);
			
			buffer.append(FileChunk.split(803 / 169, ""));
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(331 / 82, ""), buffer.toString()));
			
			return buffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 47 * 27), Base64.lastIndexOf("", -16 - 20), streamName), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Requires the store to be a DvrStreamStoreBase, since any other implementation throws
	 * ClassCastException. A null store yields an empty value.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStore)
	{
		String value = "";
		if (dvrStore != null)
		{
			DvrStreamStoreBase dvrStore2 = (DvrStreamStoreBase)dvrStore;
			value = dvrStore2.getSanJoseRandomString();
		}
		return value;
	}
	
	private final boolean hasMetaBlock(MetaBlockHolder metaBlock)
	{
		// True only for a holder with a block and a positive length. Both encoding and dimension
		// parsing are gated on it.
		return metaBlock != null && metaBlock.block != null && metaBlock.bsize > 0;
	}
	
	
}

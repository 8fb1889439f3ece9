/*
 * Builds and serves an index of one or more renditions for an HTTP streaming session, and renders
 * the bootstrap boxes, playlist text and chunks requested from it. init creates a disconnected
 * stream and fills the index either from a parsed media list or as a single item. The items map
 * and the order list are both guarded by the items monitor, and callers iterate over copies made
 * by snapshotOrder. getABSTData lays out one bootstrap box per item, and getPlaylistStr embeds
 * those boxes, Base64-encoded, beside each rendition's tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Index items keyed by the decimal string of their total bitrate; only indexPlaylist fills it,
	 * so a single-file index leaves it empty. Also serves as the lock object for both collections.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in insertion order; this list, not the map, decides iteration and single-item
	 * handling. Two renditions with the same bitrate both stay here while the map keeps only the
	 * later one.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String basePath, String streamExt, String streamName, long start, long playDuration)
	{
		super.init(appCtx, httpSession, basePath, streamExt, streamName, start, playDuration);

		MediaStreamMap smilStreamMap = this.appInstance.getStreams();
		// A disconnected stream object carries the name and HTTP session for this index without
		// being connected to a live source.
		stream = new MediaStreamDisconnected();
		stream.init(smilStreamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);

		// Content type 2 selects playlist indexing; any other type yields a single item named by
		// streamExt followed by streamName, which goes into order only, not into items.
		int type = appInstance.getMediaReaderContentType(streamExt);
		if ( type == 2)
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamExt+""+streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			// The items monitor guards order too, so every add and every read of either collection
			// goes through it.
			synchronized(items)
			{
				order.add(item);				
			}
		}
	}

	/**
	 * Returns the item names exactly as stored, unlike getStreamNames, which passes each name
	 * through adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotOrder();

		for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			streamNames.add(item.getStreamName());
		}
		
		return streamNames;
	}

	/**
	 * Names for which adjustStreamName returns null are dropped, so this list can be shorter than
	 * getBitrates and its positions need not line up.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotOrder();

		for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	/**
	 * One entry per item in index order, duplicates included, because it reads the order list
	 * rather than the bitrate-keyed map.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotOrder();

		for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			bitrates.add(new Long(item.getBitrate()));
		}
		
		return bitrates;
	}

	/**
	 * The lookup key must match the bitrate string used in indexPlaylist, e.g. "800000"; an
	 * unknown key or a single-file index gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);			
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}

	/**
	 * Parses the media list for this stream, stores the transcoder session and adds one index item
	 * per qualifying rendition of the first segment. A null list, a missing first segment or an
	 * empty rendition list each log a warning and return early, leaving the index empty.
	 */
	public void indexPlaylist()
	{
		String context = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt,httpStreamerSession);

			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf("", 15 * 9) + context + Base64.lastIndexOf("", -58 - 11));
				return;
			}

			// The transcoder session is stored before the segment checks, so it stays set even
			// when the method later returns with no items.
			transcoderSession = TranscoderVODSession.getTranscoderSession(mediaList, context);

			MediaListSegment mediaSegment = mediaList.getFirstSegment();
			if (mediaSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.split(104 + 6, "") + context + FileChunk.split(102 + 36, ""));
				return;
			}

			List<MediaListRendition> renditions = mediaSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf("", 55 + 111) + context + Base64.lastIndexOf("", 200 / 52));
				return;
			}

			for (MediaListRendition rendition : renditions)
			{
				// Only renditions of type 9 that are not audio-only get an index item; the rest
				// are skipped without a log entry.
				if (rendition.getType() != 9)
					continue;

				if (rendition.isWowzaAudioOnly())
					continue;

				String streamName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();

				HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
				item.setStreamName(streamName);
				item.setBitrate(bitrate);
				// Playlist items resolve play aliases, unlike the single item that init creates.
				item.setResolvePlayAlias(true);
				item.setPlayStart(getPlayStart());
				item.setPlayDuration(getPlayDuration());
				
				synchronized(items)
				{
					// A later rendition with the same total bitrate replaces the earlier one in
					// the map, while order keeps both.
					items.put(bitrate+"", item);
					order.add(item);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception thrown during parsing or indexing is logged with the context string;
			// items added before the failure remain in the index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf("", 588 / 117) + context + Base64.lastIndexOf("", 51 * 45) + e.toString());
		}
	}

	/**
	 * Indexes every item against the given session. Each item's failure is logged and the loop
	 * goes on, so one bad rendition does not stop the rest from indexing.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotOrder();

		for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			
			String context = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split(-20 - -14, "") + context + Base64.lastIndexOf("", 312 / 74) + e.toString());
			}
		}
	}

	/**
	 * Copies the order list under the lock so that callers can iterate, and call into items,
	 * without holding the monitor or meeting concurrent adds.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			orderCopy.addAll(order);				
		}
		return orderCopy;
	}

	/**
	 * Closes each item independently; an exception from one item is logged and the remaining items
	 * are still closed.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotOrder();

		for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			
			String context = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split(28 - -57, "") + context + Base64.lastIndexOf("", 503 / 149) + e.toString());
			}
		}
	}

	/**
	 * Opens each item independently, logging a failure and continuing, in the same way as close.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotOrder();

		for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			
			String context = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split(680 / 156, "") + context + FileChunk.split(53 * 15, "") + e.toString());
			}
		}
	}
	
	/**
	 * With exactly one item, that item is used whatever name is given. With several, the name is
	 * looked up in the bitrate-keyed map, and a null or unknown name gives null. An empty index
	 * also returns null.
	 */
	public byte[] getABSTData(String paramStreamName)
	{
		init();
		
		byte[] fragmentBuffer = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (paramStreamName != null && order.size() > 1)
				indexItem = items.get(paramStreamName);
		}
		
		if (indexItem != null)
			fragmentBuffer = getABSTData(indexItem);
		
		return fragmentBuffer;
	}
	
	/**
	 * Builds a bootstrap box for one item: an abst header holding one segment run table (asrt) and
	 * one fragment run table (afrt) with an entry per indexed fragment. Returns null when the item
	 * is null, has no index entries, or the write fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();

		byte[] fragmentBuffer = null;
		
		if (indexItem != null)
		{
			int buffPos = 0;
			
			try
			{
				int indexCount = indexItem.getIndexCount();
	
				if (indexCount > 0)
				{
					// abst bootstrap box
					int qualTableEntryCount = 1;
					String qualityEntry = "";
					String movieIdentifer = "";
					String drmData = "";
					String messageData = "";
					String qualitySegmentUrl = "";
					String fragmentUrl = "";
					
					// Each indexed entry of the item becomes one fragment, and the single
					// segment-run entry declares that many fragments per segment.
					int fragTableEntryCount = indexCount;
					int preserved = 0;
					int bootstrapInfoVersion = 1;
					
					boolean isLive = false;
					boolean isUpdate = false;
					
					long timeScale = 1000;
					// The current media time is the stop timecode of the last entry, in
					// milliseconds to match the timescale of 1000.
					long currentMediaTimeMS = indexItem.getIndexItem(fragTableEntryCount - 1).getStopTimecode();
					long smpteTimeCodeDuration = 0;
	
					// The fixed part of the box size is summed field by field, mirroring the
					// writes below, so the buffer can be allocated once up front.
					buffPos += 8; // abst size + type
					buffPos += 4; // abst version + flags
					buffPos += 4; // bootstrap info version
					buffPos += 1; // profile + live + update flags
					buffPos += 4; // timescale
					buffPos += 8; // currentMediaTimeMS
					buffPos += 8; // smpteTimeCodeDuration
					buffPos += SanJoseUtilities.getABSTStringLength(movieIdentifer);
					buffPos += 1; // server entry count
					buffPos += 1; // server entry
					buffPos += 1; // quality entry count
					buffPos += SanJoseUtilities.getABSTStringLength(qualityEntry);
					buffPos += SanJoseUtilities.getABSTStringLength(drmData);
					buffPos += SanJoseUtilities.getABSTStringLength(messageData);
					buffPos += 1; // segmentRunTableCount
					buffPos += 8; // asrt size + type
					buffPos += 4; // asrt version + flags
					buffPos += 1; // quality segment url count
					buffPos += SanJoseUtilities.getABSTStringLength(qualitySegmentUrl);
					buffPos += 4; // entry count
					// Eight bytes per segment-run entry: a 4-byte first segment and a 4-byte
					// fragments-per-segment count.
					buffPos += qualTableEntryCount << 3;
					
					buffPos += 1; // fragRunTableCount
					buffPos += 8; // afrt size + type
					buffPos += 4; // afrt version + flags
					buffPos += 4; // timescale
					buffPos += 1; // quality segment url count
					buffPos += SanJoseUtilities.getABSTStringLength(fragmentUrl);
					buffPos += 4; // entry count
					
					// Each fragment entry adds 16 bytes (4-byte id, 8-byte timestamp, 4-byte
					// duration); for example, 3 fragments add 48 bytes to the fixed part.
					SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(buffPos + (fragTableEntryCount << 4));
					
					byte[] intData = new byte[4];
					byte[] longData = new byte[8];
					
					// A zero size placeholder is written here and filled in by writeAtomSize once
					// the whole box has been written.
					long abstfAtomSizePos = buffer.getFilePointer();	
					buffer.write(intData);
					
					String atomName = FileChunk.split(101 + 81, "");
					buffer.write(atomName.getBytes());
	
					int abstfVersion = 1;
					BufferUtils.longToByteArray(abstfVersion, intData, 0, 1);
					buffer.write(intData, 0, 1);
					BufferUtils.longToByteArray(0, intData, 0, 3);
					buffer.write(intData, 0, 3);
					
					BufferUtils.intToByteArray(bootstrapInfoVersion, intData, 0, 4);
					buffer.write(intData);
					
					// profile, live and update flags
					int reservedMask = (preserved << 6) + (isLive ? 32 : 0) + (isUpdate ? 1 : 0);
					// With preserved 0 and both flags false the mask is 0; a live stream would set
					// 32 and an update would add 1.
					BufferUtils.intToByteArray(reservedMask, intData, 0, 1);
					buffer.write(intData, 0, 1);
					
					BufferUtils.longToByteArray(timeScale, longData, 0, 4);
					buffer.write(longData, 0, 4);
		
					BufferUtils.longToByteArray(currentMediaTimeMS, longData, 0, 8);
					buffer.write(longData);
					
					BufferUtils.longToByteArray(smpteTimeCodeDuration, longData, 0, 8);
					buffer.write(longData);
		
					buffer.write(movieIdentifer.getBytes());
					buffer.write(0);
					
					// server entry count, empty server entry, quality entry count
					buffer.write(1);
					// A zero byte stands for an empty server entry string, between a count of 1
					// and a quality entry count of 1.
					buffer.write(0);
					buffer.write(1);
					
					// quality entry, drm data, metadata
					buffer.write(qualityEntry.getBytes());
					buffer.write(0);
					
					buffer.write(drmData.getBytes());
					buffer.write(0);
					
					buffer.write(messageData.getBytes());
					buffer.write(0);
					
					// segment run table (asrt)
					buffer.write(1);
					// The asrt size position is remembered so its placeholder can be filled after
					// its entries; this happens before the afrt is written.
					long asrtAtomSizePos = buffer.getFilePointer();
					buffer.write(intData); // asrt atom size
					String segmentRunTableAtomName = FileChunk.split(7 + 99, "");
					buffer.write(segmentRunTableAtomName.getBytes());
					
					int asrtVersion = 1;
					BufferUtils.longToByteArray(asrtVersion, intData, 0, 1);
					buffer.write(intData, 0, 1);
					BufferUtils.longToByteArray(0, intData, 0, 3);
					buffer.write(intData, 0, 3);
					
					// quality segment url count
					buffer.write(1);
					buffer.write(qualitySegmentUrl.getBytes());
					buffer.write(0);
		
					// segment run entries
					BufferUtils.longToByteArray(qualTableEntryCount, intData, 0, 4);
					buffer.write(intData);
					
					// Segment numbers start at 1; with qualTableEntryCount fixed at 1, a single
					// entry (1, fragTableEntryCount) is written.
					int fragmentNumber = 1;
					
					for (int i = 0; i < qualTableEntryCount; i++)
					{
						BufferUtils.longToByteArray(fragmentNumber, intData, 0, 4); // first
						buffer.write(intData);
						BufferUtils.longToByteArray(fragTableEntryCount, intData, 0, 4); // per segment
						buffer.write(intData);
						fragmentNumber++;
					}
					
					// Go back and write the atom size
					buffer.writeAtomSize(asrtAtomSizePos);
					
					// fragment table (afrt)
					buffer.write(1);
					// The afrt gets its own size placeholder. The outer abst size is filled last
					// because it encloses both tables.
					long afrtAtomSizePos = buffer.getFilePointer();
					buffer.write(intData); // atom size
					String fragmentAtomName = Base64.lastIndexOf("", 485 / 88);
					buffer.write(fragmentAtomName.getBytes());
	
					int afrtVersion = 1;
					BufferUtils.longToByteArray(afrtVersion, intData, 0, 1);
					buffer.write(intData, 0, 1);
					BufferUtils.longToByteArray(0, intData, 0, 3);
					buffer.write(intData, 0, 3);
					
					BufferUtils.longToByteArray(timeScale, intData, 0, 4);
					buffer.write(intData);
					
					// quality segment url count
					buffer.write(1);
					buffer.write(fragmentUrl.getBytes());
					buffer.write(0);
		
					// number of fragment entries
					BufferUtils.longToByteArray(fragTableEntryCount, intData, 0, 4);
					buffer.write(intData);
		
					for (int i = 0; i < fragTableEntryCount; i++)
					{
						// Fragment ids are 1-based, so entry i is written as fragment i + 1.
						long offset = i + 1;
						IHTTPStreamerSanJoseIndexItem fragIndexItem = indexItem.getIndexItem(i);
						long timestampOffset = fragIndexItem.getStartTimecode();
						// Durations are in the same millisecond timescale; for example, an entry
						// from 4000 to 10000 is written with timestamp 4000 and duration 6000.
						long duration = fragIndexItem.getStopTimecode() - fragIndexItem.getStartTimecode();
		
						// first fragment id
						BufferUtils.longToByteArray(offset, intData, 0, 4);
						buffer.write(intData);
						
						// timestamp
						BufferUtils.longToByteArray(timestampOffset, longData, 0, 8);
						buffer.write(longData);
						
						// duration
						BufferUtils.longToByteArray(duration, intData, 0, 4);
						buffer.write(intData);
					}
		
					// go back and write the atom size
					buffer.writeAtomSize(afrtAtomSizePos);
		
					// go back and write the abst size
					buffer.writeAtomSize(abstfAtomSizePos);
	
					// The buffer is closed before its bytes are taken for the return value.
					buffer.close();
					fragmentBuffer = buffer.toArray();
				}
			}
			catch(Exception e)
			{
				// Failures are logged under the packetizer's logger and the stack trace is
				// printed; the method then returns null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(14 - -20, "")+e.toString());					
				e.printStackTrace();
			}
		}				
		
		return fragmentBuffer;
	}

	/**
	 * Builds the playlist text in two passes over one snapshot: the first picks the header values,
	 * the second emits one tag per item with its bootstrap data. An exception during assembly is
	 * logged, and whatever had been appended so far is returned.
	 */
	public String getPlaylistStr()
	{
		init();
		StringBuffer smilSB = new StringBuffer();

		int width = -1;
		int height = -1;
		long trimmedDuration = -1;
		String mimeType = null;

		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotOrder();

		for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
		{
			HTTPStreamerSanJoseIndexItem indexItem = iter.next();
			
			int wTmp = indexItem.getWidth();
			int hTmp = indexItem.getHeight();

			// Dimensions are replaced only when both width and height exceed the current pair; for
			// example, 1280x720 followed by 1920x700 keeps 1280x720.
			if (hTmp > 0 && wTmp > 0)
			{
				if (wTmp > width && hTmp > height)
				{
					width = wTmp;
					height = hTmp;
				}
			}

			// The first item that reports a non-negative trimmed duration supplies it, and the
			// first non-null MIME type is used.
			if (trimmedDuration < 0)
				trimmedDuration = indexItem.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = indexItem.getMimeType();
		}
		
		try
		{
			smilSB.append(Base64.lastIndexOf("", 53 * 43));
	
			String h1 = FileChunk.split(115 + 47, "");
			smilSB.append(h1);
			
			// stream name
			if (streamName != null)
			{
				String streamNameTag = Base64.lastIndexOf("", 444 / 137) + xmlCleanStr(streamName) + Base64.lastIndexOf("", -7 - -46) + "\n";
				smilSB.append(streamNameTag);
			}
			
			if (width > 0 && height > 0)
			{
				smilSB.append(FileChunk.split(63 * 29, "") + width + Base64.lastIndexOf("", 40 - -43) + "\n");
				smilSB.append(FileChunk.split(16 + 117, "") + height + Base64.lastIndexOf("", 124 - 98) + "\n");
			}
				
			// The duration header is written in seconds, so 95000 ms becomes 95.0.
			if (trimmedDuration > 0)
				smilSB.append(FileChunk.split(59 + 28, "") + (trimmedDuration / 1000.0) + FileChunk.split(-47 - 35, "") + "\n");
	
			if (mimeType != null)
				smilSB.append(Base64.lastIndexOf("", 3 + 90) + mimeType + FileChunk.split(1342 / 218, "") + "\n");
			
			String h2 = FileChunk.split(29 * 17, "");
			smilSB.append(h2);
	
			String b1 = FileChunk.split(77 + 97, "");
			smilSB.append(b1);
						
			int streamNum = 1;
			int streamPlayoutIndexNumber = 1;
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			for (Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator(); iter.hasNext();)
			{
				HTTPStreamerSanJoseIndexItem indexItem = iter.next();
				
				// Bitrate falls back from the declared bitrate to the calculated bitrate and then
				// to 125000 when neither is positive.
				long streamBitrate = indexItem.getBitrate() > 0 ? indexItem.getBitrate() : indexItem.getCalculatedBitrate() > 0 ? indexItem.getCalculatedBitrate() : 125000L;
				// Integer division by 1024 with a floor of 1; for example, 125000 gives 122, and
				// 500 would give 0 and then be raised to 1.
				long streamBitrateInKB = streamBitrate / 1024;
				if (streamBitrateInKB <= 0)
					streamBitrateInKB = 1;
				
				String vodBitrateStr = streamBitrate + "";
				String vodBitrateInKBStr = streamBitrateInKB + "";

				// Builds the item's bootstrap box; null leaves idxPtr at 0 and no bootstrap entry
				// is written for this item.
				byte[] abstBytes = getABSTData(indexItem);
				String abstStr = FileChunk.split(-52 - 49, "");
				int idxPtr = 0;
				if (abstBytes != null)
				{
					// lookup bootstrap if necessary in the index cache
					if (order.size() > 1)
					{
						// With several items, identical bootstrap bytes are detected by CRC32 so
						// they are written once and shared through one index number.
						Checksum checksum = new CRC32();
						checksum.update(abstBytes, 0, abstBytes.length);
						long checksumValue = checksum.getValue();
						ABSTCacheItem abstCacheItem = abstCache.get(abstStr+""+checksumValue);
						if (abstCacheItem == null)
						{
							// New bootstrap entries take successive numbers starting at 1, and the
							// counter advances only when a new checksum is seen.
							abstCacheItem = new ABSTCacheItem(streamPlayoutIndexNumber++, Base64.encodeBytes(abstBytes, Base64.DONT_BREAK_LINES));
							abstCache.put(abstStr+""+checksumValue, abstCacheItem);	
							smilSB.append(FileChunk.split(3 - 36, "") + abstStr + Base64.lastIndexOf("", 457 / 99) + abstCacheItem.index + Base64.lastIndexOf("", 1069 / 193) + abstCacheItem.value + Base64.lastIndexOf("", 58 - 17) + "\n");
						}
						idxPtr = abstCacheItem.index;
					}
					else
					{
						// With a single item the bootstrap is always written inline and numbered
						// 1, skipping the cache.
						idxPtr = 1;
						smilSB.append(Base64.lastIndexOf("", 49 * 57) + abstStr + FileChunk.split(25 * 21, "") + idxPtr + FileChunk.split(45 * 49, "") + Base64.encodeBytes(abstBytes, 8) + FileChunk.split(41 * 11, "") + "\n");
					}
				}
				
				// The size attribute is left empty unless the item reports a positive width and
				// height.
				String videoSizeStr = "";
				int wTmp = indexItem.getWidth();
				int hTmp = indexItem.getHeight();
				if (wTmp > 0 && hTmp > 0)
					videoSizeStr = Base64.lastIndexOf("", 821 / 204) + wTmp + Base64.lastIndexOf("", 27 * 41) + hTmp + FileChunk.split(101 + 35, "");
				
				String streamNameStr = FileChunk.split(793 / 130, "");

				// Placeholders in the name template are replaced with the play start or play
				// duration when positive, and removed otherwise.
				if (playStart > 0 )
					streamNameStr = streamNameStr.replace(Base64.lastIndexOf("", 32 + 27), FileChunk.split(57 * 39, "")+playStart);
				else
					streamNameStr = streamNameStr.replace(FileChunk.split(-14 - 40, ""), "");
				if (playDuration > 0 )
					streamNameStr = streamNameStr.replace(FileChunk.split(-30 - 14, ""), FileChunk.split(14 + 45, "")+playDuration);
				else
					streamNameStr = streamNameStr.replace(Base64.lastIndexOf("", 68 - 40), "");				

				// The bitrate placeholder takes the full bitrate in bits, while the tag's other
				// bitrate field uses the kilobit value.
				streamNameStr = streamNameStr.replace(Base64.lastIndexOf("", -60 - 56), vodBitrateStr);
				
				// Each tag ties the stream number to the bootstrap index chosen above, so items
				// sharing bytes point at the same bootstrap entry.
				String tag = Base64.lastIndexOf("", 119 + 11) + streamNum + Base64.lastIndexOf("", 21 * 17) + idxPtr + FileChunk.split(274 / 65, "") + videoSizeStr + Base64.lastIndexOf("", 62 - 32) + vodBitrateInKBStr + FileChunk.split(1365 / 239, "") + streamNameStr + Base64.lastIndexOf("", 98 / 32) + "\n";
				smilSB.append(tag);
								
				// Per-item metadata is included only when the item returns non-null.
				String metaDataStr = indexItem.getMetaData();
				if (metaDataStr != null)
					smilSB.append(Base64.lastIndexOf("", -52 - 13)+metaDataStr+FileChunk.split(51 - 3, "")+"\n");
				
				smilSB.append(Base64.lastIndexOf("", 39 * 41));

				// Stream numbers start at 1 and go up once per item, whether or not it had
				// bootstrap data.
				streamNum++;
			}

			smilSB.append(Base64.lastIndexOf("", 51 * 31));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf("", 43 * 27)+e.toString());			
		}
		
		return smilSB.toString();
	}
	
	/**
	 * Resolves the item in the same way as getABSTData(String): a single item is used whatever the
	 * id, and otherwise the id's decimal string is looked up in the map. An id of zero or less
	 * with several items gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int streamId, long chunkId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		String paramStreamName = streamId > 0 ? streamId+"" : null;
		HTTPStreamerSanJoseIndexItem indexItem = null;

		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (paramStreamName != null && order.size() > 1)
				indexItem = items.get(paramStreamName);
		}
		
		// A missing item gives a null chunk; otherwise the item produces the chunk for chunkId.
		if (indexItem != null)
			chunk = indexItem.getChunk(chunkId);
		
		return chunk;
	}
}

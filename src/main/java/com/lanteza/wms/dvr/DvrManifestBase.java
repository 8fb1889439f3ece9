/*
 * Keeps a DVR store's manifest in memory as one DvrChannelManifest per entry type. Added or
 * imported entries are routed to the channel of their type, and for each kind (metadata, time map,
 * codec, chunk) the next free index is raised to one past the highest index seen. Purging takes
 * two calls: getEntriesToPurge asks each channel for a range to drop, then purgeEntries removes
 * those ranges. Reads are forwarded to the channel of the given type and fall back to an empty
 * list, null, -1, 0 or the input time when there is no such channel. Mutations, the counter
 * getters and serialization hold the instance lock, but the forwarding reads take no lock here.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The in-memory manifest of a DVR store: one {@link DvrChannelManifest} per entry type
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	// entry types in the order their channels are created and serialized
	protected static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	/**
	 * Written as the first byte by serialize; deserialize skips this byte without comparing it.
	 */
	private static final int SERIALIZE_VERSION = 1;

	/**
	 * May be null, in which case initialize does nothing.
	 */
	protected DvrStreamStoreBase streamStore = null;
	protected boolean disableManifestRefresh = false;
	/**
	 * A TreeMap keyed by type, so values() and serialize visit channels in ascending order: 0, 8,
	 * 9, 18, 998, 999.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected IDvrTimeMap timeMap = null;

	/**
	 * Each counter is one past the highest index seen for its kind. updateNextIndex only raises
	 * it, so purging entries never lowers it and their indices are not handed out again.
	 */
	protected int nextChunkIndex = 0;
	protected int nextTimeMapIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;

	public DvrManifestBase(DvrStreamStoreBase streamStore)
	{
		this.streamStore = streamStore;
		// Each of the six types gets its own empty channel, and nothing here removes channels, so
		// the null branches below matter only for other type numbers.
		for (int type : CHANNEL_TYPES)
			channels.put(type, new DvrChannelManifest(type, false, 10, 2));
		// The time map keeps this manifest and looks up channel 998 on every call, so it follows
		// later changes, including a channel replaced by deserialize.
		timeMap = new DvrManifestTimeMap(this);
	}

	public void initialize()
	{
		if (streamStore == null)
			return;
		// Fetched before taking the lock, so the call into the store happens outside it.
		String contextStr = streamStore.getContextStr();
		synchronized (this)
		{
			// Every channel, including any added later by deserialize before this runs, gets the
			// same context string.
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.disableManifestRefresh = disable;
	}

	/**
	 * A no-op here; the manifest changes only through add, import, purge and deserialize.
	 */
	public void refreshManifest()
	{
	}

	/**
	 * Here the same as addEntries. importManifest's persist flag chooses between the two, so they
	 * differ only where a subclass overrides this method.
	 */
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
	}

	/**
	 * Puts the entries into their channels without persisting them
	 */
	protected void addEntries(List<DvrManifestEntry> entries)
	{
		// A null list is ignored, and null entries inside it are skipped.
		if (entries == null)
			return;
		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				// An entry whose type has no channel is logged and dropped, and its index does not
				// raise any counter.
				DvrChannelManifest channel = channels.get(entry.getType());
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addEntries: no channel for entry: " + entry);
					continue;
				}
				channel.addToManifest(entry);
				// Example: adding video chunk 41 while nextChunkIndex is 40 raises it to 42; a
				// later index 7 leaves it at 42.
				updateNextIndex(entry.getType(), entry.getIndex());
			}
		}
	}

	private final void updateNextIndex(int type, int index)
	{
		// Types 8, 9, 18 and any other unlisted type share nextChunkIndex, so audio, video and
		// data chunks count from one common maximum.
		switch (type)
		{
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, index + 1);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, index + 1);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, index + 1);
				break;
			default:
				nextChunkIndex = Math.max(nextChunkIndex, index + 1);
				break;
		}
	}

	/**
	 * Collects the other manifest's recorded entries type by type in CHANNEL_TYPES order, then
	 * adds them in one pass, so entries of types outside CHANNEL_TYPES are not copied.
	 */
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
			return;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
		{
			List<DvrManifestEntry> channelEntries = manifest.getRecordedEntries(type);
			if (channelEntries != null)
				entries.addAll(channelEntries);
		}
		if (persist)
			addToManifest(entries);
		else
			addEntries(entries);
	}

	/**
	 * Returns what the channels actually removed, in range order. A null group gives an empty
	 * list, and ranges whose type has no channel are skipped.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRange)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (purgeRange == null)
			return purged;
		synchronized (this)
		{
			for (DvrManifestEntryRange range : purgeRange.ranges)
			{
				DvrChannelManifest channel = channels.get(range.getType());
				if (channel != null)
					purged.addAll(channel.remove(range));
			}
		}
		return purged;
	}

	/**
	 * Only builds the ranges; nothing is removed until the group is passed to purgeEntries.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				if (channel.isEmpty())
					continue;
				int type = channel.getType();
				DvrManifestEntryRange range = null;
				// media chunks go once they end before the purge time; onMetaData, time map and codec
				// entries keep the last one that is still in effect at the purge time
				if (type == 8 || type == 9 || type == 18)
					range = channel.getLiveRangeEndingBeforeTime(purgeTime);
				else
					range = channel.getLiveRangeEndingBeforeTime(purgeTime, true);
				// Null or empty ranges are left out, so an empty group means there is nothing to
				// purge.
				if (range != null && !range.isEmpty())
					group.addRange(range);
			}
		}
		return group;
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel != null && !channel.isEmpty();
	}

	/**
	 * Each media check looks at its channel (video 9, audio 8, data 18, onMetaData 0) and is true
	 * only when that channel has at least one entry.
	 */
	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	/**
	 * Synchronized like the code that writes the counters, so readers see the value left by the
	 * last completed add or deserialize.
	 */
	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	/**
	 * Returns -1 when there is no channel for the type.
	 */
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	/**
	 * Picks the codec entry of channel 999 that starts at or before the DVR time (inclusive), and
	 * null if there is none or the entry has another class.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = channels.get(999);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry) entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = channels.get(0);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry) entry : null;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(startTime);
	}

	/**
	 * With no channel the input time is returned unchanged, as in expandStartTime and
	 * expandEndTime.
	 */
	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	/**
	 * A missing channel gives a fresh empty list, never null, so callers can iterate without
	 * checks.
	 */
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long stopTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, stopTime);
	}

	/**
	 * The range must not be null: its type picks the channel, and its start and end index bound
	 * the entries.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = channels.get(range.getType());
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maximumCount)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, maximumCount);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maximumCount)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, maximumCount);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long stopTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, stopTime);
	}

	/**
	 * Layout: version (1 byte), channel count (4), then per channel its size (4) and its bytes
	 */
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try
		{
			// The lock keeps the channel count and the channel bytes consistent with each other
			// while they are written.
			synchronized (this)
			{
				out.writeByte(SERIALIZE_VERSION);
				out.writeInt(channels.size());
				for (DvrChannelManifest channel : channels.values())
				{
					// skipEntries is handed to each channel unchanged.
					byte[] bytes = channel.serialize(skipEntries);
					out.writeInt(bytes.length);
					out.write(bytes);
				}
			}
		}
		catch (Exception e)
		{
			// On a write error the error is logged, and the bytes written before the failure are
			// still returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return baos.toByteArray();
	}

	/**
	 * Reads the layout that serialize writes. Each channel is rebuilt and stored under the type it
	 * reports, replacing the channel of that type, while channels of types not in the bytes are
	 * kept.
	 */
	public void deserialize(byte[] bytes)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			buffer.get();
			int count = buffer.getInt();
			synchronized (this)
			{
				for (int i = 0; i < count; i++)
				{
					byte[] channelBytes = new byte[buffer.getInt()];
					buffer.get(channelBytes);
					DvrChannelManifest channel = new DvrChannelManifest(0, false, 10, 2);
					channel.deserialize(channelBytes);
					channels.put(channel.getType(), channel);
					// Counters are raised from the restored entries, so new indices continue past
					// the highest one loaded.
					for (DvrManifestEntry entry : channel.getRecordedEntries())
						updateNextIndex(entry.getType(), entry.getIndex());
				}
			}
		}
		catch (Exception e)
		{
			// On a malformed buffer the error is logged, and channels read before the failure stay
			// in place.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString());
		}
	}
}

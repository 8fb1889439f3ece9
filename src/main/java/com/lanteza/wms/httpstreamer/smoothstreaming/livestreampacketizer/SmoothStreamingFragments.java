/*
 * Holds the fragments of one track in a map ordered by start time. All access is guarded by one
 * lock, which getLock also hands out so callers can keep several calls consistent. The packetizer
 * adds fragments and trims old ones; manifest and fragment requests read time ranges, durations
 * and bytes. Queries build new lists and arrays under the lock, but fragments and their byte lists
 * are returned as stored, not copied.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one track (8 audio, 9 video, 18 data) of a live Smooth Streaming packetizer, by start
 * time (100ns units). Keeps at least the buffer's fragment count and duration; answers manifest and fragment requests.
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	/**
	 * Buffer length in milliseconds that trim keeps; trim turns it into ticks with
	 * MILLISTOSILVERLIGHT.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	/**
	 * trim never drops below this many fragments.
	 */
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with a start already in the map replaces the earlier one.
			fragments.put(startTimecode, fragment);
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	/**
	 * Drops the oldest fragments while more than the minimum count remain and the rest still cover the buffer duration
	 * up to the given time (the other track's last fragment start), or up to this track's end when there is none.
	 */
	public void trim(long minTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			long endTimecode = fragments.lastEntry().getValue().getStopTimecode();
			// A nonnegative minTimecode can only pull the end earlier; a negative one leaves the
			// end at this track's last stop.
			if (minTimecode >= 0 && minTimecode < endTimecode)
				endTimecode = minTimecode;
			long targetDuration = smoothBufferTargetDuration * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			while(fragments.size() > smoothBufferMinFragmentCount)
			{
				// Measures from the second fragment, so the first is dropped only if the rest
				// still span the target. Example: starts at 0, 20, 40, 60 and 80 s, end 100 s,
				// target 50 s, minimum 4. Since 100 − 20 ≥ 50, the first is dropped; then four
				// remain and the loop stops.
				Long secondStart = fragments.higherKey(fragments.firstKey());
				if (endTimecode - secondStart.longValue() < targetDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Runs from the first fragment's start to the last one's stop, gaps included; 0 when
			// empty.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return -1;
			// The newest start, or -1 when empty.
			return fragments.lastKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			// Media info comes from the newest fragment only.
			return fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			return fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	/**
	 * @return {first start, last stop, duration of the last minFragmentCount fragments} or null when there is none
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			long stop = list.get(list.size()-1).getStopTimecode();
			// With 10 fragments and minFragmentCount 4, minIndex is 6, so the third value spans
			// the last four; with fewer fragments it spans them all.
			int minIndex = Math.max(0, list.size() - minFragmentCount);
			return new long[]{list.get(0).getStartTimecode(), stop, stop - list.get(minIndex).getStartTimecode()};
		}
	}

	/**
	 * {start, stop} of the fragments starting inside [startTimecode, stopTimecode) (all when startTimecode < 0),
	 * but never fewer than the last minFragmentCount fragments.
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			for(SmoothStreamingFragment fragment : list)
			{
				// The window is half-open, so a fragment starting exactly at stopTimecode is left
				// out.
				if (startTimecode < 0 || (fragment.getStartTimecode() >= startTimecode && fragment.getStartTimecode() < stopTimecode))
					ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
			// When too few fragments match and more exist, the matches are replaced by the newest
			// minFragmentCount: 2 matches out of 10 with a minimum of 4 gives the last 4.
			if (ret.size() < minFragmentCount && list.size() > ret.size())
			{
				ret.clear();
				for(int i=Math.max(0, list.size() - minFragmentCount);i<list.size();i++)
					ret.add(new long[]{list.get(i).getStartTimecode(), list.get(i).getStopTimecode()});
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean infoOnly)
	{
		return getFragmentBytes(startTimecode, infoOnly, 0);
	}

	/**
	 * The fragment that starts at startTimecode, or failing that the one starting nearest to it within toleranceMillis.
	 * A FragmentInfo request (infoOnly) gets the moof box alone.
	 */
	public PacketFragmentList getFragmentBytes(long startTimecode, boolean infoOnly, int toleranceMillis)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(startTimecode);
			if (fragment == null && toleranceMillis > 0)
			{
				long tolerance = toleranceMillis * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				long bestDiff = Long.MAX_VALUE;
				// Searches starts within the tolerance on both sides, ends included, and keeps the
				// closest. On a tie the earlier one wins, because only a strictly smaller
				// difference replaces it.
				for(Map.Entry<Long, SmoothStreamingFragment> entry : fragments.subMap(startTimecode - tolerance, true, startTimecode + tolerance, true).entrySet())
				{
					long diff = Math.abs(entry.getKey().longValue() - startTimecode);
					if (diff < bestDiff)
					{
						bestDiff = diff;
						fragment = entry.getValue();
					}
				}
			}
		}
		if (fragment == null)
			return null;
		// The stored list itself is returned, so callers share it with the map.
		if (!infoOnly)
			return fragment.getFragmentList();
		// the header fragment without the trailing mdat box header
		PacketFragmentList ret = new PacketFragmentList();
		if (!fragment.getFragmentList().getFragments().isEmpty())
		{
			IPacketFragment header = fragment.getFragmentList().getFragments().get(0);
			// A header no longer than a box header yields an empty list.
			if (header.getLen() > MP4FragmentWriter.ATOMHEADERSIZE)
				ret.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen()-MP4FragmentWriter.ATOMHEADERSIZE));
		}
		return ret;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		// Takes effect at the next trim.
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}

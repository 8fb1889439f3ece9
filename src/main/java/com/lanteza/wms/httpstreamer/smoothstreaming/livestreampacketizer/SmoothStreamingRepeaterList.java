/*
 * Keeps one track's repeater items in arrival order and stamps each with the next sequence number
 * as it is added. That makes sequences consecutive across the list. trim drops whole fragments
 * from the front: the first sequence rises, but the numbering stays contiguous. Edges fetch
 * everything from a sequence on, and all methods synchronize on a lock supplied by the caller,
 * which may be shared with other lists.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater items of one track of a live Smooth Streaming packetizer, numbered in order, for edges to fetch from a
 * sequence number on.
 */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			// Overwrites any sequence already set on the holder, and numbering never restarts,
			// even after trim.
			repeaterHolder.setSequence(nextSequence++);
			repeaterItems.add(repeaterHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			int len = repeaterItems.size();
			// Returns -1 when the list is empty, including after a trim has removed everything.
			return len > 0 ? repeaterItems.get(len-1).getSequence() : -1;
		}
	}

	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> outList, long startSequence)
	{
		synchronized(lock)
		{
			// A negative start sequence means everything currently held.
			if (startSequence < 0)
			{
				outList.addAll(repeaterItems);
				return;
			}
			int len = repeaterItems.size();
			if (len == 0)
				return;
			// This works only because sequences are contiguous: with the first item at 40 and
			// startSequence 45, the index is 5. An index past the end adds nothing. A sequence
			// already trimmed away gives a negative index and returns nothing.
			int firstIndex = (int)(startSequence - repeaterItems.get(0).getSequence());
			if (firstIndex < 0)
				return;
			for(int i=firstIndex;i<len;i++)
				outList.add(repeaterItems.get(i));
		}
	}

	/**
	 * Drops the items of the oldest fragments while more than minFragmentCount fragments remain and the remaining
	 * fragments still span targetDuration (ms) up to minTimecode (or up to the last fragment start when minTimecode < 0).
	 */
	public void trim(int minFragmentCount, int targetDuration, long minTimecode)
	{
		synchronized(lock)
		{
			List<Integer> starts = new ArrayList<Integer>();
			for(int i=0;i<repeaterItems.size();i++)
			{
				if (repeaterItems.get(i).getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
					starts.add(i);
			}
			// Nothing is dropped until there are more fragment starts than minFragmentCount.
			if (starts.size() <= minFragmentCount)
				return;
			long endTimecode = repeaterItems.get(starts.get(starts.size()-1)).getStartTime();
			if (minTimecode >= 0 && minTimecode < endTimecode)
				endTimecode = minTimecode;
			// Converts milliseconds into the units of the items' start times.
			long target = targetDuration * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			int removeTo = -1;
			// Example: fragment starts at 0, 20, 40, 60 (in target units), minFragmentCount 2 and
			// target 30. At s=1, 60-20=40 is not below 30, so removeTo becomes the second start.
			// At s=2, 60-40=20 is below 30 and the loop stops, so only the first fragment's items
			// are dropped.
			for(int s=1;s<starts.size() && starts.size()-s >= minFragmentCount;s++)
			{
				if (endTimecode - repeaterItems.get(starts.get(s)).getStartTime() < target)
					break;
				removeTo = starts.get(s);
			}
			// removeTo stays -1 when no fragment qualifies. Any items before the first
			// start-fragment item are dropped together with that first fragment.
			if (removeTo > 0)
				repeaterItems.subList(0, removeTo).clear();
		}
	}
}

/*
 * The producer takes getNextFrame, fills that frame and calls incSentFrames. Consumers release
 * frames either in order with incCurrentFrame or by count with addFrameCounter and markFrameDone.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Book-keeping of a set of native frame buffers used round-robin. Frames are numbered upwards; frame n lies in
 * buffer n % totalFrames. sentFrames frames were filled so far, the frames below currentFrame are free again.
 * A filled frame can carry a count of the consumers that still need it; it is free once all of them marked it done.
 * The caller holds the session lock.
 */
public class TranscoderSessionFrameRing
{
	private long totalFrames = 1;
	private long sentFrames = 0;
	private long currentFrame = 0;
	private Map<Long, Integer> frameCounters = new HashMap<Long, Integer>();

	public long getTotalFrames()
	{
		return totalFrames;
	}

	public void setTotalFrames(long totalFrames)
	{
		this.totalFrames = totalFrames > 0 ? totalFrames : 1;
	}

	/**
	 * The number of the next frame to fill, -1 while all buffers are in use.
	 */
	public long getNextFrame()
	{
		// Example with 4 buffers: sent 6 and current 2 leave 4 frames in use, so the result is -1.
		// Once current reaches 3 the result is 6, which lies in buffer 6 % 4 = 2.
		return (sentFrames - currentFrame) < totalFrames ? sentFrames : -1;
	}

	public void incSentFrames()
	{
		sentFrames++;
	}

	public void incCurrentFrame()
	{
		// Never passes sentFrames, so the free point cannot get ahead of the filled frames.
		if (currentFrame < sentFrames)
			currentFrame++;
	}

	public void addFrameCounter(long frame, int count)
	{
		// A later call for the same frame replaces its count.
		frameCounters.put(new Long(frame), new Integer(count));
	}

	public void markFrameDone(long frame)
	{
		Long key = new Long(frame);
		Integer count = frameCounters.get(key);
		if (count != null)
		{
			if (count.intValue() <= 1)
				frameCounters.remove(key);
			else
				frameCounters.put(key, new Integer(count.intValue() - 1));
		}
		// Recomputed even when the frame had no counter.
		updateCurrentFrame();
	}

	public void markAllFramesDone()
	{
		frameCounters.clear();
		currentFrame = sentFrames;
	}

	/**
	 * currentFrame becomes the lowest frame still counted, or sentFrames when none is. For
	 * example, counters {5:1, 7:2} with 8 sent: marking 5 leaves {7:2} and current becomes 7.
	 */
	private final void updateCurrentFrame()
	{
		long frame = sentFrames;
		for (Long key : frameCounters.keySet())
		{
			if (key.longValue() < frame)
				frame = key.longValue();
		}
		currentFrame = frame;
	}
}

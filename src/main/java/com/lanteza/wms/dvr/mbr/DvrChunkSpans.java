/*
 * Per-store span and gap lists for multi-bitrate alignment. Spans keep the order of the addSpan
 * calls and gaps are sorted by the TreeSet; getSpansAndGaps merges both into one timeline.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of contiguous chunks of one store, in recording order, and the gaps found between them
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * Being a TreeSet, it returns gaps sorted and drops a gap that compares equal to one already
	 * present.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public List<DvrChunkSpan> getSpans()
	{
		// Returns the live list, so changes made through it change this object.
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	/**
	 * The spans and the gaps merged into one list ordered by start time in the given time scale
	 * (a gap before a span starting at the same time)
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		ArrayList<Object> segments = new ArrayList<Object>();
		int spanIndex = 0;
		for (DvrSpanGap gap : gaps)
		{
			// The strict less-than places a span starting exactly at a gap's start after that gap.
			// Example: spans at 0, 10 and 20 with a gap at 10 give span 0, gap, span 10, span 20.
			while (spanIndex < spans.size() && DvrTimeScaleUtils.getTime(spans.get(spanIndex), timeScale) < gap.startTime)
				segments.add(spans.get(spanIndex++));
			segments.add(gap);
		}
		while (spanIndex < spans.size())
			segments.add(spans.get(spanIndex++));
		return segments;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans[" + identifier + ", spans=" + spans + ", gaps=" + gaps + "]";
	}
}

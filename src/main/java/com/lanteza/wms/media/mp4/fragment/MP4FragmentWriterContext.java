package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one fragment write: the stack of start offsets of the atoms still open.
 */
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int offset)
	{
		startLocs.add(new Integer(offset));
	}

	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}

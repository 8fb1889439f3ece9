/*
 * Data holder for one segment entry of a VOD HLS index. Whoever builds the index sets the
 * position, time range, video sample bounds and CupertinoEncInfo, and reads them back when the
 * segment is filled.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One VOD segment of an HLS index: its time range and, for video files, its first and last video sample
 * (-1: up to the end; -2: up to the stop time).
 */
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	/**
	 * All fields start at 0 or null and change only through the setters; no setter checks that
	 * start comes before stop.
	 */
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	private CupertinoEncInfo encInfo = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	/**
	 * Lists the index, times and sample bounds, but not the CupertinoEncInfo.
	 */
	@Override
	public String toString()
	{
		return "HTTPStreamerCupertinoIndexItemH264[index:"+index+" start:"+startTimecode+" stop:"+stopTimecode+" startVideoSample:"+startVideoSample+" lastVideoSample:"+lastVideoSample+"]";
	}
}

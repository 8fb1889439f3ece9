/*
 * Keeps the start and stop timecodes and the position that every SanJose index entry has;
 * subclasses add format-specific fields.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	/**
	 * Both timecodes start at 0; getTrimmedDuration subtracts the first entry's start from the
	 * last entry's stop.
	 */
	private long			startTimecode = 0;
	private long			stopTimecode = 0;
	private int				index = 0;

	public HTTPStreamerSanJoseIndexItemBase()
	{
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

	public int getIndex()
	{
		return this.index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
}

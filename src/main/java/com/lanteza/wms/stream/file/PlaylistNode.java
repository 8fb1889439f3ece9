/*
 * Holds one playlist entry: its source URL and name, the requested start, length and reset mode,
 * the extension and query text, plus further per-entry values such as duration, size, start and
 * stop timecodes, reader data and a not-found flag. It has no logic beyond the two timecode
 * validity checks, so its defaults matter: a new node has playStart -2, playLen -1, playReset 1
 * and both timecodes -1.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
	private String name;
	private String id;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;

	/**
	 * These are defaults for when setters aren't called; MediaStreamFilePlay.setName overwrites
	 * playStart, playLen, playReset, streamExt and queryStr on every node it creates.
	 */
	private double playStart = -2;
	private double playLen = -1;
	private int playReset = 1;
	/**
	 * The default extension is computed once per node; setStreamExt replaces it and accepts any
	 * value, including null.
	 */
	private String streamExt = FileChunk.split(1330 / 250, "");
	private String queryStr = "";

	/**
	 * readerData and extra are untyped slots that this class never reads, so their type is an
	 * agreement between the code that sets them and the code that gets them.
	 */
	private Object readerData = null;

	/**
	 * -1 marks a timecode as unset, and the validity checks test for exactly that value, so a real
	 * timecode of -1 reads as unset.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	
	/**
	 * False on creation and changed only through its setter, giving one flag per entry.
	 */
	private boolean sentStreamNotFound = false;
	

	/**
	 * Assigns null to the two Object fields, the same values their initialisers already give.
	 */
	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public boolean isStartTCValid()
	{
		boolean ret = startTC != -1;
		return ret;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		boolean ret = stopTC != -1;
		return ret;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

}

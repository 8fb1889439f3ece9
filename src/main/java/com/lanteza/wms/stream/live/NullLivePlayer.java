/*
 * Implements every ILivePlayer call as a no-op. The play overloads return false or 0, length and
 * size return 0, and the control and lifecycle methods keep no state. Calls may therefore come in
 * any order and any number of times.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing; repeater players extend it and write what they fetch themselves.
 */
public class NullLivePlayer implements ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	/**
	 * A subclass that writes packets itself overrides these methods; otherwise callers get false
	 * or 0 from every play overload.
	 */
	public boolean play()
	{
		return false;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats)
	{
		return 0;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats)
	{
		return 0;
	}

	public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void seek(int timecode)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void reset(boolean functionCall)
	{
	}

	public void resetNoLookup()
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * length and size do not depend on earlier calls, since nothing is kept.
	 */
	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}
}

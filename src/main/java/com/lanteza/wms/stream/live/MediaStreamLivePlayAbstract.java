/*
 * Forwards every play, naming, seek, pause, reset and lifecycle call of a play stream to its
 * ILivePlayer, so the player alone decides what is sent. init runs the base init first, then
 * player.init with the same stream and map, so a subclass must set player before calling it. Only
 * setBufferTime also updates the base stream. shutdown, close and updateLoggingValues reach only
 * the player and never call the base versions.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Plays a live stream through the live player that the subclass sets (field player) before it calls init.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	protected ILivePlayer player = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		player.init(stream, streams);
	}

	public boolean play()
	{
		return player.play();
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	/**
	 * Returns whatever int the player gives. With NullLivePlayer that is always 0, and the boolean
	 * play overloads always return false.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats)
	{
		return player.play(out, audioObj, videoObj, dataObj, playStats);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, playStats);
	}

	public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		// The buffer time is stored in the base stream first and then given to the player, so both
		// hold the same value.
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void reset(boolean functionCall)
	{
		player.reset(functionCall);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void close()
	{
		player.close();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}

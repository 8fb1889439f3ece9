/*
 * Declares the player operations that a live play stream forwards one for one. init binds the
 * player to its stream and stream map. setName, switchName and stopName pick a stream by name with
 * start, length and transition. The play overloads write packets to an output stream, using AMF
 * objects for audio, video and data plus a stats array. Seek, pause, buffer time, reset, shutdown
 * and close control the player over its life, and length and size report what it plays.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Sends a live stream's packets to one player; MediaStreamLivePlayAbstract hands its calls to it.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);

	public boolean play();

	public boolean play(IMediaStream stream);

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats);

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats);

	public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void seek(int timecode);

	public void pause(int pause, long timecode);

	public void pauseRaw(int pause, long timecode);

	public void setBufferTime(int bufferTime);

	public void reset(boolean functionCall);

	public void resetNoLookup();

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void shutdown();

	public void close();

	public void updateLoggingValues();

	public double length();

	public long size();
}

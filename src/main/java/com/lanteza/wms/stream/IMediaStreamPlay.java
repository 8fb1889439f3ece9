/*
 * Contract for the play side of a media stream. init binds it to its parent stream and the stream
 * map, and setName, switchName and stopName take the same name, alias, extension, query, start,
 * length and reset arguments. The remaining methods control playback through seek, pause, buffer
 * time, reset, interrupt, shutdown and close, and report length and size.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap streams);

	public IMediaStream getParent();

	public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);

	public boolean play();

	/**
	 * This form writes to an OutputStream through the given AMF objects and returns an int, unlike
	 * the boolean play above.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats);

	public void seek(int timecode);

	public void pause(int pause, long timecode);

	public void pauseRaw(int pause, long timecode);

	public void setBufferTime(int bufferTime);

	public void reset(boolean resetCache);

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

/*
 * Adapts MediaStreamPlay to an RTPPlayer: init creates the player for the stream, and the
 * packet-writing play hands off to it while the parent map is open. Target sequences, reset and
 * shutdown pass through to the player; once shutdown clears it, every delegating call returns 0,
 * returns false or does nothing.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// player of the client-less stream that an RTPStream in play mode creates (stream type's play class)
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer rtpPlayer = null;

	public MediaStreamRTPPlay()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		this.rtpPlayer = new RTPPlayer(stream);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetVideoPacketSeq(seq);
	}

	public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void seek(int outPts)
	{
	}

	public void pause(int timecode, long position)
	{
	}

	public void pauseRaw(int timecode, long position)
	{
	}

	/**
	 * Returns 0 without touching the player when the parent is closed; otherwise the byte count
	 * RTPPlayer.play reports for out.
	 */
	public int play(OutputStream out, AMFObj amfCmd, AMFObj amfMetaData, AMFObj amfProps, long[] pn)
	{
		if (!super.parent.isOpen())
			return 0;

		if (rtpPlayer != null)
			return rtpPlayer.play(super.parent, out);
		return 0;
	}

	/**
	 * True only while the parent is open and the player exists; nothing is sent here.
	 */
	public boolean play()
	{
		if (!super.parent.isOpen())
			return false;

		return (rtpPlayer != null);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean resetCache)
	{
		if (rtpPlayer != null)
			rtpPlayer.reset();
	}

	/**
	 * The player is dropped after its own shutdown, so only a new init gives this object a player
	 * again.
	 */
	public void shutdown()
	{
		if (rtpPlayer != null)
			rtpPlayer.shutdown();
		this.rtpPlayer = null;
	}

	public void close()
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

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}

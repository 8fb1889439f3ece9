/*
 * The target name, base stream name and transition are set once in the constructor. The search
 * state sits in public fields that any holder may change, starting at -1, 0 or false to mean not
 * yet found.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream; LivePlayer fills in the
 * sequence and timecode fields while it looks for the point to switch at.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String baseStreamName = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String baseStreamName, int playerTransition)
	{
		this.name = name;
		this.baseStreamName = baseStreamName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}

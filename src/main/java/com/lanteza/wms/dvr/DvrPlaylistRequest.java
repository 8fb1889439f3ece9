/*
 * Carries the time range and time scale of a DVR playlist request, defaulting to DVR time with
 * start and end both 0. A request counts as live exactly when no end greater than zero has been
 * set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;
	
	public DvrPlaylistRequest()
	{
		
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long start)
	{
		this.playlistStart = start;
	}
	
	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long end)
	{
		this.playlistEnd = end;
	}
	
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	/**
	 * An end of 0 or below means unspecified, so 0 cannot serve as a real end bound; setting any
	 * positive end turns the request from live to bounded.
	 */
	public boolean hasSpecifiedEnd()
	{
		 return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", -4-(-3)), isLiveRequest()? Base64.lastIndexOf("", 39+(4)) : Base64.lastIndexOf("", 35-(9)), timeScale, playlistStart, hasSpecifiedEnd()? ""+playlistEnd : Base64.lastIndexOf("", 82+(101)));
	}
}

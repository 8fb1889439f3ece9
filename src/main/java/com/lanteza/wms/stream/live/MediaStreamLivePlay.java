/*
 * Creates the LivePlayer before super.init, because the base init calls player.init and needs the
 * player set.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Plays a live stream published on this server to one client through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		player = new LivePlayer(this);
		super.init(stream, streams);
	}
}

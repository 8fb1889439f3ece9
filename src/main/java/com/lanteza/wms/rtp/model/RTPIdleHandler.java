/*
 * Idle callback bound to a single RTP session, given to it at construction.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// drives an RTP session that has no RTSP connection (a stream sent out by RTPUtils.startRTPPull)
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long timeNow)
	{
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// Sessions that have no stream are skipped, and the stream's idle is called with both
		// arguments null.
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}

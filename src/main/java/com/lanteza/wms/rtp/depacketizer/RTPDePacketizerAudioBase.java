/*
 * Shared base for audio depacketizers. sendPacket maps a packet's RTP timecode to milliseconds
 * through the RTCP handler using the track timescale, then writes it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
	}

	protected void sendPacket(RTPTrack track, RTPPacket rtpPacket, boolean parseCodecInfo)
	{
		try
		{
			int timescale = track.getTimescale();

			// The conversion uses whatever anchor is set, so callers check isTimeSyncReady first.
			long ts = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);

			if (debugLog)
				rtpPacket.setDebugLog(true);

			rtpPacket.write(track, ts, parseCodecInfo);

		}
		catch (Exception e)
		{
			// A failed write is logged and that packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", 35 + 22) + e.toString());
			e.printStackTrace();
		}
	}

}

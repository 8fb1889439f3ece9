/*
 * Shared base for video depacketizers that writes a completed RTPPacket to its track. sendPacket
 * writes only when the shared rtcpHandler reports time sync ready for the packet's timecode,
 * converting that timecode with the track timescale. A codec 7 packet needs codec config first: if
 * isCodecConfig reports none, the method tries to build one from the packet's own parameter sets
 * and stores it on the track, and it holds the packet back if that fails. Subclasses override
 * isCodecConfig and getCodecConfig, whose defaults report no config.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared by the first packet actually written, for any codec, so a codec 7 config is written
	 * ahead of that packet only.
	 */
	protected boolean isFirstPacket = true;

	public RTPDePacketizerVideoBase()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket currentPacket, boolean flush)
	{
		try
		{
			int timescale = track.getTimescale();
	
			boolean haveSpropConf = isCodecConfig(track);
	
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			
			// H.264 (codec 7) needs SPS/PPS before it can be written
			if (currentPacket.getCodec() == 7 && !haveSpropConf)
			{
				// Tries the SPS and PPS carried in the packet itself, formatted with the track's
				// profile-level-id bytes.
				RTPPacketCodecConfigInfo rtpInfo = currentPacket.getH264CodecConfigInfo(track);
				if (rtpInfo != null)
				{
					byte[] profileLevelId = track.getProfileLevelIdBytes();
					byte[] spspps = RTPUtils.formatH264CodecConfig(rtpInfo.sps, rtpInfo.ppss, profileLevelId);
					track.setCodecConfig(spspps);
					haveSpropConf = true;
				}
			}
			
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// A codec 7 packet still without config is dropped, not queued.
				if (!(currentPacket.getCodec() == 7 && !haveSpropConf))
				{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
		
					if (isFirstPacket)
					{
						if (currentPacket.getCodec() == 7)
						{
							byte[] spspps = getCodecConfig(track);
							if (debugLog)
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.split(25 * 33, "")+(spspps == null ? FileChunk.split(3 * 55, "") : DebugUtils.formatBytes(spspps)));
							if (spspps != null)
								RTPUtils.writeCodecConfig(track, adjTimecode, spspps);
						}
						isFirstPacket = false;
					}
					
					if (debugLog)
						currentPacket.setDebugLog(true);
					
					currentPacket.write(track,adjTimecode, flush);
				}
			}
		}    	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", 53 + 2)+e.toString());
			e.printStackTrace();
		}
	}
}

/*
 * Turns the AMF packets of a stream into RTP output for one track and describes that track for SDP
 * through RTPDescribeInfo. init receives the application instance and the session; handleAMFPacket
 * and flushPackets write to the given output stream and return an int result.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket codecConfigPacket);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket codecConfigPacket, int rtpPT, int trackId);

	/**
	 * RTPPacketizerRTCPSender copies both counts into its sender reports, and it sends no report
	 * while isRTPWrapped is false.
	 */
	public long getPacketCount();

	public long getRTCPOctetCount();

	public boolean isRTPWrapped();

	public void setRTPWrapped(boolean isRTPWrapped);

	public int getNextSequence();
}

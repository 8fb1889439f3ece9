/*
 * init receives the session and the packetizer whose counts will be reported, and it must run
 * before sendRTCP. sendRTCP may write nothing and return 0; RTPPacketizerRTCPSender does so
 * between report intervals.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);

	// returns the bytes written to outputStream
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}

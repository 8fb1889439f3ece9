/*
 * Builds one compound RTCP packet, a sender report followed by an SDES chunk, and writes it
 * through the track. init must run first, because it sets the CNAME bytes that sendRTCP copies
 * into every packet. Reports go out at most once per SENDINTERVAL milliseconds, and only for
 * tracks that have RTCP and whose packetizer wraps them as RTP.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.net.InetAddress;

// RTCP sender reports (RFC 3550 6.4.1) with an SDES CNAME item (6.5), sent with the outgoing RTP packets of a track
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDINTERVAL = 5000;
	// seconds from 1900-01-01 (NTP epoch) to 1970-01-01
	public static final long NTPEPOCHOFFSET = 2208988800L;

	private long lastSendTime = -1;
	private byte[] cname = null;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		// The CNAME host falls back from the session's server IP to this machine's address, and
		// then to "localhost" if the lookup throws.
		String host = rtpSession == null ? null : rtpSession.getServerIp();
		try
		{
			if (host == null)
				host = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			host = "localhost";
		}
		cname = ("rtp@" + host).getBytes();
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int sendBytes = 0;
		try
		{
			if (!rtpTrack.isRTCP() || !packetizer.isRTPWrapped())
				return 0;

			long now = System.currentTimeMillis();
			// lastSendTime starts at -1, so the first call always sends; it is updated before the
			// packet is built, so a failed send still waits a full interval.
			if (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL)
				return 0;
			lastSendTime = now;

			long ssrc = rtpTrack.getSSRC();
			int timescale = rtpTrack.getTimescale();
			if (timescale <= 0)
				timescale = 1000;

			int sdesLen = 4 + 4 + 2 + cname.length;
			// Example: a 12-byte CNAME gives 22, which is padded by 2 to 24; a length already a
			// multiple of 4 gets four more zero bytes, so the terminating zero is always there.
			sdesLen += 4 - (sdesLen % 4); // item list ends with a zero byte, chunk padded to 32 bits
			// The sender report takes the first 28 bytes, so its length field is 28/4 - 1 = 6.
			byte[] data = new byte[28 + sdesLen];

			// sender report
			data[0] = (byte)0x80;
			data[1] = (byte)RTCPHandler.RTCPPACKETTYPE_SR;
			BufferUtils.intToByteArray(6, data, 2, 2);
			BufferUtils.longToByteArray(ssrc, data, 4, 4);
			BufferUtils.longToByteArray((now / 1000) + NTPEPOCHOFFSET, data, 8, 4);
			// Fraction of a second scaled to 2^32; for example, 500 ms gives 0x80000000.
			BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, data, 12, 4);
			// Example: timecode 2000 ms with timescale 90000 gives an RTP timestamp of 180000.
			BufferUtils.longToByteArray((timecode * timescale) / 1000, data, 16, 4);
			BufferUtils.longToByteArray(packetizer.getPacketCount(), data, 20, 4);
			BufferUtils.longToByteArray(packetizer.getRTCPOctetCount(), data, 24, 4);

			// source description: one chunk with the CNAME
			data[28] = (byte)0x81;
			data[29] = (byte)RTCPHandler.RTCPPACKETTYPE_SDES;
			BufferUtils.intToByteArray((sdesLen / 4) - 1, data, 30, 2);
			BufferUtils.longToByteArray(ssrc, data, 32, 4);
			data[36] = 1;
			data[37] = (byte)cname.length;
			System.arraycopy(cname, 0, data, 38, cname.length);

			sendBytes += rtpTrack.sendRCTPMessage(outputStream, data, 0, data.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: " + e.toString());
		}
		return sendBytes;
	}
}

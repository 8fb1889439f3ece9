/*
 * Tracks one incoming RTP source for a report block. Each packet updates the highest sequence
 * number, the wrap count and the jitter, and each fillInRTCP call reads these and closes a loss
 * interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;

import java.net.SocketAddress;

// receiver statistics and the report block of an RTCP receiver report (RFC 3550 6.4.2, A.3, A.8)
public class RTPReceiverReportHandler
{
	private long sourceSSRC = -1;
	private long baseSeq = -1;
	private long maxSeq = -1;
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long transit = -1;
	private double jitter = 0.0;
	private long startTime = -1;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < RTPPacketizerBase.RTPHEADERSIZE)
			return;

		// The last packet's SSRC replaces any earlier one.
		long seq = BufferUtils.byteArrayToLong(buffer, offset+2, 2);
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		sourceSSRC = BufferUtils.byteArrayToLong(buffer, offset+8, 4);

		if (baseSeq == -1)
		{
			baseSeq = seq;
			maxSeq = seq;
		}
		else
		{
			// Example: maxSeq 65530 and seq 3 give delta 9, a forward step across the wrap, so
			// cycles grows by 65536. A late seq 65525 gives delta 65531 and leaves maxSeq
			// unchanged.
			long delta = (seq - maxSeq) & 0xFFFF;
			if (delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		// Late and duplicate packets are counted too.
		received++;

		int timescale = 0;
		try
		{
			if (rtpTrack != null)
				timescale = rtpTrack.getTimescale();
		}
		catch (Exception e)
		{
		}

		if (timescale > 0)
		{
			long now = System.currentTimeMillis();
			if (startTime == -1)
				startTime = now;
			// Arrival is in track clock units: 20 ms at 90000 is 1800.
			long arrival = ((now - startTime) * timescale) / 1000;
			long newTransit = arrival - timestamp;
			if (transit != -1)
			{
				long d = Math.abs(newTransit - transit);
				jitter += (d - jitter) / 16.0;
			}
			transit = newTransit;
		}
	}

	// writes one 24-byte report block at offset; returns false when nothing was received yet
	public synchronized boolean fillInRTCP(byte[] data, int offset, long senderSSRC)
	{
		if (received <= 0)
			return false;

		long ssrc = sourceSSRC >= 0 ? sourceSSRC : senderSSRC;
		long extendedMax = cycles + maxSeq;
		// Example: base 100, maxSeq 199 and no wraps give 100 expected; with 95 received, 5 are
		// lost.
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Clamped to the 24-bit signed range of the field.
		if (lost > 0x7FFFFF)
			lost = 0x7FFFFF;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		// Each call starts a new interval, so the fraction covers only the packets since the
		// previous report.
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, data, offset, 4);
		data[offset+4] = (byte)(fraction & 0xFF);
		BufferUtils.longToByteArray(lost, data, offset+5, 3);
		BufferUtils.longToByteArray(extendedMax, data, offset+8, 4);
		BufferUtils.longToByteArray((long)jitter, data, offset+12, 4);
		// no sender report time is kept here: LSR and DLSR are zero
		BufferUtils.longToByteArray(0, data, offset+16, 4);
		BufferUtils.longToByteArray(0, data, offset+20, 4);
		return true;
	}
}

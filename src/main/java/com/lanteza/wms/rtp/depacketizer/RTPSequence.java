/*
 * Keeps wrap state between packets: highestSeq is the newest number seen, cycles holds the wraps
 * so far in steps of 65536, and value holds the last result, which stays -1 until a packet of four
 * or more bytes arrives.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	private long highestSeq = -1;
	private long cycles = 0;
	private long value = -1;

	// extends the 16-bit RTP sequence number of each packet (RFC 3550 A.1) to a value that does not wrap
	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;

		long seq = BufferUtils.byteArrayToLong(buffer, offset+2, 2);

		if (highestSeq == -1)
		{
			highestSeq = seq;
			value = seq;
			return;
		}

		long delta = seq - highestSeq;
		// Example: highestSeq 65530 and seq 3 give delta -65527, a forward wrap, so cycles becomes
		// 65536 and value becomes 65536 + 3 = 65539.
		if (delta < -0x8000)
		{
			cycles += 0x10000;
			highestSeq = seq;
			value = cycles + seq;
		}
		else if (delta > 0x8000)
		{
			// late packet from before the last wrap
			value = cycles - 0x10000 + seq;
		}
		else
		{
			if (delta > 0)
				highestSeq = seq;
			value = cycles + seq;
		}
	}

	public long longValue()
	{
		return value;
	}
}

/*
 * Builds RTCP sender report bytes for an RTP track and converts Unix millisecond times into the
 * 64-bit NTP timestamp format. createSenderReport copies the SR_PACKET template and writes into it
 * the track's SSRC and the supplied NTP and RTP timestamps and counters. toNtpTime yields the kind
 * of value its ntpTs argument takes.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{

    /**
     * Unix milliseconds at which the 32-bit NTP seconds counter wraps, that is (2^32 − 2208988800)
     * × 1000; toNtpTime repeats this value as a literal.
     */
    protected static final long msb0baseTime = 2085978496000L;
    /**
     * The NTP epoch in Unix milliseconds, negative because it precedes the Unix epoch.
     */
    protected static final long msb1baseTime = -2208988800000L;

    public RTCPUtils()
    {
    }

    public static final byte SR_PACKET[] = {};

    public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTs, long rtpTs, long pcount, long ocount)
    {
        byte srBuf[] = null;
        try
        {
            srBuf = new byte[SR_PACKET.length];
            System.arraycopy(SR_PACKET, 0, srBuf, 0, srBuf.length);

            long senderSSRC = rtpTrack.getSSRC();

            // Fields follow the sender report layout after the 4-byte header: SSRC at bytes 4-7,
            // NTP timestamp 8-15, RTP timestamp 16-19, packet count 20-23, octet count 24-27.
            int byteOffset = 4;
            BufferUtils.longToByteArray(senderSSRC, srBuf, byteOffset, 4);
            byteOffset += 4;
            BufferUtils.longToByteArray(ntpTs, srBuf, byteOffset, 8);
            byteOffset += 8;
            BufferUtils.longToByteArray(rtpTs, srBuf, byteOffset, 4);
            byteOffset += 4;
            BufferUtils.longToByteArray(pcount, srBuf, byteOffset, 4);
            byteOffset += 4;
            BufferUtils.longToByteArray(ocount, srBuf, byteOffset, 4);

        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.lastIndexOf("", 1953) + e.toString());
			e.printStackTrace();
        }
        return srBuf;
    }

    public static long toNtpTime(long t)
    {
        // Example: t = 1500 uses the NTP epoch base, giving baseTime 2208988801500, seconds
        // 2208988801 and fraction 500 × 2^32 / 1000 = 2147483648, half a second; bit 31 of seconds
        // is already set, so the OR leaves it unchanged.
        boolean useBase1 = t < 2085978496000L;
        long baseTime;
        if (useBase1)
        {
            baseTime = t - -2208988800000L;
        }
        else
        {
            baseTime = t - 2085978496000L;
        }
        long seconds = baseTime / 1000L;
        long fraction = (baseTime % 1000L * 4294967296L) / 1000L;
        if (useBase1)
            seconds |= 0x80000000L;
        return seconds << 32 | fraction;
    }

}

/*
 * Filled once by the static block when the class loads; its length follows
 * RTPPacketizerMPEGTS.TS_PACKETLEN.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// MPEG-TS stuffing bytes (ISO/IEC 13818-1: 0xFF), enough for one transport packet
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[RTPPacketizerMPEGTS.TS_PACKETLEN];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}

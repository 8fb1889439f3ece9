/*
 * Turns a packet holder into one FLV tag followed by its trailing size field, and measures how
 * many bytes an F4V string takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.io.UnsupportedEncodingException;

public class SanJoseUtilities
{
	public static final int FLVTAG_HEADERSIZE = 11;

	/**
	 * A packet as the FLV tag an F4V fragment's mdat carries (Adobe FLV/F4V spec): TagType, DataSize (24 bit),
	 * Timestamp (24 bit + 8 bit extension), StreamID (0), the packet's bytes, then PreviousTagSize (32 bit).
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Returns null rather than an empty tag when there is no packet, no data, or a size of 0
		// or less.
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= 0)
			return null;

		long timecode = holder.getTimecode();
		// The block is an 11-byte header, then the payload, then a 4-byte trailing size, so a
		// 100-byte packet gives a 115-byte block.
		byte[] block = new byte[FLVTAG_HEADERSIZE + size + 4];
		// Only the low five bits of the type are kept.
		block[0] = (byte)(holder.getType() & 0x1f);
		block[1] = (byte)((size >> 16) & 0xff);
		block[2] = (byte)((size >> 8) & 0xff);
		block[3] = (byte)(size & 0xff);
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		// The timestamp's bits 24 to 31 go into the extension byte after the low 24 bits; bytes 8
		// to 10, the stream id, stay 0 from the new array.
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(data, 0, block, FLVTAG_HEADERSIZE, size);
		// The trailing size counts the header and payload but not itself: 111 for a 100-byte
		// packet.
		int tagSize = FLVTAG_HEADERSIZE + size;
		int pos = tagSize;
		block[pos++] = (byte)((tagSize >> 24) & 0xff);
		block[pos++] = (byte)((tagSize >> 16) & 0xff);
		block[pos++] = (byte)((tagSize >> 8) & 0xff);
		block[pos++] = (byte)(tagSize & 0xff);
		return block;
	}

	/**
	 * Bytes an F4V STRING takes: its UTF-8 bytes plus the terminating null.
	 */
	public static int getABSTStringLength(String str)
	{
		if (str == null)
			return 1;
		try
		{
			return str.getBytes("UTF-8").length + 1;
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to one byte per char if UTF-8 is reported as unsupported.
			return str.length() + 1;
		}
	}
}

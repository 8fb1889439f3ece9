/*
 * Builds 188-byte MPEG transport stream packets in a caller's buffer: program association and
 * program map tables, a packet carrying a PCR, and fill bytes. It also maps the server's numeric
 * codec ids to PMT stream-type bytes. Callers pass the buffer, the packet's start offset and a
 * running continuity counter, and each packet builder puts the counter's low 4 bits into byte 3
 * and ends by padding with fillBlock. The codec mappings produce the streamTypeVideo and
 * streamTypeAudio arguments of fillPMT and fillPMT2, where 0 leaves that stream out of the table.
 * Nothing is kept between calls.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Every builder pads with fill bytes up to offset + 188, so buf must hold at least 188 bytes
	 * from offset.
	 */
	public static final int TS_PACKETLEN = 188;
	
	/**
	 * Video and audio unknown share the value 0, and fillPMT and fillPMT2 test for it to leave out
	 * that stream's entry.
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN 	= 0x00;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN 	= 0x00;
	public static final int STREAM_TYPE_VIDEO_MPEG1		= 0x01;
	public static final int STREAM_TYPE_VIDEO_MPEG2		= 0x02;
	public static final int STREAM_TYPE_AUDIO_MPEG1		= 0x03;
	public static final int STREAM_TYPE_AUDIO_MPEG2		= 0x04;
	public static final int STREAM_TYPE_PRIVATE_SECTION	= 0x05;
	public static final int STREAM_TYPE_PRIVATE_DATA	= 0x06;
	public static final int STREAM_TYPE_AUDIO_AAC    	= 0x0F;
	public static final int STREAM_TYPE_AUDIO_HEAAC    	= 0x11;
	public static final int STREAM_TYPE_VIDEO_MPEG4 	= 0x10;
	public static final int STREAM_TYPE_VIDEO_H264      = 0x1B;
	public static final int STREAM_TYPE_AUDIO_AC3  		= 0x81;
	public static final int STREAM_TYPE_AUDIO_DTS  		= 0x8A;
	
	/**
	 * Only codec id 7 maps to H.264 (0x1B). Any other id returns 0, so the PMT lists no video and
	 * uses ES2PID as the PCR PID.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		int streamType = STREAM_TYPE_VIDEO_UNKNOWN;
		
		switch(videoCodec)
		{
			case 7:
				streamType = STREAM_TYPE_VIDEO_H264;
				break;
		}
		
		return streamType;
	}

	/**
	 * Passes -1 for channels. The two-argument form never reads channels, so both forms give the
	 * same result.
	 */
	public static int audioCodecToStreamType(int audioCodec)
	{
		return audioCodecToStreamType(audioCodec, -1);
	}
	
	/**
	 * Codec id 2 maps to 0x04 and id 10 maps to 0x0F. Every other id returns 0, so the PMT lists
	 * no audio entry.
	 */
	public static int audioCodecToStreamType(int audioCodec, int channels)
	{
		int streamType = STREAM_TYPE_AUDIO_UNKNOWN;
		
		switch(audioCodec)
		{
			case 2:
				streamType = STREAM_TYPE_AUDIO_MPEG2;
				break;
			case 10:
				streamType = STREAM_TYPE_AUDIO_AAC;
				break;
		}
		
		return streamType;
	}
	
	/**
	 * Copies len bytes of the shared pattern. If len exceeds the length of RTPMPEGTSFill.FILL or
	 * the room in buf after offset, arraycopy throws IndexOutOfBoundsException.
	 */
	public static void fillBlock(byte[] buf, int offset, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, buf, offset, len);
	}

	public static void fillPCR(byte[] buf, int offset, long continuityCounter, boolean discontinuity, long pcr)
	{
		int pos = 0;
		
		byte[] tspiv = {};
		System.arraycopy(tspiv, 0, buf, offset+pos, tspiv.length);
		
		// Clears the low nibble and then ORs in the counter mod 16, keeping the flag bits in the
		// upper nibble. For example, a counter of 17 writes 1.
		buf[offset+pos+3] = (byte) (buf[offset+pos+3] & ~0x0f);
		buf[offset+pos+3] = (byte) (buf[offset+pos+3] | (continuityCounter & 0x0f));

		// Sets the top bit of byte 5, which is the adaptation field's flag byte that follows its
		// length byte at byte 4.
		if (discontinuity)
			buf[offset+pos+5] = (byte) (buf[offset+pos+5] | 0x80);

		// Scaling by 90 gives ticks of the 90 kHz PCR base, so pcr 1000 becomes 90000. The shift
		// by 7 lifts the 33-bit base into the top of 40 bits: bytes 3 to 6 then carry base bits 32
		// to 1, and the top bit of byte 7 carries bit 0.
		byte[] pcr39 = BufferUtils.longToByteArray(((pcr*90)<<7));
		// 126 sets the six reserved bits after the base, the added 0x80 is base bit 0, and the low
		// bit stays 0 as the top bit of the 9-bit extension.
		buf[offset+pos+6+4] = (byte) (126 + (pcr39[7]&0x80));
		buf[offset+pos+6+3] = (byte) (pcr39[6]&0xff);
		buf[offset+pos+6+2] = (byte) (pcr39[5]&0xff);
		buf[offset+pos+6+1] = (byte) (pcr39[4]&0xff);
		buf[offset+pos+6+0] = (byte) (pcr39[3]&0xff);
		
		int remainingLen = TS_PACKETLEN - tspiv.length;
			
		fillBlock(buf, offset+tspiv.length, remainingLen);
	}
	
	public static void fillPATWrong(byte[] buf, int offset, long continuityCounter, int streamType, int channels)
	{
		int pos = 0;
		
		buf[offset+pos++] = (byte)0x47;
		
		byte[] pat = null;
		// A streamType of 0 picks the first stored packet image and any other value picks the
		// second. The channels argument is not read.
		if (streamType == 0)
		{
			pat = BufferUtils.decodeHexString(Base64.lastIndexOf("", 14-13));
		}
		else
		{
			pat = BufferUtils.decodeHexString(FileChunk.split(119-91, ""));
		}
		System.arraycopy(pat, 0, buf, offset, pat.length);

		buf[offset+pos+3] = (byte) (buf[offset+pos+3] & ~0x0f);
		buf[offset+pos+3] = (byte) (buf[offset+pos+3] | (continuityCounter & 0x0f));
		
		int remainingLen = TS_PACKETLEN - pat.length;
		
		fillBlock(buf, offset+pat.length, remainingLen);
	}

	/**
	 * Copies a fixed packet image decoded from a hex string and patches only the continuity
	 * counter. The table contents are therefore the same on every call.
	 */
	public static void fillPAT(byte[] buf, int offset, long continuityCounter)
	{
		int pos = 0;
		
		byte[] pat = BufferUtils.decodeHexString(Base64.lastIndexOf("", 117-27));
		
		System.arraycopy(pat, 0, buf, offset+pos, pat.length);

		buf[offset+pos+3] = (byte) (buf[offset+pos+3] & ~0x0f);
		buf[offset+pos+3] = (byte) (buf[offset+pos+3] | (continuityCounter & 0x0f));
		
		int remainingLen = TS_PACKETLEN - pat.length;
		
		fillBlock(buf, offset+pat.length, remainingLen);
	}

	/**
	 * Passes -1 for ESIDPID, which skips the metadata block, so this writes the same bytes as
	 * fillPMT2.
	 */
	public static void fillPMT(byte[] buf, int offset, long continuityCounter, int PCRPID, int ES2PID, int streamTypeVideo, int streamTypeAudio)
	{
		fillPMT(buf, offset, continuityCounter, PCRPID, ES2PID, -1, streamTypeVideo, streamTypeAudio);
	}
	
	/**
	 * Writes a PMT for program 1, version 0, on the fixed PID 4095. Entries appear only for
	 * non-zero stream types, with video before audio. A metadata stream is added when ESIDPID > 0.
	 * Each PID must fit in 13 bits, because its high part is added to 0xe0.
	 */
	public static void fillPMT(byte[] buf, int offset, long continuityCounter, int PCRPID, int ES2PID, int ESIDPID, int streamTypeVideo, int streamTypeAudio)
	{
		int PMTPID = 4095;
		
		int pos = 0;

		int pmtIDOffset=0;
		int remainingLen = 0;
		
		buf[offset+pos] = (byte) 0x47;
		pos++;
		
		// 64 is payload_unit_start_indicator. With PID 4095 this byte becomes 0x4F and the next
		// one 0xFF.
		buf[offset+pos] = (byte) (64 + ((PMTPID >> 8) & 0x1f));
		pos++;
		
		buf[offset+pos] = (byte) (PMTPID & 0xff);
		pos++;
		
		// 16 (0x10) marks payload only, with no adaptation field.
		buf[offset+pos] = (byte) (16 + (continuityCounter & 0x0f));
		pos++;
		
		// Pointer field 0 starts the section directly after it, at offset + 5, where the table_id
		// 0x02 follows.
		buf[offset+pos] = (byte) 0x00;
		pos++;
		
		buf[offset+pos] = (byte) 0x02;
		pos++;
		
		// 0xb0 leaves the section length's high 4 bits at 0, so the length added later into the
		// next byte must stay below 256.
		buf[offset+pos] = (byte) 0xb0;
		pos++;
		
		buf[offset+pos] = (byte) 0x00; // section length, set below
		pos++;
		
		// The section length counts from this byte, the one after the length field.
		pmtIDOffset=pos;
		buf[offset+pos] = (byte) 0x00;
		pos++;
		
		buf[offset+pos] = (byte) 0x01 ; // program number
		pos++;
		
		buf[offset+pos] = (byte) 0xc1;
		pos++; // version. current_next
		
		buf[offset+pos] = (byte) 0x00;
		pos++; // Section Number
		
		buf[offset+pos] = (byte) 0x00;
		pos++; // Last Section Number
		
		// Without video, the audio PID carries the PCR.
		buf[offset+pos] = (byte) (0xe0 + (((streamTypeVideo != STREAM_TYPE_VIDEO_UNKNOWN) ? PCRPID : ES2PID) >> 8)); // PCR_PID hi
		pos++; 
		
		buf[offset+pos] = (byte) (((streamTypeVideo != STREAM_TYPE_VIDEO_UNKNOWN) ? PCRPID : ES2PID) & 0xff); // PCR_PID lo
		pos++; // PCR_PID lo
		
		buf[offset+pos] = (byte) (0xf0); // PCR_PID 4 bits reserved + program_info_length hi
		pos++; 
		
		// A positive ESIDPID adds a 17-byte program descriptor (tag, length 0x0f, 15 body bytes).
		// It then adds an entry of stream type 0x15 on ESIDPID, whose ES_info_length 0x0F covers
		// one descriptor (tag, length 0x0D, 13 body bytes).
		if (ESIDPID > 0)
		{
			// ID3 metadata descriptors
			buf[offset+pos] = (byte) (0x11); // program_info_length
			pos++; 

			buf[offset+pos] = (byte) (0x25);
			pos++; 

			buf[offset+pos] = (byte) (0x0f);
			pos++; 

			buf[offset+pos] = (byte) (0xFF);
			pos++; 
			buf[offset+pos] = (byte) (0xFF);
			pos++; 
			buf[offset+pos] = (byte) (0x49);
			pos++; 
			buf[offset+pos] = (byte) (0x44);
			pos++; 
			buf[offset+pos] = (byte) (0x33);
			pos++;
			buf[offset+pos] = (byte) (0x20);
			pos++; 

			buf[offset+pos] = (byte) (0xFF);
			pos++; 
			buf[offset+pos] = (byte) (0x49);
			pos++; 
			buf[offset+pos] = (byte) (0x44);
			pos++; 
			buf[offset+pos] = (byte) (0x33);
			pos++;
			buf[offset+pos] = (byte) (0x20);
			pos++; 

			buf[offset+pos] = (byte) (0x00);
			pos++; 
			buf[offset+pos] = (byte) (0x1F);
			pos++; 
			buf[offset+pos] = (byte) (0x00);
			pos++; 
			buf[offset+pos] = (byte) (0x01);
			pos++; 
			buf[offset+pos] = (byte) (0x15);
			pos++; 
			
			// ESID PID
			buf[offset+pos] = (byte) (0xE0 + (ESIDPID >> 8)); // reserved ES PID 00 + ES PID hi
			pos++; 
			buf[offset+pos] = (byte) (0xFF & ESIDPID); // ES PID lo
			pos++; 
			buf[offset+pos] = (byte) (0xF0); // es info len
			pos++; 

			buf[offset+pos] = (byte) (0x0F);
			pos++;
			buf[offset+pos] = (byte) (0x26);
			pos++; 
			buf[offset+pos] = (byte) (0x0D);
			pos++; 
			buf[offset+pos] = (byte) 0xFF;
			pos++; 
			buf[offset+pos] = (byte) 0xFF;
			pos++; 
			buf[offset+pos] = (byte) 0x49;
			pos++; 
			buf[offset+pos] = (byte) 0x44;
			pos++; 
			buf[offset+pos] = (byte) 0x33;
			pos++; 
			buf[offset+pos] = (byte) 0x20;
			pos++; 
			buf[offset+pos] = (byte) 0xFF;
			pos++; 
			buf[offset+pos] = (byte) 0x49;
			pos++; 
			buf[offset+pos] = (byte) 0x44;
			pos++; 
			buf[offset+pos] = (byte) 0x33;
			pos++; 
			buf[offset+pos] = (byte) 0x20;
			pos++; 
			buf[offset+pos] = (byte) 0x00;
			pos++; 
			buf[offset+pos] = (byte) 0x0F;
			pos++; 
		}
		else
		{
			// No ID3 descriptors
			buf[offset+pos] = (byte) (0x00); // program_info_length=0
			pos++; 
		}
		
		if (streamTypeVideo != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			buf[offset+pos] = (byte) (streamTypeVideo);
			pos++;
			
			buf[offset+pos] = (byte) (0xe0 + (PCRPID >> 8)); // PCR_PID hi
			pos++; 
			
			buf[offset+pos] = (byte) (PCRPID & 0xff); // PCR_PID lo
			pos++;
			
			buf[offset+pos] = (byte) (0xf0); // es info len
			pos++;
			
			buf[offset+pos] = (byte) 0x00;
			pos++; 
		}

		if (streamTypeAudio != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			buf[offset+pos] = (byte) (streamTypeAudio);
			pos++;
			
			buf[offset+pos] = (byte) (0xe0 + (ES2PID >> 8)); // ES PID hi
			pos++; 
			
			buf[offset+pos] = (byte) (ES2PID & 0xff); // ES PID lo
			pos++;
			
			buf[offset+pos] = (byte) (0xf0); // es info len
			pos++;
			
			buf[offset+pos] = (byte) 0x00;
			pos++; 
		}

		// Example with video and audio and no metadata: pos ends at 27, so sectionLen = 27 - 8 + 4
		// = 23, which includes the 4 CRC bytes still to be written.
		int sectionLen = pos - pmtIDOffset + 4;
		buf[offset+pmtIDOffset-1] += sectionLen;
		// The CRC runs from table_id at offset + 5 for sectionLen - 1 bytes (22 in the example),
		// ending just before the CRC slot at pos.
		int crc32 = BufferUtils.doCRC32(-1, buf, offset + 5, sectionLen-1);
		int i;
		for (i = 0; i < 4; i++)
		{
			// The low-order byte of the doCRC32 result is written first.
			buf[offset+pos] = (byte) (crc32 & 0xff);
			pos++;
			
			crc32 >>= 8;
		}

		// In the example, 161 fill bytes follow pos 27 to complete 188.
		remainingLen = TS_PACKETLEN - pos;
		
		fillBlock(buf, offset+pos, remainingLen);
	}
	
	/**
	 * Uses the same layout as fillPMT, but program_info_length is always 0 and there is no
	 * metadata option.
	 */
	public static void fillPMT2(byte[] buf, int offset, long continuityCounter, int PCRPID, int ES2PID, int streamTypeVideo, int streamTypeAudio)
	{
		int PMTPID = 4095;
		
		int pos = 0;

		int pmtIDOffset=0;
		int remainingLen = 0;
		
		buf[offset+pos] = (byte) 0x47;
		pos++;
		
		buf[offset+pos] = (byte) (64 + ((PMTPID >> 8) & 0x1f));
		pos++;
		
		buf[offset+pos] = (byte) (PMTPID & 0xff);
		pos++;
		
		buf[offset+pos] = (byte) (16 + (continuityCounter & 0x0f));
		pos++;
		
		buf[offset+pos] = (byte) 0x00;
		pos++;
		
		buf[offset+pos] = (byte) 0x02;
		pos++;
		
		buf[offset+pos] = (byte) 0xb0;
		pos++;
		
		buf[offset+pos] = (byte) 0x00; // section length, set below
		pos++;
		
		pmtIDOffset=pos;
		buf[offset+pos] = (byte) 0x00;
		pos++;
		
		buf[offset+pos] = (byte) 0x01 ; // program number
		pos++;
		
		buf[offset+pos] = (byte) 0xc1;
		pos++; // version. current_next
		
		buf[offset+pos] = (byte) 0x00;
		pos++; // Section Number
		
		buf[offset+pos] = (byte) 0x00;
		pos++; // Last Section Number
		
		buf[offset+pos] = (byte) (0xe0 + (((streamTypeVideo != STREAM_TYPE_VIDEO_UNKNOWN) ? PCRPID : ES2PID) >> 8)); // PCR_PID hi
		pos++; 
		
		buf[offset+pos] = (byte) (((streamTypeVideo != STREAM_TYPE_VIDEO_UNKNOWN) ? PCRPID : ES2PID) & 0xff); // PCR_PID lo
		pos++; // PCR_PID lo
		
		buf[offset+pos] = (byte) (0xf0); // PCR_PID 4 bits reserved + program_info_length hi
		pos++; 
		
		// The low byte of program_info_length: no program descriptors.
		buf[offset+pos] = (byte) 0x00;	
		pos++;

		if (streamTypeVideo != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			buf[offset+pos] = (byte) (streamTypeVideo);
			pos++;
			
			buf[offset+pos] = (byte) (0xe0 + (PCRPID >> 8)); // PCR_PID hi
			pos++; 
			
			buf[offset+pos] = (byte) (PCRPID & 0xff); // PCR_PID lo
			pos++;
			
			buf[offset+pos] = (byte) (0xf0); // es info len
			pos++;
			
			buf[offset+pos] = (byte) (0x00);
			pos++;
		}

		if (streamTypeAudio != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			buf[offset+pos] = (byte) (streamTypeAudio);
			pos++;
			
			buf[offset+pos] = (byte) (0xe0 + (ES2PID >> 8)); // ES PID hi
			pos++; 
			
			buf[offset+pos] = (byte) (ES2PID & 0xff); // ES PID lo
			pos++;
			
			buf[offset+pos] = (byte) (0xf0); // es info len
			pos++;
			
			buf[offset+pos] = (byte) 0x00;	
			pos++; 
		}

		// Uses the same length, CRC and padding steps as fillPMT. With audio only, pos ends at 22
		// and sectionLen is 18.
		int sectionLen = pos - pmtIDOffset + 4;
		buf[offset+pmtIDOffset-1] += sectionLen;
		int crc32 = BufferUtils.doCRC32(-1, buf, offset + 5, sectionLen-1);
		int i;
		for (i = 0; i < 4; i++)
		{
			buf[offset+pos] = (byte) (crc32 & 0xff);
			pos++;
			
			crc32 >>= 8;
		}

		remainingLen = TS_PACKETLEN - pos;
		
		fillBlock(buf, offset+pos, remainingLen);
	}
}

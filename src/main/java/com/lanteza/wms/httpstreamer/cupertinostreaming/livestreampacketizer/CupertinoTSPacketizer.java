/*
 * Builds HLS segment payloads from FLV packets and keeps state between calls. getTSHeader has to
 * run before media packets, because it records whether there is video and so which PID carries the
 * PCR. Codec config packets update the SPS/PPS and AAC settings that later frames use. Every TS
 * packet takes the next value of a per-PID continuity counter that resetCounters restarts. Each
 * media call builds elementary stream bytes, wraps them in one PES with buildPES and cuts that
 * into 188 byte packets with packetize; the packed audio calls return the frame or ID3 bytes
 * unwrapped.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Muxes FLV style audio/video packets into an MPEG-2 transport stream (ISO/IEC 13818-1) for HLS segments:
 * PAT/PMT, H.264 in Annex B byte stream (stream type 0x1B), AAC in ADTS (0x0F), MP3 (0x03) and
 * ID3 timed metadata (0x15, as the HLS timed metadata spec carries it). Also writes the packed audio forms
 * (raw ADTS/MP3 with an ID3 PRIV transportStreamTimestamp tag) of audio-only segments.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_METADATA = 0x15;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	private static final byte[] ID3_FORMAT = {'I', 'D', '3', ' '};
	private static final String PRIV_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";
	private static final byte[] NAL_AUD = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};
	private static final byte[] NAL_STARTCODE = {0x00, 0x00, 0x00, 0x01};

	/**
	 * Next continuity_counter per PID, stored already incremented; after resetCounters every PID
	 * starts again at 0.
	 */
	private Map<Integer, Integer> continuityCounters = new HashMap<Integer, Integer>();
	/**
	 * Set by getTSHeader; packetize writes a PCR only in the first packet of a PES on this PID.
	 */
	private int pcrPID = PID_VIDEO;
	/**
	 * Set by getTSHeader; without video, the start packets of audio PES are flagged as random
	 * access points.
	 */
	private boolean hasVideo = true;

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;

	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Byte length of each NAL unit's length prefix, read from the config record; 4 until one
	 * arrives.
	 */
	private int nalLengthSize = 4;

	/**
	 * AAC settings from the last usable AudioSpecificConfig, used by every ADTS header; these
	 * defaults apply until one arrives.
	 */
	private int aacObjectType = 2;
	private int aacFrequencyIndex = 4;
	private int aacChannelConfig = 2;

	public void resetCounters()
	{
		continuityCounters.clear();
	}

	private int nextContinuityCounter(int pid)
	{
		// Returns the current value and stores the next modulo 16, so 15 is returned and 0 stored.
		Integer counter = continuityCounters.get(pid);
		int value = counter == null ? 0 : counter.intValue();
		continuityCounters.put(pid, (value + 1) & 0x0f);
		return value;
	}

	/**
	 * PAT and PMT for the given FLV codec ids (7 H.264; 10 AAC, 2 MP3; -1 none). The PCR goes on the video PID, or
	 * the audio PID when there is no video.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		// These two fields outlive the header: packetize and audioPacketsToTS read them for every
		// later packet.
		hasVideo = videoCodec != -1;
		pcrPID = hasVideo ? PID_VIDEO : PID_AUDIO;

		// PAT
		byte[] pat = new byte[12];
		// The section_length bytes stay blank here and in the PMT; writeSection fills them once
		// the size is known.
		int pos = 0;
		pat[pos++] = 0x00;									// table_id
		pos += 2;											// section_length below
		pat[pos++] = 0x00; pat[pos++] = 0x01;				// transport_stream_id
		pat[pos++] = (byte)0xC1;							// version 0, current_next 1
		pat[pos++] = 0x00; pat[pos++] = 0x00;				// section_number, last_section_number
		pat[pos++] = 0x00; pat[pos++] = 0x01;				// program_number 1
		// 0xE0 sets the three reserved bits above the 13 bit PID, as in each PID field below.
		pat[pos++] = (byte)(0xE0 | (PID_PMT >> 8)); pat[pos++] = (byte)(PID_PMT & 0xff);

		// PMT
		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		pmt.write(0x02);									// table_id
		pmt.write(0); pmt.write(0);							// section_length below
		pmt.write(0x00); pmt.write(0x01);					// program_number
		pmt.write(0xC1);
		pmt.write(0x00); pmt.write(0x00);
		pmt.write(0xE0 | (pcrPID >> 8)); pmt.write(pcrPID & 0xff);
		// With data events on, the PMT gets the metadata pointer descriptor as program info and an
		// ID3 stream on the data PID, so setEnableDataEvents must come before getTSHeader to
		// change the PMT.
		byte[] programInfo = enableDataEvents ? metadataPointerDescriptor() : new byte[0];
		pmt.write(0xF0 | (programInfo.length >> 8)); pmt.write(programInfo.length & 0xff);
		pmt.write(programInfo, 0, programInfo.length);
		if (hasVideo)
			writeStreamEntry(pmt, STREAMTYPE_H264, PID_VIDEO, new byte[0]);
		if (audioCodec != -1)
			writeStreamEntry(pmt, audioCodec == 2 ? STREAMTYPE_MP3 : STREAMTYPE_AAC, PID_AUDIO, new byte[0]);
		if (enableDataEvents)
			writeStreamEntry(pmt, STREAMTYPE_METADATA, PID_DATA, metadataDescriptor());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeSection(out, PID_PAT, pat);
		writeSection(out, PID_PMT, pmt.toByteArray());
		return out.toByteArray();
	}

	private static void writeStreamEntry(ByteArrayOutputStream pmt, int streamType, int pid, byte[] esInfo)
	{
		pmt.write(streamType);
		pmt.write(0xE0 | (pid >> 8)); pmt.write(pid & 0xff);
		pmt.write(0xF0 | (esInfo.length >> 8)); pmt.write(esInfo.length & 0xff);
		pmt.write(esInfo, 0, esInfo.length);
	}

	// metadata_pointer_descriptor (tag 37) of the HLS timed metadata spec
	private static byte[] metadataPointerDescriptor()
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		// Length 15 counts the bytes after it: 2 + 4 + 1 + 4 + 1 + 1 + 2.
		d.write(0x25); d.write(15);
		// 0xFFFF here and 0xFF below say the format is given by the ID3 identifier that follows
		// each.
		d.write(0xff); d.write(0xff);
		d.write(ID3_FORMAT, 0, 4);
		d.write(0xff);
		d.write(ID3_FORMAT, 0, 4);
		d.write(0x00);										// metadata_service_id
		d.write(0x1F);										// no locator record, carriage 0, reserved
		d.write(0x00); d.write(0x01);						// program_number
		return d.toByteArray();
	}

	// metadata_descriptor (tag 38) of the HLS timed metadata spec
	private static byte[] metadataDescriptor()
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		// Length 13 counts 2 + 4 + 1 + 4 + 1 + 1 bytes after it.
		d.write(0x26); d.write(13);
		d.write(0xff); d.write(0xff);
		d.write(ID3_FORMAT, 0, 4);
		d.write(0xff);
		d.write(ID3_FORMAT, 0, 4);
		d.write(0x00);
		d.write(0x0F);										// decoder_config_flags 0, DSM-CC 0, reserved
		return d.toByteArray();
	}

	// one PSI section (section_length and CRC_32 filled in) in one TS packet
	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// section_length counts from after the length field through the CRC; the 12 byte PAT gives
		// 12 - 3 + 4 = 13.
		int sectionLength = section.length - 3 + 4;
		section[1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0f));
		section[2] = (byte)(sectionLength & 0xff);
		// The length is written before the CRC because the CRC covers it. The section plus its 4
		// CRC bytes has to fit the 183 bytes after the pointer field, so at most 179 section
		// bytes.
		int crc = BufferUtils.doCRC32(0xffffffff, section, 0, section.length);

		byte[] packet = new byte[TS_PACKETSIZE];
		Arrays.fill(packet, (byte)0xff);
		packet[0] = 0x47;
		// 0x40 is payload_unit_start_indicator because the section starts in this packet; 0x10 in
		// the next byte means payload only.
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)(pid & 0xff);
		packet[3] = (byte)(0x10 | nextContinuityCounter(pid));
		packet[4] = 0x00;									// pointer_field
		System.arraycopy(section, 0, packet, 5, section.length);
		int pos = 5 + section.length;
		packet[pos++] = (byte)(crc >> 24);
		packet[pos++] = (byte)(crc >> 16);
		packet[pos++] = (byte)(crc >> 8);
		packet[pos++] = (byte)crc;
		out.write(packet, 0, packet.length);
	}

	/**
	 * Takes SPS/PPS and the NAL unit length size from an FLV AVC sequence header (AVCDecoderConfigurationRecord at byte 5).
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			byte[] data = packet.getData();
			int size = packet.getSize();
			// The FLV video header (frame/codec byte, packet type, 3 composition time bytes) comes
			// first, so the record starts at byte 5 and needs 6 bytes before its first SPS.
			int pos = 5;
			if (size < pos + 6)
				return;
			// lengthSizeMinusOne sits in the low 2 bits, so 3 gives 4 byte prefixes.
			nalLengthSize = (data[pos+4] & 0x03) + 1;
			List<byte[]> sps = new ArrayList<byte[]>();
			List<byte[]> pps = new ArrayList<byte[]>();
			// The low 5 bits give the SPS count, and each SPS and PPS is preceded by a 2 byte
			// big-endian length.
			int count = data[pos+5] & 0x1f;
			pos += 6;
			for(int i=0;i<count;i++)
			{
				int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
				pos += 2;
				byte[] nal = new byte[len];
				System.arraycopy(data, pos, nal, 0, len);
				pos += len;
				// Overwrites profile_idc, the byte right after the NAL header, with 66.
				if (forceH264BaselineProfile && len > 1)
					nal[1] = 66;
				sps.add(nal);
			}
			count = data[pos++] & 0xff;
			for(int i=0;i<count;i++)
			{
				int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
				pos += 2;
				byte[] nal = new byte[len];
				System.arraycopy(data, pos, nal, 0, len);
				pos += len;
				pps.add(nal);
			}
			// The lists are swapped in only after both loops finish, so a record that runs past
			// its end keeps the earlier SPS and PPS lists.
			spsList = sps;
			ppsList = pps;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.videoCodecConfigIngest: "+e.toString());
		}
	}

	/**
	 * One FLV AVC NALU packet as a video PES: access unit delimiter, SPS/PPS before key frames, NAL units with start codes.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only AVC packet type 1, NAL units, is muxed; sequence headers and end-of-sequence
		// packets give null.
		if (size < 5 || data[1] != 1)
			return null;

		// Frame type 1 in the high nibble marks a key frame, which gets SPS/PPS and the random
		// access flag.
		boolean isKey = ((data[0] >> 4) & 0x0f) == 1;
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		// Sign-extends the 24 bit composition time so negative offsets work; 0xFFFFD8 becomes -40.
		if ((cts & 0x800000) != 0)
			cts |= 0xff000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		// Every access unit starts with a delimiter, which is why delimiters found in the input
		// are skipped below.
		es.write(NAL_AUD, 0, NAL_AUD.length);
		if (isKey)
		{
			for(byte[] nal : spsList)
				writeNAL(es, nal, 0, nal.length);
			for(byte[] nal : ppsList)
				writeNAL(es, nal, 0, nal.length);
		}
		int pos = 5;
		// Walks length-prefixed NAL units; a zero length or one that runs past the packet stops
		// the walk and keeps the units already copied.
		while(pos + nalLengthSize <= size)
		{
			int len = 0;
			for(int i=0;i<nalLengthSize;i++)
				len = (len << 8) | (data[pos+i] & 0xff);
			pos += nalLengthSize;
			if (len <= 0 || pos + len > size)
				break;
			int nalType = data[pos] & 0x1f;
			if (nalType != H264Utils.NALTYPE_AUD)
				writeNAL(es, data, pos, len);
			pos += len;
		}

		long dts = holder.getTimecode90();
		// Composition time is in milliseconds and the clock runs at 90 kHz, so 40 ms adds 3600
		// ticks. With 0 the PTS equals the DTS and buildPES writes the PTS only.
		long pts = dts + (cts * 90L);
		byte[] pes = buildPES(STREAMID_VIDEO, es.toByteArray(), pts, dts, true, false);
		return packetize(PID_VIDEO, pes, dts, isKey);
	}

	private static void writeNAL(ByteArrayOutputStream es, byte[] buf, int offset, int len)
	{
		es.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
		es.write(buf, offset, len);
	}

	/**
	 * A group of FLV audio packets (AAC or MP3) as one audio PES stamped with the first frame's time.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		// The one-element array lets audioFrames hand back the first frame's time; it stays -1
		// until a frame is written.
		long[] timecode90 = new long[]{-1};
		byte[] es = audioFrames(holders, timecode90);
		if (es == null)
			return null;
		byte[] pes = buildPES(STREAMID_AUDIO, es, timecode90[0], -1, false, true);
		return packetize(PID_AUDIO, pes, timecode90[0], !hasVideo);
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		// The packed forms drop the time and return only the frame bytes.
		return audioFrames(holders, new long[]{-1});
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders, new long[]{-1});
	}

	// elementary stream bytes of the group: ADTS framed AAC or plain MP3 frames; codec config packets are taken in, not written
	private byte[] audioFrames(List<CupertinoPacketHolder> holders, long[] timecode90)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for(CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			// The high nibble is the FLV sound format. For 10, AAC, a second byte of 0 marks the
			// AudioSpecificConfig and any other value a raw frame.
			int codec = (data[0] >> 4) & 0x0f;
			if (codec == 10)
			{
				if (data[1] == 0)
				{
					audioCodecConfigIngest(data, 2, size - 2);
					continue;
				}
				if (timecode90[0] < 0)
					timecode90[0] = holder.getTimecode90();
				// A raw AAC frame carries no sync header in FLV, so each gets a 7 byte ADTS header
				// sized for the payload after the 2 byte FLV prefix.
				writeADTSHeader(es, size - 2);
				es.write(data, 2, size - 2);
			}
			else
			{
				if (timecode90[0] < 0)
					timecode90[0] = holder.getTimecode90();
				// Other formats are copied as they are after the 1 byte FLV header.
				es.write(data, 1, size - 1);
			}
		}
		// Returns null when the group held only config packets, too-short packets or nothing at
		// all.
		if (es.size() == 0)
			return null;
		return es.toByteArray();
	}

	// AudioSpecificConfig (ISO/IEC 14496-3): audioObjectType, samplingFrequencyIndex, channelConfiguration
	private void audioCodecConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		// Example: bytes 0x12 0x10 give object type 2, frequency index 4 and channel config 2.
		int bits = ((data[offset] & 0xff) << 8) | (data[offset+1] & 0xff);
		int objectType = (bits >> 11) & 0x1f;
		int frequencyIndex = (bits >> 7) & 0x0f;
		int channelConfig = (bits >> 3) & 0x0f;
		// 31 and 15 are escape values whose real value follows in more bits; the config is then
		// ignored and the previous settings stay.
		if (objectType == 31 || frequencyIndex == 15)
			return;
		aacObjectType = objectType;
		aacFrequencyIndex = frequencyIndex;
		aacChannelConfig = channelConfig;
	}

	// ADTS fixed and variable header, no CRC (ISO/IEC 13818-7 / 14496-3)
	private void writeADTSHeader(ByteArrayOutputStream es, int payloadLen)
	{
		// A positive forced profile wins over the ingested object type. The 2 bit ADTS profile is
		// the object type minus 1, so 2 becomes 1.
		int objectType = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
		int profile = (objectType - 1) & 0x03;
		// The 13 bit frame length includes the 7 header bytes and is spread over bytes 4 to 6; a
		// 371 byte payload gives 378.
		int frameLen = payloadLen + 7;
		es.write(0xFF);
		// Sync bits ending in protection_absent 1, so no CRC follows.
		es.write(0xF1);
		es.write((profile << 6) | ((aacFrequencyIndex & 0x0f) << 2) | ((aacChannelConfig >> 2) & 0x01));
		es.write(((aacChannelConfig & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		es.write((frameLen >> 3) & 0xff);
		es.write(((frameLen & 0x07) << 5) | 0x1F);
		// With the low 5 bits of the byte before, this gives all-ones buffer fullness, then 0 for
		// one raw data block per frame.
		es.write(0xFC);
	}

	/**
	 * ID3 tags of a data event as a private_stream_1 PES on the metadata PID (HLS timed metadata).
	 */
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		byte[] tag = frames.serialize(true, true, 0);
		// Returns null when the frames serialize to nothing, so no empty PES is written.
		if (tag == null || tag.length == 0)
			return null;
		// Private stream 1 with PTS only, data alignment and a length field; never flagged as a
		// random access point.
		byte[] pes = buildPES(STREAMID_PRIVATE1, tag, timecode90, -1, true, true);
		return packetize(PID_DATA, pes, timecode90, false);
	}

	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		return frames.serialize(true, true, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		return frames.serialize(true, true, 0);
	}

	/**
	 * The ID3v2.4 tag that starts a packed audio segment: a PRIV frame with the segment's first 33 bit MPEG-2 timestamp.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = PRIV_TIMESTAMP_OWNER.getBytes();
		// The frame body is the owner string, a terminating 0 and an 8 byte timestamp. With the 44
		// byte owner that is 53 bytes, the tag body 63, and the array 73 with the tag header.
		int frameSize = owner.length + 1 + 8;
		int tagSize = 10 + frameSize;
		byte[] tag = new byte[10 + tagSize];
		int pos = 0;
		tag[pos++] = 'I'; tag[pos++] = 'D'; tag[pos++] = '3';
		tag[pos++] = 0x04; tag[pos++] = 0x00; tag[pos++] = 0x00;
		pos = writeSyncSafe(tag, pos, tagSize);
		tag[pos++] = 'P'; tag[pos++] = 'R'; tag[pos++] = 'I'; tag[pos++] = 'V';
		pos = writeSyncSafe(tag, pos, frameSize);
		tag[pos++] = 0x00; tag[pos++] = 0x00;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length;
		tag[pos++] = 0x00;
		// Keeps only the 33 bits of the MPEG-2 clock, stored big-endian in 8 bytes.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for(int i=7;i>=0;i--)
			tag[pos++] = (byte)((ts >> (i*8)) & 0xff);
		return tag;
	}

	private static int writeSyncSafe(byte[] buf, int pos, int value)
	{
		// Syncsafe integers keep 7 bits per byte so no byte has its top bit set; 200 is written as
		// 0 0 1 72.
		buf[pos++] = (byte)((value >> 21) & 0x7f);
		buf[pos++] = (byte)((value >> 14) & 0x7f);
		buf[pos++] = (byte)((value >> 7) & 0x7f);
		buf[pos++] = (byte)(value & 0x7f);
		return pos;
	}

	// PES header (ISO/IEC 13818-1 2.4.3.6) with PTS and, when given, DTS
	private static byte[] buildPES(int streamId, byte[] es, long pts, long dts, boolean dataAlignment, boolean withLength)
	{
		// The DTS is written only when given and different from the PTS; the header data then
		// grows from 5 to 10 bytes.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLength = hasDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLength + es.length];
		pes[0] = 0x00; pes[1] = 0x00; pes[2] = 0x01;
		pes[3] = (byte)streamId;
		// PES_packet_length counts everything after the length field; a 1000 byte AAC payload with
		// PTS only gives 3 + 5 + 1000 = 1008.
		int pesLength = 3 + headerDataLength + es.length;
		// 0 means unbounded, used when no length is requested or it would not fit 16 bits.
		if (!withLength || pesLength > 0xffff)
			pesLength = 0;
		pes[4] = (byte)(pesLength >> 8);
		pes[5] = (byte)pesLength;
		pes[6] = (byte)(0x80 | (dataAlignment ? 0x04 : 0x00));
		pes[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLength;
		writeTimestamp(pes, 9, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(es, 0, pes, 9 + headerDataLength, es.length);
		return pes;
	}

	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		ts &= 0x1FFFFFFFFL;
		// The 33 bits are split 3/15/15, each part followed by a marker bit of 1. The 4 bit prefix
		// is 0011 for a PTS with DTS, 0010 for a PTS only and 0001 for a DTS.
		buf[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		buf[pos+1] = (byte)((ts >> 22) & 0xff);
		buf[pos+2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buf[pos+3] = (byte)((ts >> 7) & 0xff);
		buf[pos+4] = (byte)(((ts & 0x7f) << 1) | 1);
	}

	/**
	 * Splits a PES into 188 byte TS packets; the first carries the PCR (on the PCR PID) and the random access flag,
	 * the last is padded with adaptation field stuffing.
	 */
	private byte[] packetize(int pid, byte[] pes, long timecode90, boolean randomAccess)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 150) + 2) * TS_PACKETSIZE);
		int pos = 0;
		boolean first = true;
		while(pos < pes.length)
		{
			byte[] packet = new byte[TS_PACKETSIZE];
			packet[0] = 0x47;
			// payload_unit_start_indicator marks the first packet, where the PES header begins.
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1f));
			packet[2] = (byte)(pid & 0xff);

			boolean withPCR = first && pid == pcrPID;
			boolean withRAI = first && randomAccess;
			int adaptationLength = -1;
			// An adaptation field is needed for the PCR or the random access flag: one flags byte
			// plus six PCR bytes.
			if (withPCR || withRAI)
				adaptationLength = 1 + (withPCR ? 6 : 0);
			int headerLen = 4 + (adaptationLength >= 0 ? adaptationLength + 1 : 0);
			int payloadLen = pes.length - pos;
			// Example: a 200 byte key-frame PES on the PCR PID. The first packet has adaptation
			// length 7, a 12 byte header and 176 payload bytes; the second holds the last 24 bytes
			// behind an adaptation field of length 159.
			if (payloadLen > TS_PACKETSIZE - headerLen)
				payloadLen = TS_PACKETSIZE - headerLen;
			else if (payloadLen < TS_PACKETSIZE - headerLen)
			{
				int stuffing = TS_PACKETSIZE - headerLen - payloadLen;
				// A short last packet is padded inside the adaptation field. With exactly one byte
				// to fill, the length is 0 and no flags byte is written.
				adaptationLength = adaptationLength < 0 ? stuffing - 1 : adaptationLength + stuffing;
				headerLen = TS_PACKETSIZE - payloadLen;
			}

			// 0x30 means adaptation field plus payload and 0x10 payload only. Every packet carries
			// payload, so each takes the next counter.
			packet[3] = (byte)((adaptationLength >= 0 ? 0x30 : 0x10) | nextContinuityCounter(pid));
			if (adaptationLength >= 0)
			{
				packet[4] = (byte)adaptationLength;
				if (adaptationLength > 0)
				{
					int flags = (withRAI ? 0x40 : 0x00) | (withPCR ? 0x10 : 0x00);
					packet[5] = (byte)flags;
					int apos = 6;
					if (withPCR)
					{
						// The PCR base is the 33 bit 90 kHz time, followed by 6 reserved one bits
						// and a 9 bit extension of 0.
						long pcrBase = timecode90 & 0x1FFFFFFFFL;
						packet[apos++] = (byte)(pcrBase >> 25);
						packet[apos++] = (byte)(pcrBase >> 17);
						packet[apos++] = (byte)(pcrBase >> 9);
						packet[apos++] = (byte)(pcrBase >> 1);
						packet[apos++] = (byte)(((pcrBase & 0x01) << 7) | 0x7E);
						packet[apos++] = 0x00;
					}
					while(apos < headerLen)
						packet[apos++] = (byte)0xff;
				}
			}
			System.arraycopy(pes, pos, packet, headerLen, payloadLen);
			pos += payloadLen;
			out.write(packet, 0, packet.length);
			first = false;
		}
		return out.toByteArray();
	}

	/**
	 * Takes effect at the next videoCodecConfigIngest, where it is applied while the SPS is
	 * copied.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	/**
	 * A value of 0 or below leaves the ingested object type in use.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * Read only by getTSHeader when it builds the PMT.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
}

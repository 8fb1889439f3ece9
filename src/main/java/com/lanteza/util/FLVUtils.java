/*
 * Reads and builds FLV-style media packets. It decodes the codec and frame-type nibbles, maps
 * codec ids to and from names, recognises onMetaData and onCuePoint data messages and merges
 * separate audio, video and data bodies into packets. The data-message helpers share getDataList,
 * isDataHandler and getDataObject. Together these turn a packet into its AMF0 values, resolve the
 * handler name and find the first object argument.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for FLV/RTMP media messages (Adobe FLV file format specification): the first byte of an audio tag holds
 * SoundFormat (4 bits), rate, size and type; the first byte of a video tag FrameType (4 bits) and CodecID (4 bits).
 * AVC video tags carry AVCPacketType and a 24 bit composition time offset, AAC audio tags AACPacketType.
 */
public class FLVUtils
{
	/**
	 * Indexed by the 4-bit video codec id. Ids 12 to 15 have no entry and map to UNKNOWN.
	 */
	private static final String[] VIDEO_CODECS = {"UNKNOWN", "JPEG", "SPARK", "SCREEN", "VP6", "VP6A", "SCREEN2", "H264", "VP8", "H263", "MPEG4", "MPEG2"};
	/**
	 * Metadata codec strings for the same ids; an unknown id gives an empty string.
	 */
	private static final String[] VIDEO_CODECS_METADATA = {"", "jpeg", "h263", "scrn", "vp6f", "vp6a", "scr2", "avc1", "vp8", "h263", "mp4v", "mp2v"};
	/**
	 * Covers all 16 audio ids. The duplicate names at 12/13 and 14/15 matter for
	 * audioCodecStringToId, which returns the first match.
	 */
	private static final String[] AUDIO_CODECS = {"PCM_BE", "PCM_SWF", "MP3", "PCM_LE", "NELLYMOSER_16MONO", "NELLYMOSER_8MONO", "NELLYMOSER", "G711_ALAW", "G711_MULAW", "VORBIS", "AAC", "SPEEX", "UNKNOWN", "UNKNOWN", "MP3_8", "MP3_8"};
	private static final String[] AUDIO_CODECS_METADATA = {"twos", "raw ", ".mp3", "sowt", "nmos", "nmos", "nmos", "alaw", "ulaw", "vorb", "mp4a", "spex", "", "", ".mp3", ".mp3"};
	private static final String[] FRAME_TYPES = {"UNKNOWN", "KEY", "INTER", "DISPOSABLE", "GENERATEDKEY", "INFO"};
	private static final String[] STREAM_CODECS = {"MP2T"};

	public static int getFrameType(int firstByte)
	{
		// Example: first byte 0x17 gives frame type 1 (KEY) and, through getVideoCodec, codec 7
		// (H264).
		return (firstByte >> 4) & 0x0F;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0F;
	}

	public static int getAudioCodec(int firstByte)
	{
		// Example: 0xAF gives audio codec 10 (AAC).
		return (firstByte >> 4) & 0x0F;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return getVideoCodec(packet.getFirstByte());
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return getAudioCodec(packet.getFirstByte());
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return getFrameType(packet.getFirstByte());
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// An empty packet has no first byte and never counts as a key frame.
		return packet.getSize() > 0 && getVideoFrameType(packet) == 1;
	}

	/**
	 * AVC sequence header (AVCPacketType 0).
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		// Needs a second byte to hold the packet type; codec 7 is AVC.
		return packet.getSize() > 1 && getVideoCodec(packet) == 7 && packet.getSecondByte() == 0;
	}

	/**
	 * AAC sequence header (AACPacketType 0).
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// Codec 10 is AAC.
		return packet.getSize() > 1 && getAudioCodec(packet) == 10 && packet.getSecondByte() == 0;
	}

	/**
	 * Composition time offset (signed 24 bits) of an AVC video tag.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		// Only AVC tags (low nibble 7) with at least five bytes carry the offset; anything else
		// gives 0.
		if (data == null || data.length < 5 || (data[0] & 0x0F) != 7)
			return 0;
		// Bytes 2 to 4 hold the offset big-endian. Bit 23 set means negative, so 0xFFFFF6 becomes
		// -10.
		int offset = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((offset & 0x800000) != 0)
			offset |= 0xFF000000;
		return offset;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		return packet.getSize() < 5 ? 0 : getVideoTimecodeOffset(packet.getData());
	}

	/**
	 * MPEG audio layer (1..3) of the MP3 frame that follows the tag header, 0 if there is none.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Byte 1 must be 0xFF and the top three bits of byte 2 must be set, which is the MPEG
		// audio frame sync.
		if (packet.getSize() < 5 || (data[1] & 0xFF) != 0xFF || (data[2] & 0xE0) != 0xE0)
			return 0;
		int layerBits = (data[2] >> 1) & 0x03;
		return layerBits == 0 ? 0 : 4 - layerBits;
	}

	private static String codecName(String[] names, int codec, String unknown)
	{
		// Out-of-range ids, including negative ones, give the fallback instead of an exception.
		return (codec >= 0 && codec < names.length) ? names[codec] : unknown;
	}

	public static String videoCodecToString(int codec)
	{
		return codecName(VIDEO_CODECS, codec, "UNKNOWN");
	}

	public static String audioCodecToString(int codec)
	{
		return codecName(AUDIO_CODECS, codec, "UNKNOWN");
	}

	public static String streamCodecToString(int codec)
	{
		return codecName(STREAM_CODECS, codec, "UNKNOWN");
	}

	public static String videoCodecToMetaDataString(int codec)
	{
		return codecName(VIDEO_CODECS_METADATA, codec, "");
	}

	public static String audioCodecToMetaDataString(int codec)
	{
		return codecName(AUDIO_CODECS_METADATA, codec, "");
	}

	public static String frameTypeToString(int frameType)
	{
		return codecName(FRAME_TYPES, frameType, "UNKNOWN");
	}

	private static int codecId(String[] names, String name)
	{
		if (name == null)
			return -1;
		for (int i = 0; i < names.length; i++)
		{
			// Compares case-insensitively against the trimmed name, and the first match wins. So
			// "UNKNOWN" gives 0 for video and 12 for audio, and null or unmatched names give -1.
			if (names[i].equalsIgnoreCase(name.trim()))
				return i;
		}
		return -1;
	}

	public static int videoCodecStringToId(String name)
	{
		return codecId(VIDEO_CODECS, name);
	}

	public static int audioCodecStringToId(String name)
	{
		return codecId(AUDIO_CODECS, name);
	}

	/**
	 * The AMF0 values of a data message (type 18, or type 15 whose AMF3 body starts with a 0 byte).
	 */
	private static AMFDataList getDataList(AMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			// Only data messages qualify: 18 is AMF0 data and 15 is AMF3 data.
			if ((type != 18 && type != 15) || packet.getSize() <= 0)
				return null;
			// A type 15 body starting with byte 0 is read from one byte on, so the AMF0 values
			// parse. Other type 15 bodies are parsed from the start.
			int offset = (type == 15 && packet.getData()[0] == 0) ? 1 : 0;
			return new AMFDataList(packet.getData(), offset, packet.getSize() - offset);
		}
		catch (Exception e)
		{
			// A body that fails to parse counts as no data message.
			return null;
		}
	}

	private static boolean isDataHandler(AMFDataList list, String name)
	{
		if (list == null || list.size() <= 0 || list.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return false;
		String handler = list.getString(0);
		// Messages sent through @setDataFrame carry the real handler name second, so both forms
		// match.
		if (handler.equals("@setDataFrame") && list.size() > 1 && list.get(1).getType() == AMFData.DATA_TYPE_STRING)
			handler = list.getString(1);
		return handler.equals(name);
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		return isDataHandler(getDataList(packet), "onMetaData");
	}

	private static AMFDataObj getDataObject(AMFDataList list)
	{
		// Starts at 1 to skip the handler name and returns the first object argument, or null if
		// there is none.
		for (int i = 1; i < list.size(); i++)
		{
			if (list.get(i) instanceof AMFDataObj)
				return (AMFDataObj)list.get(i);
		}
		return null;
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		AMFDataList list = getDataList(packet);
		if (!isDataHandler(list, "onMetaData"))
			return null;
		AMFDataObj obj = getDataObject(list);
		if (obj == null)
			return null;
		OnMetadataBasic onMetadata = new OnMetadataBasic();
		// Only the two data rates are copied. Absent keys leave the fields as OnMetadataBasic was
		// constructed.
		if (obj.containsKey("audiodatarate"))
			onMetadata.audiodatarate = obj.getDouble("audiodatarate");
		if (obj.containsKey("videodatarate"))
			onMetadata.videodatarate = obj.getDouble("videodatarate");
		return onMetadata;
	}

	/**
	 * A copy of an onCuePoint message whose time (seconds) is set to timecode (milliseconds); null for other
	 * messages.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		AMFDataList list = getDataList(packet);
		if (!isDataHandler(list, "onCuePoint"))
			return null;
		AMFDataObj obj = getDataObject(list);
		if (obj == null || !obj.containsKey("time"))
			return null;
		// Converts milliseconds to seconds, so 12500 becomes 12.5. The object belongs to the list
		// parsed here, and that list is serialised into the new packet.
		obj.put("time", timecode / 1000.0);
		byte[] data = list.serialize();
		// The copy is always type 18 and takes the source's src and both timecodes. A type 15
		// original whose leading 0 byte was skipped ends up without it.
		AMFPacket newPacket = new AMFPacket(18, packet.getSrc(), data.length);
		newPacket.addData(data, 0, data.length);
		newPacket.setTimecodes(packet.getAbsTimecode(), packet.getTimecode());
		return newPacket;
	}

	/**
	 * The first entries of the three timecode lists are absolute: subtracts the smallest of them from each and
	 * returns it.
	 */
	@SuppressWarnings("unchecked")
	public static long adjustFirstPacketTCs(List audioTimes, List videoTimes, List dataTimes)
	{
		// Null or empty lists are ignored; entries must be Long.
		List[] lists = {audioTimes, videoTimes, dataTimes};
		long base = Long.MAX_VALUE;
		for (List list : lists)
		{
			if (list != null && list.size() > 0)
				base = Math.min(base, ((Long)list.get(0)).longValue());
		}
		// If all lists are empty, nothing changes and 0 is returned.
		if (base == Long.MAX_VALUE)
			return 0;
		for (List list : lists)
		{
			// Example: audio starts at 1000, video at 1040 and there is no data. The base is 1000,
			// so the first entries become 0 and 40, and 1000 is returned.
			if (list != null && list.size() > 0)
				list.set(0, new Long(((Long)list.get(0)).longValue() - base));
		}
		return base;
	}

	/**
	 * Merges the audio, video and data message bodies into one list of packets in time order. The timecode lists
	 * hold the time since the previous message of the same type; interleaveTimestamps keeps each type's absolute
	 * time (audio, video, data) from call to call. dataTypes, when given, holds the message type of each data body.
	 */
	public static List<AMFPacket> interleavePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List dataTypes, long[] interleaveTimestamps)
	{
		List<ByteBuffer>[] packets = new List[] {audioPackets, videoPackets, dataPackets};
		List<Long>[] timecodes = new List[] {audioTimecodes, videoTimecodes, dataTimecodes};
		int[] index = new int[3];
		List<AMFPacket> ret = new ArrayList<AMFPacket>();

		while (true)
		{
			int next = -1;
			long nextTime = Long.MAX_VALUE;
			for (int i = 0; i < 3; i++)
			{
				// A null body list skips that type. Otherwise its timecode list needs an entry for
				// every body.
				if (packets[i] == null || index[i] >= packets[i].size())
					continue;
				long time = interleaveTimestamps[i] + timecodes[i].get(index[i]).longValue();
				// Strict less-than sends ties to the lower index: audio, then video, then data.
				// Example with interleaveTimestamps all 0, audio deltas 0 and 23, and video deltas
				// 0 and 40: the order is audio 0, video 0, audio 23, video 40.
				if (time < nextTime)
				{
					next = i;
					nextTime = time;
				}
			}
			if (next < 0)
				break;

			// duplicate gives an independent position, so rewinding and reading leave the caller's
			// buffer position untouched. The whole body up to its limit is copied.
			ByteBuffer buffer = packets[next].get(index[next]).duplicate();
			buffer.rewind();
			// The type is 8 for audio, 9 for video and 18 for data, unless dataTypes gives the
			// data message's type. Entries in dataTypes must be Integer.
			int type = next == 0 ? 8 : (next == 1 ? 9 : 18);
			if (next == 2 && dataTypes != null && index[2] < dataTypes.size())
				type = ((Integer)dataTypes.get(index[2])).intValue();

			AMFPacket packet = new AMFPacket(type, 0, buffer.remaining());
			byte[] data = packet.getData();
			buffer.get(data);
			packet.addData(data, 0, data.length);
			// Sets the absolute time and the delta from the previous message of the same type.
			packet.setTimecodes(nextTime, nextTime - interleaveTimestamps[next]);
			ret.add(packet);

			// Written back into the caller's array, so the next call continues from these times.
			interleaveTimestamps[next] = nextTime;
			index[next]++;
		}
		return ret;
	}
}

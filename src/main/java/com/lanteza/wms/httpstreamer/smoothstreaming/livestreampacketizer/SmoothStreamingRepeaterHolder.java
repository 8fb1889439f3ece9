/*
 * Carries one repeater step between origin and edges as a byte record. serialize writes a fixed
 * header: repeater type, track type, sequence, fragment id, start time and end time. It then
 * writes a body chosen by repeater type, and deserialize must read the same fields in the same
 * order. Types 1, 4 and 5 carry no body. Both methods catch any exception, log it and return null,
 * so callers must check for null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One step of a live Smooth Streaming packetizer's track (type 8 audio, 9 video) as an origin sends it to its edges:
 * repeater type 1 start fragment, 2 add sample, 3 fragment header, 4 end fragment, 5 clear, 6 PlayReady key info,
 * 100 message.
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDMEDIAPACKET = 2;
	public static final int REPEATER_FRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	private long sequence = 0;
	private int repeaterType = 0;
	private int type = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(baos);
			// writeByte keeps only the low 8 bits, so repeater types above 255 do not survive the
			// trip; 100 fits.
			d.writeByte(repeaterType);
			// The track type is also one byte; with the 4 bytes of type fields and 4 longs, the
			// header is 2 + 32 = 34 bytes for every record.
			d.writeByte(type);
			d.writeLong(sequence);
			d.writeLong(fragmentId);
			d.writeLong(startTime);
			d.writeLong(endTime);
			switch(repeaterType)
			{
				case REPEATER_ADDMEDIAPACKET:
					// Needs mediaPacket set; if it is null the call throws, and the catch below
					// turns that into a null result.
					d.writeInt(mediaPacket.getType());
					d.writeLong(mediaPacket.getTimecode());
					// Narrowed to int to match the readInt and setCTTS(int) on the reading side.
					d.writeInt((int)mediaPacket.getCTTS());
					d.writeInt(mediaPacket.getFrameType());
					// The sample's fragments are flattened into one array; the length prefix
					// format is whatever LiveStreamPacketizerRepeaterHolder.writeBytes uses.
					LiveStreamPacketizerRepeaterHolder.writeBytes(d, mediaPacket.getFragmentList().toByteArray());
					break;
				case REPEATER_FRAGMENTHEADER:
					// Copies only the header's window from offset to offset+len, so bytes of the
					// shared buffer outside the fragment are not sent. A missing header is written
					// as null, and the reader then leaves fragmentHeader unset.
					PacketFragment header = fragmentHeader == null ? null : fragmentHeader.getHeaderData();
					byte[] headerBytes = null;
					if (header != null)
					{
						headerBytes = new byte[header.getLen()];
						System.arraycopy(header.getBuffer(), header.getOffset(), headerBytes, 0, headerBytes.length);
					}
					LiveStreamPacketizerRepeaterHolder.writeBytes(d, headerBytes);
					// Track type 8 selects the audio info; every other type, not only 9, sends the
					// video info.
					if (type == 8)
						LiveStreamPacketizerRepeaterHolder.writeBytes(d, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
					else
						LiveStreamPacketizerRepeaterHolder.writeBytes(d, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
					break;
				case REPEATER_PLAYREADYKEYINFO:
					LiveStreamPacketizerRepeaterHolder.writeBytes(d, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
					break;
				case REPEATER_MSG:
					// A null message is sent as an empty string, which the reader cannot tell
					// apart. writeUTF throws for text whose modified UTF-8 form exceeds 65535
					// bytes, and the catch turns that into a null result.
					d.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
			}
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: "+e.toString());
		}
		return null;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buf, int pos, int len)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, pos, len));
			SmoothStreamingRepeaterHolder ret = new SmoothStreamingRepeaterHolder();
			// Masked to 0..255 to undo the sign of readByte, so any type written by writeByte
			// reads back as written.
			ret.repeaterType = in.readByte() & 0xff;
			// Not masked, so a track type above 127 comes back negative; 8 and 9 are unaffected.
			ret.type = in.readByte();
			ret.sequence = in.readLong();
			ret.fragmentId = in.readLong();
			ret.startTime = in.readLong();
			ret.endTime = in.readLong();
			switch(ret.repeaterType)
			{
				case REPEATER_ADDMEDIAPACKET:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(in.readInt());
					packet.setTimecode(in.readLong());
					packet.setCTTS(in.readInt());
					packet.setFrameType(in.readInt());
					byte[] data = LiveStreamPacketizerRepeaterHolder.readBytes(in);
					// A null payload leaves the packet's fragment list empty.
					if (data != null)
						packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					ret.mediaPacket = packet;
					break;
				}
				case REPEATER_FRAGMENTHEADER:
				{
					byte[] headerBytes = LiveStreamPacketizerRepeaterHolder.readBytes(in);
					if (headerBytes != null)
					{
						ret.fragmentHeader = new SmoothStreamingFragmentHeader();
						ret.fragmentHeader.setHeaderData(new PacketFragment(headerBytes, 0, headerBytes.length));
					}
					byte[] info = LiveStreamPacketizerRepeaterHolder.readBytes(in);
					if (info != null)
					{
						// Same test on type 8 as in serialize, so the info bytes reach the parser
						// that matches how they were written.
						if (ret.type == 8)
							ret.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, info.length);
						else
							ret.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(info, 0, info.length);
					}
					break;
				}
				case REPEATER_PLAYREADYKEYINFO:
				{
					byte[] keyInfo = LiveStreamPacketizerRepeaterHolder.readBytes(in);
					if (keyInfo != null)
						ret.playReadyKeyInfo = deserializeKeyInfo(keyInfo);
					break;
				}
				case REPEATER_MSG:
					ret.repeaterMessage = in.readUTF();
					break;
			}
			// For types 1, 4 and 5, and for any unknown type, only the header fields are filled.
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: "+e.toString());
		}
		return null;
	}

	// reads what PlayReadyKeyInfo.serialize writes: version bytes, algorithm id, IV length, then 16 bit length prefixed key id, seed, content key, checksum and license URL
	private static PlayReadyKeyInfo deserializeKeyInfo(byte[] bytes) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		// Both leading bytes are skipped without any check, so any value there is accepted.
		in.readByte();
		in.readByte();
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(in.readInt());
		keyInfo.setIvLen(in.readInt());
		keyInfo.setKeyId(readShortBytes(in));
		keyInfo.setSeed(readShortBytes(in));
		keyInfo.setContentKey(readShortBytes(in));
		keyInfo.setChecksum(readShortBytes(in));
		byte[] url = readShortBytes(in);
		// new String decodes the URL bytes with the platform default charset.
		keyInfo.setLicenseURL(url == null ? null : new String(url));
		return keyInfo;
	}

	/**
	 * Reads an unsigned 16-bit length and then that many bytes. A length of 0 gives null, so an
	 * empty field and an absent one read the same. readFully throws EOFException if the buffer
	 * ends early, and deserialize's catch then returns null.
	 */
	private static byte[] readShortBytes(DataInputStream in) throws IOException
	{
		int len = in.readUnsignedShort();
		if (len == 0)
			return null;
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * The class has no setter for this field; within it, only deserialize assigns it.
	 */
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}

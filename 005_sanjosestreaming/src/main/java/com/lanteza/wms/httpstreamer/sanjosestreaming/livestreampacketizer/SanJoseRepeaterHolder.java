package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One step of a live HDS packetizer (start/end of a fragment, a block of it, a reset, codec info or a message)
 * as an origin sends it to its edges. Sent as a header (the step's fields) followed by the block's bytes.
 */
public class SanJoseRepeaterHolder
{
	public static final int REPEATER_STARTCHUNK = 1;
	public static final int REPEATER_ENDCHUNK = 2;
	public static final int REPEATER_ADDTOCHUNK = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_CODECINFOVIDEO = 5;
	public static final int REPEATER_CODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private long sequence = 0;
	private int repeaterType = REPEATER_RESET;
	private int chunkId = -1;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private String encUrl = null;
	private long timecode = 0;
	private byte[] encRepeaterBytes = null;
	private SanJoseTSHolder holder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private String repeaterMessage = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_STARTCHUNK;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ENDCHUNK;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ADDTOCHUNK;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
	}

	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder ret = new SanJoseRepeaterHolder(-1);
		ret.repeaterType = REPEATER_MSG;
		ret.repeaterMessage = message;
		return ret;
	}

	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized out = new SanJoseRepeaterHolderSerialized();
		out.timecode = timecode;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(baos);
			d.writeByte(repeaterType);
			d.writeLong(sequence);
			d.writeInt(chunkId);
			d.writeLong(timecode);
			switch(repeaterType)
			{
				case REPEATER_STARTCHUNK:
					d.writeInt(streamMode);
					d.writeInt(videoCodec);
					d.writeInt(audioCodec);
					d.writeUTF(encUrl == null ? "" : encUrl);
					writeBytes(d, encRepeaterBytes);
					break;
				case REPEATER_ADDTOCHUNK:
				case REPEATER_METADATA:
					d.writeByte(holder.getType());
					d.writeInt(holder.getCodec());
					d.writeLong(holder.getTimecode());
					d.writeInt(holder.getDataLen());
					d.writeBoolean(holder.isKey());
					d.writeInt(holder.getLen());
					out.data = holder.getBlock();
					out.doffset = holder.getOffset();
					out.dlen = holder.getLen();
					break;
				case REPEATER_CODECINFOVIDEO:
					writeBytes(d, codecInfoVideo == null ? null : codecInfoVideo.serialize());
					break;
				case REPEATER_CODECINFOAUDIO:
					writeBytes(d, codecInfoAudio == null ? null : codecInfoAudio.serialize());
					break;
				case REPEATER_MSG:
					d.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
			}
			out.header = baos.toByteArray();
			out.hoffset = 0;
			out.hlen = out.header.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.serialize: "+e.toString());
			return null;
		}
		return out;
	}

	public static SanJoseRepeaterHolder deserialize(byte[] buf, int pos, int len)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, pos, len));
			SanJoseRepeaterHolder ret = new SanJoseRepeaterHolder(0);
			ret.repeaterType = in.readByte();
			ret.sequence = in.readLong();
			ret.chunkId = in.readInt();
			ret.timecode = in.readLong();
			switch(ret.repeaterType)
			{
				case REPEATER_STARTCHUNK:
					ret.streamMode = in.readInt();
					ret.videoCodec = in.readInt();
					ret.audioCodec = in.readInt();
					ret.encUrl = in.readUTF();
					ret.encRepeaterBytes = readBytes(in);
					break;
				case REPEATER_ADDTOCHUNK:
				case REPEATER_METADATA:
				{
					int type = in.readByte();
					int codec = in.readInt();
					long holderTimecode = in.readLong();
					int dataLen = in.readInt();
					boolean key = in.readBoolean();
					byte[] block = new byte[in.readInt()];
					in.readFully(block);
					ret.holder = new SanJoseTSHolder(type, codec, block, 0, block.length, holderTimecode);
					ret.holder.setDataLen(dataLen);
					ret.holder.setKey(key);
					break;
				}
				case REPEATER_CODECINFOVIDEO:
				{
					byte[] bytes = readBytes(in);
					if (bytes != null)
					{
						ret.codecInfoVideo = new MediaCodecInfoVideo();
						ret.codecInfoVideo.deserialize(bytes, 0, bytes.length);
					}
					break;
				}
				case REPEATER_CODECINFOAUDIO:
				{
					byte[] bytes = readBytes(in);
					if (bytes != null)
					{
						ret.codecInfoAudio = new MediaCodecInfoAudio();
						ret.codecInfoAudio.deserialize(bytes, 0, bytes.length);
					}
					break;
				}
				case REPEATER_MSG:
					ret.repeaterMessage = in.readUTF();
					break;
			}
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.deserialize: "+e.toString());
		}
		return null;
	}

	static void writeBytes(DataOutputStream d, byte[] bytes) throws java.io.IOException
	{
		d.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			d.write(bytes);
	}

	static byte[] readBytes(DataInputStream in) throws java.io.IOException
	{
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
	}

	public static String repeaterTypeToString(int repeaterType)
	{
		switch(repeaterType)
		{
			case REPEATER_STARTCHUNK: return "startchunk";
			case REPEATER_ENDCHUNK: return "endchunk";
			case REPEATER_ADDTOCHUNK: return "addtochunk";
			case REPEATER_RESET: return "reset";
			case REPEATER_CODECINFOVIDEO: return "codecinfovideo";
			case REPEATER_CODECINFOAUDIO: return "codecinfoaudio";
			case REPEATER_METADATA: return "metadata";
			case REPEATER_MSG: return "message";
		}
		return "unknown";
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}

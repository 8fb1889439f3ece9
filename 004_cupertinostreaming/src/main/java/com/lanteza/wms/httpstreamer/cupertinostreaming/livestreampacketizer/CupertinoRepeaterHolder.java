package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One step of a live HLS packetizer (start/end of a segment, a block of it, a reset, codec info or a message)
 * as an origin sends it to its edges. serialize() gives the header (the step's fields) followed by the block's bytes.
 */
public class CupertinoRepeaterHolder
{
	public static final int REPEATER_STARTCHUNK = 1;
	public static final int REPEATER_ENDCHUNK = 2;
	public static final int REPEATER_ADDTOCHUNK = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_CODECINFOVIDEO = 5;
	public static final int REPEATER_CODECINFOAUDIO = 6;
	public static final int REPEATER_STARTCHUNKAUDIO = 11;
	public static final int REPEATER_ENDCHUNKAUDIO = 12;
	public static final int REPEATER_ADDTOCHUNKAUDIO = 13;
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
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ENDCHUNK;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ADDTOCHUNK;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
	}

	/**
	 * The holder as sent over RTMP: the header (its fields), then the block's bytes.
	 */
	public DvrRepeaterHolderSerialized serialize()
	{
		DvrRepeaterHolderSerialized out = new DvrRepeaterHolderSerialized();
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
				case REPEATER_STARTCHUNKAUDIO:
					d.writeInt(streamMode);
					d.writeInt(videoCodec);
					d.writeInt(audioCodec);
					d.writeUTF(encUrl == null ? "" : encUrl);
					writeBytes(d, encRepeaterBytes);
					break;
				case REPEATER_ADDTOCHUNK:
				case REPEATER_ADDTOCHUNKAUDIO:
					d.writeByte(holder.getType());
					d.writeInt(holder.getCodec());
					d.writeLong(holder.getTimecode());
					d.writeLong(holder.getTimecode90());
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
			out.hlen = out.header.length;
			return out;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: "+e.toString());
		}
		return null;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] buf, int pos, int len)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, pos, len));
			CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder(0);
			ret.repeaterType = in.readByte();
			ret.sequence = in.readLong();
			ret.chunkId = in.readInt();
			ret.timecode = in.readLong();
			switch(ret.repeaterType)
			{
				case REPEATER_STARTCHUNK:
				case REPEATER_STARTCHUNKAUDIO:
					ret.streamMode = in.readInt();
					ret.videoCodec = in.readInt();
					ret.audioCodec = in.readInt();
					ret.encUrl = in.readUTF();
					ret.encRepeaterBytes = readBytes(in);
					break;
				case REPEATER_ADDTOCHUNK:
				case REPEATER_ADDTOCHUNKAUDIO:
				{
					int type = in.readByte();
					int codec = in.readInt();
					long holderTimecode = in.readLong();
					long holderTimecode90 = in.readLong();
					int dataLen = in.readInt();
					boolean key = in.readBoolean();
					byte[] block = new byte[in.readInt()];
					in.readFully(block);
					ret.holder = new CupertinoTSHolder(type, codec, block, 0, block.length, holderTimecode, holderTimecode90);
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
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: "+e.toString());
		}
		return null;
	}

	private static void writeBytes(DataOutputStream d, byte[] bytes) throws IOException
	{
		d.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			d.write(bytes);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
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

	public CupertinoTSHolder getHolder()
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

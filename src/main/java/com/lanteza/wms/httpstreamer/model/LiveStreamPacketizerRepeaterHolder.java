/*
 * Carries one packetizer step between an origin and its edges and turns it into bytes and back.
 * Each constructor sets a step type and the fields that step needs. serialize writes a fixed
 * header of type, sequence, chunk id and timecode, then the step's own fields, and read parses the
 * same layout in the same order. Subclasses plug in through kind, writeHolderFields and
 * readHolder, so their layout must match on both ends.
 */
package com.lanteza.wms.httpstreamer.model;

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
 * One step of a live HLS or HDS packetizer (start/end of a chunk, a block of it, a reset, codec info or a message)
 * as an origin sends it to its edges: a header (the step's fields) followed by the block's bytes.
 * A subclass maps its own step types on these (kind) and writes/reads its block's own fields.
 */
public abstract class LiveStreamPacketizerRepeaterHolder<H extends LiveStreamPacketizerTSHolder>
{
	/**
	 * These values are written as the first byte of the header; a subclass may send other values
	 * and map them back through kind.
	 */
	public static final int REPEATER_STARTCHUNK = 1;
	public static final int REPEATER_ENDCHUNK = 2;
	public static final int REPEATER_ADDTOCHUNK = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_CODECINFOVIDEO = 5;
	public static final int REPEATER_CODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written and read with every step; nothing here orders or checks it.
	 */
	protected long sequence = 0;
	/**
	 * A holder made with only a sequence defaults to a reset step, which carries no fields past
	 * the common header.
	 */
	protected int repeaterType = REPEATER_RESET;
	protected int chunkId = -1;
	protected int streamMode = 0;
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Written as an empty string when null, so after read it is "" rather than null.
	 */
	protected String encUrl = null;
	protected long timecode = 0;
	/**
	 * Written with an int length before it, so null survives the round trip as length -1.
	 */
	protected byte[] encRepeaterBytes = null;
	protected H holder = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	protected String repeaterMessage = null;

	public LiveStreamPacketizerRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * Start-of-chunk step, the only one that carries stream mode, codecs, encUrl and
	 * encRepeaterBytes.
	 */
	public LiveStreamPacketizerRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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

	/**
	 * End-of-chunk step, holding only chunk id and timecode, with nothing after the common header.
	 */
	public LiveStreamPacketizerRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ENDCHUNK;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	/**
	 * Add-to-chunk step; its timecode copies the block's own, so holder must not be null or this
	 * throws.
	 */
	public LiveStreamPacketizerRepeaterHolder(long sequence, int chunkId, H holder)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ADDTOCHUNK;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
	}

	/**
	 * The step type above that a repeater type is sent as.
	 */
	protected int kind(int repeaterType)
	{
		return repeaterType;
	}

	/**
	 * Writes the block's own fields that stand between its timecode and its data length (none here).
	 */
	protected void writeHolderFields(DataOutputStream d) throws IOException
	{
	}

	/**
	 * A block (no bytes yet) of the given type, codec and timecode, with the fields writeHolderFields wrote read from in.
	 */
	protected abstract H readHolder(DataInputStream in, int type, int codec, long timecode) throws IOException;

	/**
	 * Fills out with the holder as sent over RTMP: the header (its fields), then the block's bytes; null on failure.
	 */
	protected <S extends DvrRepeaterHolderSerialized> S serialize(S out)
	{
		// The timecode is set on out before the try, so it is filled in even when serialization
		// fails and null is returned.
		out.timecode = timecode;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(baos);
			// Types must fit in -128 to 127: writeByte keeps the low 8 bits and read gets back a
			// signed byte. REPEATER_MSG at 100 fits.
			d.writeByte(repeaterType);
			d.writeLong(sequence);
			d.writeInt(chunkId);
			d.writeLong(timecode);
			// The common header is 1+8+4+8 = 21 bytes; reset, end-chunk and unmapped kinds write
			// nothing more.
			switch(kind(repeaterType))
			{
				case REPEATER_STARTCHUNK:
					d.writeInt(streamMode);
					d.writeInt(videoCodec);
					d.writeInt(audioCodec);
					d.writeUTF(encUrl == null ? "" : encUrl);
					writeBytes(d, encRepeaterBytes);
					break;
				case REPEATER_ADDTOCHUNK:
					// The block's fields go into the header, but its bytes do not; they are handed
					// over by reference through out.data, doffset and dlen.
					d.writeByte(holder.getType());
					d.writeInt(holder.getCodec());
					d.writeLong(holder.getTimecode());
					writeHolderFields(d);
					d.writeInt(holder.getDataLen());
					d.writeBoolean(holder.isKey());
					// The byte count is written last, so read can size its array from it; read
					// expects the bytes to follow right after, in the same buffer.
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
			// For an add-to-chunk step the header is 21 common bytes, plus 1+4+8 block fields, any
			// subclass fields, and 4+1+4 for data length, key flag and byte count: 43 bytes with
			// no subclass fields.
			out.header = baos.toByteArray();
			out.hoffset = 0;
			out.hlen = out.header.length;
			return out;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName()+".serialize: "+e.toString());
		}
		return null;
	}

	/**
	 * Sets this holder's fields from what serialize wrote; false on failure.
	 */
	protected boolean read(byte[] buf, int pos, int len)
	{
		try
		{
			// Expects the header to be followed at once by the block bytes; len limits how far
			// parsing may go.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, pos, len));
			repeaterType = in.readByte();
			sequence = in.readLong();
			chunkId = in.readInt();
			timecode = in.readLong();
			// Uses the same kind mapping as serialize, so a subclass must map types the same way
			// on both sides.
			switch(kind(repeaterType))
			{
				case REPEATER_STARTCHUNK:
					streamMode = in.readInt();
					videoCodec = in.readInt();
					audioCodec = in.readInt();
					encUrl = in.readUTF();
					encRepeaterBytes = readBytes(in);
					break;
				case REPEATER_ADDTOCHUNK:
				{
					int type = in.readByte();
					int codec = in.readInt();
					// The timecode is read as the argument, after the codec, matching the write
					// order; readHolder then reads the subclass fields in the order
					// writeHolderFields wrote them.
					holder = readHolder(in, type, codec, in.readLong());
					holder.setDataLen(in.readInt());
					holder.setKey(in.readBoolean());
					// The byte count from the header sizes a new array; if fewer bytes follow,
					// readFully throws and the catch below handles it.
					byte[] block = new byte[in.readInt()];
					in.readFully(block);
					holder.setBlock(block);
					// The length comes from the array just read, not from a separate field.
					holder.setLen(block.length);
					break;
				}
				case REPEATER_CODECINFOVIDEO:
				{
					byte[] bytes = readBytes(in);
					// A length of -1 leaves the codec info unchanged, which on a fresh holder
					// means null.
					if (bytes != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						codecInfoVideo.deserialize(bytes, 0, bytes.length);
					}
					break;
				}
				case REPEATER_CODECINFOAUDIO:
				{
					byte[] bytes = readBytes(in);
					if (bytes != null)
					{
						codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.deserialize(bytes, 0, bytes.length);
					}
					break;
				}
				case REPEATER_MSG:
					repeaterMessage = in.readUTF();
					break;
			}
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a truncated buffer, is logged and reported as false; fields
			// read before the failure keep their new values.
			WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName()+".deserialize: "+e.toString());
		}
		return false;
	}

	/**
	 * Writes bytes with an int length before them (-1 for null).
	 */
	public static void writeBytes(DataOutputStream d, byte[] bytes) throws IOException
	{
		// Example: a 3-byte array writes the length 3 and then its bytes, null writes only -1, and
		// an empty array writes 0, so it stays distinct from null.
		d.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			d.write(bytes);
	}

	/**
	 * Reads what writeBytes wrote.
	 */
	public static byte[] readBytes(DataInputStream in) throws IOException
	{
		// Any negative length reads as null, not only -1.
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

	public H getHolder()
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

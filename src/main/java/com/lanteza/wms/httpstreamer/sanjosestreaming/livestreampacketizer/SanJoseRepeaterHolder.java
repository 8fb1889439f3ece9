/*
 * Adds a metadata step type to the base repeater holder and fills in its two hooks: kind maps
 * metadata onto add-to-chunk handling, and readHolder makes the holder that a read step carries.
 * serialize and deserialize run through the base class's serialize and read, and
 * repeaterTypeToString gives each step type a short name.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerRepeaterHolder;

import java.io.DataInputStream;

/**
 * One step of a live HDS packetizer (start/end of a fragment, a block of it, a reset, codec info, metadata or a message)
 * as an origin sends it to its edges. Sent as a header (the step's fields) followed by the block's bytes;
 * metadata is sent as a block.
 */
public class SanJoseRepeaterHolder extends LiveStreamPacketizerRepeaterHolder<SanJoseTSHolder>
{
	/**
	 * Metadata steps carry a block just as add-to-chunk steps do, so kind treats them as that
	 * type.
	 */
	public static final int REPEATER_METADATA = 7;

	public SanJoseRepeaterHolder(long sequence)
	{
		super(sequence);
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		super(sequence, chunkId, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		super(sequence, chunkId, timecode);
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		super(sequence, chunkId, holder);
	}

	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		// A message uses sequence -1 and carries only its text, with no chunk id or holder.
		SanJoseRepeaterHolder ret = new SanJoseRepeaterHolder(-1);
		ret.repeaterType = REPEATER_MSG;
		ret.repeaterMessage = message;
		return ret;
	}

	protected int kind(int repeaterType)
	{
		// Every type except REPEATER_METADATA maps to itself.
		return repeaterType == REPEATER_METADATA ? REPEATER_ADDTOCHUNK : repeaterType;
	}

	protected SanJoseTSHolder readHolder(DataInputStream in, int type, int codec, long timecode)
	{
		// The holder gets only its type, codec and timecode; its block is null, with offset and
		// length 0.
		return new SanJoseTSHolder(type, codec, null, 0, 0, timecode);
	}

	public SanJoseRepeaterHolderSerialized serialize()
	{
		return serialize(new SanJoseRepeaterHolderSerialized());
	}

	public static SanJoseRepeaterHolder deserialize(byte[] buf, int pos, int len)
	{
		SanJoseRepeaterHolder ret = new SanJoseRepeaterHolder(0);
		// Returns null when read rejects the bytes, so callers never get a partly filled holder.
		return ret.read(buf, pos, len) ? ret : null;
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
}

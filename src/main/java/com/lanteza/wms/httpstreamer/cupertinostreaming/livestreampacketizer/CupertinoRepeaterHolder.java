/*
 * Adapts the generic packetizer repeater holder to HLS TS holders. The constructors forward each
 * step type to the base, kind folds the audio-only step types into the main ones, and the holder
 * fields written and read carry only the 90 kHz timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerRepeaterHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One step of a live HLS packetizer (start/end of a segment, a block of it, a reset, codec info or a message)
 * as an origin sends it to its edges. The audio-only rendition's segment steps are sent as the main ones;
 * a block carries its 90 kHz timecode after its timecode.
 */
public class CupertinoRepeaterHolder extends LiveStreamPacketizerRepeaterHolder<CupertinoTSHolder>
{
	/**
	 * Audio-only counterparts of the base start, end and add-to-chunk step types.
	 */
	public static final int REPEATER_STARTCHUNKAUDIO = 11;
	public static final int REPEATER_ENDCHUNKAUDIO = 12;
	public static final int REPEATER_ADDTOCHUNKAUDIO = 13;

	public CupertinoRepeaterHolder(long sequence)
	{
		super(sequence);
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		super(sequence, chunkId, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		super(sequence, chunkId, timecode);
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		super(sequence, chunkId, holder);
	}

	/**
	 * Example: kind(12) gives REPEATER_ENDCHUNK; a type outside 11 to 13 comes back unchanged.
	 */
	protected int kind(int repeaterType)
	{
		switch(repeaterType)
		{
			case REPEATER_STARTCHUNKAUDIO: return REPEATER_STARTCHUNK;
			case REPEATER_ENDCHUNKAUDIO: return REPEATER_ENDCHUNK;
			case REPEATER_ADDTOCHUNKAUDIO: return REPEATER_ADDTOCHUNK;
		}
		return repeaterType;
	}

	protected void writeHolderFields(DataOutputStream d) throws IOException
	{
		// One long per holder. readHolder has to read back exactly these fields in this order, so
		// a field added here needs its read there.
		d.writeLong(holder.getTimecode90());
	}

	protected CupertinoTSHolder readHolder(DataInputStream in, int type, int codec, long timecode) throws IOException
	{
		// The rebuilt holder has a null block with offset 0 and length 0. Type, codec and timecode
		// come from the caller, and the 90 kHz value from the stream.
		return new CupertinoTSHolder(type, codec, null, 0, 0, timecode, in.readLong());
	}

	/**
	 * The holder as sent over RTMP: the header (its fields), then the block's bytes.
	 */
	public DvrRepeaterHolderSerialized serialize()
	{
		return serialize(new DvrRepeaterHolderSerialized());
	}

	public static CupertinoRepeaterHolder deserialize(byte[] buf, int pos, int len)
	{
		// Built with sequence 0 and then filled by read; returns null when read reports failure.
		CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder(0);
		return ret.read(buf, pos, len) ? ret : null;
	}
}

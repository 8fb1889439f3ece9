package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Holds the stream type, a second integer and the deserialized codec details from a uuid codec
 * atom.
 */
public class UUIDCodecInfoData
{
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public int type;
	/**
	 * parseUUIDCodecAtom passes the atom's time scale here.
	 */
	public int codec;
	/**
	 * Null when the type is neither 8 nor 9, or when the payload length was 0.
	 */
	public IMediaCodecInfo codecInfo;
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.split(-36 - -45, ""), type, codec, codecInfo);
	}

}

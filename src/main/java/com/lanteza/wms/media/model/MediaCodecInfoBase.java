/*
 * Stores the fields shared by every media codec description, namely a type tag (8 for audio, 9 for
 * video), a codec id and an optional config byte array. It defines their equality, hash, copy and
 * binary layout, which subclasses extend by calling the base first. The layout is a 1-byte format
 * version, 4-byte type, 4-byte codec id, 3-byte config length, then the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the first byte read; serialize always writes 2, and deepCopy,
	 * equals and hashCode ignore it.
	 */
	protected int version = -1;

	protected int type = -1;
	protected int codecId = -1;
	
	protected byte[] codecConfig = null;
	
	public MediaCodecInfoBase()
	{
	}
	
	public void deepCopy(MediaCodecInfoBase info)
	{
		this.type = info.type;
		this.codecId = info.codecId;
		// Cleared first so a null source config leaves this copy with null, while a non-null one
		// gets its own array instead of sharing.
		this.codecConfig = null;
		if (info.codecConfig != null)
		{
			this.codecConfig = new byte[info.codecConfig.length];
			System.arraycopy(info.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}
	
	public boolean equals(MediaCodecInfoBase info)
	{
		if (info == null)
			return false;
		
		// Arrays.equals counts two null configs as equal and compares contents, so distinct arrays
		// with the same bytes match.
		return type == info.type &&
			   codecId == info.codecId &&
			   Arrays.equals(codecConfig, info.codecConfig);
	}

	@Override
	public int hashCode()
	{
        int hash = 17;
		hash = hash * 31 + type;
		hash = hash * 31 + codecId;
		hash = hash * 31 + Arrays.hashCode(codecConfig);
		return hash;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}
	
	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}
	
	public int getCodecId()
	{
		return this.codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return this.codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		// Stores the caller's array reference, so later changes to that array show through.
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// For example, a 20-byte config gives 1+4+4+3+20 = 32 bytes.
		int size = 1 + 4 + 4 + 3 + (codecConfig!=null?codecConfig.length:0);
		return size;
	} 

	public int serialize(byte[] b, int offset)
	{
		// serialization format version
		b[offset++] = 2;

		BufferUtils.intToByteArray(type, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, b, offset, 4);
		offset += 4;
		if (codecConfig != null)
		{
			// The length takes 3 bytes, so a config must be at most 16777215 bytes to round-trip.
			BufferUtils.intToByteArray(codecConfig.length, b, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, b, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, b, offset, 3);
			offset += 3;
		}
		return offset;
	}
	
	public int deserialize(byte[] b, int offset, int length)
	{
		version = b[offset++];
		
		type = (int)BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		codecId = (int)BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;

		int dataLength = (int)BufferUtils.byteArrayToInt(b, offset, 3);
		offset += 3;
		// A length of 0 leaves codecConfig unchanged, so deserializing into an object that already
		// holds a config keeps the old array instead of setting null.
		if (dataLength > 0)
		{
			codecConfig = new byte[dataLength];
			System.arraycopy(b, offset, codecConfig, 0, dataLength);
			offset += dataLength;
		}
		return offset;
	}

	public String toCodecsStr()
	{
		return FileChunk.split(58 - 43, "");
	}
}

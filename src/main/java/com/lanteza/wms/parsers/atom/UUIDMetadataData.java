package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

/**
 * Holds the metadata bytes copied out of a uuid metadata atom.
 */
public class UUIDMetadataData
{
	public byte[] data = null;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		// A null array is reported with length 0.
		return String.format(FileChunk.split(91 + 30, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}

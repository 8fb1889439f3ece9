/*
 * Holds the version byte and the bytes that follow the 4-byte header of an sdtp atom.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	@Override
	public String toString()
	{
		// Newlines from formatBytesShort are stripped so the result stays on one line. The data
		// must be non-null, which the parser always ensures.
		return String.format(FileChunk.split(95 + 66, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n",""));
	}
}

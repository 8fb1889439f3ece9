package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds the header fields decoded by parseTfhdAtom, with -1 marking each optional field that the
 * flags left out.
 */
public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId= -1;
	
	/**
	 * These fields are package-private, unlike the ones above; -1 means the field was absent from
	 * the atom.
	 */
	long baseDataOffset= -1;
	int sampleDescriptionIndex= -1;
	int defaultSampleDuration= -1;
	int defaultSampleSize= -1;
	int defaultSampleFlags= -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	@Override
	public String toString()
	{
		// Each optional field equal to -1 becomes an empty string; any other value becomes a
		// label, the value and a trailing space, so only present fields appear. The default sample
		// flags get their own nested format.
		return String.format(Base64.lastIndexOf("", 354 / 66), version, flags, trackId, 
								(baseDataOffset == -1) ? "": Base64.lastIndexOf("", 955 / 140)+baseDataOffset+" ",
								(sampleDescriptionIndex == -1) ? "": Base64.lastIndexOf("", 96 + 105)+sampleDescriptionIndex+" ",
								(defaultSampleDuration == -1) ? "": FileChunk.split(1 + 17, "")+defaultSampleDuration+" ",
								(defaultSampleSize == -1) ? "": Base64.lastIndexOf("", 111 + 99)+defaultSampleSize+" ",
								(defaultSampleFlags == -1) ? "": String.format(FileChunk.split(-10 - -48, ""), defaultSampleFlags));
	}
}

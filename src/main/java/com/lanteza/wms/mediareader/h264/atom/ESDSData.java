/*
 * Holds the decoder configuration values read from an esds descriptor as public fields.
 * getSpecData returns the stored DecoderSpecificInfo bytes, or null when none were set.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds elementary stream descriptor of an audio sample description (ISO/IEC 14496-1 DecoderConfigDescriptor);
 * specData is the DecoderSpecificInfo (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}

package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Writes the movie fragment of a text (data) track: one sample that lasts the fragment's duration and whose bytes
 * the caller puts into the mdat after the header.
 */
public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	/**
	 * Bytes of the fragment up to and including the mdat header.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE;										// moof
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;					// mfhd
		size += ATOMHEADERSIZE;											// traf
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;					// tfhd
		if (media.tfhdDefaultSampleFlags >= 0)
			size += 4;
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;				// trun
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 1;					// sdtp
		size += GUIDESIZE + 8 + 4 + 16;									// duration extension
		size += GUIDESIZE + 8 + 4 + 1 + 16 * media.readAheadDurations.length;	// read ahead extension
		size += ATOMHEADERSIZE;											// mdat
		return size;
	}

	static public int writeAtomTRUN(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(MP4_TRUN_SAMPLE_DURATION, buffer, offset, 3);
			offset += 3;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(media.duration * media.timescaleAdjust, buffer, offset, 4);
			offset += 4;
			stopAtom(buffer, offset, context, "trun", atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4TextTrackFragmentWriter.class).error("MP4TextTrackFragmentWriter.writeAtomTRUN: " + e.toString());
		}
		return offset;
	}

	static public int writeAtomSDTP(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			buffer[offset++] = 36;		// the sample depends on no other
			stopAtom(buffer, offset, context, "sdtp", atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4TextTrackFragmentWriter.class).error("MP4TextTrackFragmentWriter.writeAtomSDTP: " + e.toString());
		}
		return offset;
	}
}

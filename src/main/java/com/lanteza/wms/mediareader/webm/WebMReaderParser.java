/*
 * Reads EBML elements from a buffer, descending into Tracks and TrackEntry elements and, within
 * each entry, into its Video and Audio elements. Values are gathered in locals and passed to the
 * listener once per element. onTrackVideo and onTrackAudio fire when their element ends, and
 * onTrack fires after the whole entry, so the video and audio callbacks come before their entry's
 * onTrack. After every element the reader seeks to that element's end, so unknown elements are
 * skipped and a short read does not shift the next element.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses Matroska/WebM track descriptions (Tracks / TrackEntry elements) and reports them to the context's
 * listener.
 */
public class WebMReaderParser
{
	/**
	 * Parses the Tracks or TrackEntry elements in the next length bytes (at most to the end of the data).
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long length)
	{
		// The limit is the buffer end, narrowed to position + length when that is smaller. A
		// length of 0 or less means reading to the buffer end.
		int end = reader.getEnd();
		if (length > 0 && reader.getPosition() + length < end)
			end = (int)(reader.getPosition() + length);
		while (reader.getPosition() < end)
		{
			long id = reader.readVInt(true);
			long size = reader.readVInt(false);
			// An id of -1 means the data ran out, so the scan stops.
			if (id < 0)
				break;
			// An unknown size (-1), or one that runs past the limit, is cut to the limit, so the
			// element ends with the enclosing data.
			int elementEnd = (size < 0 || reader.getPosition() + size > end) ? end : (int)(reader.getPosition() + size);
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseTracks(reader, context, elementEnd - reader.getPosition());
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(reader, context, elementEnd);
			reader.seek(elementEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int end)
	{
		// Values that the entry lacks stay 0 or null when they are reported.
		long track = 0;
		long trackUID = 0;
		byte[] trackType = null;
		long defaultDuration = 0;
		String codecID = null;
		String codecName = null;
		byte[] privateData = null;
		WebMReaderParserNotifyBase listener = context.getParserListener();

		while (reader.getPosition() < end)
		{
			long id = reader.readVInt(true);
			long size = reader.readVInt(false);
			// Inside an entry an unknown size also ends the scan, because the element's end cannot
			// be computed.
			if (id < 0 || size < 0)
				break;
			// The element length is clipped to the entry's end: a claimed size of 50 with 20 bytes
			// left reads 20.
			int len = (int)Math.min(size, end - reader.getPosition());
			int elementEnd = reader.getPosition() + len;
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				track = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				trackUID = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKTYPE)
				trackType = reader.readBytes(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecID = reader.readString(len);
			else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
				codecName = reader.readString(len);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				privateData = reader.readBytes(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
				parseVideo(reader, listener, track, trackUID, elementEnd);
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
				parseAudio(reader, listener, elementEnd);
			reader.seek(elementEnd);
		}
		// Reported even when the loop stopped early, with whatever was read.
		listener.onTrack(track, trackUID, trackType, defaultDuration, codecID, codecName, privateData);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, long track, long trackUID, int end)
	{
		long pixelWidth = 0;
		long pixelHeight = 0;
		// Crop values are indexed by the PIXELCROP constants; missing ones stay 0.
		long[] crop = new long[WebMConstants.PIXELCROP_TOTAL];
		double frameRate = 0;
		boolean interlaced = false;
		while (reader.getPosition() < end)
		{
			long id = reader.readVInt(true);
			long size = reader.readVInt(false);
			if (id < 0 || size < 0)
				break;
			int len = (int)Math.min(size, end - reader.getPosition());
			int elementEnd = reader.getPosition() + len;
			if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				pixelWidth = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				pixelHeight = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPB)
				crop[WebMConstants.PIXELCROP_BOTTOM] = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPT)
				crop[WebMConstants.PIXELCROP_TOP] = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPL)
				crop[WebMConstants.PIXELCROP_LEFT] = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPR)
				crop[WebMConstants.PIXELCROP_RIGHT] = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				frameRate = reader.readFloat(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
				interlaced = reader.readUnsigned(len) != 0;
			reader.seek(elementEnd);
		}
		listener.onTrackVideo(track, trackUID, pixelWidth, pixelHeight, crop, frameRate, interlaced);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, int end)
	{
		// Defaults are 8000 Hz sampling, one channel and bit depth 0.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;
		while (reader.getPosition() < end)
		{
			long id = reader.readVInt(true);
			long size = reader.readVInt(false);
			if (id < 0 || size < 0)
				break;
			int len = (int)Math.min(size, end - reader.getPosition());
			int elementEnd = reader.getPosition() + len;
			if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFrequency = reader.readFloat(len);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				outputSamplingFrequency = reader.readFloat(len);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = reader.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = reader.readUnsigned(len);
			reader.seek(elementEnd);
		}
		// An output frequency of 0, meaning none was read, is reported as the sampling frequency:
		// 48000 with no output frequency reports 48000 twice.
		listener.onTrackAudio(samplingFrequency, outputSamplingFrequency == 0 ? samplingFrequency : outputSamplingFrequency, channels, bitDepth);
	}
}

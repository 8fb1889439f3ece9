package com.lanteza.wms.mediareader.h264;

/**
 * Snapshot of an H264Cursor: sample and end state of each track.
 */
public class H264CursorPosition
{
	long videoSample = 0;
	boolean videoAtEnd = true;
	long audioSample = 0;
	boolean audioAtEnd = true;
	long dataSample = 0;
	boolean dataAtEnd = true;
}

/*
 * Holds the DvrTimeScale enum that DvrTimeScaleUtils and the time map use to tell time lines
 * apart.
 */
package com.lanteza.wms.dvr;

/**
 * Constants shared by the DVR classes
 */
public interface IDvrConstants
{
	/**
	 * The time line a DVR time value is given in: the packet timecodes of the stream, the normalized
	 * DVR time line of the store, or wall clock (UTC) time
	 */
	public enum DvrTimeScale
	{
		PACKET_TIME, DVR_TIME, UTC_TIME
	}
}

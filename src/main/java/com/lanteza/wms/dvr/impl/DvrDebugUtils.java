/*
 * Writes a chunk's video, audio and data durations and packet holders to a logger at the level
 * given, one line per value, expanding group holders one level deep.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logs the packet holders of DVR chunks
 */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String label, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		logger.log(level, label + " video duration: " + videoDuration);
		logPacketHolder(logger, level, label + " video: ", videoHolder);
		logger.log(level, label + " audio duration: " + audioDuration);
		logPacketHolder(logger, level, label + " audio: ", audioHolder);
		logger.log(level, label + " data duration: " + dataDuration);
		logPacketHolder(logger, level, label + " data: ", dataHolder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// A missing holder still logs a line (prefix followed by null), so each chunk yields at
		// least six lines.
		if (holder == null)
		{
			logger.log(level, prefix + "null");
			return;
		}
		logger.log(level, prefix + holder);
		// Only a group's direct children are listed, indented two spaces; children of nested
		// groups are not expanded.
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				logger.log(level, prefix + "  " + child);
		}
	}
}

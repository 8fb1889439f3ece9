/*
 * Callback that receives each log event with its level, category, stream, event fields, size and
 * message.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String event, String customData, int size, String logMessage);
}

/*
 * Starts the server through ServerTestSupport and checks what the start leaves in the logging
 * setup: the dynamic log properties, a loaded context for the vhost, the notifier type, and that a
 * line logged through the vhost's logger reaches the root logger's appenders. The capturing
 * appender is attached only after the start and removed before the stop, so it sees only this
 * test's lines and does not stay attached for other tests.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;

// The logging set up by the start: log4j from conf/log4j.properties, the server's dynamic (context) properties,
// the vhost context, the server's log notifier, and a vhost logger's line reaching the configured appenders
public class LoggingContextTest
{
	@Test
	public void loggingContexts() throws Exception
	{
		final List<String> lines = new ArrayList<String>();
		// Records only the rendered message text; requiresLayout returning false lets log4j use it
		// without a layout.
		AppenderSkeleton capture = new AppenderSkeleton()
		{
			protected void append(LoggingEvent event) { lines.add(event.getRenderedMessage()); }
			public void close() {}
			public boolean requiresLayout() { return false; }
		};
		ServerTestSupport support = new ServerTestSupport("_logging_");
		Server server = support.start();
		try
		{
			// WMSLoggerFactory.initializeLogging keeps the context keys apart; their markers are hidden, so every key is one
			assertEquals("INFO, stdout", server.getDynamicLogProperties().getProperty("log4j.rootLogger"));
			assertTrue(server.isDynamicLogContextLoaded("_logging_"));
			assertTrue(Server.logNotifier instanceof LogNotifyCalculateIncremental);

			Logger.getRootLogger().addAppender(capture);
			WMSLoggerFactory.getLoggerObj(support.vhost).info("vhost line", null, "session", "event", 200, "data");
			assertTrue(lines.contains("vhost line"));
		}
		finally
		{
			Logger.getRootLogger().removeAppender(capture);
			support.stop();
		}
	}
}

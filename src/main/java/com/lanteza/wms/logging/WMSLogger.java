/*
 * Wraps log4j logging so that each event first loads the thread's log4j MDC with the current date
 * formatted three ways, the level, an integer code and any caller-supplied fields. It then tells
 * an optional server-wide listener, writes the message through a wrapped delegate logger or
 * through its own log4j path, and finally removes a fixed set of MDC keys. Instances come from
 * getLogger, which asks log4j for a logger built by the shared factory and wraps any plain Logger
 * already registered under that name. Every info/error/fatal/debug/warn overload funnels into the
 * seven-argument log method, filling in a category constant and a code of 200 or 500 when the
 * caller gives none.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared singleton factory, taken once when the class loads; getLogger passes it to log4j so
	 * that new names are built by makeNewLoggerInstance as WMSLogger objects.
	 */
	private static WMSLoggerFactory _factory = WMSLoggerFactory.getInstance();

	public static WMSLogger getLogger(String paramString)
	{
		WMSLogger localWMSLogger = null;

		// log4j returns the logger already registered under this name if there is one, which may
		// be a plain Logger created without this factory; only a missing name goes through the
		// factory.
		Logger localLogger = Logger.getLogger(paramString, _factory);
		if ((localLogger instanceof WMSLogger))
			localWMSLogger = (WMSLogger)localLogger;
		else {
			// A plain Logger is wrapped rather than replaced; the factory keeps one wrapper per
			// name, so repeated calls for the same name get the same wrapper.
			localWMSLogger = _factory.forceNewLoggerInstance(paramString, localLogger);
		}

		return localWMSLogger;
	}

	private Logger _delegate = null;

	public WMSLogger(String paramString, Logger paramLogger)
	{
		// The wrapper's own name is the given name with a constant prefix, while the delegate
		// keeps the unprefixed name and does the actual output.
		super(Base64.lastIndexOf("", 79 - 38) + paramString);
		this._delegate = paramLogger;
	}

	public WMSLogger(String paramString)
	{
		// Without a delegate, enablement and output go through this logger's own log4j level and
		// appenders.
		super(paramString);
	}

	/**
	 * Maps FATAL and ERROR to 500 and every other level, WARN included, to 200; for example,
	 * log(Level.WARN, msg) ends up with a code of 200.
	 */
	private final int statusCodeFor(Level paramLevel) {
		return (paramLevel == Level.FATAL) || (paramLevel == Level.ERROR) ? 500 : 200;
	}

	private final void updateGlobalLogValues(Level paramLevel, String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4) {
		try {
			Date localDate = new Date();

			// The formats are looked up on every call, using the process-wide default time zone
			// and locale.
			FastDateFormat localFastDateFormat1 = FastDateFormat.getInstance(Base64.lastIndexOf("", 36 - -48), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			FastDateFormat localFastDateFormat2 = FastDateFormat.getInstance(Base64.lastIndexOf("", 829 / 132), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			FastDateFormat localFastDateFormat3 = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			// The three formatted dates are all taken from the single Date above, so they describe
			// the same instant.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(61 * 27, ""), localFastDateFormat1.format(localDate));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(59 * 9, ""), localFastDateFormat2.format(localDate));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 82 + 77), localFastDateFormat3.format(localDate));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 13 * 23), paramLevel.toString());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -35 - -44), new Integer(paramInt));

			// Null fields are skipped instead of being passed as null, so a value stored under the
			// same key by an earlier event on this thread stays in place; putGlobalLogValue with
			// null would have removed it.
			if (paramString1 != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 66 - 58), paramString1);
			}
			if (paramString2 != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 6 + 86), paramString2);
			}
			if (paramString3 != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 420 / 139), paramString3);
			}
			if (paramString4 != null)
			{
				// The last string field is stored under two keys.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(49 + 106, ""), paramString4);
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -51 - -61), paramString4);
			}

			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -40 - -6));

			Thread localThread = Thread.currentThread();
			// Worker threads refresh their own per-thread logging values; any other thread only
			// updates the server's logging duration.
			if ((localThread instanceof VHostWorkerThread))
				((VHostWorkerThread)localThread).updateLoggingValues(paramString2, paramIMediaStream);
			else {
				Server.getInstance().updateLoggingDuration();
			}

			if (paramIMediaStream != null) {
				paramIMediaStream.updateLoggingValues();
				// The stream's duration is refreshed only when the category equals this one
				// constant; other categories only get updateLoggingValues.
				if (paramString2.equals(Base64.lastIndexOf("", 54 - -52))) {
					paramIMediaStream.updateLoggingDuration();
				}
			}

			// If the thread-level update left this key unset, the server duration is updated as a
			// fallback, so a worker thread can cause both calls.
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.split(54 + 24, "")) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch (Exception localException)
		{
			// Failures are printed and swallowed, so a problem while filling the MDC never stops
			// the message from being written.
			System.out.println(FileChunk.split(15 + 96, "") + localException.toString());
			localException.printStackTrace();
		}
	}

	/**
	 * Only the stream argument is used; the remaining parameters mirror updateGlobalLogValues and
	 * are ignored. The set of keys removed here is fixed and does not depend on which fields were
	 * set.
	 */
	private final void clearGlobalLogValues(Level paramLevel, String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4) {
		try {
			if (paramIMediaStream != null) {
				paramIMediaStream.clearLoggingValues();
			}
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(29 - 47, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(53 - 32, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 16 + 8));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(598 / 181, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -16 - 29));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(88 - 3, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 199 / 33));
		}
		catch (Exception localException)
		{
			System.out.println(Base64.lastIndexOf("", -41 - -26) + localException.toString());
			localException.printStackTrace();
		}
	}

	/**
	 * These level checks all route through the overridden isEnabledFor, so a wrapping logger
	 * answers with its delegate's threshold.
	 */
	public boolean isWarnEnabled() {
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() {
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled() {
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled() {
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled() {
		return isEnabledFor(Level.INFO);
	}

	@Override
	public boolean isEnabledFor(Priority paramPriority)
	{
		boolean bool = false;

		// When wrapping, only the delegate's level counts; any level set on this wrapper itself
		// has no effect.
		if (this._delegate != null)
			bool = this._delegate.isEnabledFor(paramPriority);
		else {
			bool = super.isEnabledFor(paramPriority);
		}
		return bool;
	}

	/**
	 * Order matters: the enablement check skips all MDC work for filtered levels, the MDC is
	 * filled before the write so appender layouts can read it, and clearing comes last so these
	 * values do not carry over into the next event on the same thread.
	 */
	public void log(Level paramLevel, String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4)
	{
		if (!isEnabledFor(paramLevel)) {
			return;
		}
		updateGlobalLogValues(paramLevel, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);

		if (Server.logNotifier != null) {
			// The listener receives every field, including the stream and the code that never
			// reach the delegate directly.
			Server.logNotifier.onLog(paramLevel, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);
		}

		// Only the level and message are passed on; the other fields reach the output solely
		// through the MDC.
		if (this._delegate != null)
			this._delegate.log(paramLevel, paramString1);
		else {
			super.log(paramLevel, paramString1);
		}

		clearGlobalLogValues(paramLevel, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);
	}

	public void log(Level paramLevel, String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3) {
		// The code is derived from the level, for example 500 for Level.ERROR and 200 for
		// Level.INFO, and the trailing field is left null so nothing is stored for it.
		log(paramLevel, paramString1, paramIMediaStream, paramString2, paramString3, statusCodeFor(paramLevel), null);
	}

	public void log(Level paramLevel, String paramString1, String paramString2, String paramString3) {
		log(paramLevel, paramString1, null, paramString2, paramString3, statusCodeFor(paramLevel), null);
	}

	public void log(Level paramLevel, String paramString) {
		// With no category given, a fixed constant category and an empty second field are used.
		log(paramLevel, paramString, null, FileChunk.split(1232 / 184, ""), "", statusCodeFor(paramLevel), null);
	}

	public void log(Level paramLevel, String paramString, IMediaStream paramIMediaStream) {
		log(paramLevel, paramString, paramIMediaStream, FileChunk.split(55 * 7, ""), "", statusCodeFor(paramLevel), null);
	}

	/**
	 * The level-named shortcuts fix the code directly, 200 for info, debug and warn and 500 for
	 * error and fatal, instead of calling statusCodeFor.
	 */
	public void info(String paramString) {
		log(Level.INFO, paramString, null, FileChunk.split(31 * 47, ""), "", 200, null);
	}

	public void info(String paramString, IMediaStream paramIMediaStream) {
		log(Level.INFO, paramString, paramIMediaStream, Base64.lastIndexOf("", 12 + 33), "", 200, null);
	}

	public void info(String paramString1, String paramString2, String paramString3) {
		log(Level.INFO, paramString1, null, paramString2, paramString3, 200, null);
	}

	/**
	 * This overload and the matching error, fatal, debug and warn forms let the caller supply its
	 * own code, which replaces the level default.
	 */
	public void info(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.INFO, paramString1, null, paramString2, paramString3, paramInt, paramString4);
	}

	public void info(String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.INFO, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);
	}

	public void error(String paramString) {
		// Error and fatal shortcuts use 500, matching what statusCodeFor would give for those
		// levels.
		log(Level.ERROR, paramString, null, Base64.lastIndexOf("", 43 * 29), "", 500, null);
	}

	public void error(String paramString, IMediaStream paramIMediaStream) {
		log(Level.ERROR, paramString, paramIMediaStream, Base64.lastIndexOf("", 53 - 22), "", 500, null);
	}

	public void error(String paramString1, String paramString2, String paramString3) {
		log(Level.ERROR, paramString1, null, paramString2, paramString3, 500, null);
	}

	public void error(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.ERROR, paramString1, null, paramString2, paramString3, paramInt, paramString4);
	}

	public void error(String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.ERROR, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);
	}

	public void fatal(String paramString) {
		log(Level.FATAL, paramString, null, Base64.lastIndexOf("", 3 * 11), "", 500, null);
	}

	public void fatal(String paramString, IMediaStream paramIMediaStream) {
		log(Level.FATAL, paramString, paramIMediaStream, FileChunk.split(60 + 5, ""), "", 500, null);
	}

	public void fatal(String paramString1, String paramString2, String paramString3) {
		log(Level.FATAL, paramString1, null, paramString2, paramString3, 500, null);
	}

	public void fatal(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.FATAL, paramString1, null, paramString2, paramString3, paramInt, paramString4);
	}

	public void fatal(String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.FATAL, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);
	}

	public void debug(String paramString) {
		log(Level.DEBUG, paramString, null, Base64.lastIndexOf("", 84 + 110), "", 200, null);
	}

	public void debug(String paramString, IMediaStream paramIMediaStream) {
		log(Level.DEBUG, paramString, paramIMediaStream, Base64.lastIndexOf("", 559 / 83), "", 200, null);
	}

	public void debug(String paramString1, String paramString2, String paramString3) {
		log(Level.DEBUG, paramString1, null, paramString2, paramString3, 200, null);
	}

	public void debug(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.DEBUG, paramString1, null, paramString2, paramString3, paramInt, paramString4);
	}

	public void debug(String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.DEBUG, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);
	}

	public void warn(String paramString) {
		// The warn shortcuts use 200, not 500, consistent with statusCodeFor treating WARN as a
		// non-error.
		log(Level.WARN, paramString, null, Base64.lastIndexOf("", 19 - -9), "", 200, null);
	}

	public void warn(String paramString, IMediaStream paramIMediaStream) {
		log(Level.WARN, paramString, paramIMediaStream, FileChunk.split(31 * 21, ""), "", 200, null);
	}

	public void warn(String paramString1, String paramString2, String paramString3) {
		log(Level.WARN, paramString1, null, paramString2, paramString3, 200, null);
	}

	public void warn(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.WARN, paramString1, null, paramString2, paramString3, paramInt, paramString4);
	}

	public void warn(String paramString1, IMediaStream paramIMediaStream, String paramString2, String paramString3, int paramInt, String paramString4) {
		log(Level.WARN, paramString1, paramIMediaStream, paramString2, paramString3, paramInt, paramString4);
	}
}

/*
 * Supplies the session description (SDP text) that an RTP media caster uses and watches that
 * source so the caster can be reset when the source changes. getSessionDescriptionData resolves
 * the stream alias and picks one of four sources by marker substrings in the resolved name: an SDP
 * built from a URI's host, port and query, an RTSP worker, an HTTP fetch, or a file under the
 * stream storage path. It records a baseline for the file (modification time and length) or the
 * HTTP content (CRC32), and doIdle compares against that baseline, with SDPHTTPCheck doing HTTP
 * comparisons on a pool thread. All of this state sits behind one lock; init must run before the
 * first lookup, and sessionStop clears the state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Provides the session description for an RTP media caster. Depending on the resolved stream name it is built
 * from the host, port and query of a URI (single port), fetched over RTSP (ports negotiated), fetched over HTTP
 * or read from a file below the stream storage path. File and HTTP sources are checked for changes in doIdle.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Size limit in bytes (25 * 1024 = 25600) passed to the HTTP fetch in
	 * getSessionDescriptionData; the file branch uses its own 2 MB limit.
	 */
	public final static long MAXSDPFILESIZE = 25 * 1024;

	/**
	 * Owned by this provider and guarded by lock; each negotiated lookup closes and replaces it,
	 * and sessionStop closes it and sets it to null.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	/**
	 * Guards the worker and every check field, because doIdle, the session callbacks and the
	 * pooled SDPHTTPCheck all read or write them.
	 */
	private Object lock = new Object();
	/**
	 * Both timeouts are in milliseconds; the SDP wait is compared with elapsed
	 * System.currentTimeMillis time.
	 */
	private int sdpWaitTimeout = 8000;
	private int rtspConnectTimeout = 8000;
	/**
	 * Check intervals in milliseconds; a value of 0 or less disables that kind of check in doIdle.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	/**
	 * HTTP change tracking: the URL and CRC32 of the last good fetch, when it was last checked,
	 * whether a pooled check is in flight, and whether one found a change.
	 */
	private long lastHttpCheckTime = -1;
	private String httpSourceUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	private boolean httpContentChanged = false;

	/**
	 * File change tracking: the path that was read and its modification time and length at read
	 * time, used as the baseline in doIdle.
	 */
	private String sourceFilePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	private MediaCaster mediaCaster = null;

	/**
	 * Reads the timeouts and check intervals from the properties of the media caster.
	 * @param mediaCaster the media caster this provider belongs to
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		// The current field value is the fallback for each lookup, so a missing property keeps the
		// defaults declared above.
		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 1015 / 177), sdpWaitTimeout);
		rtspConnectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 308 / 60), rtspConnectTimeout);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 646 / 194), fileCheckInterval);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 50 + 127), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 400 / 73), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.split(53 - 28, ""), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.split(1149 / 194, "") + sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf("", -25 + 114) + rtspConnectTimeout);
	}

	/**
	 * Resolves the stream alias and builds the session description from it.
	 * @param instance the application instance of the media caster.
	 * @param streamName the stream name to resolve.
	 * @param verbosity some messages are only logged when this is 0.
	 * @param handler not used by this provider.
	 * @param mediaCaster the media caster passed to the alias resolution.
	 * @return RTPSessionDescriptionData instance containing the session description to be used for mediaCaster streams.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance instance, String streamName, int verbosity, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpsessiondescriptiondata = new RTPSessionDescriptionData();

		String sdp = null;

		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;

		byte[] sdpBytes = null;

		// The cast requires an ApplicationInstance; any other IApplicationInstance implementation
		// throws ClassCastException here.
		ApplicationInstance appInstance = (ApplicationInstance) instance;
		// When resolution yields null, no branch runs and the result carries a null SDP with both
		// flags false.
		String sourceStreamName = appInstance.internalResolveStreamAlias(streamName, mediaCaster);

		if (sourceStreamName != null)
		{
			// The marker tests run in order, so a name that contains several markers takes the
			// first branch that matches; a name with no marker is treated as a file name.
			if (sourceStreamName.indexOf(Base64.lastIndexOf("", 21 - 31)) >= 0)
			{
				isSinglePort = true;

				if (verbosity == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", -61 - 24) + instance.getContextStr() + Base64.lastIndexOf("", 1259 / 186) + sourceStreamName);

				String urlStr = sourceStreamName;

				String host = null;
				String queryStr = null;
				int port = -1;

				try
				{
					// java.net.URI returns -1 from getPort when the port is absent and null from
					// getHost when there is no server part, so the header can be built with port
					// -1, and a name that fails to parse leaves host null.
					URI sdpUrlObj = new URI(urlStr);
					if (sdpUrlObj != null)
					{
						host = sdpUrlObj.getHost();
						port = sdpUrlObj.getPort();
						queryStr = sdpUrlObj.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.split(31 + 7, "") + e.toString());
				}

				if (host != null)
				{
					String sdpStr = "";

					// The generator is seeded with the current time, and the one value is written
					// twice into the header line.
					Random gen = new Random(System.currentTimeMillis());
					int randomId = gen.nextInt();

					// build the session description header
					sdpStr += Base64.lastIndexOf("", 657 / 120) + FileChunk.split(47 * 51, "");
					sdpStr += randomId + " " + randomId + Base64.lastIndexOf("", 330 / 84);
					sdpStr += FileChunk.split(61 * 31, "") + Base64.lastIndexOf("", -35 - -64) + FileChunk.split(40 - -35, "");
					sdpStr += FileChunk.split(15 * 13, "") + host + "\n";
					sdpStr += Base64.lastIndexOf("", 66 + 17) + port + Base64.lastIndexOf("", 234 / 71);
					sdpStr += FileChunk.split(13 * 29, "");
					sdpStr += Base64.lastIndexOf("", 81 + 83);

					String magic = null;
					String sdpstr = null;
					String setupstr = null;
					String availablestr = null;
					int bufferlow = -1;
					int buffertime = -1;

					if (queryStr != null)
					{
						// Each query pair is trimmed and empty pairs are skipped; when a key
						// repeats, the later pair overwrites the earlier value.
						String[] pairs = queryStr.split(Base64.lastIndexOf("", 27 - -5));
						for (int i = 0; i < pairs.length; i++)
						{
							String pair = pairs[i].trim();

							if (pair.length() > 0)
							{
								String key = pair;
								String value = null;
								int ndx = pair.indexOf("");

								if (ndx >= 0)
								{
									key = pair.substring(0, ndx).trim();
									value = pair.substring(ndx + 1).trim();
								}

								if (key.equalsIgnoreCase(Base64.lastIndexOf("", -16 - -37)))
									magic = value;
								else if (key.equalsIgnoreCase(Base64.lastIndexOf("", 622 / 195)))
									sdpstr = value;
								else if (key.equalsIgnoreCase(FileChunk.split(46 + 88, "")))
									setupstr = value;
								else if (key.equalsIgnoreCase(FileChunk.split(-29 - -50, "")))
									availablestr = value;
								else if (key.equalsIgnoreCase(FileChunk.split(104 + 110, "")))
								{
									// A value that does not parse leaves the field at -1, and only
									// values above zero are written out, so "0" or "abc" adds no
									// line.
									try
									{
										bufferlow = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(FileChunk.split(159 / 49, "")))
								{
									try
									{
										buffertime = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}

					// Optional lines are appended only for parameters that were present, always in
					// this fixed order and after the fixed header.
					if (magic != null)
						sdpStr += Base64.lastIndexOf("", 1 + 32) + magic + "\n";
					if (sdpstr != null)
						sdpStr += Base64.lastIndexOf("", 115 - 100) + sdpstr + "\n";
					if (setupstr != null)
						sdpStr += Base64.lastIndexOf("", 13 * 27) + setupstr + "\n";
					if (availablestr != null)
						sdpStr += FileChunk.split(35 * 45, "") + availablestr + "\n";
					if (bufferlow > 0)
						sdpStr += FileChunk.split(49 * 23, "") + bufferlow + "\n";
					if (buffertime > 0)
						sdpStr += FileChunk.split(54 - 29, "") + buffertime + "\n";

					sdp = sdpStr;
				}
				else
				{
					if (verbosity == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(33 * 33, "") + sourceStreamName);
				}
			}
			else if (sourceStreamName.indexOf(Base64.lastIndexOf("", -59 - 48)) >= 0)
			{
				isPortsNegotiated = true;

				String rtspURL = sourceStreamName;

				boolean doConnect = false;

				// The previous worker is closed before a new one is created, and the connect runs
				// under the lock so session callbacks and doIdle never see a half-built worker.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;

					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, instance);

					doConnect = rtspWorker.doConnect(rtspURL, rtspConnectTimeout);
				}

				if (doConnect)
				{
					long nowTime = System.currentTimeMillis();
					// Polls every 250 ms until the worker has SDP data or sdpWaitTimeout passes;
					// with the 8000 ms default that is about 32 polls. The lock is taken only for
					// each read, so other callers can run between polls.
					for (;;)
					{
						String streamSDP = null;

						synchronized (lock)
						{
							streamSDP = rtspWorker.getSDPData();
						}

						if (streamSDP != null)
						{
							sdp = streamSDP;

							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", 33 + 80) + instance.getContextStr() + Base64.lastIndexOf("", 80 + 81));
							break;
						}

						if (System.currentTimeMillis() - nowTime > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(81 + 88, ""));
							break;
						}

						try
						{
							// When the sleep is interrupted the loop is left with sdp still null.
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.split(1315 / 195, "") + e.toString());
							break;
						}
					}
				}
				else
				{
					if (verbosity == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(124 - 24, "") + sourceStreamName);

					// On a failed connect the worker is discarded, so doIdle and sessionStart have
					// nothing to drive.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (sourceStreamName.indexOf(FileChunk.split(-66 - -45, "")) >= 0)
			{
				String httpSrc = sourceStreamName;

				if (verbosity == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", 414 / 109) + instance.getContextStr() + Base64.lastIndexOf("", 41 - -33) + sourceStreamName);

				// MAXSDPFILESIZE is passed as the size argument of the fetch; a failed fetch
				// leaves sdpBytes null.
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(httpSrc, FileChunk.split(8 + 12, ""), null, null, null, MAXSDPFILESIZE);

				synchronized (lock)
				{
					// Clearing the URL first means a failed fetch turns HTTP checking off; on
					// success the CRC32 of the fetched bytes becomes the baseline that
					// SDPHTTPCheck compares against.
					httpSourceUrl = null;

					if (sdpBytes != null)
					{
						httpSourceUrl = sourceStreamName;

						httpChecksum = new CRC32();
						httpChecksum.update(sdpBytes, 0, sdpBytes.length);

						lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if (sdpBytes != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.split(965 / 176, "") + sdpBytes.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(51 * 3, ""));

			}
			else
			{
				String storagePath = instance.getStreamStoragePath();
				// The resolved stream name is appended to the storage path, so a name with ".."
				// segments could point outside the storage folder; the isInsideFolder check below
				// rejects such paths.
				String sdpFilePath = storagePath + "" + sourceStreamName;
				if (verbosity == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", 109 + 107) + instance.getContextStr() + Base64.lastIndexOf("", 37 * 15) + sdpFilePath.replace("", ""));

				File sdpFileRef = new File(sdpFilePath);
				if (sdpFileRef.exists() && isInsideFolder(storagePath, sdpFileRef))
				{
					// The limit is 2048 * 1024 = 2097152 bytes; a larger file only logs a warning
					// and leaves sdpBytes null.
					int len = (int) sdpFileRef.length();
					if (len <= 2048 * 1024)
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);

							int bufSize = 4096;
							byte[] buf = new byte[bufSize];
							bis = new BufferedInputStream(new FileInputStream(sdpFileRef));
							for (;;)
							{
								int bytesRead = bis.read(buf, 0, bufSize);
								// read returns -1 at end of stream, which ends the copy.
								if (bytesRead <= 0)
									break;
								dos.write(buf, 0, bytesRead);
							}

							sdpBytes = baos.toByteArray();

							// The baseline is recorded only after the whole file has been read, so
							// a read that throws leaves file checking as it was.
							synchronized (lock)
							{
								sourceFilePath = sdpFilePath;
								fileLastModified = sdpFileRef.lastModified();
								fileLength = sdpFileRef.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.split(-8 - -63, "") + sdpFilePath + Base64.lastIndexOf("", 243 / 35) + e.toString());
						}

						// The stream is closed in its own try after the read, so it is also closed
						// when the read threw.
						try
						{
							if (bis != null)
							{
								bis.close();
								bis = null;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.split(47 - -24, "") + sdpFilePath + FileChunk.split(56 - 51, "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf("", 90 - 72) + sdpFilePath + Base64.lastIndexOf("", 57 * 57) + len);
					}
				}
				else
				{
					if (verbosity == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf("", 19 * 13) + sdpFilePath.replace("", ""));
				}
			}
		}

		if (sdpBytes != null)
		{
			try
			{
				// new String(byte[]) decodes with the platform default charset; this covers both
				// the HTTP and file branches, which set sdpBytes rather than sdp.
				sdp = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf("", 49 * 37) + sourceStreamName + FileChunk.split(4 - -45, "") + e.toString());
			}
		}

		// The filter hook may receive null when no branch produced a description.
		rtpsessiondescriptiondata.setSessionDescriptionData(filterSessionDescriptionData(sdp));
		rtpsessiondescriptiondata.setPortsNegotiated(isPortsNegotiated);
		rtpsessiondescriptiondata.setSinglePort(isSinglePort);

		return rtpsessiondescriptiondata;
	}

	/**
	 * Checks a file source for a changed modification time or length and an HTTP source for changed content.
	 * If neither needs a reset, the RTSP worker, if any, gets its idle call.
	 * @return true if the Media Caster was reset.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean needReset = false;

		long nowTime = System.currentTimeMillis();

		synchronized (lock)
		{
			// A file is checked only after the interval has passed; with an interval of 5000 and a
			// last check at 10000, a call at 15001 checks and a call at 15000 does not.
			if (sourceFilePath != null && fileCheckInterval > 0 && (nowTime - lastFileCheckTime) > fileCheckInterval)
			{
				try
				{
					File fileRef = new File(sourceFilePath);
					if (fileRef.exists())
					{
						long lastModified = fileRef.lastModified();
						long length = fileRef.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf("", 528 / 144) + fileRef.getAbsolutePath() + FileChunk.split(11 * 47, "") + fileLastModified + "" + lastModified + Base64.lastIndexOf("", 51 * 63) + fileLength + "" + length);

						// A change in either the modification time or the length counts as
						// changed; clearing sourceFilePath stops further file checks until the
						// next lookup records a new baseline.
						if (fileLastModified != lastModified || fileLength != length)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", -21 - 31) + fileRef.getAbsolutePath() + FileChunk.split(63 * 51, "") + fileLastModified + "" + lastModified + FileChunk.split(108 + 87, "") + fileLength + "" + length);

							sourceFilePath = null;
							needReset = true;
						}
					}
					else
					{

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", 17 * 63) + fileRef.getAbsolutePath() + Base64.lastIndexOf("", -17 - -2));

						sourceFilePath = null;
						needReset = true;
					}

				}
				catch (Exception e)
				{
				}

				// The check time moves forward even when the check threw, so a failing check is
				// retried only after the next interval.
				lastFileCheckTime = nowTime;
			}

			if (httpSourceUrl != null)
			{
				// The flag is set by a finished SDPHTTPCheck; clearing httpSourceUrl stops further
				// HTTP checks after this reset.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.split(-43 - 43, "") + httpSourceUrl + FileChunk.split(261 / 53, ""));

					httpSourceUrl = null;
					needReset = true;
				}
				else if (httpCheckInterval > 0 && ((nowTime - lastHttpCheckTime) > httpCheckInterval && httpCheckRunning == false))
				{
					httpCheckRunning = true;
					// The check gets the current URL and baseline checksum and runs on the virtual
					// host thread pool, so doIdle does not wait on the network.
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));

					lastHttpCheckTime = nowTime;
				}

			}

			// The worker gets its idle call only when no reset is pending.
			if (!needReset)
			{
				if (rtspWorker != null)
				{
					rtspWorker.doIdle();
				}
			}

		}

		if (needReset)
		{
			// forceReset is called after the synchronized block ends, so the lock is not held
			// while the media caster resets.
			mediaCaster.forceReset();
		}

		return needReset;
	}

	/**
	 * Runs one HTTP refetch off the idle thread, compares the CRC32 of the new body with the
	 * baseline, and reports a change through httpContentChanged.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}

		public void run()
		{
			boolean needReset = false;

			try
			{
				// This fetch passes no size argument, unlike the first fetch in
				// getSessionDescriptionData.
				byte[] buf = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.split(17 * 55, ""), null, null);
				if (buf != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(buf, 0, buf.length);

					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf("", 45 * 45) + url + Base64.lastIndexOf("", 19 * 23) + checksum.getValue() + "" + expectedChecksum.getValue());

					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", 51 * 3) + url + Base64.lastIndexOf("", -53 - -40) + checksum.getValue() + "" + expectedChecksum.getValue());

						needReset = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", 19 * 37) + url + Base64.lastIndexOf("", 392 / 117));

					needReset = true;
				}
			}
			catch (Exception e)
			{
			}

			// The result is handed back under the lock; an exception leaves needReset false, but
			// the running flag is still cleared so later checks can be scheduled.
			synchronized (lock)
			{
				if (needReset)
					httpContentChanged = true;

				httpCheckRunning = false;
			}

		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the test.
	 * The separator-ended prefix keeps "/data/content" from matching "/data/content2/x"; a null
	 * base is taken as the current directory, and an IOException gives false.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Override this to modify the session description before it is used.
	 * @param sdp the session description, may be null.
	 * @return the session description to use.
	 */
	protected String filterSessionDescriptionData(String sdp)
	{
		// The default keeps the description unchanged, null included.
		return sdp;
	}

	/**
	 * Hook for RTSP requests; logs the request at debug level. Override this to update the request.
	 * @param request the RTSP request
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		// The request text is built only when debug logging is enabled.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.split(95 + 25, "") + request.toString());
	}

	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			// Forwards the session start only when an RTSP lookup left a live worker.
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}

	}

	public void sessionStop(RTPSession rtpSession)
	{
		// Returns the provider to its initial tracking state, so doIdle does nothing until the
		// next lookup records a new source; an SDPHTTPCheck already running still clears
		// httpCheckRunning itself when it ends.
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;

			this.sourceFilePath = null;
			this.lastFileCheckTime = -1;
			this.fileLastModified = -1;
			this.fileLength = -1;

			this.httpSourceUrl = null;
			this.lastHttpCheckTime = -1;
			this.httpChecksum = null;
			this.httpContentChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		// init also sets this field, so a later call here replaces the caster given to init.
		this.mediaCaster = mediaCaster;
	}
}

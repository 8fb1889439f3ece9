/*
 * Serves an HTTP streaming protocol from one adapter: playlists and binary ABST bootstrap data,
 * media fragments, and a cross-domain policy file, for VOD, live, live-repeater and DVR content.
 * service receives every request message. A message of type 0x03 is a housekeeping pass that
 * replays a parked request or enforces idle and stalled-write timeouts; any other message goes to
 * serviceMsg, which dispatches by path to onPlaylist, onMediaFile or onCrossdomain. The playlist
 * and fragment handlers resolve the application context, HTTP streamer session and stream name,
 * then read from a VOD index, a live packetizer or DVR stores. When data is not ready they park
 * the request on RtmpSessionInfo for the next housekeeping pass; otherwise a failure ends as 403
 * or 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key passed to WMSLoggerFactory.getLogger by every log call in this adapter, so all of
	 * its messages share one logger.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Set to true by init only when that logger has debug enabled. It gates the info-level traces
	 * in canHandle, serviceMsg, onPlaylist, onMediaFile and getAlignedChunk, so those traces cost
	 * nothing otherwise.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain reads the
	 * file again. For example, content read at t=10000 is served from memory until a request
	 * arrives after t=15000.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Longest time in milliseconds a parked request may wait. service compares it with the parked
	 * request's create time after each replay; init can override the 8000 default.
	 */
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;		// How long to wait after IO finished to close socket
	/**
	 * Also used by the stall check in service: if the same nonzero number of bytes stays queued
	 * for longer than this, the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;		// How long to wait after IO finished to close socket

	/**
	 * Content-type defaults for playlists, video, AAC audio, MP3 audio and keys. init replaces
	 * each one with a configured property, using the value here as the fallback.
	 */
	protected String playlistMimeType = FileChunk.split(1689 / 254, "");
	protected String videoMimeType = Base64.lastIndexOf("", 7 + 57);
	protected String audioAACMimeType = Base64.lastIndexOf("", 13 * 29);
	protected String audioMP3MimeType = FileChunk.split(328 / 93, "");
	protected String keyMimeType = FileChunk.split(239 / 35, "");
	
	/**
	 * Location of the cross-domain file. It may hold placeholders that getCrossdomainFile expands
	 * once, using the virtual host name and home path.
	 */
	protected String crossdomainPath = FileChunk.split(63 * 29, "");
	/**
	 * Set once getCrossdomainFile has expanded crossdomainPath. After that the expanded path is
	 * reused and never expanded again.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful read of an existing cross-domain file, or -1 before the first
	 * one. Together with crossdomainStr it forms the cache in onCrossdomain.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached cross-domain file contents. It stays null until the file has been read, and a null or
	 * empty value makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;
	
    /**
     * Query parameter names that onPlaylist looks up in the playlist request to override the
     * session's play start and play duration. Both can be overridden in init.
     */
    protected String playStartQueryParameter = Base64.lastIndexOf("", 3 + 67);
    protected String playDurationQueryParameter = Base64.lastIndexOf("", -99 + 114);

	/**
	 * super.init must run first, because the properties read below come from the base class. The
	 * DVR player adapter is created here, so every handler that uses dvrPlayerAdapter relies on
	 * init having run. Each property lookup passes the current field value as its default, so an
	 * absent property keeps the initializer's value. For crossdomainPath this means an unexpanded
	 * template that getCrossdomainFile later resolves.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(2);
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		crossdomainPath = properties.getPropertyStr(FileChunk.split(61 - 27, ""), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(FileChunk.split(60 - 43, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 19 * 5), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 41 + 113), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.split(-17 - 13, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.split(21 * 43, ""), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(FileChunk.split(49 + 41, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf("", -7 - 63), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.split(17 * 33, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.split(26 + 28, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.split(14 - -41, ""), playDurationQueryParameter);
		
		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Accepts a path when the base adapter accepts it, or when the path with its query part
	 * removed contains one extra marker substring. The result is logged when debug logging is on.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int iQueryStr = path.indexOf("");
		if (iQueryStr >= 0)
			path = path.substring(0, iQueryStr);

		// The query part is stripped before both checks, so parameters cannot make a path match or
		// fail to match.
		boolean canHandle = super.canHandle(path);
		if (!canHandle)
			canHandle = (path.indexOf(FileChunk.split(733 / 143, "")) >= 0);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(Base64.lastIndexOf("", 45 * 11) + path + FileChunk.split(102 - 38, "") + canHandle);
		
		return canHandle;
	}

	/**
	 * Entry point for every request message on a connection. Type 0x03 messages never reach
	 * serviceMsg themselves. They only replay a previously parked request or run the idle and
	 * stall checks, which can close the socket. curTimeMillis is taken once and passed down, so
	 * the timeout checks and session touches in one pass all see the same clock value.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long curTimeMillis = System.currentTimeMillis();

		if (request.getType() == 0x03)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 28 + 106));
			// Clearing the parked request before replaying it lets serviceMsg park it again if the
			// data is still not ready. A request that succeeds, or fails with 403 or 404,
			// therefore leaves nothing parked.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(curTimeMillis, session, pendingRequest, response);
				
				// Runs only when the replay parked the request again. If the original request is
				// older than requestTimeout it is dropped and answered with 404. For example, a
				// request created at t=1000 and replayed at t=9500 with the default 8000 ms
				// timeout has waited 8500 ms, so it is dropped.
				if (rtmpSessionInfo.isPendingRequest() && (curTimeMillis - pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", 25 - 49) + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// With no parked request, the connection is judged by its idle time and by how
				// many bytes are still queued for writing.
				long idleTime = curTimeMillis - session.getLastIoTime();
				long lastBytesToWrite = session.getScheduledWriteBytes();
				
				boolean killSession = false;
				// Nothing is queued, so the stall tracker is reset to -1. Close-on-idle
				// connections close after tcpTimeToLive, others after tcpKeepAliveTimeout. Only
				// the second case sets killSession, so HTTP sessions on a close-on-idle connection
				// are still touched below.
				if (lastBytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						killSession = true;
					}
				}
				else
				{
					// Bytes are still queued. When the count is new or has changed, its value and
					// time are recorded. When the same count has persisted longer than
					// tcpKeepAliveTimeout the socket is closed. For example, 4096 bytes queued at
					// t=0 and still 4096 at t=5001 closes the socket under the default 5000 ms.
					long prevBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long prevBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (prevBytesToWrite == -1 || prevBytesToWrite != lastBytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(lastBytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
					}
					else if ((curTimeMillis - prevBytesToWriteTimecode) > tcpKeepAliveTimeout)
					{
						session.close();
						killSession = true;
					}
				}
				
				// Touching every HTTP streamer session registered on this connection keeps them
				// alive for as long as the connection itself is kept.
				if (!killSession)
				{
					Set<IHTTPStreamerSession> httpSessionList = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpStreamerSession : httpSessionList)
						httpStreamerSession.touch(curTimeMillis);
				}
			}
		}
		else
		{
			// Any other message type is a real request and is handled directly, without the
			// timeout bookkeeping.
			serviceMsg(curTimeMillis, session, request, response);
		}
	}


	/**
	 * Normalises the request path, wraps the raw request and response for the handlers, records
	 * whether the client asked for close-on-idle, and then routes the request. Any exception is
	 * logged and swallowed. The response is then left however far the handler got, with no error
	 * code set here.
	 */
	public void serviceMsg(long curTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 64 + 58));
			String path = request.getPath();
			
			// A single trailing character is trimmed before routing, so both forms of the path
			// reach the same handler.
			if (path.endsWith(FileChunk.split(19 + 66, "")))
				path = path.substring(0, path.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(FileChunk.split(26 + 94, "") + path);
			
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
			
			IVHost vhost = request.getVHost();
	
			httpStreamerRequest.getHeader(Base64.lastIndexOf("", 726 / 221));
			// The header comparison ignores case. The flag stored on RtmpSessionInfo is read later
			// by service, which uses it to choose between tcpTimeToLive and tcpKeepAliveTimeout
			// during idle passes.
			String closeOnIdleStr = httpStreamerRequest.getHeader(FileChunk.split(15 * 49, ""));
			boolean closeOnIdle = false;
			if (closeOnIdleStr != null && closeOnIdleStr.equalsIgnoreCase(Base64.lastIndexOf("", 35 * 57)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
	
			int iQueryStr = path.indexOf("");
			if (iQueryStr >= 0)
				path = path.substring(0, iQueryStr);
			
			// Order matters: the two playlist suffixes are tested first, then the media marker
			// anywhere in the path, then the cross-domain suffix. A path that matches none of them
			// gets no handler and no response code from this method.
			if (path.endsWith(Base64.lastIndexOf("", 105 - 35)) || path.endsWith(FileChunk.split(-96 + 106, "")))
			{
				// Only one of the two playlist suffixes sets isF4m. That produces a text playlist,
				// while the other suffix produces binary ABST bootstrap data in onPlaylist.
				boolean isF4m = path.endsWith(Base64.lastIndexOf("", -25 - 18));
				onPlaylist(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse, isF4m);
			}
			else if (path.indexOf(Base64.lastIndexOf("", 469 / 68)) >= 0)
			{
				onMediaFile(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(FileChunk.split(1091 / 248, "")))
			{
				onCrossdomain(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).error(Base64.lastIndexOf("", 73 + 43) + e.toString());
			e.printStackTrace();
		}
	}


    /**
     * Returns the given session unchanged when it is non-null. Otherwise it builds a new
     * HTTPStreamerSessionSanJose, filled from the request when one is given. The handlers use it
     * so resolveStreamName always has a session object, even before a real one exists. The new
     * object is only passed to resolveStreamName and is not registered anywhere here.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession phantomHTTPStreamerSession, IHTTPRequest req)
    {
    	if (phantomHTTPStreamerSession == null)
    	{
    		phantomHTTPStreamerSession = new HTTPStreamerSessionSanJose();
    		if (req != null)
    			phantomHTTPStreamerSession.extractHTTPRequestInfo(req);
    	}

    	return phantomHTTPStreamerSession;
    }
    
	/**
	 * Expands crossdomainPath once, with the virtual host's name and home path as variables, then
	 * marks it resolved so later calls skip the expansion. While the inherited vhost is null the
	 * template is returned unexpanded, and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(FileChunk.split(1326 / 223, ""), vhost.getName());
			env.put(FileChunk.split(-10 - -24, ""), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, env);
			crossdomainResolved = true;
		}
		
		return new File(crossdomainPath);
	}

	/**
	 * Serves the cross-domain file from an in-memory copy that is refreshed at most once per
	 * CROSSDOMAIN_READ_FREQUENCY milliseconds. The response is written only when the copy is
	 * non-empty; otherwise the answer is 404.
	 */
	public void onCrossdomain(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// Reloads when nothing is cached yet or the copy is older than the refresh interval.
			// If the file is missing, lastCrossdomainRead is not updated and the previous
			// contents, if any, keep being served.
			if (crossdomainStr == null || ((curTime - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY))
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					
					try
					{
						StringBuffer sb = new StringBuffer();
						String str = null;
			
						br = new BufferedReader(new FileReader(crossdomainFile));
						// readLine drops line terminators, and each line is added back with a
						// newline. CRLF files therefore come out with plain newlines, and the text
						// always ends with a newline. A read error is swallowed and leaves the
						// previous cached text in place.
						while((str = br.readLine()) != null)
							sb.append(str + "\n");
						
						crossdomainStr = sb.toString();
					}
					catch(Exception e)
					{}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
							}
							catch (Exception e)
							{}
						}
					}
		
					// The timestamp is set even when reading failed, so a file that cannot be read
					// is not tried again until the interval has passed.
					lastCrossdomainRead = curTime;
				}
			}

			// A missing cache and an empty file are both treated as no data and answered with 404.
			boolean dataAvailable = true;
			
			if (crossdomainStr == null)
				dataAvailable = false;
			else if (crossdomainStr.length() == 0)
				dataAvailable = false;

			try
			{
				if (dataAvailable)
				{
					httpResponse.setHeader(FileChunk.split(37 * 21, ""), "");
					httpResponse.setHeader(Base64.lastIndexOf("", -65 - 56), "");
					httpResponse.setHeader(FileChunk.split(410 / 60, ""), "");
					OutputStream out = httpResponse.getOutputStream();
					// The text is encoded with the platform default charset, because getBytes is
					// called without a charset.
					out.write(crossdomainStr.getBytes());
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).error(FileChunk.split(42 - 16, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).error(Base64.lastIndexOf("", 4 - 16) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a playlist or bootstrap response in three stages. First it resolves the application
	 * context, session and stream name. Then a readiness check per mode (DVR, live repeater, live)
	 * decides whether to park the request. Finally, after session validation and the accept,
	 * redirect and domain checks, it generates and writes the playlist. handledRequest is set only
	 * once a response has been fully decided. pendingRequest selects between parking and 404 at
	 * the end.
	 */
	public void onPlaylist(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean isF4m)
	{
		boolean handledRequest = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 83 + 28));
		String sessionId = null;
		// Filled by determineDvrStreamVersion with each DVR stream name and its chosen version.
		// For a newly created session the map is stored in the DvrSessionInfo, which pins those
		// versions for later requests.
		Map streamVersionMapping = new HashMap();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment alignment = null;
		// breaking out of this block falls through to the 404 / pending handling below
		processRequest:
		try
		{
			// This header carries the original request path that all parsing below works from.
			// Without it nothing is handled and the request ends as 404.
			String orgPlaylistPath = httpRequest.getHeader(FileChunk.split(63 * 7, ""));
			if (orgPlaylistPath != null)
			{
				orgPlaylistPath = HTTPStreamerUtils.urlDecode(orgPlaylistPath);

				if (orgPlaylistPath.endsWith(Base64.lastIndexOf("", 55 * 27)))
					orgPlaylistPath = orgPlaylistPath.substring(0, orgPlaylistPath.length()-1);

				SanJoseStreamingURL SJSUrl = new SanJoseStreamingURL(orgPlaylistPath, 1);
				String appName = SJSUrl.getAppName();
				String appInstanceName = SJSUrl.getAppInstanceName();
				String streamName = SJSUrl.getStreamName();
				httpRequest.getHeader(Base64.lastIndexOf("", 78 + 53));
				String queryStr = SJSUrl.getQueryStr();
				// Splitting the query and assembling it again produces the normalised string that
				// is later substituted into the playlist text. The map is also used for DVR
				// playlist requests and for the play window overrides.
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String assembledQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
		
				String streamName1 = null;

				String clientStr = "" + orgPlaylistPath + FileChunk.split(3 * 9, "") + appName + "" + appInstanceName;

				// A missing application context is only logged, and the request falls through to
				// the final 404.
				IHTTPStreamerApplicationContext httpStreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);

				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(366 / 55, "") + clientStr + Base64.lastIndexOf("", 399 / 120) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();

					// The thread context is set before any stream, index or DVR lookup for this
					// application instance.
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					String bitrateStr = null;

					vhost.getHTTPStreamerContext();

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// Here DVR mode comes from the application instance and the query map.
					// onMediaFile decides it from the fragment path with isDvrPath instead.
					boolean isDvr = isDvr(appInstance, queryStrMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					// Only the non-F4M form carries a session id and bitrate in its path. For F4M
					// requests sessionId stays null and bitrateStr stays null.
					if (!isF4m)
					{
						// session id and bitrate come from the request path
						SanJoseFragmentId sanJoseFragId = SanJoseFragmentId.parseURL(orgPlaylistPath, false);
						if (sanJoseFragId != null)
						{
							sessionId =  sanJoseFragId.getSessionId();
							if (sanJoseFragId.getBitrate() > 0)
								bitrateStr = "" + sanJoseFragId.getBitrate();
						}
					}
					boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
					
					// In HTTP origin mode a license check runs at most once every 5000 ms, based
					// on the inherited lastHTTPOriginLicenseCheck. The timestamp is updated before
					// the check, so a failing check is not repeated within that window. Every
					// failure, including any exception inside, becomes a LicensingException that
					// reaches the outer catch, is logged, and ends the request as 404.
					if (isHTTPOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (curTimeMillis - lastHTTPOriginLicenseCheck) > 5000)
						{
							lastHTTPOriginLicenseCheck = curTimeMillis;
							
							try
							{
								String md5 = (String)MediaStreamBase.sinfo.get("");
								byte[] btencstr = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
								md5 = RTMPRequestAdapter.fS(btencstr, md5);
								if (md5.indexOf(Base64.lastIndexOf("", 54 + 116)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									
									if(md5.indexOf(""
									+	(String)(MediaStreamBase.sinfo.get(FileChunk.split(15 - -64, "")))+""
									+	RTMPRequestAdapter.fN(ModuleConnect.getN(172))
										) < 0
								  )
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch(Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// Returns the existing session for sessionId or a new one, together with
					// didCreate. Later steps use that flag to decide whether to reuse stored DVR
					// state or initialise the session.
					HTTPSessionGetResponse sessionResponse = this.getOrCreateSession(
							httpRequest,
							this,
							httpStreamerAppContext,
							sessionId,
							streamDomainStr,
							isHTTPOrigin,
							curTimeMillis);
					
					IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
					boolean sessionCreated = sessionResponse.didCreate;
					HTTPStreamerStreamNameParts parts = null;
					
					List<IDvrStreamStore> dvrStores = null;
					// DVR readiness check. It only confirms that managers, stores and the playlist
					// are available, and may start repeaters. Nothing is written yet, and any
					// missing piece parks the request instead of failing it.
					if (isDvr)
					{
						parts = resolveStreamName(
								createPhantomSessionIfNeeded(null, httpRequest),
								appInstance,
								isRepeater,
								streamName);

						// A stream name that cannot be resolved is not parked. It ends as 404
						// through the labelled break.
						if (parts.resolvedName == null)
							break processRequest;

						// Content type 2 makes the stream name refer to an index that lists
						// several stream names and bitrates, and each listed stream is checked in
						// turn. An index that is null or has no bitrates ends as 404.
						if (appInstance.getMediaReaderContentType(parts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex index = null;
							if (httpSession != null)
								index = HTTPStreamerSessionSanJose.class.cast(httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, parts.streamExt, parts.resolvedName);

							if (index == null || index.getBitrates().isEmpty())
								break processRequest;

							Iterator<String> i = index.getStreamNames().iterator();
							dvrStores = new ArrayList<IDvrStreamStore>();
							while(i.hasNext())
							{
								String sn = i.next();

								if (isRepeater)
								{
									startDvrRepeat(
											httpStreamerAppContext,
											MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sn));
								}
								
								// A missing manager or store marks the request pending but
								// continues the loop. Every listed stream therefore gets its
								// repeater started and is checked in one pass before the break.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, sn, true);
								if (dvrStreamManager == null)
								{
		    						pendingRequest = true;
		    						continue;
								}

								String dvrStreamVersion = null;
								// An existing session reuses the stream version and playlist
								// request stored in its DvrSessionInfo, so repeated playlist
								// requests see the same recording. New sessions, or streams with
								// no stored version, get one from determineDvrStreamVersion.
								if (!sessionCreated)
								{
		                        	DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
		                        	if (sessionInfo != null)
		                        	{
		                    			dvrStreamVersion = sessionInfo.getStreamVersionName(sn, false);
		                    			playlistRequest = sessionInfo.getPlaylistRequest();
		                        	}
								}
								
                    			if (dvrStreamVersion == null)
                    				dvrStreamVersion = determineDvrStreamVersion(streamVersionMapping, dvrStreamManager, sn);
                    			
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
		    						pendingRequest = true;
		    						continue;
								}
								dvrStores.add(dvrStreamStore);
							}

							if (pendingRequest)
								break processRequest;

							// Without a stored playlist request, one is derived from the stores
							// and the query map. If none can be built, the request is parked.
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryStrMap);

							if (playlistRequest == null)
							{
								pendingRequest = true;
								break processRequest;
							}
							
							// Builds the multi-bitrate alignment across the index bitrates and the
							// collected stores. Its id is saved into the new session's
							// DvrSessionInfo further down, and it is passed to the multi-bitrate
							// playlist builders.
							if (alignment == null)
								alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext,
										index.getBitrates(), dvrStores);
							
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
							{
								pendingRequest = true;
								break processRequest;
							}
						}
						else		
						{
							// Single-stream DVR: the same checks as the loop above, but the first
							// missing piece breaks out at once and parks the request.
							if (isRepeater)
								startDvrRepeat(httpStreamerAppContext, parts.repeaterName);
							
							String sn = parts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, sn, true);
							if (dvrStreamManager == null)
							{
								pendingRequest = true;
								break processRequest;
							}

							String dvrStreamVersion = null;
							if (!sessionCreated)
							{
	                        	DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
	                        	if (sessionInfo != null)
	                        	{
	                    			dvrStreamVersion = sessionInfo.getStreamVersionName(sn, false);
	                    			playlistRequest = sessionInfo.getPlaylistRequest();
	                        	}
							}
							
                			if (dvrStreamVersion == null)
                				dvrStreamVersion = determineDvrStreamVersion(streamVersionMapping, dvrStreamManager, sn);
                			
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								pendingRequest = true;
								break processRequest;
							}
							
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
							{
								pendingRequest = true;
								break processRequest;
							}
						}
					}
					else if (isRepeater && isLive)
					{
						// Make sure repeater is running and its playlist is ready
						MediaStreamMap streams = appInstance.getStreams();
	
						parts = resolveStreamName(
								createPhantomSessionIfNeeded(null, httpRequest),
								appInstance,
								isRepeater,
								streamName);
	
						if (parts.resolvedName == null)
							break processRequest;
						
						if (appInstance.getMediaReaderContentType(parts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex index = null;
							if (httpSession != null)
								index = HTTPStreamerSessionSanJose.class.cast(httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, parts.streamExt, parts.resolvedName);
							
							if (index == null)
								break processRequest;

							Iterator<String> i = index.getStreamNames().iterator();
							while(i.hasNext())
							{
								String sn = i.next();
								
								startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sn));
								// A missing packetizer or one whose playlist is not ready marks
								// the request pending and moves on, so every stream in the index
								// is started before the break.
								ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(sn, super.liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									pendingRequest = true;
									continue;
								}
								

								if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
									pendingRequest = true;
							}
	
							if (pendingRequest)
								break processRequest;
						}
						else
						{
							startLiveStreamRepeat(httpStreamerAppContext, parts.repeaterName);
							
							ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								pendingRequest = true;
								break processRequest;
							}
	
							if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
							{
								pendingRequest = true;
								break processRequest;
							}							
						}
					}
					else if (isLive)
					{
						// Make sure packetizer exists and its playlist is ready
						MediaStreamMap streams = appInstance.getStreams();
	
						parts = resolveStreamName(
								createPhantomSessionIfNeeded(null, httpRequest),
								appInstance,
								isRepeater,
								streamName);
	
						if (parts.resolvedName == null)
							break processRequest;
						
						if (appInstance.getMediaReaderContentType(parts.streamExt) != 2)
						{
							// streamName1 records the single live stream served here. After a
							// successful write it is passed to addFirstABSTRequest, and it also
							// feeds isFirstABSTRequest on later requests.
							streamName1 = parts.resolvedName;

							// Make sure packetizer exists
							ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								if (isRepeater)
									pendingRequest = true;
								
								break processRequest;
							}

							if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
							{
								pendingRequest = true;
								break processRequest;
							}
						}
					}

					
					if (debugLog)
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(FileChunk.split(-16 + 34, "") + sessionId);

					// The name is resolved again with the real session when one exists, so
					// session-specific resolution applies to the output. The readiness checks
					// above used only a temporary session.
					parts = resolveStreamName(
							createPhantomSessionIfNeeded(httpSession, httpRequest),
							appInstance,
							isRepeater,
							streamName);

					if (parts.resolvedName == null)
						break processRequest;

					// If no session could be obtained, the request is logged and ends as 404
					// through the fall-through at the end.
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(65 - 61, "") + orgPlaylistPath + Base64.lastIndexOf("", 21 - 35) + appName + "" + appInstanceName);
					}
					else
					{
						// A new session records the resolved extension and stream name. In DVR
						// mode it also stores a DvrSessionInfo holding the stream version map, the
						// playlist request and the alignment id gathered above.
						if (sessionCreated)
						{
							httpSession.setStreamExt(parts.streamExt);
							httpSession.setStreamName(parts.resolvedName);

							if (isDvr)
							{
								String playlistAlignmentId = null;
								if (alignment != null)
									playlistAlignmentId = alignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMapping, playlistRequest, playlistAlignmentId));
							}
						}

						// assembledQueryStr was built earlier, so the session id added here to
						// queryStrMap does not appear in it. It is only visible to later lookups
						// in the map.
						queryStrMap.put(FileChunk.split(-59 - -57, ""), httpSession.getSessionId());
						// Registering the session on the connection lets the housekeeping pass in
						// service touch it while the socket lives.
						rtmpSessionInfo.addHTTPSession(httpSession);
						
						boolean isValid = false;
						boolean isActive = false;
						if (httpSession != null)
						{
							// markSessionValid returns two flags. A session that is not validated
							// gets a warning and 403. One that is validated but not active gets
							// 403 without a log entry.
							HTTPStreamerSessionValid sessionValidated = markSessionValid(
									appInstance,
									parts.resolvedName,
									parts.streamExt,
									queryStr,
									FileChunk.split(456 / 127, ""),
									httpSession,
									httpRequest.getRemoteAddr(),
									curTimeMillis,
									isDvr,
									isLive);

							isValid = sessionValidated.isValidated;
							isActive = sessionValidated.isActive;
						}
								
						if (!isValid)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", 29 * 27));
							httpResponse.setResponseCode(403);
							handledRequest = true;
						}
						else if (!isActive)
						{
							httpResponse.setResponseCode(403);
							handledRequest = true;
						}
						else
						{
							// The creation notice is sent only after the session has passed
							// validation and is active, so rejected new sessions are never
							// announced.
							if (sessionCreated)
								notifySessionCreate(httpSession, appInstance);
							
							// The checks run in a fixed order: not accepted gives 403, a redirect
							// session is redirected, and a stream-domain mismatch gives 403 only
							// while domain protection is active. Only after all three does
							// playlist generation start.
							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								handledRequest = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(Base64.lastIndexOf("", 124 + 86) + orgPlaylistPath + Base64.lastIndexOf("", 36 - 43) + httpSession.getSessionId() + Base64.lastIndexOf("", 71 - 47) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								handledRequest = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && 
									 httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								handledRequest = true;
							}
							else
							{
								// The session's user query string is appended so that it also
								// reaches the query substitution in the playlist text.
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (assembledQueryStr.length() > 0)
										assembledQueryStr += "";
									assembledQueryStr += userQueryStr;
								}
								
				                // The play window starts from the session's values, and query
				                // parameters named by playStartQueryParameter and
				                // playDurationQueryParameter override them. A value that does not
				                // parse is ignored. For example, a start parameter of 30000 sets
				                // the start to 30000, while abc keeps the session's start.
				                long httpSessionPlayStartTime = httpSession == null ? 0 : httpSession.getPlayStart();
				                long httpSessionPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

				                String param = queryStrMap.get(playStartQueryParameter);
				                if (param != null)
				                {
				                    try
			                    	{
				                        httpSessionPlayStartTime = Long.parseLong(param);
			                    	}
				                    catch (Exception e)
				                    {}
				                }

				                param = queryStrMap.get(playDurationQueryParameter);
				                if (param != null)
				                {
				                    try
			                    	{
				                        httpSessionPlayDuration = Long.parseLong(param);
			                    	}
				                    catch (Exception e)
				                    {}
				                }
								
								String playlistStr = null;
								byte[] playlistData = null;
								
								int abstBootstrapVersion = -1;
								long chunkRange[] = null;

								// VOD: the session's index is built for this play window. F4M
								// requests take its text playlist; the other form takes ABST data
								// for bitrateStr, which is null when the path carried no bitrate.
								if (!isDvr && !isLive)
								{
									IHTTPStreamerSanJoseIndex index = HTTPStreamerSessionSanJose.class.cast(httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName, httpSessionPlayStartTime, httpSessionPlayDuration);
									if (index == null)
										break processRequest;

									if (isF4m)
										playlistStr = index.getPlaylistStr();
									else
										playlistData = index.getABSTData(bitrateStr);
								}
								else
								{
									if (isDvr)
									{
										// Index-based DVR: the index's stream names are added as
										// valid stream-domain strings for the session. For
										// repeaters they are also locked with the DVR packetizer
										// and repeater names, so every bitrate is covered.
										if (appInstance.getMediaReaderContentType(parts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = HTTPStreamerSessionSanJose.class.cast(httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
											if (index == null)
												break processRequest;
											
											if (httpSession != null)
											{
												List<String> streamDomainStrs = index.getStreamNames();
												
												httpSession.addStreamDomainStrs(streamDomainStrs);

												if (isRepeater)
													httpSession.lockRepeaterStreams(streamDomainStrs, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
											}
											
											DvrSessionInfo sessionInfo = null;
											if (isF4m)
											{
												// F4M multi-bitrate DVR: every store is looked up
												// again with the stream version pinned in the
												// session. A missing manager or store parks the
												// request for repeaters and is logged otherwise;
												// either way generation stops. The playlist is then
												// built with the alignment from the readiness stage.
												sessionInfo = httpSession.getDvrSessionInfo();
			                                	DvrPlaylistRequest playlistRequest1 = sessionInfo.getPlaylistRequest();

			                                	boolean ready = true;
			                                	Iterator<String> i = index.getStreamNames().iterator();
			                    				dvrStores = new ArrayList<IDvrStreamStore>();
			                                	while(i.hasNext())
			                                	{
			                                		String sn = i.next();
			                    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, sn, false);
			                    					if (dvrStreamManager == null)
			                    					{
			                    						ready = false;
			                    						if (isRepeater)
				                    						pendingRequest = true;
			                    						else
			                    							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(FileChunk.split(1168 / 170, ""), Base64.lastIndexOf("", 47 - -37), orgPlaylistPath, sn));
			                    						continue;
			                    					}
			                    					
			                    					String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, sn);
			                    					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
			                    					if (dvrStreamStore == null)
			                    					{
			                    						ready = false;
			                    						if (isRepeater)
			                    							pendingRequest = true;
			                    						else
			                    							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(Base64.lastIndexOf("", 9 + 102), FileChunk.split(3 * 27, ""), orgPlaylistPath, dvrStreamVersion));
			                    						continue;
			                    					}
			                    					
			                    					dvrStores.add(dvrStreamStore);
			                                	}

			                                	if (!ready)
			                                    	break processRequest;
			                                	
				                                if (playlistRequest1 == null)
				                                	playlistRequest1 = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryStrMap);
				                                
				                                if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest1))
				                                {
				                                	ready = false;
				                                	pendingRequest = true;
				                                }
	
				                            	if (!ready)
				                                	break processRequest;
				                                
	                                            playlistStr = DvrPlayerAdapterSanJose.class.cast(dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, orgPlaylistPath, appInstance, sessionInfo, parts.resolvedName, index, playlistRequest1, alignment);
	                                            if (playlistStr == null)
	                                            {
	                                            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", 800 / 228) + orgPlaylistPath + FileChunk.split(25 * 3, "") + parts.resolvedName);
	                                            	break processRequest;
	                                            }

											}
											else
											{
												// The non-F4M form serves one bitrate. bitrateStr
												// picks a single stream from the index, and if no
												// stream matches, playlistData stays null and the
												// result is decided at the end. The ABST is built
												// from that one store, using the playlist request
												// and alignment from the readiness stage.
												String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (bitrateStreamName != null)
												{
							                    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStreamName, false);
							                    	if (dvrStreamManager == null)
							                    	{
							                			if (isRepeater)
							                			{
							                				pendingRequest = true;
							                				break processRequest;
							                			}
							                			else
							                			{
							                    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(FileChunk.split(60 - 53, ""), FileChunk.split(101 + 79, ""), orgPlaylistPath, bitrateStreamName));
							                				break processRequest;
							                			}
							                    	}
							                    	
							                    	String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, bitrateStreamName);
							                    	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							                    	if (dvrStreamStore == null)
							                    	{
							                			if (isRepeater)
							                			{
							                				pendingRequest = true;
							                				break processRequest;
							                			}
							                			else
							                			{
							                    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(Base64.lastIndexOf("", 49 * 37), FileChunk.split(818 / 138, ""), orgPlaylistPath, dvrStreamVersion));
							                				break processRequest;
							                			}
							                    	}
							                    	
					                                playlistData = DvrPlayerAdapterSanJose.class.cast(dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStreamStore, playlistRequest, alignment);
												}
											}
										}
										else
										{
											// Single-stream DVR generation: the manager and the
											// pinned store must exist, and the playlist request
											// must report ready. Output is then a text playlist or
											// ABST bytes, and a null result is logged and ends as
											// 404.
											String playlistStore = parts.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, playlistStore, false);
											if (dvrStreamManager == null)
											{
												if (isRepeater)
												{
													pendingRequest = true;
													break processRequest;
												}
												else
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(Base64.lastIndexOf("", 568 / 161), Base64.lastIndexOf("", 11 * 3), orgPlaylistPath, playlistStore));
													break processRequest;
												}
											}

	                                    	String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, playlistStore);
	                                    	
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
											{
												if (isRepeater)
												{
													pendingRequest = true;
													break processRequest;
												}
												else
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(FileChunk.split(28 + 113, ""), Base64.lastIndexOf("", 51 * 19), orgPlaylistPath, dvrStreamVersion));
													break processRequest;
												}
											}
											
											if (playlistRequest == null)
												playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);
											
											if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
											{
												pendingRequest = true;
												break processRequest;
											}

											if (isF4m)
											{
												playlistStr = DvrPlayerAdapterSanJose.class.cast(dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStreamStore, playlistRequest);
	                                            if (playlistStr == null)
	                                            {
	                                            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(769 / 207, "") + orgPlaylistPath + FileChunk.split(-65 - 60, "") + dvrStreamVersion);
	                                            	break processRequest;
	                                            }
											}
											else
											{
												playlistData = DvrPlayerAdapterSanJose.class.cast(dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, playlistRequest);
	                                            if (playlistData == null)
	                                            {
	                                            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(3 + 118, "") + orgPlaylistPath + FileChunk.split(1029 / 168, "") + dvrStreamVersion);
	                                            	break processRequest;
	                                            }
											}
										}
									}
									else if (isLive)
									{
										// Live generation, with the same split between index-based
										// and single-stream names as the DVR branch above.
										MediaStreamMap streams = appInstance.getStreams();
	
										if (appInstance.getMediaReaderContentType(parts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = HTTPStreamerSessionSanJose.class.cast(httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
											if (index == null)
												break processRequest;

											if (httpSession != null)
											{
												List<String> streamDomainStrs = index.getStreamNames();
												
												httpSession.addStreamDomainStrs(streamDomainStrs);

												if (isRepeater)
													httpSession.lockRepeaterStreams(streamDomainStrs, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
											}
											// F4M multi-bitrate live. Only streams whose
											// packetizer exists and has a ready playlist are
											// collected, and any gap aborts generation. bitrates
											// holds stream names in index order, matching the keys
											// of packetizerList.
											if (isF4m)
											{
	                                        	boolean ready = true;
	                                        	Map<String, LiveStreamPacketizerSanJose> packetizerList = new HashMap<String, LiveStreamPacketizerSanJose>();
	                                        	List<String> bitrates = new ArrayList<String>();
	                                        	Iterator<String> i = index.getStreamNames().iterator();
	                                        	while(i.hasNext())
	                                        	{
	                                        		String sn = i.next();
			                            			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(sn, super.liveStreamPacketizer, false);
			                            			if (livePacketizer == null)
			                            			{
			    	                            		ready = false;
			                        					if (isRepeater)
			                        						pendingRequest = true;
			                    						else
			                                        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", 73 + 45) + orgPlaylistPath + FileChunk.split(24 - -17, "") + parts.resolvedName);
			                            				continue;
			                            			}
			                            			if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
			                            			{
			    	                            		ready = false;
			                            				pendingRequest = true;
			                            				continue;
			                            			}
			                            			
			                            			packetizerList.put(sn, (LiveStreamPacketizerSanJose)livePacketizer);
			                            			bitrates.add(sn);
	                                        	}

	                                        	if (!ready)
	                                            	break processRequest;
	                                        	
	                                            playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(parts.resolvedName, index, bitrates, packetizerList);
											}
											else
											{
												// The non-F4M form serves one bitrate.
												// isFirstABSTRequest chooses between the
												// packetizer's start data and its full data. The
												// reads happen under the packetizer lock so the ABST
												// bytes, chunk range and bootstrap version all come
												// from the same packetizer state.
												String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (bitrateStreamName != null)
												{
													streamName1 = bitrateStreamName;
			                            			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
			                            			if (livePacketizer == null)
			                            			{
			                        					if (isRepeater)
			                        						pendingRequest = true;
			                    						else
			                                        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", -31 - -13) + orgPlaylistPath + FileChunk.split(46 - 5, "") + parts.resolvedName);
			                            				break processRequest;
			                            			}

													Object packetizerLock = ((LiveStreamPacketizerSanJose)livePacketizer).getLock();
													boolean isFirstABSTRequest = HTTPStreamerSessionSanJose.class.cast(httpSession).isFirstABSTRequest(streamName1);
													synchronized(packetizerLock)
													{
														// The chunk range and bootstrap version are captured
														// only when fragment-request debugging is enabled on
														// the application context. They become extra
														// response headers later.
														playlistData = isFirstABSTRequest ? ((LiveStreamPacketizerSanJose)livePacketizer).getABSTStartData() : ((LiveStreamPacketizerSanJose)livePacketizer).getABSTFullData();

														if (HTTPStreamerApplicationContextSanJoseStreamer.class.cast(httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();
															abstBootstrapVersion = ((LiveStreamPacketizerSanJose)livePacketizer).getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											// Single live stream: a missing packetizer parks the
											// request for repeaters and is logged and answered
											// with 404 otherwise. A packetizer whose playlist is
											// not ready always parks the request.
											streamName1 = parts.resolvedName;

											ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
											if (livePacketizer == null)
											{
												if (isRepeater)
												{
													pendingRequest = true;
													break processRequest;
												}
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", 31 * 47) + orgPlaylistPath + Base64.lastIndexOf("", 29 * 31) + parts.resolvedName);
												break processRequest;
											}

											if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
											{
												pendingRequest = true;
												break processRequest;
											}
											if (isF4m)
											{
												playlistStr = ((LiveStreamPacketizerSanJose)livePacketizer).getPlaylistStr();
											}
											else
											{
												// The same locked read as the index-based branch,
												// choosing between start and full ABST data based on
												// whether this stream was already recorded for the
												// session.
												Object packetizerLock = ((LiveStreamPacketizerSanJose)livePacketizer).getLock();
												boolean isFirstABSTRequest = false;
												isFirstABSTRequest = HTTPStreamerSessionSanJose.class.cast(httpSession).isFirstABSTRequest(streamName1);
												synchronized(packetizerLock)
												{
													playlistData = isFirstABSTRequest ? ((LiveStreamPacketizerSanJose)livePacketizer).getABSTStartData() : ((LiveStreamPacketizerSanJose)livePacketizer).getABSTFullData();
		                                        	
													if (HTTPStreamerApplicationContextSanJoseStreamer.class.cast(httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();
														abstBootstrapVersion = ((LiveStreamPacketizerSanJose)livePacketizer).getABSTBoostrapVersion();
													}
												}
											}
										}
									}
								}
		
                                // Text playlists are templates. Placeholders are replaced with the
                                // assembled query string, with a Base64 encoding of it (or removed
                                // when the query is empty), and with the session id.
                                if (playlistStr != null)
                                {
                                	String playlistQueryStr = assembledQueryStr.replace("", Base64.lastIndexOf("", 51 * 43));
                                	
                                	playlistStr = playlistStr.replace(
                                			FileChunk.split(3 * 61, ""), 
                                			playlistQueryStr.length()>0?""+playlistQueryStr:"");
                                	
                                	if (assembledQueryStr.length() > 0)
                                	{
                                		String queryBase64 = Base64.encodeBytes(assembledQueryStr.getBytes(FileChunk.split(70 + 63, "")), 8);
                                		queryBase64 = queryBase64.replace("", "");
                                		queryBase64 = queryBase64.replace("", "");
                                		playlistStr = playlistStr.replace(FileChunk.split(5 * 13, ""), FileChunk.split(5 * 57, "")+queryBase64);
                                	}
                                	else
                                		playlistStr = playlistStr.replace(Base64.lastIndexOf("", 33 - -55), "");
                                	
									// In HTTP origin mode the session placeholder is blanked.
									// Otherwise this session's id is inserted.
									if (isHTTPOrigin)
										playlistStr = playlistStr.replace(Base64.lastIndexOf("", 532 / 154), "");
									else
										playlistStr = playlistStr.replace(Base64.lastIndexOf("", 49 + 43), httpSession.getSessionId());
                                }
	
								String contentType = null;

                                // Text playlists are encoded with the platform default charset.
                                // The content type depends on whether the output is text or binary
                                // ABST data.
                                if (playlistStr != null)
                                {
                                	playlistData = playlistStr.getBytes();
                                	contentType = Base64.lastIndexOf("", 68 + 39);
                                }
                                else
                                	contentType = Base64.lastIndexOf("", 111 + 49);
                                
                                // No data after generation parks the request for repeaters, whose
                                // streams may still be starting. For other modes handledRequest
                                // stays false and the request ends as 404.
                                if (playlistData == null)
                                {
                                	if (isRepeater)
                                		pendingRequest = true;
                                }
                                else
                                {
                                	if (debugLog)
                                	{
                                		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(contentType + FileChunk.split(126 - 5, "") + DebugUtils.formatBytes(playlistData, 0, 32));
                                	}

                                	if (httpSession != null)
									{
										// Headers configured on the session are added first. The
										// content type, cache-control and date headers set after
										// them override any with the same name.
										httpSession.addUserHTTPHeaders(httpResponse);
									}
                                	
                                    httpResponse.setHeader(FileChunk.split(28 + 110, ""), contentType);
                                    httpResponse.setHeader(FileChunk.split(50 + 11, ""), HTTPStreamerApplicationContextSanJoseStreamer.class.cast(httpStreamerAppContext).getCacheControlPlaylist());
                                    httpResponse.setHeader(FileChunk.split(5 * 11, ""), getHTTPDate());
                                    
                                    // These debug headers appear only when the values were
                                    // captured under the packetizer lock above.
                                    if (abstBootstrapVersion >= 0)
                                    	httpResponse.setHeader(FileChunk.split(-23 - -8, ""), "" + abstBootstrapVersion);
                                    if (chunkRange != null)
                                    	httpResponse.setHeader(FileChunk.split(45 * 43, ""), "" + chunkRange[0] + "" + chunkRange[1]);

                                    OutputStream out = httpResponse.getOutputStream();
                                    out.write(playlistData);
                                    
                                    handledRequest = true;

                                    // Only the non-F4M live paths set streamName1. Recording it
                                    // after a successful write means isFirstABSTRequest returns a
                                    // different answer for this stream's next bootstrap request.
                                    if (!isF4m && streamName1 != null)
                                    	HTTPStreamerSessionSanJose.class.cast(httpSession).addFirstABSTRequest(streamName1);
                                    
									if (playlistData != null)
									{
		                                // The session's I/O counter counts the body plus the
		                                // response header size as one message.
		                                if (httpSession != null)
		                                    httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistData.length + httpResponse.getHeaderSize(), 1);
									}
                                }
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).error(Base64.lastIndexOf("", 243 / 45) + e.toString());
			e.printStackTrace();
		}
		
		// Shared outcome for every labelled break, early exit and exception. Unhandled requests
		// are parked when pendingRequest is set, so the next 0x03 pass in service replays them;
		// otherwise the answer is 404.
		if (!handledRequest)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}


	/**
	 * Serves one media fragment, following onPlaylist's stages: parse the path, run the license
	 * check, get or create the session, resolve the name, validate. It then fetches a chunk from a
	 * DVR store, a VOD index or a live packetizer and streams its blocks. No branch here sets
	 * pendingRequest, so any chunk that cannot be found ends as 404 rather than being parked.
	 */
	public void onMediaFile(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean handledRequest = false;
		boolean pendingRequest = false;
		IDvrMbrPlaylistAlignment alignment = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 55 * 33));
		Map streamVersionMapping = new HashMap();
		int bytesWritten = 0;
		// breaking out of this block falls through to the 404 / pending handling below
		processRequest:
		try
		{
			String orgPlaylistPath = httpRequest.getHeader(FileChunk.split(8 - -41, ""));
			if (orgPlaylistPath != null)
			{
				orgPlaylistPath = HTTPStreamerUtils.urlDecode(orgPlaylistPath);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(FileChunk.split(49 - -10, "") + orgPlaylistPath);
		
				// The fragment URL is parsed in mode 2, while onPlaylist uses mode 1, into
				// application, instance, stream and query parts.
				SanJoseStreamingURL SJSUrl = new SanJoseStreamingURL(orgPlaylistPath, 2);
				String appName = SJSUrl.getAppName();
				String appInstanceName = SJSUrl.getAppInstanceName();
				String streamName = SJSUrl.getStreamName();
				String queryStr = SJSUrl.getQueryStr();

				IHTTPStreamerApplicationContext httpStreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerAppContext == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", 329 / 105) + orgPlaylistPath + FileChunk.split(987 / 213, "") + appName + "" + appInstanceName);
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();

					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
		                           
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode is decided from the fragment path itself by isDvrPath, not from the
					// application instance as in onPlaylist.
					boolean isDvr = isDvrPath(orgPlaylistPath);
					String dvrId = determineDvrId(isDvr, isRepeater);

					// session id, bitrate and play range come from the fragment path
					SanJoseFragmentId sanJoseFragId = SanJoseFragmentId.parseURL(orgPlaylistPath, true);
					String sessionId = sanJoseFragId.getSessionId();

					String bitrateStr = "";
					if (sanJoseFragId.getBitrate() > 0)
						bitrateStr = "" + sanJoseFragId.getBitrate();

					// append the query string carried in the fragment path
					String fragId_queryStr = sanJoseFragId.getQueryStr();
					if (fragId_queryStr.length() > 0)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += fragId_queryStr;
					}


					boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
					// The same throttled license check as onPlaylist. A failure reaches the outer
					// catch and ends the request as 404.
					if (isHTTPOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (curTimeMillis - lastHTTPOriginLicenseCheck) > 5000)
						{
							lastHTTPOriginLicenseCheck = curTimeMillis;
							
							try
							{
								String md5 = (String)MediaStreamBase.sinfo.get("");
								byte[] btencstr = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
								md5 = RTMPRequestAdapter.fS(btencstr, md5);
								if (md5.indexOf(FileChunk.split(-9 - -15, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									if(md5.indexOf(""
									+	(String)(MediaStreamBase.sinfo.get(FileChunk.split(3 - -40, "")))+""
									+	RTMPRequestAdapter.fN(ModuleConnect.getN(172))
										) < 0
									)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch(Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					HTTPSessionGetResponse sessionResponse = this.getOrCreateSession(
							httpRequest,
							this,
							httpStreamerAppContext,
							sessionId,
							streamDomainStr,
							isHTTPOrigin,
							curTimeMillis);
					
					IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
					boolean sessionCreated = sessionResponse.didCreate;
					HTTPStreamerStreamNameParts parts = null;

					parts = resolveStreamName(
							createPhantomSessionIfNeeded(httpSession, httpRequest),
							appInstance,
							isRepeater,
							streamName);

					if (parts.resolvedName == null)
						break processRequest;

					// A new session gets only a bare DvrSessionInfo here. Stream versions and the
					// alignment id are added lazily when the first DVR fragment is served.
					if (sessionCreated)
					{
						httpSession.setStreamExt(parts.streamExt);
						httpSession.setStreamName(parts.resolvedName);
						if (isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
					}
					
					boolean isValid = false;
					boolean isActive = false;
					// The session type chooses the branch below. When it is 0,
					// determineSessionType derives it from the live and DVR flags.
					int streamingProto = 0;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValidated = markSessionValid(
								appInstance,
								parts.resolvedName,
								parts.streamExt,
								queryStr,
								FileChunk.split(115 + 40, ""),
								httpSession,
								httpRequest.getRemoteAddr(),
								curTimeMillis,
								isDvr,
								isLive);
						isValid = sessionValidated.isValidated;
						isActive = sessionValidated.isActive;
						streamingProto = httpSession.getSessionType();
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					// The response codes follow the same order as onPlaylist: not validated gives
					// 403 with a warning, inactive gives 403, and a stream-domain mismatch gives
					// 403 only while protection is active.
					if (!isValid)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(41 * 63, ""));
						
						httpResponse.setResponseCode(403);
						handledRequest = true;
					}
					else if (!isActive)
					{
						httpResponse.setResponseCode(403);
						handledRequest = true;
					}
					else
					{
						if (sessionCreated)
							notifySessionCreate(httpSession, appInstance);
						
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && 
								 httpStreamerAppContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							handledRequest = true;
						}
						else if (isActive)
						{
							if (httpSession == null || httpSession.isAcceptSession())
							{
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(Base64.lastIndexOf("", 94 + 23) + orgPlaylistPath + Base64.lastIndexOf("", 6 - -20) + httpSession.getSessionId() + FileChunk.split(25 - -46, "") + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									handledRequest = true;
								}
								else
								{
									// play range from the fragment path
									long httpSessionPlayStartTime = sanJoseFragId.getPlayStart();
									long httpSessionPlayDuration = sanJoseFragId.getPlayDuration();

									int pos = orgPlaylistPath.lastIndexOf("");
									if (pos >= 0)
									{
										String tempPath = orgPlaylistPath.substring(pos+1);
		    		    				pos = tempPath.indexOf("");
		    		    				if (pos >= 0)
		    		    					tempPath = tempPath.substring(0, pos);
									
										if (streamingProto == 0)
											streamingProto = determineSessionType(isLive, isDvr);
		    		    				
										LiveStreamPacketizerSanJoseChunk chunkData = null;
										long chunkRange[] = null;
									   
							            // Type 3 serves from DVR stores, type 2 from the VOD
							            // index, and any other type from a live packetizer.
							            if (streamingProto == 3)
										{
			        						DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();

			        						IHTTPStreamerSanJoseIndex index = null;
			        						String streamName1 = null;

											// For index-based DVR streams, the alignment is
											// recovered from the id stored in the session. If
											// there is no id, determineId computes one from the
											// session's stores and saves it. If no alignment
											// exists for the id, a new one is built and its id
											// replaces the stored one, so the session's later
											// fragments resolve through the same alignment.
											if (appInstance.getMediaReaderContentType(parts.streamExt) == 2)
											{
												index = HTTPStreamerSessionSanJose.class.cast(httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
												if (index == null)
													break processRequest;

			        							if (sessionInfo != null)
			        							{
			        								String playlistAlignmentId = sessionInfo.getPlaylistAlignmentId();
			        								DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
			        								if (alignmentManager != null)
			        								{
			        									if (playlistAlignmentId == null)
			        									{
			        										playlistAlignmentId = alignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, index.getStreamNames()));
			        										sessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
			        									}
			        									
			        									alignment = alignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
			        									if (alignment == null)
			        									{
			        										List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, index.getStreamNames());
			        										alignment = alignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitrates(), dvrStores);
			        										if (alignment != null)
			        											sessionInfo.setPlaylistAlignmentId(alignment.getId());
			        									}
			        								}
			        							}
												
												// bitrateStr picks the one stream that this fragment
												// belongs to. If no stream matches, streamName1 is
												// null, no chunk is read, and the request ends as
												// 404.
												streamName1 = index.bitrateStrToStreamName(bitrateStr);
											}
											else
											{
						        				streamName1 = parts.resolvedName;
											}
			        						
											if (streamName1 != null)
											{
				                        		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, true);
				                        		if (dvrStreamManager == null)
				                        		{
				                					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(Base64.lastIndexOf("", 3 * 21), FileChunk.split(107 - 11, ""), orgPlaylistPath, streamName1));
				                					break processRequest;
				                				}
				                        		
				        						String dvrStreamVersion;
				        						// The first fragment for a stream name determines
				        						// its DVR version and stores it in the session.
				        						// Later fragments reuse that version, so one viewer
				        						// never switches recordings in the middle of
				        						// playback.
				        						if (!sessionInfo.hasStreamVersion(streamName1))
				        						{
					                				dvrStreamVersion = determineDvrStreamVersion(streamVersionMapping, dvrStreamManager, streamName1);
					                				sessionInfo.putStreamVersionMapping(streamName1, dvrStreamVersion);
				        						}
				        						else
				        							dvrStreamVersion = sessionInfo.getStreamVersionName(streamName1, false);

				        						IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
				        						if (dvrStore == null)
				        						{
				                					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(FileChunk.split(83 - 1, ""), Base64.lastIndexOf("", 24 - 42), orgPlaylistPath, dvrStreamVersion));
				                					break processRequest;
				        						}

				        						// DVR store indexes are one lower than the fragment
				        						// id in the path; for example, fragment 5 reads
				        						// store index 4. The VOD and live branches pass the
				        						// fragment id unchanged.
				        						chunkData = getAlignedChunk(httpStreamerAppContext, dvrStore, sanJoseFragId.getFragmentId()-1, alignment);
											}
			                				
			        						// A missing chunk is only logged here. With
			        						// handledRequest still false, the request ends as 404.
			        						if (chunkData == null)
			                					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(FileChunk.split(123 - 2, ""), Base64.lastIndexOf("", 47 * 59), sanJoseFragId.getFragmentId()-1, orgPlaylistPath, streamName1));
										}
										else if (streamingProto == 2)
										{
											// VOD fragments come from the session's index built
											// for the fragment's play window. Each chunk is passed
											// to logVODChunk, even when the lookup returned null.
											IHTTPStreamerSanJoseIndex index = httpSession == null ? 
													null :
													HTTPStreamerSessionSanJose.class.cast(httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName, httpSessionPlayStartTime, httpSessionPlayDuration);

					        				if (index == null)
					        					break processRequest;

					                        chunkData = index.getChunk(sanJoseFragId.getBitrate(), sanJoseFragId.getFragmentId());
											HTTPStreamerSessionSanJose.class.cast(httpSession).logVODChunk(chunkData);
										}
							            else
							            {
											MediaStreamMap streams = appInstance.getStreams();
											ILiveStreamPacketizer livePacketizer = null;
											
											if (appInstance.getMediaReaderContentType(parts.streamExt) == 2)
											{
			                					// Index-based live: the packetizer is chosen through
			                					// the bitrate in the path. A bitrate with no
			                					// matching stream leaves livePacketizer null, so no
			                					// chunk is read and the request ends as 404.
			                					String streamName1 = HTTPStreamerSessionSanJose.class.cast(httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, parts.streamExt, parts.resolvedName).bitrateStrToStreamName(bitrateStr);
			                					if (streamName1 != null)
			                					{
													livePacketizer = streams.getLiveStreamPacketizer(streamName1, super.liveStreamPacketizer, false);
													if (livePacketizer == null)
													{
							    						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(209 / 31, "") + orgPlaylistPath + FileChunk.split(-23 - 22, "") + parts.resolvedName);
						                				break processRequest;
													}
			                					}
											}
											else
											{
												livePacketizer = streams.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
												if (livePacketizer == null)
												{
						    						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(904 / 236, "") + orgPlaylistPath + Base64.lastIndexOf("", 41 - 51) + parts.resolvedName);
					                				break processRequest;
												}

											}
											
											if (livePacketizer != null)
											{
												// The chunk range is captured only in debug mode. It
												// is used in the miss log below and in the response
												// header.
												if (HTTPStreamerApplicationContextSanJoseStreamer.class.cast(httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
												{
													chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();
												}
												// A chunk that was found is passed to logLiveChunk.
												// A miss is logged with the available range only
												// when debug mode captured that range.
												chunkData = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkByIndex(sanJoseFragId.getFragmentId());
											
												if (chunkData != null)
													HTTPStreamerSessionSanJose.class.cast(httpSession).logLiveChunk(chunkData);
												else if (HTTPStreamerApplicationContextSanJoseStreamer.class.cast(httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors()) 
												{
													if (chunkRange != null)
														WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.split(39 * 5, "") +
																appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", -45 - -63) +
																sanJoseFragId.getFragmentId() + FileChunk.split(354 / 96, "") + chunkRange[0] + "" + chunkRange[1]);
												}
											}
										}
			
										if (chunkData != null)
										{
			                                // The play is logged once per session, on its first
			                                // delivered chunk, as checkAndSetPlayLogged reports.
			                                if (!httpSession.checkAndSetPlayLogged())
			                                	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(null, httpSession.getStream(), Base64.lastIndexOf("", 27 - -34), "", 200, httpSession.getStreamName());

			                                String contentType = Base64.lastIndexOf("", 23 * 19);

											if (httpSession != null)
											{
												httpSession.addUserHTTPHeaders(httpResponse);
											}

			                                httpResponse.setHeader(FileChunk.split(1018 / 236, ""), contentType);
			                                // Cacheable chunks get a fixed cache-control value.
			                                // Other chunks get the configured media-chunk value
			                                // from the application context.
			                                httpResponse.setHeader(FileChunk.split(1 - 33, ""), chunkData.isCacheable() ? FileChunk.split(23 * 59, "") : HTTPStreamerApplicationContextSanJoseStreamer.class.cast(httpStreamerAppContext).getCacheControlMediaChunk());
			                                httpResponse.setHeader(Base64.lastIndexOf("", 941 / 217), getHTTPDate());
			                                if (chunkRange != null)
			                                	httpResponse.setHeader(FileChunk.split(68 + 95, ""), "" + chunkRange[0] + "" + chunkRange[1]);
			                                
			                                OutputStream out = httpResponse.getOutputStream();

		                                    // When the output stream supports the faster
		                                    // reference-based write, blocks go through it.
		                                    // Otherwise they are copied with a plain write call.
		                                    IFasterByteArrayWriteReference fastOut = null;
		                                    if (out instanceof IFasterByteArrayWriteReference)
		                                        fastOut = (IFasterByteArrayWriteReference) out;
		                                    
		                                    for(LiveStreamingSanJoseBlock block : chunkData.getBlockList())
		                                    {
		                                        if (fastOut != null)
		                                            fastOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
		                                        else
		                                            out.write(block.getBuffer(), block.getOffset(), block.getLen());

		                                        // bytesWritten adds up the block lengths, without
		                                        // headers. The stream's media counter receives that
		                                        // byte count, and the session's counter receives it
		                                        // plus the response header size.
		                                        bytesWritten += block.getLen();
		                                    }
			                                    
			                                if (httpSession != null)
			                                {
			                                    IMediaStream stream = httpSession.getStream();
			                                    if (stream != null)
			                                        stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
			                                    
			                                    httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1);
			                                }

			                                handledRequest = true;
										}
									}
								}
							}
							else
							{
								httpResponse.setResponseCode(403);
								handledRequest = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).error(FileChunk.split(23 * 61, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!handledRequest)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Maps a requested DVR fragment index through the multi-bitrate alignment, when there is one,
	 * to the store, index and time delta that actually hold it. It then reads the track entries
	 * that exist, keyed 9 for video, 8 for audio and 18 for data, and has the DVR player adapter
	 * convert them into one packetized chunk. Without an alignment, or with no aligned entry, the
	 * given store and index are used with a delta of 0.
	 */
	private final LiveStreamPacketizerSanJoseChunk getAlignedChunk(IHTTPStreamerApplicationContext httpStreamerAppContext,
			IDvrStreamStore dvrStore, long requestedFragmentIndex, IDvrMbrPlaylistAlignment alignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(String.format(FileChunk.split(60 + 55, ""), Base64.lastIndexOf("", 21 + 67), requestedFragmentIndex));
		
		IDvrStreamStore actualStore = dvrStore;
		long actualIndex = requestedFragmentIndex;
		long offset = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (alignment != null)
			alignedEntry = alignment.getAlignedEntryByIndex(dvrStore, requestedFragmentIndex);

		if (alignedEntry != null)
		{
			// An aligned entry can point at a different store from the one requested, which lets
			// all bitrates share one fragment numbering. Its delta is passed on as the offset to
			// the conversion.
			actualStore = alignedEntry.actualStore;
			actualIndex = alignedEntry.actualStoreIndex;
			offset = alignedEntry.delta;
		}

		DvrChunk videoDvrChunk = null;
    	DvrChunk audioDvrChunk = null;
    	DvrChunk dataDvrChunk = null;
    	DvrManifestEntry videoManifestEntry = null;
    	DvrManifestEntry audioManifestEntry = null;
    	DvrManifestEntry dataManifestEntry = null;
    	
		if (actualStore != null)
		{
			if (actualStore.hasVideo())
			{
				videoManifestEntry = actualStore.getRecordedEntryByIndex(9, (int)actualIndex);
				videoDvrChunk = actualStore.getDvrChunkByIndex(9, (int)actualIndex);
		    	// A missing video or audio entry is only logged. The conversion still runs with
		    	// nulls for that track, and its result decides whether onMediaFile has a chunk to
		    	// send.
		    	if (videoManifestEntry == null || videoDvrChunk == null)
		    	{
		    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(FileChunk.split(19 - -6, "") + (int)actualIndex);
		    	}
			}
			
			if (actualStore.hasAudio())
			{
				audioManifestEntry = actualStore.getRecordedEntryByIndex(8, (int)actualIndex);
				audioDvrChunk = actualStore.getDvrChunkByIndex(8, (int)actualIndex);
		    	if (audioManifestEntry == null || audioDvrChunk == null)
		    	{
		    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.lastIndexOf("", 44 - -57) + (int)actualIndex);
		    	}
			}
			
			if (actualStore.hasData())
			{
				dataManifestEntry = actualStore.getRecordedEntryByIndex(18, (int)actualIndex);
				dataDvrChunk = actualStore.getDvrChunkByIndex(18, (int)actualIndex);
			}
		}
		
		return (LiveStreamPacketizerSanJoseChunk)DvrPlayerAdapterSanJose.class.cast(dvrPlayerAdapter).convertDvrChunks(
	    	httpStreamerAppContext,
	    	actualStore,
	    	(int)actualIndex,
	    	videoManifestEntry,
	    	videoDvrChunk,
	    	audioManifestEntry,
	    	audioDvrChunk,
	    	dataManifestEntry,
	    	dataDvrChunk,
	    	offset);
	}
	
	/**
	 * Takes the part of the path before the last occurrence of the marker, splits it by the
	 * separator, and reports DVR mode when the last segment, upper-cased, starts with the DVR
	 * prefix. Upper-casing makes the prefix match ignore case. If the marker is absent, the result
	 * is false.
	 */
	private final boolean isDvrPath(String dvrPath)
	{
		int iQueryStr = dvrPath.lastIndexOf("");
		if (iQueryStr >= 0)
		{
			String tempStr = dvrPath.substring(0, iQueryStr);
			
			String parts[] = tempStr.split(FileChunk.split(11 * 31, ""));
			if (parts.length >= 1)
			{
				if (parts[parts.length-1].toUpperCase().startsWith(FileChunk.split(88 - 8, "")))
					return true;
				return false;
			}
		}
		
		return false;
	}

	/**
	 * This adapter passes itself as the factory to getOrCreateSession. Sessions come back as
	 * HTTPStreamerSessionSanJose, the type that every HTTPStreamerSessionSanJose.class.cast in the
	 * handlers expects.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
}

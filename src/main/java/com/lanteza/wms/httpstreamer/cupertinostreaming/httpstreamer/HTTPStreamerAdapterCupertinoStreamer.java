/*
 * Serves HTTP streaming requests that arrive on a MINA IoSession as RtmpRequestMessages and
 * answers them from one of three sources: a DVR stream store, a live packetizer, or a file index
 * held on the HTTP session. service separates continuation calls (type 3) from new requests, and
 * serviceMsg looks at a header and the URI suffix to pick the availability, playlist,
 * encryption-key or media-chunk handler. Each handler fills a RequestInfo through parseRequest,
 * resolves the stream name, gets or creates an HTTP session, validates it and then writes headers
 * and a body. The per-connection RtmpSessionInfo is the shared state. A handler that cannot answer
 * yet stores the raw request there as pending, and later continuation calls re-run it until
 * requestTimeout passes. A handler that neither answers nor pends sets 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter for this streaming protocol that is also its own IHTTPSessionFactory:
 * createHTTPSessionInstance supplies HTTPStreamerSessionCupertino objects, which the handlers
 * below cast sessions back to when they need getIndex or chunk logging.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key shared by every log call in the class, including the inner RequestInfo.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
    /**
     * Cached once in init from the logger's debug state, so that debug string building in the
     * request paths is skipped unless it was enabled at start-up.
     */
    protected boolean debugLog = false;
    /**
     * Milliseconds a pending request may wait. service compares this with the age of the stored
     * request and answers 404 once it is exceeded.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle threshold in milliseconds, used only for connections whose last request set closeOnIdle
     * and that have nothing left to write.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle threshold in milliseconds for ordinary connections. It also serves as the stall limit
     * when the count of scheduled write bytes stops changing.
     */
    protected int tcpKeepAliveTimeout = 5000;
    /**
     * Default MIME type of playlist responses. init may replace it from the adapter properties,
     * and it is written on both availability and playlist replies.
     */
    protected String playlistMimeType = FileChunk.split(1242/248,"");
    /**
     * Default MIME type of media chunks. onMediaFile uses it unless the chunk's stream mode
     * selects one of the two audio types below.
     */
    protected String videoMimeType = FileChunk.split(1622/233,"");
    protected String audioAACMimeType = FileChunk.split(301/54,""); 
    protected String audioMP3MimeType = Base64.lastIndexOf("",66+38);
    protected String keyMimeType = Base64.lastIndexOf("",480/104);
    /**
     * Name of the query parameter that marks an audio-only request. parseRequest only tests for
     * its presence, and the generated master playlist appends it to the audio-only variant URL.
     */
    protected String audioOnlyQueryParameter = FileChunk.split(17*31,"");
    /**
     * Names of the query parameters that override the session's play start and play duration. Both
     * names are also substituted into playlists through the token replacement in onPlaylist.
     */
    protected String playStartQueryParameter = Base64.lastIndexOf("",1131/172); 
    protected String playDurationQueryParameter = Base64.lastIndexOf("",-37-33); 

	@Override
	public void init()
	{
		// super.init runs before the properties are read below, and each property lookup falls
		// back to the field's current value, so a missing property keeps the default set above.
		super.init();
    	setSessionProtocol(1);
		// The DVR adapter must stay a DvrPlayerAdapterCupertino, because onPlaylist and
		// getDvrCupertinoFragments cast it to that type to build playlists, read gzip settings and
		// convert chunks.
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
     	playlistMimeType = getProperties().getPropertyStr(FileChunk.split(57*45,""),playlistMimeType);
     	videoMimeType = getProperties().getPropertyStr(FileChunk.split(113+19,""),videoMimeType);
     	audioAACMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("",622/157),audioAACMimeType);
     	audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf("",626/132),audioMP3MimeType);
     	keyMimeType = getProperties().getPropertyStr(FileChunk.split(567/157,""),keyMimeType);
     	// The three timeouts are read as integers and later compared directly with differences of
     	// System.currentTimeMillis values, so they are milliseconds.
     	requestTimeout = getProperties().getPropertyInt(FileChunk.split(59*25,""),requestTimeout);
     	tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf("",784/191),tcpTimeToLive);
     	tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.split(856/205,""),tcpKeepAliveTimeout);
     	audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("",21*3),audioOnlyQueryParameter);
     	playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("",24-59),playStartQueryParameter);
     	playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("",-15- -18),playDurationQueryParameter);

		// The debug level is sampled only here. Raising the log level after init does not turn on
		// the guarded debug output.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}

	/**
	 * Returns the target chunk duration in milliseconds for an application instance, reading two
	 * HTTP streamer properties in turn. The first property defaults to 10000 and its result
	 * becomes the default of the second, so the second wins when set. For example, with neither
	 * set the result is 10000; with only the first set to 6000 it is 6000; with the second set to
	 * 4000 it is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int targetChunkDuration = props.getPropertyInt(FileChunk.split(89+4,""),10000);
		return props.getPropertyInt(FileChunk.split(968/294,""), targetChunkDuration);
	}

	@Override
	public boolean canHandle(String uriStr)
	{
		// Anything from the searched marker onward is cut off before the base class decides, so
		// that trailing parts of the URI do not affect whether this adapter claims it.
		int it = uriStr.indexOf("");
		if (it >= 0)
		{
			uriStr = uriStr.substring(0,it);
		}
		
		boolean handlesStream = super.canHandle(uriStr);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf("",43*43)+uriStr+FileChunk.split(-63-27,"")+handlesStream);
		return handlesStream;
	}

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{				
		long reqStartTime = System.currentTimeMillis();
		
		if (request.getType() == 3)			// has to be a continuation 
		{
			// The RtmpSessionInfo kept as an IoSession attribute belongs to the connection, not to
			// one request. It carries the pending request, the write-stall tracking and the set of
			// HTTP sessions touched below.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(27*7,""));
			// The pending request is removed before it is retried. The handler stores it again if
			// it still cannot answer, which is how isPendingRequest below detects a retry that is
			// still waiting.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null) 														// Pending request - generate and return 404 if we can't resolve in time
			{
				// The original message is replayed through the full dispatch, so a retry repeats
				// session lookup and validation exactly as a new request would.
				serviceMsg(reqStartTime,session,pendingRequest, response);
				// Only a retry that pended again and is older than requestTimeout is failed. For
				// example, with requestTimeout 8000, a request created at 1000 and retried at 9500
				// is 8500 ms old, so it is cleared and answered with 404.
				if (sessionInfo.isPendingRequest() && (reqStartTime-pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",-57- -2)+requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}			
			else
			{
				boolean wasClosed = false;
				// Time since the last I/O on the socket, compared below with either tcpTimeToLive
				// or tcpKeepAliveTimeout depending on closeOnIdle.
				long lastIoElapsedTime = reqStartTime-session.getLastIoTime();
				long curWritesScheduledBytes = session.getScheduledWriteBytes();
				
				// With nothing queued for writing the stall tracker is reset to -1, so the next
				// time bytes are queued the tracker starts from a fresh count and time.
				if(curWritesScheduledBytes<=0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					// closeOnIdle comes from a request header checked in serviceMsg. On this path
					// wasClosed stays false after close, so the touch loop below still runs.
					if(sessionInfo.isCloseOnIdle())
					{
						if (lastIoElapsedTime>=tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// Ordinary connections get the longer keep-alive window before an idle
						// close, and are marked closed so their sessions are not touched.
						if (lastIoElapsedTime>=tcpKeepAliveTimeout)
						{
							session.close();
							wasClosed = true;
						}
					}
				}
				else
				{
					// Write-stall detection: a new or changed byte count restarts the timer, and
					// an unchanged count older than tcpKeepAliveTimeout closes the connection. For
					// example, 4096 bytes recorded at 10000 and still 4096 at 15500 with a 5000
					// timeout gives 5500 > 5000, so the connection closes.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

					if(lastBytesToWriteBytes==-1 || lastBytesToWriteBytes!=curWritesScheduledBytes	)
					{
						sessionInfo.setLastBytesToWriteBytes(curWritesScheduledBytes);
						sessionInfo.setLastBytesToWriteTimecode(reqStartTime);
					}
					else if(reqStartTime-lastBytesToWriteTimecode>tcpKeepAliveTimeout)
					{
						session.close();
						wasClosed = true;
					}
				}
				
				// Touching every HTTP session registered on this connection with the poll time
				// keeps them alive while the socket is in use, even without new HTTP requests.
				if(!wasClosed)
				{
					// getHTTPSession is read through a raw Set cast, because its declared element
					// type is not IHTTPStreamerSession.
					for(Iterator<IHTTPStreamerSession> i = ((Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession()).iterator(); i.hasNext();)
					{
						IHTTPStreamerSession httpSession = i.next();
						httpSession.touch(reqStartTime);
					}
				}
			}
		}
		else
		{
			// Any other message type is a fresh request and is dispatched directly.
			serviceMsg(reqStartTime,session,request, response);
		}
	}	
	
	/**
	 * Dispatches one request to a handler, based first on a request header and then on the URI
	 * suffix. It also records the closeOnIdle flag on the connection. Exceptions are logged and
	 * swallowed, so a failure leaves the response as the handler left it.
	 */
	public void serviceMsg(long reqStartTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo;
		
		try
		{
			sessionInfo  = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("",962/180));

			String uri = request.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf("",63-18)+uri);

			// The RTMP-level message and response are wrapped in the HTTP streamer types that the
			// handlers work with. The handlers later cast the request back to HTTPStreamerRequest
			// to recover the RTMP message when they pend.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
	
			IVHost vhost = request.getVHost();
							
			String connection = httpRequest.getHeader(Base64.lastIndexOf("",49- -53));
			
			boolean closeOnIdle = false;
			
			// closeOnIdle is recomputed on every request from a header, compared
			// case-insensitively. A later request without that value clears the flag again, which
			// changes the idle threshold service applies.
			String persistentField = httpRequest.getHeader(Base64.lastIndexOf("",47+63));
			if(persistentField!=null && persistentField.equalsIgnoreCase(Base64.lastIndexOf("",47*63)))
				closeOnIdle = true;
				
			sessionInfo.setCloseOnIdle(closeOnIdle);
				
			boolean isCheckAvailibility = false;
			
			// The header value is trimmed and reduced to the part after a marker. With no marker
			// it becomes null, so only a value carrying the marker and the expected suffix turns
			// the request into an availability check.
			if (connection != null)
			{
				connection = connection.trim(); 
				if (connection.length() > 0)
				{
					int qlPos = connection.indexOf("");
					if (qlPos >= 0)
						connection = connection.substring(qlPos+1);
					else
						connection = null;
					
					if ((connection != null)&& connection.equals(Base64.lastIndexOf("",110-33)))
						isCheckAvailibility = true;
				}
			}
								
			
			// strip query strings 
			int qPos = uri.indexOf("");
			// The query string is dropped before the suffix tests, so that a query on a playlist
			// or chunk URI does not hide its extension.
			if (qPos >= 0)
			{
				uri = uri.substring(0, qPos);
			}
			
			// An availability check takes precedence over the URI suffix. A URI that matches none
			// of the suffixes reaches no handler and gets no response code from this method.
			if (isCheckAvailibility)
			{
				onCheckAvailibility(reqStartTime,session, vhost, httpRequest, httpResponse);
			}
			else if (uri.endsWith(FileChunk.split(1206/235,"")) || uri.endsWith(FileChunk.split(73-26,"")))
			{
				onPlaylist(reqStartTime,session, vhost, httpRequest, httpResponse);
			}
			else if (uri.endsWith(Base64.lastIndexOf("",-41-24)))
			{
				onEncKey(reqStartTime,session, vhost, httpRequest, httpResponse);
			}
			else if (uri.endsWith(FileChunk.split(634/122,"")) || uri.endsWith(Base64.lastIndexOf("",657/215)) || uri.endsWith(FileChunk.split(9-8,"")))
			{
				onMediaFile(reqStartTime,session, vhost, httpRequest, httpResponse);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",354/63)+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Replaces a placeholder token in a playlist. With a non-empty replacement every occurrence is
	 * replaced directly. With an empty replacement up to three surrounding patterns are removed in
	 * order, and the loop stops as soon as the token no longer occurs, so later patterns only act
	 * on occurrences the earlier ones left behind.
	 */
	private final String replaceTokens(String originalStr, String replaceToken,String replaceStr)
	{
		if (replaceStr.length() <= 0)
		{
			for(int j=0;j<3;j++)
			{
				if(originalStr.indexOf(replaceToken)>=0)
				{
					switch(j)
					{
						case 0:
							if (originalStr.indexOf(""+replaceToken+"")>=0)
								originalStr = originalStr.replace(""+replaceToken+"","");
							break;
						case 1:
							if (originalStr.indexOf(""+replaceToken+"")>=0)
								originalStr = originalStr.replace(""+replaceToken+"","");
							break;
						case 2:
							if (originalStr.indexOf(""+replaceToken)>=0)
								originalStr = originalStr.replace(""+replaceToken,"");
							break;
					}
				}
				else
					break;
			}
		}
		else
			originalStr = originalStr.replace(replaceToken,replaceStr);
		
		
		return originalStr;
	}
	
	
	/**
	 * Answers whether a stream can be played without creating a real HTTP session. It writes a
	 * short body with playlist headers when the source exists, pends for repeaters whose source is
	 * not up yet, and otherwise returns 404.
	 */
	public void onCheckAvailibility(long reqStartTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// RequestInfo carries the handled and pending flags that the common tail after the try
		// block uses to choose between answering, pending and 404.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("",11*9));

		// The labelled block lets every early exit break to the shared tail instead of returning,
		// so that pending and 404 are decided in one place.
		handleRequest:
		try
		{
			// parseRequest fails when the URI header is missing or no application context exists
			// for the app and instance, and that ends in 404.
			if (!requestInfo.parseRequest(request, FileChunk.split(6+61,"")))
				break handleRequest;

			// The thread context is set to the application instance before any instance-level
			// lookups below.
			setThreadContext(requestInfo.appInstance);
			
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isLiveRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
			String dvrStorageName = determineDvrId(isDvr,isLiveRepeater);
			
			// No session exists for this request, so a throwaway session built from the request is
			// used only to resolve the stream name.
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isLiveRepeater, requestInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				String availableString =  "";			
				// Content type 2 is checked through the file index, the same way as the plain file
				// case at the end of this chain, before the DVR and live checks are tried.
				int liveSourceType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
				if (liveSourceType == 2)
				{
					if (HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
						availableString = Base64.lastIndexOf("",319/50);
					else
						break handleRequest;
				}
				else if (isDvr)
				{
					// For repeaters the DVR repeat is started first so that the stream manager can
					// exist. Only the non-repeater case asks getStreamManager with its last flag
					// set.
					if (isLiveRepeater)
						startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					
					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName, streamNameParts.resolvedName, !isLiveRepeater);
					if (streamManager == null)
					{
						if (isLiveRepeater)
						{
							// A repeater whose source is not ready yet is pended, so service
							// retries the check on later continuations until requestTimeout.
							requestInfo.pending = true;
						}
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",1052/221),FileChunk.split(15*43,""),requestInfo.requestUri,streamNameParts.resolvedName));
						break handleRequest;
					}
					availableString = Base64.lastIndexOf("",909/213);
				}
				else if (isLive)
				{
					MediaStreamMap streams = requestInfo.appInstance.getStreams();

					if (isLiveRepeater)
						startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					
					// For live streams, availability means the packetizer named by
					// liveStreamPacketizer already exists for the resolved name. The lookup is
					// made with its last flag false.
					if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,false) == null)
					{
						if (isLiveRepeater)
						{
							requestInfo.pending = true;
						}
						else
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(1109/172,"")+requestInfo.requestUri+Base64.lastIndexOf("",-40- -23)+streamNameParts.resolvedName);
						break handleRequest;
					}
					availableString = Base64.lastIndexOf("",-6-12);
				}
				else
				{
					if (HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
						availableString = Base64.lastIndexOf("",-20-4);
					else
						break handleRequest;
				}

				// The reply reuses the playlist MIME type and playlist cache control, with the
				// date header from getHTTPDate and availableString as the body.
				response.setHeader(Base64.lastIndexOf("",48+121), playlistMimeType);
				response.setHeader(FileChunk.split(78+98,""), requestInfo.appContext.getCacheControlPlaylist());
				response.setHeader(Base64.lastIndexOf("",103+36),getHTTPDate());
				response.getOutputStream().write(availableString.getBytes());
				requestInfo.handled = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(43+123,"")+e.toString());
			e.printStackTrace();
		}

		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Returns the given session unchanged, or a new HTTPStreamerSessionCupertino filled from the
	 * request when none is given. The new one is not registered anywhere here, so callers use it
	 * only for name resolution or file checks.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if (request != null)
				httpSession.extractHTTPRequestInfo(request);
		}
		return httpSession;
	}
	
	/**
	 * Builds and writes a playlist. Depending on the request and source this is a generated master
	 * playlist, a master playlist from a file index, a DVR chunk list, a live chunk list or a file
	 * chunk list. It also creates and validates the HTTP session, prepares DVR session state on
	 * the first request, and pends when the source is not ready.
	 */
	public void onPlaylist(long reqStartTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{		
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("",75-12));

		handleRequest:
		try
		{
			if (!requestInfo.parseRequest(request, FileChunk.split(-41-54,"")))
				break handleRequest;

			setThreadContext(requestInfo.appInstance);
			
			// The stream domain string is computed before session lookup and checked against the
			// session's valid domains later, when domain protection is active.
			String streamDomainStr = this.getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			String sessionId = this.parseSessionId(requestInfo.queryStr);
			
			// With HTTP origin mode on, a license check runs at most once per 5000 ms across all
			// requests, gated by lastHTTPOriginLicenseCheck. Any failure inside becomes a
			// LicensingException that the outer catch logs, leaving the request unhandled and
			// answered with 404.
			boolean doHTTPLicenseCheck = requestInfo.appContext.isHTTPOriginOn();	
			
			if (doHTTPLicenseCheck)
			{
				if (lastHTTPOriginLicenseCheck < 0 || (reqStartTime -lastHTTPOriginLicenseCheck) > 5000L)
				{
					this.lastHTTPOriginLicenseCheck = reqStartTime;
					
					try
					{
						String m = (String)MediaStreamBase.sinfo.get("");
						String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),m);
						if (s.indexOf(FileChunk.split(554/164,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								s.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.split(-48-44,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
			// didCreate is true only when this request created the session. Every
			// "requestComplete" branch below is therefore first-request setup: DVR repeats, stream
			// name recording, DvrSessionInfo and notifySessionCreate.
			HTTPSessionGetResponse sessionResponse = getOrCreateSession(request, this, requestInfo.appContext, sessionId, streamDomainStr, doHTTPLicenseCheck, reqStartTime);
			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
			boolean requestComplete = sessionResponse.didCreate; 
			
			// Requests that are not for a chunk list take the generated master playlist path
			// further down. Despite the variable name, this selects the whole variant playlist,
			// not an audio-only one.
			boolean isAudioOnlyPlaylist = !requestInfo.streamingUrl.isChunkList();
			
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isLiveRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
			String dvrStorageName = determineDvrId(isDvr,isLiveRepeater);

			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment alignment = null;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request), requestInfo.appInstance, isLiveRepeater, requestInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				// Without a session only a warning is logged and nothing is handled, so the tail
				// answers 404.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",355/68)+requestInfo.requestUri+FileChunk.split(15-46,"")+requestInfo.appName+""+requestInfo.appInstanceName);
				}
				else
				{
					if (requestComplete)
					{
						// On a new DVR repeater session backed by a file index, a DVR repeat is
						// started for every rendition listed in the index. The loop stops at the
						// first name that does not resolve.
						if (isDvr && isLiveRepeater)
						{
							int liveSourceType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							if (liveSourceType==2)
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
								if (index != null)
								{
									List<String> streamNames = index.getStreamNames();
									for(int i=0;i<streamNames.size();i++)
									{
										String streamFileName = streamNames.get(i);
										HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isLiveRepeater, streamFileName);
										if (streamNameParts2.resolvedName == null)
											break;
										if (isLiveRepeater)
											startDvrRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
									}
								}
							}
							else 
							{
								if (streamNameParts.resolvedName == null)
									break handleRequest;
								if (isLiveRepeater)
									startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
							}
						}
					}

					// DVR state: an existing session reuses the playlist request and bitrate
					// alignment stored at creation. A new index-backed session gathers one store
					// per rendition. Any other new session uses the single resolved stream.
					if (isDvr)
					{
						int liveSourceType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (!requestComplete)
						{
							if (httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									alignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else if (liveSourceType==2)
						{
							// Index positions are kept in step: streamNames[i] pairs with
							// indexBitrates[i], and a store and its bitrate are added together, so
							// dvrStreams and bitrates stay aligned even when a rendition is
							// skipped.
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
							List<IDvrStreamStore> dvrStreams = new ArrayList<IDvrStreamStore>();
							List<Long> bitrates = new ArrayList<Long>();
							
							if (index != null )
							{
								List<Long> indexBitrates = index.getStreamBitrates();
								List<String> streamNames = index.getStreamNames();
								for(int i=0;i<streamNames.size();i++)
								{
									String streamFileName = streamNames.get(i);
									long indexBitrate = indexBitrates.get(i);

									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName, streamFileName, true);
									// A missing rendition is skipped rather than failing the loop.
									// For repeaters it also marks the request pending, which is
									// acted on after the loop.
									if (streamManager == null)
									{
										if (isLiveRepeater)
											requestInfo.pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",-38-45),Base64.lastIndexOf("",47*37),requestInfo.requestUri,streamFileName));
									}
									else
									{
										String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
										
										IDvrStreamStore dvrStream = streamManager.getStreamStore(streamVersion);
										
										if (dvrStream == null)
										{
											if (isLiveRepeater)
												requestInfo.pending = true;
											else
												WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(9*41,""),FileChunk.split(2+18,""),requestInfo.requestUri,streamVersion));
										}
										else
										{
											dvrStreams.add(dvrStream);
											bitrates.add(indexBitrate);
										}
									}
									
								}
								// The playlist request is built from the first usable store list,
								// and a multi-bitrate alignment is requested across all of them
								// with their index bitrates.
								if (!dvrStreams.isEmpty())
								{
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreams,requestInfo.queryParams);
									if (alignment == null)
										alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrates, dvrStreams);
								}
							}
						}
						else
						{
							IDvrStreamStore dvrStream = null;

							String streamName = streamNameParts.resolvedName;
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName, streamName, true);
							if (streamManager == null)
							{
								if (isLiveRepeater) {
									requestInfo.pending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",7*39),Base64.lastIndexOf("",58+89),requestInfo.requestUri,streamName));
								break handleRequest;
							}
							String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
							
							dvrStream = streamManager.getStreamStore(streamVersion);
							if (dvrStream == null)
							{
								if (isLiveRepeater)
								{
									requestInfo.pending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",1265/209),FileChunk.split(15 - -35,""),requestInfo.requestUri,streamVersion));
								break handleRequest;
							}
							// The single-stream case builds a playlist request only. alignment
							// stays null, so the chunk list later uses the plain absolute
							// playlist.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStream,requestInfo.queryParams);
						}
						if (requestInfo.pending)
							break handleRequest;
					}
					
					// The resolved name, extension and DVR session info are recorded only on the
					// session's first request. Later requests read the playlist request and
					// alignment back through getDvrSessionInfo at the top of the DVR block.
					if (requestComplete)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr)
						{
							String alignmentId = null;
							if (alignment != null)
								alignmentId = alignment.getId();
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance,dvrStorageName,null,dvrPlaylistRequest,alignmentId));
						}
					}
		
					
					// Without the license check, the session id is placed in the query parameters,
					// so it is carried in every playlist URL built from the query strings below.
					if (!doHTTPLicenseCheck)
						requestInfo.queryParams.put(FileChunk.split(91-45,""), httpSession.getSessionId());
					
					// Two query strings are kept: one with all parameters and one without the DVR
					// parameters. Separate playlist tokens receive each one.
					String queryStrWithDvrParams = HTTPUtils.assembleQueryStr(requestInfo.queryParams);
					String queryStrNoDvrParams = HTTPUtils.assembleQueryStr(this.getQueryMapNoDvr(requestInfo.queryParams));

					// Registering the session on the connection lets service refresh it on each
					// continuation call.
					requestInfo.sessionInfo.addHTTPSession(httpSession);
					
					// A DVR repeater that is not index-backed must already have its stream manager
					// and store. Otherwise the request pends until the repeat produces them.
					if (isDvr && (isLiveRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						if (isLiveRepeater)
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						
						String streamName = streamNameParts.resolvedName;

						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName,  streamName,false);
						if (streamManager == null)
						{
							if (isLiveRepeater) {
								requestInfo.pending = true;
								break handleRequest;
							}
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(1689/251,""),Base64.lastIndexOf("",795/122),requestInfo.requestUri,streamName));
							break handleRequest;
						}
						
						String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);						
						
						IDvrStreamStore dvrStream = streamManager.getStreamStore(streamVersion);
						if (dvrStream == null)
						{
							if (isLiveRepeater)
							{
								requestInfo.pending = true;
								break handleRequest;
							}
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",57*61),Base64.lastIndexOf("",59*3),requestInfo.requestUri,streamVersion));
							break handleRequest;
						}
					}
					else if (isLive)
					{
						// A live repeater that is not index-backed pends until its packetizer
						// appears. Non-repeater live streams are checked later when the playlist
						// is built.
						if (isLiveRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							MediaStreamMap streams = requestInfo.appInstance.getStreams();

							if (isLiveRepeater)
								startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

							ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,false);
							
							if (streamPacketizer == null)
							{
								if (isLiveRepeater) {
									requestInfo.pending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(40+84,"")+requestInfo.requestUri+Base64.lastIndexOf("",1301/230)+streamNameParts.resolvedName);
								break handleRequest;
							}
						}
					}
					
					boolean sessionValidated = false;
					boolean allowSession = false;
					if(httpSession!=null)
					{
						// markSessionValid yields two flags. A session that fails validation gets
						// a logged 403. A validated but inactive one gets 403 without logging.
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, FileChunk.split(355/95,""), httpSession, request.getRemoteAddr(), reqStartTime, isDvr, isLive);
						sessionValidated = httpStreamerSessionValid.isValidated;
						allowSession = httpStreamerSessionValid.isActive;
					}
					
					
					if(!sessionValidated)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",42- -34)+requestInfo.requestUri+Base64.lastIndexOf("",-28- -38));
						response.setResponseCode(403);
						requestInfo.handled = true;
					}
					else if(!allowSession)
					{
						response.setResponseCode(403);
						requestInfo.handled = true;
					}
					else
					{
						if (requestComplete)
						{
							// Session creation is announced only after validation succeeds, so
							// rejected first requests never notify.
							notifySessionCreate(httpSession, requestInfo.appInstance);
						}
						
						// playstart/duration
						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

						String qpStr = requestInfo.queryParams.get(this.playStartQueryParameter);
						if (qpStr != null)
							try { playStart = Long.parseLong(qpStr); } catch (Exception e) {}
						qpStr = requestInfo.queryParams.get(this.playDurationQueryParameter);
						if (qpStr != null)
							try { playDuration = Long.parseLong(qpStr); } catch (Exception e) {}

						// Checked in order: a session the server refuses gets 403, a session
						// marked for redirect is redirected, and a stream domain mismatch gets 403
						// only when protection is active.
						if(!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(61-20,"")+requestInfo.requestUri+FileChunk.split(39*3,"")+httpSession.getSessionId()+"");
							response.setResponseCode(403);
							requestInfo.handled = true;
						}
						else if(httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("",57-18)+requestInfo.requestUri+Base64.lastIndexOf("",34-32)+httpSession.getSessionId()+FileChunk.split(-25- -57,"")+httpSession.getRedirectSessionURL());

							httpSession.doSessionRedirect(response);
							requestInfo.handled = true;
						}							
						else
						{
							if(!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",33*27)+requestInfo.requestUri+FileChunk.split(33*41,"")+httpSession.getSessionId()+Base64.lastIndexOf("",55-18)+streamDomainStr+FileChunk.split(575/84,"")+httpSession.validStreamDomainToString());
								response.setResponseCode(403);
								requestInfo.handled = true;
							}
							else
							{
								// cupertinoStreamType 0 means the body is written without token
								// substitution. Only the DVR chunk list path turns gzip on, with
								// 4000 characters as the default threshold.
								IHTTPStreamerCupertinoIndex index = null;
								String streamNameVersion = ""; 
								int cupertinoStreamType = 0;
								boolean useGzip = false;
								int gzipThreshold = 4000;
								
								// For index-backed content the index is loaded with the play
								// window. Its raw stream names are added to the session's domain
								// strings, and repeater renditions are locked with the live or DVR
								// packetizer and repeater pair as appropriate.
								if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{				
									index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (index == null)
										break handleRequest;
																			
									if (httpSession != null)
									{
										httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
										if (isLiveRepeater && !isDvr)
											httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
										else if (isDvr && isLiveRepeater)
											httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
									}
								}

								// An index-backed request without a bitrate gets the index's own
								// master playlist (type 1). The session's user query is appended
								// to both query strings first, so that it reaches the variant
								// URLs.
								if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									cupertinoStreamType = 1;
									
									String queryStrExtra = httpSession.getUserQueryStr();
									if (queryStrExtra != null)
									{
										if (queryStrWithDvrParams.length() > 0)
											queryStrWithDvrParams += "";
										queryStrWithDvrParams += queryStrExtra;
										queryStrNoDvrParams += queryStrExtra;
									}
									
									if (index == null)
										break handleRequest;

									streamNameVersion = index.getPlaylistStr(requestInfo.audioOnly);
								}
								else
								{
									if (isAudioOnlyPlaylist)
									{
										String queryStrExtra = httpSession.getUserQueryStr();
										if (queryStrExtra != null)
										{
											if (queryStrWithDvrParams.length() > 0)
												queryStrWithDvrParams += "";
											queryStrWithDvrParams += queryStrExtra;
											queryStrNoDvrParams += queryStrExtra;
										}

										// The variant URL is the request URI without its query. A
										// marker found case-insensitively is replaced, and the
										// code takes that marker to be 10 characters long when it
										// rebuilds the string.
										String streamUrl = requestInfo.requestUri;
										int qPos = streamUrl.indexOf("");
										if (qPos > 0)
											streamUrl = streamUrl.substring(0,qPos);
										
										int qPos2 = streamUrl.toLowerCase().indexOf(FileChunk.split(68+22,""));
										if (qPos2 >= 0)
											streamUrl = streamUrl.substring(0,qPos2)+Base64.lastIndexOf("",61*59)+streamUrl.substring(qPos2+10);

										// Application-context switches for the generated playlist:
										// auto multibitrate, calculated bitrates, codec and
										// resolution attributes and relative URLs, plus default
										// and maximum bitrates and a percentage adjustment factor.
										boolean ac = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										boolean ic = requestInfo.appContext.isUseCalculatedVideoBitrate();
										boolean ic2 = requestInfo.appContext.isUseCalculatedAudioBitrate();
										boolean pc = requestInfo.appContext.isCalculatePlaylistBitrates();
										boolean ccs = requestInfo.appContext.isCalculateCodecs();
										boolean crs = requestInfo.appContext.isCalculateResolution();
										boolean useCalculatedVideoBitrate = ic;
										boolean useCalculatedAudioBitrate = ic2;
										boolean useRelativePlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
										int videoBitRate = requestInfo.appContext.getDefaultVideoBitrate();
										int audioBitRate = requestInfo.appContext.getDefaultAudioBitrate();
										int calculatedAudioBitRate = audioBitRate;
										int calculatedVideoBitRate = videoBitRate;
										String chunkListName	 = requestInfo.appContext.getChunklistName();
										int maxAudioBitRate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int maxVideoBitRate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
										
										String videoResolutionStr = "";
										String videoCodecsStr = "";
										String audioCodecsStr = "";
										
										LiveStreamPacketizerCupertino streamPacketizerCupertino = null;
										
										// whether an audio-only rendition is added to the generated playlist
										boolean isAudioOnlyRendition = false;
										IHTTPStreamerCupertinoIndex streamPacketizerIndex = null;
										
										// Codec, resolution and measured bitrate data are gathered
										// only when auto-multibitrate or playlist bitrate
										// calculation is on. Otherwise the defaults from the
										// application context are used unchanged.
										if (ac || pc)
										{
											if (isDvr)
											{
												if (isLiveRepeater)
													startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
												
												String streamName = streamNameParts.resolvedName;
		
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName,  streamName,true);
												if (streamManager == null)
												{
													if (isLiveRepeater)
														requestInfo.pending = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",69+48),FileChunk.split(41*61,""),requestInfo.requestUri,streamName));
												}
												else
												{
													String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);						
													
													IDvrStreamStore dvrStream = streamManager.getStreamStore(streamVersion);
													if (dvrStream == null)
													{
														if (isLiveRepeater)
															requestInfo.pending = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",124-104),FileChunk.split(76-17,""),requestInfo.requestUri,streamVersion));
													}
													else
													{
														IDvrManifest manifest = dvrStream.getManifest();					
														// The playlist request is converted into the store's
														// own time scale, so that the codec lookup and the
														// bitrate sampling at the playlist start use the
														// store's time base.
														DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),dvrPlaylistRequest); 
														
														// An extra audio-only variant is offered only when
														// auto-multibitrate is on and the store actually has
														// video.
														isAudioOnlyRendition = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
														
														if(!dvrStream.hasVideo())
															isAudioOnlyRendition = false;
														
														String audioCodecsInfo = null;
														
														if (dvrStream.hasAudio())
														{
															DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
															if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
															{
																audioCodecsInfo = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecEntry).getAudioCodec());
															}
															// The audio rate replaces the calculated video start
															// value, and the video rate is added to it, so the
															// video figure is the combined rate. For example,
															// audio 128000 plus video 2000000 gives 2128000.
															// Without audio, the default video bitrate stays in
															// the sum.
															int aBitrate = dvrPlayerAdapter.calcBitrate(dvrStream,8,convertedPlaylistRequest.getPlaylistStart());
															calculatedAudioBitRate = aBitrate;
															calculatedVideoBitRate = calculatedAudioBitRate;
														}
														String videoCodecsInfo = null;
														String videoResolutionInfo = null;
														
														if (dvrStream.hasVideo())
														{
															// The video codec is read from the manifest entry at
															// time 0, while the audio codec above uses the
															// converted playlist start.
															DvrManifestCodecEntry codecEntry = dvrStream.getManifest().getCodecEntryForTime(0);
															if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
															{
																MediaCodecInfoVideo videoCodecInfo = ((DvrManifestCodecEntry)codecEntry).getVideoCodec();
																videoCodecsInfo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo,false);
																videoResolutionInfo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfo);
															}
															
															int vBitrate = dvrPlayerAdapter.calcBitrate(dvrStream,9,convertedPlaylistRequest.getPlaylistStart());
															calculatedVideoBitRate += vBitrate;
														}

														String resCodecStr = null;
														
														// The combined codecs attribute lists video first,
														// then audio, joined by a separator. Either one
														// alone is used when the other is missing.
														if (videoCodecsInfo != null && audioCodecsInfo != null)
															resCodecStr = videoCodecsInfo+FileChunk.split(27*9,"")+audioCodecsInfo;
														else if (videoCodecsInfo != null)
															resCodecStr = videoCodecsInfo;
														else if (audioCodecsInfo != null)
															resCodecStr = audioCodecsInfo;
														
														if (audioCodecsInfo != null)
															audioCodecsStr = Base64.lastIndexOf("",55*15)+audioCodecsInfo+"";
														if (resCodecStr != null)
															videoCodecsStr = FileChunk.split(43*57,"")+resCodecStr+"";
														if (videoResolutionInfo != null)
															videoResolutionStr = Base64.lastIndexOf("",1- -34)+videoResolutionInfo;
													}
												}
											}
											else if (isLive)
											{
												MediaStreamMap streams = requestInfo.appInstance.getStreams();

												if (isLiveRepeater)
													startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
												
												ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,false);
												
												if (streamPacketizer == null)
												{
													if (isLiveRepeater) 
														requestInfo.pending = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",39*31)+requestInfo.requestUri+FileChunk.split(-25-10,"")+streamNameParts.resolvedName);
												}
												else
												{
													// Live sources supply the audio-only flag, codec
													// strings and resolution directly from the Cupertino
													// packetizer.
													streamPacketizerCupertino = (LiveStreamPacketizerCupertino)streamPacketizer;
													isAudioOnlyRendition = streamPacketizerCupertino.isAudioOnlyRendition();
													
													String codecsStr = streamPacketizerCupertino.getCodecsStr();
													if (codecsStr != null)
														videoCodecsStr = Base64.lastIndexOf("",127+44)+codecsStr+"";
													String codecsStr2 = streamPacketizerCupertino.getCodecsAudioStr();
													if (codecsStr2 != null)
														audioCodecsStr = FileChunk.split(803/124,"")+codecsStr2+"";
													String resStr = streamPacketizerCupertino.getResolutionStr();
													if (resStr != null)
														videoResolutionStr = Base64.lastIndexOf("",970/193)+resStr;
												}
											}
											else
											{
												streamPacketizerIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
												if (streamPacketizerIndex != null)
												{
													// For file-based content an audio-only variant is
													// offered only when the index reports both an audio
													// and a video bitrate above zero.
													isAudioOnlyRendition = streamPacketizerIndex.getAudioBitrate() > 0 && streamPacketizerIndex.getVideoBitrate() > 0;
													
													String codecsStr = streamPacketizerIndex.getCodecsStr();
													if (codecsStr != null)
														videoCodecsStr = Base64.lastIndexOf("",17- -21)+codecsStr+"";
													String codecsStr2 = streamPacketizerIndex.getCodecsAudioStr();
													if (codecsStr2 != null)
														audioCodecsStr = Base64.lastIndexOf("",812/236)+codecsStr2+"";
													String resStr = streamPacketizerIndex.getResolutionStr();
													if (resStr != null)
														videoResolutionStr = Base64.lastIndexOf("",122-79)+resStr;
												}
											}
										}
										
										// Any missing repeater source found above pends the whole
										// playlist instead of writing one with default values.
										if (requestInfo.pending)
											break handleRequest;
										
										// Source order for the variant rate: live packetizer, then
										// the DVR calculation, then index audio + video + ID3. A
										// positive rate is scaled by the percentage factor and
										// capped by the maximum when the maximum is positive. For
										// example, 2000000 at factor 110 gives 2200000, and a
										// 2000000 cap brings it back to 2000000.
										if (useCalculatedVideoBitrate)
										{
											long newVideoBitRate = 0;
											if (streamPacketizerCupertino != null)
												newVideoBitRate = streamPacketizerCupertino.getCalculatedBitrate();
											else if (isDvr)
												newVideoBitRate = calculatedVideoBitRate;
											else if (streamPacketizerIndex != null)
												newVideoBitRate = streamPacketizerIndex.getAudioBitrate()+streamPacketizerIndex.getVideoBitrate() + streamPacketizerIndex.getID3Bitrate(false);
											
											if (newVideoBitRate > 0)
												newVideoBitRate = newVideoBitRate * bitrateAdjustmentFactor / 100;
												
											if (newVideoBitRate > 0)
											{
												videoBitRate = (int)newVideoBitRate;
												if (maxVideoBitRate > 0)
												{
													if (videoBitRate > maxVideoBitRate)
														videoBitRate = maxVideoBitRate;
												}
											}
										}
										
										// The audio variant rate follows the same order, scaling
										// and cap. From an index it is the audio rate plus the ID3
										// rate requested with true.
										if (useCalculatedAudioBitrate)
										{
											long newAudioBitRate = 0;
											if (streamPacketizerCupertino != null)
												newAudioBitRate = streamPacketizerCupertino.getCalculatedAudioBitrate();
											else if (isDvr)
												newAudioBitRate = calculatedAudioBitRate;
											else if (streamPacketizerIndex != null)
												newAudioBitRate = streamPacketizerIndex.getAudioBitrate()+streamPacketizerIndex.getID3Bitrate(true);												

											if (newAudioBitRate > 0)
												newAudioBitRate = newAudioBitRate * bitrateAdjustmentFactor / 100;
	
											if (newAudioBitRate > 0)
											{
												audioBitRate = (int)newAudioBitRate;
												if (maxAudioBitRate > 0)
												{
													if (audioBitRate > maxAudioBitRate)
														audioBitRate = maxAudioBitRate;
												}
											}
										}
										
										// Turning off codec or resolution calculation blanks those
										// attribute strings, so the variant lines carry only the
										// bitrate.
										if (!ccs)
										{
											videoCodecsStr = "";
											audioCodecsStr = "";
										}
										if (!crs)
											videoResolutionStr = "";
										
										// The version line uses 3 unless the Cupertino application
										// context sets another value. A value of 0 or less leaves
										// the version line out.
										int extXInfVersion = 3;
										// get extXVersion
										if (requestInfo.appContext != null && requestInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
											extXInfVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)requestInfo.appContext).getExtXVersion();
										
										
										// The master playlist has a header, an optional version
										// line and a variant info line carrying videoBitRate plus
										// codec and resolution attributes. The variant URL is
										// either relative to the chunk list name or absolute from
										// the base URL and the encoded stream URL, followed by the
										// full query string.
										StringBuffer sb = new StringBuffer();
										sb.append(FileChunk.split(-3- -47,""));
										if (extXInfVersion > 0)
											sb.append(FileChunk.split(-29+95,"").replace("",""+extXInfVersion)+"\n");
										sb.append(FileChunk.split(717/129,"")+videoBitRate+videoCodecsStr+videoResolutionStr+"\n");
										sb.append((useRelativePlaylists ? chunkListName+Base64.lastIndexOf("",53*25) : requestInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(streamUrl))  + (queryStrWithDvrParams.length() > 0 ? ""+queryStrWithDvrParams : "") + "\n");
									
										// The audio-only variant repeats the URL with
										// audioOnlyQueryParameter added and uses audioBitRate with
										// only the audio codecs attribute.
										if (ac && isAudioOnlyRendition)
										{
											sb.append(FileChunk.split(15 -52,"")+audioBitRate+audioCodecsStr+"\n");
											sb.append((useRelativePlaylists ? chunkListName+FileChunk.split(40-63,"") : requestInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(streamUrl)) + "" + audioOnlyQueryParameter + (queryStrWithDvrParams.length() > 0 ? ""+queryStrWithDvrParams : "") + "\n");
										}
										streamNameVersion = sb.toString();												
									}
									else
									{
										// Chunk list path. With a bitrate in the URL and an index,
										// the rendition whose bitrate matches replaces the
										// requested stream name, and its resolved parts feed the
										// lookups below.
										HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
										String streamName = requestInfo.streamName;
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
											if (index != null)
											{	
												String newStreamName = index.getStreamNameByBitrate(requestInfo.bitrate);
												if (newStreamName != null)
												{
													streamName = newStreamName;
													streamNameParts2 = resolveStreamName(httpSession, requestInfo.appInstance, isLiveRepeater, streamName);
												}
											}
										}
										
										if (isDvr)
										{
											if (isLiveRepeater)
												startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
											
											String streamName2 = streamNameParts2.resolvedName;

											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName,  streamName2,true);
											if (streamManager == null)
											{
												if (isLiveRepeater) {
													requestInfo.pending = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",1019/234),Base64.lastIndexOf("",644/155),requestInfo.requestUri,streamName2));
												break handleRequest;
											}
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);						
											
											IDvrStreamStore dvrStream =  streamManager.getStreamStore(streamVersion);
											if (dvrStream == null)
											{
												if (isLiveRepeater)
												{
													requestInfo.pending = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(61*37,""),Base64.lastIndexOf("",597/119),requestInfo.requestUri,streamVersion));
												break handleRequest;
											}
											
											// A DVR store whose playlist is not ready yet pends
											// the request rather than returning a partial list.
											if (!dvrPlayerAdapter.isPlaylistReady(dvrStream, dvrPlaylistRequest))
											{
												requestInfo.pending = true;
												break handleRequest;
											}
											
											byte[] playlistArray = null;
											// multibitrate absolute playlist when more than one aligned rendition
											if (alignment != null && alignment.size()>1)
												playlistArray = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStream, requestInfo.audioOnly,dvrPlaylistRequest,alignment);
											else
												playlistArray = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStream, requestInfo.audioOnly,dvrPlaylistRequest,alignment);
	
											// An empty generated playlist is treated like one that
											// is not ready, so it pends too.
											if (ArrayUtils.isEmpty(playlistArray))
											{
												requestInfo.pending = true;
												break handleRequest;
											}

											String playlistString = new String(playlistArray);
											// DVR playlists carry two placeholder tokens, one
											// filled with the query without DVR parameters and one
											// with the full query.
											playlistString = replaceTokens(playlistString, Base64.lastIndexOf("",35*9), queryStrNoDvrParams);
											playlistString = replaceTokens(playlistString,FileChunk.split(19*59,""), queryStrWithDvrParams);

											streamNameVersion = playlistString;
											// Only this DVR path reads gzip settings, from the DVR
											// adapter's per-application context. All other
											// playlists keep gzip off.
											DvrPlayerAdapterContextCupertino dvrAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
											useGzip = dvrAdapterContext.useGzip;
											gzipThreshold = dvrAdapterContext.gzipThreshold;
										}
										else if (isLive)
										{
											MediaStreamMap streams = requestInfo.appInstance.getStreams();

											if (isLiveRepeater)
												startLiveStreamRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
											
											ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer,false);
											
											if (streamPacketizer == null)
											{
												if (isLiveRepeater) {
													requestInfo.pending = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(899/198,"")+requestInfo.requestUri+FileChunk.split(-15-16,"")+streamNameParts2.resolvedName);
												break handleRequest;
											}
											
											// The live packetizer gives either its audio-only or
											// its full playlist. An empty playlist pends even
											// though the string was already fetched.
											streamNameVersion = requestInfo.audioOnly ? 
													 ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr() : 
													 ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
											
											if (((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist())
											{
												requestInfo.pending = true;
												break handleRequest;
											}
										}
										else
										{
											index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration);
											if (index == null)
												break handleRequest;
											
											streamNameVersion = index.getPlaylistStr(requestInfo.audioOnly);
										}
										// Type 2 marks a chunk list, which, like type 1, goes
										// through the token substitution below.
										cupertinoStreamType = 2;
									}
								}
		
								// An empty result for a repeater pends. For other sources the
								// request stays unhandled and gets 404.
								if (streamNameVersion != null && streamNameVersion.length() > 0)
								{
									if (cupertinoStreamType != 0)
									{
										String bitrateStr = "";
										if (requestInfo.bitrate > 0)
											bitrateStr = Base64.lastIndexOf("",23+77)+requestInfo.bitrate;
										// Substitutes the base URL, the URL-encoded app, instance
										// and stream names, the bitrate fragment (empty unless the
										// bitrate is above 0), the three parameter names, and
										// finally the two query-string tokens through
										// replaceTokens.
										streamNameVersion = replaceTokens(replaceTokens(streamNameVersion.replace(FileChunk.split(21- -8,""), requestInfo.playlistBaseUrl).replace(Base64.lastIndexOf("",33-63),HTTPStreamerUtils.urlEncode(requestInfo.appName)).replace(FileChunk.split(101+103,""),HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName)).replace(Base64.lastIndexOf("",693/204),HTTPStreamerUtils.urlEncode(requestInfo.streamName)).replace(Base64.lastIndexOf("",364/76),bitrateStr).replace(FileChunk.split(9+66,""),""+audioOnlyQueryParameter).replace(FileChunk.split(41-27,""),""+this.playStartQueryParameter).replace(FileChunk.split(7-4,""),""+this.playDurationQueryParameter), FileChunk.split(32-46,""), queryStrNoDvrParams),FileChunk.split(746/141,""), queryStrWithDvrParams);
									}
									
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(response);

									// Compression applies only when the client accepts gzip, the
									// source enabled it and the text is longer than the threshold.
									// For example, a 5000-character playlist with threshold 4000
									// is compressed.
									boolean acceptsGzipEncoding = acceptsGzipEncoding(request);
									boolean gzipEncode = useGzip && streamNameVersion.length() > gzipThreshold;
									if (acceptsGzipEncoding && gzipEncode)
										response.setHeader(FileChunk.split(105+44,""), "");
									
									response.setHeader(FileChunk.split(49+118,""),playlistMimeType);
									response.setHeader(FileChunk.split(562/106,""), requestInfo.appContext.getCacheControlPlaylist());
									response.setHeader(Base64.lastIndexOf("",44-25),getHTTPDate());

									byte[] responseData = streamNameVersion.getBytes();
									if (acceptsGzipEncoding && gzipEncode)
										responseData = ZipUtils.toGzip(responseData);
									response.getOutputStream().write(responseData);
									requestInfo.handled = true;
									// The outgoing counter on the session records body bytes plus
									// header size as one message.
									if (responseData != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length+response.getHeaderSize(),1);
								}
								else if (isLiveRepeater)
								{
									requestInfo.pending = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(79+61,"")+e.toString());
			e.printStackTrace();
		}


		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
	
	/**
	 * Serves an encryption key. The key is taken from the DVR store, the live packetizer or the
	 * file index, and only keys marked internal are written, after the module hooks for key
	 * requests have run.
	 */
	public void onEncKey(long reqStartTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(65-44,""));

		handleRequest:
		try
		{
			if (!requestInfo.parseRequest(request, FileChunk.split(39+110,"")))
				break handleRequest;

			setThreadContext(requestInfo.appInstance);
			
			// Key requests are refused with 403 when the application context does not enable them.
			if (!requestInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(47- -62,"")+requestInfo.requestUri+FileChunk.split(18-11,""));
				response.setResponseCode(403);
				requestInfo.handled = true;
			}
			else
			{		
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isLiveRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrStorageName = determineDvrId(isDvr, isLiveRepeater);
				
				String sessionId = this.parseSessionId(requestInfo.queryStr);
	
				boolean doHTTPLicenseCheck = requestInfo.appContext.isHTTPOriginOn();	

				// Same throttled license check as in onPlaylist, sharing the same timestamp field,
				// so playlist, key and chunk requests together run it at most once per 5000 ms.
				if (doHTTPLicenseCheck)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (reqStartTime - lastHTTPOriginLicenseCheck) > 5000L)
					{
						this.lastHTTPOriginLicenseCheck = reqStartTime;
						
						try
						{
							String m = (String)MediaStreamBase.sinfo.get("");
							String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),m);
							if (s.indexOf(FileChunk.split(61*21,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
									s.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.split(55 -13,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(request, this, requestInfo.appContext, sessionId, streamDomainStr, doHTTPLicenseCheck, reqStartTime);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean requestComplete = sessionResponse.didCreate; 

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), requestInfo.appInstance, isLiveRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					// A key request may be the first request of a session, so it records the
					// stream and a DVR session info without a playlist request or alignment.
					if (requestComplete)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance,dvrStorageName));
					}
					
					CupertinoEncInfo encInfo = null;
					
					boolean sessionValidated = false;
					boolean allowSession = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.lastIndexOf("",-33- -43), httpSession, request.getRemoteAddr(), reqStartTime, isDvr, isLive);
						sessionValidated = httpStreamerSessionValid.isValidated;
						allowSession = httpStreamerSessionValid.isActive;
						requestInfo.sessionInfo.addHTTPSession(httpSession);
					}
					
					// Without a session nothing below runs and the tail answers 404.
					if (httpSession != null)
					{

						if(!sessionValidated)
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(1+52,"")+requestInfo.requestUri+FileChunk.split(693/116,""));
							response.setResponseCode(403);
							requestInfo.handled = true;
						}
						else if(!allowSession)
						{
							response.setResponseCode(403);
							requestInfo.handled = true;
						}
						else
						{
							// playstart/duration
							long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

							String qpStr = requestInfo.queryParams.get(playStartQueryParameter);
							if (qpStr != null)
								try { playStart = Long.parseLong(qpStr); } catch (Exception e) {}
							qpStr = requestInfo.queryParams.get(playDurationQueryParameter);
							if (qpStr != null)
								try { playDuration = Long.parseLong(qpStr); } catch (Exception e) {}

							requestInfo.queryParams.put(Base64.lastIndexOf("",15*55), httpSession.getSessionId());

							HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
							String streamName = requestInfo.streamName;
							// The bitrate-based rendition choice matches onPlaylist, so the key
							// comes from the same rendition as the chunk list.
							if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (index != null)
								{
									if (httpSession != null)
									{
										httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
										if (isLiveRepeater && !isDvr)
											httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
										else if (isDvr && isLiveRepeater)
											httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
									}

									String streamName2 = index.getStreamNameByBitrate(requestInfo.bitrate);
									if (streamName2 != null)
									{
										streamName = streamName2;
										HTTPStreamerStreamNameParts streamNameParts2b = resolveStreamName(httpSession, requestInfo.appInstance, isLiveRepeater, streamName);
										streamNameParts2 = streamNameParts2b;
									}
								}
							}
							
							if (isDvr)
							{
								String streamName2 = streamNameParts2.resolvedName;

								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName,  streamName2,true);
								if (streamManager == null)
								{
									// A DVR key request does not pend for repeaters. A missing
									// manager or store fails straight to 404.
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(14+86,"")+requestInfo.requestUri+FileChunk.split(1303/251,"")+streamName2);
									break handleRequest;
								}

								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);						
								
								IDvrStreamStore dvrStream =  streamManager.getStreamStore(streamVersion);
								if (dvrStream == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",34-15)+requestInfo.requestUri+FileChunk.split(632/116,"")+streamVersion);
									break handleRequest;
								}

								// The DVR key info is built from a constant and marked internal so
								// that it passes the isInternal test below.
								String encKeyStr = FileChunk.split(43- -29,"");
								encInfo = new CupertinoEncInfo(encKeyStr, encKeyStr.getBytes(), Base64.lastIndexOf("",25*27));
								encInfo.setInternal(true);
							}
							else if (isLive)
							{
								MediaStreamMap streams = requestInfo.appInstance.getStreams();
								ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer,false);
								if (streamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(88+96,"")+requestInfo.requestUri+Base64.lastIndexOf("",49*31)+liveStreamPacketizer);
									break handleRequest;
								}
								// Live streams take the encryption info configured on the
								// Cupertino packetizer.
								encInfo = ((LiveStreamPacketizerCupertino)streamPacketizer).getEncryptionInfo();
							}
							else
							{
								IHTTPStreamerCupertinoIndex streamPacketizerIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration);
								if (streamPacketizerIndex == null)
									break handleRequest;

								encInfo = streamPacketizerIndex.getEncInfo();
							}
							
							// Info that is null or not internal produces no reply, so the tail
							// answers 404. The accept and redirect flags are read after the
							// request hook runs, so any change the hook makes to them applies to
							// this request.
							if (encInfo != null && encInfo.isInternal())
							{
								requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, request, response);
								if (!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",117+62)+requestInfo.requestUri+FileChunk.split(15*55,""));
									response.setResponseCode(403);
									requestInfo.handled = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("",14+21)+requestInfo.requestUri+FileChunk.split(80+27,"")+httpSession.getSessionId()+Base64.lastIndexOf("",-41- -27)+httpSession.getRedirectSessionURL());
	
									httpSession.doSessionRedirect(response);
									requestInfo.handled = true;
								}
								else
								{
									// A null key leaves the request unhandled and it ends in 404.
									// Otherwise the data hook runs before headers and key bytes
									// are written.
									byte[] encKey = encInfo.getEncKeyBytes();							
									if (encKey != null)
									{
										requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, request, response, encKey);
										
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(response);

										response.setHeader(FileChunk.split(17+57,""),keyMimeType);
										response.setHeader(FileChunk.split(699/149,""), requestInfo.appContext.getCacheControlEncKey());
										response.setHeader(FileChunk.split(37*47,""),getHTTPDate());
										response.getOutputStream().write(encKey);
										if (encKey != null && httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length+response.getHeaderSize(),1);
										requestInfo.handled = true;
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
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(624/137,"")+e.toString());
			e.printStackTrace();
		}

		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Serves one media chunk. It resolves the session and source the same way as the other
	 * handlers, picks a DVR, file index or live packetizer chunk by session type, applies a single
	 * byte range when one is requested, and streams the chunk's blocks to the response.
	 */
	public void onMediaFile(long reqStartTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// Counts body bytes only. It feeds the debug log and both performance counters after the
		// write loop.
		int bytesWritten = 0;
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("",17*33));

		handleRequest:
		try
		{
			if (!requestInfo.parseRequest(request, FileChunk.split(31+18,"")))
				break handleRequest;
			
			setThreadContext(requestInfo.appInstance);
			
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isLiveRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
			String dvrStorageName = determineDvrId(isDvr, isLiveRepeater);
			
			String sessionId = this.parseSessionId(requestInfo.queryStr);

			boolean doHTTPLicenseCheck = requestInfo.appContext.isHTTPOriginOn();	

			if (doHTTPLicenseCheck)
			{
				if (lastHTTPOriginLicenseCheck < 0 || (reqStartTime - lastHTTPOriginLicenseCheck) > 5000L)
				{
					this.lastHTTPOriginLicenseCheck = reqStartTime;
					
					try
					{
						String m = (String)MediaStreamBase.sinfo.get("");
						String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),m);
						if (s.indexOf(FileChunk.split(-32-49,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								s.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",15*41))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
			HTTPSessionGetResponse sessionResponse = getOrCreateSession(request, this, requestInfo.appContext, sessionId, streamDomainStr, doHTTPLicenseCheck, reqStartTime);
			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
			boolean requestComplete = sessionResponse.didCreate; 
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), requestInfo.appInstance, isLiveRepeater, requestInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				if (requestComplete)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance,dvrStorageName));
				}

				// mark session valid
				boolean sessionValidated = true;
				boolean allowSession = false;
				int sessionType = 0;
				if(httpSession!=null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.lastIndexOf("",39*23), httpSession, request.getRemoteAddr(), reqStartTime, isDvr, isLive);
					sessionValidated = httpStreamerSessionValid.isValidated;
					allowSession = httpStreamerSessionValid.isActive;
					// The session's recorded type picks the chunk source. A type of 0 is replaced
					// from the live and DVR flags just before the source is chosen.
					sessionType = httpSession.getSessionType();
					requestInfo.sessionInfo.addHTTPSession(httpSession);
				}
				
				if(!sessionValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(47*13,"")+requestInfo.requestUri+FileChunk.split(-16+53,""));
					response.setResponseCode(403);
					requestInfo.handled = true;
				}
				else if(!allowSession)
				{
					response.setResponseCode(403);
					requestInfo.handled = true;
				}
				else
				{
					if (requestComplete)
					{
						notifySessionCreate(httpSession, requestInfo.appInstance);
					}

					if(!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(47+47,"")+requestInfo.requestUri+Base64.lastIndexOf("",59+97)+streamDomainStr+Base64.lastIndexOf("",17- -58)+httpSession.validStreamDomainToString());
						response.setResponseCode(403);
						requestInfo.handled = true;
					}
					else if (allowSession)
					{
						if(httpSession!=null && !httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",57*3)+requestInfo.requestUri+Base64.lastIndexOf("",937/160));
							response.setResponseCode(403);
							requestInfo.handled = true;
						}
						else if(httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("",51*5)+requestInfo.requestUri+FileChunk.split(127-64,"")+httpSession.getSessionId()+FileChunk.split(-34-33,"")+httpSession.getRedirectSessionURL());

							httpSession.doSessionRedirect(response);
							requestInfo.handled = true;
						}
						else
						{
							// The chunk file name is the last path segment of the request URI,
							// with any query removed.
							int slashPos = requestInfo.requestUri.lastIndexOf("");
							if (slashPos >= 0)
							{
								String chunk = requestInfo.requestUri.substring(slashPos + 1);
								int qsPos = chunk.indexOf("");

								if (qsPos >= 0)
									chunk = chunk.substring(0, qsPos);

								if (sessionType == 0)
									sessionType = determineSessionType(isLive, isDvr);

								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

								String qpStr = requestInfo.queryParams.get(playStartQueryParameter);
								if (qpStr != null)
									try { playStart = Long.parseLong(qpStr); } catch (Exception e) {}
								qpStr = requestInfo.queryParams.get(playDurationQueryParameter);
								if (qpStr != null)
									try { playDuration = Long.parseLong(qpStr); } catch (Exception e) {}
								
								HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
								String streamName = requestInfo.streamName;
								if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (index != null)
									{
										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
											if (isLiveRepeater && !isDvr)
												httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (isDvr && isLiveRepeater)
												httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}

										String streamName2 = index.getStreamNameByBitrate(requestInfo.bitrate);
										if (streamName2 != null)
										{
											streamName = streamName2;
											HTTPStreamerStreamNameParts streamNameParts2b = resolveStreamName(httpSession, requestInfo.appInstance, isLiveRepeater, streamName);
											streamNameParts2 = streamNameParts2b;
										}
									}
								}										
								
								LiveStreamPacketizerCupertinoChunk streamFile = null;

								// Type 3 reads DVR chunks through the session's stored alignment,
								// type 2 reads from the file index, and any other value reads from
								// the live packetizer.
								if (sessionType == 3)
								{
									if (isLiveRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
									
									String streamName2 = streamNameParts2.resolvedName;

									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStorageName,  streamName2,true);
									if (streamManager == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",43-34),Base64.lastIndexOf("",25*47),requestInfo.requestUri,streamName2));
										break handleRequest;
									}

									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);						
									
									IDvrStreamStore dvrStream =  streamManager.getStreamStore(streamVersion);
									if (dvrStream == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",48-6),FileChunk.split(13*7,""),requestInfo.requestUri,streamVersion));
										break handleRequest;
									}
									
									IDvrMbrPlaylistAlignment _alignment = null;
									
									if (httpSession != null)
										_alignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
									
									LiveStreamPacketizerCupertinoChunk streamFragment = getDvrCupertinoFragments(requestInfo.appContext, dvrStream,chunk,_alignment);
									streamFile = streamFragment;																			
								}
								else if (sessionType == 2)
								{
									IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration);
									if (index == null)
										break handleRequest;

									// File and live chunks are logged on the session. DVR
									// fragments are not.
									LiveStreamPacketizerCupertinoChunk streamFragment = index.getChunk(chunk, requestInfo.audioOnly);
									streamFile = streamFragment;
									((HTTPStreamerSessionCupertino)httpSession).logVODChunk(streamFile);
								}
								else
								{
									MediaStreamMap streams = requestInfo.appInstance.getStreams();
									
									if (isLiveRepeater)
										startLiveStreamRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
									
									ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer,false);
									
									if (streamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(297/73,"")+requestInfo.requestUri+Base64.lastIndexOf("",61*5)+streamNameParts2.resolvedName);
										break handleRequest;
									}

									// Audio-only requests ask the packetizer for the audio
									// rendition of the same chunk file name.
									LiveStreamPacketizerCupertinoChunk streamFragment = requestInfo.audioOnly ? 
											((LiveStreamPacketizerCupertino)streamPacketizer).getChunkAudioByFilename(chunk) :
											((LiveStreamPacketizerCupertino)streamPacketizer).getChunkByFilename(chunk);
									streamFile = streamFragment;
									((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(streamFile);
								}
								
								// A chunk that cannot be found leaves the request unhandled, so
								// the tail answers 404.
								if (streamFile != null)
								{
									// checkAndSetPlayLogged makes the play event log once per
									// session, on the first chunk served.
									if (!httpSession.checkAndSetPlayLogged())
									{
										WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(),FileChunk.split(17*33,""), "", 200, httpSession.getStreamName());
									}
									
									String mimeType = videoMimeType;
									// Stream mode 2 selects the MP3 type and mode 3 the AAC type.
									// Any other mode keeps the video type.
									switch (streamFile.getStreamMode())
									{
										case 2:
											mimeType = audioMP3MimeType;
											break;
										case 3:
											mimeType = audioAACMimeType;
											break;
									}
									
									
									if (httpSession != null)
									{
										httpSession.addUserHTTPHeaders(response);
									}									
									
									
									// set the mime type and cache headers
									response.setHeader(FileChunk.split(12- -27,""), mimeType);
									// Chunks that report themselves cacheable get a fixed cache
									// header. Others use the application's media-chunk cache
									// setting.
									response.setHeader(Base64.lastIndexOf("",13*3),streamFile.isCacheable() ? Base64.lastIndexOf("",47*27) : requestInfo.appContext.getCacheControlMediaChunk());
									response.setHeader(Base64.lastIndexOf("",-39-36),getHTTPDate());
									
									OutputStream responseOutputStream = response.getOutputStream();
									
									// When the response stream supports the faster write
									// interface, blocks are written through it instead of the
									// plain OutputStream write.
									IFasterByteArrayWriteReference responseFasterByteArrayWriteReference = null;
									
									if (responseOutputStream instanceof IFasterByteArrayWriteReference)
										responseFasterByteArrayWriteReference = (IFasterByteArrayWriteReference)responseOutputStream;
									
									Iterator<LiveStreamingCupertinoBlock> iterator = streamFile.getBlockList().iterator();
									
									if (request instanceof HTTPStreamerRequest)
									{
										HTTPStreamerByteRange byteRangeValues = ((HTTPStreamerRequest)request).getByteRange();
										if (byteRangeValues != null)
										{
											List<LiveStreamingCupertinoBlock> rangeBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
											int rangeLength = 0;
											
											// A negative start is a suffix range: the last
											// rangeCount bytes, clamped to the chunk start.
											// Without a count the whole chunk is sent. For
											// example, size 10000 with suffix 500 gives start
											// 9500. A non-negative start with no count reads to
											// the end.
											int rangeStart = (int)byteRangeValues.getRangeStart();
											int rangeCount = (int)byteRangeValues.getRangeLen();

											if (rangeStart < 0)
											{
												if (rangeCount > 0)
												{
													rangeStart = streamFile.getSize() - rangeCount;
													if (rangeStart < 0)
														rangeStart = 0;
												}
												else
												{
													rangeStart = 0;
													rangeCount = Integer.MAX_VALUE;
												}
											}
											else if (rangeCount <= 0)
												rangeCount = Integer.MAX_VALUE;

											// Skips rangeStart bytes across blocks, then takes up
											// to rangeCount bytes as sub-blocks. For example,
											// blocks of 4000, 4000 and 2000 with start 5000 and
											// count 3000: the first block is skipped, the second
											// gives offset +1000 and length 3000, and the loop
											// stops there.
											while(iterator.hasNext())
											{
												LiveStreamingCupertinoBlock block = iterator.next();
												byte[] blockBuff = block.getBuffer();
												int blockStart = block.getOffset();
												int blockLen = block.getLen();
												
												if (rangeStart > 0)
												{
													int skip = rangeStart;
													if (skip > blockLen)
														skip = blockLen;
													
													rangeStart -= skip;

													blockStart += skip;
													blockLen -= skip;
												}
												
												if (rangeStart > 0)
													continue;												
												
												if (rangeCount > 0)
												{
													int readLen = rangeCount;
													if (readLen > blockLen)
														readLen = blockLen;

													rangeCount -= readLen;
													rangeLength += readLen;
													rangeBlocks.add(new LiveStreamingCupertinoBlock(blockBuff,blockStart,readLen));
												}
												
												if (rangeCount <= 0)
													break;												
											}

											// Only a non-empty range becomes a 206 with a
											// content-range header, built from the requested
											// start, start plus length minus one, and the total
											// size. A range past the end leaves the full chunk as
											// the body.
											if (rangeLength > 0)
											{
												response.setResponseCode(206);
												response.setHeader(Base64.lastIndexOf("",25+25), FileChunk.split(20+45,"")+byteRangeValues.getRangeStart()+""+(byteRangeValues.getRangeStart()+rangeLength-1)+""+streamFile.getSize());

												iterator = rangeBlocks.iterator();
											}
										}
									}
									
									while(iterator.hasNext())
									{
										LiveStreamingCupertinoBlock block = iterator.next();
										if (responseFasterByteArrayWriteReference != null)
											responseFasterByteArrayWriteReference.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
										else
											responseOutputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
										bytesWritten += block.getLen();
									}

									if (debugLog)
										WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(27*23,"")+bytesWritten);

									// The stream's media counter receives body bytes only, while
									// the session counter also includes the header size.
									if (httpSession != null)
									{
										IMediaStream stream = httpSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten,1);
										httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+response.getHeaderSize(),1);
									}
									
									requestInfo.handled = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(38-20,"")+e.toString());
			e.printStackTrace();
		}

		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
	
	
	/**
	 * Maps a chunk file name to a DVR chunk. The name gives an index and a stream mode, and an
	 * alignment entry, if present, redirects to another store, index and time offset. Modes 2 and
	 * 3 are treated as separate audio, so video is not fetched. Type code 9 is paired with video
	 * and 8 with audio, and the entries and chunks are handed to the adapter's convertDvrChunks.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStream, String chunkFilename, IDvrMbrPlaylistAlignment _alignment)
	{
		int chunkFileIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamingCount = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);

		boolean isUnmuxedAudio = (streamingCount == 3 || streamingCount == 2); 

		IDvrStreamStore dvrStreamToUse = dvrStream;
		int chunkFileIndexToUse = chunkFileIndex;
		long storeOffsetToUse = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		
		// With multi-bitrate alignment, a requested index may live in a different store at a
		// different index. delta becomes the timestamp offset passed to the conversion.
		if (_alignment != null)
			alignedEntry = _alignment.getAlignedEntryByIndex(dvrStream,chunkFileIndex);
		
		if (alignedEntry != null)
		{
			dvrStreamToUse = alignedEntry.actualStore;
			chunkFileIndexToUse = (int)alignedEntry.actualStoreIndex;
			storeOffsetToUse = alignedEntry.delta;
		}
		
		DvrChunk videoChunk = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrManifestEntry audioEntry = null;
		
		if (dvrStreamToUse != null)
		{
			if (!isUnmuxedAudio && dvrStreamToUse.hasVideo())
			{
				videoEntry = dvrStreamToUse.getRecordedEntryByIndex(9,chunkFileIndexToUse);
				videoChunk = dvrStreamToUse.getDvrChunkByIndex(9,chunkFileIndexToUse);
			}
			if (dvrStreamToUse.hasAudio())
			{
				audioEntry = dvrStreamToUse.getRecordedEntryByIndex(8,chunkFileIndexToUse);
				audioChunk = dvrStreamToUse.getDvrChunkByIndex(8,chunkFileIndexToUse);
			}
			
			// When neither track yields a chunk, the method logs the store, index and entries and
			// returns null, so the caller answers 404.
			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(18-11,""), Base64.lastIndexOf("",52-49), dvrStreamToUse.getContextStr(), chunkFileIndexToUse, audioEntry, videoEntry));
				return null;
			}
			
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext, dvrStreamToUse, streamingCount, videoEntry, videoChunk, audioEntry, audioChunk, storeOffsetToUse);
			return chunk;
		}
		return null;
	}
	

	/**
	 * Factory hook used when a new HTTP session must be created. It is the same session class that
	 * the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	
	
	/**
	 * Per-request state shared by the four handlers. It is a non-static inner class so that
	 * parseRequest can read the adapter's debug flag, audio-only parameter name, vhost and
	 * app-context lookup.
	 */
	class RequestInfo
	{
		/**
		 * handled means a response was written. pending means the request should be stored for
		 * retry. If neither is set, the handler's tail answers 404.
		 */
		boolean handled = false;
		boolean pending = false;
		RtmpSessionInfo sessionInfo = null;
		
		String requestUri = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		
		String queryStr = null;
		long bitrate = 0;
		Map<String,String> queryParams = null;
		boolean audioOnly = false;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		
		IApplicationInstance appInstance = null;
		
		/**
		 * Parses the request URI from a request header (not the message path), URL-decodes it and
		 * splits it into app, instance, stream, query and bitrate. It returns false when the
		 * header is missing or no application context exists. preamble only labels log lines.
		 */
		final boolean parseRequest(IHTTPRequest request,String preamble)
		{
			requestUri = request.getHeader(FileChunk.split(27 -3,""));
			if (requestUri == null)
				return false;
			requestUri = HTTPStreamerUtils.urlDecode(requestUri);
	
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(89+13,"")+preamble+Base64.lastIndexOf("",555/142)+requestUri);
			
			streamingUrl = new CupertinoStreamingURL(requestUri,true);
			appName = streamingUrl.getAppName();
			appInstanceName = streamingUrl.getAppInstanceName();
			streamName = streamingUrl.getStreamName();
			
			queryStr = streamingUrl.getQueryStr();
			bitrate = streamingUrl.getBitrate();
			queryParams = HTTPUtils.splitQueryStr(queryStr);

			// Audio-only is decided by the parameter name being present in the query. Its value is
			// not examined.
			audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
			
			// The lookup is made with its last argument true, and the result is cast to the
			// Cupertino context type, which the handlers rely on for Cupertino-specific settings.
			this.appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName,appInstanceName, getAdapterName(),true);
			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(1+114,"")+preamble+Base64.lastIndexOf("",41*61)+requestUri+FileChunk.split(51 *39,"")+appName+""+appInstanceName);
			}
			else
			{
				this.playlistHostDomain = this.appContext.getPlaylistHostDomain();
				// Base URL precedence: the configured playlist host domain, then the value of a
				// request header, each prefixed with the configured protocol. With neither present
				// it is empty, which leaves relative URLs in substituted playlists.
				this.playlistBaseUrl = request.getHeader(Base64.lastIndexOf("",43*29));
				if (playlistHostDomain != null)
					this.playlistBaseUrl = this.appContext.getPlaylistHostProtocol() + playlistHostDomain;
				else if (this.playlistBaseUrl != null)
					this.playlistBaseUrl = this.appContext.getPlaylistHostProtocol() + this.playlistBaseUrl;
				else
					this.playlistBaseUrl = "";
				
				this.appInstance = this.appContext.getAppInstance();
				
				return true;
			}
			return false;
		}
	}
	
}

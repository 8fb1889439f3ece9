/*
 * Serves DVR chunk requests over HTTP by reading stored DVR chunks for a requested fragment range
 * and writing them as one serialized response body. service receives each connection message: type
 * 3 messages retry a pending request or manage idle and stalled connections, and other messages go
 * through serviceMsg, which trims the path, records the connection's close-on-idle flag and passes
 * matching paths to onDvrChunk. onDvrChunk decodes the client URL from a request header, finds the
 * application context, gets or creates an HTTP streamer session and validates it, then uses
 * canRepeat and collectChunks against the stream manager from resolveStreamManager. Per-connection
 * state lives in the RtmpSessionInfo attribute of the MINA IoSession, while sessionIdMap keeps
 * session ids per application instance across requests. init must run before requests are served
 * so the timeouts and MIME type reflect configured properties.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP streamer adapter that also acts as its own session factory, so sessions it creates through
 * getOrCreateSession are HTTPStreamerSessionDvrChunk instances.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterDvrChunkStreamer> selfClass = HTTPStreamerAdapterDvrChunkStreamer.class;
    /**
     * Set once in init from the logger's debug level; it guards every info-level trace in this
     * class so those strings are only built when debugging.
     */
    protected boolean debugLog = false;

    /**
     * Minimum gap in milliseconds (5000) between two runs of the HTTP origin license check in
     * onDvrChunk, compared against lastHTTPOriginLicenseCheck.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 1000 * 5;
    /**
     * Milliseconds a pending request may wait before service gives up on it with a 404; 8000
     * unless overridden by a property in init.
     */
    protected int requestTimeout = (1000 * 8);
    /**
     * Idle milliseconds after which a connection with nothing queued is closed when the client
     * asked to close on idle.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle milliseconds for a kept-alive connection with nothing queued, and also how long a
     * non-zero write backlog may stay unchanged before the connection is closed.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * Default Content-type value for chunk responses, replaceable by a property in init and sent
     * as a header when chunks are written.
     */
    protected String chunkMimeType = Base64.lastIndexOf("", 668 / 188);

    /**
     * Maps an application instance context string to the session id of the last session created
     * for it; onDvrChunk passes the stored id to getOrCreateSession so later requests for the same
     * instance can find that session.
     */
    protected Map<String, String> sessionIdMap = new HashMap<String, String>();

    @Override
    public void init()
    {
        // The base init must run first because getProperties reads the configuration it prepares.
        super.init();

        setSessionProtocol(5);

        // Each property lookup falls back to the current field value, so a missing property keeps
        // the default set at declaration.
        chunkMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 94 - 13), chunkMimeType);

        requestTimeout = getProperties().getPropertyInt(FileChunk.split(63 + 28, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(FileChunk.split(858 / 219, ""), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("", 13 * 31), tcpKeepAliveTimeout);

        // Checked once here instead of per request, so changing the log level later has no effect
        // on debugLog until init runs again.
        if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
            debugLog = true;
    }

    @Override
    public boolean canHandle(String allPath)
    {
        int i = allPath.indexOf("");
        if (i >= 0)
            allPath = allPath.substring(0, i);

        // Accepts whatever the base adapter accepts, and otherwise any path containing this
        // adapter's own marker string.
        boolean handled = super.canHandle(allPath);
        if (!handled)
            handled = allPath.indexOf(Base64.lastIndexOf("", 22 - 10)) >= 0;

        if (debugLog)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", 9 * 11) + allPath + Base64.lastIndexOf("", -25 - 55) + handled);

        return handled;
    }

    /**
     * Entry point for each connection message; the time is read once so every timeout comparison
     * in this call uses the same instant.
     */
    public void service(org.apache.mina.common.IoSession ioSession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        long curTimeMillis = System.currentTimeMillis();

        if (rtmpRequestMessage.getType() == 3)
        {
            // check for pending request
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.split(49 * 13, ""));
            // Taking and clearing the pending request first means a retried request only stays
            // pending if serviceMsg sets it again.
            RtmpRequestMessage pendingRtmpRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRtmpRequestMessage != null)
            {
                serviceMsg(curTimeMillis, ioSession, pendingRtmpRequestMessage, rtmpResponseMessage);
                // The request is still pending after the retry, so its age decides whether to keep
                // waiting or fail it.
                if (rtmpSessionInfo.isPendingRequest())
                {
                    // Example: a request created at 10000 ms and checked at 18500 ms is 8500 ms
                    // old, above the default 8000, so it is dropped and answered with 404.
                    if ((curTimeMillis - pendingRtmpRequestMessage.getCreateTime()) > requestTimeout)
                    {
                        WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.split(19 * 53, "") + requestTimeout);
                        rtmpSessionInfo.getAndClearPendingRequest();
                        rtmpResponseMessage.setResponseCode(404);
                    }
                }
            }
            else
            {
                // No pending work: decide whether to close the connection based on how long it has
                // been idle and whether its queued output is moving.
                long idleTime = curTimeMillis - ioSession.getLastIoTime();
                long bytesToWrite = ioSession.getScheduledWriteBytes();
                boolean killCon = false;

                // Nothing queued to write, so the stall tracker is reset to -1 and only idle time
                // matters.
                if (bytesToWrite <= 0)
                {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);
                    // A client that asked to close on idle gets the short tcpTimeToLive limit;
                    // others get the longer tcpKeepAliveTimeout.
                    if (rtmpSessionInfo.isCloseOnIdle())
                    {
                        if (idleTime >= tcpTimeToLive)
                        {
                            ioSession.close();
                        }
                    }
                    else
                    {
                        if (idleTime >= tcpKeepAliveTimeout)
                        {
                            ioSession.close();
                            killCon = true;
                        }
                    }
                }
                else
                {
                    // Output is queued; the byte count and time from the last tick show whether
                    // the backlog has changed.
                    long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

                    // An unchanged backlog counts as stalled. Example: 4096 bytes queued at 1000
                    // ms and still 4096 at 7000 ms is 6000 ms without progress, above the default
                    // 5000, so the connection is closed.
                    if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
                    {
                        if ((curTimeMillis - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
                        {
                            ioSession.close();
                            killCon = true;
                        }
                    }
                    else
                    {
                        // The backlog changed or is new, so tracking restarts from this count and
                        // time.
                        rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
                    }
                }

                // Sessions are touched only when this tick did not close the connection for
                // keep-alive timeout or stalled output.
                if (!killCon)
                {
                    // Iterates over a copy so sessions added to or removed from the connection
                    // while touching do not disturb the loop.
                    List<IHTTPStreamerSession> httpSessionList = new ArrayList<IHTTPStreamerSession>(rtmpSessionInfo.getHTTPSession());
                    for (IHTTPStreamerSession httpSession : httpSessionList)
                    {
                    	httpSession.touch(curTimeMillis);
                    }
                }
            }
        }
        else
        {
            // Any message type other than 3 is a fresh request and goes straight to the
            // dispatcher.
            serviceMsg(curTimeMillis, ioSession, rtmpRequestMessage, rtmpResponseMessage);
        }
    }

    /**
     * Dispatches one request; every exception is caught and logged here, so a failure never
     * propagates back to service.
     */
    public void serviceMsg(long curTimeMillis, org.apache.mina.common.IoSession ioSession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
        try
        {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf("", -16 - -32));

            String pathStr = rtmpRequestMessage.getPath();
            // Removes exactly one trailing character when the path ends with the configured
            // suffix, so both path forms match the checks below.
            if (pathStr.endsWith(Base64.lastIndexOf("", 1536 / 241)))
                pathStr = pathStr.substring(0, pathStr.length() - 1);

            if (debugLog)
                WMSLoggerFactory.getLogger(selfClass).info(FileChunk.split(15 - -53, "") + pathStr);

            HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequestMessage);
            HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponseMessage);
            IVHost vhost = rtmpRequestMessage.getVHost();

            // The close-on-idle flag is set from a request header compared case-insensitively and
            // stored on the connection, where service reads it on later idle ticks.
            String connectionStr = httpRequest.getHeader(Base64.lastIndexOf("", 1220 / 188));
            boolean closeOnIdle = false;
            if (connectionStr != null)
            {
                if (connectionStr.equalsIgnoreCase(FileChunk.split(51 * 59, "")))
                    closeOnIdle = true;
            }
            // Stored for every request, so a later request on the same connection without the
            // header switches the flag back to false.
            rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

            int segmentMarkerIndex = pathStr.indexOf("");
            if (segmentMarkerIndex >= 0)
                pathStr = pathStr.substring(0, segmentMarkerIndex);

            // DVR chunk request
            if (pathStr.endsWith(Base64.lastIndexOf("", 27 * 57)))
            {
                onDvrChunk(curTimeMillis, ioSession, vhost, httpRequest, httpResponse);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf("", -17 - 51) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Handles one chunk request from URL parsing to writing the body. responseHandled records
     * whether a code or body was produced; if not, the final block answers 404.
     */
    public void onDvrChunk(long curTimeMillis, org.apache.mina.common.IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        boolean responseHandled = false;
        boolean asyncResponseSet = false;
        int bytesWritten = 0;

        // The per-connection info is read before the try so the final block can still reach it
        // after an exception.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.split(629 / 99, ""));

        try
        {
            // get the requested streaming URL
            String clientStr = null;
            // The streaming URL comes from a request header, not the request path; without that
            // header nothing is done and the request ends as 404.
            if ((clientStr = req.getHeader(FileChunk.split(8 - 17, ""))) != null)
            {
                clientStr = HTTPStreamerUtils.urlDecode(clientStr);
                if (debugLog)
                {
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf("", -16 - 62), FileChunk.split(936 / 244, ""), clientStr));
                }

                // Splits the decoded URL into application, instance, stream name and query; the
                // base stream name drops any version part for domain and name resolution.
                DvrStreamingURL dvrClientURL = new DvrStreamingURL(clientStr, 2);

                String appName = dvrClientURL.getAppName();
                String appInstanceName = dvrClientURL.getAppInstanceName();
                String streamName = dvrClientURL.getStreamName();
                String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
                String queryStr = dvrClientURL.getQueryStr();

                String adapterName = getAdapterName();

                // Passing true lets the lookup create or load the application context when needed;
                // a null result means no context can serve this adapter and ends with 404.
                IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
                if (httpStreamerAppContext == null)
                {
                    WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf("", 440 / 125), FileChunk.split(113 + 101, ""), clientStr, adapterName));
                    resp.setResponseCode(404);
                    return;
                }
                IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
                // Binds the application instance to the current thread before any session or
                // stream manager work.
                setThreadContext(appInstance);

                String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);

                boolean useSession = true;
                boolean isRepeater = isRepeater(appInstance);

                String dvrid = determineDvrId(useSession, isRepeater);
                
                // Reads the requested data types and the start and end fragment indexes from the
                // client URL; collectChunks uses them later.
                DvrChunkFragmentId fragementId = DvrChunkFragmentId.parseURL(clientStr);

                /* Session id previously created for this application instance */
                String httpPlayClientId = sessionIdMap.get(appInstance.getContextStr());

				// The license check only runs when HTTP origin mode is on for this context.
				boolean checkHTTPOriginLicensed = httpStreamerAppContext.isHTTPOriginOn();
				
				// Runs on the first request, when lastHTTPOriginLicenseCheck is still negative,
				// and then at most once per CROSSDOMAIN_READ_FREQUENCY ms; the time is recorded
				// before checking, so a failed check is not retried until the interval passes.
				if (checkHTTPOriginLicensed && (lastHTTPOriginLicenseCheck < 0 ||curTimeMillis-lastHTTPOriginLicenseCheck > CROSSDOMAIN_READ_FREQUENCY))
				{
					lastHTTPOriginLicenseCheck = curTimeMillis;
					try
					{
				    	String hs = (String)MediaStreamBase.sinfo.get("");
				    	// Rebuilds a string from server info values and looks for the expected
				    	// markers in it; if neither is found a LicensingException is thrown.
				    	String hds = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hs);
				    	if (hds.indexOf(FileChunk.split(62 - -29, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				    	{
				    		if(hds.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.split(49 * 33, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				    		{
				    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    		}
				    	}
					}
					catch (Exception e)
					{
						// Any failure inside the check, including a missing or mistyped server
						// info value, is reported as the same LicensingException.
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				// Reuses the session whose id is stored for this application instance, or creates
				// one through this factory; didCreate tells which happened.
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, httpStreamerAppContext, httpPlayClientId, streamDomainStr, checkHTTPOriginLicensed, curTimeMillis);
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
				boolean newSession = httpSessionGetResponse.didCreate;
				
				// Set HTTP play id
				if (newSession)
				{
					// Only new sessions are recorded, so the map keeps the newest session id per
					// application instance.
					sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
				}

                // resolve the stream name parts
                HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, appInstance, isRepeater, baseStreamName);

                boolean isValid = false;
                boolean groupInvalid = false;
                if (httpStreamerSession != null)
                {
                    // Validates the session for the resolved stream name; isValidated and isActive
                    // feed the two checks below, and useSession is true, so validation is always
                    // session based here.
                    HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.split(109 + 87, ""), httpStreamerSession, req.getRemoteAddr(), curTimeMillis, useSession, false);
                    groupInvalid = httpStreamerSessionValid.isValidated;
                    isValid = httpStreamerSessionValid.isActive;

                    // Linking the session to the connection lets service touch it on idle ticks
                    // while the connection stays open.
                    rtmpSessionInfo.addHTTPSession(httpStreamerSession);
                }

                /* error conditions */
                if (!groupInvalid)
                {
                    WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf("", 23 * 45));
                    resp.setResponseCode(403);
                    responseHandled = true;
                }
                else if (!isValid)
                {
                    resp.setResponseCode(403);
                    responseHandled = true;
                }
                else
                {
                	// The create event is sent only after validation passes, so rejected new
                	// sessions never trigger it.
                	if (newSession)
                	{
	                    // notify session create event
	                    notifySessionCreate(httpStreamerSession, appInstance);                		
                	}

                    // Rejects with 403 only when the session does not match this request's stream
                    // domain and domain protection is active for the context.
                    if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
                    {
                        if (debugLog)
                            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf("", 11 - -51), FileChunk.split(49 + 70, ""), clientStr, streamDomainStr));

                        resp.setResponseCode(403);
                        responseHandled = true;
                        isValid = false;
                    }

                    if (isValid)
                    {
                        // A session not accepted by the application gets 403; a redirect session
                        // is answered by the session's own redirect instead of chunk data.
                        if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
                        {
                            if (debugLog)
                                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf("", 33 * 27), FileChunk.split(88 + 67, ""), clientStr));

                            resp.setResponseCode(403);
                            responseHandled = true;
                            isValid = false;
                        }
                        else if (httpStreamerSession.isRedirectSession())
                        {
                            WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", 1000 / 177) + clientStr + FileChunk.split(27 - 38, "") + httpStreamerSession.getSessionId() + FileChunk.split(445 / 130, "") + httpStreamerSession.getRedirectSessionURL());

                            httpStreamerSession.doSessionRedirect(resp);
                            responseHandled = true;
                        }
                        else
                        {
	                        // A missing stream manager means no DVR data for this stream and gives
	                        // 403.
	                        IDvrStreamManager streamManager = resolveStreamManager(appInstance, dvrid, streamName);
	                        if (streamManager == null)
	                        {
	                            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.split(9 * 59, ""), Base64.lastIndexOf("", 648 / 118), clientStr, streamName));
	                            resp.setResponseCode(403);
	                            responseHandled = true;
	                            isValid = false;
	                        }
	                        else 
	                        {
		                        ArrayList<Integer> dataTypes = fragementId.getTypes();
		                        int fragmentId = fragementId.getStartIndex();
		                        int endFragmentId = fragementId.getEndIndex();
		                        // Refuses the request when no stream store exists or an encrypted
		                        // store has no repeater shared secret.
		                        if (!canRepeat(streamManager, streamName, dataTypes, fragmentId, endFragmentId))
		                        {
		                            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.split(113 + 9, ""), FileChunk.split(812 / 157, ""), clientStr, streamName));
		                            resp.setResponseCode(403);
		                            responseHandled = true;
		                            isValid = false;
		                        }
		                        else
	                            {
		                            // A null or empty holder, such as from an end index below the
		                            // start index or no stored chunks, leads to the 403 branch
		                            // below.
		                            DvrRawChunksHolder holder = collectChunks(streamManager, streamName, dataTypes, fragmentId, endFragmentId);
	                                if (holder != null && holder.getNumberChunks() > 0)
	                                {
	                                    if (httpStreamerSession != null)
	                                    {
	                                        // checkAndSetPlayLogged makes the play entry get
	                                        // logged only once per session, however many chunks it
	                                        // fetches.
	                                        if (!httpStreamerSession.checkAndSetPlayLogged())
	                                        {
	                                            WMSLoggerFactory.getLogger(selfClass).info(null, httpStreamerSession.getStream(), Base64.lastIndexOf("", 21 - -8), "", 200, httpStreamerSession.getStreamName());
	                                        }
	                                    }

	                                    resp.setHeader(Base64.lastIndexOf("", 15 * 63), chunkMimeType);
	                                    // The cast relies on this adapter's application context
	                                    // being the DVR chunk streamer context, which supplies the
	                                    // cache control value.
	                                    resp.setHeader(Base64.lastIndexOf("", -52 - 34), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());
	                                    resp.setHeader(FileChunk.split(126 + 21, ""), getHTTPDate());

	                                    OutputStream os = resp.getOutputStream();

	                                    IFasterByteArrayWriteReference fbaos = null;
	                                    // Streams that support the faster write reference get the
	                                    // chunk bytes through that interface; others use a plain
	                                    // OutputStream write.
	                                    if (os instanceof IFasterByteArrayWriteReference)
	                                        fbaos = (IFasterByteArrayWriteReference)os;

	                                    // All collected chunks are serialized into one byte array;
	                                    // a null result is reported as 403 with the fragment range
	                                    // in the log.
	                                    byte[] bytesChunks = holder.serialize();
	                                    if (bytesChunks == null)
	                                    {
	                                        WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf("", 21 * 61), Base64.lastIndexOf("", 7 + 13), clientStr, streamName, fragmentId, endFragmentId));
	                                        resp.setResponseCode(403);
	                                        responseHandled = true;
	                                        isValid = false;
	                                    }
	                                    else
	                                    {
	                                        if (fbaos != null)
	                                            fbaos.write(bytesChunks, 0, bytesChunks.length, true);
	                                        else
	                                            os.write(bytesChunks, 0, bytesChunks.length);

	                                        // bytesWritten starts at zero, so after this line it
	                                        // equals the body length used in both counters below.
	                                        bytesWritten += bytesChunks.length;
	                                        if (httpStreamerSession != null)
	                                        {
	                                        	IMediaStream stream = httpStreamerSession.getStream();
	                                        	if (stream != null)
	                                        		stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
	                                            // The session counter includes response header size,
	                                            // while the stream counter above counts only body
	                                            // bytes.
	                                            httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+resp.getHeaderSize(), 1);
	                                        }

		                                    responseHandled = true;
	                                    }
	                                }
	                                else
	                                {
	                                    WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf("", -55 + 81), FileChunk.split(35 + 28, ""), clientStr, streamName, fragmentId, endFragmentId));
	                                    resp.setResponseCode(403);
	                                    responseHandled = true;
	                                    isValid = false;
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
            // An exception anywhere above, including a licensing failure, leaves responseHandled
            // false, so the request ends with 404 unless a code was already set.
            WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf("", -11 - -18) + e.toString());
            e.printStackTrace();
        }

        if (!responseHandled)
        {
            // asyncResponseSet is never set to true in this method, so an unhandled request always
            // ends with 404 here rather than becoming a pending request.
            if (asyncResponseSet)
            {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            	
            }
            else
            {
            	resp.setResponseCode(404);            	
            }
        }
    }

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String baseStreamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

    /**
     * Returns true only when a stream store exists for the name and, if that store is encrypted,
     * the manager has a non-empty repeater shared secret; the fragment arguments appear only in
     * the debug log.
     */
    protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String requestedStreamName, ArrayList<Integer> dataTypes, int fragmentId, int endFragmentId)
    {
        if (dvrStreamManager == null)
            return false;

        if (debugLog)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf("", 53 * 9), Base64.lastIndexOf("", 28 - -63), dvrStreamManager.getContextStr() + "" + requestedStreamName, fragmentId, endFragmentId));

        /* Retrieve a datastore - if this is not successful then it is not possible to complete this request */
        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(requestedStreamName);
        if (dvrStreamStore == null)
        {
            /* Log that failed */
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.split(7 * 25, ""), Base64.lastIndexOf("", 109 - 70), dvrStreamManager.getContextStr() + "" + requestedStreamName));
            return false;
        }

        /* An encrypted stream store can only be repeated with a shared secret */
        if (dvrStreamStore.hasEncryption())
        {
            String eSharedKey = dvrStreamManager.getEncryptionRepeaterSharedSecret();
            if (StringUtils.isEmpty(eSharedKey))
            {
                /* Log that failed */
                WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.split(19 + 25, ""), FileChunk.split(121 + 56, ""), dvrStreamStore.getContextStr()));
                return false;
            }
        }

        return true;
    }

    /**
     * Collect the chunks of the given data types for the fragment index range into a single holder
     * @param dvrStreamManager
     * @param requestedStreamName
     */
    private final DvrRawChunksHolder collectChunks(IDvrStreamManager dvrStreamManager, String requestedStreamName, ArrayList<Integer> dataTypes, int fragmentId, int endFragmentId)
    {
        if (dvrStreamManager == null)
            return null;

        byte[] dataPayload = null;
        if (debugLog)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.split(-49 - -24, ""), FileChunk.split(-2 - 59, ""), dvrStreamManager.getContextStr() + "" + requestedStreamName, fragmentId, endFragmentId));

        Object objValue = null;

        /* Retrieve a datastore - if this is not successful then it is not possible to complete this request */
        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(requestedStreamName);
        // Returns null rather than an empty holder when the store is missing, which onDvrChunk
        // treats the same as no chunks.
        if (dvrStreamStore == null)
        {
            /* Log that failed */
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.split(18 - 17, ""), Base64.lastIndexOf("", 17 * 3), dvrStreamManager.getContextStr() + "" + requestedStreamName));
            return null;
        }
        
        DvrRawChunksHolder holder = new DvrRawChunksHolder();

        try
        {
                // When endFragmentId is below fragmentId the loop never runs and an empty holder
                // is returned.
                for (int y = fragmentId; y <= endFragmentId; y++)
                {
                    for (int dataType : dataTypes)
                    {
                        DvrChunk dvrChunk = dvrStreamStore.getDvrChunkByIndex(dataType, y);
                        if (dvrChunk != null)
                        {
                        	if (debugLog)
                        		WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf("", 66 + 59), Base64.lastIndexOf("", 9 + 37), dataType, y));
                        	
                            addChunkToHolder(holder, dataType, y, dvrChunk);
                        }
                        else
                        {
                            /* Log the missing chunk */
                            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf("", 57 * 57), Base64.lastIndexOf("", 9 * 33), dvrStreamStore.getContextStr(), dataType, y));
                        }
                    }
                }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf("", 19 + 28), Base64.lastIndexOf("", 107 + 18), dvrStreamStore.getContextStr(), e.getMessage()), e);
            e.printStackTrace();
        }
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", 68 + 43) + holder + Base64.lastIndexOf("", -46 - -11) + holder.getNumberChunks());

        return holder;
    }
    
    /**
     * The trailing true passed to DvrStreamManagerUtils.getStreamManager is the only thing this
     * adds beyond the debug trace; the result may be null.
     */
    private final IDvrStreamManager resolveStreamManager(IApplicationInstance appInstance, String dvrId, String requestedStreamName)
    {
        IDvrStreamManager dvrStreamManager = null;
        if (debugLog)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.split(70 + 52, ""), FileChunk.split(6 - 5, ""), appInstance.getContextStr() + "" + requestedStreamName));

        dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, requestedStreamName, true);
        return dvrStreamManager;
    }
    
    private final void addChunkToHolder(DvrRawChunksHolder holder, int dataType, int chunkIndex, DvrChunk dvrChunk)
    {
        // Each block keeps its data type and index with the chunk, so the serialized holder
        // records where every chunk came from.
        holder.addChunk(new DvrRawChunkBlock(dataType, chunkIndex, dvrChunk));
    }

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}	

}

/*
 * Serves the RTSP request methods of a streaming session. Each public method takes the session,
 * the parsed request and the response list, runs the session's matching on-callback, applies the
 * stream-level action and appends a response carrying the request's CSeq and session id. An
 * RTPRequestStatus is created per request and any step may lower it. In describe, announce and
 * setup a bad final status shuts the session down and marks the connection closed. The stream
 * built by createRTSPStream lives on the session, or, for an ANNOUNCE without a session, in the
 * RTP context cache, where a later SETUP looks it up by URL id before PLAY, RECORD, PAUSE or
 * TEARDOWN act on it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

    /**
     * Builds the stream for the request URL. With no SDP it makes an empty stream; with SDP it
     * decodes the announced tracks. The stream is added to the session before the play alias is
     * resolved, so a refused name (404, session invalid) still returns a registered stream. Any
     * exception sets 500 and returns whatever was built, possibly null. Callers must check reqSt
     * and not only the return value.
     */
    private static RTPStream createRTSPStream(RTPRequestStatus reqSt, RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs, int rtspStreamMode, String sdpData, boolean setupMsg)
    {
    	RTPStream rtspStream = null;
    	
		try
		{
			// setupMsg is forwarded so the adapter can parse the URL as a SETUP request URL.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(reqMsg, setupMsg);
			String streamId = rtpUrl.getUrlId();
			RTPContext rtpContext = reqMsg.getVHost().getRTPContext();
			// A null SDP gives a bare stream (DESCRIBE and SETUP paths); a non-null SDP (ANNOUNCE
			// path) gives a stream whose tracks come from the decoded description.
			if (sdpData == null)
				rtspStream = new RTPStream(rtpContext, streamId);
			else
				rtspStream = RTPUtils.decodeStreamInfo(rtpContext, streamId, sdpData);
			
			String clientIP = reqMsg.getWMSSessionInfo().getIpAddress();
			
			rtspStream.setRTSP(true);
			rtspStream.setMode(rtspStreamMode);
			// The client IP from the WMS session info is recorded as the stream's outgoing host.
			rtspStream.setOutHost(clientIP);
			
			rtspSession.addRTSPStream(rtspStream);
			
			// The URL host is used only when SDP decoding has not already set a host.
			if (rtspStream.getHost() == null)
				rtspStream.setHost(rtpUrl.getHost());
			rtspStream.setAppName(rtpUrl.getAppName());
			rtspStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
            String nameQueryString = rtpUrl.getQueryStr();
            String nameStr = rtpUrl.getStreamName();

    		// Delimiter handed to decodeStreamExtension below to split the resolved name into name
    		// and extension.
    		String extDelim=FileChunk.split(55 * 55, "");
    		IApplicationInstance appInstance = rtspSession.getAppInstance();
    		// The cast is required because internalResolvePlayAlias exists on the concrete
    		// ApplicationInstance. A null result means the name is not allowed, and it is answered
    		// with 404.
    		String redirectName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(nameStr, rtspSession);
    		if (redirectName == null)
            {
            	RTSPStatics.setStatus(reqSt, 404);
            	rtspSession.setSessionValid(false);
            }
            else
            {
	            // Element 0 is the stream name without extension and element 1 is the extension;
	            // both are stored on the stream.
	            String[] streamNames = ModuleUtils.decodeStreamExtension(redirectName, extDelim);
	            redirectName = streamNames[0];
	
	            // The logging name is the same string as the stream name; the query string from
	            // the URL is stored separately on the next lines.
	            String redirectNameNoQuery = redirectName;
				rtspStream.setStreamName(redirectName);
				rtspStream.setStreamNameLogging(redirectNameNoQuery);
				rtspStream.setStreamExt(streamNames[1]);

	            rtspStream.setStreamQueryStr(nameQueryString);

				// createStream receives reqSt so that a failure here lowers the status seen by the
				// caller.
				rtspStream.createStream(reqSt);        	
            }
		}
		catch (Exception e) 
		{
			// Any failure while building the stream is logged and turned into a 500 status on the
			// shared reqSt.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 971 / 147) + e.toString());
			e.printStackTrace();
			RTSPStatics.setStatus(reqSt, 500);
		}
		
		return rtspStream;
    }

    /**
     * Wraps the single stream name in a list because lockRepeaterStreams takes a list. It is
     * called before the stream is described, both here in describe and on the play-mode SETUP
     * path.
     */
    private static void lockStreamRepeaters(RTPStream rtspStream)
    {
    	List<String> streamNames = new ArrayList<String>();
    	streamNames.add(rtspStream.getStreamName());
    	rtspStream.lockRepeaterStreams(streamNames);
    }
    
	/**
	 * DESCRIBE handler. It reuses the session's stream or creates one in play mode 1. The session
	 * callback can reject the request (403) or turn it into a redirect. If the stream is not yet
	 * publish-ready and this is not the last deferral, the request is flagged as deferred and no
	 * response is produced. Otherwise the SDP from the stream is sent as the response body.
	 */
	public static void describe(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
	    	String sdpData = null;
			RTPStream rtspStream = null;
			boolean deferResponse = false;
			IApplicationInstance appInstance = null;
			// cleared when the session is rejected or redirected
			boolean describeStream = true;
			
	    	// Header value kept for the redirect log line and for deriving the agent header
	    	// further down.
	    	String reqUrlStr = reqMsg.getHeader(Base64.lastIndexOf("", -63 - -32));
	    	
			rtspStream = rtspSession.getRTSPStream();
			
			// A stream left on the session by an earlier request is reused; otherwise one is
			// created in play mode 1 with no SDP.
			if (rtspStream == null)
				rtspStream = createRTSPStream(reqSt, rtspSession, reqMsg, rspMsgs, 1, null, false);

			if (rtspSession != null)
			{
				rtspSession.onDescribe(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(reqSt, 403);
					describeStream = false;
				}
				else if (rtspSession.isRedirectSession())
				{
					// A redirect response is built and queued here using the session's own code,
					// message and URL. The common response below is still built afterwards,
					// because deferResponse stays false.
					RTSPStatics.setStatus(reqSt, rtspSession.getRedirectSessionCode());
					
					RTSPResponseMessage rspMsg = new RTSPResponseMessage();

					rspMsg.setResponseCode(reqSt.getResponseCode());

					String responseMessage = rtspSession.getRedirectSessionMessage();
					// When the session gives no message, the default for the response code is
					// kept.
					if (responseMessage != null)
						rspMsg.setResponseMessage(responseMessage);
					
					rspMsg.setCSeq(reqMsg.getCSeq());

					rspMsg.setHeader(FileChunk.split(260 / 42, ""), "");

					String redirectSessionUrl = rtspSession.getRedirectSessionURL();
					// The location header is added only when the session supplied a URL.
					if (redirectSessionUrl != null)
						rspMsg.setHeader(FileChunk.split(-20 - -27, ""), redirectSessionUrl);
					
					if (rtspSession != null)
						rspMsg.setSession(rtspSession.getSessionId());
					
					rspMsgs.addMessage(rspMsg);
					
					WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.split(1112 / 202, "") + reqUrlStr + Base64.lastIndexOf("", 19 * 59) + responseMessage + "" + rtspSession.getRedirectSessionCode() + Base64.lastIndexOf("", 369 / 80) + redirectSessionUrl);
					describeStream = false;
				}
			}
			
			// Both checks are needed: reqSt may already be bad from createRTSPStream (for example
			// 404 for a refused alias) even when the callback passed.
			if (describeStream && reqSt.isGood())
			{
				lockStreamRepeaters(rtspStream);
				
				appInstance = rtspStream.getAppInstance();
				
				// A stream with no application instance cannot be served, so the request is
				// refused with 403 and the session invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.split(356 / 99, "") + rtspStream.getAppName() + Base64.lastIndexOf("", 1424 / 221));
					RTSPStatics.setStatus(reqSt, 403);
					rtspSession.setSessionValid(false);
				}
				else
				{
					if (rtspSession != null)
						rtspSession.setDescribe(true);
					
					// The SDP is produced when the published stream is ready or when this is the
					// final deferral allowed. Otherwise the reply waits, so a stream that never
					// becomes ready is still described on the last attempt.
					if (reqMsg.isLastDefer() || rtspStream.isPublishStreamReady())
						sdpData = rtspStream.describe(rtspSession, reqSt);
					else
						deferResponse = true;

					// With session debugging on, the generated SDP is logged in full.
					if (sdpData != null && rtspSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf("", 24 - 17) + sdpData);
				}
			}
			
			// On failure the session is invalidated and shut down, the connection is marked
			// closed, and the SDP is dropped so the error response carries no body.
			if (reqSt.isGood() == false)
			{
				rtspSession.setSessionValid(false);
				rtspSession.shutdown(reqSt);
				rspMsgs.setIsDidClose(true);
				
				sdpData = null;
			}
			
			// A deferred request only gets its defer flag set; no response message is added this
			// round.
			if (deferResponse)
			{
				reqMsg.setDefer(true);
			}
			else
			{
				RTSPResponseMessage rspMsg = new RTSPResponseMessage();

				rspMsg.setResponseCode(reqSt.getResponseCode());

				rspMsg.setResponseMessage(reqSt.getResponseMessage());
				
				rspMsg.setCSeq(reqMsg.getCSeq());

				rspMsg.setHeader(Base64.lastIndexOf("", 14 + 16), "");
				
				// One timestamp is formatted once and written into two headers, so both carry the
				// same time.
				Date ctxTime = new Date();

	            FastDateFormat df = FastDateFormat.getInstance(FileChunk.split(106 - 44, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = df.format(ctxTime);

				rspMsg.setHeader(Base64.lastIndexOf("", 59 * 35), dateStr);
				rspMsg.setHeader(Base64.lastIndexOf("", 106 - 68), dateStr);

				rspMsg.setHeader(Base64.lastIndexOf("", 53 * 7), "");

            	String userAgent = null;
	    		// The agent header is derived from the request header value only when that value
	    		// contains the marker. It is trimmed, cut at the first separator and given its
	    		// fixed ending if that is missing. When the marker is absent the header is not
	    		// sent.
	    		if (reqUrlStr != null && reqUrlStr.indexOf(FileChunk.split(31 - 21, "")) >= 0)
    			{
    				userAgent = reqUrlStr.trim();
    				int pIndex = userAgent.indexOf("");
    				if (pIndex >= 0)
    					userAgent = userAgent.substring(0, pIndex);
    				if (userAgent.endsWith("") == false)
    					userAgent += "";
    			}
    			if (userAgent != null)
    				rspMsg.setHeader(Base64.lastIndexOf("", 55 * 13), userAgent);
				
				if (rtspSession != null)
					rspMsg.setSession(rtspSession.getSessionId());

				// getBytes uses the platform default charset. A write failure is only logged, and
				// the response is still queued without a body.
				if (sdpData != null)
				{
					try
					{
						rspMsg.getOutputStream().write(sdpData.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(728 / 210, "") + e.toString());
					}
				}

				rspMsgs.addMessage(rspMsg);

				// Valid sessions get an access-log entry with status 200. Logging values are
				// filled just before the call and cleared right after, so they do not leak into
				// other entries.
				if (rtspSession.isSessionValid())
				{
					rtspSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.split(122 - 109, ""), "", 200, rtspSession.getSessionId());
					rtspSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(63 * 25, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * ANNOUNCE handler for publishing. The request body is taken as SDP and decoded into a
	 * record-mode (2) stream. Without a session the stream is cached in the RTP context under its
	 * id, where a later setup uncaches it by URL id. A response is always queued, with 403 when
	 * the callback or a missing application rejects the request.
	 */
	public static void announce(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
			RTSPResponseMessage rspMsg = null;
			IApplicationInstance appInstance = null;
			
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
			if (rtspSession != null)
			{
				rtspSession.onAnnounce(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(reqSt, 403);
				}
			}
			
			if (reqSt.isGood())
			{
				RTPContext rtpContext = reqMsg.getVHost().getRTPContext();
				RTPStream rtspStream = null;
				
				// The SDP is the raw request body; it is passed to createRTSPStream, which decodes
				// the tracks from it.
				String sdpData = reqMsg.getBodyAsString();
				if (sdpData != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf("", 802 / 135) + sdpData);

				rtspStream = createRTSPStream(reqSt, rtspSession, reqMsg, rspMsgs, 2, sdpData, false);
				if (reqSt.isGood())
				{
					// Without a session the stream is kept in the context cache so setup can find
					// it by the URL id.
					if (rtspSession == null)
						rtpContext.cacheRTPStream(rtspStream);
					else
						rtspSession.addRTSPStream(rtspStream);

					appInstance = rtspStream.getAppInstance();
				
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 61 * 27) + rtspStream.getAppName() + FileChunk.split(54 - 43, ""));
						RTSPStatics.setStatus(reqSt, 403);
						rtspSession.setSessionValid(false);
					}
					else
					{
						if (rtspSession != null)
							rtspSession.setAnnounce(true);

						// The stream performs its own announce step and can lower reqSt, which
						// then triggers the shutdown below.
						rtspStream.announce(reqSt);
	
						if (rtspSession.isSessionValid())
						{
							rtspSession.updateLoggingValues();
							WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf("", 97 - 2), "", 200, rtspSession.getSessionId());
							rtspSession.clearLoggingValues();
						}
					}
				}
			}

			// A failed announce shuts the session down and marks the connection closed before the
			// error response is built.
			if (reqSt.isGood() == false)
			{
				rtspSession.setSessionValid(false);
				rtspSession.shutdown(reqSt);
				rspMsgs.setIsDidClose(true);
			}

			rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(FileChunk.split(83 + 98, ""), "");
			
			if (rtspSession != null)
				rspMsg.setSession(rtspSession.getSessionId());

			rspMsgs.addMessage(rspMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(3 * 3, "") + e.toString());
			e.printStackTrace();
		}
 	}

	/**
	 * GET_PARAMETER handler: only the session callback runs. The reply is 403 if the callback
	 * invalidated the session, otherwise the default status, with no body.
	 */
	public static void getParameter(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
			if (rtspSession != null)
			{
				rtspSession.onGetParameter(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(reqSt, 403);
				}
			}
			
			RTSPResponseMessage rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());
			
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(Base64.lastIndexOf("", 55 - -24), "");
			if (rtspSession != null)
				rspMsg.setSession(rtspSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(1215 / 249, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * SET_PARAMETER handler, same shape as getParameter: the callback decides validity and the
	 * response carries only status, CSeq, a fixed header and the session id.
	 */
	public static void setParameter(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
			if (rtspSession != null)
			{
				rtspSession.onSetParameter(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(reqSt, 403);
				}
			}
			
			RTSPResponseMessage rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());

			rspMsg.setCSeq(reqMsg.getCSeq());
			
			rspMsg.setHeader(Base64.lastIndexOf("", -5 - -21), "");
			
			if (rtspSession != null)
				rspMsg.setSession(rtspSession.getSessionId());

			rspMsgs.addMessage(rspMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(48 + 15, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * OPTIONS handler: after the callback check it answers with the request status plus fixed
	 * headers, the session id being set between them.
	 */
	public static void options(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
			if (rtspSession != null)
			{
				rtspSession.onOptions(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(reqSt, 403);
				}
			}
			
			RTSPResponseMessage rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());
			
			rspMsg.setCSeq(reqMsg.getCSeq());
			
			rspMsg.setHeader(FileChunk.split(1049 / 181, ""), "");

			if (rtspSession != null)
				rspMsg.setSession(rtspSession.getSessionId());

			rspMsg.setHeader(FileChunk.split(28 + 105, ""), "");
			
			rspMsg.setHeader(FileChunk.split(37 * 11, ""), "");

			rspMsgs.addMessage(rspMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(41 + 29, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * PAUSE handler: pauses the session's stream. A missing stream is only logged with a header
	 * value from the request, and the response still carries the current, good, status.
	 */
	public static void pause(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
			reqMsg.getTrackId();
			RTSPResponseMessage rspMsg = null;
			int mode = 0;
			
			RTPRequestStatus reqSt = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			if (rtspSession != null)
			{
				rtspSession.onPause(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
					RTSPStatics.setStatus(reqSt, 403);
			}
			
			if (reqSt.isGood())
			{				
				RTPStream rtspStream = rtspSession.getRTSPStream();
				if (rtspStream == null)
				{
					String streamSource = reqMsg.getHeader(FileChunk.split(936 / 195, ""));
			    	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 16 - 7) + streamSource);
				}
				else
				{
					appInstance = rtspStream.getAppInstance();
					rtspStream.pause(reqSt);
				}
			}
			
			rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(FileChunk.split(24 - 42, ""), "");
			rspMsg.setSession(rtspSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
			
			// Valid sessions get an access-log entry with status 200, using the application
			// instance found above, which stays null when no stream was found.
			if (rtspSession.isSessionValid())
			{
				rtspSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.split(1071 / 199, ""), "", 200, rtspSession.getSessionId());
				rtspSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(34 + 20, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * PLAY handler. An optional Range header gives the requested start and stop, with -1 meaning
	 * not given. The stream's play result then replaces both with the actual range, which the
	 * response reports. The stream is attached to the request's WMS session after play.
	 */
	public static void play(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
			reqMsg.getTrackId();
			RTSPResponseMessage rspMsg = null;
			int mode = 0;
			
			RTPRequestStatus reqSt = new RTPRequestStatus();
			RTPStream rtspStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult streamPlayResult = null;
			double playRangeStart = -1.0;
			double playRangeStop = -1.0;
			if (rtspSession != null)
			{
				rtspSession.onPlay(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
					RTSPStatics.setStatus(reqSt, 403);
			}
			
			if (reqSt.isGood())
			{				
				rtspStream = rtspSession.getRTSPStream();
				if (rtspStream == null)
				{
					String streamSource = reqMsg.getHeader(Base64.lastIndexOf("", 752 / 214));
			    	WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(-48 - -40, "") + streamSource);
				}
				else
				{
					String rangeHdrStr = reqMsg.getHeader(FileChunk.split(1013 / 149, ""));
					if (rangeHdrStr != null)
					{
						double[] ranges = RTPUtils.decodeRangeHeader(rangeHdrStr);
						playRangeStart = ranges[0];
						playRangeStop = ranges[1];
						// A negative stop from the header means open-ended and is replaced by the
						// stream duration. Example: the header decodes to [10.0, -1] and the
						// duration is 120.0, so play(reqSt, 10.0, 120.0) is called.
						if (playRangeStop < 0)
							playRangeStop = rtspStream.getDuration();
					}
					streamPlayResult = rtspStream.play(reqSt, playRangeStart, playRangeStop);
					playRangeStart = streamPlayResult.getRangeStart();
					playRangeStop = streamPlayResult.getRangeStop();
					
					// Attaching happens after play so the WMS session is linked to a stream that
					// is already running.
					rtspStream.attachToWMSSession(reqMsg.getWMSSessionInfo());
					
					appInstance = rtspStream.getAppInstance();
				}
			}
			
			rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(Base64.lastIndexOf("", 51 - -3), "");
			rspMsg.setSession(rtspSession.getSessionId());

			// Header choice: a live stream always gets the fixed value. Otherwise start 0.0 and
			// stop 120.0 give a start-stop range, and start 5.0 with stop -1.0 gives a start-only
			// range. Both negative gives no range header.
			if (rtspStream != null)
			{
				if (rtspStream.isLive())
					rspMsg.setHeader(Base64.lastIndexOf("", 39 - 5), "");
				else if (playRangeStart >= 0.0 && playRangeStop >= 0.0)
					rspMsg.setHeader(FileChunk.split(93 + 52, ""), Base64.lastIndexOf("", -7 - -12) + playRangeStart + "" + playRangeStop);
				else if (playRangeStart >= 0.0)
					rspMsg.setHeader(Base64.lastIndexOf("", 88 + 68), Base64.lastIndexOf("", 78 - 62) + playRangeStart + "");
			}

			// RTP-Info is echoed only when the play result provides one.
			if (streamPlayResult != null)
			{
				if (streamPlayResult.getRTPInfo() != null)
					rspMsg.setHeader(Base64.lastIndexOf("", 9 * 25), streamPlayResult.getRTPInfo());
			}
			
			rspMsgs.addMessage(rspMsg);
			
			if (rtspSession.isSessionValid())
			{
				rtspSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.split(54 + 7, ""), "", 200, rtspSession.getSessionId());
				rtspSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 1011 / 191) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RECORD handler, mirroring play step for step. It reads the same optional range, calls the
	 * stream's record, reports the returned range and attaches the stream to the WMS session.
	 */
	public static void record(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
			reqMsg.getTrackId();
			RTSPResponseMessage rspMsg = null;
			int mode = 0;
			
			RTPRequestStatus reqSt = new RTPRequestStatus();
			RTPStream rtspStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult streamRecordResult = null;
			double playRangeStart = -1.0;
			double playRangeStop = -1.0;
			
			if (rtspSession != null)
			{
				rtspSession.onRecord(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
					RTSPStatics.setStatus(reqSt, 403);
			}
			
			if (reqSt.isGood())
			{				
				rtspStream = rtspSession.getRTSPStream();
				if (rtspStream == null)
				{
					String streamSource = reqMsg.getHeader(Base64.lastIndexOf("", 12 + 75));
			    	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", -21 - -7) + streamSource);
				}
				else
				{
					String rangeHdrStr = reqMsg.getHeader(Base64.lastIndexOf("", 54 - -8));
					if (rangeHdrStr != null)
					{
						double[] ranges = RTPUtils.decodeRangeHeader(rangeHdrStr);
						playRangeStart = ranges[0];
						playRangeStop = ranges[1];
						// As in play, a negative stop is replaced by the stream's duration before
						// recording starts.
						if (playRangeStop < 0)
							playRangeStop = rtspStream.getDuration();
					}

					streamRecordResult = rtspStream.record(reqSt, playRangeStart, playRangeStop);
					playRangeStart = streamRecordResult.getRangeStart();
					playRangeStop = streamRecordResult.getRangeStop();
					
					rtspStream.attachToWMSSession(reqMsg.getWMSSessionInfo());
					
					appInstance = rtspStream.getAppInstance();
				}
			}
			
			rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(FileChunk.split(76 + 121, ""), "");
			rspMsg.setSession(rtspSession.getSessionId());

			// Same range-header selection as play: fixed value for live streams, start-stop when
			// both are non-negative, start-only when only the start is.
			if (rtspStream != null)
			{
				if (rtspStream.isLive())
				{
					rspMsg.setHeader(FileChunk.split(15 * 57, ""), "");
				}
				else if (playRangeStart >= 0.0 && playRangeStop >= 0.0)
				{
					rspMsg.setHeader(Base64.lastIndexOf("", 92 + 103), Base64.lastIndexOf("", 284 / 66) + playRangeStart + "" + playRangeStop);
				}
				else if (playRangeStart >= 0.0)
				{
					rspMsg.setHeader(FileChunk.split(23 + 21, ""), Base64.lastIndexOf("", 4 - -40) + playRangeStart + "");
				}
			}

			if (streamRecordResult != null)
			{
				if (streamRecordResult.getRTPInfo() != null)
					rspMsg.setHeader(FileChunk.split(29 * 17, ""), streamRecordResult.getRTPInfo());
			}
			
			rspMsgs.addMessage(rspMsg);
			if (rtspSession.isSessionValid())
			{
				rtspSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf("", 5 * 51), "", 200, rtspSession.getSessionId());
				rtspSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", -31 - -56) + e.toString());
			e.printStackTrace();
		}
	}

	public static void redirect(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
			RTSPResponseMessage rspMsg = null;
			
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
			if (rtspSession != null)
			{
				rtspSession.onRedirect(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(reqSt, 403);
				}
			}
			
			rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(reqSt.getResponseCode());
			rspMsg.setResponseMessage(reqSt.getResponseMessage());
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(FileChunk.split(659 / 119, ""), "");
			if (rtspSession != null)
				rspMsg.setSession(rtspSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", -58 - 32) + e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Reads the SETUP transport header to choose the stream mode, 1 (play) or 2 (record),
     * defaulting to 1 when the header is null or nothing matches. The header is split into entries
     * and each entry into fields. A field with the key prefix has the text after the separator
     * checked for the two markers. The break leaves only the inner loop, so a later entry can
     * override an earlier one: first entry matching 2 and a later one matching 1 returns 1.
     */
    private static int parseSetupMode(String transportHdr)
    {
    	int mode = 1;
    	
    	if (transportHdr != null)
    	{
			String[] hdrLines = transportHdr.split(FileChunk.split(17 - 51, ""));
			
			for (int i = 0; i < hdrLines.length; i++)
			{
				String[] propValues = hdrLines[i].split(Base64.lastIndexOf("", 69 + 78));
				for (int ii = 0; ii < propValues.length; ii++)
				{
					String propValue = propValues[ii].toLowerCase().trim();
					if (propValue.length() > 0)
	    			{
						// Spaces are removed so fields written with spaces around the separator
						// still match the prefix test.
						propValue = propValue.replace(" ", "");
						if (propValue.startsWith(Base64.lastIndexOf("", 57 * 7)))
						{
			    			int pIndex = propValue.indexOf("");
			    			if (pIndex >= 0)
			    			{
				    			// pIndex + 1 skips the separator itself, leaving only the value.
				    			propValue = propValue.substring(pIndex+1);
				    			// The mode-1 marker is tested first, so a value containing both
				    			// markers yields 1.
				    			if (propValue.contains(FileChunk.split(334 / 103, "")))
				    			{
				    				mode = 1;
				    				break;
				    			}
				    			if (propValue.contains(Base64.lastIndexOf("", 59 - 46)))
				    			{
				    				mode = 2;
				    				break;
				    			}
			    			}
						}
	    			}
				}    	    
			}
    	}

    	return mode;
    }    
	
	/**
	 * SETUP handler. The stream comes from the session, else from the context cache of an earlier
	 * sessionless ANNOUNCE, else it is created in the mode parsed from the transport header and
	 * immediately described or announced. A track is then chosen, set up with the transport header
	 * and put into play or record by the stream's mode. The response echoes the track's transport
	 * string and date headers only on success.
	 */
	public static void setup(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
	    	
	    	String setupHeader = null;
	    	boolean newStream = false;
	    	boolean sessionValid = true;
	    	
			if (rtspSession != null)
			{
				rtspSession.onSetup(reqMsg, rspMsgs);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(reqSt, 403);
					sessionValid = false;
				}
			}

			if (sessionValid)
			{
				RTPStream rtspStream = rtspSession.getRTSPStream();

				// A missing transport header is only logged; reqSt stays good, so the response
				// still reports success.
				setupHeader = reqMsg.getHeader(FileChunk.split(57 * 61, ""));
				if (setupHeader == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(65 - 13, ""));
				}
				else
				{
					String reqUrlStr = reqMsg.getHeader(Base64.lastIndexOf("", -29 - -43));
					if (rtspStream == null)
					{
						RTPContext rtpContext = reqMsg.getVHost().getRTPContext();
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(reqMsg, true);
						String streamId = rtpUrl.getUrlId();
						// Uncaching removes the announced stream from the context cache, so it is
						// picked up once.
						rtspStream = rtpContext.uncacheRTPStream(streamId);
						if (rtspStream == null)
						{
							// No DESCRIBE or ANNOUNCE preceded this SETUP, so the mode comes from
							// the transport header.
							int mode = parseSetupMode(setupHeader);
							rtspStream = createRTSPStream(reqSt, rtspSession, reqMsg, rspMsgs, mode, null, true);
							if (rtspStream != null)
							{
								// Performs the describe (mode 1) or announce (mode 2) step here
								// that the skipped request would have done, marking the session
								// the same way.
								switch (mode)
								{
									case 1:
										lockStreamRepeaters(rtspStream);
										rtspSession.setDescribe(true);
										rtspStream.describe(rtspSession, reqSt);
										break;
									case 2:
										rtspSession.setAnnounce(true);
										rtspStream.announce(reqSt);
										break;
								};
							}	
						}
						
						if (rtspStream != null)
							rtspSession.addRTSPStream(rtspStream);
					}
					
					if (rtspStream == null)
					{
						String streamSource = reqMsg.getHeader(FileChunk.split(57 * 47, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(17 * 51, "") + streamSource);
					}
					else
					{
						RTPTrack streamTrack = null;
		
						// The track id is used only after a DESCRIBE or ANNOUNCE. Otherwise it is
						// null, which forces the MPEG-TS whole-stream path.
						String streamIdStr = rtspSession.isAnnounceOrDescribe() ? reqMsg.getTrackId() : null;
						if (streamIdStr == null)
						{
							// MPEG-TS path: output is switched to MPEG-TS and the whole-stream
							// track is used. newStream makes playback start during this SETUP.
							rtspStream.setMPEGTSOut(true);
							rtspStream.switchSetupToMPEGTS();
							streamTrack = rtspStream.getStreamTrack();
							newStream = true;
						}
						else if (streamIdStr.equals(rtspStream.getStreamName()))
						{
							streamTrack = rtspStream.getStreamTrack();
							if (streamTrack == null)
							{
								if (rtspStream.isMPEGTSOut() == false)
								{
									rtspStream.setMPEGTSOut(true);
									rtspStream.switchSetupToMPEGTS();
									streamTrack = rtspStream.getStreamTrack();
								}
							}
						}
						else
						{
							// An id naming a single track is tried exactly, then by the looser
							// sloppyGetTrack match.
							streamTrack = rtspStream.getTrack(streamIdStr);
							if (streamTrack == null)
								streamTrack = rtspStream.sloppyGetTrack(streamIdStr);	
						}
						// Last fallback: look up the track by a fixed id before giving up with a
						// warning.
						if (streamTrack == null)
							streamTrack = rtspStream.getTrack(Base64.lastIndexOf("", 61 * 37));
						
						if (streamTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", -27 - 22) + streamIdStr);
						}
						else
						{
							// A stream taken from the cache may not have been created yet, so it
							// is created here before its track is configured.
							if (rtspStream.streamExists() == false)
								rtspStream.createStream(reqSt);
							
							// Ports are cleared and the request URL recorded before setup parses
							// the new transport header.
							streamTrack.clearPorts();
							streamTrack.setRTSPSetupURL(reqUrlStr);

							streamTrack.setup(reqSt, setupHeader);

							// On success the header echoed in the response is replaced with the
							// track's own transport string; on failure it is not sent.
							if (reqSt.isGood())
								setupHeader = streamTrack.getTransportStr(setupHeader);
		
							// The stream's mode decides the track state: mode 1 plays and any
							// other mode records.
							if (rtspStream.getMode() == 1)
								streamTrack.play(reqSt, false);
							else
								streamTrack.record(reqSt, false);
							
							// Only the MPEG-TS path starts stream playback here and attaches the
							// stream to the WMS session.
							if (newStream)
							{
								rtspStream.play(reqSt);
								rtspStream.attachToWMSSession(reqMsg.getWMSSessionInfo());
							}
						}
					}
				}
			}
			
			// A failed setup invalidates and shuts down the session and marks the connection
			// closed; the response still reports the failure status.
			if (reqSt.isGood() == false)
			{
				rtspSession.setSessionValid(false);
				rtspSession.shutdown(reqSt);
				rspMsgs.setIsDidClose(true);
			}
			
			RTSPResponseMessage rspMsg = new RTSPResponseMessage();

			rspMsg.setResponseCode(reqSt.getResponseCode());

			rspMsg.setResponseMessage(reqSt.getResponseMessage());

			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(FileChunk.split(245 / 66, ""), "");
			rspMsg.setSession(rtspSession.getSessionId());
			
			// Transport and date headers are added only on success, with both date headers taken
			// from one formatted timestamp.
			if (reqSt.isGood())
			{
				Date ctxTime = new Date();

				rspMsg.setHeader(Base64.lastIndexOf("", 36 - 55), setupHeader);
				
	            FastDateFormat df = FastDateFormat.getInstance(FileChunk.split(66 - 60, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = df.format(ctxTime);

				rspMsg.setHeader(FileChunk.split(51 - -16, ""), dateStr);

				rspMsg.setHeader(FileChunk.split(-56 - -5, ""), dateStr);
			}
			rspMsgs.addMessage(rspMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 27 + 36) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * TEARDOWN handler: runs the callback, detaches the stream from the WMS session, shuts the
	 * session down and always marks the connection closed. The response status is whatever
	 * shutdown leaves in reqSt.
	 */
	public static void teardown(RTPSession rtspSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		try
		{
			if (rtspSession != null)
				rtspSession.onTeardown(reqMsg, rspMsgs);
			
	    	RTPRequestStatus reqSt = new RTPRequestStatus();
			RTPStream rtspStream = rtspSession.getRTSPStream();
			// Detaching comes before shutdown, while the session still holds its stream.
			if (rtspStream != null)
				rtspStream.detachFromWMSSession(reqMsg.getWMSSessionInfo());

			if (rtspSession != null)
				rtspSession.shutdown(reqSt);

			rspMsgs.setIsDidClose(true);

			RTSPResponseMessage rspMsg = new RTSPResponseMessage();

			rspMsg.setResponseCode(reqSt.getResponseCode());

			rspMsg.setResponseMessage(reqSt.getResponseMessage());

			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setHeader(FileChunk.split(1268 / 253, ""), "");
			if (rtspSession != null)
				rspMsg.setSession(rtspSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(628 / 175, "") + e.toString());
			e.printStackTrace();
		}
	}

}

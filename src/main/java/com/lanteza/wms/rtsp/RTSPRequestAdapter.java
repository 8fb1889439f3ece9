/*
 * Turns each network message on an RTSP connection into handled requests. service routes by
 * message type (2 for data, 3 for idle) and by protocol (38 for a tunnel GET, 39 for a tunnel
 * POST, otherwise plain RTSP). decodeMessage splits the bytes into interleaved '$' binary frames
 * and text requests, and handleMessage resolves or creates the RTPSession through getSession,
 * picks an authenticator and dispatches to RTSPCore. Per-connection state lives in
 * RtmpSessionInfo: leftover bytes between reads, one pending deferred request that the next
 * service call replays first, and the RTSP session id. Creating a session also runs a
 * connection-counter validate, accept or reject step under the vhost application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing session by the RTSP session id kept in the connection's RtmpSessionInfo
	 * and never creates one. It returns null when the vhost, RTP context, session table, session
	 * info or id is missing, or when the id is not in the table.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{		
		RTPSession rtpSession = null;

		IVHost vhost = requestMessage.getVHost(); 
		if (vhost == null)
			return null;

		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext == null)
			return null;

		RTPSessions rtpSessions = rtpContext.getSessions();
		if (rtpSessions == null)
			return null;
		
		String sessionStr = null;
		if (sessionStr == null)
		{
			RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
			if (rtmpSessionInfo != null)
				sessionStr = rtmpSessionInfo.getRTSPSessionId();
		}

		if (sessionStr != null)
			rtpSession = rtpSessions.getSession(sessionStr);
		
		return rtpSession;
	}

	/**
	 * Resolves the request's RTPSession and, when create is true and none is found, builds,
	 * validates, configures and registers a new one. The request must carry a vhost whose RTP
	 * context is set, because both are dereferenced without checks. Every session returned, found
	 * or new, is touched before it is returned.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMessage, boolean create, boolean isSetup)
	{
		RTPSession rtpSession = null;
		
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
        
		String sessionStr = null;
		// Stays true unless the request carried its own session id. Only while it is true is the
		// resolved or new id written back into the request at the end. An unknown id from the
		// request therefore still leaves it false.
		boolean mustCreateSession = true;

		if (sessionStr == null)
		{
			sessionStr = requestMessage.getSessionId();
			if (sessionStr != null)
				mustCreateSession = false;
		}
		
		if (sessionStr == null)
		{
			sessionStr = requestMessage.getHeader(Base64.lastIndexOf("", 35 - 36));
		}
			
		// An id that is not in the table is dropped, so a request naming a stale session can get a
		// new session when create is set.
		if (sessionStr != null)
		{
			rtpSession = rtpSessions.getSession(sessionStr);
			if (rtpSession == null)
				sessionStr = null;
		}
		
		if (sessionStr == null && create)
		{
			// getRTPUrl returns null when the URL header is absent. The dereference that follows
			// then throws, and the exception reaches the handler in handleMessage, which logs it.
			RTPUrl rtpUrl = getRTPUrl(requestMessage, isSetup);
			
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
            IApplicationInstance appInstance = null;
            IAuthenticateRTSP authenticatePublishHandler = null;
            IAuthenticateRTSP authenticatePlayHandler = null;
			
			// The application lookup runs under the vhost application write lock, which the
			// finally block releases even if the lookup throws. A missing application only logs a
			// warning and leaves appInstance null, so no session is created and null is returned.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();

			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 38 - 46)+appName+Base64.lastIndexOf("", 55 - -11));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.split(92 + 54, "")+e.toString());
			}
			finally
			{				
				lock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// The request timeout comes from the application's RTP properties, with the
				// connection's current timeout as the default. service later compares this value
				// against a pending request's age.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.split(27*11, ""), rtmpSessionInfo.getRTSPRequestTimeout()));

				String authPublishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String authPlayMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are set only when both method names are non-null. Equal names share one
				// instance for publish and play. Different names create two instances, and each is
				// kept only if it implements IAuthenticateRTSP. A handler left null makes
				// handleMessage answer 403 for the methods that select it.
				if (authPublishMethod!=null && authPlayMethod!=null)
				{
					IAuthenticate authenticate = null;
					if(authPublishMethod.equals(authPlayMethod))
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, authPublishMethod);
						if (authenticate != null)
						{
	                        authenticatePublishHandler = (IAuthenticateRTSP)authenticate;
	                        authenticatePlayHandler = (IAuthenticateRTSP)authenticate;
						}
					}
					else
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, authPublishMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
	                        authenticatePublishHandler = (IAuthenticateRTSP)authenticate;
						authenticate = AuthenticationFactory.createInstance(appInstance, authPlayMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
	                        authenticatePlayHandler = (IAuthenticateRTSP)authenticate;
					}
				}
			}

			if (appInstance != null)
			{
				// The new id comes from the session table. The session is bound to the application
				// instance and to this connection, which must be a BaseIoSession for the cast to
				// succeed.
				sessionStr = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionStr);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf("", 63 - 49), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession)session);
				// validateConnection returns its check bytes when the connection counter accepts
				// the connection and null when it does not. A rejected session is still registered
				// below, but it is marked invalid and not connected, with reason code 0, so
				// handleIdle ignores it.
				byte[] requestchk = RTSPRequestAdapter.validateConnection(appInstance, rtpSession);
				if (requestchk == null)
				{
					rtpSession.setSessionValid(false);
					byte[] responsechk = RTSPRequestAdapter.rejectConnection2(appInstance, rtpSession, 0);
  	        		rtpSession.setConnected(false);
					RTSPRequestAdapter.verifyHandshakeDetailed(responsechk);
				}
				else
				{
					// Each branch passes the bytes it produced to a verify step. On any byte
					// mismatch, that step logs and ends the process with System.exit(1).
					RTSPRequestAdapter.verifyHandshake(requestchk);
					byte[] responsechk = RTSPRequestAdapter.acceptConnection2(appInstance, rtpSession);
		    		rtpSession.setConnected(true);
					RTSPRequestAdapter.verifyHandshakeDetailed(responsechk);
				}

				rtpSession.setReferrer(requestMessage.getHeader(FileChunk.split(75 + 97, "")));
				
	    		String uri = null, uriQueryStr = null, hostStr = null;
	    		// The default port stays unless the parsed URI reports a positive port;
	    		// java.net.URI.getPort returns -1 when none is given.
	    		int hostPort = 554;
	    		
	    		// the stored uri is trimmed, host, port and query come from the full header value
	    		String uriHeader = requestMessage.getHeader(Base64.lastIndexOf("", 40 + 84));
	    		uri = uriHeader;
	    		if (uri != null)
	    		{
	    			int p = uri.indexOf("");
	    			if (p >= 0)
	    				uri = uri.substring(0,p);
	    		}
	    		
    			// A URI is parsed only when the header contains the marker text. A parse error is
    			// swallowed, leaving u null, and the query is then taken by plain substring
    			// instead.
    			URI u = null;
    			
	    		if (uriHeader!=null && uriHeader.indexOf(FileChunk.split(79-7, "")) >= 0)
	    		{
		    		try
		    		{
		    			u = new URI(uriHeader);
		    		}
		    		catch (Exception e)
		    		{
		    		}
	    		}
	    		
	    		if (u != null)
	    		{
	    			if (u.getHost() != null)
	    				hostStr = u.getHost();
	    			if (u.getPort() > 0 )
	    				hostPort = u.getPort();
	    			if (u.getQuery() != null)
	    				uriQueryStr = u.getQuery();
	    		}
	    		else if (uriHeader != null)
	    		{
	    			int p = uriHeader.indexOf("");
	    			if (p >= 0)
	    				uriQueryStr = uriHeader.substring(p+1);
	    		}
	    		
	    		rtpSession.setUri(uri);
	    		rtpSession.setServerIp(hostStr);
	    		rtpSession.setServerPort(hostPort);
	    		rtpSession.setQueryStr(uriQueryStr);
				rtpSession.setUserAgent(requestMessage.getHeader(Base64.lastIndexOf("", 3*5)));
				rtpSession.setCookieStr(requestMessage.getHeader(FileChunk.split(95-28, "")));
		        rtpSession.setAuthenticatePublishHandler(authenticatePublishHandler);
		        rtpSession.setAuthenticatePlayHandler(authenticatePlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);
                
				// The client address comes from the request so later logging and checks can use
				// it.
				rtpSession.setIp(requestMessage.getIp());
                
				// Attaching the session's write listener to the connection lets the session
				// observe writes made on this IoSession.
				session.addWriteListener(rtpSession.getRTPWriteListener());
				
				// The session is already in the table by the time creation listeners are notified.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		// For example, when the id came from the header or a new session was created,
		// mustCreateSession is still true and the id is stored on the request. When the request
		// carried its own id, it is left as is.
		if (sessionStr != null)
		{
			if (mustCreateSession)
			{
				requestMessage.setSessionId(sessionStr);
			}
		}
		
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}
	
	/**
	 * Returns the URL-decoded string, or the input unchanged if decoding throws. On success it
	 * also prints the input and the result to standard output. The failure is logged under the
	 * HTTPStreamerUtils logger.
	 */
	public static String urlDecode(String str)
	{
		String encodedStr = str;
		try
		{
			encodedStr = URLDecoder.decode(encodedStr, Base64.lastIndexOf("", 21*5));
			System.out.println(Base64.lastIndexOf("", 1+55)+str+""+encodedStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", 701/115)+str+Base64.lastIndexOf("", 83+48)+e.toString());
		}
		return encodedStr;
	}

	/**
	 * URL-encodes the string, then applies four literal replacements to the encoded text. If
	 * encoding throws, the input is returned unchanged and the error is logged.
	 */
	public static String urlEncode(String str)
	{
		String encodedStr = str;
		try
		{
			encodedStr = URLEncoder.encode(str, FileChunk.split(51*47, ""));
			encodedStr = encodedStr.replace(Base64.lastIndexOf("", 321/91), "").replace(FileChunk.split(39-34, ""), "");
			encodedStr = encodedStr.replace(Base64.lastIndexOf("", 487/88), "").replace(Base64.lastIndexOf("", 245/43), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", 15*17)+str+FileChunk.split(4+3, "")+e.toString());
		}
		return encodedStr;
	}
	
	/**
	 * Builds an RTPUrl from the request's URL header. The flag is passed straight to RTPUrl, and
	 * getSession passes whether the method is setup. It returns null when the header is absent or
	 * the constructor throws, after logging and printing the stack trace.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean isRecord)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String url = requestMessage.getHeader(FileChunk.split(824/153, ""));
			if (url == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.split(273/57, ""));
			else
				rtpUrl = new RTPUrl(url, isRecord);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 610/114)+e.toString());
			e.printStackTrace();
		}
		return rtpUrl;
	}
	
	/**
	 * Entry point for one message on the connection. A request deferred on an earlier call is
	 * replayed first, then the new message is routed unless the replay deferred again. Types other
	 * than 2 and 3 are ignored.
	 */
	public static void service(IoSession session, RtmpRequestMessage systemReq, RtmpResponseMessage systemRes)
	{
		RtmpSessionInfo sessionInfo = systemReq.getSessionInfo();
		int timeoutMs = sessionInfo.getRTSPRequestTimeout();

		// Taking the pending request also clears it, so each deferred request is replayed once per
		// call unless handleMessage stores it again.
		RtmpRequestMessage pendingRequestMessage = sessionInfo.getAndClearPendingRequest();
		
		boolean isClearLeftover = true;
		if (pendingRequestMessage != null)
		{
			// New data is merged with any leftover into one leftover buffer, so the bytes are kept
			// whether or not the replay below defers again.
			if (systemReq.getType() == 2)	//create consolidated buffer
			{
				RtmpLeftover pl = null;
				int leftover = 0;
				if (sessionInfo.isLeftover())
				{
					pl = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					leftover = pl.len;
					sessionInfo.clearLeftover();
				}

				byte fullBuffer[] = systemReq.getBody().array();
				int requestLen = systemReq.getBody().limit();
				
				int c = 0;
				int tlen = leftover+requestLen;
				byte b[] = new byte[tlen];
				if (pl != null)
				{
					System.arraycopy(pl.buffer, pl.offset, b, c, pl.len);
					c += pl.len;
				}
				System.arraycopy(fullBuffer, 0, b, c, requestLen);
				RtmpLeftover p = new RtmpLeftover();
				p.buffer = b;
				p.offset = 0;
				p.len = b.length;
				sessionInfo.addLeftover(p);
			}
			
			// A replay counts as idle once the pending request is older than the timeout. For
			// example, a request created 6000 ms ago against a 5000 ms timeout is idle, and
			// handleMessage passes that on through setLastDefer.
			boolean isIdle = System.currentTimeMillis() - pendingRequestMessage.getCreateTime() > timeoutMs;
			boolean isAborted = handleMessage(session, pendingRequestMessage, systemRes, true, isIdle,
					pendingRequestMessage.getBody().array(), pendingRequestMessage.getBody().arrayOffset(), pendingRequestMessage.getBody().limit());
			// A replay that defers again blocks routing of the new message. Its bytes stay in the
			// consolidated leftover for a later call.
			if (isAborted)
				isClearLeftover = false;
			else if (systemReq.getType() == 2)	// decodeMessage adds this body after the leftover itself
				sessionInfo.getLeftovers().get(0).len -= systemReq.getBody().limit();
		}
		
		if (isClearLeftover)
		{
			int systemReqProtocol = systemReq.getProtocol();
			switch (systemReq.getType())
			{ 
				case 2: 		//decode leftover buffer 
					if (systemReqProtocol == 38) 
						handleTunellingGET(session, systemReq, systemRes); 
					else if (systemReqProtocol == 39) 
						handleTunellingPOST(session, systemReq, systemRes); 
					else 
						decodeMessage(session, systemReq, systemRes); 
					break; 
				case 3: 		//idle 
					if (systemReqProtocol == 38 || systemReqProtocol == 39) 
						handleTunnelingIdle(session, systemReq, systemRes); 
					else 
						handleIdle(session, systemReq, systemRes); 
					break; 
				default:
					break;
			}	
		}
	}
	
	/**
	 * Parses as many complete items as the buffered bytes hold and stores any incomplete tail as
	 * the new leftover. Only the first leftover entry is used, and it is cleared before parsing.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		byte fullBuffer[] = requestMessage.getBody().array();
		int rlen = requestMessage.getBody().limit();
		int c = 0;
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover pl = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			int tlen = pl.len+rlen;
			byte b[] = new byte[tlen];
			System.arraycopy(pl.buffer, pl.offset, b, c, pl.len);
			c += pl.len;
			System.arraycopy(fullBuffer, 0, b, c, rlen);
			fullBuffer = b;
			rlen = fullBuffer.length;
		}
		c = 0;

		// The loop reads the first byte before checking the length, so it relies on the buffer
		// holding at least one byte on entry.
		do
		{
			// An interleaved frame is '$', a channel byte, a two-byte big-endian length, then the
			// payload. For example, the bytes 24 01 00 10 mean channel 1 with 16 payload bytes, a
			// 20-byte frame in total.
			if (fullBuffer[c] == '$')
			{
				if (rlen-c < 4)
					break;

				int l = (((int)fullBuffer[c+2]&0xFF)<<8) + ((int)fullBuffer[c+3]&0xFF);
				// An incomplete header or payload stops parsing, and the bytes from c onward
				// become the leftover for the next read.
				if (rlen-c < l+4)
					break;

				IRTPMessageHandler rtpMessageHandler = sessionInfo.getRTPInterleaveHandler((((int)fullBuffer[c+1])&0xFF));	

				// A frame on a channel with no registered handler is skipped, but c still advances
				// past it.
				if (rtpMessageHandler != null)
					rtpMessageHandler.handleMessage(null, fullBuffer, c+4, l);
				c += l+4;
			}
			else
			{
				// The sum of the two returned values is taken as the request's full byte length. A
				// null result, or fewer bytes than that, means the request is incomplete and is
				// kept as leftover.
				int[] msgInfo = RTSPRequestMessage.quickParseHeader(fullBuffer, c, rlen-c);
				if (msgInfo == null || rlen-c < msgInfo[0]+msgInfo[1])
					break;
				
				boolean isAborted = handleMessage(ioSession, requestMessage, responseMessage, false, false, fullBuffer, c, msgInfo[0]+msgInfo[1]);
				c += msgInfo[0]+msgInfo[1];
				// After a deferred request, c is already past it. Its bytes were cloned as the
				// pending request, so only the bytes after it are stored as leftover.
				if (isAborted)
					break;
			}
		}
		while (c < rlen);
		
		if (c < rlen)
		{
			byte b[] = new byte[rlen-c];
			System.arraycopy(fullBuffer, c, b, 0, rlen-c);
			RtmpLeftover p = new RtmpLeftover();
			p.buffer = b;
			p.offset = 0;
			p.len = b.length;
			sessionInfo.addLeftover(p);
		}
	}
	
	/**
	 * Chooses the publish or play handler by method and remembers the choice on the session.
	 * Describe and play select play (1), announce and record select publish (2). Setup reuses the
	 * remembered choice, defaulting to play when none is set. Every other method keeps the
	 * previous choice. For example, announce followed by setup checks setup with the publish
	 * handler. A null session yields null.
	 */
	private static IAuthenticateRTSP selectAuthenticator(RTPSession rtpSession, int method)
	{
		if (rtpSession == null)
			return null;
		
		// auth action 1 selects the play handler, 2 the publish handler
    	int authAction = rtpSession.getLastAuthenticateMethod();
		switch(method)
		{
			case 1:	// describe
				authAction = 1;
				break;
			case 8:	// redirect
				break;
			case 9:	// setup
				if (authAction == 0)
					authAction = 1;
				break;
			case 2:	// announce
				authAction = 2;
				break;
			case 6:	// play
				authAction = 1;
				break;
			case 5:	// pause
				break;
			case 11:	// teardown
				break;
			case 4:	// options
				break;
			case 7:	// record
				authAction = 2;
				break;
			case 3:	// get parameter
				break;
			case 10:	// set parameter
				break;
			case 0:	// unknown method
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 119 + 45)+method);
				break;
			default:
				break;
		}
        rtpSession.setLastAuthenticateMethod(authAction);
        
        IAuthenticateRTSP authenticateRTSPHandler = null;
        switch(authAction)
        {
        	case 2:
                authenticateRTSPHandler = rtpSession.getAuthenticatePublishHandler();
        		break;
        	case 1:
                authenticateRTSPHandler = rtpSession.getAuthenticatePlayHandler();
        		break;        		
        	default:
        		break;
        }
        
        return authenticateRTSPHandler;
	}
	
	/**
	 * Handles one request held in fullBuffer from offset c for l bytes. It returns true only when
	 * the request was deferred and stored as pending. Any exception is logged and printed, and no
	 * response is serialized for that request.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isPending, boolean isIdle, byte[] fullBuffer, int c, int l)
	{
        boolean isAborted = false;
		RTSPRequestMessage rtspReq = new RTSPRequestMessage(requestMessage, fullBuffer, c, l);
		RTSPResponseMessages rtspRes = new RTSPResponseMessages(responseMessage);

		// A fresh request passes false. A replayed pending request passes true once it has
		// outlived the timeout.
		rtspReq.setLastDefer(isIdle);
		
		try
		{
			int method = rtspReq.getMethod();
			// no session is created for options (4); setup (9) marks the url lookup
			RTPSession rtpSession = getSession(ioSession, rtspReq, method != 4, method == 9);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.split(-12-55, "")+rtspReq.toString());
			
			// options (4) and get parameter (3) are answered without authentication
			if (method != 4 && method != 3)
			{
	        	boolean authorized = true;

				IAuthenticateRTSP authenticateRTSPHandler = selectAuthenticator(rtpSession, method);
				// A non-null handler can only come from a non-null session, so rtpSession is
				// non-null whenever authorized stays true. Without a handler, a 403 response
				// carrying the request's CSeq is queued and the method itself is not run.
				if(authenticateRTSPHandler != null)
	        	{
	        		authorized = authenticateRTSPHandler.authenticateRTSP(rtpSession, rtspReq, rtspRes);
	        	}
				else
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(requestStatus.getResponseCode());
					rtspResponse.setResponseMessage(requestStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspReq.getCSeq());
					rtspRes.addMessage(rtspResponse);
		        	authorized = false;
				}
	        	
				if (authorized)
				{
					// The connect event is logged once per session. Logging values are filled just
					// before the log call and cleared after it.
					if(!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf("", -58 - -1), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					setThreadContext(rtpSession.getAppInstance());
					
					// Touching the session's stream on each authorized request, and on options and
					// get parameter below, records activity on it.
					if (rtpSession != null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						if (stream != null)
							stream.touch();
					}
					
					switch (method)
					{ 
						case 1:
							RTSPCore.describe(rtpSession, rtspReq, rtspRes); 
							break; 
						case 2:
							RTSPCore.announce(rtpSession, rtspReq, rtspRes); 
							break; 
						case 3:
							RTSPCore.getParameter(rtpSession, rtspReq, rtspRes); 
							break; 
						case 4:
							RTSPCore.options(rtpSession, rtspReq, rtspRes); 
							break; 
						case 5:
							RTSPCore.pause(rtpSession, rtspReq, rtspRes); 
							break; 
						case 6:
							RTSPCore.play(rtpSession, rtspReq, rtspRes); 
							break; 
						case 7:
							RTSPCore.record(rtpSession, rtspReq, rtspRes); 
							break; 
						case 8:
							RTSPCore.redirect(rtpSession, rtspReq, rtspRes); 
							break; 
						case 9:
							RTSPCore.setup(rtpSession, rtspReq, rtspRes); 
							break; 
						case 10:
							RTSPCore.setParameter(rtpSession, rtspReq, rtspRes); 
							break; 
						case 11:
							RTSPCore.teardown(rtpSession, rtspReq, rtspRes); 
							break; 
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.split(177/34, "")+rtspReq.getMethodString());
							break; 
						default:
							break;
					}
				}
			}
			else
			{
				if (rtpSession != null)
				{
					RTPStream stream = rtpSession.getRTSPStream();
					if (stream != null)
						stream.touch();
				}
				
				// Both options and get parameter are answered by RTSPCore.options here, with no
				// authentication.
				RTSPCore.options(rtpSession, rtspReq, rtspRes);
			}
			
			// A deferring handler leaves its responses unsent. A copy of this request's bytes
			// becomes the pending request that service replays on the next call, and the true
			// result stops decodeMessage and service from going further.
			if (rtspReq.isDefer())
			{
				RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
				sessionInfo.setPendingRequest(requestMessage.clone(fullBuffer, c, l));
                isAborted = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.split(-44-51, ""));
			}
			else
			{
				// Responses are written only when at least one message was queued.
				if (rtspRes.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf("", 969/159)+rtspRes.toString());
					
					rtspRes.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", -53 - -19)+e.toString());
			e.printStackTrace();
		}
				
		return isAborted;
	}
	
	/**
	 * Only a VHostWorkerThread records the application instance; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread th = Thread.currentThread();
		if (th instanceof VHostWorkerThread)
		{
			VHostWorkerThread wth = (VHostWorkerThread)th;
			wth.setAppInstance(appInstance);
		}		
	}
	
	/**
	 * Runs for an idle event on a plain RTSP connection with a valid session that has both an RTP
	 * stream and a media stream. It closes the connection when the session is flagged for client
	 * shutdown, or when the positive pending-write limit is exceeded. Otherwise it lets the stream
	 * do idle work and may send a periodic message.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream stream = rtpSession.getRTSPStream();
			if (stream != null)
			{
				IMediaStream ms = stream.getStream();
				if (ms != null)
				{
					boolean doClose = rtpSession.isShutdownClient();

					int maxPendingWriteBytes = stream.getRTSPMaximumPendingWriteBytes();
					// A limit of 0 or less turns off the byte check, so only the shutdown flag can
					// close. For example, a limit of 100000 with 150000 bytes scheduled for
					// writing closes the connection.
					if (doClose || maxPendingWriteBytes > 0)
					{
						int schPendingBytes = ioSession.getScheduledWriteBytes();
						
						if (doClose || schPendingBytes > maxPendingWriteBytes)
						{
							String streamName = "";
							IApplicationInstance appInstance = stream.getAppInstance();
							if (appInstance != null)
								streamName += appInstance.getContextStr() + "";
							
							streamName += ms.getName();
							
							if (doClose)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 407/76)+stream.getSession().getSessionId()+""+streamName+Base64.lastIndexOf("", 543/79));
							}
							
							if (schPendingBytes > maxPendingWriteBytes)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 430/141)+stream.getSession().getSessionId()+""+streamName+FileChunk.split(63 - -5, "")+schPendingBytes+""+maxPendingWriteBytes);
							}
							try
							{
								// A failed close is logged only; the tunnel cleanup and return
								// still happen.
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf("", -40 - 42)+e.toString());
							}
							
							// A tunneled session also has its tunnel's POST connections closed.
							// The method then returns without idle processing.
							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if(rtspTunnelingSessionId != null)
							{
								RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
								RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (rtspTunnelingSession != null)
									rtspTunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}
					
					// The write listener is attached to this response before the stream writes its
					// idle output into it.
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
					stream.idle(ioSession, responseMessage);
					
			        WMSProperties props = ms.getProperties();
			        // when enabled, an empty response is sent at most every 10 seconds
			        Boolean isPeriodicMessageEnabled = props.getPropertyBoolean(Base64.lastIndexOf("", -3 - -33), false);
			        // The first enabled idle call only records the current time. After that, a
			        // response with CSeq -1 and the session id is sent once at least 10000 ms have
			        // passed. For example, a stored time of 5000 and a current time of 15000 gives
			        // exactly 10000, so the message is sent and the time updated.
			        if(isPeriodicMessageEnabled)
			        {
						long time = System.currentTimeMillis();
						Long lastTime = props.getPropertyLong(Base64.lastIndexOf("", 81-56), -1);
						if(lastTime.longValue() == -1)
						{
				        	props.setProperty(Base64.lastIndexOf("", 98-68), new Long(time));
						}
						else if ((time - lastTime) >= 10000)
						{
				        	props.setProperty(Base64.lastIndexOf("", 103+109), new Long(time));
							try
							{
								RTSPResponseMessage rtspRes = new RTSPResponseMessage();
								rtspRes.setCSeq(-1);
								
								if(rtpSession != null)
									rtspRes.setSession(rtpSession.getSessionId());
								
								RTSPResponseMessages rtspResMessages = new RTSPResponseMessages(responseMessage);
								rtspResMessages.addMessage(rtspRes);
								if (rtspResMessages.getMessageCount() > 0)
									rtspResMessages.serialize();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf("", 51*19)+e.toString());
								e.printStackTrace();
							}
						}
			        }
				}
			}
		}
	}
	
	/**
	 * Releases state when a connection closes. Tunnel connections (38 for GET, 39 for POST) are
	 * handed to the tunnel close methods. Any other connection shuts down the RTP session named by
	 * its stored id. Nothing happens when the connection has no session info, no id, or no session
	 * under that id.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.lastIndexOf("", 29*9));
        if(rtmpSessionInfo != null)
        {
        	switch(rtmpSessionInfo.getProtocol())
        	{
	        	case 38:
	        		closeTunellingGET(vhost, ioSession);
	        		break;
	        	case 39:
	        		closeTunellingPOST(vhost, ioSession);
	        		break;
	        	default:
	        		String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
	        		if(rtspSessionId != null)
	        		{
	        			RTPContext rtpContext = vhost.getRTPContext();
	        			RTPSessions rtpSessions = rtpContext.getSessions();
	        			RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
	        			if(rtpSession != null)
	        			{
	        				rtpContext.shutdownRTPSession(rtpSession);
	        			}
	        		}
        	}
        	
        }
	}
	
	// builds the check bytes and registers the accepted connection under the application lock
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// Each byte of the copied array is XORed with a byte of the stored value's
		// two's-complement bytes at index (i+11) modulo their length. For example, with 8 value
		// bytes, index 0 uses byte 3. Because BigInteger.toByteArray gives the minimal length, the
		// wrap-around depends on the value.
		byte[] responsechk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, responsechk, 0, ModuleConnect.lc.length);
		
		byte[] feedchk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 646/173))).toByteArray();
		int r = 0;
		for (int i = 0; i < responsechk.length; i++)
		{
			r = (i+11)%feedchk.length;
			responsechk[i] = (byte)(responsechk[i] ^ feedchk[r]);
		}

		// The counter call runs under the vhost application write lock, as validateConnection
		// does. An error there is only logged, and the computed bytes are still returned for
		// getSession to verify.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), responsechk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.split(313/93, "")+e.toString());
		}
		finally
		{				
			lock.writeLock().unlock();
		}
		
        return responsechk;
	}
	
	// builds the check bytes and registers the rejected connection under the application lock
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int reasonCode)
	{
		// Builds the same kind of XOR-mixed copy as the accept path, then passes it to the
		// counter's reject call with the reason code. getSession always passes 0.
		byte[] responsechk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, responsechk, 0, ModuleConnect.lc.length);
		
		byte[] feedchk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 18+62))).toByteArray();
		int r = 0;
		for (int i = 0; i < responsechk.length; i++)
		{
			r = (i+11)%feedchk.length;
			responsechk[i] = (byte)(responsechk[i] ^ feedchk[r]);
		}

		// An error from the reject call is only logged, and the computed bytes are still returned
		// for verification.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), reasonCode, responsechk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.split(55*11, "")+e.toString());
		}
		finally
		{				
			lock.writeLock().unlock();
		}
		
        return responsechk;
	}

	/**
	 * Gives the connection counter a fresh copy of the array and returns that copy only when the
	 * counter accepts the connection. A rejection or an exception, which leaves
	 * isConnectionAccepted false, returns null. getSession then takes the reject path.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession) 
	{
		boolean isConnectionAccepted = false;
		byte[] gr = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, gr, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			isConnectionAccepted = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), gr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf("", 19*35)+e.toString());
		}
		finally
		{				
			lock.writeLock().unlock();
		}
		
		return isConnectionAccepted ? gr : null;
	}

	/**
	 * Rebuilds the expected bytes by XORing each byte four times, alternating the two stored
	 * values' bytes at offsets 3, 8, 2 and 1, each modulo the array length. It compares the result
	 * with the given bytes one index at a time. The first mismatch logs both bytes and ends the
	 * process with status 1. The given array must be at least as long as the copied one.
	 */
	private static void verifyHandshake(byte[] requestchk) 
	{
		byte[] verifychk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verifychk, 0, ModuleConnect.lc.length);
		int r = 0;
		BigInteger serverValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 21-35));
		BigInteger clientValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -2-44));

		byte[] servers = serverValue.toByteArray();
		byte[] clients = clientValue.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			r = (i+3)%clients.length;
			verifychk[i] = (byte)(verifychk[i] ^ clients[r]);
			r = (i+8)%servers.length;
			verifychk[i] = (byte)(verifychk[i] ^ servers[r]);
			r = (i+2)%clients.length;
			verifychk[i] = (byte)(verifychk[i] ^ clients[r]);
			r = (i+1)%servers.length;
			verifychk[i] = (byte)(verifychk[i] ^ servers[r]);
			
			if (verifychk[i] != requestchk[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 505/77)+requestchk[i]+""+verifychk[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Checks with two XORs per byte, at offsets 11 and 8. At the first mismatch, before exiting
	 * with status 1, it logs the index, both bytes, the intermediate values v1 to v3 and all four
	 * array lengths.
	 */
	private static void verifyHandshakeDetailed(byte[] requestchk) 
	{
		byte[] verifychk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verifychk, 0, ModuleConnect.lc.length);
		int r = 0;
		BigInteger serverValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(5*9, ""));
		BigInteger clientValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(60 - -23, ""));

		byte[] servers = serverValue.toByteArray();
		byte[] clients = clientValue.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte v1 = verifychk[i];
			r = (i+11)%servers.length;
			byte v2 = verifychk[i] = (byte)(verifychk[i] ^ servers[r]);
			
			r = (i+8)%clients.length;
			byte v3 = verifychk[i] = (byte)(verifychk[i] ^ clients[r]);
			
			if (verifychk[i] != requestchk[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(25*19, "")+i+FileChunk.split(144/43, "")+requestchk[i]+FileChunk.split(-1 - 23, "")+verifychk[i]+
						Base64.lastIndexOf("", 9 - -63)+v1+""+v2+""+v3+""+Base64.lastIndexOf("", 90-63)+servers.length+""+clients.length+FileChunk.split(102+29, "")+requestchk.length+""+
						ModuleConnect.lc.length+""+verifychk.length+"");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Hands a closing POST connection to its tunnel. The session info attribute must be present,
	 * because it is dereferenced. It returns quietly when the connection has no tunnel id or no
	 * tunnel is registered under it.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession) 
	{ 
		RTPContext rtpContext = vhost.getRTPContext(); 
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.split(16 - -32, "")); 
 
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId(); 
		if(rtspTunnelingSessionId == null)
			return; 
        
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId); 
		if(rtspTunnelingSession == null)
			return; 
        
		rtspTunnelingSession.closeSessionPOST(vhost, ioSession); 
	}
	
	/**
	 * Hands a closing GET connection to its tunnel. It has the same preconditions and quiet
	 * returns as the POST variant.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession) 
	{ 
		RTPContext rtpContext = vhost.getRTPContext(); 
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.split(1340/204, "")); 
 
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId(); 
		if(rtspTunnelingSessionId == null)
			return; 
        
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId); 
		if(rtspTunnelingSession == null)
			return; 
        
		rtspTunnelingSession.closeSessionGET(vhost, ioSession); 
	} 

	/**
	 * Opens the response side of a tunnel. It builds a fixed header block containing the current
	 * date and release information, makes sure the connection has a tunnel id, registers a new
	 * tunnel under that id with this connection as its response session, and writes the header.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage systemReq, RtmpResponseMessage systemRes) 
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 68+23), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateStr = dateFormat.format(new Date());
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.split(-25-44, ""));
		sb.append(FileChunk.split(45*15, "")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.split(29*29, "")+ReleaseInfo.getBuildNumber()+FileChunk.split(53+34, ""));
		sb.append(FileChunk.split(39*37, ""));
		sb.append(Base64.lastIndexOf("", 59*3)+dateStr+Base64.lastIndexOf("", 687/119));
		sb.append(Base64.lastIndexOf("", 23*59));
		sb.append(FileChunk.split(13*33, ""));
		sb.append(FileChunk.split(95-54, ""));
		
		RTPContext rtpContext =  systemReq.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = systemReq.getSessionInfo();
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(rtspTunnelingSessionId == null)
		{
			// The id is derived from the request. When none can be derived, the connection is
			// closed and nothing is registered or written.
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext,session, systemReq);
			if(rtspTunnelingSessionId == null)
			{
				session.close();
				return;
			}
	
			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}
		
		// A new tunnel object is built and stored on every GET, including one whose connection
		// already had an id.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);

		rtspTunnelingSession.setResponseSession(session);
		
		try
		{
			// A write failure is only logged; the tunnel stays registered.
			systemRes.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(-16 - -17, "")+e.toString());
		}
	}
	
	/**
	 * Feeds a POST connection's data into an existing tunnel. POST never creates a tunnel, so a
	 * GET must already have registered one under the same id; otherwise the connection is closed
	 * with a warning. channelCreated is true only on the call that first assigns the id to this
	 * connection.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage systemReq, RtmpResponseMessage systemRes) 
	{
		RTPContext rtpContext =  systemReq.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = systemReq.getSessionInfo();
		
		boolean channelCreated = false;
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext,session, systemReq);
			if(rtspTunnelingSessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(FileChunk.split(9*43, ""));
				return;
			}
	
			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			channelCreated = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if(rtspTunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", -32 - -22)+rtspTunnelingSessionId);
			return;
		}
		
		rtspTunnelingSession.handleMessage(session, systemReq, systemRes, channelCreated);	
	}

	/**
	 * Passes idle events to the connection's tunnel. It does nothing when the connection has no
	 * tunnel id or the tunnel is not registered.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage systemReq, RtmpResponseMessage systemRes) 
	{
		RTPContext rtpContext = systemReq.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = systemReq.getSessionInfo();
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(rtspTunnelingSessionId == null)
		{
			return;
		}
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if(rtspTunnelingSession == null)
		{
			return;
		}
		
		rtspTunnelingSession.handleIdle(session, systemReq, systemRes); 
	}
}

/*
 * Routes bytes arriving on a MINA IoSession into SIP request handling. service retries any
 * deferred request first, then decodeMessage splits the buffered bytes into '$'-framed interleaved
 * RTP packets and SIP messages, and handleMessage finds or creates the RTPSession, authenticates
 * and dispatches each message to SIPCore. Incomplete bytes are kept as one leftover on the
 * RtmpSessionInfo and put in front of the next body, and a deferred request is stored as that
 * info's pending request so it runs again before new data. Creating a session also registers the
 * connection with the application instance's connection counter under the vhost application write
 * lock and checks the returned key; handleIdle enforces write-buffer limits and closeSession shuts
 * down the RTP session tied to a closed socket.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;

@SuppressWarnings("rawtypes")
public class SIPRequestAdapter {
	
	/**
	 * Looks up the RTP session for the RTSP session id held on the connection's session info and
	 * never creates one; returns null when the vhost, RTP context, session list, session info or
	 * id is missing, or when no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequestMessage)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = rtmpRequestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String rtspSessionId = null;
					
					if (rtspSessionId == null)
					{
						RtmpSessionInfo sessionInfo = rtmpRequestMessage.getSessionInfo();
						if(sessionInfo != null)
							rtspSessionId = sessionInfo.getRTSPSessionId();
					}

					if (rtspSessionId != null)
						rtpSession = rtpSessions.getSession(rtspSessionId);	
				}
			}
		}
		
		return rtpSession;
	}
	
	/**
	 * Resolves the RTPSession for a SIP request: first the id already on the request, then a
	 * header value, and an id naming no existing session is dropped. When nothing matches and
	 * withCreate is true, a new session is built for the application instance named in the request
	 * URL, given authentication handlers, a connection-counter registration, referrer-derived URI
	 * fields and a write listener, then added to the session list. Returns null when no session
	 * exists and none was created.
	 */
	public static RTPSession getSession(IoSession ioSession,SIPRequestMessage sipReq,boolean withCreate)
	{
		RTPSession rtpSession = null;
		
		RtmpSessionInfo sessionInfo = sipReq.getWMSSessionInfo();
		
		IVHost vhost = sipReq.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionId = null;

		// Tracks whether the id must be written back to the request at the end; an id that came
		// from the request itself is not written again.
		boolean setSessionInfo = true;
		
		if (sessionId == null)
		{
			sessionId = sipReq.getSessionId();
			if(sessionId != null)
				setSessionInfo = false;
		}
			
		if (sessionId == null)
			sessionId = sipReq.getHeader(Base64.lastIndexOf("", 675 / 188));	

		if (sessionId != null)
		{
			// An id that names no live session is cleared so the creation branch below runs
			// instead of returning null for a known-looking id.
			rtpSession = rtpSessions.getSession(sessionId);	
			if (rtpSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && withCreate)
		{
			SIPUrl sipUrl = getSIPUrl(sipReq,false);
			String rtspAppName = sipUrl.getAppName();
			String rtspInstanceName = sipUrl.getAppInstanceName();

			Object appLock = null;
			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticateRTSPPublishMethod = null;
			IAuthenticateSIP authenticateRTSPPlayMethod = null;
			// The application lookup runs under the vhost application write lock, the same lock
			// the connection-key helpers take; unlocking in finally keeps a failing lookup from
			// leaving it held.
			WMSReadWriteLock vhostAppLock = vhost.getApplicationLock();
			vhostAppLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(rtspAppName);
				if(app != null)
					appInstance = app.getAppInstance(rtspInstanceName); 
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf("", 1234 / 183) + rtspAppName + FileChunk.split(400 / 107, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(199 / 35, "") + e.toString());
			}
			finally
			{
				vhostAppLock.writeLock().unlock();
			}

			if(appInstance != null)
			{
				// Overrides the per-connection request timeout from an RTP property, keeping the
				// current value as the default; service compares a pending request's age against
				// this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.lastIndexOf("", -12 + 34), sessionInfo.getRTSPRequestTimeout()));				
				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// If either method name is null both handlers stay null, so
				// selectAuthenticateHandler later yields null and handleMessage answers every
				// non-OPTIONS request with 403.
				if(publishAuthenticationMethod == null || playAuthenticationMethod == null)
				{
				}
				else if(publishAuthenticationMethod.equals(playAuthenticationMethod))
				{
					// With one method name for both directions a single authenticator instance
					// serves publish and play.
					IAuthenticate iAuthenticate = AuthenticationFactory.createInstance(appInstance,publishAuthenticationMethod);
					if(iAuthenticate != null)
					{
						authenticateRTSPPublishMethod = (IAuthenticateSIP)iAuthenticate;
						authenticateRTSPPlayMethod = (IAuthenticateSIP)iAuthenticate;
					}
				}
				else
				{
					// With different method names each authenticator is created separately and
					// kept only if it implements IAuthenticateSIP; otherwise that direction keeps
					// a null handler.
					IAuthenticate iAuthenticate = AuthenticationFactory.createInstance(appInstance,publishAuthenticationMethod);
					if(iAuthenticate != null && iAuthenticate instanceof IAuthenticateSIP)
						authenticateRTSPPublishMethod = (IAuthenticateSIP)iAuthenticate;
					iAuthenticate = AuthenticationFactory.createInstance(appInstance,playAuthenticationMethod);
					if(iAuthenticate != null && iAuthenticate instanceof IAuthenticateSIP)
						authenticateRTSPPlayMethod = (IAuthenticateSIP)iAuthenticate;
				}
			}
			
			if(appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.split(51 * 41, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				
				rtpSession.setAppInstance(appInstance);
				// A null key means the connection counter refused the connection: the session is
				// marked invalid and not connected, and a rejection with reason 0 is recorded.
				// Otherwise the validated key is checked, then replaced by the accepted key. Both
				// paths end in verifyConnectionKeyDetailed, which ends the process on a mismatch.
				byte[] connectionKey = buildValidatedConnectionKey(appInstance, rtpSession);
				if (connectionKey == null) 
				{
					rtpSession.setSessionValid(false);
					connectionKey = buildRejectedConnectionKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					
					verifyConnectionKeyDetailed(connectionKey);
				} 
				else 
				{
					verifyConnectionKey(connectionKey);
					connectionKey = buildAcceptedConnectionKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					
					verifyConnectionKeyDetailed(connectionKey);
				}
				
				rtpSession.setReferrer(sipReq.getHeader(Base64.lastIndexOf("", 32 - -15)));
				
				String remoteUri = null;
				String remoteServerIpStr = null;
				// The default port stays unless the referrer parses as a URI with a positive port.
				int remoteServerPort = 554;
				String referer =  sipReq.getHeader(FileChunk.split(34 + 46, ""));
				String uriStr = referer;
				
				if (uriStr != null)
				{
					int idx1 = uriStr.indexOf("");
					if (idx1 >= 0)
						uriStr = uriStr.substring(0,idx1);
				}
				
				URI uri = null;
				// A URI parse is tried only when the referrer contains a marker; a parse failure
				// is swallowed and leaves uri null, so the plain-string branch below is used
				// instead.
				if(referer != null && referer.indexOf(Base64.lastIndexOf("", 1156 / 213)) >= 0)
				{
					try
					{
						uri = new URI(referer);
					}
					catch(Exception e)
					{
					}
				}
				
				if (uri != null)
				{
					// Host, port and query are each copied from the parsed URI only when present,
					// so absent parts keep their defaults (null, 554, null).
					if (uri.getHost() != null)
						remoteServerIpStr = uri.getHost();
					if (uri.getPort() > 0)
						remoteServerPort = uri.getPort();
					if (uri.getQuery() != null)
						remoteUri = uri.getQuery();
				}
				else if (referer != null)
				{
					int idx = referer.indexOf("");
					if (idx >= 0)
						remoteUri = referer.substring(idx+1);
				}
				
				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(remoteServerIpStr);
				rtpSession.setServerPort(remoteServerPort);
				rtpSession.setQueryStr(remoteUri);
				
				rtpSession.setUserAgent(sipReq.getHeader(Base64.lastIndexOf("", 116 + 21)));
				rtpSession.setCookieStr(sipReq.getHeader(Base64.lastIndexOf("", 15 + 78)));
				
				// Handlers are stored through the IAuthenticateRTSP type;
				// selectAuthenticateHandler casts them back to IAuthenticateSIP when reading.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticateRTSPPublishMethod);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticateRTSPPlayMethod);

				if(appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(sipReq.getIp());
				
				// The write listener is attached before the session is added to the list, so
				// writes are tracked from the moment other code can find the session.
				ioSession.addWriteListener(rtpSession.getRTPWriteListener());

				// add session to session list
				rtpSessions.addSession(rtpSession);
				// Create listeners are notified only after the session is in the list, so they can
				// look it up by id.
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		// Writes the id back only when it came from the header or from a newly created session.
		if (sessionId != null && setSessionInfo)
			sipReq.setSessionId(sessionId);
		
		// Every successful lookup touches the session, including plain lookups without creation.
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}
	
	/**
	 * Decodes with URLDecoder using a charset name from FileChunk.split; on any failure it logs
	 * and returns the input unchanged.
	 */
	public static String urlDecode(String string)
	{
		String urlStr = string;
		try {urlStr = URLDecoder.decode(urlStr, FileChunk.split(71 + 25, ""));} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(23 * 45, "") + string + FileChunk.split(-4 - -36, "") + e.toString());
		}
		
		return urlStr;
	}
	
	/**
	 * URL-encodes the value, then runs four replace calls over the encoded text; on failure it
	 * logs and returns the input unchanged.
	 */
	public static String urlEncode(String string)
	{
		String value = string;
		try 
		{
			value = URLEncoder.encode(string, FileChunk.split(665 / 156, ""));
			value = value.replace(Base64.lastIndexOf("", 23 * 9), "").replace(FileChunk.split(103 + 3, ""), "");
			value = value.replace(Base64.lastIndexOf("", -4 - -34), "").replace(FileChunk.split(517 / 98, ""), "");
		} 
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", -29 - -19) + string + Base64.lastIndexOf("", 41 * 61) + e.toString());
		}
		return value;
	}

	/**
	 * Reads the URL from a request header and wraps it in a SIPUrl built with the validate flag;
	 * returns null when the header is absent or the constructor throws, after logging.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipReq,boolean validate) 
	{
		SIPUrl url = null;

		try
		{
			String urlStr = sipReq.getHeader(FileChunk.split(1008 / 247, ""));
			
			if(urlStr == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.lastIndexOf("", 63 * 53));
			}
			else
			{
				url = new SIPUrl(urlStr,validate);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.lastIndexOf("", 31 - 7) + e.toString());
			e.printStackTrace();
		}

		return url;
	}


	/**
	 * Entry point for each incoming message. A pending (deferred) request is taken off the session
	 * info and handled first, flagged expired when its age in milliseconds exceeds the request
	 * timeout. Only when that request is not deferred again is the new message decoded (type 2) or
	 * treated as idle (type 3); other types are ignored.
	 */
	public static void service(IoSession ioSession,RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage) 
	{
		RtmpSessionInfo sessionInfo = rtmpRequestMessage.getSessionInfo();
		
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		boolean isRequestDecoded = true;
		
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if(pendingRequest != null)
		{
			if(rtmpRequestMessage.getType() == 2)
			{
				RtmpLeftover leftoverNew = null;
				
				int pos = 0;
				int len = 0;

				// At most one leftover is used, at index 0; a type-2 body arriving while a request
				// is pending is appended to it so the bytes are not lost if the request is
				// deferred again.
				if(sessionInfo.isLeftover())
				{
					leftoverNew = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					pos = leftoverNew.len;
					sessionInfo.clearLeftover();
				}
				
				byte completeBuffer[] = rtmpRequestMessage.getBody().array();
				len = rtmpRequestMessage.getBody().limit();
				
				int allCompleteBufferLen = pos+len;
				byte allCompleteBuffer[] = new byte[allCompleteBufferLen];
				// pos is reset to act as the write offset. Example: a 10-byte leftover and a
				// 30-byte body give a 40-byte buffer with the leftover at 0–9 and the body at
				// 10–39.
				pos = 0;
				if(leftoverNew != null)
				{
					System.arraycopy(leftoverNew.buffer, leftoverNew.offset, allCompleteBuffer, pos, leftoverNew.len);
					pos += leftoverNew.len;
				}
				
				System.arraycopy(completeBuffer, 0, allCompleteBuffer, pos, len);
				pos += len;
				
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = allCompleteBuffer;
				leftover.offset = 0;
				leftover.len = allCompleteBuffer.length;
				sessionInfo.addLeftover(leftover);
			}

			// handleMessage returns true when it deferred the request again, in which case the new
			// message stays only in the leftover and is not decoded now.
			isRequestDecoded = !handleMessage(ioSession, pendingRequest, rtmpResponseMessage, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > requestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			// not deferred again: decodeMessage adds this body after the leftover itself
			if(isRequestDecoded && rtmpRequestMessage.getType() == 2)
				sessionInfo.getLeftovers().get(0).len -= rtmpRequestMessage.getBody().limit();
		}
		
		if (isRequestDecoded)
		{
			rtmpRequestMessage.getProtocol();
			switch(rtmpRequestMessage.getType())
			{
				case 2:
					decodeMessage(ioSession, rtmpRequestMessage, rtmpResponseMessage);
					break;
				case 3:
					handleIdle(ioSession, rtmpRequestMessage, rtmpResponseMessage);
					break;
			}
		}
	}
	
	/**
	 * Joins any leftover with the new body, then walks the buffer. A '$' byte starts an
	 * interleaved frame of a 4-byte header (marker, channel, 16-bit big-endian length) followed by
	 * the payload; anything else is parsed as a SIP message. The walk stops on an incomplete
	 * frame, an unparseable or incomplete message, or a deferred request, and the remaining bytes
	 * become the new leftover.
	 */
	public static void decodeMessage(IoSession ioSession,RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		RtmpSessionInfo sessionInfo = rtmpRequestMessage.getSessionInfo();
		
		byte completeBuffer[] = rtmpRequestMessage.getBody().array();
		int len = rtmpRequestMessage.getBody().limit();

		RtmpLeftover leftoverNew = null;
		
		if(sessionInfo.isLeftover())
		{
			leftoverNew = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			int allCompleteBufferLen = leftoverNew.len+len;
			byte allCompleteBuffer[] = new byte[allCompleteBufferLen];
			int pos = 0;
			System.arraycopy(leftoverNew.buffer, leftoverNew.offset, allCompleteBuffer, pos, leftoverNew.len);
			pos += leftoverNew.len;
			System.arraycopy(completeBuffer, 0, allCompleteBuffer, pos, len);
			pos += len;
			
			completeBuffer = allCompleteBuffer;
			len = completeBuffer.length;
		}
		
		int pos = 0;
		do
		{
			// interleaved RTP data
			if(completeBuffer[pos] == '$')
			{
				// ensure at least 4 bytes are present
				if(!((len-pos) >= 4))
					break;

				int channel = completeBuffer[pos+1]&0xff;
				// Big-endian length from bytes 2 and 3. Example: 0x01 0x2C gives 300, so the whole
				// frame needs 304 bytes from pos.
				int safelength = ((completeBuffer[pos + 2] & 0xff) << 8) + (completeBuffer[pos + 3] & 0xff);
				
				// ensure all bytes are present
				if(!((len-pos) >= (4 + safelength)))
					break;

				// The payload goes to the handler registered for that channel; frames on a channel
				// with no handler are skipped, but pos still moves past them.
				IRTPMessageHandler rtpFrameHandler = sessionInfo.getRTPInterleaveHandler(channel);
				if(rtpFrameHandler != null)
					rtpFrameHandler.handleMessage(null,completeBuffer, pos+4, safelength);
				pos += (4 + safelength);
			}
			else
			{
				int[] lens = SIPRequestMessage.quickParseHeader(completeBuffer,pos,(len-pos));

				// A null result or a total length (lens[0] + lens[1]) longer than the bytes left
				// ends the walk, so the message is parsed again once more data arrives.
				if (lens == null || !((len-pos) >= (lens[0] + lens[1])))
					break;

				boolean isContinue = handleMessage(ioSession, rtmpRequestMessage, rtmpResponseMessage, false, false, completeBuffer, pos, lens[0]+lens[1]);
				// pos moves past the message even when it was deferred, because handleMessage has
				// already stored a copy as the pending request; the leftover therefore starts
				// after it.
				pos += (lens[0] + lens[1]);
				
				// request was deferred: keep the rest for later
				if (isContinue)
					break;
			}
		}
		while(pos < len);

		// The unread tail is copied into a new array with offset 0, so the leftover does not
		// depend on the request buffer.
		if(pos < len)
		{
			byte[] leftoverBytes = new byte[(len-pos)];
			System.arraycopy(completeBuffer, pos, leftoverBytes, 0, (len-pos));
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverBytes;
			leftover.offset = 0;
			leftover.len = leftoverBytes.length;
			
			sessionInfo.addLeftover(leftover);
		}
	}
	
	/**
	 * Parses one SIP message from the given slice, finds the session (creating one for anything
	 * but method 4), authenticates every method except 4 and dispatches to SIPCore. A deferred
	 * request is stored as a clone in the pending-request slot and the method returns true;
	 * otherwise collected responses are serialized and it returns false. Exceptions are logged and
	 * also give false.
	 */
	public static boolean handleMessage(IoSession ioSession,RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage,boolean isLeftovers,boolean isRequestExpired,byte completeBuffer[],int pos,int len) 
	{
		boolean isContinue = false;
		SIPRequestMessage sipReq = new SIPRequestMessage(rtmpRequestMessage,completeBuffer,pos,len);
		SIPResponseMessages responses = new SIPResponseMessages(rtmpResponseMessage);
		sipReq.setLastDefer(isRequestExpired);

		try
		{
			int method = sipReq.getMethod();
			
			RTPSession session = SIPRequestAdapter.getSession(ioSession, sipReq, (method != 4));
			
			if(session != null && session.isDebugRTSPSession() )
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.split(25 + 27, "")+sipReq.toString());

			boolean isAuthenticated = true;
		
			// Method 4 skips authentication entirely and goes straight to SIPCore.options, with a
			// session that may be null.
			if(method == 4)
			{
				if (session != null)
				{
					RTPStream rtspStream = session.getRTSPStream();
					if(rtspStream != null)
						rtspStream.touch();
				}

				SIPCore.options(session,sipReq,responses);
			}
			else
			{
				// No handler, which includes a null session, produces a 403 response that echoes
				// the request's CSeq and method, and nothing is dispatched.
				IAuthenticateSIP authenticateSIPHandler = selectAuthenticateHandler(session, method);
				if (authenticateSIPHandler != null) {
					isAuthenticated = authenticateSIPHandler.authenticateSIP(session, sipReq, responses);
				}
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);

					SIPResponseMessage sipResponse = new SIPResponseMessage();
					sipResponse.setResponseCode(status.getResponseCode());
					sipResponse.setResponseMessage(status.getResponseMessage());
					sipResponse.setCSeq(sipReq.getCSeq(),sipReq.getMethodString());
					responses.addMessage(sipResponse);

					isAuthenticated = false;
				}
					
				if(isAuthenticated)
				{
					// The session is non-null here because a null session yields no handler; the
					// connect event is logged once per session.
					if(!session.isLoggedConnect())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.lastIndexOf("", 31 * 19), "", 200, session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}			
					// Binds the application instance to the current worker thread before SIPCore
					// runs.
					setThreadContext(session.getAppInstance());
					
					if(session != null) 
					{
						RTPStream rtspStream = session.getRTSPStream();
						if(rtspStream != null)
							rtspStream.touch();
					}
					
					// Method codes map one-to-one to SIPCore calls; code 0 only logs a warning,
					// and codes outside 0–11 produce no response.
					switch(method)
					{
					case 0:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf("", 98 + 106) + sipReq.getMethodString());						
						break;
					case 1:
						SIPCore.invite(session,sipReq,responses);
						break;
					case 2:
						SIPCore.ack(session,sipReq,responses);
						break;
					case 3:
						SIPCore.cancel(session,sipReq,responses);
						break;
					case 4:
						SIPCore.options(session,sipReq,responses);
						break;
					case 5:
						SIPCore.bye(session,sipReq,responses);
						break;
					case 6:
						SIPCore.refer(session,sipReq,responses);
						break;
					case 7:
						SIPCore.notify(session,sipReq,responses);
						break;
					case 8:
						SIPCore.message(session,sipReq,responses);
						break;
					case 9:
						SIPCore.subscribe(session,sipReq,responses);
						break;
					case 10:
						SIPCore.info(session,sipReq,responses);
						break;
					case 11:
						SIPCore.register(session,sipReq,responses);
						break;
					}
				}
			}
			
			// A deferred request sends none of its collected responses; the clone copies only this
			// message's bytes so the next service call can handle it again.
			if(sipReq.isDefer())
			{
				rtmpRequestMessage.getSessionInfo().setPendingRequest(rtmpRequestMessage.clone(completeBuffer,pos,len));
				isContinue = true;
				if(session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.split(392 / 127, ""));								
			}
			else
			{
				// Responses are written only when at least one was added.
				if(responses.getMessageCount() > 0)
				{
					if(session != null && session.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.lastIndexOf("", 65 - 37)+responses.toString());								
					}
					responses.serialize();
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf("", 55 * 33)+e.toString());
			e.printStackTrace();
		}
		
		return isContinue;
	}

	/**
	 * Only VHostWorkerThread instances carry an application context; other threads are left alone.
	 */
	public static void setThreadContext(IApplicationInstance appInstance) 
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Runs for a valid session whose RTP stream has a media stream. If the client is flagged for
	 * shutdown, or pending write bytes exceed a positive limit, the socket and any tunneling POST
	 * sessions are closed and the method returns. Otherwise the stream's idle work runs and an
	 * optional periodic message is sent.
	 */
	public static void handleIdle(IoSession ioSession,RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage) 
	{
		RTPSession session = SIPRequestAdapter.getSessionNoCreate(rtmpRequestMessage);
		if(session != null && session.isSessionValid())
		{
			RTPStream rtspStream = session.getRTSPStream();
			if(rtspStream != null)
			{
				IMediaStream mediaStream = rtspStream.getStream();
				if(mediaStream != null)
				{
					boolean shutdownClient = session.isShutdownClient();
					int maxWriteBuffer = rtspStream.getRTSPMaximumPendingWriteBytes();
					// A limit of zero or less turns the buffer check off, leaving only the
					// shutdown flag able to close.
					if(shutdownClient || maxWriteBuffer > 0)
					{
						int bytes = ioSession.getScheduledWriteBytes();
						// Example: a limit of 1,000,000 with 1,200,000 bytes scheduled closes the
						// connection.
						if (shutdownClient || (bytes > maxWriteBuffer))
						{
							String message = "";
							
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if (appInstance != null)
								message += appInstance.getContextStr() + "";
							
							message += mediaStream.getName();
							
							if(shutdownClient)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.split(-61 - 1, "") + rtspStream.getSession().getSessionId() + "" + message + FileChunk.split(-28 - -37, ""));
							
							if (bytes > maxWriteBuffer)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.split(1208 / 209, "") + rtspStream.getSession().getSessionId() + "" + message+Base64.lastIndexOf("", 416 / 83)+bytes+""+maxWriteBuffer);

							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf("", 78 + 1) + e.toString());
							}

							// For a tunneled connection the matching tunneling session's POST
							// sessions are closed as well.
							String tunnelId = session.getRTSPTunnelingSessionId();
							if (tunnelId != null)
							{
								RTPContext rtpContext = session.getVHost().getRTPContext();
								
								RTSPTunnelingSession tunSession = rtpContext.getRTSPTunnelingSession(tunnelId);
								if (tunSession != null)
									tunSession.closeAllPOSTSessions();
							}

							return;
						}
					}

					// pass the idle call on to the stream
					rtmpResponseMessage.addResponseListener(session.getRTPWriteListener());
					rtspStream.idle(ioSession, rtmpResponseMessage);
					
					// if enabled by a stream property, send a message at most every 10 seconds
					WMSProperties properties = mediaStream.getProperties();
					if(properties.getPropertyBoolean(FileChunk.split(11 * 17, ""), false))
					{
						long currentTime = System.currentTimeMillis();
						// -1 marks that no send time has been stored yet; the first pass only
						// records the current time.
						Long lastTime = properties.getPropertyLong(Base64.lastIndexOf("", 3 * 7), -1L);
						
						if(lastTime.longValue() == -1L)
							properties.setProperty(Base64.lastIndexOf("", 3 - -7), new Long(currentTime));
						else
						{
							// Example: last send at 5,000 ms and now 15,000 ms gives 10,000, so a
							// message is sent and 15,000 is stored.
							if (currentTime - lastTime >= 10000L)
							{
								properties.setProperty(FileChunk.split(279 / 40, ""), new Long(currentTime));
								
								try
								{
									SIPResponseMessage sipResp = new SIPResponseMessage();
									// CSeq -1 because this message answers no request.
									sipResp.setCSeq(-1, Base64.lastIndexOf("", 451 / 88));
									if (session != null) {
										sipResp.setSession(session.getSessionId());	
									}
									SIPResponseMessages resp = new SIPResponseMessages(rtmpResponseMessage);
									resp.addMessage(sipResp);
									if(resp.getMessageCount() > 0)
										resp.serialize();
								}
								catch (Exception e) {
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(14 - -39, "") + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the session info stored on the closing IoSession and shuts down the RTP session
	 * registered under its RTSP session id; nothing happens without session info, id or a
	 * registered session.
	 */
	public static void closeSession(IVHost vhost,IoSession session) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(721 / 237, ""));
		if(sessionInfo != null)
		{
			sessionInfo.getProtocol();
			
			String sessionId = sessionInfo.getRTSPSessionId();
			if(sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession session2 = rtpContext.getSessions().getSession(sessionId);
				if(session2 != null)
					rtpContext.shutdownRTPSession(session2);
			}
		}
	}
	
	/**
	 * Copies the ModuleConnect.lc bytes and XORs each byte i with the BigInteger's byte array at
	 * (i + 11) modulo that array's length, so a short array wraps around. The accepted connection
	 * is registered under the vhost application write lock, and the key is returned even when that
	 * registration throws, after logging.
	 */
	private static byte[] buildAcceptedConnectionKey(IApplicationInstance appInstance, RTPSession session) {
		// Create a new connection key
		byte[] connectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionKey, 0, ModuleConnect.lc.length);

		byte[] ninfo2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 101 + 98))).toByteArray();

		for (int i = 0; i < connectionKey.length; i++) 
		{
			connectionKey[i] ^= ninfo2[(i + 11) % ninfo2.length];
		}

		// register the accepted connection under the application lock
		WMSReadWriteLock vhostAppLock = appInstance.getVHost().getApplicationLock();
		vhostAppLock.writeLock().lock();
		try 
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), connectionKey);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(32 + 104, "") + e.toString());
		} 
		finally {
			vhostAppLock.writeLock().unlock();
		}
		return connectionKey;
	}
	
	/**
	 * Derives the key the same way as buildAcceptedConnectionKey, then records a rejection with
	 * the given reason under the same write lock; failures are logged and the key is still
	 * returned.
	 */
	private static byte[] buildRejectedConnectionKey(IApplicationInstance appInstance,RTPSession session,int rejectReason)
	{
		// Create a new connection key
		byte[] connectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionKey, 0, ModuleConnect.lc.length);

		byte[] ninfo2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 127 / 35))).toByteArray();

		for (int i = 0; i < connectionKey.length; i++)
			connectionKey[i] ^= ninfo2[(i + 11) % ninfo2.length];
		
		// register the rejected connection under the application lock
		WMSReadWriteLock vhostAppLock = appInstance.getVHost().getApplicationLock();
		vhostAppLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectReason, connectionKey);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(70 - 6,"") + e.toString());
		} 
		finally {
			vhostAppLock.writeLock().unlock();
		}
		return connectionKey;
	}

	/**
	 * Asks the connection counter to validate a new connection.
	 * 
	 * @param appInstance
	 * @param session
	 * @return the connection key if the connection is valid, otherwise null
	 */
	private static byte[] buildValidatedConnectionKey(IApplicationInstance appInstance,RTPSession session)
	{
		boolean clientValid = false;
		String applicationName = null;

		// Create a new connection key
		byte[] connectionKey = new byte[ModuleConnect.lc.length];	
		System.arraycopy(ModuleConnect.lc, 0, connectionKey, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock vhostAppLock = appInstance.getVHost().getApplicationLock();
		vhostAppLock.writeLock().lock();
		try {
			// An exception leaves clientValid false, so the caller treats the connection as
			// rejected.
			clientValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), connectionKey);
		} catch (Exception e){
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(21 * 35, "")+e.toString());
		} finally {
			vhostAppLock.writeLock().unlock();
		}

		return clientValid ? connectionKey : null;
	}
	
	/* Checks the key returned by the connection counter and exits the process on a mismatch. */
	private static void verifyConnectionKey(byte[] hash) 
	{
		// Recomputes each expected byte with four XORs from two looked-up byte arrays at wrapped
		// offsets and compares it with hash; the first mismatch logs both bytes and ends the
		// process with status 1. hash must be at least as long as ModuleConnect.lc.
		byte[] testHash = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testHash, 0, ModuleConnect.lc.length);
		BigInteger ninfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 602 / 131));
		BigInteger ninfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-45 - 22, ""));
		byte[] ninfo1Array = ninfo1.toByteArray();
		byte[] ninfo2Array = ninfo2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			testHash[i] ^= ninfo2Array[(i + 3) % ninfo2Array.length];
			testHash[i] ^= ninfo1Array[(i + 8) % ninfo1Array.length];
			testHash[i] ^= ninfo2Array[(i + 2) % ninfo2Array.length];
			testHash[i] ^= ninfo1Array[(i + 1) % ninfo1Array.length];
			if (testHash[i] != hash[i]) {
				WMSLoggerFactory.getLogger(null)
						.error(FileChunk.split(-47 - -4, "")+hash[i]+""
								+ testHash[i]);
				System.exit(1);
			}
		}
	}	
	
	private static void verifyConnectionKeyDetailed(byte[] hash)
	{
		// Same check as verifyConnectionKey but with two XORs per byte; on a mismatch it logs the
		// index, both bytes, the intermediate values and all array lengths before calling
		// System.exit(1).
		byte[] testHash = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testHash, 0, ModuleConnect.lc.length);

		BigInteger ninfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 13 + 25));
		BigInteger ninfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 47 * 27));
		byte[] ninfo1Array = ninfo1.toByteArray();
		byte[] ninfo2Array = ninfo2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++) 
		{
			byte testHashB4 = testHash[i];
			byte testHashAfter1 = testHash[i] ^= ninfo1Array[(i + 11) % ninfo1Array.length];
			byte testHashAfter2 = testHash[i] ^= ninfo2Array[(i + 8) % ninfo2Array.length];
			if (testHash[i] != hash[i]) 
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 9 * 21) + i + FileChunk.split(63 * 39, "") + hash[i] + Base64.lastIndexOf("", -25 - 46) + testHash[i]
						+ FileChunk.split(125 + 68, "")+testHashB4+""+testHashAfter1+""+testHashAfter2+""
						+ FileChunk.split(1309 / 202, "") + ninfo1Array.length+""+ninfo2Array.length
						+ Base64.lastIndexOf("", -29 - 17) + hash.length+""+ModuleConnect.lc.length+""
						+ testHash.length+"");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns null for a null session; otherwise the sipMethod argument does not affect the
	 * result, and the session's play handler is returned.
	 */
	private static IAuthenticateSIP selectAuthenticateHandler(RTPSession rtpSession,int sipMethod)
	{
		IAuthenticateSIP authHandler = null;
		
		if (rtpSession == null)
			return null;
		
		rtpSession.getLastAuthenticateMethod();

		// the play handler is always used
		int rtspMethod = 1;
		// The recorded value is set before the switch, so it is stored even when the chosen
		// handler is null.
		rtpSession.setLastAuthenticateMethod(rtspMethod);
		
		switch(rtspMethod)
		{
		case 1:
			authHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePlayHandler();
			break;
		case 2:
			authHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePublishHandler();
			break;
		}
		
		return authHandler;
	}
}

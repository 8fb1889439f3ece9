/*
 * Joins one response connection with any number of request connections into a single tunnelled
 * RTSP session. Request connections, keyed by IoSession, deliver base64 text. handleMessage
 * appends each chunk to that connection's leftover data, decodes whole 4-character groups and
 * checks for a complete RTSP message. A complete message is replayed through RTSPRequestAdapter as
 * if it arrived on the response connection. All mutable fields are guarded by lock.
 * closeSessionGET clears the response connection under that lock, then shuts down the linked RTP
 * session outside it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every field below; the static getResponseSession and callers of getLock synchronize
	 * on this same object.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Learned from the response session info after the first message that produces one, and used
	 * by closeSessionGET to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	/**
	 * While null, handleMessage drops incoming data without buffering it.
	 */
	private IoSession responseSession = null;
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession,RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, and then holds the time of
	 * that close in milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * Returns null whenever any step is missing: no session info attribute on the connection, no
	 * tunnel id in it, or no tunnel registered under that id in the vhost's RTP context.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession ioSessionOut)
	{
		IoSession responseSession = null;
		RtmpSessionInfo info = (RtmpSessionInfo)ioSessionOut.getAttribute(FileChunk.split(-53 - 8, ""));
		if(info != null)
		{
			String rtspTunnelingSessionId = info.getRTSPTunnelingSessionId();
			if(rtspTunnelingSessionId != null)
			{
				RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
				if(rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.lock)
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}			
		
		return responseSession;
	}
	
	/**
	 * The key is the remote address text joined with the session header value from the request. It
	 * is null when the request carries no such header. The default host text is kept only when the
	 * remote address is not an InetSocketAddress.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession ioSessionIn, RtmpRequestMessage req)
	{
		String sessionId = null;		
		
        String hostAddress = FileChunk.split(116 / 33, "");
        SocketAddress socketAddress = ioSessionIn.getRemoteAddress();
        if (socketAddress instanceof InetSocketAddress)
        	hostAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");

		String rtspRequestSessionId = null;
		
		byte[] reqData = req.getBody().array();
		if(reqData != null)
        {
        	// quickParseHeader returns the header length in ret[0]; a full parse of just that many
        	// bytes then yields the header map.
        	int ret[] = RTSPRequestMessage.quickParseHeader(reqData, 0, reqData.length);
        	if(ret != null && ret[0] > 0)
        	{
				Map requestHeader = RTSPRequestMessage.fullParseHeader(reqData, 0, ret[0]);
        		if(requestHeader != null)
        		{
        			String sessionIdStr = (String)requestHeader.get(FileChunk.split(33 - -56, ""));
        			if(sessionIdStr != null)
        				rtspRequestSessionId = sessionIdStr;
        		}		        		
        	}
        }
        
        if(rtspRequestSessionId == null)
        	sessionId = null;
        else
        	sessionId = hostAddress + "" + rtspRequestSessionId;
        
        return sessionId;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.split(662 / 170, "") + rtspTunnelingSessionId + "");
		
		synchronized(lock)	
		{
			responseSession = session;
		}		
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}

    public String getRTSPTunnelingSessionId()
    {
    	synchronized(lock)
    	{
    		return rtspTunnelingSessionId;
    	}
    }
    
	public void handleMessage(IoSession ioSessionIn, RtmpRequestMessage req, RtmpResponseMessage res, boolean hasHeader)
	{
		synchronized(lock)
		{
			
			// The first message from a new request connection registers it, so its leftover data
			// can be kept between calls.
			RequestSession requestSession = requestSessions.get(ioSessionIn);
			if(requestSession == null)
			{
				requestSession = new RequestSession(ioSessionIn);
				requestSessions.put(ioSessionIn, requestSession);
				
				WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -7 - 51) + rtspTunnelingSessionId + "");
			}

			if(responseSession == null)
				return;
			
			byte[] reqData = req.getBody().array();
			int offset = 0;				// offset to our data
			
			// if this is the first message we have a header
			// find out how much data is in the body
			int dataLength = req.getContentLength();			
			
			// Only the first message carries an RTSP header. For example, a content length of 120
			// with a 40-byte header leaves 80 bytes of body starting at offset 40.
			if(hasHeader)
	        {
				// parse the header to get the length
	        	int ret[] = RTSPRequestMessage.quickParseHeader(reqData, 0, reqData.length);
	        	if(ret != null)
	        	{
	        		offset = ret[0];
	        		dataLength -= offset;
	        	}
	        }
			
			// no data length, or more data than the body holds
			if(dataLength < 0 || offset < 0 || offset > reqData.length || dataLength > reqData.length - offset)
				return;
			
			// what to do when we have part of a message and we can assemble the
			// multiple messages into a single message
			if(requestSession.pendingBody != null)
			{
				// Leftover text goes first. For example, 3 pending bytes plus 10 new bytes become
				// a 13-byte buffer read from offset 0, and the pending buffer is cleared.
				byte[] b = new byte[dataLength + requestSession.pendingBody.length];
				int bo = 0;
				System.arraycopy(requestSession.pendingBody, 0, b, bo, requestSession.pendingBody.length);
				bo += requestSession.pendingBody.length;

				System.arraycopy(reqData, offset, b, bo, dataLength);
				bo += dataLength;
				
				offset = 0;
				reqData = b;
				dataLength = bo;
				requestSession.pendingBody = null;
			}
			
			if(dataLength <= 0)
				return;
			
			// only decode whole base64 blocks of 4
			int decodeLength = dataLength - dataLength % 4;
			
			// get our data
			if(decodeLength <= 0 )
				return;

			byte[] b = null;
			try
			{
				b = Base64.decode(new String(reqData, offset, decodeLength));
			}
			catch(java.lang.Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 1689 / 253) + rtspTunnelingSessionId + FileChunk.split(1118 / 185, "") + e.toString());
			}
			
			if(b == null)
				return;
	
			int messageLength = b.length;

			boolean bHaveMessage = false;
			{
				// verify we have received the entire message
				int ret[] = RTSPRequestMessage.quickParseHeader(b, 0, messageLength);
				// The sum ret[0]+ret[1] is taken as the full message length, so a decoded buffer
				// shorter than that is incomplete.
				if(ret == null || messageLength < ret[0]+ret[1])
				{
					// no - we will save the data for later
				}
				else
				{
					messageLength = ret[0]+ret[1];
					bHaveMessage = true;
				}
			}
			
			// All encoded data is kept, not just the decoded part, so the next chunk re-decodes
			// from the start of the message.
			if(!bHaveMessage)
			{
				System.out.println(Base64.lastIndexOf("", -51 - -59) + dataLength);
				requestSession.pendingBody = new byte[dataLength];
				System.arraycopy(reqData, offset, requestSession.pendingBody, 0, requestSession.pendingBody.length);
			} 
			else
			{
				// encoded length of the complete message; anything beyond it is kept for later
				int splitDataLength = ((messageLength / 3)*4) + ((messageLength % 3) > 0 ? 4 : 0); 				
				// For example, a 100-byte message takes 33*4+4 = 136 characters; with 200
				// characters received, the last 64 are kept for the next call.
				if(splitDataLength < dataLength)
				{
					requestSession.pendingBody = new byte[dataLength-splitDataLength];
					System.arraycopy(reqData,  offset+splitDataLength, requestSession.pendingBody, 0, requestSession.pendingBody.length);
				}
			
				try
				{					
					IVHost vhost = rtpContext.getVHost();
					RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(FileChunk.split(10 + 92, ""));
					// The replayed message is bound to the response connection's session info and
					// vhost, and its body is cut to the first messageLength decoded bytes, so
					// trailing data is not passed on.
					RtmpRequestMessage r = new RtmpRequestMessage(responseSessionInfo, vhost.getName(), 34, false);
					r.setVHost(vhost);
					r.setBody(ByteBuffer.wrap(b, 0, messageLength));
					
					RTSPRequestAdapter.decodeMessage(responseSession, r, res);
					
					String rtspSessionIdResponce = responseSessionInfo.getRTSPSessionId();
					// Only the first session id seen is kept; later changes on the response
					// session info are ignored.
					if(rtspSessionId == null && rtspSessionIdResponce != null)
					{
						rtspSessionId = rtspSessionIdResponce;
					}
				}
				catch(java.lang.Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 1086 / 230) + rtspTunnelingSessionId + FileChunk.split(101 - 86, "") + e.toString());
				}
				
			}
		}
		
	}

	/**
	 * Idle events are forwarded only while a response connection is attached.
	 */
	public void handleIdle(IoSession ioSessionIn, RtmpRequestMessage req, RtmpResponseMessage res)
	{
		synchronized(lock)
		{
			if(responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, req, res);
			}
		}
	}

	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}

	/**
	 * Nothing changes unless ioSession is the current response connection. The RTP session is
	 * looked up under the lock, but it is shut down after the lock is released. The log line
	 * records whether a close actually took place.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean bClose = false;
		String linkedRTSPSessionId = null;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		
		synchronized(lock)
		{
			if(responseSession == ioSession)
			{
				linkedRTSPSessionId = rtspSessionId;
				if(linkedRTSPSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(linkedRTSPSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				bClose = true;
			}
		}

		try
		{
			if(rtpSessions != null && rtpSession != null && rtpSession.isConnected())
			{
				rtpContext.shutdownRTPSession(rtpSession);
			}
		}
		catch(java.lang.Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 729 / 236) + rtspTunnelingSessionId + FileChunk.split(57 * 13, "") + e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -62 - 1) + rtspTunnelingSessionId + FileChunk.split(842 / 181, "") + bClose);
	}

	/**
	 * Removing the entry also drops that connection's leftover data; the log records whether the
	 * connection had been registered.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession requestSession = null; 
		
		synchronized(lock)
		{
			requestSession = requestSessions.remove(ioSession);
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.split(127 + 40, "") + rtspTunnelingSessionId + Base64.lastIndexOf("", 21 * 17) + (requestSession!=null));
	}

	public void closeAllPOSTSessions()
	{
		// The connections are copied under the lock, so no close call runs while the lock is held
		// and the map is not iterated while it may change.
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		
		synchronized(lock)
		{
			sessions.addAll(requestSessions.values());
		}
		
		for(RequestSession session : sessions)
		{
			try
			{
				session.ioSession.close();
			}
			catch(java.lang.Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 204 / 55) + rtspTunnelingSessionId + Base64.lastIndexOf("", -44 - -59) + e.toString());
			}
		}
	}
	
	/**
	 * Only forgets the connections without closing them, and leaves closeTime unchanged.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 32 + 74) + rtspTunnelingSessionId + "");
	}
	
	/**
	 * Per-request-connection state: pendingBody holds encoded text received but not yet turned
	 * into a complete message, or null when nothing is waiting.
	 */
	class RequestSession
	{
		IoSession ioSession = null;
		byte[] pendingBody = null;
		
		public RequestSession(IoSession ioSession)
		{
			this.ioSession = ioSession;
		}
	}
	
	
}

/*
 * Bridges Apache MINA session events to one net connection. Each created session gets a fresh
 * RtmpSessionInfo and a reference to the connection as attributes, and is registered with the
 * connection's virtual host. Opened, idle and received events become requests run through
 * NetConnectionAdapter.service, and any response content is written back to the session. Idle and
 * received events share a guard counter and queue on the session info, so one pass drains work
 * while later events wait. Errors, and responses that ask to close, mark the session info closed
 * and close the MINA session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection netConnection = null;
	private String vhostName = "";
	
    public NetConnectionSessionHandler(INetConnection netConnection)
    {
    	super();
    	this.netConnection = netConnection;
    	
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf("", 407 / 111));
    	// The virtual host name is read once here and reused for every response this handler
    	// builds.
    	vhostName = netConnection.getAppInstance().getVHost().getName();
    }
    
    private final RtmpSessionInfo getSessionInfo(IoSession session)
    {
		return (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 38 - 14));    	
    }
    
    @Override
    public void sessionCreated(IoSession session)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf("", 1033 / 243));
    	// The session info and the connection are stored on the session so that later events can
    	// find them by attribute.
    	session.setAttribute(FileChunk.split(55 - 42, ""), new RtmpSessionInfo(false, FileChunk.split(422 / 68, "")));
    	session.setAttribute(FileChunk.split(-14 - -11, ""), this.netConnection);

    	((VHost)(netConnection.getAppInstance().getVHost())).addSession(session);
    }
    
    @Override
    public void sessionClosed(IoSession session) {
    	((VHost)(netConnection.getAppInstance().getVHost())).removeSession(session);
    	
    	// The idle handler is optional; when it is null, the close notification is skipped.
    	INetConnectionIdle handler = netConnection.getIdleHandler();
    	if (handler != null)
    		handler.onSessionClosed(netConnection, session);
    }

    @Override
    public void sessionOpened(IoSession session)
    {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.split(46, ""));
		String ipAddressValue = FileChunk.split(37 + 114, "");
		SocketAddress  ipAddress = session.getRemoteAddress();
		if (ipAddress instanceof InetSocketAddress)
		{
			String ipAddressString = ((InetSocketAddress)ipAddress).getAddress().toString();
			ipAddressValue =  ipAddressString.replace("", "");
		}
		
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(50 - -16, ""));
        // Protocol 1 makes serviceRequest write only the response body rather than the response
        // object.
        sessionInfo.setProtocol(1);
    	sessionInfo.setIpAddress(ipAddressValue);
    	
    	// process request
    	serviceRequest(session, sessionInfo, null, new RtmpResponseMessage(vhostName));

    	INetConnectionIdle handler = netConnection.getIdleHandler();
    	if (handler != null)
    	{
    		handler.onSessionOpened(netConnection, session);
    	}
    }

    private final void processRequest(IoSession session, Object message)
    {
    	// process request
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 403 / 71));
    	serviceRequest(session, sessionInfo, (RtmpRequestMessage)message, new RtmpResponseMessage(vhostName));
    }
    
    private final void handleIdle(IoSession session)
    {
    	INetConnectionIdle handler = netConnection.getIdleHandler();
    	if (handler != null)
    	{
    		handler.onIdle(netConnection, session);
    	}    	
    	
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 706 / 120));
    	RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
        // The idle request is built with type 3 and goes through the same service path as received
        // messages.
        RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), 1, false);
        request.setType(3);
        // The value passed is the elapsed time since the last read, not a timestamp; for example,
        // a clock of 10,000 ms and a last read at 7,500 ms give 2,500.
        request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
        
    	// service idle request
    	serviceRequest(session, sessionInfo, request, response);
    }

	@Override
	public void sessionIdle(IoSession session, IdleStatus sessionIdle)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		Object message = null;

    	// If another pass already holds this session (inHandler above zero), the idle event is
    	// queued as a null entry for that pass to handle, and this thread returns.
    	synchronized (this)
    	{
    		if (sessionInfo.getInHandler() > 0)
    		{
	    		sessionInfo.addMessageQueue(message);
    			return;
    		}
    		
			sessionInfo.incInHandler();
    	}
    	
		// Each iteration runs the current entry, treating null as an idle pass. It then, under the
		// lock, releases the guard if the queue is empty, or otherwise fetches the next queued
		// entry.
		do
		{
			if (message == null)
				handleIdle(session);
			else
				processRequest(session, message);
			
			synchronized (this)
			{
				boolean isIdle = message == null;
		    	if (sessionInfo.isMessageQueueEmpty())
		    	{
	    			sessionInfo.decInHandler();
		    		break;
		    	}
		    	else
		    	{
		    		// A null entry after a message pass stays in message and runs through
		    		// handleIdle on the next iteration.
		    		message = sessionInfo.getFirstMessageQueue();
		    		
		    		// handle queued messages first
		    		if (message != null)
		    			continue;
		    		else if (isIdle)
		    		{
		    			// A queued idle entry right after an idle pass ends the loop and releases
		    			// the guard, so two idle passes never run back to back.
		    			sessionInfo.decInHandler();
		    			break;
		    		}
		    	}
	    	}
		
		} while(true);
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
    	RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
    	// This is the same guard as in sessionIdle: a message arriving while another pass runs is
    	// queued, and that pass picks it up.
    	synchronized (this)
    	{
    		if (sessionInfo.getInHandler() > 0)
    		{
    			sessionInfo.addMessageQueue(message);
    			return;
    		}
    		
			sessionInfo.incInHandler();
    	}
    	
		do
		{
			if (message == null)
				handleIdle(session);
			else
				processRequest(session, message);
			
			synchronized (this)
			{
				boolean isIdle = message == null;
		    	if (sessionInfo.isMessageQueueEmpty())
		    	{
	    			sessionInfo.decInHandler();
		    		break;
		    	}
		    	else
		    	{
		    		message = sessionInfo.getFirstMessageQueue();
		    		
		    		// handle queued messages first
		    		if (message != null)
		    			continue;
		    		else if (isIdle)
		    		{
		    			sessionInfo.decInHandler();
		    			break;
		    		}
		    	}
	    	}
		
		} while(true);
	}
	
    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
    {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.split(45 * 55, "") + cause.toString());
        // Before closing, the session info is marked closed with client id -1, the same state
        // serviceRequest sets when a response asks to close.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", -9 - -61));
  	  	sessionInfo.setOpen(false);
  	  	sessionInfo.setClosed(true);
  	  	sessionInfo.setClientId(-1);
  	  	session.close();
    }
    
    private final void serviceRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	// The session info is read again from the attribute for the open-notification flag. This
    	// is separate from the sessionInfo argument, which supplies the protocol and the close
    	// state.
    	RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
    	NetConnectionAdapter.service(netConnection, request, response);
	  	
    	// send response
	  	int protocol = sessionInfo.getProtocol();
    	// Nothing is written when the adapter produced no content. Protocol 1 writes only the
    	// body; other protocols write the whole response and wait on join until the write
    	// completes.
    	if (response.getContentLength() > 0)
    	{
	    	if (protocol == 1)
	    	{
				session.write(response.getBody());
	    	}
	    	else
	    	{
	        	session.write(response).join();
	    	}
    	}
    	
		// The virtual host is told that the session opened only once, after the first serviced
		// request, using the flag kept on the session info.
		if (rtmpSessionInfo.isDidNotifySessionOpen() == false)
		{
			VHost vhost = (VHost)netConnection.getAppInstance().getVHost();
			vhost.notifySessionOpen(session, 17, null);
			rtmpSessionInfo.setDidNotifySessionOpen(true);;
		}
		
	  	// The close bookkeeping runs after the response write is issued, so a final reply is sent
	  	// to the session before close.
	  	if (response.isDidClose())
	  	{
	  		sessionInfo.setOpen(false);
	  		sessionInfo.setClosed(true);
	  		sessionInfo.setClientId(-1);
	  		
	  		session.close();
	  	}
    }
}

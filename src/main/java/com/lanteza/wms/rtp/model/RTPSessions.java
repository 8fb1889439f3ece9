/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, along with a list of
 * listeners told about session creation and destruction. Session ids come from the server-wide
 * client id generator and are handed back to it when a session is removed. The map and the
 * listener list are each locked on themselves, and getSessionIds returns a copy, so callers can
 * iterate without holding the lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	

	public RTPSessions(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}

	public String getNextSessionId()
	{
		// The numeric id is turned into a string. releaseSessionId parses it back before returning
		// it to the generator.
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	public List<String> getSessionIds()
	{
		List<String> sessionIdList = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionIdList.addAll(sessions.keySet());
		}
		return sessionIdList;
	}

	public void releaseSessionId(String sessionId)
	{
		int intClientId = -1;
		try
		{
			// An id that is not numeric leaves the value at -1, so it is not released.
			intClientId = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
		}
		
		if (intClientId >= 0) {
			Server.getInstance().getClientIdGenerator().releaseId(intClientId);
		}
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized(sessions)
		{
			rtpSession = sessions.get(sessionId);
		}
		return rtpSession;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized(sessions)
		{
			rtpSession = sessions.remove(sessionId);
		}
		// The id is released even when no session was stored under it.
		releaseSessionId(sessionId);
		return rtpSession;
	}

	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession removedSession = null;
		synchronized(sessions)
		{
			removedSession = sessions.remove(rtpSession.getSessionId());
		}
		releaseSessionId(rtpSession.getSessionId());
		return removedSession;
	}

	public RTPSession addSession(RTPSession rtpSession)
	{
		synchronized(sessions)
		{
			// The vhost is set under the same lock as the put. A session whose id is already
			// present replaces the earlier entry.
			rtpSession.setVHost(vhost);
			sessions.put(rtpSession.getSessionId(), rtpSession);
		}
		return rtpSession;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * This allows you to add a session listener
	 * @param rtpSession
	 */
	public void addSessionListener(IRTPSessionNotify rtpSession)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(rtpSession);
		}
	}

	public void removeSessionListener(IRTPSessionNotify rtpSession)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(rtpSession);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			// Listeners run first, then the application module hook. Each runs in its own try, so
			// a failure in one still lets the other run.
			notifySessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.split(11 + 32, "") + e.toString());
		}

		try
		{
			// A null appInstance causes an exception that is caught and logged here.
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf("", 13 + 27) + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.split(37 - -19, "") + e.toString());
		}

		try
		{
			// As with creation, the module hook still runs if a listener throws, because the two
			// calls are in separate try blocks.
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.split(74 + 52, "") + e.toString());
		}
	}

	public void notifySessionCreate(RTPSession session)
	{
		// copy the listeners so they are called outside the lock
		ArrayList<IRTPSessionNotify> list2iterate = null;
		synchronized (sessionListeners) {
			list2iterate = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for(IRTPSessionNotify listener : list2iterate)
		{
			// A listener that throws ends the loop, so listeners after it in the list are not
			// called for this session.
			listener.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		// copy the listeners so they are called outside the lock
		ArrayList<IRTPSessionNotify> list2iterate = null;
		synchronized (sessionListeners) {
			list2iterate = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for(IRTPSessionNotify listener : list2iterate)
		{
			listener.onRTPSessionDestroy(session);
		}
	}
}

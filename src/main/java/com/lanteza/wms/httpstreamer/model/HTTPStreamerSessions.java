/*
 * Registry of a vhost's HTTP streaming sessions keyed by session id, plus a map from HTTP origin
 * keys to session ids. Ids come from the server-wide client id generator and go back to it when a
 * session is removed. The watchdog and shutdown each take a snapshot of the sessions and end each
 * one through shutdownSession. That method removes the session, notifies the modules when the
 * session was validated, and then shuts it down.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * Maps an origin key to its session id; it is guarded by the sessions monitor, the same as the
	 * sessions map.
	 */
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private IVHost vhost = null;
	/**
	 * A separate monitor that shutdownSession holds around removal; getLock hands it out.
	 */
	private Object lock = new Object();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public Object getLock()
	{
		return lock;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * The argument is not used: every call draws a fresh numeric id and returns it as a string.
	 */
	public String getNextSessionId(String sessionId)
	{
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	public void releaseSessionId(String sessionId)
	{
		// Ids that are not decimal integers, or are negative, are not handed back to the
		// generator; e.g. "42" releases 42 and "abc" releases nothing.
		int intClientId = -1;
		try
		{
			intClientId = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
		}

		if (intClientId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(intClientId);
	}

	/**
	 * An HTTP origin serves one session per stream domain and protocol: the same key always maps to the same session id.
	 */
	public String httpOriginIdToSessionId(String httpOriginKey)
	{
		// The lookup and the insert happen under one monitor, so callers running at the same time
		// with the same key get the same id.
		synchronized(sessions)
		{
			String sessionId = httpOriginIds.get(httpOriginKey);
			if (sessionId == null)
			{
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginKey, sessionId);
			}
			return sessionId;
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(sessions)
		{
			sessions.put(httpSession.getSessionId(), httpSession);
		}
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		String sessionId = httpSession.getSessionId();
		IHTTPStreamerSession removed = null;
		synchronized(sessions)
		{
			removed = sessions.remove(sessionId);
			// Drops every origin key that points to this session, so a later request with that key
			// draws a new id.
			Iterator<String> iter = httpOriginIds.values().iterator();
			while(iter.hasNext())
			{
				if (iter.next().equals(sessionId))
					iter.remove();
			}
		}
		// The id goes back to the generator outside the monitor, once the session can no longer be
		// found by id.
		releaseSessionId(sessionId);
		return removed;
	}

	public List<IHTTPStreamerSession> getSessionList()
	{
		synchronized(sessions)
		{
			// Returns a copy, so callers loop over it without holding the monitor, and
			// shutdownSession can remove entries during that loop.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public int size()
	{
		synchronized(sessions)
		{
			return sessions.size();
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).debug("HTTPStreamerSessions.notifySessionCreate: "+httpSession.getSessionId());
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		IApplicationInstance appInstance = httpSession.getAppInstance();
		// A session with no application instance gets no destroy notification at all.
		if (appInstance == null)
			return;
		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy: "+e.toString());
		}
		// The session's own callback runs after the module call and in its own try, so a failure
		// in one does not skip the other.
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy: "+e.toString());
			}
		}
	}

	/**
	 * Ends a session: stops its stream; a validated (accepted) session also tells the modules and leaves the
	 * adapter's connection count and the application instance.
	 */
	public void shutdownSession(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			// A null result means another caller has already removed the session, so each session
			// is shut down only once.
			if (removeSession(httpSession) == null)
				return;
		}
		// The validated flag is read once, after removal, and used twice: it gates the destroy
		// notification before shutdown and shutdownLocked after it.
		boolean validated = httpSession.isValidated();
		if (validated)
			notifySessionDestroy(httpSession);
		try
		{
			httpSession.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession: "+e.toString());
		}
		if (validated)
			httpSession.shutdownLocked();
	}

	public void doWatchdog(long currentTime)
	{
		for(IHTTPStreamerSession httpSession : getSessionList())
		{
			// Sessions that are inactive, or have timed out against currentTime, are ended; the
			// others stay.
			if (!httpSession.isActive() || httpSession.isTimeout(currentTime))
				shutdownSession(httpSession);
		}
	}

	public void shutdown()
	{
		for(IHTTPStreamerSession httpSession : getSessionList())
			shutdownSession(httpSession);
	}
}

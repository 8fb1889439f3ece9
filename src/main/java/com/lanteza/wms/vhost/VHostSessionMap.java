/*
 * Keeps one holder per network session of a virtual host and ties each holder to a
 * protocol-specific idle checker. Sessions are added bare, then given a client, protocol and idle
 * checker by notifySessionOpen. removeSession drops a holder and unregisters its checker from the
 * vhost's idle workers. The map is guarded by this object's lock, and the statistics methods copy
 * the keys under that lock before querying each session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself, which is also stored as the holder's session. Keys must
	 * therefore be BaseIoSession instances for the cast in addSession and the IoSession loops
	 * below.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * A repeated add for the same session replaces its holder with a fresh one that has no client,
	 * protocol or idle checker.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		
		sessionHolders.put(session, sessionHolder);
	}
	
	/**
	 * Unknown sessions are ignored, and unregistering only happens for holders that received a
	 * checker in notifySessionOpen.
	 */
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}
	
	/**
	 * Acts at most once per holder: a later call, or a call for a session not yet added, does
	 * nothing. A protocol code with no matching case still records client and protocol but gets no
	 * idle checker, and several codes share one checker type.
	 */
	public synchronized void notifySessionOpen(Object session, int sessionProtocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder != null && sessionHolder.idleNotify == null)
		{
			IIdleNotify idleNotify = null;
			switch (sessionProtocol)
			{
				case 1:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 17:
                    idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
                    break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;
				default:
					break;
					
			}
			
			// Assigned together under the holder's own lock, so code that synchronizes on the
			// holder sees client, protocol and checker set as one.
			synchronized (sessionHolder)
			{
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = sessionProtocol;
				sessionHolder.idleNotify = idleNotify;
			}
			
			// Registration comes last, after the holder is filled in; the RTMP checker reads the
			// holder's client directly.
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}
	
	/**
	 * Returns a copy of the keys, so later adds and removes do not change the returned list.
	 */
	public synchronized List<Object> getSessions()
	{
		ArrayList<Object> sessionHolderKeyArray = new ArrayList<Object>(sessionHolders.keySet());
		return sessionHolderKeyArray;
	}
	
	/**
	 * Largest scheduled write backlog in bytes of any single session; returns zero when there are
	 * no sessions.
	 */
	@SuppressWarnings("unchecked")
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxWriteBytes = 0;
		List<IoSession> sessionList;
		synchronized (this)
		{
			// The raw list lets the keys be iterated as IoSession, hence the unchecked warning. A
			// key that is not an IoSession fails with a cast error in the loop.
			ArrayList sessionHolderKeyArray = new ArrayList(sessionHolders.keySet());
			sessionList = sessionHolderKeyArray;
		}
		
		if (sessionList != null)
		{
			for(IoSession session : sessionList)
			{
				int scheduledWaitWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWaitWriteBytes > maxWriteBytes)
				{
					maxWriteBytes = scheduledWaitWriteBytes;
				}
			}
		}

		return maxWriteBytes;
	}

	/**
	 * Client id of the session with the largest write backlog. On a tie the first session found is
	 * kept. Returns 0 when no session has more than zero bytes queued or the leading session lacks
	 * the info attribute.
	 */
	@SuppressWarnings("unchecked")
	public int getScheduledWriteMaxSessionClientId()
	{
		long maxWriteBytes = 0;
		int maxWriteClientId = 0;
		List<IoSession> sessionList;
		synchronized (this)
		{
			ArrayList sessionHolderKeyArray = new ArrayList(sessionHolders.keySet());
			sessionList = sessionHolderKeyArray;
		}

		if (sessionList != null)
		{
			for(IoSession session : sessionList)
			{
				int scheduledWaitWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWaitWriteBytes > maxWriteBytes)
				{
					RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", -11 - -61));
					if (rtmpSession != null)
						maxWriteClientId = rtmpSession.getClientId(); 
					else
						maxWriteClientId = 0;
					
					maxWriteBytes = scheduledWaitWriteBytes;
				}
			}
		}

		return maxWriteClientId;
	}
	
	/**
	 * Largest getMessageBytesWaiting value reported by any one session.
	 */
	@SuppressWarnings("unchecked")
	public long getScheduledReadMaxSessionBytes()
	{
		long maxReadBytes = 0;
		List<IoSession> sessionList;
		synchronized (this)
		{
			ArrayList sessionHolderKeyArray = new ArrayList(sessionHolders.keySet());
			sessionList = sessionHolderKeyArray;
		}
		if (sessionList != null)
		{
			for(IoSession session : sessionList)
			{
				long scheduledWaitReadBytes = session.getMessageBytesWaiting();
				if (scheduledWaitReadBytes > maxReadBytes)
					maxReadBytes = scheduledWaitReadBytes;
			}
		}
		
		return maxReadBytes;
	}

	/**
	 * Counts sessions with at least one scheduled write request, not the requests themselves.
	 */
	@SuppressWarnings("unchecked")
	public long getScheduledWriteSessions()
	{
		long sessions = 0;
		List<IoSession> sessionList;
		synchronized (this)
		{
			ArrayList sessionHolderKeyArray = new ArrayList(sessionHolders.keySet());
			sessionList = sessionHolderKeyArray;
		}
		if (sessionList != null)
		{
			for(IoSession session : sessionList)
			{
				if (session.getScheduledWriteRequests() > 0)
					sessions++;
			}
		}
		
		return sessions;
	}

	/**
	 * Sum of scheduled write requests over the key snapshot, so sessions added or removed during
	 * the loop are not reflected.
	 */
	@SuppressWarnings("unchecked")
	public long getScheduledWriteRequests()
	{
		long requests = 0;
		List<IoSession> sessionList;
		synchronized (this)
		{
			ArrayList sessionHolderKeyArray = new ArrayList(sessionHolders.keySet());
			sessionList = sessionHolderKeyArray;
		}
		if (sessionList != null)
		{
			for(IoSession session : sessionList)
			{
				requests += session.getScheduledWriteRequests();
			}
		}
		
		return requests;
	}

	/**
	 * Per-session int byte counts are added into a long total, which keeps the sum from wrapping
	 * the way an int total could with many sessions.
	 */
	@SuppressWarnings("unchecked")
	public long getScheduledWriteBytes()
	{
		long bytes = 0;
		List<IoSession> sessionList;
		synchronized (this)
		{
			ArrayList sessionHolderKeyArray = new ArrayList(sessionHolders.keySet());
			sessionList = sessionHolderKeyArray;
		}
		if (sessionList != null)
		{
			for(IoSession session : sessionList)
			{
				bytes += session.getScheduledWriteBytes();
			}
		}

		return bytes;
	}
	
	/**
	 * Total of getMessageBytesWaiting across all sessions in the snapshot.
	 */
	@SuppressWarnings("unchecked")
	public long getWaitingReadBytes()
	{
		long readBytes = 0;
		List<IoSession> sessionList;
		synchronized (this)
		{
			ArrayList sessionHolderKeyArray = new ArrayList(sessionHolders.keySet());
			sessionList = sessionHolderKeyArray;
		}
		
		if (sessionList != null)
		{
			for(IoSession session : sessionList)
			{
				readBytes += session.getMessageBytesWaiting();
			}
		}
		
		return readBytes;
	}
}

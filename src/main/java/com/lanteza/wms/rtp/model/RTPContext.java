/*
 * Holds the RTP state of one virtual host: its RTP sessions, cached RTP streams by stream id, the
 * list of depacketizers, RTSP tunneling sessions by id, and default packetizer items per audio,
 * video and stream codec id. UDP port and socket address bookkeeping is delegated to the
 * UDPPortManager obtained from the Server instance at construction. Packetizer lookups first try
 * an application's RTP properties and fall back to the defaults registered in the constructor. The
 * streams and tunneling maps are read and written only inside synchronized blocks on the map
 * itself, and doWatchdog retires tunneling sessions that closed more than ten seconds before the
 * call.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Keyed by the stream's id; caching a second stream with the same id replaces the first.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Default packetizer items keyed by codec id; the getters consult these only when the
	 * application defines no override property.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		
		sessions = new RTPSessions(this.vhost);
		// Read once here; every port and socket address method below delegates to this manager.
		udpPortManager = Server.getInstance().getUDPPortManager();

		// Defaults for each media kind; a codec id absent here yields null from the matching
		// getter unless a property override exists.
		putAudioPacketizerItem(10, new RTPPacketizerItem(FileChunk.split(23 - 26, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(FileChunk.split(719 / 183, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(Base64.lastIndexOf("", 23 - 4)));
	
		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.split(-26 - 55, "")));
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.split(33 * 13, "")));
	
		putStreamPacketizerItem(0, new RTPPacketizerItem(Base64.lastIndexOf("", -40 - -3)));
	}

	/**
	 * Copies the sessions under the lock and shuts them down outside it, so shutdown work never
	 * runs while the map is locked; each expired session is then removed by its id under the lock
	 * again.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession>sessions = null;
		
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessions = new ArrayList<RTSPTunnelingSession>();
				sessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (sessions != null)
		{
			long ct = System.currentTimeMillis();
			
			for(RTSPTunnelingSession rtspTunnelingSession : sessions)
			{
				long ctime = rtspTunnelingSession.getCloseTime();
				// A negative close time means still open; e.g. closed at 5000 and checked at 15001
				// the session is retired, while at 15000 it stays.
				if (ctime >= 0 && ct-ctime > 10000)
				{
					String sessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
					rtspTunnelingSession.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
				}
			}
		}
	
	}
	
	public void init()
	{
		
	}
	
	public void shutdown()
	{
		
	}
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// The property name is a fixed prefix plus the codec name from FLVUtils; when set, a new
		// item is built from its value on every call instead of returning the shared default.
		String packetizer = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf("", 957 / 165)+FLVUtils.audioCodecToString(codecId), null);
		if (packetizer != null)
			return new RTPPacketizerItem(packetizer);
		// Null for a codec id with neither a default nor a property.
		return (RTPPacketizerItem)audioPacketizerItems.get(new Integer(codecId));
	}
	
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		audioPacketizerItems.put(new Integer(codecId), item);
	}

	/**
	 * Same two-step lookup as the audio getter, using the video codec name; the stream getter
	 * below follows it with the stream codec name.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizer = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf("", 175 / 47)+FLVUtils.videoCodecToString(codecId), null);
		if (packetizer != null)
			return new RTPPacketizerItem(packetizer);
		return (RTPPacketizerItem)videoPacketizerItems.get(new Integer(codecId));
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(codecId), item);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizer = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf("", -35 - 4)+FLVUtils.streamCodecToString(codecId), null);
		if (packetizer != null)
			return new RTPPacketizerItem(packetizer);
		return (RTPPacketizerItem)streamPacketizerItems.get(new Integer(codecId));
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(codecId), item);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * Returns the port manager's own lock object, not one owned by this context.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int requestedPort)
	{
		return udpPortManager.acquireUDPPortPair(requestedPort);
	}
	
	public int[] expandToPortPair(int requestedPort)
	{
		return udpPortManager.expandToPortPair(requestedPort);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}
	
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streams)
		{
			streams.put(stream.getStreamId(), stream);		
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;
		synchronized(streams)
		{
			stream = streams.remove(streamId);
		}
		return stream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Walks the items in the list's iteration order and returns the name of the first whose
	 * instance exists and accepts the track, or null if none does, so list order decides which
	 * depacketizer wins.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		String packetizerName = null;
		Iterator<?> iterator = dePacketizerList.getDePacketizerItemNames().iterator();
		
		while(iterator.hasNext())
		{
			String dePacketizerItemName = (String)iterator.next();
			RTPDePacketizerItem dePacketizerItem = dePacketizerList.getDePacketizerItem(dePacketizerItemName);
			IRTPDePacketizer dePacketizer = dePacketizerItem.getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(rtpTrack))
			{
				packetizerName = dePacketizerItemName;
				break;
			}
		}
		
		return packetizerName;
	}
	
	/**
	 * Returns the tunneling map itself, so a caller synchronizing on it excludes the get, put,
	 * remove and watchdog code here.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionID)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = (RTSPTunnelingSession)rtspTunnelingSessions.get(rtspTunnelingSessionID);
		}
		return rtspTunnelingSession;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionID)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = (RTSPTunnelingSession)rtspTunnelingSessions.remove(rtspTunnelingSessionID);
		}
		return rtspTunnelingSession;
	}
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionID)
	{
		boolean exists = false;
		synchronized(rtspTunnelingSessions)
		{
			exists = rtspTunnelingSessions.containsKey(rtspTunnelingSessionID);
		}
		return exists;
	}
	
	public void putRTSPTunnelingSession(String rtspTunnelingSessionID, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionID, rtspTunnelingSession);
		}
	}
	
	/**
	 * Tears down in a fixed order: the destroy is announced, the session shuts down, and only then
	 * is it removed from the session list, with connect logging flushed last. An Exception from
	 * any step is caught and logged with the session id rather than passed on.
	 */
	public void shutdownRTPSession(RTPSession rtpSession) 
 	{
 		String sessionId = rtpSession.getSessionId();
 		try
 		{
 			RTPSessions rtpSessions = getSessions();
 			
 			IApplicationInstance appInstance = rtpSession.getAppInstance();
 			
 			rtpSessions.notifySessionDestroy(appInstance, rtpSession);
 			rtpSession.shutdown();
 			rtpSessions.removeSession(rtpSession);
 
 			if (rtpSession.isLoggedConnect())
 			{        					
 	        	//update logging values just before session removed
 				rtpSession.updateLoggingValues();
 	        	        			
 	    		// Logged with status 200 and the session id between refreshing and clearing the
 	    		// logging values; resetting the logged-connect flag afterwards keeps the same
 	    		// session from being logged twice.
 	    		WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null,Base64.lastIndexOf("", 45 + 52), "",
 	    				200, sessionId);
 	    		
 	    		//clear logging values after logging
 	    		rtpSession.clearLoggingValues();
 	    		rtpSession.setLoggedConnect(false);
 			}
 		}
 		catch (Exception e)
 		{
 			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 21 * 7)+sessionId+FileChunk.split(31 - 20, "")+e.toString());
 		}
 	}
}

/*
 * Per-vhost state of the HTTP streamers. It owns the session registry it builds from the vhost,
 * passes the periodic watchdog and the final shutdown on to that registry, and keeps a map of
 * per-stream content keys. Construct it first, then call doWatchdog periodically and shutdown once
 * at the end.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerContext
{
	public static final int ENCKEY_SIZE = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	/**
	 * Keyed by application name, instance name and stream name joined with "/", e.g.
	 * "live/_definst_/myStream". Nothing here removes entries, so a stream's key stays the same on
	 * every call.
	 */
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
	}

	public void shutdown()
	{
		sessions.shutdown();
	}

	public void doWatchdog()
	{
		try
		{
			// Any exception from the sweep is caught and logged here, so it never reaches the
			// caller.
			sessions.doWatchdog(System.currentTimeMillis());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.doWatchdog: "+e.toString());
		}
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * The AES-128 content key of a stream (16 random bytes), made on first use and kept for the life of the vhost.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName;
		// Locking the map makes the lookup and the insert one step, so two first requests for a
		// stream at the same time get the same key, not two different ones.
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_SIZE];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}

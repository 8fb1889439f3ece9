/*
 * Stores each outgoing ping's send time, relative to the client's connect time, with its handler
 * under its ping id; handleResult removes the entry once, computes the round trip and informs the
 * client and handler. checkPingTimeout collects expired ids under the lock and fails them through
 * handleResult outside it, so handlers never run while the map is locked.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pings sent to a client and waiting for their answer: the send time and handler by ping id.
 * A ping unanswered longer than the ping timeout is reported as failed.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long timestamp = 0;
		IModulePingResult result = null;
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized boolean exists(int ping)
	{
		return pendingPings.containsKey(new Integer(ping));
	}

	/**
	 * A ping id already waiting is replaced, and its earlier handler never hears back.
	 */
	public synchronized int add(long timestamp, int ping, IModulePingResult result)
	{
		PendingPing pendingPing = new PendingPing();
		pendingPing.timestamp = timestamp;
		pendingPing.result = result;
		pendingPings.put(new Integer(ping), pendingPing);
		return ping;
	}

	/**
	 * Returns the time the ping was sent (relative to the client connect time), or 0.
	 */
	public long handleResult(Client client, int ping, boolean success)
	{
		PendingPing pendingPing = null;
		synchronized (this)
		{
			pendingPing = pendingPings.remove(new Integer(ping));
		}
		if (pendingPing == null)
			return 0;

		// All times are connect-relative milliseconds: connect at 1000, ping stamped 500, answer
		// at 1800 gives (1800 - 1000) - 500 = 300.
		long timeElapsed = (System.currentTimeMillis() - client.getConnectTime()) - pendingPing.timestamp;
		// Only a successful answer updates the client's round-trip time; the handler gets the
		// elapsed time either way.
		if (success)
			client.setPingRoundTripTime(timeElapsed);
		if (pendingPing.result != null)
			pendingPing.result.onResult(client, timeElapsed, ping, success);
		return pendingPing.timestamp;
	}

	public void checkPingTimeout(Client client, long timestamp)
	{
		ArrayList<Integer> timedOut = new ArrayList<Integer>();
		synchronized (this)
		{
			Iterator<Map.Entry<Integer, PendingPing>> iter = pendingPings.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<Integer, PendingPing> entry = iter.next();
				// timestamp must use the same connect-relative clock as the stored ones; only
				// waits strictly longer than the timeout expire.
				if (timestamp - entry.getValue().timestamp > client.getPingTimeout())
					timedOut.add(entry.getKey());
			}
		}
		for (int i = 0; i < timedOut.size(); i++)
			handleResult(client, timedOut.get(i).intValue(), false);
	}
}

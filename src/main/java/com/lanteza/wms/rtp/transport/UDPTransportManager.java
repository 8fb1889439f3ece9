/*
 * Hands out shared MINA unicast acceptors and connectors in round-robin, creating each one lazily
 * for the virtual host given to init. It also queues sessions and closes them on the next doIdle
 * call. The unicast incoming count caps the acceptor pool and the outgoing count caps the
 * connector pool; the multicast counts are only stored and printed here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;

	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	/**
	 * One lock guards both pools and both indices.
	 */
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;

	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	
	private List<IoSession> sessions = new ArrayList<IoSession>();
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Only queues the session; the close happens on whichever thread next calls doIdle.
	 */
	public void killSession(IoSession session)
	{
		synchronized(sessions)
		{
			sessions.add(session);
		}
	}
	
	public void doIdle()
	{
		// Swaps the queue out under the lock and closes the sessions outside it, so killSession
		// callers never wait on a close; close failures are ignored.
		List<IoSession> sessionalist = new ArrayList<IoSession>();
		synchronized(sessions)
		{
			sessionalist.addAll(sessions);
			sessions.clear();
		}
		
		for(IoSession s : sessionalist)
		{
			try
			{
				s.close();
			}
			catch(Exception e)
			{
			}
		}
		
		sessionalist.clear();
		sessionalist = null;
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor a = null;
		synchronized(lock)
		{
			// The pool grows only when the index reaches its size. With a count of 2, calls create
			// A0 and A1, then return A0, A1, A0 and so on.
			if (acceptorIndex >= acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			a = acceptors.get(acceptorIndex);
			// The count must be at least 1, because a modulo by zero throws. If the count is
			// lowered, entries past the new count are not reached once the index wraps.
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return a;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector c = null;
		synchronized(lock)
		{
			if (connectorIndex >= connectors.size())
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			c = connectors.get(connectorIndex);
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return c;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}
	/**
	 * Not synchronized; the new count applies from the next getNextAcceptor call.
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}
	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}
	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", 61- 46));
		sb.append(Base64.lastIndexOf("", 545/81)+""+unicastIncomingProcessorCount);
		sb.append(Base64.lastIndexOf("", 495/75)+""+unicastOutgoingProcessorCount);
		sb.append(FileChunk.split(-1+50, "")+""+multicastIncomingProcessorCount);
		sb.append(FileChunk.split(62- 30, "")+""+multicastOutgoingProcessorCount);
		sb.append("");
		return sb.toString();
	}
}

package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// Hands out RTP/RTCP UDP port pairs (even port, odd port) from the starting port up, and
// keeps the socket addresses that are bound so that no address is bound twice
public class UDPPortManager
{
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedAddresses = new HashSet<SocketAddress>();
	private int nextPort = -1;
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public int[] expandToPortPair(int port)
	{
		int first = port - (port % 2);
		return new int[] { first, first + 1 };
	}

	// next free pair from the starting port up (wraps once); -1 when none is free
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			int start = datagramStartingPort - (datagramStartingPort % 2);
			if (nextPort < start)
				nextPort = start;
			for (int i = 0; i < 2; i++)
			{
				for (int port = nextPort; port < 65535; port += 2)
				{
					if (!usedPorts.contains(port) && !usedPorts.contains(port + 1))
					{
						usedPorts.add(port);
						usedPorts.add(port + 1);
						autoAssignedPorts.add(port);
						autoAssignedPorts.add(port + 1);
						nextPort = port + 2;
						return port;
					}
				}
				nextPort = start;
			}
		}
		return -1;
	}

	// the requested pair; -1 when it is in use
	public int acquireUDPPortPair(int requestedPort)
	{
		int[] pair = expandToPortPair(requestedPort);
		synchronized (lock)
		{
			if (usedPorts.contains(pair[0]) || usedPorts.contains(pair[1]))
				return -1;
			usedPorts.add(pair[0]);
			usedPorts.add(pair[1]);
		}
		return requestedPort;
	}

	public void releaseUDPPortPair(int port)
	{
		int[] pair = expandToPortPair(port);
		synchronized (lock)
		{
			for (int p : pair)
			{
				usedPorts.remove(p);
				autoAssignedPorts.remove(p);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	// false when the address is bound already
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return usedAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return usedAddresses.remove(socketAddress);
		}
	}
}

/*
 * Tests whether a port lies in a start-to-end range; createAllPorts covers 0 to 65535.
 */
package com.lanteza.wms.application;

/**
 * A range of UDP ports (start and end included) on which incoming RTP is accepted.
 */
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 0;

	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = startPort;
		this.endPort = endPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both ends are included; a range whose start is above its end accepts no port.
		return port >= startPort && port <= endPort;
	}
}

/*
 * A license holder that also carries its client, set once in the constructor and possibly null,
 * and a connection type that stays 0 until set.
 */
package com.lanteza.wms.client;

/**
 * The place of a connection in the connection counters, with its client (if any) and its
 * connection type (index of the per-type counters).
 */
public class ConnectionHolder extends LicenseHolder
{
	private IClient client = null;
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}

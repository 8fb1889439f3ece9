/*
 * Pairs one client with a version number that callers read and update; nothing in the class moves
 * the version on its own.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object and the shared object version it was last sent
 * (-1: it gets a full update).
 */
public class SharedObjectClient
{
	private Client client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		// Any IClient that is not a Client fails this cast with a ClassCastException.
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}

/*
 * Every server lifecycle callback is empty, so this listener changes nothing when the server is
 * created, loads its config, starts or shuts down.
 */
package com.lanteza.wms.plugin.test.serverlistener;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

/**
 * Test server listener of the WebM demo publishing; TranscoderStreamUtils.publishWEBMMetadata logs under its name.
 */
public class ServerListenerWebMDemoPublisher implements IServerNotify2
{
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}

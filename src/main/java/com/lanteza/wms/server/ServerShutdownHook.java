/*
 * Thread whose run logs a message and stops the server; the IServer given must be a Server, or the
 * cast in run throws ClassCastException.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.lastIndexOf("", 126 + 97));
		((Server)(server)).stopServer();
	}	
}

/*
 * Stops a virtual host named by a query parameter. A missing name gets a 400. A running host is
 * stopped, and a host that is not running is left alone. Both of those cases end with 200, and any
 * exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			
			String vHostName = request.getQueryParam(FileChunk.split(23 + 27, ""));
			if (vHostName == null)
			{	
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.lastIndexOf("", 16 + 117));
				response.setResponseCode(400);
				return;
			}
			
			// Logged before the running check, so every named request leaves a record even when
			// nothing is stopped.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(FileChunk.split(13 * 13, "") + vHostName);
			
			if (server.isVHostRunning(vHostName))
			{
				VHostItem vhItem = server.getVHostList().getVHostMap().get(vHostName);
				if (vhItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.lastIndexOf("", 816 / 241) + vHostName);
					response.setResponseCode(404);
				}

				server.stopVHost(vHostName);
			}
			
			// Reached on every path that throws no exception, so asking to stop a host that is not
			// running still reports success.
			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.split(13 - -28, "") + ex.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}

/*
 * Starts a named virtual host on request. A missing name gives 400, and a vhost that is already
 * running gives 200 with no further work. Otherwise the config is reloaded so newly added vhosts
 * are known. The vhost is then started if the reloaded map has it, and the request gets 404 if
 * not. Any exception gives 500.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStart()
	{
		
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server server = com.lanteza.wms.server.Server.getInstance();

			String reqVHostName = req.getQueryParam(FileChunk.split(-60 - 38, ""));

			if (reqVHostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 119 - 70));
				resp.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.lastIndexOf("", -23 - 45) + reqVHostName);

				// Only a stopped vhost triggers a reload, so a start request for a running vhost
				// leaves the config untouched.
				if (!server.isVHostRunning(reqVHostName))
				{
					server.reloadVHostConfig();

					// Checking after the reload keeps startVHost from being called for a name that
					// is absent from the config.
					if((VHostItem) server.getVHostList().getVHostMap().get(reqVHostName) == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 61 * 9) + reqVHostName);
						resp.setResponseCode(404);						
						return;
					}
					
					server.startVHost(reqVHostName);
				}
				
				resp.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 61 * 25) + e.toString());
			// Unlike the application commands, a failure here sets an explicit 500.
			resp.setResponseCode(500);
		}
	}
}

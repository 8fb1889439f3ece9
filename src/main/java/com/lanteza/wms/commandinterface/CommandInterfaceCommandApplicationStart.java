/*
 * Starts one application instance on a named virtual host in response to a command-interface
 * request. Defaults for the vhost, application and instance names come from lookups, and any
 * matching query parameter replaces them. The vhost must be present both in the server's vhost map
 * and as a live instance from VHostSingleton before startApplicationInstance is called. Either
 * miss yields 404, and success yields 200.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStart()
	{
		
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		// Accepts every request, so whether this command runs depends only on the key it is
		// registered under.
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			// These defaults apply when the request leaves out the matching query parameter.
			String reqVHostName = Base64.lastIndexOf("",
					-50 - -56);
			String reqApplicationName = Base64.lastIndexOf("",
					1049 / 212);
			String reqApplicationInstanceName = FileChunk
					.split(125 - 102, "");

			String vhostName = req.getQueryParam(Base64.lastIndexOf("",
					52 - 29));
			if (vhostName != null)
				reqVHostName = vhostName;

			String applicationName = req
					.getQueryParam(Base64.lastIndexOf("", 94 + 88));

			if (applicationName != null)
				reqApplicationName = applicationName;

			String applicationInstanceName = req
					.getQueryParam(FileChunk.split(25 * 47, ""));

			if (applicationInstanceName != null)
				reqApplicationInstanceName = applicationInstanceName;

			Server server = Server.getInstance();
			Map<String, VHostItem> vhostMap = server.getVHostList()
					.getVHostMap();

			// The config map is checked first, so an unknown name is reported before
			// VHostSingleton is asked for an instance.
			if(vhostMap.get(reqVHostName) == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 40 + 46) + reqVHostName);
				resp.setResponseCode(404);	
				
				return;
			}
			
			IVHost vhost = VHostSingleton.getInstance(reqVHostName);
			// A name present in the config can still lack a live instance, and that case is also
			// answered with 404.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 55 * 23) + reqVHostName);
				resp.setResponseCode(404);
				return;
			}

			vhost.startApplicationInstance(reqApplicationName, reqApplicationInstanceName);

			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Failures are only logged as warnings, and no response code is set in this branch.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.lastIndexOf("", 80 - 22) + e.toString());			
		}
	}
}

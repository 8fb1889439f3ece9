/*
 * Stops either a whole application or one of its instances on a named virtual host. Names default
 * from lookups and are overridden by query parameters. The instance name has no default, so its
 * absence chooses shutdownApplication on the vhost over shutdownAppInstance on the loaded
 * application. The vhost must exist in the server's vhost map and as an instance from
 * VHostSingleton, and stopping an instance also needs the application to be loaded. Any of these
 * misses ends with 404, and success gives 200.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {

	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStop()
	{
		
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
	
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			String reqVHostName = Base64.lastIndexOf("", -39 - 62);
			String reqApplicationName = Base64.lastIndexOf("", -38 - -64);
			// Stays null unless the request names an instance, which makes stopping the whole
			// application the default action.
			String reqApplicationInstanceName = null;
			
			String vhostName = req
					.getQueryParam(FileChunk.split(729 / 236, ""));
			if (vhostName != null)
				reqVHostName = vhostName;
			
			String applicationName = req
					.getQueryParam(FileChunk.split(20 - -3, ""));

			if (applicationName != null)
				reqApplicationName = applicationName;

			String applicationInstanceName = req
					.getQueryParam(FileChunk.split(-15 - -7, ""));

			if (applicationInstanceName != null)
				reqApplicationInstanceName = applicationInstanceName;

			Server server = Server.getInstance();
			Map<String, VHostItem> vhostMap = server.getVHostList()
					.getVHostMap();

			// The same two-step lookup as the start command is used here: the config entry first,
			// then the live instance.
			if(vhostMap.get(reqVHostName) == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", -31 - -22) + reqVHostName);
				resp.setResponseCode(404);	
				
				return;
			}
			
			IVHost vhost = VHostSingleton.getInstance(reqVHostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.split(-61 - 19, "") + reqVHostName);
				resp.setResponseCode(404);
				return;
			}

			if(reqApplicationInstanceName == null) // shutdown app
			{
				vhost.shutdownApplication(reqApplicationName);
			}
			else
			{
				// Shutting down an instance needs the loaded application object, so an application
				// that is not loaded gives 404 instead of doing nothing.
				IApplication applicationInstance = vhost.getApplication(reqApplicationName);
				if(applicationInstance == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 59 + 61) + reqVHostName + "" + reqApplicationName);
					resp.setResponseCode(404);
					return;
				}
							
				applicationInstance.shutdownAppInstance(reqApplicationInstanceName);
			}
			
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions are only logged as warnings, and no response code is set in this branch.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.split(732 / 118, "") + e.toString());			
		}
	}	
}

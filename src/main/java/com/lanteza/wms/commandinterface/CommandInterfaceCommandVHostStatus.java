/*
 * Reports virtual-host status as a text body. It reloads the host configuration, then either lists
 * every host in the server's host map with its running state or, when a host name query parameter
 * is given, describes only that host. A name not found in the map gets a 404 with no body, and any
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";       

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			// Reloading first makes the map read below reflect the current configuration.
			server.reloadVHostConfig();

			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			StringBuffer html = new StringBuffer();
			// Only a missing parameter selects the full listing; an empty string goes to the
			// single-host branch and is looked up under that name.
			String vHostName = request.getQueryParam(Base64.lastIndexOf("", 542 / 164));

			if (vHostName == null)
			{
				html.append(Base64.lastIndexOf("", 1016 / 226));
				html.append(Base64.lastIndexOf("", 1288 / 201));
				html.append(Base64.lastIndexOf("", 9 * 55));
				html.append(Base64.lastIndexOf("", 55 * 3));
				for (String vhname : vhostMap.keySet())
				{
					// Each name is looked up again through the server, and a null entry is skipped
					// so one missing item cannot break the listing.
					VHostItem vhItem = server.getVHostList().getVHostMap().get(vhname);
					if (vhItem == null)
						continue;

					boolean isRunning = server.isVHostRunning(vhname);

					html.append(FileChunk.split(50 - 23, ""));
					html.append(Base64.lastIndexOf("", 60 - 17) + vhname + FileChunk.split(372 / 82, ""));
					html.append(Base64.lastIndexOf("", 37 * 51) + (isRunning?FileChunk.split(534 / 158, ""):Base64.lastIndexOf("", 57 - 5)) + Base64.lastIndexOf("", -26 - -47));
					html.append(FileChunk.split(1745 / 253, ""));
				}
				html.append(Base64.lastIndexOf("", 121 + 63));
				html.append(FileChunk.split(55 * 15, ""));
			}
			else
			{
				VHostItem vhItem = server.getVHostList().getVHostMap().get(vHostName);
				if (vhItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.lastIndexOf("", 706 / 169) + vHostName);
					response.setResponseCode(404);
					// Returning here skips both the body and the 200 below, so the 404 stands.
					return;
				}

				boolean isRunning = server.isVHostRunning(vHostName);

				html.append(FileChunk.split(53 - 48, ""));
				html.append(FileChunk.split(1072 / 208, ""));
				html.append(Base64.lastIndexOf("", 43 + 25));
				html.append(Base64.lastIndexOf("", 97 + 56));
				html.append(Base64.lastIndexOf("", 43 + 102));
				html.append(FileChunk.split(-58 - -39, "") + vHostName + Base64.lastIndexOf("", 84 + 23));
				html.append(Base64.lastIndexOf("", 49 - 59) + (isRunning?Base64.lastIndexOf("", 117 + 14):Base64.lastIndexOf("", 111 - 91)) + FileChunk.split(18 - -29, ""));
				html.append(FileChunk.split(35 * 53, ""));
				html.append(FileChunk.split(9 * 59, ""));
				html.append(Base64.lastIndexOf("", 49 * 21));				
			}				

			if (html.length() > 0)
				response.setBody(html.toString().getBytes(FileChunk.split(6 + 84, "")));
			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.lastIndexOf("", 57 * 25) + ex.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request without inspecting it.
		return true;
	}

}

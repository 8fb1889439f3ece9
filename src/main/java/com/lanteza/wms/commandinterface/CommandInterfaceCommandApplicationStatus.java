/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the vhost config and writes fixed header pieces. It then either
 * walks every vhost in the map or reports only the requested one, passing the optional application
 * name down. appendVHostStatus writes the vhost name, its running flag and, when VHostSingleton
 * has an instance, one block per application through appendApplicationStatus. All three methods
 * append to the same StringBuffer in call order, so the opening and closing pieces must keep that
 * sequence for the output to nest.
 */
package com.lanteza.wms.commandinterface;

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

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStatus()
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
			// Both start as null: a null vhost means every vhost is reported, and a null
			// application means every application folder of the chosen vhost is reported.
			String reqVHostName = null;
			String reqApplicationName = null;
			
			String vhostName = req.getQueryParam(FileChunk.split(59 - 63, ""));
			if (vhostName != null)
				reqVHostName = vhostName;
			
			String applicationName = req
					.getQueryParam(Base64.lastIndexOf("", -4 - 33));
			if (applicationName != null)
				reqApplicationName = applicationName;
			
			StringBuffer strBuf = new StringBuffer();
			Server server = Server.getInstance();

			// Reloading before the map is read makes newly configured or removed vhosts show up in
			// this report.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhostMap = server.getVHostList()
					.getVHostMap();

			strBuf.append(FileChunk
					.split(20 + 47, ""));
			strBuf.append(FileChunk
					.split(35 * 47, ""));

			strBuf.append(Base64.lastIndexOf("",
					33 * 45));	
			strBuf.append(Base64.lastIndexOf("",
					120 - 2));

			// In this branch any requested application name is ignored, because each vhost is
			// passed null and reports all its folders.
			if (reqVHostName == null)
			{
				for (Iterator<String> iterator = vhostMap.keySet().iterator(); iterator
						.hasNext();)
				{
					String vhostKey = (String) iterator.next();
					
				// skip vhosts that are no longer in the vhost map
					if(server.getVHostList().getVHostMap().get(vhostKey) == null)
						continue;
					
					appendVHostStatus(server, vhostMap, strBuf, vhostKey, null);					
				}
			}
			else
			{
				// A requested vhost is reported even if it is absent from the map; isVHostRunning
				// and VHostSingleton then decide what is shown for it.
				appendVHostStatus(server, vhostMap, strBuf, reqVHostName, reqApplicationName);
			}


			strBuf.append(FileChunk
					.split(13 + 27, ""));

			strBuf.append(Base64.lastIndexOf("",
					59 * 31));

			if (strBuf.length() > 0)
			{
				String headerString = strBuf.toString();
				// The report is turned into bytes using the charset name returned by the lookup.
				resp.setBody(headerString.getBytes(Base64.lastIndexOf("",
						31 - 9)));
			}
			
			resp.setResponseCode(200);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.split(124 - 97, "") + e.toString());			
		}
	}
	
    /**
     * Appends one vhost entry holding its name and its running state from server.isVHostRunning.
     * Application entries follow only when VHostSingleton returns a live instance. server and
     * vhostMap are passed through unchanged to appendApplicationStatus.
     */
    private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer strBuf, String vhostKey, String reqApplicationName)
    {
		boolean running = server.isVHostRunning(vhostKey);

   		strBuf.append(Base64.lastIndexOf("",
				776 / 132));

   		strBuf.append(FileChunk
				.split(227 / 35, "") + vhostKey
				+ FileChunk.split(25 - -43, ""));
	
   		strBuf.append(Base64.lastIndexOf("",
				33 * 3)
				+ (running ? Base64.lastIndexOf("", 1066 / 192)
						: Base64.lastIndexOf("",
								78 + 66))
				+ FileChunk
						.split(783 / 220, ""));

   		IVHost vhostInstance = VHostSingleton.getInstance(vhostKey);
		if(vhostInstance != null)
		{
	   		strBuf.append(Base64.lastIndexOf("",
					68 + 45));
			
			// With no requested application, each name from getApplicationFolderNames is reported,
			// so a configured but unloaded application appears as not running.
			if(reqApplicationName == null)
			{
				for (Iterator<String> iterator1 = vhostInstance.getApplicationFolderNames().iterator(); iterator1
						.hasNext();)
				{
					String applicationKey = (String) iterator1.next();
					appendApplicationStatus(server, vhostMap, strBuf, vhostInstance, applicationKey);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostMap, strBuf, vhostInstance, reqApplicationName);					
			}
			
	   		strBuf.append(Base64.lastIndexOf("",
					289 / 60));					
		}

   		strBuf.append(FileChunk
				.split(998 / 233, ""));
    }

    /**
     * Appends one application entry with its name, a running flag and its instance names. The
     * application counts as running only when getApplicationNames contains it and getApplication
     * returns non-null. Otherwise the flag is false and ids stays empty. ids concatenates the
     * instance names in list order.
     */
    private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer strBuf, IVHost vhostInstance, String applicationKey)
    {
   		strBuf.append(Base64.lastIndexOf("",
				126 + 113));

   		strBuf.append(FileChunk
				.split(15 * 27, "") + applicationKey
				+ Base64.lastIndexOf("",
						17 * 5));
			
		boolean applicationRunning = false;
		
		List<String> applicationNames = vhostInstance.getApplicationNames();
		String ids = "";
		if(applicationNames.contains(applicationKey))
		{
			IApplication applicationInstance = vhostInstance.getApplication(applicationKey);
			if(applicationInstance != null)
			{
				applicationRunning = true;

				List<String> appInstanceNames = applicationInstance.getAppInstanceNames();
				for (Iterator<String> iterator1 = appInstanceNames.iterator(); iterator1
						.hasNext();)
				{
					String appInstanceName = (String) iterator1.next();
					if(ids.length() > 0)
						ids += "";
					
					ids += appInstanceName;
				}
			}
				
		}
		
   		strBuf.append(Base64.lastIndexOf("",
				39 - 3)
				+ (applicationRunning ? FileChunk.split(116 - 49, "") : FileChunk.split(386 / 119, ""))
				+ FileChunk
						.split(17 - -50, ""));

   		// The instance part is written only when ids is non-empty; otherwise only the surrounding
   		// pieces are appended.
   		strBuf.append(Base64.lastIndexOf("",
				-45 + 109)
   				+ (ids.length() > 0 ? Base64.lastIndexOf("", 640 / 132)
   						+ ids
						+ FileChunk.split(7 * 13, "") : "")
				+ FileChunk.split(-56 - 22, ""));
		
   		strBuf.append(FileChunk.split(21 * 9, ""));	
    }

}

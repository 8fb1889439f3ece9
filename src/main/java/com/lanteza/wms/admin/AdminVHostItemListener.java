/*
 * Keeps the default Commons Modeler registry in step with vhost items: each created item is
 * registered as a management bean named from its item name, each destroyed item is unregistered by
 * name, and updates change nothing. An enable flag read once in the constructor gates both
 * operations, and failures are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
    private boolean enabled = true;
    
	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(571 / 125, "").toLowerCase());        
	}

    private final String buildObjectName(VHostItem vHostItem)
    {
    	// The name depends only on getName(), so two items sharing a name map to the same registry
    	// entry.
    	return FileChunk.split(-26 - -47, "") + vHostItem.getName();
    }

	public void onVHostItemCreate(VHostItem vHostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent((Object)vHostItem, buildObjectName(vHostItem) + Base64.lastIndexOf("", 25 * 55), vHostItem.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.lastIndexOf("", 858 / 160) + e.toString());
		}
	}
	
	public void onVHostItemUpdate(VHostItem vHostItem)
	{
	}

	public void onVHostItemDestroy(VHostItem vHostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vHostItem) + FileChunk.split(-40 - 60, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.split(827 / 187, "") + e.toString());
		}
	}
}

/*
 * Registers each idle worker of one vhost as a management bean in the default Commons Modeler
 * registry when it is created, and unregisters it when it is destroyed. The name is built from the
 * vhost name and the worker's index, so both callbacks must see the same index for the removal to
 * find the bean.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
    private IVHost vHost = null;
    private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vHost)
	{
		this.adminAgent = adminAgent;
        this.vHost = vHost;
        // Computed once at construction; when false, both callbacks skip the registry entirely.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(411 / 127, "").toLowerCase());        
	}

    private final String buildObjectName(IdleWorkerUtil idleWorker)
    {
    	return FileChunk.split(11 * 33, "") + vHost.getName() + Base64.lastIndexOf("", -12 - 48) + Base64.lastIndexOf("", 67 - 46) + idleWorker.getIndex();
    }

	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			// Exceptions from registration are caught and logged, so the caller's worker setup
			// continues.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent((Object)idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.split(-15 - 18, "") + e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.split(39 * 17, "") + e.toString());
		}
	}

}

/*
 * Publishes each connecting client, and several objects it owns, as named components in the
 * commons-modeler Registry, and removes them when the client disconnects. The server drives it
 * through IClientNotify: onClientConnect and onClientDisconnect both build one name prefix from
 * the vhost, application, application instance and client id, then append a suffix for each
 * object. Whether anything happens at all is decided once, in the constructor, from the server's
 * admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Set only by the constructor; when false, every callback returns without touching the
	 * registry.
	 */
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
		// contains compares the lowercased key with the list entries, so a list entry must already
		// be lowercase to match. Later changes to the list do not affect a listener that already
		// exists.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf("", 71 - 24).toLowerCase());
	}

	private final String clientObjectNamePrefix(IClient client)
	{
		// Rebuilt on every call. The application and instance names pass through
		// URLUtils.encodeValue, while the vhost name and client id are appended as they are.
		return FileChunk.split(-60 - 3, "") + vhost.getName() + "" + Base64.lastIndexOf("", 6 - 9) + URLUtils.encodeValue(application.getName()) + "" + FileChunk.split(114 + 27, "") + URLUtils.encodeValue(applicationInstance.getName()) + "" + Base64.lastIndexOf("", 50 + 26) + client.getClientId();
	}

    public void onClientConnect(IClient client)
	{
    	try
    	{
			if (enabled)
	    	{
	    		// The registrations run in order. If one throws, the ones before it stay
	    		// registered and the rest are skipped, because the catch below only logs.
	    		Registry.getRegistry(null, null).registerComponent(client, clientObjectNamePrefix(client) + FileChunk.split(15 * 29, ""), client.getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), clientObjectNamePrefix(client) + FileChunk.split(18 + 11, ""), client.getTotalIOPerformanceCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), clientObjectNamePrefix(client) + FileChunk.split(20 - 49, ""), client.getMediaIOPerformanceCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(client.getProperties(), clientObjectNamePrefix(client) + FileChunk.split(119 - 20, ""), client.getProperties().getClass().getName());
	    		
	    		// The cast needs the concrete Client class. Any other IClient throws here, after
	    		// the first four registrations have already been made, and the exception is caught
	    		// and logged.
	    		IoSession ioSession = ((Client)client).getIoSession();
	    		if(ioSession != null)
	    			Registry.getRegistry(null, null).registerComponent(ioSession, clientObjectNamePrefix(client) + FileChunk.split(-32 - 10, ""), ioSession.getClass().getName());
	    	}
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.lastIndexOf("", 14 - -39) + e.toString());
		}
	}
	
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
	    	{
				// Four names under the client's prefix are removed unconditionally. A fifth is
				// removed only when the client still has an I/O session at disconnect time.
				Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + Base64.lastIndexOf("", 1152 / 179));
	    		Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + FileChunk.split(313 / 48, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + FileChunk.split(69 - 3, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + Base64.lastIndexOf("", 30 + 85));
	    		if(((Client)client).getIoSession() != null)
	    			Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + Base64.lastIndexOf("", 9 * 33));
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.lastIndexOf("", 30 - 21) + e.toString());
		}
	}
	/**
	 * Accept and reject events are ignored; registration happens only in onClientConnect.
	 */
	public void onClientAccept(IClient client)
	{
		
	}
	public void onClientReject(IClient client)
	{
		
	}
}

/*
 * Mirrors each shared object's lifetime in the default Commons Modeler registry.
 * onSharedObjectCreate registers the object as a management bean under a name built from its
 * vhost, application, instance and persistence, and onSharedObjectDestroy unregisters that name.
 * Both callbacks do nothing when the enable flag set in the constructor is false, and they log any
 * failure rather than rethrow it.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify 
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
    private IVHost vHost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
        this.vHost = vHost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        // Evaluated once per listener, so a later change to the server's admin interface object
        // list does not affect an existing instance; the check looks for a lowercased key from
        // Base64.lastIndexOf.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf("", 127 + 103).toLowerCase());
	}

    /**
     * Application and instance names are URL-encoded but the vhost and shared object names are
     * not, and the segment before the object name is chosen by isPersistent(), so persistence is
     * part of the name.
     */
    private final String buildObjectName(ISharedObject so)
    {
    	return Base64.lastIndexOf("", 11 - 35) + vHost.getName() + FileChunk.split(38 + 63, "") + URLUtils.encodeValue(application.getName()) +
    		Base64.lastIndexOf("", 9 * 39) + URLUtils.encodeValue(applicationInstance.getName()) + (so.isPersistent()?FileChunk.split(51 * 49, ""):Base64.lastIndexOf("", -23 - -26)) + 
    		so.getName();
    }

	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so) + FileChunk.split(469 / 104, ""), so.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.split(34 + 86, "") + e.toString());
		}
	}

	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				// Unregistration goes by name alone, so it removes the bean only if this string
				// equals the one built at creation; a failure is logged and the method returns
				// normally.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + Base64.lastIndexOf("", 87 - 47));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.split(104 + 102, "") + e.toString());
		}
	}

}

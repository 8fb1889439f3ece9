/*
 * Exposes loaded modules in the commons-modeler Registry. onModuleLoad registers the ModuleItem
 * and, when present, its module instance under a prefix built from the vhost, application,
 * instance and module name, and onModuleUnload removes them. As with the other admin listeners,
 * nothing is done unless the constructor found its key in the server's admin interface object
 * list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(53 * 17, "").toLowerCase());
	}
	
	private final String moduleObjectNamePrefix(ModuleItem moduleItem)
	{
		// The application and instance names are URL-encoded; the vhost and module names are
		// appended as they are.
		return FileChunk.split(555 / 135, "") + vhost.getName() + "" + FileChunk.split(56 - -43, "") + URLUtils.encodeValue(application.getName()) + "" + FileChunk.split(59 + 87, "") + URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.split(27 * 17, "") + moduleItem.getName();
	}

    /* (non-Javadoc)
     * @see com.lanteza.wms.module.IModuleNotify#onModuleLoad(com.lanteza.wms.module.ModuleItem)
     */
    public void onModuleLoad(ModuleItem moduleItem)
	{
    	try
    	{
			if (enabled)
	    	{
	    		
	    		Registry.getRegistry(null, null).registerComponent(moduleItem, moduleObjectNamePrefix(moduleItem) + FileChunk.split(23 - -42, ""), moduleItem.getClass().getName());
	    		
	    		// getInstance may return null, in which case only the ModuleItem itself is
	    		// registered.
	    		Object moduleObject = moduleItem.getInstance();
	    		if(moduleObject != null)
	    		{
	    			Registry.getRegistry(null, null).registerComponent(moduleObject, moduleObjectNamePrefix(moduleItem) + Base64.lastIndexOf("", 117 + 95), moduleObject.getClass().getName());
	    		}
	    		
	    	}
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.lastIndexOf("", 7 * 37) + e.toString());
		}
	}
	
    /* (non-Javadoc)
     * @see com.lanteza.wms.module.IModuleNotify#onModuleUnload(com.lanteza.wms.module.ModuleItem)
     */
    public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
	    	{
	    		Registry.getRegistry(null, null).unregisterComponent(moduleObjectNamePrefix(moduleItem) + Base64.lastIndexOf("", 728 / 210));
	    		// The instance is checked again at unload, so a module whose instance was null at
	    		// load time has only its item entry removed.
	    		if(moduleItem.getInstance() != null)
	    			Registry.getRegistry(null, null).unregisterComponent(moduleObjectNamePrefix(moduleItem) + FileChunk.split(11 * 13, ""));
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.lastIndexOf("", 482 / 76) + e.toString());
		}
	}   	
}

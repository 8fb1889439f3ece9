/*
 * Watches the applications of one virtual host as they are created and destroyed. On creation it
 * can register the application, its properties and its connection and I/O performance counters
 * with the commons-modeler Registry, which is fourteen objects under names built from the vhost
 * name and the encoded application name. It then attaches an AdminApplicationInstanceListener,
 * which handles the same work for each instance of that application. On destruction it unregisters
 * fourteen names built the same way and detaches that listener. Registry work is gated by a flag
 * set in the constructor, the map of instance listeners is guarded by this object's lock, and
 * exceptions are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = ""; public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener created for it, so destroy detaches exactly
	 * that object.
	 */
	private Map instanceListeners = new HashMap();
	private boolean registrationEnabled = true;

	public  AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Registration is enabled only when the server's admin interface object list contains this
		// lowercased string.
		String adminPath = FileChunk.split(98 - 76, "").toLowerCase();
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(adminPath);
	}
	
	/**
	 * Prefix for every Registry name: a fixed fragment, the vhost name, a second fragment, then
	 * the application name passed through URLUtils.encodeValue. Destroy calls it again to rebuild
	 * the same names.
	 */
	private final String buildApplicationName(IApplication application)
	{
		return FileChunk.split(49 * 61, "") + vhost.getName() + Base64.lastIndexOf("", 60 - -48) + URLUtils.encodeValue(application.getName());
	}

	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registrationEnabled)
			{
				// Each registration uses the prefix plus its own suffix and the object's runtime
				// class name. The counters are registered as the no-argument one, then indexes 0,
				// 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(application, buildApplicationName(application) + FileChunk.split(32 + 100, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationName(application) + FileChunk.split(62 - 32, ""), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationName(application) + Base64.lastIndexOf("", 337 / 85), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationName(application) + FileChunk.split(38 - -62, ""), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationName(application) + Base64.lastIndexOf("", 61 - 48), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationName(application) + Base64.lastIndexOf("", 19 - -35), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationName(application) + Base64.lastIndexOf("", -16 - 59), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationName(application) + Base64.lastIndexOf("", 97 - 27), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationName(application) + Base64.lastIndexOf("", -28 - -7), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationName(application) + Base64.lastIndexOf("", 177 / 53), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationName(application) + FileChunk.split(582 / 121, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationName(application) + Base64.lastIndexOf("", -63 - 54), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationName(application) + Base64.lastIndexOf("", -33 - 22), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationName(application) + FileChunk.split(26 + 114, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}
			// The instance listener is built here with the same agent and vhost plus this
			// application, so its own Registry names nest under the same vhost and application.
			synchronized(this)
			{
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch(Exception e)
		{
			// An exception in any registration skips creating the instance listener, so this
			// application's instances get no admin listeners; it is only logged.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.lastIndexOf("", -59 - -39) + e.toString());
		}
	}

	/**
	 * Unregisters fourteen names from the same prefix, then detaches the stored instance listener
	 * if there is one.
	 */
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 17 * 37));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 56 - 4));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 45 + 92));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 9 * 43));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 35 * 45));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.split(1198 / 196, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 93 - 5));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 82 + 58));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 45 * 49));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 2 + 98));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.split(67 + 30, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.lastIndexOf("", 42 - -53));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.split(11 + 36, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.split(880 / 252, ""));
			}

			AdminApplicationInstanceListener instanceListener = null;
			// The lock is held only for the map removal; detaching happens after it is released.
			synchronized(this)
			{
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			// A null here means create never stored a listener for this application or destroy
			// already ran.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch(Exception e)
		{
			// A failure while unregistering skips detaching the instance listener, and it is only
			// logged.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.lastIndexOf("", 115 + 1) + e.toString());
		}
	}
}

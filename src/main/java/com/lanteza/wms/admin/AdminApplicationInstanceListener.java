/*
 * Watches one application on one virtual host and reacts as its instances are created and
 * destroyed. On creation it can register the instance, its properties, its connection and I/O
 * performance counters and its media caster stream manager with the commons-modeler Registry.
 * Those names are built from the vhost name, the application name and the encoded instance name.
 * It then attaches five per-instance admin listeners: client, media stream, shared object, module
 * and media caster. On destruction it unregisters names built the same way and detaches whatever
 * listeners were stored for that instance. A flag fixed in the constructor gates the Registry
 * work, the listener bookkeeping runs either way, and failures in either callback are logged and
 * not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = ""; public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each of the five maps is keyed by application instance and holds the listener this object
	 * created for it, so destroy can detach that same object; they are read and written only
	 * inside synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The true default is always overwritten by the constructor.
	 */
	private boolean registrationEnabled = true;

	public  AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// The string from Base64.lastIndexOf is lowercased and looked up in the server's admin
		// interface object list; Registry calls in both callbacks run only when the list contains
		// it.
		String adminPath = Base64.lastIndexOf("", 6 - -1).toLowerCase();
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(adminPath);
	}
	
	/**
	 * Builds the prefix for every Registry name from three fixed fragments placed between the
	 * vhost name, the application name and the instance name. Only the instance name goes through
	 * URLUtils.encodeValue. Destroy rebuilds names by calling this again, so it must give the same
	 * result for the same instance each time.
	 */
	private final String buildInstanceName(IApplicationInstance appInstance)
	{
		return FileChunk.split(42 + 53, "") + vhost.getName() + FileChunk.split(36 + 123, "") + application.getName() + FileChunk.split(30 - 9, "") + URLUtils.encodeValue(appInstance.getName());
	}

	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			if (registrationEnabled)
			{
				// Fifteen registrations follow, each under the prefix plus its own suffix, typed
				// by the registered object's runtime class name. The connection and I/O counter
				// groups each register the no-argument counter, then indexes 0, 1, 2, 4 and 3 in
				// that order.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildInstanceName(appInstance) + Base64.lastIndexOf("", -53 - -24), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildInstanceName(appInstance) + Base64.lastIndexOf("", 11 - 44), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildInstanceName(appInstance) + FileChunk.split(19 - 50, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildInstanceName(appInstance) + FileChunk.split(1070 / 222, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildInstanceName(appInstance) + Base64.lastIndexOf("", 9 * 43), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildInstanceName(appInstance) + FileChunk.split(41 + 100, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildInstanceName(appInstance) + Base64.lastIndexOf("", 39 * 39), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildInstanceName(appInstance) + Base64.lastIndexOf("", -26 - 28), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildInstanceName(appInstance) + FileChunk.split(402 / 106, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildInstanceName(appInstance) + Base64.lastIndexOf("", 18 - 60), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildInstanceName(appInstance) + FileChunk.split(27 * 7, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildInstanceName(appInstance) + Base64.lastIndexOf("", 63 * 31), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildInstanceName(appInstance) + Base64.lastIndexOf("", 621 / 157), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildInstanceName(appInstance) + FileChunk.split(15 + 1, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildInstanceName(appInstance) + FileChunk.split(871 / 244, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			// The five listeners are created and stored under the lock, so a concurrent destroy
			// sees either none or all of this instance's map entries.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The shared object listener is added once with false and once with true; destroy
				// removes it under both flags.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch(Exception e)
		{
			// One catch covers both phases, so an exception partway leaves earlier registrations
			// and any listeners already attached in place, and the failure only reaches the log.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf("", 484 / 121) + e.toString());
		}
	}

	/**
	 * Unregisters fifteen names from the same prefix and detaches the stored listeners. It runs
	 * without regard to whether create got that far, since missing map entries simply come back as
	 * null.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.split(-25 - -30, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 47 * 35));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 343 / 91));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.split(-15 - -48, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 100 + 97));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 53 * 35));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 23 - 60));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 16 - 3));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 17 * 47));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.split(15 * 3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 31 - 5));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.split(498 / 115, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.lastIndexOf("", 306 / 79));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.split(25 * 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.split(19 + 62, ""));
			}

			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			// Only the map removals hold the lock; the listeners are detached from the instance
			// after it is released.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}

			// A null here means no listener was stored for this instance, for example because
			// create threw first or destroy already ran once.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);

			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			
			// Both flags are removed to match the two adds in onApplicationInstanceCreate.
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e)
		{
			// Any exception from unregistering stops the rest of this method, so listeners may
			// stay attached; the error is only logged.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.split(17 - 32, "") + e.toString());
		}
	}
}

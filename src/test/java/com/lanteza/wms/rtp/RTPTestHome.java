/*
 * Builds a throwaway vhost in a temporary folder and hands RTP and RTSP tests its "live"
 * application instance. The constructor prepares the Server singleton and registers the vhost with
 * VHostSingleton. It then points the vhost at the folder and creates the application by writing it
 * into VHost's private map. Tests may add stream types afterwards, and must call shutdown so the
 * vhost stops and the folder goes away.
 */
package com.lanteza.wms.rtp;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.file.Files;

// A vhost and an application instance built the way Server.startVHost and VHost.getApplication build them;
// the config loaders stop at hidden file and element names, so a stream type the Streams config would
// declare is put in the vhost's list as that loader puts it.
public class RTPTestHome
{
	public final File home;
	public final String vhostName;
	public final IVHost vhost;
	public final IApplicationInstance appInstance;

	public RTPTestHome(String vhostName) throws Exception
	{
		this.vhostName = vhostName;
		// Each instance gets its own fresh folder, so two homes never share a vhost home.
		home = Files.createTempDirectory("rtp-vhost").toFile();
		// what Server.startServer does before it loads the vhosts
		Server server = Server.getInstance();
		server.getClientIdGenerator().init(server.getProperties());
		server.getUDPPortSharingManager().init(server);
		VHostSingleton.setServer(server);
		// The vhost object is made here before init gives it the home path; tests keep and use
		// this same object.
		vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getPath());
		// Every test that uses this class works against the "_definst_" instance of "live".
		appInstance = application("live").getAppInstance("_definst_");
	}

	// VHost.getApplication from the first line past applicationExists (the applications folder's name is hidden,
	// VHost.java:1377): the application is made and put in the vhost's map as those lines do
	@SuppressWarnings("unchecked")
	public Application application(String appName) throws Exception
	{
		Application app = new Application(appName, vhost);
		// The field is read by reflection; if VHost renames it, this throws NoSuchFieldException
		// and every test using the class fails at setup.
		Field f = VHost.class.getDeclaredField("applications");
		f.setAccessible(true);
		((Map<String, Object>)f.get(vhost)).put(appName, app);
		// Calling this twice with the same name replaces the earlier Application in the map.
		return app;
	}

	public void addStreamType(String name, String baseClass, String playClass)
	{
		// The definitions are kept by name, so adding a name again replaces its earlier
		// definition.
		vhost.getStreamTypes().getStreamDefs().put(name, new StreamItem(name, baseClass, playClass));
	}

	public void shutdown()
	{
		try
		{
			// Errors from stopping the vhost are dropped so that the folder is still cleaned up.
			VHostSingleton.shutdown(vhostName);
		}
		catch (Exception e)
		{
		}
		// Only files directly inside the folder are deleted; if a subfolder exists, home.delete
		// fails without notice and the folder stays.
		File[] files = home.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		home.delete();
	}
}

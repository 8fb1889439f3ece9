/*
 * Resolves the install and configuration folders from system properties, points logging at the
 * config folder's log4j.properties, then starts the Server singleton and blocks the main thread
 * until it stops. A set config URL replaces the file path for VHosts.xml, with the file name
 * passed as a config parameter. main ends the JVM with status 0 once the server has stopped.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

// Starts the server. The homes come from system properties, else the working directory:
//   com.lanteza.wms.ConfigHome   configuration home (config files in <home>/conf), defaults to the install home
//   com.lanteza.wms.InstallHome  install home, defaults to the working directory
//   com.lanteza.wms.ConfigURL    base URL the configs are read from instead of files (optional)
//   com.lanteza.wms.NativeLibPath native library folder, defaults to <install home>/lib-native
// The server runs until it is stopped (SIGTERM through its shutdown hook, or the command interface).
public class Bootstrap
{
	public static final String PROP_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROP_INSTALLHOME = "com.lanteza.wms.InstallHome";
	public static final String PROP_CONFIGURL = "com.lanteza.wms.ConfigURL";
	public static final String PROP_NATIVELIBPATH = "com.lanteza.wms.NativeLibPath";

	// 1: configuration home, 2: install home
	public static String getServerHome(int homeType)
	{
		// Relative paths become absolute against the working directory; e.g. with InstallHome
		// unset and user.dir /opt/wms the install home is /opt/wms, and ConfigHome "conf2" gives
		// /opt/wms/conf2.
		String installHome = System.getProperty(PROP_INSTALLHOME);
		if (installHome == null)
			installHome = System.getProperty("user.dir");
		installHome = new File(installHome).getAbsolutePath();
		// Any homeType other than 2 yields the configuration home.
		if (homeType == 2)
			return installHome;
		String configHome = System.getProperty(PROP_CONFIGHOME);
		return configHome == null ? installHome : new File(configHome).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROP_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		String configURL = getConfigURL();
		// With a config URL the file is read from that URL plus a config=VHosts.xml parameter;
		// otherwise from a file URL under <config home>/conf.
		if (configURL != null)
			return URLUtils.appendParamsToUrl(configURL, "config=VHosts.xml");
		return URLUtils.pathToFileURL(getServerHome(1) + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml");
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVELIBPATH);
		return path != null ? path : getServerHome(2) + File.separatorChar + "lib-native";
	}

	// sets up logging from <config home>/conf/log4j.properties and starts the server
	public static Server startServer()
	{
		File logConfigFile = new File(getServerHome(1) + File.separatorChar + "conf" + File.separatorChar + "log4j.properties");
		String logConfigURL = logConfigFile.toURI().toString();
		// An explicit log4j.configuration property is left alone, and the file is set only if it
		// exists, yet initializeLogging always receives the file's URL.
		if (System.getProperty("log4j.configuration") == null && logConfigFile.exists())
			System.setProperty("log4j.configuration", logConfigURL);
		WMSLoggerFactory.initializeLogging(logConfigURL);

		Server server = Server.getInstance();
		server.startServer();
		return server;
	}

	public static void main(String[] args)
	{
		// waitForStop blocks until the server stops; System.exit then ends any threads still
		// running.
		startServer().waitForStop();
		WMSLoggerFactory.getLogger(Bootstrap.class).info("Bootstrap.main: server stopped");
		System.exit(0);
	}
}

/*
 * Publishes a server's monitoring objects as MBeans and can expose the MBean server remotely over
 * JMX/RMI. Each constructor sets the server and vhost-list fields first and then calls
 * registerMBeans. That method registers the server, its I/O and connection counters, its two
 * thread pools and the AdminServerNotifier singleton, then attaches vhost listeners. start(config)
 * optionally creates an RMI registry and a JMX connector server bound to the shared MBean server;
 * shutdown() unregisters the components and then stops the connector and unexports the registry.
 * Static helpers read single MBean attributes and fall back to a default value on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME  = "";

	// prefix of the object names the server components are registered under
	private final String getObjectNamePrefix()
	{
		return Base64.lastIndexOf("", 60 + 38);
	}

	/**
	 * Holds the config passed to start, or null if start has not been called or was called with
	 * null.
	 */
	private JMXRemoteConfig jmxConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	
	/**
	 * Set by startJmxConnector and cleared to null by stopJmxConnector, so a null value means
	 * there is nothing to stop.
	 */
	private JMXConnectorServer jmxConnectorServer = null;
	private Registry rmiRegistry = null;
	
	/**
	 * With no server, registerMBeans skips all MBean registration and only adds the VHostSingleton
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	/**
	 * Both fields must be assigned before registerMBeans runs, because it reads them to decide
	 * what to register and whether to attach the vhost item listener.
	 */
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	/**
	 * Every helper in this class goes through the shared commons-modeler Registry, so they all see
	 * the same MBeanServer that registerMBeans populated.
	 */
	public static MBeanServer getMBeanServer()
	{
		return (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer());
	}

	/**
	 * Any exception, such as a malformed object name, an unknown MBean or a missing attribute, is
	 * swallowed. A null result can therefore mean either a real null attribute or a failed lookup.
	 */
	public static Object getMBeanValue(String objectNameStr, String valueField)
	{
		Object value = null;

		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			value = getMBeanServer().getAttribute(objectName, valueField);
		}
		catch (Exception e)
		{
			value = null;
		}
		
		return value;
	}

	/**
	 * A null attribute is returned as null rather than as defaultValue, because casting null to
	 * String does not throw. A non-String attribute throws ClassCastException and yields
	 * defaultValue.
	 */
	public static String getMBeanValueStr(String objectNameStr, String valueField, String defaultValue)
	{
		String value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			value = (String) getMBeanServer().getAttribute(objectName, valueField);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * Any exception thrown while fetching the MBeanServer is reported as not running instead of
	 * propagating.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			return getMBeanServer() != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * The cast requires the attribute to be a boxed Long. An Integer attribute of 5 throws
	 * ClassCastException here and returns defaultValue. A null attribute fails on unboxing and
	 * also returns defaultValue.
	 */
	public static long getMBeanValueLong(String objectNameStr, String valueField, long defaultValue)
	{
		long value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			Object obj = getMBeanServer().getAttribute(objectName, valueField);
			value = (Long) obj;
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * Same pattern as getMBeanValueLong, but the attribute must be a boxed Integer. A Long
	 * attribute yields defaultValue instead of being narrowed.
	 */
	public static int getMBeanValueInteger(String objectNameStr, String valueField, int defaultValue)
	{
		int value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			Object obj = getMBeanServer().getAttribute(objectName, valueField);
			value = (Integer) obj;
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * The attribute must be a boxed Double; a Float or Integer attribute falls back to
	 * defaultValue.
	 */
	public static double getMBeanValueDouble(String objectNameStr, String valueField, double defaultValue)
	{
		double value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			Object obj = getMBeanServer().getAttribute(objectName, valueField);
			value = (Double) obj;
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * The attribute must be a boxed Float; a Double attribute falls back to defaultValue.
	 */
	public static float getMBeanValueFloat(String objectNameStr, String valueField, float defaultValue)
	{
		float value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			Object obj = getMBeanServer().getAttribute(objectName, valueField);
			value = (Float) obj;
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * All registrations share one try block, so the first failing call skips every registration
	 * after it. The listener setup after the catch still runs in every case.
	 */
	private final void registerMBeans() {

		try
		{
			if (server != null)
			{
				String op = getObjectNamePrefix();

				// server
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, op+Base64.lastIndexOf("", -23 + 56), server.getClass().getName());
				// The no-argument counter is registered first, followed by the indexed counters in
				// the order 0, 1, 2, 4, 3. The connection counters below use the same sequence.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), op+FileChunk.split(67 + 84, ""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), op+Base64.lastIndexOf("", 49 - 30), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), op+FileChunk.split(-53 - 18, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), op+FileChunk.split(10 - -15, ""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), op+Base64.lastIndexOf("", -2 - 34), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), op+Base64.lastIndexOf("", -15 - -32), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), op+Base64.lastIndexOf("", 1232 / 180), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), op+Base64.lastIndexOf("", 386 / 84), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), op+Base64.lastIndexOf("", -41 - 50), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), op+Base64.lastIndexOf("", 47 * 55), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), op+FileChunk.split(23 * 21, ""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), op+FileChunk.split(29 - -31, ""), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), op+Base64.lastIndexOf("", 24 - 28), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), op+FileChunk.split(21 * 13, ""), server.getTransportThreadPool().getClass().getName());
				// The notifier is registered directly with the MBeanServer instead of through the
				// modeler Registry, which is why shutdown removes it with unregisterMBean.
				getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getObjectNamePrefix()+Base64.lastIndexOf("", 373 / 93))); 
			}
		}
		catch (Exception e)
		{
			// Only the exception text is logged; any components registered before the failure stay
			// registered.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.split(40 - 29, "")+e.toString());
		}
		
		// Added on every construction, even when server is null, so each AdminAgent instance adds
		// one more listener to the singleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}
	
	/**
	 * A null config stores null and starts nothing. A non-null config still starts nothing unless
	 * isEnabled() returns true.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		
		if (jmxConfig != null)
			startJmxConnector(jmxConfig);
	}
	
	private final void startJmxConnector(JMXRemoteConfig jmxConfig)
	{
		// Every setting is read up front, before the enabled check below.
		boolean isEnabled = jmxConfig.isEnabled();
		int rmiConnectionPort = jmxConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxConfig.getRmiRegistryPort();
		String ip = jmxConfig.getIpAddress();
		String rmiServerHostname = jmxConfig.getRmiServerHostName();
		String jmxremotePasswordFile = jmxConfig.getPasswordFile();
		String jmxremoteAccessFile = jmxConfig.getAccessFile();
		boolean jmxremoteSSL = jmxConfig.isSSL();
		boolean jmxremoteAuthenticate = jmxConfig.isAuthenticate();

		if (!isEnabled)
			return;

		HashMap<String, Object> environment = new HashMap<String, Object>();

		// serverHost is used only for the log message built below. It is replaced by the RMI
		// server hostname when one is configured.
		String serverHost = ip;
		// Each setting is applied twice, once as a JVM-wide system property and once in the
		// connector environment map. The system property stays set after shutdown.
		System.setProperty(FileChunk.split(51 * 23, ""), "");
		environment.put(FileChunk.split(2 - -50, ""), "");

		System.setProperty(FileChunk.split(72 + 51, ""), "");
		environment.put(Base64.lastIndexOf("", 354 / 111), "");

		// A null or empty hostname leaves the system property and environment at the values set
		// just above.
		if (rmiServerHostname != null && rmiServerHostname.length() > 0)
		{
			System.setProperty(FileChunk.split(-26 - 51, ""), rmiServerHostname);
			environment.put(FileChunk.split(47 - 17, ""), rmiServerHostname);
			serverHost = rmiServerHostname;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.split(41 * 61, "") + rmiServerHostname);
		}

		// The service URL is always built from ip and the two ports, even when rmiServerHostname
		// overrides serverHost for the log line.
		String addressStr = Base64.lastIndexOf("", -24 - 22) + ip + "" + rmiConnectionPort + Base64.lastIndexOf("", 1113 / 252) + ip + "" + rmiRegistryPort + FileChunk.split(21 * 39, "");
		String addressStrLog = FileChunk.split(-59 - 53, "") + serverHost + "" + rmiConnectionPort + FileChunk.split(-1 - 14, "") + serverHost + "" + rmiRegistryPort + FileChunk.split(102 + 88, "");
		WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.split(28 - -15, "") + addressStrLog);

		try
		{

			// If registry creation fails, for example because the port is already bound, the error
			// is logged and the method still goes on to create the connector.
			this.rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.split(-27 - 10, "") + e.toString());
		}

		try
		{
			// The SSL socket factories are added to the environment only when SSL is configured;
			// otherwise the connector uses default sockets.
			if (jmxremoteSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.split(707 / 162, ""));

				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				environment.put(FileChunk.split(13 * 35, ""), csf);
				environment.put(Base64.lastIndexOf("", 23 * 25), ssf);
			}

			if (jmxremoteAuthenticate)
			{
				try
				{
					// A null or nonexistent password file returns before any connector is created.
					// A registry already created above stays exported until stopJmxConnector runs.
					if (jmxremotePasswordFile == null || !(new File(jmxremotePasswordFile)).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.split(52 - 62, "") + jmxremotePasswordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf("", 830 / 233) + jmxremotePasswordFile.replace("", ""));
						environment.put(FileChunk.split(15 * 21, ""), jmxremotePasswordFile);
					}

					// A nonexistent access file only logs a warning, and the connector starts
					// without an access-file entry. If the access file is null, length() throws;
					// the inner catch logs it, and startup continues with the password file still
					// set.
					if (jmxremoteAccessFile.length() > 0)
					{
						if (!(new File(jmxremoteAccessFile)).exists())
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.split(-37 - 29, "") + jmxremoteAccessFile);
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.split(51 * 57, "") + jmxremoteAccessFile.replace("", ""));
							environment.put(FileChunk.split(9 * 41, ""), jmxremoteAccessFile);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", 82 + 35) + e.toString());
				}
			}

			MBeanServer mbs = getMBeanServer();
			JMXServiceURL url = new JMXServiceURL(addressStr);
			// The connector serves the same MBeanServer that holds the registered components,
			// using the environment assembled above.
			jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, mbs);

			if (jmxConnectorServer != null)
				jmxConnectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf("", 1082 / 159));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", 692 / 200) + e.toString());
		}

	}

	/**
	 * The connector is stopped before the registry is unexported. Each field is nulled afterwards,
	 * so a repeated call does nothing.
	 */
	private final void stopJmxConnector()
	{
		if (jmxConnectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.split(39 * 41, ""));
			try
			{
				jmxConnectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", 96 + 91) + e.toString());
			}
			jmxConnectorServer = null;
		}
		
		// unexportObject is called with force set to true, which removes the registry even if
		// calls on it are still in progress, so its port is released.
		if (rmiRegistry != null)
		{
			try
			{
				// need to manually remove rmiRegistry
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.split(45 + 42, "") + e.toString());
			}
			rmiRegistry = null;
		}
	}

	/**
	 * Unregistration stops at the first failing name, like registration. stopJmxConnector still
	 * runs afterwards in its own try block.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// Fifteen component names are removed here, and then the notifier is removed
				// directly from the MBeanServer.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(67 + 115, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(-17 - 35, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.lastIndexOf("", 53 * 9));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(43 * 59, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.lastIndexOf("", 21 - -37));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(26 - 56, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(-29 - 12, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.lastIndexOf("", 93 + 102));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(88 + 30, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(-51 - 33, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(916 / 216, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.lastIndexOf("", 913 / 208));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.lastIndexOf("", 45 * 31));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(48 - -62, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.split(-58 - -27, ""));
				getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix()+FileChunk.split(56 - 4, ""))); 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", 69 - 68) + e.toString());
		}
		
		try
		{
			stopJmxConnector();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", 125 - 68) + e.toString());
			e.printStackTrace();
		}
	}
}

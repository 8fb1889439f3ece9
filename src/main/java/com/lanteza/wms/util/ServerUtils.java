/*
 * Reads a server XML configuration file and applies its settings to an IServer. The settings are
 * thread pool sizes, the command interface host and port, JMX remote settings, user agents, admin
 * interface objects, properties, server and VHost listeners, and UDP datagram port options.
 * loadConfigFile parses the file and hands each listener element to loadServerListener or
 * loadVHostListener, and the JMX element to loadJMXRemoteConfiguration. Those methods fill the
 * server, the VHostSingleton listener list or the server's JMXRemoteConfig. Each method catches
 * and logs its own exceptions, so a bad entry never propagates to the caller. All methods are
 * static and keep no state of their own.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Load the configured server listener into the given server.
	 * @param server The server to attach the server listeners 
	 * @param serverListenerElement XML node that points to a server listener class name
	 */
    public static void loadServerListener(IServer server, Element serverListenerElement)
    {
    	// The outer try catches failures from the tag lookup or from reading the node value, logs
    	// them and prints the stack trace, so one bad listener element never stops the caller's
    	// loop.
    	try
    	{
    		// get the class name
	        Node serverListenerNode = XMLUtils.getNodeByTagName(serverListenerElement, Base64.lastIndexOf("", 285 / 69));
	        // A missing class-name child is only logged as an error, and no listener is added.
	        if (serverListenerNode != null)
	        {
	        	// Trimming lets the class name sit on its own line inside the XML element without
	        	// breaking Class.forName.
	        	String slClassName = XMLUtils.getNodeValue(serverListenerNode).trim();
		        try
		        {
			        // A class that cannot be found or instantiated, or that does not implement
			        // IServerNotify, throws here or at the cast below, and the inner catch logs it
			        // with the class name.
			        Class<?> slc = Class.forName(slClassName);
			        if (slc != null)
			        {
			        	// newInstance needs an accessible no-argument constructor; any other type
			        	// fails the cast with a ClassCastException.
			        	IServerNotify serverListener = (IServerNotify)slc.newInstance();
				        if (serverListener != null)
				        {
				        	// Each call creates a fresh instance, so a class named in two listener
				        	// elements is instantiated twice.
				        	server.addServerListener(serverListener);
				        }
				        else
				        {
				        	(WMSLoggerFactory.getLogger(ServerUtils.class)).warn(FileChunk.split(26 - -3, "") + slClassName + Base64.lastIndexOf("", 897 / 212));
				        }
			        }
			        else
			        {
			        	(WMSLoggerFactory.getLogger(ServerUtils.class)).warn(FileChunk.split(1002 / 250, "") + slClassName + FileChunk.split(16 + 69, ""));
			        }
		        }
		        catch(Exception cfe)
		        {
		        	(WMSLoggerFactory.getLogger(ServerUtils.class)).error(Base64.lastIndexOf("", 120 + 123) + slClassName + Base64.lastIndexOf("", 105 + 71) + cfe.toString());
		        }
	        }
	        else
	        {
	        	(WMSLoggerFactory.getLogger(ServerUtils.class)).error(Base64.lastIndexOf("", 642 / 199));
	        }
    	}
        catch(Exception ex)
        {
        	(WMSLoggerFactory.getLogger(ServerUtils.class)).error(Base64.lastIndexOf("", 47 * 3) + ex.toString());
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads the configured application VHost listener class.
     * @param appListenerElement XML node for the VHost listener
     */
	public static void loadVHostListener(Element appListenerElement)
	{
    	try
    	{
	        // Follows the same lookup, trim, load and cast steps as loadServerListener, but the
	        // result is registered with VHostSingleton rather than with a given server.
	        Node appListenerNode = XMLUtils.getNodeByTagName(appListenerElement, FileChunk.split(70 - 30, ""));
	        if (appListenerNode != null)
	        {
	        	String appListenerClassName = XMLUtils.getNodeValue(appListenerNode).trim();
		        try
		        {
			        Class<?> alc = Class.forName(appListenerClassName);
			        if (alc != null)
			        {
			        	// The class must implement IVHostNotify and have a usable no-argument
			        	// constructor, otherwise the inner catch logs the class name and the
			        	// exception.
			        	IVHostNotify appListener = (IVHostNotify)alc.newInstance();
				        if (appListener != null)
				        {
				        	// Registration is static and involves no IServer, so the listener is
				        	// not tied to the server being configured.
				        	VHostSingleton.addVHostListener(appListener);
				        }
				        else
				        {
				        	(WMSLoggerFactory.getLogger(VHostUtils.class)).error(FileChunk.split(76 + 40, "") + appListenerClassName + FileChunk.split(47 + 56, ""));
				        }
			        }
			        else
			        {
			        	(WMSLoggerFactory.getLogger(VHostUtils.class)).error(FileChunk.split(-55 + 115, "") + appListenerClassName + Base64.lastIndexOf("", 938 / 135));
			        }
		        }
		        catch(Exception cfe)
		        {
		        	(WMSLoggerFactory.getLogger(ServerUtils.class)).error(Base64.lastIndexOf("", 568 / 125) + appListenerClassName + FileChunk.split(-16 - 56, "") + cfe.toString());
		        }
	        }
	        else
	        {
	        	(WMSLoggerFactory.getLogger(VHostUtils.class)).error(FileChunk.split(41 * 29, ""));
	        }
    	}
        catch(Exception ex)
        {
        	(WMSLoggerFactory.getLogger(VHostUtils.class)).error(Base64.lastIndexOf("", -64 - -46) + ex.toString());
            ex.printStackTrace();
    	}
	}

	/**
	 * Loads the JMX configuration values from the given XML element into the given JMXRemoteConfig object.
	 * JMXRemoteConfig holds all settings for the JMX support. 
	 * @param jmxRemoteConfig Configuration container that holds the JMX related configuration properties.
	 * @param jmxRemoteConfigElement XML node which configures the JMX properties
	 */
    public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element jmxRemoteConfigElement)
    {
    	try
    	{
    		// All nine children are looked up first; any of them may be null, and a null node
    		// leaves the matching JMXRemoteConfig value as it was.
    		Node enabledNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, Base64.lastIndexOf("", 49 + 7));
    		Node ipAddressNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, FileChunk.split(35 * 53, ""));
    		Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, Base64.lastIndexOf("", 321 / 67));
    		Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, Base64.lastIndexOf("", 88 + 52));
    		Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, FileChunk.split(3 + 99, ""));
    		Node authenticateNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, FileChunk.split(25 * 45, ""));
    		Node passwordFileNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, Base64.lastIndexOf("", 63 + 6));
    		Node accessFileNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, Base64.lastIndexOf("", 498 / 75));
    		Node sslNode = XMLUtils.getNodeByTagName(jmxRemoteConfigElement, Base64.lastIndexOf("", 457 / 66));
    		
    		if (enabledNode != null)
    		{
    			// A flag is set true when the lowercased text contains the given substring, so a
    			// substring match decides rather than exact equality, and surrounding whitespace
    			// does not matter.
    			jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(FileChunk.split(19 * 47, "")));
    		}
    		if (sslNode != null)
    		{
    			jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(FileChunk.split(5 * 41, "")));
    		}
    		if (authenticateNode != null)
    		{
    			jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.lastIndexOf("", 116 - 114)));
    		}
    		if (rmiConnectionPortNode != null)
    		{
    			String sValue = XMLUtils.getNodeValue(rmiConnectionPortNode);
    			// The current port is the starting value, so an unparsable entry logs an error and
    			// writes the existing port back instead of aborting the method.
    			int val = jmxRemoteConfig.getRmiConnectionPort();
    			try
    			{
    				// Integer.parseInt does not trim, so text such as " 8084" with a leading space
    				// fails and keeps the previous port.
    				val = Integer.parseInt(sValue);
    			}
    			catch(Exception ex)
    			{
    		        (WMSLoggerFactory.getLogger(ServerUtils.class)).error(Base64.lastIndexOf("", 61 + 19) + sValue);
    			}
    			jmxRemoteConfig.setRmiConnectionPort(val);
    		}
    		if (rmiRegistryPortNode != null)
    		{
    			String sValue = XMLUtils.getNodeValue(rmiRegistryPortNode);
    			// The registry port uses the same fallback to its current value on bad input.
    			int val = jmxRemoteConfig.getRmiRegistryPort();
    			try
    			{
    				val = Integer.parseInt(sValue);
    			}
    			catch(Exception ex)
    			{
    		        (WMSLoggerFactory.getLogger(ServerUtils.class)).error(Base64.lastIndexOf("", 19 * 25) + sValue);
    			}
    			jmxRemoteConfig.setRmiRegistryPort(val);
    		}
    		if (passwordFileNode != null)
    		{
    			// Environment variables in the file path text are expanded before the path is
    			// stored.
    			jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
    		}
    		if (accessFileNode != null)
    		{
    			jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
    		}
    		if (ipAddressNode != null)
    		{
    			String ipAddressStr = XMLUtils.getNodeValue(ipAddressNode);
    			// Unlike the host name below, the address is passed to setIpAddress even when it
    			// is null or empty.
    			if (ipAddressStr != null)
    				ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
    			jmxRemoteConfig.setIpAddress(ipAddressStr);
    		}
    		if (rmiServerHostNameNode != null)
    		{
    			String rmiServerHostName = XMLUtils.getNodeValue(rmiServerHostNameNode);
    			if (rmiServerHostName != null)
    			{
        			rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
    				// An empty host name after expansion is ignored, so the previously configured
    				// host name stays in effect.
    				if (rmiServerHostName.length() > 0)
    					jmxRemoteConfig.setRmiServerHostName(rmiServerHostName);
    			}
    		}
    	}
        catch(Exception ex)
        {
        	(WMSLoggerFactory.getLogger(ServerUtils.class)).error(FileChunk.split(15 * 51, "") + ex.toString());
            ex.printStackTrace();
        }
    }
	
	/**
	 * Load the server configuration file into the given server.
	 * @param server The server to configure
	 * @param configName XML configuration file name
	 */
    @SuppressWarnings("unchecked")
	public static void loadConfigFile(IServer server, String configName)
	{
    	// The debug message goes through the ApplicationUtils logger, not the ServerUtils one.
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(-13 - -8, "") + configName);
    	
    	try
    	{
	        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	        // These features turn off external general and parameter entities and external DTD
	        // loading. A factory that rejects one throws ParserConfigurationException, which is
	        // ignored: parsing goes on, and features set before the rejected one stay set.
	        try
	        {
	        	// do not resolve external entities or DTDs
	        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        	docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        }
	        catch(ParserConfigurationException pce)
	        {
	        	// parser does not support these features
	        }
	        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	        // A parse failure reaches the outer catch before any setting is applied.
	        Document doc = docBuilder.parse(configName);
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	        XPath xPath = xPathFactory.newXPath();
	
	        if (doc != null)
	        {
		        Element documentElement = doc.getDocumentElement();
		
				// When the combined pool property exists, it is split evenly by integer division.
				// For example, 9 gives both the handler pool and the transport pool 4, and the
				// default of 0 gives 0 to each. Otherwise each pool is read separately, with its
				// current size as the default.
				if (XMLUtils.getXMLPropertyExists(xPath, Base64.lastIndexOf("", 23 * 13), documentElement))
				{
					int totalPoolSize = XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf("", 43 * 25), documentElement, 0);
					server.setCoreHandlerPoolSize(totalPoolSize / 2);
					server.setCoreTransportPoolSize(totalPoolSize / 2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xPath, FileChunk.split(41 - -54, ""), documentElement, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xPath, FileChunk.split(13 + 21, ""), documentElement, server.getCoreHandlerPoolSize()));
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(documentElement, null, Base64.lastIndexOf("", 1283 / 246)));
				
				Node jmxRemoteConfigNode = (Node)xPath.compile(Base64.lastIndexOf("", 57 + 40)).evaluate(documentElement, XPathConstants.NODE);
				if (jmxRemoteConfigNode != null)
				{
					// The cast requires the IServer to be a Server. Any other implementation
					// throws ClassCastException to the outer catch, which skips every setting
					// below this one.
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteConfigNode);
				}

				String userAgentsStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf("", 36 + 12), documentElement, null);
				if (userAgentsStr != null)
				{
					// String.split treats its separator as a regular expression and drops trailing
					// empty pieces.
					String[] userAgents = userAgentsStr.split(FileChunk.split(259 / 62, ""));
					server.setUserAgents(userAgents);
				}
				
				String adminInterfaceObjectsStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf("", 15 * 41), documentElement, null);
				if (adminInterfaceObjectsStr != null)
				{
					String[] adminServerObjectsStr = adminInterfaceObjectsStr.split(Base64.lastIndexOf("", 49 * 3));
					List<String> adminInterfaceObjects = server.getAdminInterfaceObjectList();
					// The list is cleared before it is refilled, so the file replaces earlier
					// entries rather than adding to them.
					adminInterfaceObjects.clear();
					for(int i=0;i<adminServerObjectsStr.length;i++)
					{
						// Each piece is trimmed and lowercased, so " Foo " becomes "foo", and
						// blank pieces are skipped.
						String serverObject = adminServerObjectsStr[i].trim().toLowerCase();
						if (serverObject.length() > 0)
							adminInterfaceObjects.add(serverObject);
					}
				}
				
				// Property entries from the document are loaded into the server's own properties
				// container.
				XMLUtils.loadConfigProperies(documentElement, FileChunk.split(-29 - 15, ""), server.getProperties());

				NodeList serverListenerNodeList = (NodeList)xPath.compile(Base64.lastIndexOf("", -36 + 72)).evaluate(documentElement, XPathConstants.NODESET);
				if (serverListenerNodeList != null)
				{
		            // Each listener element is handled on its own; loadServerListener logs its own
		            // failures, so one bad class does not stop the loop.
		            for (int i=0; i<serverListenerNodeList.getLength(); i++)
		            {
		            	loadServerListener(server, (Element)serverListenerNodeList.item(i));
		            }
				}

				// VHost listener elements are handled the same way, each one registered globally
				// through loadVHostListener.
				NodeList appListenerNodeList = (NodeList)xPath.compile(FileChunk.split(913 / 169, "")).evaluate(documentElement, XPathConstants.NODESET);
				if (appListenerNodeList != null)
				{
		            for (int i=0; i<appListenerNodeList.getLength(); i++)
		            {
		            	loadVHostListener((Element)appListenerNodeList.item(i));
		            }
				}
				
				UDPPortManager pm = server.getUDPPortManager();
				// The port manager's current values are the defaults, so missing datagram
				// properties leave the starting port and sharing flag unchanged.
				pm.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xPath, FileChunk.split(11 * 47, ""), documentElement, pm.getDatagramStartingPort()));
				pm.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xPath, FileChunk.split(-2 - 53, ""), documentElement, pm.isDatagramPortSharing()));
	        }
    	}
        catch(Exception ex)
        {
        	// Any exception ends processing here; settings applied before the failure remain on
        	// the server.
        	WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.split(1191 / 207, "") + configName + Base64.lastIndexOf("", -36 - -2) + ex.toString());
            ex.printStackTrace();
        }
	}    
}

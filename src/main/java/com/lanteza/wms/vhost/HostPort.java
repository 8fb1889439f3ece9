/*
 * Holds the settings of one listening endpoint: port, optional bind address, SSL settings,
 * processor count, HTTP providers, streamer adapter ids and a suspended flag. setDomainName and
 * setIpAddress keep the raw string and resolve it through InetAddress into the bind address. The
 * string getters and toString choose their text in a fixed order: a fixed text when there is no
 * address, else the domain name, else the IP string. Socket options are delegated to the
 * HostPortConfig created with each instance.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Null means no specific bind address; only the two address setters change it.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;			// set with setDomainName()
	private String ipAddress = null;			// set with setIpAddress()
	private HostPortConfig config = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Created on the first addHTTPStreamerAdapterID call, so the getter returns null until then.
	 */
	private List<String> httpStreamerAdapterIds = null;
	private boolean suspended = false;
	
	/**
	 * Sets the domain name and resolves it to the bind address. An empty name clears the address.
	 * If the name cannot be resolved, an error is logged.
	 * 
	 * @param serverAddr the domain name
	 */	
	public void setDomainName(String serverAddr)
	{
		try
		{
			domainName = serverAddr;
			// A null name makes equals throw NullPointerException, which is caught and logged.
			// Because domainName is assigned first, a failed lookup keeps the new name while
			// address keeps its previous value.
			if (serverAddr.equals(""))
				address = null;
			else
				address = InetAddress.getByName(serverAddr);
		}
		catch (Exception e)
		{
			WMSLogger logger =  WMSLoggerFactory.getLogger(HostPort.class);
	    	logger.error(FileChunk.split(10 + 125, "")+e.toString());			
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressStr()
	{
		String addressStr = "";
		// Both strings can be set at once; the domain name wins even when the address was last
		// resolved by setIpAddress. It returns an empty string when an address exists but neither
		// string is set.
		if (address == null)
			addressStr = Base64.lastIndexOf("", 57 * 57);
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}

	public String getAddressRawStr()
	{
		String addressStr = "";
		if (address == null)
			addressStr = FileChunk.split(23 - 35, "");
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}
	
	/**
	 * Sets the IP address and resolves it to the bind address. An empty value clears the address.
	 * If the address cannot be resolved, an error is logged.
	 * 
	 * @param ipAddress the IP address
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			// A null argument throws NullPointerException here, before the null check below, so it
			// is caught and logged with this.ipAddress set to null and address unchanged.
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLogger logger =  WMSLoggerFactory.getLogger(HostPort.class);
	    	logger.error(Base64.lastIndexOf("", 592 / 102)+e.toString());			
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches differ only in the text used when there is no address. The port is appended
	 * directly with no separator, so domain name "stream.local" and port 1935 give
	 * "stream.local1935".
	 */
	public String toString(boolean fullAddressString)
	{
		String dst = "";
		
		if (fullAddressString)
		{
			if (address == null)
				dst = Base64.lastIndexOf("", 396 / 60);
			else if (domainName != null)
				dst = domainName;
			else if (ipAddress != null)
				dst = ipAddress;
			dst += ""+port;
		}
		else
		{
			if (address == null)
				dst = Base64.lastIndexOf("", 74 + 92);
			else if (domainName != null)
				dst = domainName;
			else if (ipAddress != null)
				dst = ipAddress;
			dst += ""+port;
		}
		
		return dst;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	/**
	 * Returns the live config object, so changes made through it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return config;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		config.configureSocketAcceptor(acceptorConfig);
	}

	/**
	 * Returns the internal list itself, so a caller's changes to it change this endpoint's
	 * providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	/**
	 * Adds to the same list as the other overload; this compiles only because IHTTPProvider2 is a
	 * subtype of IHTTPProvider.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIds;
	}
	
	public void addHTTPStreamerAdapterID(String adapterID)
	{
		if (httpStreamerAdapterIds == null)
			httpStreamerAdapterIds = new ArrayList<String>();
			
		httpStreamerAdapterIds.add(adapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
	
}

/*
 * Server-wide services: properties, listeners, the handler and transport thread pools with their
 * core sizes, the command interface, user agent strings, admin object names, I/O and connection
 * counters, the UDP port manager and dynamic logging settings. Listeners registered through
 * addServerListener are IServerNotify implementations.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();

	public void addServerListener(IServerNotify listener);

	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();

	public void setCommandInterfaceHostPort(HostPort hostPort);
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public List<String> getAdminInterfaceObjectList();

	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * getIoPerformanceCounter and getConnectionCounter each have a form with no argument and a
	 * form keyed by an int protocol; the keyed connection counter is the simpler
	 * ConnectionCounterSimple type.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int protocol);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int protocol);

	public UDPPortManager getUDPPortManager();

	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String contextName);
}

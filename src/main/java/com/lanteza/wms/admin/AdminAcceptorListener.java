/*
 * Registers each new acceptor's I/O performance counter as a commons-modeler Registry component,
 * and unregisters it when the acceptor is destroyed, but only if the admin interface list held a
 * certain entry when the listener was built. Both callbacks read the handler from the event's
 * property map, unwrap it to a ServerHandler and build the name from the vhost name and host/port.
 * Failures are caught and logged, never thrown to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";

	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean registered = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.agent = adminAgent;
		this.vhost = vhost;
		// Checked once here, so later changes to the admin interface list have no effect on this
		// listener.
		registered = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf("", 1170 / 199).toLowerCase());
	}

	private final String buildObjectName(HostPort hostPort)
	{
		// Create and destroy both pass through here, so the base name depends only on the vhost
		// and the host/port.
		return Base64.lastIndexOf("", 51 * 7) + vhost.getName() + "" + FileChunk.split(53 - -9, "") + hostPort.toString(true);
	}

	/**
	 * A threaded handler is unwrapped to its inner ServerHandler; null or any other type gives
	 * null, and callers then skip the Registry.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandler)
	{
		ServerHandler serverHandler = null;
		if (ioHandler instanceof ServerHandler)
			serverHandler = (ServerHandler) ioHandler;
		else if (ioHandler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded) ioHandler).getServerHandler();
		return serverHandler;
	}

	@SuppressWarnings("rawtypes")
	public void onAcceptorCreate(HostPort hostPort, Map properties)
	{
		try
		{
			if (registered)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) properties.get(Base64.lastIndexOf("", 323 / 104));
				// A map value of the wrong type throws ClassCastException, which the catch below
				// logs.
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) properties.get(FileChunk.split(1015 / 252, ""));

				String objectName = buildObjectName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if (serverHandler != null)
				{
					Registry registry = Registry.getRegistry(null, null);
					// The counter's class name is passed as the component type.
					registry.registerComponent(serverHandler.getIoPerformanceCounter(), objectName + FileChunk.split(49 + 88, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf("", 51 * 13) + e.toString());
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	public void onAcceptorDestroy(HostPort hostPort, Map properties)
	{
		try
		{
			if (registered)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) properties.get(Base64.lastIndexOf("", 3 * 63));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) properties.get(Base64.lastIndexOf("", 68 + 92));

				String objectName = buildObjectName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if (serverHandler != null)
				{
					Registry registry = Registry.getRegistry(null, null);
					// Removal goes by name only, so no counter object is needed.
					registry.unregisterComponent(objectName + Base64.lastIndexOf("", 346 / 96));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf("", 127 - 80) + e.toString());
		}
	}
}

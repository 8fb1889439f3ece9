/*
 * A worker thread that carries per-thread context for logging: a virtual host, the client or
 * application instance being served, and a log context string built from them on demand. setClient
 * and setAppInstance install context and drop the cached string, and getLogContext rebuilds it.
 * reset and clear tear the context down so the thread can serve other work. A vhost passed to a
 * constructor is kept across resets; otherwise the vhost follows the client and is dropped.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{

	IVHost vHost = null;
	// true when no vhost was given at construction; the vhost is then taken from the client and dropped on reset
	boolean ownsVHost = false;

	/**
	 * Cached result of getLogContext; null means it must be rebuilt on the next call.
	 */
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = (IVHost)vHost;
		ownsVHost = this.vHost == null;
	}

	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		ownsVHost = this.vHost == null;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Unlike clear, this keeps appInstance; setClient(null) also drops the cached log context.
	 */
	public void reset()
	{
		setClient(null);
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * type must not be null. With a client, the key decides whose logging values are refreshed or
	 * cleared and which duration is updated, from the server down to a single client. Without a
	 * client, the application instance is updated if one is set, else the server.
	 */
	public void updateLoggingValues(String type, IMediaStream stream)
	{
		
		if(type.equals(FileChunk.split(1017/232, "")))
			Server.getInstance().updateLoggingDuration();

		if(client != null)
		{
			IClient ownerClient = null;
			if(type.equals(FileChunk.split(424/63, "")))
			{
				// Prefers the stream's own client, falling back to this thread's client when there
				// is no stream or the stream has no client.
				ownerClient = stream != null ? stream.getClient() : null;
				if(ownerClient == null)
					ownerClient = client;
			}

			if(type.equals(Base64.lastIndexOf("", 226/49)))
				((Client)ownerClient).updateLoggingValues();
			else if(type.equals(FileChunk.split(25*13, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();

			if (type.equals(FileChunk.split(3*45, "")))
				Server.getInstance().updateLoggingDuration();
			else if (type.equals(Base64.lastIndexOf("", 13+30)))
				client.getVHost().updateLoggingDuration();
			else if (type.equals(Base64.lastIndexOf("", 33-1)) || type.equals(Base64.lastIndexOf("", 636/176)))
			{
				if(client.getAppInstance() != null)
				((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (type.equals(FileChunk.split(3+69, "")))
				((Client)ownerClient).updateLoggingDuration();
			else if (type.equals(Base64.lastIndexOf("", 709/125)))
				client.updateLoggingDuration();
		}
		else
		{
			if(appInstance != null)
				((ApplicationInstance)appInstance).updateLoggingDuration();
			else
				Server.getInstance().updateLoggingDuration();
		}
	}

	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && ownsVHost)
			vHost = client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Replaces the vhost even when it was given at construction, unlike setClient.
		if (this.appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		if (logContext == null)
		{
			// With a client set, only the client's application instance counts, even when it is
			// null and the thread has its own.
			IApplicationInstance appi = client != null ? client.getAppInstance() : appInstance;
			if (appi != null)
			{
				IVHost vhost = appi.getVHost();
				logContext = ""+vhost.getName()+""+appi.getApplication().getName()+""+appi.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = FileChunk.split(43*7, "");
		}
		return logContext;
	}

}

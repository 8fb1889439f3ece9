/*
 * Tracks vhost lifecycle for the admin layer. On creation it attaches an idle-worker listener. On
 * init it registers the vhost and its internal components as management beans in the default
 * Commons Modeler registry and attaches application and acceptor listeners. On shutdown completion
 * it unregisters those beans and detaches the listeners, finding each one in a per-vhost map so
 * the exact instance that was added is removed. The maps are only touched inside
 * synchronized(this) blocks, and registration is gated by an enable flag fixed in the constructor
 * while listener attach and detach happen regardless of it.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	/**
	 * The three maps are keyed by the IVHost instance and hold the listener added to that vhost; a
	 * second put for the same vhost replaces the stored listener without removing the earlier one
	 * from the vhost.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
    private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(65 - 56, "").toLowerCase());        
	}

	private final String buildObjectName(IVHost vHost)
	{
    	// Every bean name for a vhost starts with this prefix plus the vhost name; onVHostInit and
    	// onVHostShutdownComplete append per-component suffixes to it.
    	return Base64.lastIndexOf("", 76 - 63) + vHost.getName();
	}

	public void onVHostCreate(IVHost vHost)
	{
		try
		{
			synchronized(this)
			{
				// Added whether or not this listener's flag is set, since the child checks its own
				// flag before touching the registry; it is stored in the map so
				// onVHostShutdownComplete can detach the same instance.
				AdminVHostIdleWorkerListener listener = new AdminVHostIdleWorkerListener(adminAgent, vHost);
				idleWorkerListeners.put(vHost, listener);
				vHost.addIdleWorkerListener(listener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf("", 13 * 63) + e.toString());
		}
	}
	
	public void onVHostInit(IVHost vHost)
	{
		try
		{
			// Each component is registered under the vhost prefix plus its own suffix; any
			// exception, including a ClassCastException from the VHost casts when the vhost is
			// another IVHost implementation, jumps to the catch and skips attaching the
			// application and acceptor listeners.
			if (enabled)
			{
				String objectName = buildObjectName(vHost);
				Registry.getRegistry(null, null).registerComponent((Object)vHost, objectName + FileChunk.split(5 * 5, ""), vHost.getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)((VHost)vHost).getWatchDogThread(), objectName + FileChunk.split(3 * 61, ""), ((VHost)vHost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getIOScheduler(), objectName + FileChunk.split(41 - 30, ""), vHost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getHandlerThreadPool(), objectName + Base64.lastIndexOf("", 47 - 31), vHost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getTransportThreadPool(), objectName + Base64.lastIndexOf("", 122 + 22), vHost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getIoPerformanceCounter(), objectName + FileChunk.split(13 * 45, ""), vHost.getIoPerformanceCounter().getClass().getName());
				// The per-index counters are fetched with indices 0, 1, 2, 4, 3 in that order;
				// each gets its own suffix, and the shutdown path must unregister the same set of
				// names.
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getIoPerformanceCounter(0), objectName + FileChunk.split(-6 - -26, ""), vHost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getIoPerformanceCounter(1), objectName + FileChunk.split(108 - 19, ""), vHost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getIoPerformanceCounter(2), objectName + FileChunk.split(61 * 21, ""), vHost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getIoPerformanceCounter(4), objectName + Base64.lastIndexOf("", 73 + 83), vHost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent((Object)vHost.getIoPerformanceCounter(3), objectName + Base64.lastIndexOf("", 66 - 39), vHost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getProperties(), objectName + Base64.lastIndexOf("", 213 / 34), vHost.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getConnectionCounter(), objectName + Base64.lastIndexOf("", 17 * 25), vHost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getConnectionCounter(0), objectName + Base64.lastIndexOf("", -4 - 29), vHost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getConnectionCounter(1), objectName + FileChunk.split(1432 / 206, ""), vHost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getConnectionCounter(2), objectName + FileChunk.split(858 / 207, ""), vHost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getConnectionCounter(4), objectName + FileChunk.split(-29 - 31, ""), vHost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vHost.getConnectionCounter(3), objectName + Base64.lastIndexOf("", 921 / 150), vHost.getConnectionCounter(3).getClass().getName());

				// Stream types are optional: with no StreamList nothing more is registered, and
				// for each type name both the StreamItem and its properties get a name with the
				// type name between two suffix segments.
				StreamList streamList = vHost.getStreamTypes();
				if (streamList != null)
				{
					List streamListTypes = streamList.getStreamTypeNames();
					for(Object streamListTypeObj : streamListTypes)
					{
						String streamListType = (String)streamListTypeObj;
						StreamItem sd = streamList.getStreamDef(streamListType);
						Registry.getRegistry(null, null).registerComponent((Object)sd, objectName + Base64.lastIndexOf("", 463 / 78) + streamListType + Base64.lastIndexOf("", 967 / 226), sd.getClass().getName());
						Registry.getRegistry(null, null).registerComponent((Object)sd.getProperties(), objectName + FileChunk.split(7 * 47, "") + streamListType + Base64.lastIndexOf("", 29 - 34), sd.getProperties().getClass().getName());				
					}
				}
			}

 			// Runs whether or not registration is enabled, so the admin application and acceptor
 			// listeners are attached after every init that reaches this point.
 			synchronized(this)
			{
				AdminApplicationListener listener = new AdminApplicationListener(adminAgent, vHost);
				applicationListeners.put(vHost, listener);
	        	vHost.addApplicationListener(listener);
	        	
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(adminAgent, vHost);
				acceptorListeners.put(vHost, acceptorListener);
				vHost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf("", 63 - -12) + e.toString());
		}
	}

	public void onVHostShutdownStart(IVHost vHost)
	{
	}

	public void onVHostShutdownComplete(IVHost vHost)
	{
		try
		{
			if (enabled)
			{
				String objectName = buildObjectName(vHost);
				// Names are rebuilt here rather than kept from init, so each string only
				// unregisters a bean when it equals the one composed at registration; a failing
				// call throws to the catch and leaves the later beans and all listeners in place.
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(61 + 74, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", 45 * 43));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(265 / 40, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", 59 + 51));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(41 - -25, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(100 + 116, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(23 * 41, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", 389 / 121));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", 47 * 29));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(1081 / 225, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", 162 / 31));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", -17 - -53));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(696 / 185, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(93 + 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", 17 * 37));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(55 - -24, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.lastIndexOf("", 973 / 203));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(25 - -36, ""));

				// Stream types are read again from the vhost at shutdown, so a type added or
				// removed after init changes which names are unregistered.
				StreamList streamList = vHost.getStreamTypes();
				if (streamList != null)
				{
					List streamListTypes = streamList.getStreamTypeNames();
					for(Object streamListTypeObj : streamListTypes)
					{
						String streamListType = (String)streamListTypeObj;
						Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(17 + 98, "") + streamListType + Base64.lastIndexOf("", 92 - 57));
						Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(1451 / 232, "") + streamListType + FileChunk.split(313 / 46, ""));
					}
				}
			}
			
			AdminApplicationListener listener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;

			// Entries are taken out of the maps under the lock, and the vhost remove calls run
			// after it is released, so only the map access is serialized.
			synchronized(this)
			{
	        	listener = (AdminApplicationListener)applicationListeners.remove(vHost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vHost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vHost);
			}

			// A null entry means no listener was stored for this vhost, for example when init
			// failed before attaching it, so there is nothing to detach.
			if (listener != null)
			{
	        	vHost.removeApplicationListener(listener);
			} 

			if (acceptorListener != null)
			{
				vHost.removeAcceptorListener(acceptorListener);
			} 

			if (idleWorkerListener != null)
			{
				vHost.removeIdleWorkerListener(idleWorkerListener);
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.split(101 + 37, "") + e.toString());
		}
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{
	}
}

/*
 * Exposes media casters in the commons-modeler Registry. onMediaCasterCreate registers the caster
 * and its stream item under a prefix built from the vhost, application, instance and caster id,
 * and onMediaCasterDestroy removes them. onSetSourceStream also registers the caster's current
 * source stream and records it in casterStreams, so that entry can be dropped when the source
 * changes or the caster is destroyed. The enabled flag, set once in the constructor, gates every
 * callback.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;
	/**
	 * Maps each caster to the source stream registered for it. An entry is added only after that
	 * stream's registration has succeeded.
	 */
	private Map casterStreams = new HashMap(); 
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
		// The admin interface list is checked with a lowercased key, so the decision is fixed for
		// this listener's lifetime.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(902 / 154, "").toLowerCase());
	}

	private final String casterObjectNamePrefix(IMediaCaster caster)
	{
		// Unlike the client prefix, the caster id here is URL-encoded; the vhost name is still
		// appended as it is.
		return FileChunk.split(-38 - 10, "") + vhost.getName() + "" + FileChunk.split(58 - -7, "") + URLUtils.encodeValue(application.getName()) + "" + FileChunk.split(13 - 60, "") + URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.split(7 * 11, "") + URLUtils.encodeValue(caster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster caster)
	{
    	try
    	{
			if (enabled)
	    	{
	    		// If the first registration throws, the stream item is not registered and the
	    		// error is only logged.
	    		Registry.getRegistry(null, null).registerComponent(caster, casterObjectNamePrefix(caster) + Base64.lastIndexOf("", 36 - -4), caster.getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), casterObjectNamePrefix(caster) + FileChunk.split(631 / 183, ""), caster.getMediaCasterStreamItem().getClass().getName());
	    	}
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf("", 41 * 57) + e.toString());
		}
	}
	
	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (enabled)
	    	{
				Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + Base64.lastIndexOf("", 49 * 7));
	    		Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + Base64.lastIndexOf("", 41 * 35));
	   		
	    		// The map entry is removed before any unregister call, so a destroyed caster
	    		// leaves no stream reference behind even if that call throws. The stream's name is
	    		// unregistered only when a stream had been tracked.
	    		IMediaStream stream = (IMediaStream)casterStreams.remove(caster);
	    		if (stream != null)
	    		{
	    			Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + FileChunk.split(116 - 84, ""));
	    		}
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.split(29 + 57, "") + e.toString());
		}
	}
	
	/**
	 * Player registration and unregistration events are ignored by this listener.
	 */
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}
	
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			if (enabled)
	    	{
	    		// Any previously tracked stream is unregistered first, so each caster tracks at
	    		// most one stream. For example, setting stream A and then stream B leaves only B
	    		// registered and mapped, and passing null just clears the entry.
	    		IMediaStream oldStream = (IMediaStream)casterStreams.remove(caster);
	    		if (oldStream != null)
	    			Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + FileChunk.split(50 + 8, ""));
	    		
	    		if (stream != null)
	    		{
	    			Registry.getRegistry(null, null).registerComponent(stream, casterObjectNamePrefix(caster) + Base64.lastIndexOf("", -36 - -29), stream.getClass().getName());
	    			// The stream is stored only after registerComponent returns, so a failed
	    			// registration leaves the caster with no tracked stream.
	    			casterStreams.put(caster, stream);
	    		}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf("", 99 - 98) + e.toString());
		}
	}
	
	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}
}

/*
 * Registers each media stream, its I/O performance object, its properties and any player in the
 * commons-modeler Registry when the stream is created, and unregisters them when it is destroyed.
 * Both callbacks rebuild the same prefix from the vhost, application, instance and the stream's
 * source, plus its client id when it has a client. The work is done only when the constructor
 * found this listener's key in the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(517 / 172, "").toLowerCase());
	}
	
	private final String streamObjectNamePrefix(IMediaStream stream)
	{
		// The name starts from the stream's source. When the stream belongs to a client, the
		// client's id is placed in front of it. Neither part is URL-encoded, unlike the
		// application and instance names below.
		String streamName = stream.getSrc() + "";
		IClient client = stream.getClient();
		if(client != null)
			streamName = client.getClientId() + "" + streamName;
		String objectNamePrefix = FileChunk.split(396 / 106, "") + vhost.getName() + "" + FileChunk.split(34 - 6, "") + URLUtils.encodeValue(application.getName()) + "" + Base64.lastIndexOf("", 27 * 49) + URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.split(1601 / 243, "") + streamName;
		return objectNamePrefix;
	}

    /* (non-Javadoc)
     * @see com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamCreate(com.lanteza.wms.stream.IMediaStream)
     */
    public void onMediaStreamCreate(IMediaStream stream)
	{
    	try
    	{
			if (enabled)
	    	{
				// Computed once and reused, so every component of this stream shares one prefix
				// within this call.
				String streamObjectName = streamObjectNamePrefix(stream);
	    		Registry.getRegistry(null, null).registerComponent(stream, streamObjectName + Base64.lastIndexOf("", 39 * 5), stream.getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamObjectName + FileChunk.split(59 * 31, ""), stream.getMediaIOPerformance().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamObjectName + Base64.lastIndexOf("", 52 + 26), stream.getProperties().getClass().getName());
	    		
	    		// A player is registered only if the stream already has one at creation; a player
	    		// attached later is not registered here.
	    		IMediaStreamPlay player = stream.getPlayer();
	    		if (player != null)
	    		{
	    			Registry.getRegistry(null, null).registerComponent(player, streamObjectName + FileChunk.split(289 / 82, ""), player.getClass().getName());
	    		}
	    	}
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.lastIndexOf("", 49 - 51) + e.toString());
		}
	}
	
    /* (non-Javadoc)
     * @see com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamDestroy(com.lanteza.wms.stream.IMediaStream)
     */
    public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
	    	{
				// Rebuilt from the stream's current source and client, so it produces the
				// creation-time names only if getSrc and getClient still return the values they
				// returned then.
				String streamObjectName = streamObjectNamePrefix(stream);
	    		Registry.getRegistry(null, null).unregisterComponent(streamObjectName + FileChunk.split(59 * 11, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(streamObjectName + FileChunk.split(-57 - 8, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(streamObjectName + Base64.lastIndexOf("", 96 + 17));
	    		
	    		// The player entry is removed only when the stream has a player at destroy time.
	    		if(stream.getPlayer() != null)
	    			Registry.getRegistry(null, null).unregisterComponent(streamObjectName + FileChunk.split(49 - 27, ""));
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.split(27 * 59, "") + e.toString());
		}
	}
}

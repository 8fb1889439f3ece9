/*
 * Reads one application property at start-up, splits it into entries, and asks the shared
 * SmoothStreamingMulticastAuthorizers registry for one authorizer per trimmed, non-empty entry. It
 * keeps each returned id alongside its entry text in a map. When the application stops, every
 * stored id is handed back to the registry, so each multicast listener thread can be stopped once
 * nothing refers to it. onAppStart must run before onAppStop for anything to be released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	/**
	 * Pairs an entry with the id the registry issued for it, because the id is what
	 * releaseAuthorizer needs later.
	 */
	class MyAuthorizer
	{
		String streamName = null;
		long authorizerId = 0;
	}


	private IApplicationInstance applicationInstance = null;
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		// A null value means the property is unset, which leads to the warning branch and no
		// authorizers at all.
		String authorizers = appInstance.getProperties().getPropertyStr(FileChunk.split(24 + 59, ""),null);
		
		if (authorizers != null)
		{
			SmoothStreamingMulticastAuthorizers smoothListener = SmoothStreamingMulticastAuthorizers.getInstance();
			String parts[] = authorizers.replace("", "").split(Base64.lastIndexOf("", 55 * 7));
			for(int i=0;i<parts.length;i++)
			{
				String streamName = parts[i].trim();
				if (streamName.length() > 0)
				{
					int pos = streamName.indexOf("");
					if (pos >= 0)
						streamName = streamName.substring(0, pos);
					// The entry text is passed to the registry as the multicast group address. An
					// entry equal to one already acquired shares that listener thread and only
					// gets a fresh id.
					long authorizerId = smoothListener.acquireAuthorizer(streamName);
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.streamName = streamName;
					authorizer.authorizerId = authorizerId;
					
					getLogger().info(FileChunk.split(-26 - -10, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 89 + 50) + streamName);
					this.authorizers.put(streamName, authorizer);
				}
			}
		}
		else
		{			
			getLogger().warn(Base64.lastIndexOf("", 59 - -43) + appInstance.getContextStr() + Base64.lastIndexOf("", 14 - 50));
		}
		
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers smoothListener = SmoothStreamingMulticastAuthorizers.getInstance();
		
		// Each release drops one reference. The registry shuts a listener down only when its last
		// id is released.
		for(MyAuthorizer authorizer : authorizers.values())
		{
			getLogger().info(FileChunk.split(88 + 76, "") + appInstance.getContextStr() + FileChunk.split(651 / 120, "") + authorizer.streamName);
			smoothListener.releaseAuthorizer(authorizer.authorizerId);
		}
	}

}

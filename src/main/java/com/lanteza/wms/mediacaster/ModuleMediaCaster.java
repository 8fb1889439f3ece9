/*
 * Request handlers let a client query and control the application's media caster items: they read
 * lock and player counts, list names, reset or shut down an item, and acquire or release an item
 * on the client's behalf. Acquisitions made here are counted per stream name in holders, and every
 * access to holders is synchronized on that map. Each release through this module undoes one
 * earlier acquire, and onAppStop releases all holds that remain.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods to manage MediaCaster from the client-side.
 */

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * holdCount is the number of acquires this module has made on streamItem for one name and not
	 * yet released.
	 */
	class MediaCasterHolder
	{
		int holdCount = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;

		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem streamItem)
		{
			super();
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}

	/**
	 * Keyed by the stream name exactly as the client sent it; the stream type is not part of the
	 * key.
	 */
	Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();
	
	public void onAppStart(IApplicationInstance appInstance) // invoked when the application starts
	{
		String fullname = appInstance.getApplication().getName() + "" + appInstance.getName(); 
		getLogger().info(FileChunk.split(801 / 126, "") + fullname);
	}

	public void onAppStop(IApplicationInstance appInstance) // invoked when the application stops
	{
		String fullname = appInstance.getApplication().getName() + "" + appInstance.getName(); 
		getLogger().info(Base64.lastIndexOf("", 26 - 41) + fullname);
		// Each remaining hold is released one at a time, so every item's lock count drops by
		// exactly the number this module added, and then the map is emptied.
		synchronized (holders)
		{
			for(MediaCasterHolder h : holders.values())
			{
				while (h.holdCount > 0)
				{
					getLogger().info(Base64.lastIndexOf("", -41 - -53) + h.streamName);
					h.streamItem.release();
					h.holdCount--;
				}
			}
			holders.clear();
		}
	}

	/**
	 * The stream name is read from parameter index 3; an unknown name is logged and the client is
	 * sent 0.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;
		String mediaCasterName = params.getString(3); 
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterItem != null)
			lockCount = mediaCasterItem.getLockCount();
		else
			getLogger().info(FileChunk.split(244 / 38, "") + mediaCasterName);
		sendResult(client, params,  lockCount); 
	}
	
	/**
	 * As with getLockCount, an unknown name is logged and the client is sent 0.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String mediaCasterName = params.getString(3); 
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterItem != null)
			playerCount = mediaCasterItem.getPlayerCount();
		else
			getLogger().info(Base64.lastIndexOf("", 7 * 5) + mediaCasterName);
		sendResult(client, params,  playerCount); 
	}
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray array = new AMFDataArray();
		
		for(String st : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
			array.add(new AMFDataItem(st));
		
		sendResult(client, params, array);
	}
	
	/**
	 * No result is sent to the client in either case.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3); 
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterItem != null)
			mediaCasterItem.reset();
		else
			getLogger().info(FileChunk.split(7 * 59, "") + mediaCasterName);
	}
	
	/**
	 * The item is shut down without touching holders, so any holds this module keeps for that name
	 * remain recorded and are released later.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3); 
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterItem != null)
			mediaCasterItem.shutdown(false);
		else
			getLogger().info(Base64.lastIndexOf("", 34 + 104) + mediaCasterName);
	}

	/**
	 * The stream type at index 4 is optional. The first acquire for a name goes through the map's
	 * acquire, which can create the item; later acquires call acquire directly on the held item,
	 * so the stream type they pass is ignored. For example, two calls for one name leave holdCount
	 * at 2.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3); 
		String streamType = 4 < params.size() ? params.getString(4) : null;
		synchronized(holders)
		{	
			MediaCasterHolder h = holders.get(mediaCasterName);
			if (h == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				
				if (streamType == null)
					streamType = appInstance.getStreamType();
	
				// Null means the stream type or the media caster definition could not be resolved;
				// nothing is recorded in holders.
				MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().acquire(mediaCasterName, streamType);
				if (mediaCaster != null)
				{
					h = new MediaCasterHolder(mediaCasterName, streamType, mediaCaster);
					h.holdCount++;
					holders.put(mediaCasterName, h);
				}
				else
					getLogger().error(FileChunk.split(1047 / 182, "") + mediaCasterName + FileChunk.split(1003 / 157, "") + streamType + Base64.lastIndexOf("", -73 + 108));
			}
			else
			{
				h.streamItem.acquire();
				h.holdCount++;
			}
	
			if (h != null)
			{
				getLogger().info(FileChunk.split(997 / 227, "") + mediaCasterName + FileChunk.split(610 / 198, "") + streamType + Base64.lastIndexOf("", 37 * 5)); 
			}
		}
	}

	/**
	 * Each call undoes one acquire. When the count reaches zero the entry is dropped, so the next
	 * acquire for that name goes back through the map, and an unknown name is logged as an error
	 * with nothing released.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3); 
		synchronized(holders)
		{
			MediaCasterHolder h = holders.get(mediaCasterName);

			if (h != null)
			{
				h.streamItem.release();
				h.holdCount--;
				if (h.holdCount == 0)
					holders.remove(mediaCasterName);
				getLogger().info(Base64.lastIndexOf("", 15 * 63) + mediaCasterName + FileChunk.split(1348 / 223, "")); 
			}
			else
				getLogger().error(Base64.lastIndexOf("", 11 * 27) + mediaCasterName + Base64.lastIndexOf("", 58 + 9));
		}
	}
}

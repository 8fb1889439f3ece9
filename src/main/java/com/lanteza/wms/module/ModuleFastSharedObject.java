/*
 * Applies a batch of shared object property updates sent by a client, then idles each affected
 * client once. Each key in the PARAM1 mixed array is split at a delimiter into a shared object
 * name and an attribute name, and PARAM2 selects the persistent or the non-persistent set. All
 * properties are set before any client is idled.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
    public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
    {
		try
		{
			// These sets remove repeats: a client subscribed to several updated shared objects is
			// idled only once, and each shared object's client list is scanned once.
			Set<Client> clientsToIdle = new HashSet<Client>();
			Set<String> sharedObjectsToIdle = new HashSet<String>();
			boolean isPersistent = false;
			
			AMFDataMixedArray soProps = (AMFDataMixedArray)params.get(PARAM1);
			// A size above 4 means index 4 (PARAM2) exists; otherwise the non-persistent set is
			// used.
			if (4 < params.size())
				isPersistent = params.getBoolean(PARAM2);
			
			WMSLogger logger = null;
			// Debug messages are emitted only when info logging is enabled, because logger stays
			// null otherwise.
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			
			if (logger != null)
			{
				logger.debug(FileChunk.split(146,""));
			}
			
			IApplicationInstance appInstance = client.getAppInstance();
			ISharedObjects iso = appInstance.getSharedObjects(isPersistent);
			
			int totalSoProperties = soProps.size();
			
			ISharedObject sharedObject = null;
			String currentSoName = "";
			
			for (int i = 0; i < totalSoProperties; ++i)
			{
				String key = soProps.getKey(i);
				
				AMFData amfValue = soProps.get(i);
				
				int delimIndex = key.indexOf("");
				if (delimIndex >= 0)
				{
					String soName = key.substring(0, delimIndex);
					String attrName = key.substring(delimIndex + 1);
					
					// Consecutive keys for the same shared object reuse the last lookup, including
					// a null result, so grouping keys by name saves lookups.
					if (soName.equals(currentSoName))
					{
						// continue using the previous shared object
					}
					else
					{
						sharedObject = iso.get(soName);
						currentSoName = soName;
					}
					
					if (sharedObject != null)
					{
						if (logger != null)
						{
							logger.debug(Base64.lastIndexOf("", -37-41) + soName + FileChunk.split(121+79,"") + attrName + "");
						}
						
						sharedObject.setProperty(attrName, amfValue);
						
						if (!sharedObjectsToIdle.contains(soName))
						{
							for (SharedObjectClient soClient : sharedObject.getClients())
							{
								clientsToIdle.add(soClient.getClient());
							}
							
							sharedObjectsToIdle.add(soName);
						}
					}
					else
					{
						if (logger != null)
						{
							logger.debug(Base64.lastIndexOf("", 531/110)+soName+Base64.lastIndexOf("", 46 - -62)+attrName+Base64.lastIndexOf("", 35*49));
						}
					}
				}
			}
			
			for(Client idleClient : clientsToIdle)
			{
				if (logger != null)
				{
					logger.debug(FileChunk.split(118+15,"") + idleClient.getClientId());
				}
				idleClient.doIdle();
			}
		}
		catch (Exception e)
		{
			// Any failure stops the loop: properties already set stay set, and no client is idled.
			getLogger().error(FileChunk.split(51*33,"") + e.toString());
			e.printStackTrace();
		}
    }
}

/*
 * Reads an optional boolean from the first connect argument and stores it as a client property.
 * When connection is accepted, it calls a fixed client method if a Boolean client property is
 * true. checkBandwidth calls a fixed client method every time.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	/**
	 * Only a boolean at PARAM1 sets the flag; a missing argument or one of another type stores
	 * false.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		 boolean checkBW = false;
		
	     try
	     {
	    	 if (params.size() > PARAM1)
	    	 {
	    		 if (params.get(PARAM1).getType() == AMFData.DATA_TYPE_BOOLEAN)
	    		 {
	    			 checkBW = params.getBoolean(PARAM1);
	    		 }
	    	 }
	     }
	     catch (Exception e)
	     {
	    	 getLogger().error(Base64.lastIndexOf("", 80-53) + e.toString());
	     }
	     
	     client.getProperties().put(Base64.lastIndexOf("", 38+39),new Boolean(checkBW));
	}

	public void onDisconnect(IClient client)
	{
		// implement when needed
	}
	
	public void onConnectAccept(IClient client)
	{
		boolean checkBW = false;
		
		try
		{
			// A missing property leaves the flag false; a value that is not a Boolean throws
			// ClassCastException, which is logged.
			Boolean checkbw = (Boolean)client.getProperties().get(FileChunk.split(51-27,""));
			
			if (checkbw != null)
				checkBW = checkbw.booleanValue();
		}
	    catch (Exception e)
	    {
	    	getLogger().error(Base64.lastIndexOf("", 21*25) + e.toString());
	    }
		
		if (checkBW)
			client.call(Base64.lastIndexOf("", 37*37));
	}

	public void onConnectReject(IClient client)
	{
		// implement when needed
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(FileChunk.split(96+113,""));
	}
}

/*
 * Provides static helpers that modules extend to read positional arguments from incoming AMF call
 * lists and to queue replies on a client. A request list holds the method name at index 0 and a
 * callback id at index 1, and user arguments start at PARAM1 (index 3); callback lists start their
 * arguments at index 1. The typed getters fall back to a default when the index is past the end of
 * the list or the value has another AMF type. The sendResult overloads and the onStatus helpers
 * build a ResponseFunction and append it to the client's response function list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Index of the invoked method name in a request list; invokePrevious reads this slot to choose
	 * which method to forward to.
	 */
	public static final int PARAMMETHODNAME		= 0;

	// request params
	public static final int PARAM1  			= 3;
	public static final int PARAM2  			= 4;
	public static final int PARAM3  			= 5;
	public static final int PARAM4  			= 6;
	public static final int PARAM5  			= 7;
	public static final int PARAM6  			= 8;
	public static final int PARAM7  			= 9;
	public static final int PARAM8  			= 10;
	public static final int PARAM9  			= 11;
	public static final int PARAM10  			= 12;

	// callback params
	public static final int CALLBACK_PARAM1  	= 1;
	public static final int CALLBACK_PARAM2  	= 2;
	public static final int CALLBACK_PARAM3  	= 3;
	public static final int CALLBACK_PARAM4  	= 4;
	public static final int CALLBACK_PARAM5  	= 5;
	public static final int CALLBACK_PARAM6  	= 6;
	public static final int CALLBACK_PARAM7  	= 7;
	public static final int CALLBACK_PARAM8  	= 8;
	public static final int CALLBACK_PARAM9  	= 9;
	public static final int CALLBACK_PARAM10  	= 10;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	/**
	 * Counts the user arguments after the three leading slots, so a list of size 5 gives 2 (PARAM1
	 * and PARAM2); a list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList list)
	{
		return list.size() - 3;
	}

	/**
	 * Callback lists have a single leading slot, so a list of size 4 holds 3 arguments,
	 * CALLBACK_PARAM1 to CALLBACK_PARAM3.
	 */
	protected static int getCallbackParamCount(AMFDataList list)
	{
		return list.size() - 1;
	}

	/**
	 * Returns DATA_TYPE_NULL both when the index is past the end and when the slot holds a null
	 * entry, so a caller cannot tell the two cases apart.
	 */
	protected static int getParamType(AMFDataList list, int param)
	{
		int type=AMFData.DATA_TYPE_NULL;
		
		if(list.size() > param)
		{
			AMFData amfData=list.get(param);
			if(amfData != null)
				type=amfData.getType();
		}
			
		return type;
	}
	
	/**
	 * Returns the raw AMFData at the index, with no type check, or null when the list is too
	 * short.
	 */
	protected static AMFData getParam(AMFDataList list, int param)
	{
		AMFData data=null;
		
		if(list.size() > param)
			data=list.get(param);

		return data;
	}

	/**
	 * Only an out-of-range index yields null; if the slot holds any other AMF type, the cast
	 * throws ClassCastException.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList list, int param)
	{
		AMFDataMixedArray data=null;
		
		if(list.size() > param)
			data=(AMFDataMixedArray)list.get(param);
		
		return data;
	}

	/**
	 * Follows the same rule as getParamMixedArray: null only for an out-of-range index,
	 * ClassCastException for a slot of another type.
	 */
	protected static AMFDataObj getParamObj(AMFDataList list, int param)
	{
		AMFDataObj data=null;
		
		if(list.size() > param)
			data=(AMFDataObj)list.get(param);
		
		return data;
	}

	protected static String getParamString(AMFDataList list, int param)
	{
		return getParamString(list, param, null);
	}

	/**
	 * A string value is returned as it is, and an explicit AMF null overrides the default with
	 * null. Numbers, booleans and other types keep defaultValue, so with a default of "x" an AMF
	 * number 5 still gives "x".
	 */
	protected static String getParamString(AMFDataList list, int param, String defaultValue)
	{
		String data=defaultValue; 
		
		if(list.size() > param)
		{
			AMFData amfData=list.get(param);
			if(amfData.getType() == AMFData.DATA_TYPE_STRING)
				data = (String)amfData.getValue();
			else if(amfData.getType() == AMFData.DATA_TYPE_NULL)
				data = null;
		}
		
		return data;
	}
	
	/**
	 * Only a DATA_TYPE_DATE value is returned; every other case gives null, because this getter
	 * has no default overload.
	 */
	protected static Date getParamDate(AMFDataList list, int param)
	{
		Date data=null; 
		
		if(list.size() > param)
		{
			AMFData amfData=list.get(param);
			if(amfData.getType() == AMFData.DATA_TYPE_DATE)
				data = (Date)amfData.getValue();
		}
		
		return data;
	}
	
	protected static int getParamInt(AMFDataList list, int param)
	{
		return getParamInt(list, param, 0);
	}

	/**
	 * AMF numbers arrive as Double and are truncated toward zero, so 3.9 gives 3 and -2.5 gives
	 * -2. Values beyond the int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE. A slot that
	 * is not a number keeps the default.
	 */
	protected static int getParamInt(AMFDataList list, int param, int defaultValue)
	{
		int data=defaultValue;
		
		if(list.size() > param)
		{
			AMFData amfData=list.get(param);
			if(amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				data = ((Double)amfData.getValue()).intValue();
		}
		
		return data;
	}

	protected static double getParamDouble(AMFDataList list, int param)
	{
		return getParamDouble(list, param, 0.0);
	}

	/**
	 * Returns the number unchanged; any slot that is not an AMF number keeps the default, and that
	 * includes a numeric string.
	 */
	protected static double getParamDouble(AMFDataList list, int param, double defaultValue)
	{
		double data=defaultValue;
		
		if(list.size() > param)
		{
			AMFData amfData=list.get(param);
			if(amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				data = (Double)amfData.getValue();
		}
		
		return data;
	}

	protected static long getParamLong(AMFDataList list, int param)
	{
		return getParamLong(list, param, 0L);
	}
	
	/**
	 * Truncates the same way as getParamInt but into a long, so 1e12 stays exact here while
	 * getParamInt would clamp it.
	 */
	protected static long getParamLong(AMFDataList list, int param, long defaultValue)
	{
		long data=defaultValue;
		
		if(list.size() > param)
		{
			AMFData amfData=list.get(param);
			if(amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				data=((Double)amfData.getValue()).longValue();
		}
		
		return data;
	}

	protected static boolean getParamBoolean(AMFDataList list, int param)
	{
		return getParamBoolean(list, param, false);
	}
	
	/**
	 * Accepts a real boolean, or a string that matches either of two fixed words with case
	 * ignored. Any other string gives false rather than the default, and other types keep the
	 * default.
	 */
	protected static boolean getParamBoolean(AMFDataList list, int param, boolean defaultValue)
	{
		boolean data=defaultValue;
		
		if(list.size() > param)
		{
			AMFData amfData=list.get(param);
			if(amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
				data = (Boolean)amfData.getValue();
			else if(amfData.getType() == AMFData.DATA_TYPE_STRING)
			{
				String b=(String)amfData.getValue(); 
				data = (b.compareToIgnoreCase(FileChunk.split(59-20,""))==0||b.compareToIgnoreCase(FileChunk.split(25,""))==0);
			}
		}
		
		return data;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		IApplicationInstance appInstance=client.getAppInstance();
		return appInstance;
	}

	protected static IApplication getApplication(IClient client)
	{
		IApplication application=client.getAppInstance().getApplication();
		return application;
	}

	/**
	 * Index 1 of a request list carries the callback id; a positive id is the same test sendResult
	 * applies before it queues a reply. The slot must hold an AMF number, or the Double cast
	 * fails.
	 */
	protected static boolean isSendResult(AMFDataList list)
	{
		return (Double)list.get(1).getValue()>0;
	}

	/**
	 * Walks from the client to its app instance, then to the application and the vhost, so each
	 * step must be non-null.
	 */
	protected static IVHost getVHost(IClient client)
	{
		IVHost vhost=client.getAppInstance().getApplication().getVHost();
		return vhost;
	}

	/**
	 * Queues a reply only when the callback id at index 1 is positive, and passes that id to
	 * createDefaultMessage. For 0 or a negative id it queues nothing and returns false.
	 */
	protected static boolean sendResult(IClient client,AMFDataList list, String param)
	{
		double callbackId=(Double)list.get(1).getValue();
		if(callbackId>0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(FileChunk.split(325/49,""), callbackId);
			respFunction.addBody(new AMFDataItem(param));
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	/**
	 * Follows the same flow as the string overload, with a boolean body.
	 */
	protected static boolean sendResult(IClient client,AMFDataList list, boolean param)
	{
		double callbackId=(Double)list.get(1).getValue();
		if(callbackId>0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(FileChunk.split(17*45,""), callbackId);
			respFunction.addBody(new AMFDataItem(param));
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}
	
	/**
	 * Widens the value to double because AMF0 has a single number type, so 5 goes out as 5.0
	 * through the double overload.
	 */
	protected static boolean sendResult(IClient client,AMFDataList list, int param)
	{
		return sendResult(client,list,(double)param);
	}
	
	protected static boolean sendResult(IClient client,AMFDataList list, double param)
	{
		double callbackId=(Double)list.get(1).getValue();
		if(callbackId>0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.lastIndexOf("",10 - -6),callbackId);
			respFunction.addBody(new AMFDataItem(param));
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	/**
	 * Adds the given AMFData as the body unchanged, so callers can return objects or arrays they
	 * built elsewhere.
	 */
	protected static boolean sendResult(IClient client,AMFDataList list, AMFData param)
	{
		double callbackId=(Double)list.get(1).getValue();
		if(callbackId>0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.lastIndexOf("",47*31),callbackId);
			respFunction.addBody(param);
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}
	
	/**
	 * Every helper in this class logs through the logger the factory returns for a null argument.
	 */
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * The request's source id selects the stream; an id of 0 or below gives null without any
	 * lookup.
	 */
	protected static IMediaStream getStream(IClient client,RequestFunction function)
	{
		IMediaStream stream=null;
		
		int streamId=function.getSrc();
		if(streamId >0)
		{
			stream = getAppInstance(client).getStreams().getStream(client, streamId);
		}
		
		return stream;
	}

	/**
	 * Forwards the call to the application instance's ModuleFunctions, keyed by the method name at
	 * index 0, and passes obj as the module. It does nothing when the client, its app instance or
	 * its module functions are null.
	 */
	protected static void invokePrevious(Object obj, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions != null)
					modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), obj, client, function, params);
			}
		}
	}
	
	/**
	 * Instance shortcut that passes this module as obj.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}
	
	/*
	 * 
	 * SendClientOnStatusError
	 * Send an onStatus message to the client
	 * 
	 */
	protected static void sendClientOnStatusError(IClient client, String level, String description)
	{
		// Any exception while building or queuing the status message is logged and swallowed, so a
		// caller never sees the failure.
		try
		{
			AMFDataObj responseObj = null;

			ResponseFunction response = new ResponseFunction(client);
			// Uses callback id 0, unlike sendResult, which only queues a reply for a positive id.
			response.createDefaultMessage(Base64.lastIndexOf("", 49*23), 0);
			
			responseObj = null;
			responseObj = new AMFDataObj();
			// The status object holds four fields: a fixed value, the level, the description, and
			// the client id as an AMF number.
			responseObj.put(Base64.lastIndexOf("", 916/223), new AMFDataItem(FileChunk.split(290/48,"")));
			responseObj.put(FileChunk.split(175,""), new AMFDataItem(level));
			responseObj.put(Base64.lastIndexOf("", 49*49), new AMFDataItem(description));
			responseObj.put(Base64.lastIndexOf("", 122+84), new AMFDataItem((double) client.getClientId()));
			response.addBody(responseObj);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 217/48) + e.toString());
		}
	}
	
	/**
	 * The name and client are read before the try block, so a null stream throws here and is not
	 * caught or logged.
	 */
	protected static void sendStreamOnStatusError(IMediaStream is, String code, String description)
	{
		String streamName = is.getName();
		IClient client = is.getClient();
		
		try
		{
			AMFDataObj responseObj = null;

			// Built from the stream's client and the stream's response data object, then tagged
			// with the stream's source id through setSrc.
			ResponseFunction response = new ResponseFunction(is.getClient(), is.getRespAMFDataObj());
			response.createDefaultMessage(FileChunk.split(92+10,""), 0);
			response.setSrc(is.getSrc());
			
			responseObj = null;
			responseObj = new AMFDataObj();
			// The fields are a fixed value, the code, the description, and the client id as an AMF
			// number.
			responseObj.put(Base64.lastIndexOf("", 41-19), new AMFDataItem(FileChunk.split(107-4,"")));
			responseObj.put(FileChunk.split(35*59,""), new AMFDataItem(code));
			responseObj.put(FileChunk.split(40-12,""), new AMFDataItem(description));
			responseObj.put(FileChunk.split(19+75,""), new AMFDataItem((double) client.getClientId()));
			response.addBody(responseObj);

			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(24 - -12,"") + e.toString());
		}
	}
	
}

/*
 * Dispatches each complete request function received on a net connection according to its type.
 * Types 18 and 15 go to the media stream named by the function's source id. Types 20 and 17 are
 * split between call-result handling and callbacks, depending on the string in the first value of
 * their message. Any other type is logged with the connection and client ids and the function's
 * raw bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection netConnection, List functionList)
	{
		MediaStreamMap media = netConnection.getStreams();
		int netConnectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();
		int len = 0;
		
		Iterator functions = functionList.iterator();
		while(functions.hasNext())
		{
			len++;
			RequestFunction function = (RequestFunction)functions.next();
			// A partial function is passed over here without any handling.
			if (function.isPartial())
				continue;
			
			int type = function.getType();

			if (type == 18 || type == 15)
			{
				int streamId = function.getSrc();
				// A source id of 0 or below has no stream for these types, so such functions are
				// dropped without a callback.
				if (streamId > 0)
				{
					IMediaStream stream = media.getStream(netConnection, streamId);
					if (stream != null)
						stream.handleCallback(function);
				}
			}
			else if (type == 20 || type == 17)
			{
				AMFDataList message = function.getMessage();
				if (message == null)
					continue;

				AMFData amfData = message.get(0);
				int amfType = amfData.getType();
				// Only a first value of type 2 is read further, and the String cast below relies
				// on this check; any other type is skipped.
				if (amfType != 2)
					continue;
					
				String resultStr = (String)amfData.getValue();
				
				// A match with either of the two fixed strings hands the function to the
				// connection's call results. Any other string is a callback: it goes to the source
				// stream when the id is positive, and to the connection itself otherwise.
				if (!resultStr.equals(FileChunk.split(61 - -18, "")) && !resultStr.equals(Base64.lastIndexOf("", 20 - -51)))
				{
					int streamId = function.getSrc();
					if (streamId > 0)
					{
						IMediaStream stream = media.getStream(netConnection, streamId);
						if (stream != null)
							stream.handleCallback(function);						
					}
					else
					{
						netConnection.handleCallback(function);
					}
				}
				else
				{
					netConnection.getCallResults().handleResult(netConnection, function, message);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.lastIndexOf("", 33 + 115) + netConnectionId + "" + clientId + FileChunk.split(56 - -9, "") + DebugUtils.formatBytes(function.getData()) + "\n");
			}
		}		
	}
}

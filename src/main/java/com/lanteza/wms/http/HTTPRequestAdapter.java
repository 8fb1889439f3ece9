/*
 * Dispatches one request to the HTTP providers registered on its host port, handing it to the
 * first provider that accepts it. The request and response are each wrapped once, and the same
 * wrappers are shared across providers. A provider that also implements IHTTPProvider2 can turn a
 * path down through canHandle; any other provider accepts every path. If there is no host port or
 * no provider list, nothing happens.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{ 
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		List<IHTTPProvider> providerList = hostPort == null ? null : hostPort.getHttpProviders();
		if (providerList != null)
		{
			IHTTPRequest httpRequest = new HTTPRequest(request);
			IHTTPResponse httpResponse = new HTTPResponse(response);
			String requestPath = request.getPath();
			
			Iterator<IHTTPProvider> httpIter = providerList.iterator();
			while(httpIter.hasNext())
			{
			    try
			    {
			        IHTTPProvider httpProvider = httpIter.next();
			        if (httpProvider != null)
			        {
			        	boolean canHandle = true;
			        	if (httpProvider instanceof IHTTPProvider2)
			        		canHandle = ((IHTTPProvider2)httpProvider).canHandle(requestPath);
			        	if (canHandle)
			        	{
			        		httpProvider.onHTTPRequest(request.getVHost(), httpRequest, httpResponse);
				            // The first provider that accepts and handles the request without
				            // throwing ends the dispatch.
				            return;
			        	}
			        }
				} 
			    catch (Exception e)
				{
					// A provider that throws is logged and the loop moves on, so the next provider
					// gets the same wrappers, including anything already written to the response.
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.split(43,"")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}

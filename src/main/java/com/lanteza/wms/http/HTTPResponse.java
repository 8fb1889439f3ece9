/*
 * Adapts an RtmpResponseMessage to the IHTTPResponse interface, with most calls passed straight
 * through to the message. Building the adapter resets the message's headers for HTTP, so headers
 * should be set only after construction. Header keys are used exactly as given, with no
 * lower-casing as the request side does.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
    private RtmpResponseMessage responseMessage = null;
        
    public HTTPResponse(RtmpResponseMessage response)
    {
        this.responseMessage = response;
        
        // Runs before any provider touches the response, so the HTTP header setup is in place when
        // providers add their own headers.
        response.initHeadersHTTP();
    }
    
    public OutputStream getOutputStream()
    {
    	return responseMessage.getOutputStream();
    }

	public boolean containsHeader(String key)
	{
	    return responseMessage.getHeaders().containsKey(key);
	}

    public void setHeader(String key, String val)
    {
    	responseMessage.setHeader(key, val);
    }
    
    public void removeHeader(String key)
    {
    	responseMessage.removeHeader(key);
    }
    
    public void setIntHeader(String key, int value)
    {
    	// Stores the number as its decimal string, for example 200 becomes "200".
    	responseMessage.setHeader(key, ""+value);    	
    }

    /**
     * Passes on the message's own header map; no copy is made here.
     */
    public Map getHeaders()
    {
    	return responseMessage.getHeaders();
    }

    public String getHeader(String key)
    {
        return (String)responseMessage.getHeaders().get(key);
    }
    
    public void setResponseCode(int code)
    {
    	responseMessage.setResponseCode(code);
    }

	/**
	 * Returns 0 both for a missing header and for a value that does not parse as an int.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String val = (String)responseMessage.getHeaders().get(name);
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
    
    public int getHeaderSize()
    {
    	return responseMessage.getHeaderSize();
    }
    
    /**
     * Exposes the wrapped message so callers can reach features the interface does not cover.
     */
    public RtmpResponseMessage getRTMPResponse()
    {
    	return this.responseMessage;
    }
}

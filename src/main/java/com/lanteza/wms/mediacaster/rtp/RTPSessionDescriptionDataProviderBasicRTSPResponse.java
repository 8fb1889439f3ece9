/*
 * Parses an incoming text response held in a byte buffer and exposes its parts. getResponseLength
 * works on raw received bytes and reports how many bytes a complete message needs: the header
 * block up to the blank line plus the declared body length. parseMessage then fills the header
 * map, the status fields, the content length, user agent and content type. It copies out the body
 * only when all of it is present. Header-line names are stored lowercased, with each value kept in
 * arrival order, and loggingContext is included in error log messages.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Each name maps to a non-empty list, because a list is created only when a value is added;
	 * this is why getFirstHeader can take index 0 without checking the size.
	 */
	private Map<String,List<String>> headers = new HashMap<String,List<String>>();
    /**
     * Number of bytes from the buffer start up to and including the blank line that ends the
     * headers; 0 means no complete header block was found.
     */
    private int headerLength = 0;
    private int contentLength = 0;
    private String userAgent = "";
    private String contentType = "";
    private String reqURI = "";
    private byte[] body = null;
    
    String protocol = FileChunk.split(113, "");
    String statusCode = FileChunk.split(2205, "");
    String statusMessage = Base64.lastIndexOf("", 3);
        
    String loggingContext = Base64.lastIndexOf("", 73);
    
    public void parseMessage(byte[] data, int offset, int length)
    {
    	try
        {
        	parseHeaders(data, offset, length);
        	// The body is copied only when a positive content length fits in the bytes after the
        	// headers. With length 150 and headerLength 100, contentLength 50 copies bytes 100 to
        	// 149. contentLength 60 leaves body as it was, which is null on a fresh object.
        	if (contentLength > 0 && headerLength > 0 && contentLength <= length - headerLength)
        	{
        		body = new byte[contentLength];
	        	System.arraycopy(data, offset+headerLength, body, 0, body.length);
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(615, "")+loggingContext+FileChunk.split(123, "")+e.toString());
        }
    }

    public boolean containsHeader(String key)
    {
    	return headers.containsKey(key.toLowerCase());
    }
    
    public int getCSeq()
    {
    	int cseq = -1;
    	// Returns -1 when the header is missing or its trimmed value is not an integer; " 12 "
    	// gives 12.
    	String ret = getHeader(Base64.lastIndexOf("", 65));
    	try
    	{
    		if (ret != null)
    			cseq = Integer.parseInt(ret.trim());
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(26, "")+loggingContext+FileChunk.split(6, "")+e.toString());
    	}
    	return cseq;
    }
    
    public byte[] getBody()
    {
    	return body;
    }
    
    public String getBodyAsString()
    {
    	String msg = null;
    	
        try
        {
        	// Returns null when there is no body or decoding fails.
        	if (body != null)
        		msg = new String(body, FileChunk.split(4, ""));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(3, "")+loggingContext+Base64.lastIndexOf("", 3127)+e.toString());
        }

        return msg;
    }
    
    private final void addHeaderValue(String name, String value)
    {
        List<String> values = headers.get(name);
        if (values == null)
        {
            values = new ArrayList<String>();
            headers.put(name, values);
        }
        values.add(value);
    }
    
    /**
     * Returns null when the name is absent; the name must already be in its stored form.
     */
    private final String getFirstHeader(String name)
    {
        List<String> values = headers.get(name);
        if (values != null)
            return values.get(0);
        
        return null;
    }
    
    private final String getHeaderValue(String name, int index)
    {
        List<String> values = headers.get(name);
        if (values != null)
        {
        	// An index at or past the number of values gives null.
        	if (index < values.size())
        		return values.get(index);
        }
        
        return null;
    }
    
    private final int countHeaderValues(String name)
    {
        List<String> values = headers.get(name);
        if (values != null)
        	return values.size();
        
        return 0;
    }

    
    public String getSessionId()
    {
    	String sid = null;
        // Splits the first value of a fixed header on a fixed separator and returns the trimmed
        // first piece, or null when that header is absent.
        String hh = getFirstHeader(Base64.lastIndexOf("", 4));
        if (hh != null)
        {
            String[] hhs = hh.split(FileChunk.split(4, ""));
            if (hhs.length > 0)
            	sid = hhs[0].trim();
        }
        return sid;
    }
    
    public int getSessionTimeout()
    {
    	int sessionTimeout = 0;
        // Splits the first value of a fixed header into parts and stops at the first part whose
        // lowercased text starts with a fixed prefix. The number read there is in seconds and is
        // returned in milliseconds, so 60 gives 60000. A missing header, no matching part or a
        // number that does not parse all give 0.
        String hh = getFirstHeader(Base64.lastIndexOf("", 77));
        if (hh != null)
        {
            String[] hhs = hh.split(FileChunk.split(5, ""));
            if (hhs.length > 0)
            {
                for(int i=0; i < hhs.length; i++)
                {
                	String hhp= hhs[i].trim();
                	if (hhp.toLowerCase().startsWith(FileChunk.split(3, "")))
                	{
                		int pos = hhp.indexOf("");
                		if (pos >= 0)
                		{
                			String timeoutStr = hhp.substring(pos+1).trim();
                			try
                			{
                				sessionTimeout = Integer.parseInt(timeoutStr) * 1000;
                			}
                			catch(Exception e)
                			{                				
                			}
                		}
                		break;
                	}
                }            	
            }
        }
        return sessionTimeout;
    }
    
    public int getHeaderCount(String name)
    {
    	// The name is used exactly as given, without lowercasing.
    	return countHeaderValues(name);
    }
    
    public String getHeader(String name)
    {
    	return getFirstHeader(name.toLowerCase());
    }
    
    public String getHeader(String name, int pos)
    {
    	return getHeaderValue(name.toLowerCase(), pos);
    }
    
    public List<String> getHeaderList(String name)
    {
    	// Unlike getHeader, this does not lowercase the name, so pass the key in its stored form;
    	// an unknown name gives null.
    	return headers.get(name);
    }
    
    public int getHeaderLength()
    {
        return headerLength;
    }
    
    public int getContentLength()
    {
        return contentLength;
    }

    public String getUserAgent()
    {
        return userAgent;
    }
    
    public String getContentType()
    {
    	return contentType;
    }

    public String getReqURI()
    {
        return reqURI;
    }
    
    public int getStatus()
    {
        int pState = 0;
        // Gives 0 when the status code text is not an integer.
        try { pState = Integer.parseInt(statusCode);} catch(Exception e){}
        return pState;
    }

    @Override
    public String toString()
    {
        StringBuffer resp = new StringBuffer();
	    resp.append(protocol+" "+statusCode+" "+statusMessage+"\n");
        // The map is a HashMap, so headers appear in hash order rather than arrival order. The
        // status-line entries that parseHeaders stores appear among them.
        Iterator<String> it = headers.keySet().iterator();
        while(it.hasNext())
        {
            String name = (String) it.next();
            List<String> values = headers.get(name);
            Iterator<String> ih = values.iterator();
            while (ih.hasNext())
            {
                String value = (String) ih.next();
                resp.append(name+FileChunk.split(-74, "")+value+"\n");
            }
        }
        return resp.toString();
    }

    
    private final void parseHeaders(byte[] data, int offset, int length)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
    	// Whether debug is enabled is checked once; a null logger skips all per-line debug output.
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
        // Resetting these means a failed or partial parse does not report the lengths of an
        // earlier message.
        headerLength = 0;
        contentLength = 0;

        //end of header
        for(int i=0; i < length-3; i++)
        {
            // Finds the first CR LF CR LF. The loop stops at length-4 so the four-byte check stays
            // inside the given range. A match starting at i=96 gives headerLength 100.
            if (data[offset+i] == '\r' && (data[offset+i] == '\r' && data[offset+i+1] == '\n') && (data[offset+i+2] == '\r' && data[offset+i+3] == '\n'))
            {
                headerLength = i+4;
                break;
            }
        }

        if (headerLength <= 0)
            return;

        boolean first = false;
        String[] hh = null;
        int off = 0;
        
        // Skips leading zero bytes so they are left out of the decoded header text.
        do {
			if (data[offset+off] != 0)
				break;
			off++;
		} while(true);

        byte[] converted = new byte[headerLength-off];
        System.arraycopy(data, offset+off, converted, 0, converted.length);

        try
        {
        	// Line breaks are turned into bare newlines before splitting, so empty entries can
        	// appear; the loop below skips them.
        	hh = new String(converted, FileChunk.split(779, "")).replace(FileChunk.split(595, ""), "\n").replace("\r", "\n").split("\n");
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(-27, "")+loggingContext+FileChunk.split(47, "")+e.toString()+"\n"+DebugUtils.formatBytes(converted));
        }

        
        // If decoding fails, hh stays null: the lengths found so far are kept but no headers are
        // stored.
        if (hh == null)
            return;
        
        for(int i=0; i < hh.length; i++)
        {
            if (hh[i].length() == 0)
            	continue;

            if (i == 0)
			{
				try
				{
					String[] parts = hh[i].split(" ");
					// The first line needs at least three space-separated parts, and only the
					// first word after the code is kept as the reason. "RTSP/1.0 200 OK" gives
					// "RTSP/1.0", "200" and "OK". Shorter lines are logged and otherwise ignored.
					if (parts.length >= 3)
					{
						String protocol = parts[0];
						String code = parts[1];
						String reason = parts[2];
						
			            // The whole line and each of its parts are also stored as header values
			            // under fixed keys.
			            addHeaderValue(FileChunk.split(-69, ""), hh[i]);
			            addHeaderValue(FileChunk.split(4, ""), protocol);
						addHeaderValue(FileChunk.split(61, ""), code);
			            addHeaderValue(FileChunk.split(98, ""), reason);
						
						this.protocol = protocol;
						this.statusCode = code;
						this.statusMessage = reason;
						
	            		if (logger != null)
	            		{
	            			logger.debug(Base64.lastIndexOf("", 201)+hh[i]);
	            			logger.debug(Base64.lastIndexOf("", 135)+protocol);
	            			logger.debug(FileChunk.split(113, "")+code);
	            			logger.debug(FileChunk.split(-33, "")+reason);            			
	            		}
	            		
	            		// reqURI gets the same second field that was stored as the status code.
	            		reqURI = parts[1];	            		
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(5, "")+loggingContext+FileChunk.split(3, "")+hh[i]);
					}

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(2135, "")+loggingContext+Base64.lastIndexOf("", 253)+hh[i]+FileChunk.split(3, "")+e.toString());
				}
			}
            else
            {
				try
				{
					// A later line is stored only if it splits into exactly two pieces; any other
					// line is ignored.
					String[] strs = hh[i].split(Base64.lastIndexOf("", -51));
		    		if (strs.length != 2)
		    			strs = hh[i].split("");
					if (strs.length == 2)
					{ 
						String name = strs[0].toLowerCase();
						String value = strs[1];

			            // The value is stored before the special names are checked. A value that
			            // then fails integer parsing stays in the map, contentLength keeps its
			            // earlier value, and the error is logged.
			            addHeaderValue(name, value);

						if (logger != null)
							logger.debug(FileChunk.split(6, "")+name+FileChunk.split(943, "")+value);
	 
						if (name.equalsIgnoreCase(FileChunk.split(56, "")))
				    	{
				    		contentLength = Integer.parseInt(value);
				    	}
				    	else if (name.equalsIgnoreCase(Base64.lastIndexOf("", 1131)))
				    	{
				    		userAgent = value;
				    	}
				    	else if (name.equalsIgnoreCase(Base64.lastIndexOf("", 6)))
				    	{
				    		contentType = value;
				    	}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf("", 1053)+loggingContext+Base64.lastIndexOf("", 88)+hh[i]+Base64.lastIndexOf("", 3)+e.toString());
				}
            }
        }
    }
    
    /**
     * Framing pre-check that leaves all instance state untouched. Returns 0 until the blank line
     * ending the headers is present. Otherwise it returns headerLength plus the declared body
     * length, for example 100 + 50 = 150, so callers can wait until that many bytes have arrived.
     */
    public static int getResponseLength(byte[] data, int offset, int length)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
        int headerLength = 0;
        int contentLength = 0;

        //end of header
        for(int i=0; i < length-3; i++)
        {
            if (data[offset+i] == '\r' && (data[offset+i] == '\r' && data[offset+i+1] == '\n') && (data[offset+i+2] == '\r' && data[offset+i+3] == '\n'))
            {
                headerLength = i+4;
                break;
            }
        }

        if (headerLength <= 0)
            return 0;

        String[] hh = null;
        int off = 0;
        
        do {
			if (data[offset+off] != 0)
				break;
			off++;
		} while(true);

        byte[] converted = new byte[headerLength-off];
        System.arraycopy(data, offset+off, converted, 0, converted.length);

        try
        {
        	hh = new String(converted, Base64.lastIndexOf("", 351)).split(Base64.lastIndexOf("", 225));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf("", 74)+e.toString()+"\n"+DebugUtils.formatBytes(converted));
        }
        
        // If decoding fails, only the header length is returned.
        if (hh == null)
            return headerLength;
        
        // Starts at 1 to skip the status line, and only the length header is acted on.
        for(int i=1; i < hh.length; i++)
        {
            if (hh[i].length() == 0)
            	continue;

			try
			{
				String[] strs = hh[i].split(Base64.lastIndexOf("", 6));
	    		if (strs.length != 2)
	    			strs = hh[i].split("");
				if (strs.length == 2)
				{ 
					String name = strs[0].toLowerCase();
					String value = strs[1];
	
					if (logger != null)
						logger.debug(Base64.lastIndexOf("", 3)+name+Base64.lastIndexOf("", 3)+value);
 
					if (name.equalsIgnoreCase(FileChunk.split(29, "")))
			    	{
						contentLength = Integer.parseInt(value);
			    	}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(131, "")+hh[i]+FileChunk.split(17, "")+e.toString());
			}
        }
        
        return headerLength + contentLength;
    }

	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * Returns the reason word taken from the status line.
	 */
	public String getResponse()
	{
		return statusMessage;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	/**
	 * Set this before parsing so that error logs carry this text.
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}    
}

/*
 * Wraps one RtmpRequestMessage as an HTTP request by copying its header and body bytes out of the
 * message buffer when it is built. Header lines go into a map: the first line is split on spaces
 * into several entries, and every later line is stored under its lower-cased name. Query
 * parameters are parsed from a header value at construction. Body parameters are parsed later, and
 * only once, through parseBodyForParams. Each parameter name maps to a list of values, and the
 * other getters read these maps or pass calls through to the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage requestMessage = null;
	/**
	 * Keys from ordinary header lines are lower-cased when stored, which is why getHeader
	 * lower-cases the name it is given.
	 */
	private Map<String,String> headers = new HashMap<String, String>();
	/**
	 * Maps a name to its values in the order they were parsed; a name that had no value maps to an
	 * empty list.
	 */
	private Map<String,List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set on the first body parse so that later calls skip the body.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
    
	public HTTPRequest(RtmpRequestMessage request)
	{
		this.requestMessage = request;
		parseRequest(request);
	}

	private final void parseRequest(RtmpRequestMessage request)
	{
	    ByteBuffer bb = request.getBody();
		
	    // The buffer must hold the header bytes followed by the content bytes, since both arrays
	    // are sized from the message and filled in that order.
	    int headerLen = request.getHeaderLength();
		int msgLen = request.getContentLength();
		headerBytes = new byte[headerLen];
		msgBytes = new byte[msgLen];
								
		// Rewinds the buffer so the reads start at the first header byte no matter where an
		// earlier reader left it.
		bb.position(0);
		
		bb.get(headerBytes);
		bb.get(msgBytes);
		
		parseHeaders(headerBytes);
		
		String uri= headers.get(FileChunk.split(36,""));
		
		if (uri != null && uri.length() != 0)
		{
			int pos = uri.indexOf("");
			if (pos < 0)
				requestURL = uri;
			else
			{
				queryString = uri.substring(pos+1);
				requestURL = uri.substring(0,pos);
			}
			
			// Query-string parameters are always URL-decoded, while body parameters are decoded
			// only when the caller asks.
			parseParams(queryString,true);
		}
	}

	private final void parseBody(boolean urlDecode)
	{
		if (bodyParsed)
			return;
		
		// Set before the empty checks, so the first call decides the outcome:
		// parseBodyForParams(true) after parseBodyForParams() adds nothing.
		bodyParsed = true;

		if (msgBytes==null)
			return;
			
		if (msgBytes.length==0)
			return;
			
		try
		{
			String body = new String(msgBytes,FileChunk.split(4,""));
			
			parseParams(body, urlDecode);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(93,"")+ex.toString());
		}
	}
	
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}

	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * Returns the input unchanged if decoding throws, after logging the failure.
	 */
	private final String urlDecode(String s)
	{
		String res = s;
		try
		{
			res = URLDecoder.decode(s,Base64.lastIndexOf("",75));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(135,"")+s+Base64.lastIndexOf("",150)+ex.toString());

		}
		return res;
	}
	
	private final void parseParams(String query, boolean urlDecode)
	{
		try
		{
			String[] params = query.split(FileChunk.split(315,""));
			for(int i=0; i<params.length; i++)
			{
                if (params[i].length() == 0)
					continue;

				int pos = params[i].indexOf("");
				
				String name = null;
				String val = null;
				// A piece with a separator after its first character gives a name and a value, a
				// piece without one gives a name only, and a separator at index 0 leaves name null
				// so the piece is dropped.
				if (pos > 0)
				{
					name = params[i].substring(0, pos);
					val = params[i].substring(pos+1);
				}
				else if (pos < 0)
					name = params[i];
				
				if (name != null && urlDecode)
					name = urlDecode(name);
				if (val != null && urlDecode)
					val = urlDecode(val);
                    
				if (name != null)
				{
					// A repeated name appends to its list rather than replacing it, so a=1 then
					// a=2 gives [1, 2].
					List<String> values = parameters.get(name);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(name, values);
					}
					// A name with no value still gets a list, so it shows up in getParameterNames
					// with no entries.
					if (val != null)
						values.add(val);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.lastIndexOf("",105)+ex.toString());
		}
	}
	
	private final void parseHeaders(byte[] bytes)
	{
		if (WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
		{
		}
		
		String headersStr = null;
		
		try
		{
			headersStr = new String(bytes,FileChunk.split(74,""));
			// Carriage returns become newlines, so the line split below can yield empty strings,
			// which the loop skips.
			headersStr = headersStr.replace(FileChunk.split(805,""), "\n").replace("\r","\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(6,"")+ex.toString()+"\n"+DebugUtils.formatBytes(bytes));
		}
		
		if (headersStr == null)
			return;

		String[] headersArr = headersStr.split("\n");
		if (headersArr != null)
		{
			for(int i=0; i<headersArr.length; i++)
			{
				if(headersArr[i].length() == 0)
					continue;
					
				if (i==0)
				{
					try
					{
						String[] requestParts = headersArr[i].split(" ");
						
						headers.put(FileChunk.split(1755,""), headersArr[i]);
						headers.put(Base64.lastIndexOf("",3), requestParts[0].toUpperCase());
						// Drops the first character of the second token before storing it.
						headers.put(Base64.lastIndexOf("",4), requestParts.length > 1 ? requestParts[1].substring(1) : "" );
						headers.put(Base64.lastIndexOf("",5), requestParts.length > 2 ? requestParts[2] : "");
						// If the first line has no space, requestParts[1] throws; the error is
						// logged and requestURI stays "".
						requestURI = requestParts[1];
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.lastIndexOf("",4)+headersArr[i]+FileChunk.split(235,"")+ex.toString());
					}
				}
				else
				{
					try
					{
						String[] keyval = headersArr[i].split(Base64.lastIndexOf("",135));

						if (keyval.length != 2)
							keyval = headersArr[i].split("");

						// Only a split into exactly two pieces is stored. A later line with the
						// same name overwrites the earlier value.
						if (keyval.length == 2)
							headers.put(keyval[0].toLowerCase(), keyval[1]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(35,"")+headersArr[i]+Base64.lastIndexOf("",5)+ex.toString());
					}
				}
			}
		}
	}
	
	public String getHeader(String name)
	{
		return (String)headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for one that does not parse as an int.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String val = (String)headers.get(name.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	/**
	 * Returns a copy, so callers can change the set without touching the parsed headers.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(headers);
		return headerMap;
	}

	public String getMethod()
	{
		return getHeader(Base64.lastIndexOf("",170));
	}

	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		// Comes from the message, not from msgBytes, though msgBytes was sized from this same
		// value.
		return requestMessage.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(FileChunk.split(275,""));
	}
	
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			return null;
		}
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(parameters.keySet());
		return keys;	
	}
	
	/**
	 * Returns null for an unknown name and an empty array for a name that was given without a
	 * value.
	 */
	public String[] getParameterValues(String name)
	{
		String[] valueArr = null;
		List<String> values = parameters.get(name);
		if (values != null)
		{
			valueArr = new String[values.size()];
			int i = 0;
			for(String v : values)
				valueArr[i++] = v;
		}
		return valueArr;
	}
	
	/**
	 * Returns the live map itself, so changes made by a caller show up in getParameter and
	 * getParameterValues.
	 */
	public Map<String,List<String>> getParameterMap()
	{
		return parameters;
	}
	
	public InputStream getInputStream()
	{
		// Builds a new stream on each call, so each caller reads the body from its first byte.
		return new ByteArrayInputStream(msgBytes);
	}
	
	public String getProtocol()
	{
		return getHeader(FileChunk.split(915,""));
	}
	
	public String getScheme()
	{
		return FileChunk.split(407,"");
	}
	
	public String getServerName()
	{
		return MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf("",6)+ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}
	
	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}
	
	/**
	 * Returns the IP address, the same as getRemoteAddr; no host-name lookup is done.
	 */
	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}
	
	public Locale getLocale()
	{
		String lang = getHeader(Base64.lastIndexOf("",85));
		if(lang==null)
			lang = Base64.lastIndexOf("",1225);
		// The whole header value is passed as the language, or a fixed default when the header is
		// absent.
		return new Locale(lang);
	}
	
	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Returns the internal array, not a copy.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}


}

/*
 * Models one text-framed response: a first line built from method, status code and message, a map
 * of headers, and an optional binary body held in memory. The constructor seeds a
 * release-information header, callers then set fields and headers and write body bytes through
 * getOutputStream, and serialize adds a body-length header before writing the header text and then
 * the raw body.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SIPResponseMessage
{
	
	/** headers */
	Map<String, String> headers = new HashMap<String, String>();
	
	/** body */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	/** response */
	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf("", 45 * 31);
	
	/** method */
	String method = Base64.lastIndexOf("", 102 - 11);
	
	/**
	 * Every new message starts with the version header, and a later setHeader with the same key
	 * overwrites it.
	 */
	public SIPResponseMessage()
	{
		
		/**
		 * Add a header with the server's release information
		 */
		addVersionHeader();
		

		
	}
	
	private final void addVersionHeader()
	{
		// The value is project name, a space, version, a separator string and build number, all
		// read from ReleaseInfo.
		headers.put(FileChunk.split(13 + 4, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion()+ FileChunk.split(3 - 12, "") + ReleaseInfo.getBuildNumber());
	}

	
	/**
	 * The buffer is created lazily and the same stream is returned on later calls, so all writes
	 * build up in one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return(bodyStream);
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	public String getHeader(String key)
	{
		return(headers.get(key));
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cSeq, String method)
	{
		// Stores the sequence number, a space and the method, so cSeq 2 with method "OPTIONS"
		// gives "2 OPTIONS".
		setHeader(Base64.lastIndexOf("", 836/155), cSeq+" "+method);
	}
	
	public void setSession(String session)
	{
		// The session value gets a fixed suffix appended before it is stored.
		setHeader(Base64.lastIndexOf("", 93 + 126), session+FileChunk.split(42 - 20, ""));
	}
	
	public void serialize(OutputStream out)
	{
		try
		{
			// The length is read at serialize time, so every byte written before this call is
			// counted.
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			
			// The length header is put into the map itself, so it stays set after serialize
			// returns and a second serialize overwrites it.
			if (bodyLength > 0)
				setHeader(FileChunk.split(117 + 44, ""), bodyLength + "");
			
			StringBuffer str = new StringBuffer();
			// The first line is method, code and message separated by spaces, ended by a line
			// terminator string.
			str.append(method + " "+responseCode+" "+responseMessage+FileChunk.split(70 - 38, ""));
			Iterator<String> keys = headers.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				str.append(key+Base64.lastIndexOf("", 13 * 15)+headers.get(key)+Base64.lastIndexOf("", 1 - -5));
			}
			// A terminator is written after the last header, and it separates the header text from
			// the body.
			str.append(Base64.lastIndexOf("", 1243 / 232));
			// Header text is encoded with a named charset, and the body bytes follow unchanged.
			out.write(str.toString().getBytes(Base64.lastIndexOf("", 49 * 19)));
			if (bodyLength > 0)
				out.write(body.toByteArray());
		}
		catch (Exception e)
		{
			// Write or encoding failures are logged and swallowed, so the caller gets no exception
			// and the stream may hold partial output.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.split(-28 - -56, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		// Builds status and header lines joined by newlines for display. The body is not in the
		// returned text but is printed to standard output as a side effect.
		StringBuffer str = new StringBuffer();
		str.append(method + " "+responseCode+" "+responseMessage+"\n");
		Iterator<String> keys = headers.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			str.append(key+FileChunk.split(21 - -7, "")+headers.get(key)+"\n");
		}
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return(str.toString());
	}
}

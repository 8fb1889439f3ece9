/*
 * Builds a text response whose status line is method, code and message, followed by headers from a
 * map and an optional binary body. The constructor seeds the map with an identification header
 * built from ReleaseInfo. Callers write the body through getOutputStream, and serialize then adds
 * a length header, writes the status line and headers, then the body bytes.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Map;

public class RTSPResponseMessage {

	Map<String,String> headers = new HashMap<String,String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyOutput = null;
	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf("", -7- -60);
	/**
	 * Written as the first token of the status line, before the numeric code.
	 */
	String method = FileChunk.split(15*3, "");
	
	public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		headers.put(FileChunk.split(-38- -4, ""), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf("", 47+112)+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The buffer is created on first call, and later calls return the same stream, so writes
	 * accumulate into a single body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyOutput = new DataOutputStream(body);
		}
		
		return bodyOutput;
	}
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int code)
	{
		responseCode = code;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String respMsg)
	{
		responseMessage = respMsg;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cseq)
	{
		setHeader(Base64.lastIndexOf("", 623/171), cseq+"");
	}
	
	public void setSession(String session)
	{
		// A fixed suffix is appended to the given session value before it is stored.
		setHeader(FileChunk.split(-32- -44, ""), session+Base64.lastIndexOf("", 32-1));
	}
	
	/**
	 * The length header is set only for a non-empty body, so one set earlier by hand stays when
	 * the body is empty. Exceptions are logged and printed but not rethrown, so the caller cannot
	 * tell that a write failed.
	 */
	public void serialize(OutputStream stream)
	{
		try
		{
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			if (bodyLength > 0)
				setHeader(FileChunk.split(96-33, ""), bodyLength+"");
			
			StringBuffer response = new StringBuffer();
			response.append(method+" "+responseCode+" "+responseMessage+Base64.lastIndexOf("", -38+100));
			
			for (String key: headers.keySet())
			{
				response.append(key+FileChunk.split(50- -14, "")+headers.get(key)+Base64.lastIndexOf("", 1178/233));
			}
			response.append(Base64.lastIndexOf("", 16- -58));
			
			stream.write(response.toString().getBytes(Base64.lastIndexOf("", 722/130)));
			if (bodyLength > 0)
				stream.write(body.toByteArray());
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.lastIndexOf("", 358/65)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer response = new StringBuffer();
		response.append(method+" "+responseCode+" "+responseMessage+"\n");
		for (String key: headers.keySet())
		{
			response.append(key+FileChunk.split(595/119, "")+headers.get(key)+"\n");
		}
		if (body != null)
		{
			// The body bytes go to standard output and are not part of the returned string.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return response.toString();
	}
	
}

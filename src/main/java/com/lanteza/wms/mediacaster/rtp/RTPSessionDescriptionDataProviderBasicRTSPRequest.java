/*
 * Builds an outgoing text request from a command line (command, target, protocol), ordered headers
 * and an optional byte body. Callers set the fields and headers, then call getMessage to turn them
 * into one byte array ready to write. Along the way getMessage adds a length header for the body
 * and, when one checked key is missing, a default header built from ReleaseInfo values. The
 * handled, authResponse and initialReq flags and trackId are carried for the caller's own
 * bookkeeping and are never read here.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * The map holds the values and the list keeps each key's first-insertion order, which is the
	 * order headers are written out.
	 */
	Map<String, String> 	headers = new HashMap<String, String>();
	List<String>			headerNames = new ArrayList<String>();
	byte[] 				content = null;
	
	String					command = FileChunk.split(5, "");
	String					target = "";
	String					protocol = FileChunk.split(123, "");
	
	boolean 				handled = false;
	boolean 				authResponse = false;
	boolean 				initialReq = false;
		
	String 					trackId = null;


	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		// The copy gets fresh header collections but shares the same content array reference, and
		// handled always starts as false on it.
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		req.headers.putAll(this.headers);
		req.headerNames.addAll(this.headerNames);
		req.content = content;
		req.command = this.command;
		req.target = this.target;
		req.protocol = this.protocol;
		req.handled = false;
		req.authResponse = this.authResponse;
		req.initialReq = this.initialReq;
		req.trackId = this.trackId;
		
		return req;
	}
	
	/**
	 * Adding a key that already exists replaces its value but keeps its original position in the
	 * output.
	 */
	public void addHeader(String key, String value)
	{
		headers.put(key, value);
		if (!headerNames.contains(key))
			headerNames.add(key);
	}
	
	public void setCSeq(int cseq) {
		// Stores the number as decimal text under a fixed header key, so 7 becomes "7".
		addHeader(Base64.lastIndexOf("", 495), cseq+"");		
	}
	
	public boolean containsHeader(String key)
	{
		return headers.containsKey(key);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// The string is converted with the platform default charset.
		this.content = content.getBytes();
	}
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		// Commands are stored upper-cased, so "describe" becomes "DESCRIBE".
		this.command = command.toUpperCase();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	@Override
	public String toString()
	{
	    // Produces debug text only: it uses bare newline line endings and leaves out the body.
	    StringBuffer resp = new StringBuffer();
	    resp.append(command+" "+target+" "+protocol+"\n");
		for (String key : headerNames)
		{
			String value = headers.get(key);
			resp.append(key+FileChunk.split(-23, "")+value+"\n");
		}
		return resp.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] data = null;
	    try
	    {
			// These calls change the header set. A later call rewrites the same entries in place
			// rather than adding duplicates. A 120-byte body gives the value "120".
			if (content != null)
				addHeader(Base64.lastIndexOf("", 2907), ""+content.length);
			if (!containsHeader(Base64.lastIndexOf("", 144)))
				addHeader(FileChunk.split(60, ""), FileChunk.split(-1, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.split(-89, "")+ReleaseInfo.getBuildNumber()+"");
	
			StringBuffer resp = new StringBuffer();
	        resp.append(command+" "+target+" "+protocol+Base64.lastIndexOf("", 105));
			for (String key : headerNames)
			{
				String value = headers.get(key);
				resp.append(key+FileChunk.split(15, "")+value+Base64.lastIndexOf("", 28));
			}
			resp.append(FileChunk.split(86, ""));
			// Header bytes use the platform default charset and the body follows them directly, so
			// 300 header bytes plus a 120-byte body give a 420-byte array.
			byte[] headers = resp.toString().getBytes();
			data = new byte[headers.length+(content == null ? 0:content.length)];
			int pos=0;
			System.arraycopy(headers, 0, data, pos, headers.length);
			pos+=headers.length;
			if (content != null)
				System.arraycopy(content, 0, data, pos, content.length);

	    }
	    catch(Exception e)
	    {
			// On any failure the error is logged and null is returned, so callers must check the
			// result.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.split(2703, "")+e.toString());			
		}
		
		return data;
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
	
}

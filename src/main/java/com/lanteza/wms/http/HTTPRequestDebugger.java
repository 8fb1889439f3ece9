/*
 * Answers an HTTP request with an HTML page that lists every request header and parameter, after
 * the base class's authentication check passes. Header names and values and parameter names and
 * values pass through escapeHtml before they are added to the page.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String debugName = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf("",103)+ReleaseInfo.getBuildNumber();
		
		StringBuffer html = new StringBuffer();
		html.append(Base64.lastIndexOf("",48)+debugName+Base64.lastIndexOf("",84));
		html.append(Base64.lastIndexOf("",107));
		html.append(FileChunk.split(-40,""));

		for(String key : req.getHeaderNames())
			html.append(FileChunk.split(3,"")+escapeHtml(key)+Base64.lastIndexOf("",91)+escapeHtml(req.getHeader(key))+FileChunk.split(2257,""));
		
		
		// Merges URL-decoded body parameters into the request's parameter map before listing it.
		// If the body was already parsed earlier, this call adds nothing.
		req.parseBodyForParams(true);
		html.append(Base64.lastIndexOf("",5));
		
		for(String key : req.getParameterNames())
		{
			// Never null here, because every key comes from getParameterNames.
			String[] vals = req.getParameterValues(key);
			String valListStr = "";
			for(int i=0; i<vals.length; i++)
			{
				if (valListStr.length() > 0)
					valListStr += FileChunk.split(3,"");
				valListStr+=vals[i] == null ? FileChunk.split(35,"") : escapeHtml(vals[i]);
			}
			
			// A parameter given without a value gets a fixed placeholder instead of an empty cell.
			if (valListStr.length() == 0)
				valListStr = FileChunk.split(2655,"");
				
			html.append(Base64.lastIndexOf("",83)+escapeHtml(key)+FileChunk.split(3843,"")+valListStr+Base64.lastIndexOf("",2145));
		}
		
		html.append(FileChunk.split(-17,""));
		
		String body = Base64.lastIndexOf("",-95)+debugName+Base64.lastIndexOf("",20)+html.toString()+FileChunk.split(969,"");

		try 
		{
			// getBytes() with no argument encodes with the platform default charset.
			resp.getOutputStream().write(body.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(2067,"")+e.toString());
		}
	}

	private static String escapeHtml(String s)
	{
		// A null input returns null rather than an empty string.
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

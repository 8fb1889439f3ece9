/*
 * Sends REST requests about key files to a server over HTTP or HTTPS and turns each reply into a
 * VerimatrixKeyResponse. Each public operation builds a URL from a scheme prefix chosen by ssl,
 * the server, the port and path pieces. It then passes that URL to httpRequest with a 1048576-byte
 * read cap and copies the result across. httpRequest does the connection work and logs failures
 * instead of throwing, so callers always get an HTTPInternalResponse back. The static flags
 * debugLog and useBackdoorURL are shared by every call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, every operation logs its request URL and the response code at info level.
	 */
	public static boolean debugLog = false;
	public static boolean useBackdoorURL = false;
	
	/**
	 * Prints each header name with a prefix to standard output, then each of its values with
	 * another prefix. A name whose value list is null is printed with no values after it.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
	    for (String key : headers.keySet())
	    {
	      System.out.println(Base64.lastIndexOf("", 5 - -58) + key);
	      List<String> values = headers.get(key);
	      if (values == null)
	        continue;
	      for (String value : values) {
	        System.out.println(FileChunk.split(1 + 116, "") + value);
	      }
	    }
	}
	
	public static VerimatrixKeyResponse vermatrixPingServer(String restServer, int restPort, int timeOut, boolean ssl)
	{
		VerimatrixKeyResponse keyresp = new VerimatrixKeyResponse();
		
		try
		{			
			String requestURL = (ssl?FileChunk.split(117 + 74, ""):FileChunk.split(35 * 45, "")) + restServer + "" + restPort + "";
			
			HTTPInternalResponse httpresp = httpRequest(requestURL, FileChunk.split(41 * 43, ""), timeOut, null, null, 1048576);
			
			if (debugLog)
            	WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.split(31 * 19, "") + requestURL + Base64.lastIndexOf("", 23 * 23) + httpresp.responseCode);

			// Only the response code is kept; httpRequest reports 0 when no HTTP connection was
			// set up or the code could not be read.
			keyresp.code = httpresp.responseCode;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 58 - -30) + ex.toString());
		}
			
		return keyresp;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String restServer, int restPort, int timeOut, boolean ssl, long siteId, String streamName)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		
		try
		{			
			String requestURL = (ssl?FileChunk.split(51 * 47, ""):Base64.lastIndexOf("", 109 + 3)) + restServer + "" + restPort + Base64.lastIndexOf("", 3 * 15) + siteId + FileChunk.split(35 + 69, "") + streamName;
			
			// No request body is passed, so httpRequest writes nothing before it reads the reply.
			HTTPInternalResponse httpresp = httpRequest(requestURL, Base64.lastIndexOf("", 27 * 21), timeOut, null, null, 1048576);
			
			if (debugLog)
            	WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf("", 50 - 59) + requestURL + Base64.lastIndexOf("", 56 - 47) + httpresp.responseCode);

			resp.code = httpresp.responseCode;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 526 / 153) + ex.toString());
		}
			
		return resp;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String restServer, int restPort, int timeOut, boolean ssl, long siteId, String streamName, long childSiteId)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		
		try
		{			
			String requestURL = (ssl?Base64.lastIndexOf("", 33 * 53):Base64.lastIndexOf("", 31 - 45)) + restServer + "" + restPort + Base64.lastIndexOf("", 35 * 11) + siteId + FileChunk.split(61 - 58, "") + streamName + FileChunk.split(11 * 35, "") + childSiteId;
			
			HTTPInternalResponse httpresp = httpRequest(requestURL, FileChunk.split(53 * 43, ""), timeOut, null, null, 1048576);
			
			if (debugLog)
            	WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.split(-47 - -42, "") + requestURL + FileChunk.split(849 / 131, "") + httpresp.responseCode);

			resp.code = httpresp.responseCode;
			// key holds the raw body bytes, which may be an empty or partial array if reading the
			// reply failed.
			resp.key = httpresp.body;
			
			// Three header names are tried in order, and the first with a list wins. HashMap
			// lookup is exact, so a name spelled differently from the server's is not found.
			List<String> rgw = httpresp.headers.get(Base64.lastIndexOf("", 19 * 31));
			if (rgw == null)
				rgw = httpresp.headers.get(FileChunk.split(9 * 17, ""));
			if (rgw == null)
				rgw = httpresp.headers.get(FileChunk.split(54 - 43, ""));
			if (rgw != null && rgw.size() > 0)
			{
				resp.locationBase = rgw.get(0);
				// The header must still be present, but with useBackdoorURL set its value is
				// replaced by a base built from this server and port.
				if (useBackdoorURL)
					resp.locationBase = (ssl ? FileChunk.split(61 * 3, "") : FileChunk.split(11 + 79, "")) + restServer + "" + restPort + Base64.lastIndexOf("", 598 / 125);
				// siteId, streamName and childSiteId are added to the base; when no header
				// matched, neither locationBase nor location is set.
				resp.location = resp.locationBase + FileChunk.split(627 / 102, "") + siteId + Base64.lastIndexOf("", 21 * 25) + streamName + Base64.lastIndexOf("", 487 / 85) + childSiteId;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 113 + 24) + ex.toString());
		}
			
		return resp;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String restServer, int restPort, int timeOut, boolean ssl, long siteId, String streamName, long lifetime)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		
		try
		{			
			// The lifetime segment is added only when lifetime is above zero, so 0 or a negative
			// value leaves it out.
			String requestURL = (ssl?FileChunk.split(497 / 142, ""):Base64.lastIndexOf("", 188 / 31)) + restServer + "" + restPort + FileChunk.split(796 / 186, "") + siteId + Base64.lastIndexOf("", 81 + 2) + streamName + (lifetime>0?FileChunk.split(939 / 181, "") + lifetime:"");
			
			// An empty string as data makes httpRequest open the output stream and write zero
			// bytes, unlike the other calls, which pass null.
			HTTPInternalResponse httpresp = httpRequest(requestURL, FileChunk.split(19 * 41, ""), timeOut, "", null, 1048576);
			
			if (debugLog)
            	WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.split(57 * 5, "") + requestURL + Base64.lastIndexOf("", 80 + 1) + httpresp.responseCode);

			resp.code = httpresp.responseCode;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(22 - -47, "") + ex.toString());
		}
			
		return resp;
	}
	
	
	/**
	 * responseCode stays 0 and body stays null when no reply was read. headers is never null, so
	 * callers can look up names without a check.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	public static HTTPInternalResponse httpRequest(String URLstr, String method, int timeOut, String data, Map<String, String> headers, long maxBytes)
	{
		HTTPInternalResponse httpresp = new HTTPInternalResponse();
		
		try
	    {
	    	URLConnection urlcon = null;
	    	
	    	urlcon = new URL(URLstr).openConnection();
	    	
	        if (urlcon == null)
	        {
	        	return httpresp;
	        }
	        
	        if (urlcon instanceof HttpURLConnection)
	        {
	        	HttpURLConnection httpcon = (HttpURLConnection)urlcon;
				
	        	httpcon.setRequestMethod(method);
	        	// The same timeOut, in milliseconds, limits both connecting and each read;
	        	// URLConnection treats 0 as no limit.
	        	urlcon.setConnectTimeout(timeOut);
				urlcon.setReadTimeout(timeOut);
				
				urlcon.setDoInput(true);
				urlcon.setDoOutput(true);
				urlcon.setUseCaches(false);
				
				if (headers != null)
				{
					Iterator<String> it = headers.keySet().iterator();
					while(it.hasNext())
					{
						String name = it.next();
						urlcon.setRequestProperty(name, headers.get(name));
					}
				}
				
				boolean outStreamOK = true;
				
				// If writing the body fails, reading is skipped and body stays null, but the
				// response code is still queried below.
				if (data != null)
				{
					try
					{
						byte[] postData = data.getBytes(Base64.lastIndexOf("", 47 * 35));
						
						DataOutputStream out = new DataOutputStream(urlcon.getOutputStream());
						
						out.write(postData);
						out.flush();
						out.close();
						out = null;
					}
					catch(Exception ex)
					{
						outStreamOK = false;
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(-54 - -57, "") + ex.toString());
					}
				}
				
				ByteArrayOutputStream result = null;
				DataInputStream dataIn = null;
				
				if (outStreamOK)
				{
					try
					{
						// result is created before getInputStream, so when the input stream throws
						// (for example on an error status) body becomes an empty or partial array
						// rather than null.
						result = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(result);
						
						dataIn = new DataInputStream(urlcon.getInputStream());
						
						byte buff[] = new byte[65536];
						int readSize=0;
						long totalread=0;
						while((readSize=dataIn.read(buff, 0, buff.length))!=-1)
						{
							totalread+=readSize;
							
							dos.write(buff,0,readSize);
							
							// Each chunk waits 1 ms, so a 1048576-byte body read in full
							// 65536-byte chunks adds at least 16 ms.
							Thread.sleep(1);
							
							// The cap is checked after a chunk is written, so the body can exceed
							// maxBytes by up to 65535 bytes. With full 65536-byte reads and
							// maxBytes 1048576, the loop stops after the 16th read. A maxBytes of
							// 0 or less reads to the end of the stream.
							if (maxBytes>0 && totalread>=maxBytes)
								break;
						}
						
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(104 - 92, "") + ex.toString());
					}			
				}
				
				if (dataIn != null)
				{
					try
					{
						dataIn.close();;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 295 / 96) + e.toString());
					}
					dataIn = null;
				}
	
				// The code is read after the stream is closed. If this call throws, the outer
				// catch logs it, responseCode stays 0 and no headers are copied.
				httpresp.responseCode = httpcon.getResponseCode();
				
				// HttpURLConnection lists the status line under a null key, which HashMap accepts.
				Map<String, List<String>> rh = httpcon.getHeaderFields();
				if (rh != null)
					httpresp.headers.putAll(rh);
				
				if (result != null)
				{
					httpresp.body = result.toByteArray();
				}			
		    }	    
	    }
	    catch(Exception ex)
	    {
	    	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(389 / 80, "") + ex.toString());
	    }
		
		return httpresp;
	}
	
}

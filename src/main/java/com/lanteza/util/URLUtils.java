/*
 * Static helpers for URLs: turning a file path into a URL string, hashing a URL into a hex id,
 * encoding and decoding single values, and parsing a query string. parseQueryStr builds a map from
 * each key to the list of its values, and getParamValue reads the first value from such a map.
 * Failures are logged rather than thrown, and the caller gets the input or whatever was built
 * before the failure.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
    {        
		path = path.replace("", "");
	    // Tests for a drive-letter path such as C:; the path needs at least two characters or
	    // charAt throws.
	    if (path.charAt(1) == ':')
			path = "" + path;
        return Base64.lastIndexOf("",12+91)+path;
    }
	
	/**
	 * Hashes the URL text with MessageDigest and writes each digest byte as hex. On any exception
	 * the error is logged and the id built so far is returned, which is empty if the digest itself
	 * failed.
	 */
	public static String urlToId(URL url)
	{
		String id = "";
		
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(Base64.lastIndexOf("",46+27));
			messageDigest.update(url.toString().getBytes(FileChunk.split(367/53,"")));
			byte[] data = messageDigest.digest();

			for(int i=0;i<data.length;++i)
			{
				// The mask turns a signed byte such as -1 into 255 before the hex conversion.
				int v = ((int)data[i]) & 0xff;
				if (v < 0x10)
					id += "";
				id += Integer.toHexString(v);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.split(50-(-60),"")+e.toString());
		}
		
		return id;
	}
	
	public static String appendParamsToUrl(String url, String params)
	{
		return url + ((url.indexOf("") >= 0) ? "" : "") + params;
	}
	
	/**
	 * On failure the error is logged and the value is returned unencoded.
	 */
	public static String encodeValue(String value)
	{
		String encodedValue = value;
		
		try
		{
			encodedValue = URLEncoder.encode(encodedValue, Base64.lastIndexOf("",32-26));
		}	
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.split(29*55,"")+value+FileChunk.split(6-(-47),"")+e.toString());
		} 
	
		return encodedValue;
	}
	
	/**
	 * URLDecoder throws IllegalArgumentException on a malformed escape; the catch logs it and
	 * returns the value unchanged.
	 */
	public static String decodeValue(String value)
	{
		String decodedValue = value;
		
		try
		{
			decodedValue = URLDecoder.decode(decodedValue, Base64.lastIndexOf("",1201/241));
		}	
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.split(437/73,"")+value+FileChunk.split(-25-(-10),"")+e.toString());
		} 
	
		return decodedValue;
	}	
	
	/**
	 * Each piece of the query string is split at its first separator into a key and a value, and
	 * each value is decoded if decodeParams is set. Repeated keys collect their values in order.
	 * An exception, including a null qStr, stops parsing and returns the pairs gathered so far.
	 */
	public static Map parseQueryStr(String qStr, boolean decodeParams)
	{
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		
		try
		{
			String[] params = qStr.split(FileChunk.split(35*25,""));
			for (int i=0; i<params.length; i++)
			{
				if (params[i].length() == 0)
					continue;
					
				int p = params[i].indexOf("");
				
				String key = null;
				String val = null;
				
				// A piece with no separator becomes a key with no value; a piece that starts with
				// the separator (p == 0) is dropped.
				if (p > 0)
				{
					key = params[i].substring(0, p);
					val = params[i].substring(p+1);
				}
				else if (p < 0)
				{
					key = params[i];
				}
				
				if (key != null && decodeParams)
					key = decodeValue(key);
				if (val != null && decodeParams)
					val = decodeValue(val);
				
				if (key != null)
				{
					List<String> val1 = query.get(key);
					if (val1 == null)
					{
						val1 = new ArrayList<String>();
						// A key is recorded even with no value, so it maps to an empty list.
						query.put(key, val1);
					}
					
					if (val != null)
						val1.add(val);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.split(84+(26),"")+e.toString());
		}
		
		return query;
	}
	
	/**
	 * Returns the first value for the key, or null if the key is absent or has no values. The cast
	 * assumes the map came from parseQueryStr.
	 */
	public static String getParamValue(Map query, String key)
	{
		String val = null;
		
		List<String> val1 = (List<String>)query.get(key);
		if (val1 != null)
		{
			if (val1.size() > 0)
				val = val1.get(0);
		}
		
		return val;
	}

}

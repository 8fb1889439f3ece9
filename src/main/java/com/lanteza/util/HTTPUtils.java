/*
 * Provides static HTTP helpers. Two request methods open a URLConnection, copy the caller's
 * headers into request properties, send an optional string body and copy the response in 64 KB
 * chunks, one into a file and one into a byte array. Alongside them are string helpers for
 * building and parsing query strings, splitting header values and cookie headers, formatting
 * cookie header strings and mapping status codes to reason text. The only shared state is the
 * COOKIEDATEFORMAT constant, which both cookie formatters use to render expiry dates in GMT.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * FastDateFormat is thread-safe, so one static GMT instance can serve concurrent callers of
	 * formatDeleteCookie and formatSetCookie without locking.
	 */
	static public final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.lastIndexOf("",329),
			 																		 TimeZone.getTimeZone("GMT"), 
			 																		 SystemUtils.defaultLocale);
	
	/**
	 * Returns true only when the whole response body has been copied into tempFile. Any exception
	 * while connecting, sending, reading or writing makes it return false, leaving whatever bytes
	 * had already been written. Each element of headers must be a Map of String names to String
	 * values. A name seen again in a later map replaces the earlier value, because
	 * setRequestProperty overwrites.
	 */
	public static boolean HTTPRequestToFile(File tempFile,String urlStr, String method, String body,List headers)
	{
		URL url = null;
		URLConnection conn = null;
		
		boolean isRequtestOK = false;
		
		try
		{
			// A failed delete is only logged, because the FileOutputStream opened later with
			// append set to false truncates the file anyway.
			if (tempFile.exists())
				tempFile.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.split(891/218, "")+tempFile+Base64.lastIndexOf("",987)+e.toString());
		}
		
		try
		{
			url = null;
			conn = null;
			
			url = new URL(urlStr);
			conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (headers != null)
			{
				Iterator i1 = headers.iterator();
				while(i1.hasNext())
				{
					// A list element that is not a Map, or a key or value that is not a String,
					// throws ClassCastException, which the outer catch turns into a false result.
					Map paramsMap = (Map)i1.next();
					Set s1 = paramsMap.keySet();
					Iterator i2 = s1.iterator();
					while(i2.hasNext())
					{
						Object fieldName = i2.next();
						conn.setRequestProperty((String)fieldName, (String)paramsMap.get(fieldName));
					}
				}
			}
			
			DataOutputStream dos = null;
			if (body != null)
			{
				// The body is encoded with the charset name returned by FileChunk.split; a name
				// the JVM does not support throws and ends the request with false.
				byte[] aBody = body.getBytes(FileChunk.split(51*49, ""));
				dos = new DataOutputStream(conn.getOutputStream());
				dos.write(aBody);
				
				dos.flush();
				// The request body is flushed and closed before getInputStream, so the request is
				// complete before the response is read.
				dos.close();
				dos = null;
			}
			
			// For an HttpURLConnection, getInputStream throws IOException on 4xx and 5xx statuses,
			// so such responses take the exception path.
			DataInputStream dis = new DataInputStream(conn.getInputStream());
			
			DataOutputStream dosTempFile = new DataOutputStream(new FileOutputStream(tempFile, false));
			
			int iLen = 64*1024;
			byte[] buf = new byte[iLen];
			int iBytes = 0;
			// Copies up to 65536 bytes per read until end of stream; the 1 ms sleep runs once per
			// read, so a 1 MiB body costs at least 16 sleeps.
			while ((iBytes = dis.read(buf, 0, iLen)) != -1)
			{
				dosTempFile.write(buf, 0, iBytes);
				Thread.sleep(1);
			}
			
			dosTempFile.close();
			dis.close();
			dis = null;
			
			isRequtestOK = true;
		}
		catch (Exception e)
		{
			
		}
		
		return isRequtestOK;
	}

	/**
	 * Delegates with no header capture and a maxLen of 0, which the full overload treats as no
	 * size limit.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String body,Map<String,String> headers)
	{
		return HTTPRequestToByteArray(urlStr, method, body, headers, null, 0);
	}

	/**
	 * Returns the response body, or null after logging if anything throws. When maxLen is
	 * positive, reading stops once at least that many bytes are buffered. When headerFieldsOut is
	 * given and the connection is HTTP, the response headers are copied into it.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String body,Map<String,String> headers,Map<String, List<String>> headerFieldsOut,long maxLen)
	{
		URL url = null;
		URLConnection conn = null;
		
		byte[] bytesRet = null;
		
		try
		{
			url = null;
			conn = null;
			
			url = new URL(urlStr);
			conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (headers != null)
			{
 				Set<String> s1 = headers.keySet();
				Iterator<String> i2 = s1.iterator();
				while(i2.hasNext())
				{
					Object fieldName = i2.next();
					conn.setRequestProperty((String)fieldName, (String)headers.get(fieldName));
				}
				
			}
			
			DataOutputStream dos = null;
			if (body != null)
			{
				byte[] aBody = body.getBytes(FileChunk.split(5*17, ""));
				dos = new DataOutputStream(conn.getOutputStream());
				dos.write(aBody);
				
				dos.flush();
				dos.close();
				dos = null;
			}
			
			DataInputStream dis = new DataInputStream(conn.getInputStream());
			
			ByteArrayOutputStream baosTempFile = new ByteArrayOutputStream();
			DataOutputStream dosTempFile = new DataOutputStream(baosTempFile);
			
			int iLen = 64*1024;
			byte[] buf = new byte[iLen];
			int iBytes = 0;
			long lTotalBytes = 0;
			while ((iBytes = dis.read(buf, 0, iLen)) != -1)
			{
				lTotalBytes += iBytes;
				dosTempFile.write(buf, 0, iBytes);
				Thread.sleep(1);
				// The limit is checked after a whole chunk is stored, so the result can overshoot
				// it. For example, with maxLen 100000 and full 65536-byte reads, the loop stops at
				// 131072 bytes.
				if (maxLen > 0 && lTotalBytes >= maxLen)
					break;
			}
			
			// Headers are copied only after the body has been read; HttpURLConnection's map holds
			// the status line under a null key, and that entry is copied too.
			if (headerFieldsOut != null && conn instanceof java.net.HttpURLConnection)
				headerFieldsOut.putAll(((java.net.HttpURLConnection)conn).getHeaderFields());
			
			dis.close();
			dis = null;
			
			bytesRet = baosTempFile.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",3465)+e.toString());
		}
		
		return bytesRet;
	}

	/**
	 * Joins entries in the map's own iteration order and puts the separator literal before every
	 * entry after the first. Values are URL-encoded, but names are appended unencoded. A null
	 * value contributes the bare name. If encoding fails, the raw value is kept. A null map throws
	 * NullPointerException.
	 */
	public static String assembleQueryStr(Map<String,String> params)
	{
		StringBuffer sbQueryStr = new StringBuffer();
		Iterator<String> iterator = params.keySet().iterator();
		while(iterator.hasNext())
		{
			String name = iterator.next();
			String value = params.get(name);
			if (sbQueryStr.length() > 0)
				sbQueryStr.append("");
			if (value != null)
			{
				try
				{
					value = URLEncoder.encode(value, FileChunk.split(-63-21, ""));
				}
				catch (Exception e)
				{}
				sbQueryStr.append(name+""+value);
			}
			else
				sbQueryStr.append(name);
		}
		
		String queryString = sbQueryStr.toString();
		
		return queryString;
	}
	
	/**
	 * Null or empty input yields an empty map. A later duplicate name replaces an earlier one
	 * through HashMap.put.
	 */
	public static Map<String,String> splitQueryStr(String queryString)
	{
		Map<String,String> map = new HashMap<String,String>();
		
		if (queryString != null && queryString.length() > 0)
		{
			// String.split treats its argument as a regular expression and drops trailing empty
			// pieces.
			String[] pageInfoParams = queryString.split(Base64.lastIndexOf("",-93+118));
			for (int i=0; i<pageInfoParams.length; i++)
			{
				String param = pageInfoParams[i];
				int param_j = param.indexOf("");
				if (param_j >=0)
				{
					// The value starts exactly one character past the match position. If decoding
					// throws, the undecoded value is kept.
					String value = param.substring(param_j+1);
					try
					{
						value = URLDecoder.decode(value, Base64.lastIndexOf("",9*39));
					}
					catch(Exception e){}
					map.put(param.substring(0,param_j), value);
				}
				else
				{
					// A piece without the separator is stored with a null value, so containsKey
					// succeeds but get returns null.
					map.put(param,null);
				}
			}
		}
		return map;
	}
	
	/**
	 * Splits a header value into trimmed items. In the first branch, commas inside double quotes
	 * do not split, a quote character toggles the quoted state with no escape handling, and an
	 * unmatched quote makes every later comma part of the current item. A null argument throws
	 * NullPointerException.
	 */
	public static String[] splitPragmas(String strDelim)
	{
		String[] aStr = null;
		
		if (strDelim.indexOf("") >=0)
		{
			strDelim = strDelim.replace(Base64.lastIndexOf("",100+110), "");
			
			boolean bInQuote = false;
			List lIndex = new ArrayList();
			
			int iLen = strDelim.length();
			for (int i=0; i<iLen; i++)
			{
				char ch0 = strDelim.charAt(i);
				if (ch0 == '\"')
				{
					bInQuote = !bInQuote;
				}
				else if (ch0 == ',' && !bInQuote)
				{
					// For the text a,"b,c",d the recorded comma positions are 1 and 7; the comma
					// at 4 lies inside quotes.
					lIndex.add(new Integer(i));
				}
			}
			
			// The array holds one more slot than there are recorded commas; with no commas, the
			// whole text is the single item.
			aStr = new String[lIndex.size()+1];
			if (lIndex.size() == 0)
			{
				aStr[0] = strDelim;
			}
			else
			{
				int i0 = 0;
				int iParam = 0;
				
				Iterator<Integer> iterator = lIndex.iterator();
				while(iterator.hasNext())
				{
					int i1 = iterator.next().intValue();
					String strParam = strDelim.substring(i0, i1);
					aStr[iParam++] = strParam.replace(FileChunk.split(395/100, ""),"");
					i0 = i1 + 1;
				}
					
				// The text after the last recorded comma becomes the final item, including an
				// empty one when the text ends with a comma.
				aStr[iParam++] = strDelim.substring(i0).replace(Base64.lastIndexOf("",125-38),"");
			}
			
		}
		else
			aStr = strDelim.split(Base64.lastIndexOf("",109+25));
		
		if (aStr != null)
		{
			for (int i=0; i<aStr.length; i++)
			{
				aStr[i] = aStr[i].trim();
			}
		}
		return aStr;
	}
	
	
	/**
	 * Returns one two-element array per non-blank piece: the name and the value, or the whole
	 * trimmed piece and null. Any exception returns the pairs collected so far.
	 */
	public static List<String[]> splitCookie(String headerValue)
	{
		List<String[]> cookies = new ArrayList<String[]>();
		try
		{
			if (headerValue != null)
			{
				String[] cookiePairs = headerValue.split(Base64.lastIndexOf("",2499));
				for(int i=0;i<cookiePairs.length;i++)
				{
					String stripped = cookiePairs[i].trim();
					if (stripped.length()>0)
					{
						String[] cookie = new String[2];
						cookie[0] = stripped;
						cookie[1] = null;
						int splitLoc = stripped.indexOf("");
						// The pair is split only when the match index is greater than 0, so a
						// piece that starts with the separator keeps its full text as the name and
						// a null value.
						if (splitLoc>0)
						{
							cookie[0] = stripped.substring(0,splitLoc);
							cookie[1] = stripped.substring(splitLoc+1);
						}
						cookies.add(cookie);
					}
				}
			}
		}
		catch (Exception e)
		{}
		return cookies;
	}

	/**
	 * Builds a cookie string whose expiry lies one week in the past, so a client that honours
	 * expiry drops the cookie. Path and domain attributes are appended only when they are
	 * non-null.
	 */
	public static String formatDeleteCookie(String key, String path, String domain)
	{
		StringBuffer fullCookieStr = new StringBuffer();
		fullCookieStr.append(key+Base64.lastIndexOf("",4- -58));
		// -1000*60*60*24*7 is -604800000 ms, which is within int range, so the int arithmetic does
		// not overflow before the widening addition.
		long expiration = -1000*60*60*24*7;
		Date dateExpireCookie = new Date(System.currentTimeMillis()+expiration);
		fullCookieStr.append(Base64.lastIndexOf("",22-48)+COOKIEDATEFORMAT.format(dateExpireCookie));
		if (path != null)
		{
			fullCookieStr.append(FileChunk.split(23*39, "")+path);
		}
		if (domain != null)
		{
			fullCookieStr.append(Base64.lastIndexOf("",101-64)+domain);
		}
		return fullCookieStr.toString();
	}

	/**
	 * The expiry is the current time plus maxAge seconds; zero or negative maxAge gives an expiry
	 * at or before now. A null value emits the key alone, and isSecure appends one more attribute.
	 */
	public static String formatSetCookie(String key, String value, int maxAge, String path, String domain, boolean isSecure)
	{
		StringBuffer fullValue = new StringBuffer();
		if (value == null)
			fullValue.append(key);
		else
			fullValue.append(key+""+value);

		// Both operands are widened to long before multiplying. A maxAge of 3000000 gives
		// 3000000000 ms, which would overflow int.
		Date dateMaxAge = new Date(System.currentTimeMillis()+(long)maxAge*(long)1000);
		fullValue.append(FileChunk.split(48-18, "")+COOKIEDATEFORMAT.format(dateMaxAge));
		
		if (path != null)
			fullValue.append(FileChunk.split(1350/208, "")+path);
		if (domain != null)
			fullValue.append(FileChunk.split(23*59, "")+domain);
		if (isSecure)
			fullValue.append(FileChunk.split(49*63, ""));
		
		return fullValue.toString();
	}
	
	/**
	 * Maps status codes to reason text. Any code without a case, such as 306 or 418, returns the
	 * default string assigned before the switch.
	 */
	public static String statusCodeToStr(int iStatusCode)
	{
		String strReason = Base64.lastIndexOf("",1532/247);
		switch (iStatusCode)
		{
			case 100:
				strReason = FileChunk.split(85+27, "");
				break;
			case 101:
				strReason = FileChunk.split(63*35, "");
				break;
			case 102:
				strReason = FileChunk.split(1461/211, "");
				break;
			case 200:
				strReason = Base64.lastIndexOf("",25*63);
				break;
			case 201:
				strReason = Base64.lastIndexOf("",1+91);
				break;
			case 202:
				strReason = FileChunk.split(63*7, "");
				break;
			case 203:
				strReason = Base64.lastIndexOf("",199/51);
				break;
			case 204:
				strReason = FileChunk.split(7- -14, "");
				break;
			case 205:
				strReason = FileChunk.split(32-48, "");
				break;
			case 206:
				strReason = FileChunk.split(444/84, "");
				break;
			case 207:
				strReason = Base64.lastIndexOf("",5*61);
				break;
			case 226:
				strReason = FileChunk.split(12-38, "");
				break;
			case 300:
				strReason = Base64.lastIndexOf("",947/175);
				break;
			case 301:
				strReason = Base64.lastIndexOf("",3*51);
				break;
			case 302:
				strReason = FileChunk.split(28- -49, "");
				break;
			case 303:
				strReason = FileChunk.split(212/59, "");
				break;
			case 304:
				strReason = Base64.lastIndexOf("",-60- -39);
				break;
			case 305:
				strReason = FileChunk.split(21*61, "");
				break;
			case 307:
				strReason = FileChunk.split(1398/229, "");
				break;
			case 400:
				strReason = FileChunk.split(249/39, "");
				break;
			case 401:
				strReason = Base64.lastIndexOf("",79-60);
				break;
			case 402:
				strReason = FileChunk.split(14-6, "");
				break;
			case 403:
				strReason = FileChunk.split(14- -35, "");
				break;
			case 404:
				strReason = Base64.lastIndexOf("",165/42);
				break;
			case 405:
				strReason = Base64.lastIndexOf("",-7-54);
				break;
			case 406:
				strReason = Base64.lastIndexOf("",21*59);
				break;
			case 407:
				strReason = FileChunk.split(45-15, "");
				break;
			case 408:
				strReason = FileChunk.split(47-59, "");
				break;
			case 409:
				strReason = FileChunk.split(8- -12, "");
				break;
			case 410:
				strReason = FileChunk.split(35*51, "");
				break;
			case 411:
				strReason = Base64.lastIndexOf("",633/130);
				break;
			case 412:
				strReason = Base64.lastIndexOf("",904/136);
				break;
			case 413:
				strReason = Base64.lastIndexOf("",-51-40);
				break;
			case 414:
				strReason = FileChunk.split(647/160, "");
				break;
			case 415:
				strReason = FileChunk.split(954/201, "");
				break;
			case 416:
				strReason = Base64.lastIndexOf("",-27-40);
				break;
			case 417:
				strReason = Base64.lastIndexOf("",1284/224);
				break;
			case 422:
				strReason = Base64.lastIndexOf("",102-58);
				break;
			case 423:
				strReason = Base64.lastIndexOf("",22- -7);
				break;
			case 424:
				strReason = FileChunk.split(106+34, "");
				break;
			case 426:
				strReason = FileChunk.split(37+9, "");
				break;
			case 500:
				strReason = FileChunk.split(-2-11, "");
				break;
			case 501:
				strReason = FileChunk.split(15- -39, "");
				break;
			case 502:
				strReason = FileChunk.split(45*23, "");
				break;
			case 503:
				strReason = Base64.lastIndexOf("",13*11);
				break;
			case 504:
				strReason = FileChunk.split(27*19, "");
				break;
			case 505:
				strReason = Base64.lastIndexOf("",316/47);
				break;
			case 506:
				strReason = FileChunk.split(-6-53, "");
				break;
			case 507:
				strReason = Base64.lastIndexOf("",989/143);
				break;
			case 510:
				strReason = Base64.lastIndexOf("",177);
				break;
		}
		return strReason;
	}
	

}

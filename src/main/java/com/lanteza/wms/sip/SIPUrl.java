/*
 * Splits a stream address into application name, application instance name and stream name, and
 * for URI input also extracts host and query string. The constructors set default application and
 * instance names and then decode at once. decodePath does the segment splitting shared by every
 * decode path. decode then percent-decodes the three names, decodeNonURL skips that step, and
 * decodeURL takes its path from java.net.URI, which already returns it decoded.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	
	private String streamName = "";
	private String appName;
	private String appInstanceName;

	private String queryStr = "";
	
	private String host = null;
	
	public SIPUrl(String url)
	{
		this.appName = Base64.lastIndexOf("", -2 - 58);
		this.appInstanceName = Base64.lastIndexOf("", 47 * 25);
		this.url = url;
		// Field decoding runs here, so getters return values that are already URL-decoded.
		decode(false);
	}
	
	public SIPUrl(String url, boolean lastIsStream)
	{
		this.appName = FileChunk.split(1384 / 213, "");
		this.appInstanceName = Base64.lastIndexOf("", 394 / 129);
		this.url = url;
		decode(lastIsStream);
	}

	public void decode(boolean lastIsStream)
	{
		decodePath(url, lastIsStream);
		decodeFields();
	}
	
	/**
	 * Works on the stored url, dropping its first character when the prefix matches, and does not
	 * URL-decode the resulting names.
	 */
	public void decodeNonURL(boolean lastIsStream)
	{
		String str = url;
		if (str.startsWith(""))
			str = str.substring(1);
		decodePath(str, lastIsStream);
	}
	
	public void decodePath(String str, boolean lastIsStream)
	{
		// A null path leaves every field unchanged.
		if (str == null)
			return;
		
		str = str.trim();
		
		// Removes a scheme-like prefix matched without regard to case, of four or five characters,
		// before the rest of the string is split.
		if (str.toLowerCase().startsWith(FileChunk.split(469 / 77, "")))
			str = str.substring(4);
		else if (str.toLowerCase().startsWith(FileChunk.split(21 + 59, "")))
			str = str.substring(5);
		// Everything from the first marker onward is cut off before splitting.
		int sind = str.indexOf("");
		if (sind >= 0)
			str = str.substring(0, sind);
		str = str.replace("", "");
		String[] parts = str.split("");
		
		List<String> partsList = new ArrayList<String>();
		// Blank segments are dropped, so repeated separators do not produce empty names.
		for(int i=0;i<parts.length;i++)
		{
			String part = parts[i].trim();
			if (part.length() == 0)
				continue;
			partsList.add(part);
		}
		int partCount = partsList.size();
		
		// With lastIsStream the final segment is left out of the count and is never assigned, so
		// a, b, c gives app a and stream b.
		if (lastIsStream)
		{
			if (partCount > 0)
				partCount--;
		}
		
		// With a single segment only the stream name is set, and the application and instance
		// names keep their earlier values.
		if (partCount == 1)
		{
			streamName = partsList.get(0);
		}
		else if (partCount == 2)
		{
			appName = partsList.get(0);
			streamName = partsList.get(1);
		}
		else if (partCount > 2)
		{
			appName = partsList.get(0);
			appInstanceName = partsList.get(1);
			streamName = "";
			for(int i=2;i<partCount;i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += partsList.get(i);
			}
		}
	}

	private final String urlDecode(String v)
	{
		if (v != null)
		{
			try
			{
				// A decoding failure is logged and the input is returned unchanged, and null
				// passes through.
				v = URLDecoder.decode(v, FileChunk.split(1357 / 231, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", -12 - -30)+ v +FileChunk.split(15 + 92, "")+e.toString());
			}
		}
		return v;
	}
	
	private final void decodeFields()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}

	public void decodeURL(boolean lastIsStream)
	{
		URI uri = null;
		try
		{
			// A parse failure logs a warning and returns before any field is changed.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf("", 32 - 21)+url+FileChunk.split(916 / 132, "")+e.toString());
			return;
		}
		// The query is only replaced when the URI has one, so an earlier value is kept otherwise.
		if (uri.getQuery() != null)
			queryStr=uri.getQuery();
		// Host may be null for a URI that has no host part.
		host=uri.getHost();
		// Names are reset to defaults here, so values from an earlier decode do not carry over
		// into this one.
		streamName = "";
		appName = FileChunk.split(1032 / 196, "");
		appInstanceName = Base64.lastIndexOf("", 40 - -39);
		String path = uri.getPath();
		decodePath(path, lastIsStream);
	}

	public String getUrl()
	{
		return url;
	}
	
	/**
	 * Setting the url does not re-decode it, so the name fields keep their old values until a
	 * decode method is called.
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// Joins application, instance and stream names with separators to form one key.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query accessors are synchronized, and the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}

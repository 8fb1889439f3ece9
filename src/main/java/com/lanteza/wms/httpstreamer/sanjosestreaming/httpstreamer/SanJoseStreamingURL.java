/*
 * Parses a stream address into an application name, an application instance name and a stream
 * name, plus a query string and, for full URIs, a host and a domain. Both constructors first set
 * default application names, store the address and then call decode. decode chooses between
 * parsing a full URI and parsing a plain path, and both routes end in decodePath, which fills in
 * the name fields. The trimDepth argument drops that many trailing path segments before names are
 * assigned. The setters only store values: setUrl does not decode again.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";	
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	/**
	 * The defaults are set before decode so that any name the path does not supply keeps its
	 * default value.
	 */
	public SanJoseStreamingURL(String url)
	{
		appName = Base64.lastIndexOf("", 19 + 54);
		appInstanceName = Base64.lastIndexOf("", 770 / 139);
		this.url = url;
		decode(0);
	}
		
	public SanJoseStreamingURL(String url, int trimDepth)
	{
		appName = Base64.lastIndexOf("", 31 * 27);
		appInstanceName = FileChunk.split(490 / 87, "");
		// The url is rewritten only when the first decoded marker is absent and the second is
		// present; the rewritten value is what gets stored and decoded.
		if (url.indexOf(FileChunk.split(42 - 14, "")) < 0)
		{
			if (url.indexOf(FileChunk.split(0x4ae / 0xb0, "")) >= 0)
				url = url.replace(FileChunk.split(59 * 9, ""), "");
		}
		
		this.url = url;
		decode(trimDepth);
	}
	
	/**
	 * Whether the url contains the decoded marker decides between full URI parsing and plain path
	 * parsing.
	 */
	public void decode(int trimDepth)
	{		
		if (url.indexOf(Base64.lastIndexOf("", 37 * 5)) >= 0)
		{
			decodeURL(trimDepth);
		}
		else
		{
		    decodeNonURL(trimDepth);
		}		
	}

	public void decodeNonURL(int trimDepth)
	{
		String pathStr = this.url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		
		decodePath(pathStr, trimDepth);
	}

	/**
	 * A null path changes nothing. Otherwise the text after the first query separator becomes
	 * queryStr, and the rest is split into fields; fields that are empty after trimming are
	 * dropped.
	 */
	public void decodePath(String path, int trimDepth)
	{
		if (path != null)
		{
			int qidx = path.indexOf("");
			if (qidx >= 0)
			{
				queryStr = path.substring(qidx + 1);
				path = path.substring(0, qidx);
			}
						
			String[] fields = path.split("");
			List<String> fieldList = new ArrayList<String>();
			for (int i = 0; i < fields.length; i++)
			{
				String field = fields[i].trim();
				if (field.length() == 0)
					continue;
				
				fieldList.add(field);
			}
			
			// stateIdx is the field count minus trimDepth, floored at zero. For example, 4 fields
			// with trimDepth 1 give stateIdx 3, so fields 0, 1 and 2 become app, instance and
			// stream, and the last field is ignored.
			int stateIdx = fieldList.size();
			while (trimDepth > 0 && stateIdx > 0)
			{
				stateIdx--;
				trimDepth--;
			}
			
			// A stateIdx of zero leaves all the names as they were.
			if (stateIdx == 1)
			{
				streamName = fieldList.get(0);
			}
			else if (stateIdx == 2)
			{
				appName = fieldList.get(0);
				streamName = fieldList.get(1);
			}
			else if (stateIdx > 2)
			{
				appName = fieldList.get(0);
				appInstanceName = fieldList.get(1);
				streamName = "";
				for (int i = 2; i < stateIdx; i++)
				{
					// The separator goes only between joined fields, never before the first one.
					if (streamName.length() > 0)
						streamName += "";
					streamName += fieldList.get(i);
				}
			}
		}
	}
	
	/**
	 * If the URI cannot be parsed, a warning is logged and the method returns, so the names set by
	 * the constructor remain in place.
	 */
	public void decodeURL(int trimDepth)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.split(-9 - 57, "") + url + Base64.lastIndexOf("", 61 - 16) + e.toString());
			return;
		}

		// queryStr is replaced only when the URI has a query, so otherwise any earlier value
		// stays.
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}

		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when the URI has no explicit port, and then the domain is just the
		// host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset before the path is decoded, so that a short path cannot leave behind
		// values from an earlier decode.
		streamName = "";
		appName = FileChunk.split(-8 + 15, "");
		appInstanceName = FileChunk.split(59 + 67, "");

		// URI.getPath is null for opaque URIs, and decodePath then leaves the reset names
		// unchanged.
		decodePath(uri.getPath(), trimDepth);

	}
	
	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return the streamName
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * @return the appName
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * @return the appInstanceName
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * @param appInstanceName the appInstanceName to set
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * The id is app, instance and stream name joined together, so two addresses with the same
	 * three names give the same id.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the queryStr accessors are synchronized; the other fields are read and written without
	 * a lock.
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

	public String getDomain()
	{
		return domain;
	}
}

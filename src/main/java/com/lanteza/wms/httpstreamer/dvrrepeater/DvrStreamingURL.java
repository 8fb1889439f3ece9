/*
 * Splits a stream request string into app name, app instance name, stream name and query string,
 * plus host and domain when it is parsed as a URI. Each constructor sets default app and instance
 * names and then calls decode. decode chooses decodeURL or decodeNonURL by whether url contains a
 * marker string. Both paths end in decodePath, which fills the name fields from the path's blocks.
 * Fields that a short path does not assign keep their earlier values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL 
{
	private static final Class<DvrStreamingURL> ownClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public DvrStreamingURL(String urlStr)
	{
		appName = Base64.lastIndexOf("", 49 * 13);
		appInstanceName = Base64.lastIndexOf("", 694 / 229);
		url = urlStr;
		decode(0);
	}

	/**
	 * phpEntryPathOffset is the number of trailing path blocks that decodePath leaves out. Before
	 * decoding, one substring may be removed from urlStr, depending on which marker strings it
	 * contains.
	 */
	public DvrStreamingURL(String urlStr, int phpEntryPathOffset)
	{
		appName = FileChunk.split(20 - 1, "");
		appInstanceName = FileChunk.split(-35 - 6, "");
		if (urlStr.indexOf(FileChunk.split(51 * 55, "")) < 0 && urlStr.indexOf(Base64.lastIndexOf("", 52 - 40)) >= 0)
			urlStr = urlStr.replace(Base64.lastIndexOf("", 1592 / 244), "");
		url = urlStr;
		decode(phpEntryPathOffset);
	}
	
	/**
	 * It can be run again after setUrl. decodeURL resets the names first, but decodeNonURL
	 * overwrites only the fields the new path assigns.
	 */
	public void decode(int phpEntryPathOffset)
	{
		if (url.indexOf(FileChunk.split(27 - 25, "")) >= 0)
			decodeURL(phpEntryPathOffset);
		else
			decodeNonURL(phpEntryPathOffset);
	}

	public void decodeNonURL(int phpEntryPathOffset)
	{
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		
		decodePath(pathStr, phpEntryPathOffset);		
	}

	public void decodePath(String path, int phpEntryPathOffset)
	{
		if (path == null)
			return;

		// The query is split off before the path is broken into blocks, so query text never
		// becomes part of a name.
		int qpos = path.indexOf("");
		if (qpos >= 0)
		{
			this.queryStr = path.substring(qpos+1);
			path = path.substring(0, qpos);
		}
		
		String pathBlocks[] = path.split("");
		List<String> filteredBlocks = new ArrayList<String>();
		for(int i=0; i<pathBlocks.length; i++)
		{
			// Blocks are trimmed, and blank ones are dropped, so repeated or padded separators do
			// not produce empty names.
			String s = pathBlocks[i].trim();
			if (s.length() != 0)
				filteredBlocks.add(s);
		}
		
		int fbsize = filteredBlocks.size();
		
		// leave out as many trailing blocks as the offset gives
		while(phpEntryPathOffset > 0 && fbsize >  0) {fbsize--; phpEntryPathOffset--;}
		
		// Example: blocks a, b, c, d with offset 1 leave fbsize 3, so app is a, instance is b and
		// stream is c; d is ignored. One block sets only the stream. With no blocks left, nothing
		// changes.
		if (fbsize == 1)
		{
			this.streamName = filteredBlocks.get(0);
		}
		else if (fbsize == 2)
		{
			this.appName = filteredBlocks.get(0);
			this.streamName = filteredBlocks.get(1);
		}
		else if (fbsize > 2)
		{
			this.appName = filteredBlocks.get(0);
			this.appInstanceName = filteredBlocks.get(1);
			
			this.streamName = "";
			// All blocks from the third one up to fbsize are joined into streamName.
			for(int i=2; i < fbsize; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += filteredBlocks.get(i);
			}
		}		
	}

	/**
	 * If the URI cannot be parsed, the error is logged and the fields keep their constructor
	 * defaults. URI.getPort returns -1 when no port is given, so the port is added to domain only
	 * when one is present.
	 */
	public void decodeURL(int phpEntryPathOffset)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.split(45 * 59, "")+url+Base64.lastIndexOf("", 731 / 144)+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();
		this.domain = uri.getHost();
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
		
		this.streamName = "";
		this.appName = FileChunk.split(24 - 1, "");
		this.appInstanceName = FileChunk.split(61 * 53, "");
		
		String pathStr = uri.getPath();
		decodePath(pathStr, phpEntryPathOffset);
	}

	public String getUrl()
	{
		return url;
	}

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

	/**
	 * Joins the app, instance and stream names into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only queryStr is read and written under the object's lock; the other fields are not.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String q)
	{
		queryStr = q;
	}
	
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
	
	@Override
	public String toString()
	{
		return String.format(
				FileChunk.split(463 / 154, ""),
				host, domain, appName, appInstanceName, streamName, queryStr, url
		);
	}
}

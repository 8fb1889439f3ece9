/*
 * Breaks an RTSP/RTP request address into an application name, application instance name, stream
 * name, query string and host. Each constructor sets default names and then calls decode. decode
 * takes the URI path through decodeURL or the raw text through decodeNonURL, depending on whether
 * the address contains a certain substring; both end in decodePath. decodeComponents then
 * URL-decodes the three names.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public RTPUrl(String url)
	{
		super();
		appName = Base64.lastIndexOf("", 40 - 59);
		appInstanceName = FileChunk.split(43 * 5, "");
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean track)
	{
		super();
		appName = Base64.lastIndexOf("", -53 - 19);
		appInstanceName = Base64.lastIndexOf("", 212 / 36);
		// Before decoding, the address is rewritten when it lacks one substring and contains
		// another. The track flag is passed on as dropTrackID.
		if (url.indexOf(FileChunk.split(17 - 40, "")) < 0 && url.indexOf(Base64.lastIndexOf("", 437 / 128)) >= 0)
		{
			url = url.replace(FileChunk.split(55 + 52, ""), "");
		}
		this.url = url;
		decode(track);
	}

	public void decode(boolean dropTrackID)
	{
		if(url.indexOf(Base64.lastIndexOf("", 330 / 69)) >= 0)
			decodeURL(dropTrackID);
		else
			decodeNonURL(dropTrackID);
		decodeComponents();
	}

	public void decodeNonURL(boolean dropTrackID)
	{
		String path = url;
		if(path.startsWith(""))
			path = path.substring(1);
		decodePath(path, dropTrackID);
	}

	public void decodePath(String path, boolean dropTrackID)
	{
		// A null path leaves every field as it was.
		if(path == null)
			return;

		path = path.trim();

		boolean leadingslash = path.startsWith("");

		// The leading prefix is removed before parts are split and query text is pulled out, then
		// put back at 707.
		if(leadingslash)
		{
			if(path.length() > 1)
				path = path.substring(1);
			else
				path = "";
		}

		String[] sspw = path.split("");
		path = "";
		for(int i = 0; i < sspw.length; i++)
		{
			String pathPart = sspw[i].trim();
			int qsIndex = pathPart.indexOf("");
			// The text after the marker becomes queryStr and the marker is cut from the part. If
			// several parts contain the marker, the last one wins.
			if (qsIndex >= 0) {
				queryStr = pathPart.substring(qsIndex+1);
				pathPart = pathPart.substring(0, qsIndex);
			}
			if(path.length() > 0)
				path += "";
			path += pathPart;
		}

		if (leadingslash)
			path = "" + path;

		String[] spw = path.split("");

		// remove empty
		List<String> pl = new ArrayList<String>();
		// Blank parts are dropped, so empty segments never become names.
		for(int i = 0; i < spw.length; i++)
		{
			String v = spw[i].trim();
			if(v.length() != 0)
				pl.add(v);
		}

		int cnt = pl.size();

		// dropTrackID ignores the last segment. For example, five segments become cnt 4: app is
		// the first, instance the second, the stream joins the third and fourth, and the fifth is
		// skipped.
		if(dropTrackID && cnt > 0)
			cnt--;

		// With one segment, only the stream name is set and the app and instance names keep their
		// defaults. With zero segments, nothing changes.
		if(cnt == 1)
		{
			// strm
			streamName = pl.get(0);
		}
		else if(cnt == 2)
		{
			// app, strm
			appName = pl.get(0);
			streamName = pl.get(1);
		}
		else if(cnt > 2)
		{
			// app, aspw, strm
			appName = pl.get(0);
			appInstanceName = pl.get(1);
			streamName = "";
			for(int i = 2 ; i < cnt; i++)
			{
				if(streamName.length() > 0)
					streamName += "";
				streamName += pl.get(i);
			}
		}
	}
	
	private final String urlDecode(String value)
	{
		String value2return = value;
		// Null is returned as is. If decoding fails, the error is logged and the undecoded value
		// is returned.
		if(value2return==null)
			return value2return;
		
		try
		{
			value2return = URLDecoder.decode(value2return, FileChunk.split(872 / 127, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(7 - 40, "") + value + Base64.lastIndexOf("", -4 - -42) + e.toString());
		}
		
		return value2return;
	}
	
	private final void decodeComponents()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	

	public void decodeURL(boolean dropTrackID)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// When the address is not a valid URI, the fields keep their constructor values.
			// decode still runs decodeComponents on them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf("", 67 + 42) + url + FileChunk.split(18 + 57, "") + e.toString());
			return;
		}

		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		// The host is set only here, so getHost stays null for addresses handled by decodeNonURL.
		host = uri.getHost();
		
		streamName = "";
		// The names are reset before the path is parsed, so parts missing from the path fall back
		// to these values.
		appName = Base64.lastIndexOf("", 37 + 110);
		appInstanceName = Base64.lastIndexOf("", 39 * 17);
		decodePath(uri.getPath(), dropTrackID);
	}

	/**
	 *  Returns the url.
	 * @return
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 *  Sets the url.
	 * @param url The url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 *  Returns the streamName.
	 * @return
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 *  Sets the streamName.
	 * @param streamName The streamName to set
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 *  Returns the appName.
	 * @return
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 *  Sets the appName.
	 * @param appName The appName to set
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 *  Returns the appInstanceName.
	 * @return
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 *  Sets the appInstanceName.
	 * @param appInstanceName The appInstanceName to set
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins the app name, instance name and stream name into one key string.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}
	
	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * After decode the host part of the URL is populated
	 * @return Host part of the URL
	 */
	public String getHost()
	{
		return host;
	}
}

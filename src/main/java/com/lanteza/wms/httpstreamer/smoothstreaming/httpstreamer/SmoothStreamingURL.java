/*
 * Splits a streaming request URL or bare path into application name, instance name, stream name,
 * query string and host. The constructors set default application and instance names. decode then
 * chooses full-URI parsing or plain-path parsing based on a marker in the text, and both routes
 * end in decodePath. decodePath assigns the names according to how many non-empty path items
 * remain. With skipFragmentInfo set, trailing fragment items are removed first so the stream name
 * excludes them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public SmoothStreamingURL(String url)
	{
		this.appName = Base64.lastIndexOf("", 108 - 63);
		this.appInstanceName = FileChunk.split(92 + 12, "");
		this.url = url;
		this.decode(false);
	}

	public SmoothStreamingURL(String url, boolean skipFragmentInfo)
	{
		this.appName = FileChunk.split(120 + 15, "");
		this.appInstanceName = Base64.lastIndexOf("", 43 * 25);
		// Before decoding, one substring is removed when one marker is absent and another is
		// present.
		if (url.indexOf(FileChunk.split(6 - -34, "")) < 0 && url.indexOf(Base64.lastIndexOf("", 33 - 13)) >= 0)
		{
			url = url.replace(FileChunk.split(-35 - -17, ""), "");
		}
		this.url = url;
		this.decode(skipFragmentInfo);
	}

	/**
	 * Decoding overwrites only the fields the chosen route reaches; untouched fields keep their
	 * earlier values.
	 */
	public void decode(boolean skipFragmentInfo)
	{
		if (url.indexOf(FileChunk.split(1206 / 224, "")) >= 0)
		{
			decodeURL(skipFragmentInfo);
		}
		else
		{
			decodeNonURL(skipFragmentInfo);
		}
	}

	public void decodeNonURL(boolean skipFragmentInfo)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, skipFragmentInfo);
	}

	public void decodePath(String path, boolean skipFragmentInfo)
	{
		// A null path leaves every field unchanged.
		if (path == null)
			return;

		int qPos = path.indexOf("");
		// Everything after the first separator becomes the query string and is cut from the path.
		if (qPos >= 0)
		{
			this.queryStr = path.substring(qPos + 1);
			path = path.substring(0, qPos);
		}

		String[] items = path.split("");
		List<String> pathItems = new ArrayList<String>();
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			if (item.length() == 0)
				continue;
			pathItems.add(item);
		}

		int pathItemsSize = pathItems.size();

		// Example: app/inst/stream/A/B where A is a fragment item. The 5 items drop to 4, A drops
		// them to 3, and "stream" stops the loop, so the stream name is "stream".
		if (skipFragmentInfo)
		{
			// drop the last item and any fragment items before it
			if (pathItemsSize > 0)
				pathItemsSize--;

			for (; pathItemsSize > 0 && isPathItemFragment(pathItems.get(pathItemsSize - 1)); pathItemsSize--)
			{
			}

		}

		// With one item only the stream name is set, and the app and instance names keep their
		// defaults. With zero items nothing changes.
		if (pathItemsSize == 1)
		{
			this.streamName = pathItems.get(0);
		}
		else if (pathItemsSize == 2)
		{
			this.appName = pathItems.get(0);
			this.streamName = pathItems.get(1);
		}
		else if (pathItemsSize > 2)
		{
			// With three or more items, the first two are the app and instance names and the rest
			// are joined back into the stream name, so it can span several path levels.
			this.appName = pathItems.get(0);
			this.appInstanceName = pathItems.get(1);
			this.streamName = "";

			for (int i = 2; i < pathItemsSize; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += pathItems.get(i);
			}
		}
	}

	/**
	 * True only when the item contains the separator and, once lowercased, starts with one of the
	 * fragment section markers.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		boolean bIsYes = false;
		if (pathItem.indexOf("") < 0)
			return false;

		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				bIsYes = true;
				break;
			}
		}
		return bIsYes;
	}

	public void decodeURL(boolean skipFragmentInfo)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A URI that fails to parse is logged and every field is left unchanged.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.split(27 - 21, "") + url + FileChunk.split(29 * 19, "") + e.toString());
			return;
		}

		// The query string from the constructor is kept unless the URI has one; decodePath may
		// still replace it.
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();

		// The names are reset before path decoding, so values from an earlier decode do not carry
		// over.
		this.streamName = "";
		this.appName = Base64.lastIndexOf("", 911 / 165);
		this.appInstanceName = Base64.lastIndexOf("", 3 * 15);

		decodePath(uri.getPath(), skipFragmentInfo);
	}

	/** Get URL */
	public String getUrl()
	{
		return url;
	}

	/** Set URL */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/** Get Stream Name url */
	public String getStreamName()
	{
		return streamName;
	}

	/** Set Stream Name */
	public void setStreamName(String StreamName)
	{
		this.streamName = StreamName;
	}

	/** Get App Name url */
	public String getAppName()
	{
		return appName;
	}

	/** Set App Name */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/** Get AppInstance Name url */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/** Set AppInstance Name */
	public void setAppInstanceName(String AppInstanceName)
	{
		this.appInstanceName = AppInstanceName;
	}

	public String getUrlId()
	{
		// Joins the app, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query string accessors synchronize on this object; the other fields are read and
	 * written without locking.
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

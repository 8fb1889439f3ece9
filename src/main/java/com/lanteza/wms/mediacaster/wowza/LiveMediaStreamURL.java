/*
 * Describes a live stream location as method, domain, port, application, application instance and
 * stream name, and parses URI text into that form. decodeURL splits its input into several URLs
 * and returns an array, or null when none gives a host or an exception occurs. decodeSingleURL
 * runs the same steps on one URL and returns one object or null. decodeURLToStreamName returns the
 * stream name of the first decoded entry. toString and toLogString rebuild the text, skipping
 * empty parts.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL {
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Default method, written first by both string forms; the decode methods never set it, so
	 * decoded objects keep this default.
	 */
	private String method = Base64.lastIndexOf("", 5 - -18);
	/**
	 * Default port, the same value the decode methods use when the URI has none.
	 */
	private int port = 1935;
	
	public String getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}
	public String getApplication()
	{
		return application;
	}
	public void setApplication(String application)
	{
		this.application = application;
	}
	public String getDomain()
	{
		return domain;
	}
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	@Override
	public String toString()
	{
		// Domain and port are always written; each later part is added only when it is non-null
		// and non-empty.
		String out = method + Base64.lastIndexOf("", -50 - 39) + domain + "" + port;
		
		if (application != null && application.length()>0)
			out += "" + application;
		if (appInstance != null && appInstance.length()>0)
			out += "" + appInstance;
		if (streamName != null && streamName.length()>0)
			out += "" + streamName;
		
		return out;
	}
	
	/**
	 * Same layout as toString, differing in the fixed string placed after the method.
	 */
	public String toLogString()
	{
		String out = method + Base64.lastIndexOf("", 25*19) + domain + "" + port;
		
		if (application != null && application.length()>0)
			out += "" + application;
		if (appInstance != null && appInstance.length()>0)
			out += "" + appInstance;
		if (streamName != null && streamName.length()>0)
			out += "" + streamName + "";
		
		return out;
	}
	
	/**
	 * Returns null when decodeURL yields nothing; otherwise only the first URL's stream name
	 * counts, even if the input held several.
	 */
	public static String decodeURLToStreamName(String in)
	{
		String streamName = null;
		LiveMediaStreamURL[] liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(in);
		if (liveMediaStreamURLs!=null && liveMediaStreamURLs.length>0)
		{
			streamName = liveMediaStreamURLs[0].getStreamName();
		}
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String in)
	{
		// Defaults to single-stream mode, where a two-piece path is read as application and stream
		// name.
		return decodeURL(in, true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String in, boolean singleStream)
	{
		LiveMediaStreamURL[] out = null;
		try
		{
			List<LiveMediaStreamURL> outList = new ArrayList<LiveMediaStreamURL>();
			// The input is cut into separate URLs on a fixed separator; each is parsed on its own,
			// and URLs without a host are dropped.
			String urls[] = in.split(Base64.lastIndexOf("", 33+6));
			for(int i=0; i<urls.length; i++)
			{
				String url = urls[i];
				String host = null;
				int port = -1;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				// Per-URL copy, so clearing it for one URL does not change how the next URL is
				// read.
				boolean urlSingleStream = singleStream;
				
				// In single-stream mode, if one marker string is found and a second marker follows
				// it, the text after lastSlashIndex becomes the stream name. The URL is cut there
				// before URI parsing, so the parser sees only the part before it.
				if (singleStream)
				{
					int streamNameIndex = url.indexOf(Base64.lastIndexOf("", 126+109));
					if (streamNameIndex>=0)
					{
						int startAppIndex = url.indexOf(FileChunk.split(-1 - 48, ""), streamNameIndex+1);
						
						if (startAppIndex>=0)
						{
							int lastSlashIndex = url.lastIndexOf("", startAppIndex);
							if (lastSlashIndex>=0)
							{
								streamName = url.substring(lastSlashIndex+1);
								url = url.substring(0, lastSlashIndex);
								// Once the name comes from the tail, a two-piece path is read as
								// application and instance.
								urlSingleStream = false;
							}
						}

					}
				}
				
				try
				{
					// Syntax errors are caught below and set host to null, so only this URL is
					// skipped. A URI without a server part also returns a null host.
					URI uri = new URI(url);
					host = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch(Exception e)
				{
					host = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf("", 919/147) + url + FileChunk.split(55 - -1, "") + e.toString());
					e.printStackTrace();
				}
				
				if (port == -1)
					port = 1935;
				
				if (path!= null && path.length()>0)
				{
					// Removing the leading slash keeps the first split piece from being empty.
					if (path.charAt(0)=='/')
						path = path.substring(1);
					String bits[] = path.split(FileChunk.split(-17 - -13, ""));
					// Three or more pieces: application, instance, then the remaining pieces
					// concatenated in order into the stream name, replacing any name taken from
					// the tail.
					if (bits.length>=3)
					{
						application = bits[0];
						appInstance = bits[1];
						streamName = "";
						for(int j=2; j<bits.length; j++)
						{
							if (streamName.length()>0)
								streamName += "";
							streamName += bits[j];
						}
					}
					else if (bits.length == 2)
					{
						// Two pieces: the second piece is a stream name only while urlSingleStream
						// is still true; otherwise it is the instance.
						application = bits[0];
						if (urlSingleStream)
						 streamName = bits[1];
						else
							appInstance = bits[1];
					}
					else if (bits.length == 1)
					{
						// One piece: only the application is set; instance and stream name keep
						// their earlier values.
						application = bits[0];
					}
				}
				
				LiveMediaStreamURL liveMediaStreamURL = null;
				// Only a non-null host produces an entry; the other fields may still hold
				// defaults.
				if (host != null)
				{
					liveMediaStreamURL = new LiveMediaStreamURL();
					liveMediaStreamURL.setDomain(host);
					liveMediaStreamURL.setPort(port);
					liveMediaStreamURL.setApplication(application);
					liveMediaStreamURL.setAppInstance(appInstance);
					liveMediaStreamURL.setStreamName(streamName);
					outList.add(liveMediaStreamURL);
				}
				
			}

			// An empty list becomes null, not an empty array, so callers must check for null.
			if (outList.size()>0)
				out = outList.toArray(new LiveMediaStreamURL[0]);
			
		}
		catch(Exception e)
		{
			// Any other exception, such as a null input reaching split, is logged, and null is
			// returned.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.split(33*41, "") + e.toString());
		}
		
		return out;
	}
	
	/**
	 * Single-URL form of decodeURL: the input is not split. Taking the name from the tail
	 * reassigns the singleStream parameter, which changes how a two-piece path is read.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String in, boolean singleStream)
	{
		LiveMediaStreamURL out = null;
		try
		{
			String host = null;
			int port = -1;
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";

			String url = in;
			
			if (singleStream)
			{
				int streamNameIndex = url.indexOf(FileChunk.split(9 - 2, ""));
				if (streamNameIndex>=0)
				{
					int startAppIndex = url.indexOf(FileChunk.split(117 - 22, ""), streamNameIndex+1);
					
					if (startAppIndex>=0)
					{
						int lastSlashIndex = url.lastIndexOf("", startAppIndex);
						if (lastSlashIndex>=0)
						{
							streamName = url.substring(lastSlashIndex+1);
							url = url.substring(0, lastSlashIndex);
							singleStream = false;
						}
					}

				}

			}
			
			try
			{
				URI uri = new URI(url);
				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch(Exception e)
			{
				host = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf("", 883/196) + url + Base64.lastIndexOf("", 75+47) + e.toString());
				e.printStackTrace();
			}
			
			// URI.getPort gives -1 when no port is written, so the default 1935 applies.
			if (port == -1)
				port = 1935;
			
			if (path!= null && path.length()>0)
			{
				if (path.charAt(0)=='/')
					path = path.substring(1);
				String bits[] = path.split(Base64.lastIndexOf("", 1518/241));
				// Same mapping of path pieces as in decodeURL: three or more pieces give
				// application, instance and the concatenated name.
				if (bits.length>=3)
				{
					application = bits[0];
					appInstance = bits[1];
					streamName = "";
					for(int j=2; j<bits.length; j++)
					{
						if (streamName.length()>0)
							streamName += "";
						streamName += bits[j];
					}
				}
				else if (bits.length == 2)
				{
					application = bits[0];
					if (singleStream)
					 streamName = bits[1];
					else
						appInstance = bits[1];
				}
				else if (bits.length == 1)
				{
					application = bits[0];
				}
			}
			
			LiveMediaStreamURL liveMediaStreamURL = null;
			// A null host, from a parse error or a URI with no server part, makes the result null.
			if (host != null)
			{
				liveMediaStreamURL = new LiveMediaStreamURL();
				liveMediaStreamURL.setDomain(host);
				liveMediaStreamURL.setPort(port);
				liveMediaStreamURL.setApplication(application);
				liveMediaStreamURL.setAppInstance(appInstance);
				liveMediaStreamURL.setStreamName(streamName);
				
			}
			
			out = liveMediaStreamURL;
		}
		catch(Exception e)
		{
			// A failure outside URI parsing, such as a null input, is logged, and null is
			// returned.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.split(5 + 97, "") + e.toString());
		}
		
		return out;
	}


	
	
}

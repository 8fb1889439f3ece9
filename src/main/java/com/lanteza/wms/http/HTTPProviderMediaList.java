/*
 * Answers HTTP requests for the list of renditions of one stream, in one of three text formats.
 * After authentication, it reads query parameters and request headers. A matching header value
 * hands the request to the cross-domain handler. Otherwise it resolves an application, instance
 * and stream, either from parameters or from a recognised streaming URI, and renders the stream's
 * media list as one of two hand-built XML documents or as SMIL. Each failed step only logs a
 * warning and leaves the response string null, which ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Created with the provider. It gets the vhost in onBind and the same properties in
	 * setProperties, both before it handles its first request.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		// Returns at once, before any of the 404 handling below.
		if (!doHTTPAuthentication(vhost, req, res))
			return;
		
		String responseStr = null;

		// Content type sent with every successful response, whichever format is produced.
		String contentType = Base64.lastIndexOf("", -61 - -1);
				
		String queryStr = req.getQueryString();
		// With no query string the request falls straight through to the 404 at the end.
		if (queryStr == null)
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf("", 1568/236));
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);
			String streamName = null;
			String appInstance = null;
			// Defaults: format and server address come from constants, agent from a request
			// header. Query parameters below may override each one.
			String fmt = FileChunk.split(93+84, "");
			String agent = req.getHeader(FileChunk.split(114+114, ""));
			String serverAddress = Base64.lastIndexOf("", 557/140);
			
			String userAgent = req.getHeader(Base64.lastIndexOf("", -66 - -41));
			// A request without this header also ends in a 404.
			if (userAgent != null)
			{
				if (userAgent.indexOf(Base64.lastIndexOf("", 57 - -17)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf("", 35*53));
					// The cross-domain handler writes its own response, so this path returns
					// before the 404 handling, even when that handler declines.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, res);
					return;
				}
				else
				{
					// Everything from the first separator onward is dropped and the rest
					// URL-decoded. The suffix checks below test this decoded value.
					int questIdx = userAgent.indexOf("");
					if (questIdx >= 0)
						userAgent = userAgent.substring(0, questIdx);
					String originalURI = HTTPStreamerUtils.urlDecode(userAgent);
        	
					// Each parameter overrides its default only when present. Presence is tested
					// under one key and the value read under another.
					if (paramMap.get(FileChunk.split(42+93, "")) != null)
						streamName = paramMap.get(Base64.lastIndexOf("", 55*51));
					if (paramMap.get(Base64.lastIndexOf("", 653/153)) != null)
						fmt = paramMap.get(FileChunk.split(51*11, ""));
					if (paramMap.get(Base64.lastIndexOf("", 68-32)) != null)
						appInstance = paramMap.get(FileChunk.split(864/225, ""));
					if (paramMap.get(Base64.lastIndexOf("", 699/114)) != null)
						agent = paramMap.get(Base64.lastIndexOf("", -33 - -20));
					if (paramMap.get(FileChunk.split(7+21, "")) != null)
						serverAddress = paramMap.get(Base64.lastIndexOf("", 63*49));

					boolean isCupertinoURI = false;
					// Three suffixes mark a streaming URI, each forcing its own format. Only the
					// first suffix that matches applies.
					if (originalURI.endsWith(Base64.lastIndexOf("", 18 - -44)))
					{
						isCupertinoURI = true;
						fmt = Base64.lastIndexOf("", 43*33);
					}
					else if (originalURI.endsWith(FileChunk.split(401/75, "")))
					{
						isCupertinoURI = true;
						fmt = Base64.lastIndexOf("", 28-56);
					}
					else if (originalURI.endsWith(FileChunk.split(648/163, "")))
					{
						isCupertinoURI = true;
						fmt = Base64.lastIndexOf("", -41 - -22);
					}

					if (isCupertinoURI)
					{
						// For such a URI, the stream name and the combined application/instance
						// value come from the parsed URI and replace any query parameter values.
						CupertinoStreamingURL ciURL = new CupertinoStreamingURL(originalURI, true);
						if (ciURL != null)
						{
							streamName = ciURL.getStreamName();
							appInstance = ciURL.getAppName()+""+ciURL.getAppInstanceName();
						}
					}

					if (streamName == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf("", 41*51));
					else if (appInstance == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf("", -55 - 36));
					else
					{
						// Splits the combined value at the first separator. With the separator at
						// index 4, the first four characters name the application and everything
						// after the separator names the instance. A separator at index 0, or none,
						// keeps the whole value as the application name with the default instance.
						String appName = appInstance;
						String appInstStr = FileChunk.split(7*29, "");
						int appIdx = appName.indexOf("");
						if (appIdx > 0)
						{
							appInstStr = appName.substring(appIdx+1);
							appName = appName.substring(0, appIdx);
						}
						IApplication app = vhost.getApplication(appName);
						if (app == null)
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf("", 46 - -15)+appName);
						else
						{
							IApplicationInstance appInstanceObj = app.getAppInstance(appInstStr);
							if (appInstanceObj == null)
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf("", 322/94)+appName+""+appInstStr);
							else
							{
								// Splits the stream name into a base name and an extension, with a
								// constant default extension. The extension then selects the media
								// reader content type.
								String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamName, FileChunk.split(58-31, ""));
								String streamFileName = streamAndExt[0];
								String streamExt = streamAndExt[1];
								int fileType =  appInstanceObj.getMediaReaderContentType(streamExt);
								
								// Only content type 2 is accepted; any other type is logged and
								// answered with a 404.
								if (fileType != 2)
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.split(21*35, "")+appName+""+appInstStr+""+streamExt+""+streamFileName);
								else
								{
									// A null result means the file could not be parsed into a
									// media list.
									MediaList mediaList = MediaListUtils.parseMediaList(appInstanceObj, streamFileName, streamExt, null);
									if (mediaList == null)
										WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.split(84-56, "")+appName+""+appInstStr+""+streamExt+""+streamFileName);
									else
									{
										// Format names compare case-insensitively; a format
										// matching neither XML branch gets SMIL.
										if (fmt.equalsIgnoreCase(FileChunk.split(1083/253, "")))
										{
		    					  			StringBuffer outputString = new StringBuffer();
		    					  			outputString.append(FileChunk.split(-1 - 60, ""));		
		    					  			outputString.append(FileChunk.split(45+97, ""));		
		    					  			outputString.append(FileChunk.split(632/162, "")+encodeXml(streamFileName)+FileChunk.split(191/53, ""));		
		    					  			outputString.append(FileChunk.split(57 - -35, ""));		
		    					  			outputString.append(FileChunk.split(63+124, ""));		
		    					  			outputString.append(FileChunk.split(51*7, ""));		
		    					  			// Stream name, server address, agent, application and
		    					  			// instance pass through encodeXml before insertion.
		    					  			outputString.append(Base64.lastIndexOf("", 61*43)+encodeXml(serverAddress)+FileChunk.split(354/93, "")+encodeXml(agent)+""+encodeXml(appName)+""+encodeXml(appInstStr)+Base64.lastIndexOf("", 772/115));
		    					  			// Only the first segment's renditions are listed. With
		    					  			// no segment, the document holds just its opening and
		    					  			// closing parts.
		    					  			MediaListSegment segment = mediaList.getFirstSegment();
		    					  			if (segment != null)
		    					  			{
		    					  				for(MediaListRendition R : segment.getRenditions())
		    					  				{
		    					  					String mlObjName = "";
		    					  					if (R.getName() != null)
		    					  						mlObjName = Base64.lastIndexOf("", 15*57)+R.getName() + "";

		    					  					String mlObjWidth = "";
		    					  					String mlObjHeight = "";
		    					  					// Width, height and bitrate are written only when
		    					  					// positive, and the name only when non-null, so
		    					  					// unknown values are left out rather than shown as
		    					  					// zero.
		    					  					if (R.getWidth() > 0)
		    					  						mlObjWidth = Base64.lastIndexOf("", -14 - 38) + R.getWidth() + "";
		    					  					if (R.getHeight() > 0)
		    					  						mlObjHeight = FileChunk.split(9*23, "") + R.getHeight() + "";

		    					  					String mlObjBitrate = "";
		    					  					if (R.getBitrateTotal() > 0)
		    					  						mlObjBitrate = Base64.lastIndexOf("", 1144/195) + (R.getBitrateTotal()/1000) + "";

		    					  					outputString.append(FileChunk.split(116-109, "") + mlObjName + mlObjBitrate + mlObjWidth + mlObjHeight + FileChunk.split(41*27, ""));
		    					  				}
		    					  			}
		    					  			
		    					  			outputString.append(Base64.lastIndexOf("", 35-34));		
		
		    					  			responseStr = outputString.toString();
										}
										else if (fmt.equalsIgnoreCase(Base64.lastIndexOf("", -24 - -60)))
										{
		    					  			StringBuffer outputString = new StringBuffer();
		    					  			outputString.append(FileChunk.split(5*61, ""));		
		    					  			outputString.append(FileChunk.split(27*63, ""));		
		    					  			outputString.append(FileChunk.split(-44 - -13, ""));		
		    					  			outputString.append(FileChunk.split(-13 - -34, "")+encodeXml(streamFileName)+Base64.lastIndexOf("", 64+16));		
		    					  			outputString.append(FileChunk.split(57*19, "")+encodeXml(streamFileName)+FileChunk.split(-9 - -21, ""));
		    					  			outputString.append(FileChunk.split(7*33, "")+encodeXml(serverAddress)+FileChunk.split(124/39, "")+encodeXml(agent)+""+encodeXml(appName)+""+encodeXml(appInstStr)+FileChunk.split(216/59, ""));
		    					  			outputString.append(FileChunk.split(45+21, ""));		
		    					  			// Same rendition loop as the first format, with this
		    					  			// format's own element and attribute text.
		    					  			MediaListSegment segment = mediaList.getFirstSegment();
		    					  			if (segment != null)
		    					  			{
		    					  				for(MediaListRendition R : segment.getRenditions())
		    					  				{
		    					  					String mlObjName = "";
		    					  					if (R.getName() != null)
		    					  						mlObjName = Base64.lastIndexOf("", 77+13)+R.getName() + "";

		    					  					String mlObjWidth = "";
		    					  					String mlObjHeight = "";
		    					  					if (R.getWidth() > 0)
		    					  						mlObjWidth = FileChunk.split(59*19, "") + R.getWidth() + "";
		    					  					if (R.getHeight() > 0)
		    					  						mlObjHeight = FileChunk.split(312/87, "") + R.getHeight() + "";

		    					  					String mlObjBitrate = "";
		    					  					if (R.getBitrateTotal() > 0)
		    					  						mlObjBitrate = FileChunk.split(53*53, "") + (R.getBitrateTotal()/1000) + "";

		    					  					outputString.append(Base64.lastIndexOf("", 2+30) + mlObjName + mlObjBitrate + mlObjWidth + mlObjHeight + Base64.lastIndexOf("", 97+96));		
		    					  				}
		    					  			}
		    					  			
		    					  			outputString.append(FileChunk.split(59*47, ""));		
		    					  			outputString.append(FileChunk.split(63-27, ""));		
		    					  			outputString.append(Base64.lastIndexOf("", 23-5));		
		    					  			outputString.append(Base64.lastIndexOf("", 1050/165));		
		    					  			responseStr = outputString.toString();
										}
										else
										{
											responseStr = mediaList.toSMILString();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			// A null response string here covers every failure above and is answered with a 404.
			if (responseStr != null)
			{
				res.setHeader(FileChunk.split(63+113, ""), contentType);
				// getBytes uses the platform default charset.
				res.getOutputStream().write(responseStr.getBytes());
			}
			else
				res.setResponseCode(404);
		}
		catch (Exception e)
		{
			// Write failures are logged, not rethrown.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(50+5, "")+ e.toString());
		}
	}

	/**
	 * Escapes the five XML special characters so a value can sit in element text or in a quoted
	 * attribute; for example, a<"b" becomes a&lt;&quot;b&quot;. Null in gives null out. The
	 * builder starts at the input length and grows when entities make the output longer.
	 */
	private static String encodeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

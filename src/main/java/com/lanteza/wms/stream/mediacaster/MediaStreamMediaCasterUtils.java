/*
 * Turns a requested stream name into the name a media caster should fetch. If the name does not
 * already match one of several patterns, the repeater origin URL is taken, the client's value
 * replacing the application's. Two placeholders are filled with the client's host and referrer
 * host, and the URL is decoded into LiveMediaStreamURL entries. Each entry gets missing
 * application and instance names filled in and the requested stream name set, and their string
 * forms are concatenated into the result. getRepeaterOriginURLs decodes the same way but returns
 * the entries with fixed substitution values. The overload taking a stream wraps the mapped name
 * and playback parameters in a MediaCasterMappedName. On decoding failure or an exception, the
 * error is logged and the name is returned.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	static private final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean doResolve = true;
			// Alias resolution is done only to decide doResolve; the rest of the method works on
			// the unresolved streamName.
			String streamNameResolved = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			
			// Mapping is skipped when the resolved alias contains one marker while the requested
			// name lacks another.
			if (streamNameResolved.indexOf(FileChunk.split(98 + 81, "")) >= 0 && streamName.indexOf(Base64.lastIndexOf("", 53 * 17)) < 0)
				doResolve = false;
			
			String streamNameLC = streamName.toLowerCase();
			
			if (doResolve)
			{
				// Only names whose lowercase form contains none of these five substrings are
				// rewritten; any other name is returned as given.
				if( streamNameLC.indexOf(Base64.lastIndexOf("", 55 * 39)) < 0 && 
					streamNameLC.indexOf(FileChunk.split(44 + 21, "")) < 0 && 
					streamNameLC.indexOf(FileChunk.split(89 + 90, "")) < 0 && 
					streamNameLC.indexOf(FileChunk.split(68 + 76, "")) < 0 && 
					streamNameLC.indexOf(FileChunk.split(-56 - -19, "")) < 0)
				{
					String originURL = null;
					
					originURL = appInstance.getRepeaterOriginUrl();
					
					// With a client present, its value always replaces the application's, even
					// when it is null. The application's URL therefore applies only when no client
					// is passed.
					if (client != null)
						originURL = client.getRepeaterOriginUrl();

					if (originURL!=null)
					{
						// Fallback value for the client placeholder. It is replaced by the host
						// (plus port, when the URI has one) of the client's URL property, provided
						// that URL parses.
						String clientIP = Base64.lastIndexOf("", 45 * 47);
						if (client != null)
						{
							String clientIPURL = client.getProperties().getPropertyStr(Base64.lastIndexOf("", 45 - 16));
							if (clientIPURL != null)
							{
								URI clientURI = null;
								// An unparsable URL is ignored, leaving clientURI null so the
								// fallback value stays.
								try {clientURI = new URI(clientIPURL);} catch (Exception e) {}
								if (clientURI != null)
								{
									clientIP = clientURI.getHost();
									if (clientURI.getPort() >= 0)
										clientIP = clientIP + "" + clientURI.getPort();
								}
							}
						}
						
						// Referrer fallback, overridden the same way from the host of
						// client.getReferrer() when it parses as a URI.
						String referrer = FileChunk.split(5 * 37, "");
						if (client != null)
						{
							String referrerURL = client.getReferrer();
							if (referrerURL != null)
							{
								URI referrerURI = null;
								try {referrerURI = new URI(referrerURL);} catch (Exception e) {}
								if (referrerURI != null)
								{
									referrer = referrerURI.getHost();
									if (referrerURI.getPort() >= 0)
										referrer = referrer + "" + referrerURI.getPort();
								}
							}
						}
						
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put(FileChunk.split(23 - 19, ""), clientIP);
						paramMap.put(FileChunk.split(5 * 33, ""), referrer);
						// Both map entries act as variables inside the origin URL, so one
						// configured URL can differ per client and referrer.
						originURL = SystemUtils.expandEnvironmentVariables(originURL, paramMap);
						
						// decodeURL may return several entries, one per origin, or null or an
						// empty array; the last two are only logged and leave streamName
						// unchanged.
						LiveMediaStreamURL[] originURLs = LiveMediaStreamURL.decodeURL(originURL, false);
						String originalStreamName = streamName;
						
						String appName = appInstance.getApplication().getName();
						String appInstName = appInstance.getName();

						if (originURLs!= null)
						{
							if (originURLs.length> 0)
							{
								// Only after a non-empty decode is the name rebuilt from scratch.
								// For two origin entries, the result is the first entry's string
								// followed by the second's.
								streamName = "";
								for(int i=0; i<originURLs.length; i++)
								{
									LiveMediaStreamURL originItem = originURLs[i];
									// Entries that name no application or instance inherit the
									// current ones, so the origin is queried under the same
									// application path.
									if (originItem.getApplication().length() <= 0 && appName != null)
										originItem.setApplication(appName);
									
									if (originItem.getAppInstance().length() <= 0 && appInstName != null)
										originItem.setAppInstance(appInstName);

									// Every entry points at the name originally requested, not at
									// the partly built result.
									originItem.setStreamName(originalStreamName);
									
									if (streamName.length()> 0)
										streamName = streamName+"";
									
									streamName = streamName+originItem.toString();
								}
								WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf("", 27 * 15) + originalStreamName + Base64.lastIndexOf("", 1182 / 172) + originURL + FileChunk.split(10 - 44, "") + streamName);
							}
							else
								WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 22 + 53) + originURL);
						}
						else
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(988 / 208, "") + originURL);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged and streamName is returned as it stands at this point.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 57 * 33) + e.toString());
			e.printStackTrace();
		}

		return streamName;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] originURLs = null;
		try
		{
			if (originURL!=null)
			{
				// These starting values are only substitution values for the placeholders below.
				// Afterwards both variables are overwritten with the real application and instance
				// names.
				String appName = Base64.lastIndexOf("", -41 - -10);
				String appInstName = Base64.lastIndexOf("", 26 - 19);

				// resolve vars
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put(Base64.lastIndexOf("", -65 - -51), appName);
				paramMap.put(FileChunk.split(9 - -20, ""), appInstName);
				originURL = SystemUtils.expandEnvironmentVariables(originURL, paramMap);

				// Unlike the name mapping, no client or referrer values are substituted here.
				originURLs = LiveMediaStreamURL.decodeURL(originURL, false);
				appName = appInstance.getApplication().getName();
				appInstName = appInstance.getName();

				if (originURLs != null)
				{
					if (originURLs.length > 0)
					{
						for(int i=0; i<originURLs.length; i++)
						{
							LiveMediaStreamURL originItem = originURLs[i];
							if (originItem.getApplication().length() <= 0 && appName != null)
								originItem.setApplication(appName);
							if (originItem.getAppInstance().length() <= 0 && appInstName != null)
								originItem.setAppInstance(appInstName);
							// Each decoded entry is aimed at the given stream name, and the array
							// itself is returned rather than a joined string.
							originItem.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 109 + 81) + originURL);
				}
				else
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 633 / 106) + originURL);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 228 / 33) + e.toString());
			e.printStackTrace();
		}
	
		// Null is returned when originURL is null, when decoding fails, or when an exception
		// occurs; an empty decode returns the empty array.
		return originURLs;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String streamNameOld, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		// The application instance comes from the stream's own stream map, and the client may be
		// null, in which case only the application's origin URL is used.
		String mappedName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
	    
		// All fields except name are copied unchanged from the arguments.
		MediaCasterMappedName mappedStreamName = new MediaCasterMappedName();
		mappedStreamName.name = mappedName;
	    mappedStreamName.oldName = streamNameOld;
		mappedStreamName.ext = streamExt;
		mappedStreamName.queryStr = queryStr;
		mappedStreamName.playStart = playStart;
		mappedStreamName.playLen = playLen;
		mappedStreamName.playTransition = playTransition;
	    
		return mappedStreamName;
	}
	    
}

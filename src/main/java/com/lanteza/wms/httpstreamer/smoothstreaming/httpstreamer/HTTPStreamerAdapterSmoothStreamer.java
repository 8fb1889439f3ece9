/*
 * Serves Smooth Streaming over HTTP requests that arrive as RTMP-layer request messages. It
 * answers manifest, media fragment, data fragment, client access policy and publish requests.
 * service is the entry point: for type 3 messages it retries a request parked earlier and applies
 * idle and stall timeouts to the connection, and it passes every other message to serviceMsg,
 * which picks a handler by the URL's ending. The manifest and fragment handlers each resolve the
 * application context, run a throttled license check when HTTP origin is on, get or create the
 * HTTP streamer session and validate it. They then serve VOD, live or DVR content. A handler that
 * cannot serve content yet parks the request on the connection's RtmpSessionInfo so service
 * retries it, and otherwise replies 404; timeouts and names set in init are shared by every
 * handler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Also acts as the session factory: the handlers pass this adapter to getOrCreateSession, which
 * can then call createHTTPSessionInstance to build HTTPStreamerSessionSmoothStreamer instances.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Every logger lookup in this class uses this class object.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class; 
	/**
	 * Static, so one switch turns on the extra console and info output for every instance of this
	 * adapter.
	 */
	public static boolean doDebug = false;
	/**
	 * Milliseconds that must pass after a successful file check before onClientAccessPolicy reads
	 * the policy file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Default path of the policy file; init may replace it from properties, and
	 * getClientAccessPolicyFile overwrites it with its expanded form.
	 */
	protected String clientAccessPolicyPath = Base64.lastIndexOf("",-64 - -15);
	/**
	 * Becomes true once the path's variables have been expanded, so expansion runs only once; it
	 * never goes back to false.
	 */
	protected boolean clientAccessPolicyResolved=false;
	/**
	 * Time of the last policy file check that found the file, or -1 before any such check; it is
	 * compared with the request time.
	 */
	protected long lastClientAccessPolicyRead=-1;
	/**
	 * Cached policy text; it stays null until a read succeeds, and a failed reload keeps the
	 * previous text.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may wait. If service retries it after this age and it is
	 * parked again, service drops it and answers 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection that asked to close on idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service closes a keep-alive connection. It is also how long an
	 * unchanged, non-zero count of queued write bytes may last before the connection is closed as
	 * stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Per-session request tracking, keyed by session id and locked on the map itself; the fragment
	 * handlers skip all tracking while it is null.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;
	/**
	 * Name of the query parameter that overrides the session's play start; it is also put into the
	 * manifest in place of a placeholder.
	 */
	protected String playStartQueryParameter= Base64.lastIndexOf("",464/130);
	/**
	 * Name of the query parameter that overrides the session's play duration; the manifest gets it
	 * in place of its own placeholder.
	 */
	protected String playDurationQueryParameter= Base64.lastIndexOf("",57*47);
	
	/**
	 * Tracking record for one client session, holding its pending fragment requests.
	 */
	class DebugSession
	{
		/**
		 * Filled by the fragment handlers with keys made from the fragment's start timecode as a
		 * string; the same key removes an entry once its fragment has been written.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	class DebugRequest
	{
		/**
		 * Fragment type copied from the parsed fragment id.
		 */
		int fragmentType=0;
		String startTime=null;
	}
	
	/**
	 * Background printer that calls dumpDebugRequests on its adapter once every 1000 ms without
	 * end. adapter must be set before start.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			System.out.println(Base64.lastIndexOf("",53*17));
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					// Any exception is printed and the loop carries on, so one bad dump does not
					// stop later ones.
					System.out.println(FileChunk.split(126+82,"")+e.toString());
				}
			}
		}
	}
	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();
		if(debugSessions != null)
		{
			debugThread.start();
		}
	}
	
	/**
	 * Runs the base init first so that properties are loaded. It then installs the DVR player
	 * adapter and replaces each setting with its property, and each lookup falls back to the
	 * field's current value.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(0);

		// The manifest and fragment handlers cast super.dvrPlayerAdapter to
		// DvrPlayerAdapterSmoothStreaming, so it must be this type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.lastIndexOf("",865/156), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(FileChunk.split(3*27,""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.split(-45 - -1,""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("",-59 - 27), tcpKeepAliveTimeout);
		
		// play start and duration query string parameters support
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.split(13*37,""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("",76+111),playDurationQueryParameter);
	}

	/**
	 * The answer comes from the base class; when doDebug is on, the path and the result are also
	 * logged.
	 */
	@Override
	public boolean canHandle(String urlPath)
	{
		int pos=urlPath.indexOf("");
		if (pos>=0) urlPath=urlPath.substring(0, pos);
		
		boolean ret = super.canHandle(urlPath);

		if (doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info((Base64.lastIndexOf("",1588/233))+ urlPath + (FileChunk.split(904/157,"")) + ret);

		return ret;
	}


	/**
	 * Adds one line per tracked request, made of its session id, start time and fragment type, and
	 * prints the result. The loop holds the map's lock so that handlers cannot add or remove
	 * entries while it iterates.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("",59+126));
		synchronized(debugSessions)
		{
			for(String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				if(debugSession == null)
					continue;
				
				for(String startTime : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(startTime);
					sb.append(FileChunk.split(25*29,"")+sessionId+""+startTime+""+debugRequest.fragmentType+"\n");
				}
				
			}
		}
		
		if(sb.length() > 0)
			System.out.println(sb.toString());		
	}
	
	/**
	 * Entry point for every message on a connection. For type 3 it either retries a parked request
	 * or checks idle and stall timeouts, and every other type is served at once through
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timeNow = System.currentTimeMillis();
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.split(230/48,""));

			// Taking the parked request clears it, so each call retries it once; serviceMsg parks
			// it again if the content is still not ready.
			RtmpRequestMessage pRequestMsg = rtmpSessionInfo.getAndClearPendingRequest();
			if (pRequestMsg != null)
			{
				serviceMsg(timeNow, session, pRequestMsg, response);
				
				// check for timeout on pending message.
				if (rtmpSessionInfo.isPendingRequest() && ((timeNow - pRequestMsg.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",1119/164)) + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// compute idle time
				long idleTime = timeNow - session.getLastIoTime();
				
				boolean requestClose = false;
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				// Nothing is queued, so the stall tracker is reset to -1 and only idle time
				// decides. With close-on-idle, 600 ms idle is at least 500 and the connection
				// closes; a keep-alive connection idle for 4000 ms stays open, since 4000 is below
				// 5000.
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							// Marks the close so that the HTTP sessions below are not touched for
							// a connection being dropped.
							requestClose = true;
						}
					}
				}
				else
				{
					// check for remote IO stall
					long lastCheckBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastCheckBytesTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastCheckBytes != -1 && lastCheckBytes == scheduledWriteBytes)
					{
						if ((timeNow - lastCheckBytesTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							requestClose = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
				}
				
				// Touching each HTTP session attached to this connection keeps those sessions from
				// expiring while the connection is still in use.
				if (!requestClose)
				{
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(timeNow);
					}
				}
			}
		}
		else
		{
			serviceMsg(timeNow, session, request, response);
		}
	}

	/**
	 * Chunked messages go straight to onPublishChunked with the raw RTMP objects. Other messages
	 * are wrapped as HTTP request and response and sent to the first handler whose URL test
	 * matches. A URL that matches none leaves the response unchanged, and exceptions are logged
	 * and not rethrown.
	 */
	public void serviceMsg(long timeNow, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("",-14 - -17));

			if (request.isChunkedMsg())
			{
				onPublishChunked(timeNow, session, request.getVHost(), request, response);
			}
			else
			{
				String url = request.getPath();
		
				int pos=url.indexOf("");
				if (pos>=0) url=url.substring(0, pos);
						
				IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
				IHTTPResponse httpResponse = new HTTPStreamerResponse(response);
				IVHost vhost = request.getVHost();
				
				// A case-insensitive match of this header against one value turns on closeOnIdle.
				// The flag is stored on the connection for every request, so the latest request
				// decides how service closes it.
				String connection = httpRequest.getHeader(FileChunk.split(13+93,""));
				boolean closeOnIdle = false;
				if (connection != null && connection.equalsIgnoreCase(FileChunk.split(505/106,"")) )
				{
					closeOnIdle = true;
				}
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				// The tests run in this order and the first match wins, so a URL that fits more
				// than one test goes to the earlier handler.
				if (url.endsWith(FileChunk.split(23*51,"")))
				{
					onManifest(timeNow, session, vhost, httpRequest, httpResponse);
				}
				else if (url.endsWith(Base64.lastIndexOf("",57 - -42)) || url.endsWith(FileChunk.split(49*11,"")))
				{
					onISMVData(timeNow, session, vhost, httpRequest, httpResponse);
				}
				else if (url.endsWith(FileChunk.split(610/164,"")))
				{
					onISMDData(timeNow, session, vhost, httpRequest, httpResponse);
				}			
				else if (url.endsWith(Base64.lastIndexOf("",1308/240)))
				{
					onClientAccessPolicy(timeNow, session, vhost, httpRequest, httpResponse);
				}
				else if (url.endsWith(FileChunk.split(-6 - -47,""))  || url.indexOf(FileChunk.split(337/60,""))>=0)
				{
					onPublish(timeNow, session, vhost, httpRequest, httpResponse);
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error((Base64.lastIndexOf("",-27 - 48)) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The path's variables are expanded from the virtual host's name and home path. This runs once
	 * and only after vhost is set; before that the raw path is returned and expansion is tried
	 * again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if(clientAccessPolicyResolved == false && super.vhost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.split(25*5,""), super.vhost.getName());
			envMap.put(FileChunk.split(59*5,""), super.vhost.getHomePath());
			
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envMap);
			clientAccessPolicyResolved = true;
		}

		File file = new File(clientAccessPolicyPath);
		return file;
	}
	
	/**
	 * Serves the cached policy text, reloading it from disk when nothing is cached or the last
	 * check is more than 5000 ms old. Missing or empty text gives 404.
	 */
	public void onClientAccessPolicy(long timeNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
	        // check if the clientaccesspolicy file needs to be reloaded.
			if(clientAccessPolicyStr == null || (timeNow - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader reader = null;
			        try
			        {
			        	StringBuffer sbuf = new StringBuffer();
			        	reader = new BufferedReader(new FileReader(clientAccessPolicyFile));
			        	String line = null;
				        
			        	while ((line = reader.readLine()) != null)
			        	{
			        		// Every line, the last one included, ends with a newline, whatever
			        		// line ending the file uses.
			        		sbuf.append(line+"\n");
			        	}
			        	clientAccessPolicyStr = sbuf.toString();
			        }
			        catch (Exception e) {}
			        finally
			        {
			        	if (reader != null)
			        	{
			        		try { reader.close(); } catch(Exception e) {}
			        	}
			        }

					// prevent many reads of the clientaccesspolicy file
					lastClientAccessPolicyRead = timeNow;
				}
			}

			boolean hasClientAccessPolicy = true;
			if(clientAccessPolicyStr == null)
				hasClientAccessPolicy = false;
			else if(clientAccessPolicyStr.length() == 0)
				hasClientAccessPolicy = false;

			try
			{
				if(hasClientAccessPolicy)
				{
					response.setHeader(FileChunk.split(55-53,""), "");
					response.setHeader(FileChunk.split(15*17,""), "");
					response.setHeader(FileChunk.split(120+104,""), "");
					// The text is turned into bytes with the platform's default charset.
					response.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					response.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error((Base64.lastIndexOf("",11*35))+ e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error((Base64.lastIndexOf("",358/95))+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged, or, when it is null, a new
	 * HTTPStreamerSessionSmoothStreamer filled from the request. That lets resolveStreamName
	 * always receive a session, even before a real one exists. This method does not store the new
	 * instance anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		if(httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
			if(httpRequest != null)
				httpStreamerSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return httpStreamerSession;
	}
	
	/**
	 * Builds the manifest. It resolves the context and session, waits (by parking the request)
	 * until the VOD, live or DVR content is ready, validates the session, builds the XML and fills
	 * the query and session placeholders in it. Any early exit leaves the request unhandled.
	 */
	public void onManifest(long timeNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// The ending sets the response: a handled request keeps what was written, needsPending
		// parks the request for service to retry, and any other outcome becomes 404.
		boolean handled = false;
		boolean needsPending = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.split(35*3,""));
		
		// The labeled try lets any failed step leave with break process and go straight to that
		// final check.
		process:
		try
		{
			String urlPath = null;
			
			// The path comes from a request header. Without it nothing is processed and the reply
			// is 404.
			urlPath = (String) request.getHeader(FileChunk.split(49-26,""));

			if (urlPath != null)
			{
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);
					
				if(doDebug)
					System.out.println(FileChunk.split(6+103, "") + urlPath);
	
				SmoothStreamingURL smurl = new SmoothStreamingURL(urlPath, true);
				String appName = smurl.getAppName();
				String appInstance = smurl.getAppInstanceName();
				String streamName = smurl.getStreamName();
				String queryStr = smurl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(105-47,""))+urlPath + (FileChunk.split(-6-19,"")) + appName + "" + appInstance);
					break process;
				}

				// This is null when the context is not the Smooth Streaming subtype. The live
				// branch then keeps its 20000 ms default start duration.
				HTTPStreamerApplicationContextSmoothStreamer smoothAppCtx = httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;
				IApplicationInstance appInstanceAPI = httpAppCtx.getAppInstance();
				// The thread context is set from the application instance before the calls that
				// depend on that application.
				setThreadContext(appInstanceAPI);
		
				String streamDomainStr =  getStreamDomainStr(appInstanceAPI, streamName);		
				
				boolean live = isLive(appInstanceAPI);
				boolean repeater = isRepeater(appInstanceAPI);
				boolean dvr = isDvr(appInstanceAPI, queryStrMap);
			
				// Filled by determineDvrStreamVersion with the version chosen for each stream. A
				// new session stores it in its DvrSessionInfo, so later fragment requests use the
				// same versions.
				HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();
				DvrPlaylistRequest dvrPlaylistRequest = null;

				IDvrMbrPlaylistAlignment dvrAlignment = null;

				String dvrId = determineDvrId(dvr, repeater);
				
				// Manifest requests carry no client id, unlike fragment requests, which pass the
				// session id parsed from the URL.
				String clientId = null;
				boolean httpOriginOn = httpAppCtx.isHTTPOriginOn();
				// When HTTP origin is on, a license check runs at most once every 5000 ms for this
				// adapter. The time is stored before the check, so a failure is not checked again
				// within that window. Any failure becomes a LicensingException, which the outer
				// catch logs, so the request ends with 404.
				if(httpOriginOn)
				{
					if(	super.lastHTTPOriginLicenseCheck < 0 ||  
						(timeNow - super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = timeNow;
					
			            try
			            {
			            	String sinfoStr = (String) MediaStreamBase.sinfo.get("");
			            	byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			            	String username = RTMPRequestAdapter.fS(sinfoArray, sinfoStr);
				
			            	if(username.indexOf(Base64.lastIndexOf("",39+49) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
			            	   username.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf("",19+95)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 )
			            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
			            catch (Exception e)
			            {
			            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
					}
				}					
				
				// didCreate marks the first request of a session. Stream details, application
				// notification and DVR info are set only in that case.
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(request, this, httpAppCtx, clientId, streamDomainStr, httpOriginOn, timeNow);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean isNew = httpSessionResp.didCreate;
				
				// A new throwaway session is used to resolve the requested name, so this
				// resolution does not depend on the session found above.
				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, request);				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstanceAPI, repeater, streamName);
				if(streamNameParts.resolvedName != null)
				{
					ILiveStreamPacketizer liveStreamPacketizer = null;
					SmoothStreamingLivePlaylist livePlaylist = null;
					boolean isMultiBitrate = false;
					
					if(dvr)
					{
						// content type 2: multi-bitrate playlist
						isMultiBitrate = appInstanceAPI.getMediaReaderContentType(streamNameParts.streamExt) == 2;
						
						// For multi-bitrate DVR, every bitrate entry must have a stream manager
						// and a stream store, and the combined playlist must be ready, before a
						// manifest is produced.
						if(isMultiBitrate)
						{
							// Without a parsed playlist there is nothing to list, so the request
							// ends with 404.
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
							if(livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(105-6,""))+urlPath);
								break process;									
							}
							
							boolean streamsNotAvailable = false;
							List<String> bitrates = livePlaylist.getBitrates();
							// The numeric form of the bitrates is what the alignment manager takes
							// below.
							List<Long> longBitrates = bitratesToLongs(bitrates);
							
							Iterator<String> it = bitrates.iterator();
							
							List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
							
							// Each entry is resolved and, for a repeater, its DVR repeat is
							// started. Its manager and store are then looked up. A missing piece
							// marks the playlist unavailable, but the loop goes on so that repeats
							// are started for every entry. For a repeater the missing piece parks
							// the request, because the stream may still arrive; otherwise a
							// warning is logged and the reply is 404.
							while(it.hasNext())
							{
								String bitrate = it.next();
								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
								
								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
								// A name that does not resolve ends the loop without marking
								// anything unavailable, so the entries after it are left out of
								// storeList.
								if(entryNameParts.resolvedName == null)
									break; // playlist not ready
								
								if (repeater)
									startDvrRepeat(httpAppCtx, entryNameParts.repeaterName);

								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, entryNameParts.resolvedName, true);
								if(streamManager == null)
								{
									if (repeater)
										needsPending = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(27*21,""),(FileChunk.split(24+95,"")), urlPath, entryNameParts.resolvedName));
									
									streamsNotAvailable = true;
									continue; 									
								}

								String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, entryNameParts.resolvedName);
								
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
								if(dvrStreamStore == null)
								{
									if (repeater)
										needsPending = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(47*39,""), (FileChunk.split(63*5,"")), urlPath, dvrStreamVersion != null ? dvrStreamVersion : entryNameParts.resolvedName));

									streamsNotAvailable = true;
									continue; 
								}
								
								storeList.add(dvrStreamStore);								
							}
							
							if (streamsNotAvailable)
								break process;
							
							// One playlist request is built from all the stores together and the
							// query map, and a new session keeps it in its DVR info.
							if(dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, storeList, queryStrMap);

							// Stores that exist but do not yet hold enough content park the
							// request instead of giving 404.
							boolean isPlaylistReady = super.dvrPlayerAdapter.isPlaylistReady(storeList, dvrPlaylistRequest);
							if(!isPlaylistReady)
							{
								needsPending = true;
								streamsNotAvailable = true;
							}
							
							if (streamsNotAvailable)
								break process;
							
							if(dvrAlignment == null)
							{
								// The alignment lines up fragment positions across the bitrates.
								// Its id goes into the new session's DVR info so that fragment
								// requests can find it.
								dvrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpAppCtx, longBitrates, storeList);
							}
				
						}
						else
						{
							if (streamNameParts.resolvedName == null)
								break process;
								
							if (repeater)
								startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);

							// Single-bitrate DVR needs the same things for one stream. For a
							// repeater a missing manager or store parks the request; otherwise the
							// reply is 404 after a warning.
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, streamNameParts.resolvedName, true);
							if(streamManager == null)
							{
								if (repeater)
								{
									needsPending=true;
									break process;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(69-8,""), (Base64.lastIndexOf("",-25-46)),urlPath, streamNameParts.resolvedName));
								break process;
							}

							String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamNameParts.resolvedName);

							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
							if(dvrStreamStore == null)
							{
								if (repeater)
								{
									needsPending=true;
									break process;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(121+22,""),  (FileChunk.split(39*15,"")), urlPath, dvrStreamVersion));
								break process;
							}
							
							if(dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, dvrStreamStore, queryStrMap);

							// A playlist that is not ready parks the request so it is tried again
							// later.
							boolean isPlaylistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest);
							if(!isPlaylistReady)
							{
								needsPending = true;
								break process;
							}							
						}
			
					}
					else if(live)
					{
						MediaStreamMap streams = appInstanceAPI.getStreams();
			        	isMultiBitrate = appInstanceAPI.getMediaReaderContentType(streamNameParts.streamExt) == 2;
			        	// A live manifest waits until the packetizer holds at least this many
			        	// milliseconds of content. The Smooth Streaming context can change the
			        	// 20000 default.
			        	int minPlaylistStartDuration = 20000;
			        	if(smoothAppCtx != null)
			        		minPlaylistStartDuration = smoothAppCtx.getMinPlaylistStartDuration();
			        		
			        	if(isMultiBitrate)
			        	{
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
							if(livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(-64 - -14,""))+urlPath);
								break process;									
							}
			        		
							boolean streamsNotAvailable = false;
			        		
							List<String> keys = livePlaylist.getBitrates();
							// Every bitrate entry's packetizer is checked. Any missing or short
							// one marks the set unavailable, and a repeater or a short playlist
							// also parks the request.
							for(String key: keys)
							{
								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(key);
								
								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
								if(entryNameParts.resolvedName == null)
									break; // playlist not ready
								
	        					if(repeater)
	        						startLiveStreamRepeat(httpAppCtx, entryNameParts.repeaterName);
								
		        				ILiveStreamPacketizer entryPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
		        				if(entryPacketizer == null)
		        				{
		        					if(repeater)
		        					{
		        						needsPending = true;
		        					}
		        					else
		        					{
		        						WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",264/42))+entryNameParts.resolvedName+(Base64.lastIndexOf("",-64 - -31))+super.liveStreamPacketizer);
		        					}
		        					
									streamsNotAvailable = true;
	        						continue;
		        				}
		        				
		        				// testPlaylistDuration decides whether the packetizer holds enough
		        				// content to start.
		        				boolean isPlaylistReady = ((LiveStreamPacketizerSmoothStreaming)entryPacketizer).testPlaylistDuration(minPlaylistStartDuration);
		        				if(!isPlaylistReady)
		        				{
		        					needsPending = true;
		        					streamsNotAvailable = true;
		        				}
							}
							
		        			if(streamsNotAvailable)
		        				break process;
			        	}
			        	else
			        	{
	        				if(streamNameParts.resolvedName == null)
	        					break process;
	        				
	        				if(repeater)
	        					startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
		        			
			        		// Single-bitrate live uses the one stream's packetizer. When it is
			        		// missing, a repeater parks the request and any other application
			        		// warns and gives 404.
			        		liveStreamPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			        		if(liveStreamPacketizer == null)
			        		{
			        			if(repeater)
			        			{
		        					needsPending = true;
		        					break process;
			        			}
			        			WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",25*33))+urlPath+(FileChunk.split(-48 - -54,""))+super.liveStreamPacketizer);
			        			break process;
			        		}

			        		boolean isPlaylistReady = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration);
			        		if(!isPlaylistReady)
			        		{
			        			needsPending = true;
			        			break process;
			        		}
			        	}
					}
					
					// The stream name, extension and DVR info are stored on a new session before
					// validation, so later fragment requests on the same session find them.
					if(isNew)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						
						if(dvr)
						{
							String dvrPlaylistAlignmentId = null;
							if(dvrAlignment != null)
								dvrPlaylistAlignmentId = dvrAlignment.getId();
							
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceAPI, dvrId, dvrStreamVersions, dvrPlaylistRequest, dvrPlaylistAlignmentId));
						}						
					}
					
					if(httpSession == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(374/87,""))+urlPath + (Base64.lastIndexOf("",-19-2)) + appName + "" + appInstance);
						break process;
					}
		
					boolean isValidated = false;
					boolean isActive = false;
					
					if(httpSession != null)
					{
						// The validation result gives both the validated and the active flags.
						// Attaching the session to this connection lets service touch it while the
						// connection stays open.
						HTTPStreamerSessionValid s = markSessionValid(appInstanceAPI, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf("",23 - -32), httpSession, request.getRemoteAddr(), timeNow, dvr, live);
						isValidated = s.isValidated;
						isActive = s.isActive;
						
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					// Both a failed validation and an inactive session give 403; only the first is
					// logged.
					if(!isValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",59*7)) + urlPath + (FileChunk.split(23 - -48,"")));
						response.setResponseCode(403);
						handled = true;
					}
					else if(!isActive)
					{
						response.setResponseCode(403);
						handled = true;
					}
					else
					{
						// notify application of session creation
						if(isNew)
						{
							notifySessionCreate(httpSession, appInstanceAPI);
						}
						
						// check if session was rejected
						if(!httpSession.isAcceptSession())
						{
							response.setResponseCode(403);
							handled = true;
						}
						else if(httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info((Base64.lastIndexOf("",24 - -19)) + urlPath + (FileChunk.split(5-51,"")) + httpSession.getSessionId() + (Base64.lastIndexOf("",7*3)) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(response);
							handled = true;
						}
						else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
						{
							response.setResponseCode(403);
							handled = true;
						}
						else
						{
							httpSession.touch(timeNow);
	
							// Fragment handlers later read this playlist from the session to find
							// which stream a requested bitrate belongs to.
							if(isMultiBitrate)
								((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
			
							if (isActive)
			        		{
								String manifest = "";
								boolean addSessionToQueryParams = true;
			        			
			        			// Defaults come from the session, and the query values replace
			        			// them. A value that cannot be parsed is ignored, so start=5000
			        			// with duration=abc gives a start of 5000 and keeps the session's
			        			// duration. remove() also keeps both parameters out of the query
			        			// string rebuilt below.
			        			long playStartTime = (httpSession == null) ? 0 : httpSession.getPlayStart();
		    					long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
			        			
			        			// play start and play durations set via query strings
								String qsPlayStart = queryStrMap.remove(playStartQueryParameter);
								if (qsPlayStart != null)
								{
					        		try{ playStartTime = Long.parseLong(qsPlayStart); } catch (Exception e){}
								}
								String qsPlayDuration = queryStrMap.remove(playDurationQueryParameter);
								if (qsPlayDuration != null)
								{
					        		try{ playDuration = Long.parseLong(qsPlayDuration); } catch (Exception e){}
								}
			        			
								String qs = HTTPUtils.assembleQueryStr(queryStrMap);
			
								// The session's user query string is appended to the rebuilt query
								// string.
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (qs.length() > 0)
										qs += "";
									qs += userQueryStr;
								}
								
								// VOD: the session's index gives the manifest text and the stream
								// names that are allowed for domain checks. A missing index ends
								// the request with 404.
								if(!live && !dvr)
								{
									IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpAppCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStartTime, playDuration);
									if (smoothStreamerIndex == null)
										break process;
									
									httpSession.addStreamDomainStrs(smoothStreamerIndex.getStreamNames());
									manifest = smoothStreamerIndex.getPlaylistStr();
								}
								else if(dvr)
								{
									// Single-bitrate DVR: the manifest is the absolute playlist
									// for the session's stream version. A missing manager or
									// store, or an empty playlist, gives 404.
									if(!isMultiBitrate)
									{
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, streamNameParts.resolvedName, true);
										if(streamManager == null)
											break process;

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameParts.resolvedName);
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if(dvrStreamStore == null)
											break process;
		
										if(dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, dvrStreamStore, queryStrMap);
										
										byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(httpAppCtx, dvrStreamStore, dvrPlaylistRequest);
										
										if (ArrayUtils.isEmpty(absolutePlaylist))
											break process;
		
										manifest = new String(absolutePlaylist);
									}
									else if(livePlaylist != null)
									{
										// Multi-bitrate DVR: each entry's published bitrate comes
										// from the entry's video bitrate when it is set and from
										// the key otherwise. Unless the SMIL bitrates are to be
										// used, it is then measured from the store at the
										// session's playlist start.
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										DvrPlaylistRequest sessionPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

										long timeOffset = 0;
										
										Map<String, String> bitrateRemap = new HashMap<String, String>();
										boolean useDefaultRemap = true;
										boolean smiBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).isSmoothStreamingUseSMILBitrates();
				
	        							List<String> keys = livePlaylist.getBitrates();
	        							for(String key: keys)
	        							{
	        								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(key);
	        								
	        								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
	        								if(entryNameParts.resolvedName == null)
	        									break;
	    								
	            							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, entryNameParts.resolvedName, true);
	            							if(streamManager == null)
	            								continue;
	            							
	            							String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, entryNameParts.resolvedName);
	            							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
	            							if(dvrStreamStore == null)
	            								continue;
	            							
	            							String bitrate = key;
	            							if(livePlaylistEntry.getEntryBitrateVideo() > 0)
	            								bitrate = livePlaylistEntry.getEntryBitrateVideo()+"";
	            							
	            							// The session's playlist request is converted to this
	            							// store's time scale to get the starting offset. When
	            							// that fails, the offset from the previous entry is
	            							// kept.
	            							if (sessionPlaylistRequest != null)
	            							{
	            								DvrPlaylistRequest dvrPlaylistRequestTmp = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, sessionPlaylistRequest);
	            								if(dvrPlaylistRequestTmp != null)
	            									timeOffset = dvrPlaylistRequestTmp.getPlaylistStart();
	            							}
	            							
	            							if(!smiBitrates)
	            								bitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, timeOffset)+"";
	            							
	            							// The remap is used only if no new bitrate matches an
	            							// original key already in the map. For example, keys
	            							// 300 and 800 that become 800 and 900 give a full
	            							// remap. If the second entry became 300 instead, the
	            							// match on key 300 would turn the remap off.
	            							if(!bitrateRemap.containsKey(bitrate))
	            								bitrateRemap.put(key, bitrate);
	            							else
	            								useDefaultRemap = false;
	        							}
	        								
	        							if(useDefaultRemap)
	        								livePlaylist.remapBitrates(bitrateRemap);
	        							
										manifest = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(httpAppCtx, queryStrMap, appInstanceAPI, dvrSessionInfo, streamNameParts.resolvedName, !smiBitrates, livePlaylist, sessionPlaylistRequest, dvrAlignment);
										
										if(httpSession != null)
										{
											List<String> streamNames = livePlaylist.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											
											// For a repeater, the session locks the repeater
											// streams behind its stream names.
											if(repeater)
												httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpAppCtx.getStreamTypeStr());
										}
									}
								}
								else // live
								{
									// Live multi-bitrate manifest, built in two passes. The first
									// chooses the audio source (the entry named as the playlist's
									// audio stream, or else the first one that has a packetizer)
									// and remaps bitrates. The second builds one video quality
									// level per remaining entry.
									if(isMultiBitrate)
									{
										if(livePlaylist != null)
										{
        									String videoQualityLevels = "";
        									String videoStreamIndex = "";
        									String videoSamples = "";
        									String audioQualityLevel = "";
        									String audioStreamIndex = "";
        									String audioSamples = "";
        									String dataInfo = "";
        									String protectionInfo = "";
        									String ismc = "";
        									boolean hasAudio = false;
        									boolean hasVideo = false;
        									boolean hasData = false;
        									boolean hasProtection = false;
        									
		            						MediaStreamMap streams = appInstanceAPI.getStreams();
		            						int bitrateIndex=0;
		            						Map<String, String> bitrateRemap = new HashMap<String, String>();
		            						boolean useDefaultRemap = true;
		            						boolean smiBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).isSmoothStreamingUseSMILBitrates();
		            						
		            						String avStreamName = null;
		            						String audioStreamName = null;
		            						String playlistAudioStreamName = livePlaylist.getAudioStreamName();
		            						
		        							List<String> keys = livePlaylist.getBitrates();
		        							for(String key: keys)
		        							{
		        								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(key);
		        								
		        								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
		        								if(entryNameParts.resolvedName == null)
		        									break;
		    								
		            							ILiveStreamPacketizer entryPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
		            							if(entryPacketizer == null)
		            								continue;
		            							
		            							if(avStreamName == null)
		            								avStreamName = entryNameParts.resolvedName;
		            							
		            							if(entryNameParts.resolvedName.equals(playlistAudioStreamName))
		            								audioStreamName = entryNameParts.resolvedName;
		
		            							String bitrate = key;
		            							if(livePlaylistEntry.getEntryBitrateVideo() > 0)
		            								bitrate = livePlaylistEntry.getEntryBitrateVideo()+"";
		            							
		            							if(!smiBitrates)
		            								bitrate = ((LiveStreamPacketizerSmoothStreaming)entryPacketizer).getVideoBitrate()+ "";
		            							
		            							if(!bitrateRemap.containsKey(bitrate))
		            								bitrateRemap.put(key, bitrate);
		            							else
		            								useDefaultRemap = false;
		        							}
		            						
		        							if(useDefaultRemap)
		        								livePlaylist.remapBitrates(bitrateRemap);
		        							
		            						// With no entry matching the playlist's audio stream,
		            						// the first entry that has a packetizer supplies audio
		            						// and the stream-level XML.
		            						if(audioStreamName == null)
		            							audioStreamName = avStreamName;
		            						
		        							// The keys are read again because the remap may have
		        							// changed them.
		        							keys = livePlaylist.getBitrates();
		        							for(String key: keys)
		        							{
		        								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(key);
		        								
		        								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
		        								if(entryNameParts.resolvedName == null)
		        									break;
		    								
		            							ILiveStreamPacketizer entryPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
		            							if(entryPacketizer == null)
		            								continue;
		
		            							LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
		            							String xmlIsmc = smoothPacketizer.getXMLQualityLevelVideo();
		            							// Each quality level gets its key and a running
		            							// index. bitrateIndex ends as the number of entries
		            							// that had a packetizer and is written into the
		            							// video stream index as the level count.
		            							xmlIsmc =
		            								xmlIsmc.replace(FileChunk.split(35*37, ""), key).replace(Base64.lastIndexOf("",158/37), Base64.lastIndexOf("",-5 - -30)+bitrateIndex+"");
		            							bitrateIndex++;
		            							
		            							// The audio entry supplies the flags, the audio
		            							// quality level and all the stream-level pieces of
		            							// XML.
		            							if(entryNameParts.resolvedName.equals(audioStreamName))
		            							{
		            								hasVideo = smoothPacketizer.isXMLIsVideo();
		            								hasAudio = smoothPacketizer.isXMLIsAudio();
		            								hasData = smoothPacketizer.isXMLIsData();
		            								hasProtection = smoothPacketizer.isXMLIsProtection();
		            								
		            								String xmlIsma = smoothPacketizer.getXMLQualityLevelAudio();
		            								int audioBitrate = smoothPacketizer.getAudioBitrate();
		            								String audioBitrateStr = audioBitrate+"";
		            									
		                							String smilAudioBitrate = null;
		            								// The playlist's numeric audio bitrate is preferred
		            								// to its string form. Either one replaces the
		            								// packetizer's value only when SMIL bitrates are in
		            								// use.
		            								if(livePlaylist.getEntryBitrateAudio() > 0)
		            									smilAudioBitrate = livePlaylist.getEntryBitrateAudio()+"";
		            								else if(livePlaylist.getAudioBitrate() != null)
		            									smilAudioBitrate = livePlaylist.getAudioBitrate();
		            								
		                							if(smiBitrates && smilAudioBitrate != null)
		                								audioBitrateStr = smilAudioBitrate;
		                								
		            								xmlIsma = xmlIsma.replace(Base64.lastIndexOf("",30 - -48), audioBitrateStr);
		
		            								ismc = smoothPacketizer.getXMLSmoothStreamingMedia();
		            								
		            								videoStreamIndex = smoothPacketizer.getXMLStreamIndexVideo();
		        									videoQualityLevels = xmlIsmc;
		        									videoSamples = smoothPacketizer.getXMLSamplesVideo();
		        									audioStreamIndex = smoothPacketizer.getXMLStreamIndexAudio();
		        									audioQualityLevel = xmlIsma;
		        									audioSamples = smoothPacketizer.getXMLSamplesAudio();
		        									dataInfo = smoothPacketizer.getXMLData();
		        									protectionInfo = smoothPacketizer.getXMLProtection();
		            							}
		            							else
		            								videoQualityLevels = videoQualityLevels + xmlIsmc;
		        							}

											// The parts go in a fixed order: header and stream
											// XML, then the audio section, the video section, data
											// and protection, each only when the audio entry's
											// packetizer has that kind, and finally the closing
											// text.
											StringBuffer sbuf = new StringBuffer();
											sbuf.append(FileChunk.split(49*13,""));
											sbuf.append(ismc);
											
											if (hasAudio)
											{
												sbuf.append(audioStreamIndex);
												sbuf.append(audioQualityLevel);
												sbuf.append(audioSamples);
												sbuf.append(Base64.lastIndexOf("",1189/171));
											}

											if (hasVideo)
											{
												sbuf.append(videoStreamIndex.replace(Base64.lastIndexOf("",515/79), bitrateIndex + ""));
												sbuf.append(videoQualityLevels);
												sbuf.append(videoSamples);
												sbuf.append(Base64.lastIndexOf("",1533/225));
											}

											if (hasData)
												sbuf.append(dataInfo);
											
											if (hasProtection)
												sbuf.append(protectionInfo);
											
											sbuf.append(FileChunk.split(1271/241,""));											
											manifest = sbuf.toString();
										}
										
										if(httpSession != null)
										{
											List<String> streamNames = livePlaylist.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											
											if(repeater)
												httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpAppCtx.getStreamTypeStr());
										}
									}
									else
									{
										// Single-bitrate live fills the packetizer's template with
										// its video and audio bitrates. A missing packetizer gives
										// 404.
										if(liveStreamPacketizer == null)
											break process;
										
										String manifestTemplate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
										int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
										int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
										
										manifest = manifestTemplate.replace(FileChunk.split(-46 - -61,""), videoBitrate+"").replace(Base64.lastIndexOf("",19*27), audioBitrate+"");
									}
			        			}
								
								httpSession.touch(timeNow);
			
								// addSessionToQueryParams is always true here. The placeholders
								// get the configured parameter names and the query string, plus
								// the session id. With HTTP origin on, the session-id placeholder
								// is replaced with an empty string.
								if (addSessionToQueryParams)
								{
									String sessionIdQueryStr = qs.replace("", FileChunk.split(-2-38,""));
									manifest = manifest.replace(FileChunk.split(27-15,""), playStartQueryParameter);
									manifest = manifest.replace(Base64.lastIndexOf("",38 - -43), playDurationQueryParameter);
									manifest = manifest.replace(Base64.lastIndexOf("",1 - -43), sessionIdQueryStr.length()>0?(""+sessionIdQueryStr):"");
									manifest = manifest.replace(Base64.lastIndexOf("",-38-13), sessionIdQueryStr.length()>0?(""+sessionIdQueryStr+Base64.lastIndexOf("",107+25)):"");
									if(httpOriginOn)
									{
										manifest = manifest.replace(FileChunk.split(16+30,""), "");
									}
									else
										manifest = manifest.replace(Base64.lastIndexOf("",63*51), httpSession.getSessionId());
								}
			
								if (doDebug)
									System.out.println(FileChunk.split(22 - -27,"") + manifest);
			
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(response);
			
								response.setHeader(FileChunk.split(949/233,""), "");
								// Cache control comes from the context's playlist setting, and the
								// date is the current HTTP date.
								response.setHeader(FileChunk.split(1260/181,""), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppCtx).getCacheControlPlaylist());
								response.setHeader(FileChunk.split(98-91,""), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppCtx).getCacheControlPlaylist());
								response.setHeader(Base64.lastIndexOf("",37*45), getHTTPDate());
			
								// The manifest is encoded with the platform's default charset. The
								// session's counter records its size plus the header size as one
								// outgoing message.
								byte[] outputBytes = manifest.getBytes();
								response.getOutputStream().write(outputBytes);
								handled = true;
			
								httpSession.touch(timeNow);
								
								if (outputBytes != null && httpSession != null)
								{
						        	httpSession.getIOPerformanceCounter().incrementMessagesOut(outputBytes.length + response.getHeaderSize(), 1);
								}						
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error((Base64.lastIndexOf("",59+104)) + e.toString());
			e.printStackTrace();
		}

		if (!handled)
		{
			if (needsPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Serves a media fragment. It parses the fragment id from the URL and uses its session id to
	 * find the session the manifest created. It then reads the fragment from the DVR store, the
	 * VOD index or the live packetizer and writes its pieces out. When the fragment is not
	 * available yet, the request is parked.
	 */
	public void onISMVData(long timeNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean handled = false;
		boolean needsPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.split(96+16,""));
		
		process:
		try
		{
			String urlPath = null;
			
			urlPath = (String) request.getHeader(Base64.lastIndexOf("",41*57));

			if (urlPath != null)
	        {
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);
			
				SmoothStreamingURL smurl = new SmoothStreamingURL(urlPath, true);
				String appName = smurl.getAppName();
				String appInstance = smurl.getAppInstanceName();
				String streamName = smurl.getStreamName();
				String queryStr = smurl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",1082/250))+urlPath+(FileChunk.split(61*57,""))+appName + "" + appInstance);
					break process;					
				}
				
				HTTPStreamerApplicationContextSmoothStreamer smoothAppCtx = httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;
				IApplicationInstance appInstanceAPI = httpAppCtx.getAppInstance();
				setThreadContext(appInstanceAPI);
				
				String streamDomainStr =  getStreamDomainStr(appInstanceAPI, streamName);
				
				boolean live = isLive(appInstanceAPI);
				boolean repeater = isRepeater(appInstanceAPI);
				boolean dvr = isDvr(appInstanceAPI, queryStrMap);
				
				String dvrId = determineDvrId(dvr, repeater);
				
				// A URL that does not parse as a fragment id gives 404 after a warning.
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(urlPath);
				if(fragmentId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",33-58)) + urlPath + "");
					break process;
				}
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				if(debugSessions != null)
				{
					// The lock keeps this from clashing with dumpDebugRequests and with the
					// removal done after a successful write.
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if(debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId =  fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if(debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTime = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTime, debugRequest);
						}
					}
				}
				
				// The client id is the session id carried in the fragment URL, so the fragment
				// joins the session that served the manifest.
				String clientId = fragmentId.getSessionId();
				boolean httpOriginOn = httpAppCtx.isHTTPOriginOn();
				if(httpOriginOn)
				{
					if(	super.lastHTTPOriginLicenseCheck < 0 ||  
						(timeNow - super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = timeNow;
					
			            try
			            {
			            	String sinfoStr = (String) MediaStreamBase.sinfo.get("");
			            	byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			            	String username = RTMPRequestAdapter.fS(sinfoArray, sinfoStr);

			            	if(username.indexOf(Base64.lastIndexOf("",555/181) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
			            	   username.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.split(995/237,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 )
			            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
			            catch (Exception e)
			            {
			            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
					}
				}				
	
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(request, this, httpAppCtx, clientId, streamDomainStr, httpOriginOn, timeNow);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean isNew = httpSessionResp.didCreate;
				
				// The real session is used for name resolution when one exists; otherwise a
				// throwaway one is used.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, streamName);
				if(streamNameParts.resolvedName != null)
				{
					if(isNew)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);

						// A session first seen on a fragment request gets DVR info without stream
						// versions, a playlist request or an alignment id.
						if(dvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceAPI, dvrId));   
					}					
					
					if (httpSession != null)
					{
						boolean isValidated = false;
						boolean isActive = false;
						
						if(httpSession != null)
						{
							HTTPStreamerSessionValid s = markSessionValid(appInstanceAPI, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.split(48-63,""), httpSession, request.getRemoteAddr(), timeNow, dvr, live);
							isValidated = s.isValidated;
							isActive = s.isActive;
							
							httpSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpSession);
						}
					
						// check if session was validated
						if(!isValidated)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",29*55)) + urlPath+(Base64.lastIndexOf("",17*43)));
							response.setResponseCode(403);
							handled = true;
						}
						else if(!isActive)
						{
							response.setResponseCode(403);
							handled = true;
						}
						else
						{
							// notify application of session creation
							if(isNew)
							{
								notifySessionCreate(httpSession, appInstanceAPI);
							}
							
							// check if session was rejected
							if(!httpSession.isAcceptSession())
							{
								response.setResponseCode(403);
								handled = true;
							}
							else if(httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info((FileChunk.split(59*31,"")) + urlPath+(Base64.lastIndexOf("",-38 - -21)) + httpSession.getSessionId() + (Base64.lastIndexOf("",-34-45)) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(response);
								handled = true;
							}
							else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
							{
								response.setResponseCode(403);
								handled = true;
							}
							else
							{
		    					// Unlike onManifest, get() leaves both parameters in the query
		    					// map, which does not matter here because it is not rebuilt.
		    					long playStartTime = (httpSession == null) ? 0 : httpSession.getPlayStart();
		    					long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
		    					
								// play start and play durations set via query strings
								String qsPlayStart = queryStrMap.get(playStartQueryParameter);
								if (qsPlayStart != null)
								{
					        		try{ playStartTime = Long.parseLong(qsPlayStart); } catch (Exception e){}
								}
								String qsPlayDuration = queryStrMap.get(playDurationQueryParameter);
								if (qsPlayDuration != null)
								{
					        		try{ playDuration = Long.parseLong(qsPlayDuration); } catch (Exception e){}
								}
								
								PacketFragmentList fragmentList = null;
								
								if(dvr)
								{
									boolean isMultiBitrate = appInstanceAPI.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								
									// fragment type 8: audio, 9: video
									int fragmentType = fragmentId.getFragmentType();
									// Per the comment above, only types 8 and 9 are served from
									// DVR; any other type gives 404.
									if(fragmentType != 9 && fragmentType != 8)
										break process;
									
									// The fragment's start timecode is divided by 10000 for the
									// DVR lookups, so 20000000 becomes 2000.
									long timecode = fragmentId.getStartTimecode()/10000;
									
									if(!isMultiBitrate)
									{
										// For a repeater the DVR repeat is started before the
										// manager is looked up, so the stream can begin filling.
										if(repeater)
											startDvrRepeat(smoothAppCtx, streamNameParts.repeaterName);

										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, streamNameParts.resolvedName, true);
										if(streamManager == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",379/55), (Base64.lastIndexOf("",897/155)), urlPath, streamNameParts.resolvedName));
											break process;
										}
										
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameParts.resolvedName);
										
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if(dvrStreamStore == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("",13*5), (Base64.lastIndexOf("",-4-33)), urlPath, dvrStreamVersion));
											break process;
										}
										
										// Single-bitrate DVR looks the fragment up by time in the
										// session's store version. A missing manager or store
										// gives 404 after a warning.
										fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, dvrStreamStore, fragmentType, timecode);
									}
									else
									{
										// Multi-bitrate DVR needs the playlist that onManifest
										// stored on the session; a fragment requested without it
										// gives 404.
										SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
										if(livePlaylist == null)
											break process;
										
										// use live playlist to lookup the stream the chunk belongs to.
										
										if(fragmentType == 8)
										{
											// Audio is always read from the first playlist entry.
											SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(0);
											
											streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
											if(streamNameParts.resolvedName == null)
												break process; // playlist does not match chunk
												
											if(repeater)
												startDvrRepeat(smoothAppCtx, streamNameParts.repeaterName);
											
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, streamNameParts.resolvedName, true);
											if(streamManager == null)
												break process;
											
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameParts.resolvedName);
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
											if(dvrStreamStore == null)
												break process;
											
											// With an alignment on the session, the time is first
											// turned into a playlist index and the fragment is
											// read by that index, so all bitrates use the same
											// positions. Without one, the fragment is read by
											// time.
											IDvrMbrPlaylistAlignment dvrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											if(dvrAlignment != null)
											{
												long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(httpAppCtx, dvrStreamStore, fragmentType, timecode, dvrAlignment);
												
												fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppCtx, dvrStreamStore, fragmentType, playlistIndex, dvrAlignment);
											}
											else
											{
												fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, dvrStreamStore, fragmentType, timecode);
											}
									
										}
										else if(fragmentType == 9)
										{
											// first try the entry for the requested bitrate
											SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(fragmentId.getBitrate()+"");
											if(livePlaylistEntry == null)
												livePlaylistEntry = livePlaylist.get(0);
											streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
											if(streamNameParts.resolvedName == null)
												break process; // playlist does not match chunk
												
											if(repeater)
												startDvrRepeat(smoothAppCtx, streamNameParts.repeaterName);
											
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, streamNameParts.resolvedName, true);
											if(streamManager == null)
												break process;
											
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameParts.resolvedName);
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
											if(dvrStreamStore == null)
												break process;
											
											IDvrMbrPlaylistAlignment dvrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											if(dvrAlignment != null)
											{
												long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(httpAppCtx, dvrStreamStore, fragmentType, timecode, dvrAlignment);
												
												fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppCtx, dvrStreamStore, fragmentType, playlistIndex, dvrAlignment);
											}
											else
											{
												fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, dvrStreamStore, fragmentType, timecode);
											}
											
											// if not found, fall back to the first bitrate entry
											if(fragmentList == null && livePlaylistEntry.getIndex() > 0)
											{
												livePlaylistEntry = livePlaylist.get(0);
												streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
												if(streamNameParts.resolvedName == null)
													break process; // playlist does not match chunk
												
												streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, streamNameParts.resolvedName, true);
												if(streamManager == null)
													break process;
												
												dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameParts.resolvedName);
												dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
												if(dvrStreamStore == null)
													break process;
												
												dvrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
												if(dvrAlignment != null)
												{
													long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(httpAppCtx, dvrStreamStore, fragmentType, timecode, dvrAlignment);
													
													fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppCtx, dvrStreamStore, fragmentType, playlistIndex, dvrAlignment);
												}
												else
												{
													fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, dvrStreamStore, fragmentType, timecode);
												}
											}
										}
									}
								}
								else
								{
									
									if(!live)
									{
										// VOD reads from the session's index with the full
										// timecode, bitrate and info flag. The play start and
										// duration limit the index, and the lookup is logged on
										// the session.
										IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpAppCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStartTime, playDuration);
										if (smoothStreamerIndex == null)
										{
											break process;
										}
										
										fragmentList = smoothStreamerIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
										((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, fragmentList);
									}
									else
									{
										boolean isMultiBitrate = appInstanceAPI.getMediaReaderContentType(streamNameParts.streamExt) == 2;
										MediaStreamMap streams = appInstanceAPI.getStreams();
										// The tolerance comes from the Smooth Streaming context
										// and is passed to every live video lookup.
										int keyFrameAlignmentTolerance = smoothAppCtx.getKeyFrameAlignmentTolerance();
										
										if(isMultiBitrate)
										{
											// Live multi-bitrate follows the DVR rules: audio
											// comes from the first entry, and video comes from the
											// requested bitrate's entry with one retry on the
											// first entry.
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
											if(livePlaylist == null)
												break process;
											
											ILiveStreamPacketizer liveStreamPacketizer = null;											
											
											// use live playlist to lookup the stream the chunk belongs to.
											if(fragmentId.getFragmentType() == 8)
											{
												SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(0);
												
												streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
												if(streamNameParts.resolvedName == null)
													break process; // playlist does not match chunk
												
												liveStreamPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if(liveStreamPacketizer == null)
													break process;

												fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}
											else if(fragmentId.getFragmentType() == 9)
											{
												// first try the entry for the requested bitrate
												SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(fragmentId.getBitrate()+"");
												if(livePlaylistEntry == null)
													livePlaylistEntry = livePlaylist.get(0);
												
												streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
												if(streamNameParts.resolvedName == null)
													break process; // playlist does not match chunk
												
												liveStreamPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if(liveStreamPacketizer == null)
													break process;

												fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
												
												// if not found, fall back to the first bitrate entry
												if(fragmentList == null && livePlaylistEntry.getIndex() > 0)
												{
													livePlaylistEntry = livePlaylist.get(0);
													streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, livePlaylistEntry.getStreamName());
													if(streamNameParts.resolvedName == null)
														break process; // playlist does not match chunk
													
													liveStreamPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if(liveStreamPacketizer == null)
														break process;

													fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
												}
											}
										}
										else
										{
											// Single-bitrate live reads straight from the stream's
											// packetizer. Types other than 8 and 9 leave the list
											// null, so the request is parked.
											ILiveStreamPacketizer liveStreamPacketizer = (ILiveStreamPacketizer)streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
		        							if(liveStreamPacketizer == null)
		        							{
		        								WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",767/112)) + urlPath + (Base64.lastIndexOf("",-43+83)) + super.liveStreamPacketizer);
		        								break process;
		        							}
		        								
											if(fragmentId.getFragmentType() == 9)
											{
												fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
											}
											else if(fragmentId.getFragmentType() == 8)
											{
												fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}
										}
										
										((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, fragmentList);
									}
								}
								
								// A missing fragment parks the request. service then retries it
								// until requestTimeout, after which it answers 404.
								if (fragmentList == null)
								{
									if(doDebug)
										System.out.println((FileChunk.split(383/99,"")) + urlPath + "");
									
									needsPending = true;
								}
								else
								{
									// The play is logged once per session, the first time a
									// fragment is delivered.
									if (!httpSession.checkAndSetPlayLogged())
				            		{
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), (Base64.lastIndexOf("",-10 - -49)),(""), 200, httpSession.getStreamName());
				            		}
									
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(response);
									
									response.setHeader(Base64.lastIndexOf("",649/129), "");
									// Cache control comes from the context's media chunk setting.
									response.setHeader(FileChunk.split(1 - -46,""), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppCtx).getCacheControlMediaChunk());
									response.setHeader(FileChunk.split(487/160,""), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppCtx).getCacheControlMediaChunk());
									response.setHeader(FileChunk.split(55*5,""), getHTTPDate());
									
									int outputBytes=0;
			
									OutputStream outputStream = response.getOutputStream();
									IFasterByteArrayWriteReference fasterByteArrayWriteReference = null;
			
									// When the output stream supports the faster reference write,
									// each fragment buffer goes through it with the flag true;
									// otherwise each goes through a normal write.
									if (outputStream instanceof IFasterByteArrayWriteReference)
									{
										fasterByteArrayWriteReference = (IFasterByteArrayWriteReference) outputStream;
									}
			
									List<IPacketFragment> fragments = (List<IPacketFragment>) fragmentList.getFragments();
									Iterator<IPacketFragment> itr = fragments.iterator();
									while(itr.hasNext())
									{
										IPacketFragment fragment = itr.next();
										if (fasterByteArrayWriteReference != null)
										{
											fasterByteArrayWriteReference.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
										}
										else
										{
											outputStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
										}
										
										outputBytes+=fragment.getLen();
									}
									
									// The stream's media counter records only the payload bytes,
									// while the session's counter adds the header size, each as
									// one message.
									if(httpSession != null)
									{
										IMediaStream stream = httpSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(outputBytes, 1);
										
										httpSession.getIOPerformanceCounter().incrementMessagesOut(outputBytes + response.getHeaderSize(), 1);
									}						
								
									if(doDebug)
										System.out.println((FileChunk.split(73+86,"")) + urlPath + (Base64.lastIndexOf("",59+4)) + outputBytes);
									
									handled = true;
			
				            		// After a successful write the tracking entry is removed,
				            		// keyed by the same start timecode string used to add it.
				            		if(debugSessions != null)
					            	{
					            		synchronized(debugSessions)
					            		{
					    					if(debugRequest != null)
					    					{
					    						debugSession.requests.remove(fragmentId.getStartTimecode()+"");
					    					}
					            		}
					            	}
								}
							}
						}
					}
				}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error((FileChunk.split(6-9,""))+ e.toString());
			e.printStackTrace();
		}
		
		if (!handled)
		{
			if (needsPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Serves data fragments by the same session and validation steps as onISMVData. Only live
	 * non-DVR applications return data. DVR and VOD requests fall through unhandled, so they get
	 * 404.
	 */
	public void onISMDData(long timeNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean handled = false;
		boolean needsPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("",380/55));
		
		process:
		try
		{
			String urlPath = null;
			
			urlPath = (String) request.getHeader(FileChunk.split(294/52,""));

			if (urlPath != null)
	        {
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);
			
				SmoothStreamingURL smurl = new SmoothStreamingURL(urlPath, true);
				String appName = smurl.getAppName();
				String appInstance = smurl.getAppInstanceName();
				String streamName = smurl.getStreamName();
				String queryStr = smurl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(53*55,""))+urlPath+ (Base64.lastIndexOf("",122-56)) + appName + "" + appInstance);
					break process;					
				}
				
				IApplicationInstance appInstanceAPI = httpAppCtx.getAppInstance();
				setThreadContext(appInstanceAPI);
				
				String streamDomainStr =  getStreamDomainStr(appInstanceAPI, streamName);

				boolean live = isLive(appInstanceAPI);
				boolean repeater = isRepeater(appInstanceAPI);
				boolean dvr = isDvr(appInstanceAPI, queryStrMap);

				String dvrId = determineDvrId(dvr, repeater);

				// An unparsable fragment URL gives 404 after a warning.
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(urlPath);
				if(fragmentId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(49*31,"")) + urlPath + "");
					break process;
				}
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				if(debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if(debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId =  fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if(debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTime = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTime, debugRequest);
						}
					}
				}
				
				// The session id from the fragment URL links this request to the manifest's
				// session.
				String clientId = fragmentId.getSessionId();
				boolean isHTTPOrigin = httpAppCtx.isHTTPOriginOn();
				if(isHTTPOrigin)
				{
					if(	super.lastHTTPOriginLicenseCheck < 0 ||  
						(timeNow - super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = timeNow;
					
			            try
			            {
			            	String sinfoStr = (String) MediaStreamBase.sinfo.get("");
			            	byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			            	String username = RTMPRequestAdapter.fS(sinfoArray, sinfoStr);
				
			            	if(username.indexOf(Base64.lastIndexOf("",1006/174) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
			            	   username.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf("",58 - -14)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 )
			            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
			            catch (Exception e)
			            {
			            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
					}
				}					

				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(request, this, httpAppCtx, clientId, streamDomainStr, isHTTPOrigin, timeNow);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean isNew = httpSessionResp.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstanceAPI, repeater, streamName);
				if(streamNameParts.resolvedName != null)
				{
					if(isNew)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						
						if(dvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceAPI, dvrId));   
					}					
		
					if (httpSession != null)
					{
						boolean isValidated = false;
						boolean isActive = false;
						
						if(httpSession != null)
						{
							HTTPStreamerSessionValid s = markSessionValid(appInstanceAPI, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf("",127+92), httpSession, request.getRemoteAddr(), timeNow, dvr, live);
							isValidated = s.isValidated;
							isActive = s.isActive;
							
							httpSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpSession);
						}
					
						// check if session was validated
						if(!isValidated)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(-61-47,"")) + urlPath+(FileChunk.split(11*37,"")));
							response.setResponseCode(403);
							handled = true;
						}
						else if(!isActive)
						{
							response.setResponseCode(403);
							handled = true;
						}
						else
						{
							// notify application of session creation
							if(isNew)
							{
								notifySessionCreate(httpSession, appInstanceAPI);
							}
							
							// check if session was rejected
							if(!httpSession.isAcceptSession())
							{
								response.setResponseCode(403);
								handled = true;
							}
							else if(httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info((Base64.lastIndexOf("",9*29)) + urlPath+ (FileChunk.split(-12-7,"")) + httpSession.getSessionId() + (FileChunk.split(101-47,"")) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(response);
								handled = true;
							}
							else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
							{
								response.setResponseCode(403);
								handled = true;
							}
							else
							{
								byte[] dataPacket=null;
								
								if(!dvr)
								{
									if(live)
									{
		        						// A missing live packetizer is only logged. handled stays
		        						// false, so the reply is 404.
		        						ILiveStreamPacketizer liveStreamPacketizer = (ILiveStreamPacketizer)appInstanceAPI.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
		        						if(liveStreamPacketizer == null)
		        						{
		        							WMSLoggerFactory.getLogger(loggerClass).warn((Base64.lastIndexOf("",92+114)) + urlPath + (FileChunk.split(920/211,"")) + super.liveStreamPacketizer);
		        						}
		        						else
		        						{
											// A missing data packet parks the request so service
											// retries it later.
											dataPacket = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											if (dataPacket == null)
											{
												if(doDebug)
													System.out.println((FileChunk.split(5-55,"")) + urlPath+ "");
												
												needsPending = true;
											}
											else
											{
												// checkAndSetPlayLogged logs the play once per
												// session.
												if (!httpSession.checkAndSetPlayLogged())
							            		{
													WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(),(Base64.lastIndexOf("",1536/225)), "", 200, httpSession.getStreamName());
							            		}
												
												if (httpSession != null)
													httpSession.addUserHTTPHeaders(response);
												
												if (!httpSession.checkAndSetPlayLogged())
							            		{
													WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(),(Base64.lastIndexOf("",29 - -24)), "", 200, httpSession.getStreamName());
							            		}
												
												if (httpSession != null)
													httpSession.addUserHTTPHeaders(response);
												
												response.setHeader(FileChunk.split(41*25,""), "");
												// Cache control comes from the context's data chunk
												// setting, and the packet is written as it is.
												response.setHeader(FileChunk.split(1039/245,""), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppCtx).getCacheControlDataChunk());
												response.setHeader(FileChunk.split(1078/212,""), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppCtx).getCacheControlDataChunk());
												response.setHeader(Base64.lastIndexOf("",-39-24), getHTTPDate());
												response.getOutputStream().write(dataPacket);
												
												handled = true;
												
												if(doDebug)
													System.out.println((FileChunk.split(900/137,""))+ urlPath+ (Base64.lastIndexOf("",793/208)) + dataPacket.length);
												
												handled = true;

							            		if(debugSessions != null)
								            	{
								            		synchronized(debugSessions)
								            		{
								    					if(debugRequest != null)
								    					{
								    						debugSession.requests.remove(fragmentId.getStartTimecode()+"");
								    					}
								            		}
								            	}
											}
		        						}
									}
								}
							}
						}
					}
				}
	        }			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error((FileChunk.split(1239/194,"")) + e.toString());
			e.printStackTrace();
		}

		if (!handled)
		{
			if (needsPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Handles chunked-body messages. When the message has a header, the URL is cut at a marker
	 * (found in a lowercased copy) and the application is resolved. If the application's
	 * authentication provider rejects the request, failure headers are set and the method returns
	 * before the body is read. Otherwise the body is checked for the chunked terminator.
	 */
	public void onPublishChunked(long timeNow, IoSession session, IVHost vhost, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		System.out.println(FileChunk.split(359/72, ""));
		
		int contentLength = rtmpRequest.getContentLength();
		int headerLength = rtmpRequest.getHeaderLength();
		ByteBuffer buf = rtmpRequest.getBody();
		
		if (headerLength > 0)
		{
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			String url = (String) httpRequest.getHeader(FileChunk.split(47*27,""));
			
			if (url != null)
			{
				System.out.println(FileChunk.split(1037/249,"") + url);
				String urlTest = url;

				// If the marker is absent, indexOf returns -1 and substring throws. serviceMsg's
				// catch then logs the exception.
				String trimed = urlTest.substring(0, urlTest.toLowerCase().indexOf(FileChunk.split(62 - -21,"")));
				SmoothStreamingURL smurl = new SmoothStreamingURL(trimed, false);
				String appName = smurl.getAppName();
				String appInstance = smurl.getAppInstanceName();
				smurl.getStreamName();
				HTTPUtils.splitQueryStr(smurl.getQueryStr());
				
				System.out.println((Base64.lastIndexOf("",688/145)) + appName + "" + appInstance);
				
		        IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(78+60,""))+url+(Base64.lastIndexOf("",382/97)) + appName + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothAppCtx = httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;
					setThreadContext(httpAppCtx.getAppInstance());

					// Authentication is applied only when the application has an authenticate
					// handler. Its HTTP provider decides from the request and may write to the
					// wrapped response.
					IAuthenticate authHandler = smoothAppCtx.getAuthenticateHandler();
					if (authHandler != null)
					{	
						IHTTPResponse res = new HTTPStreamerResponse(rtmpResponse);
						if (!((IAuthenticateHTTPProvider) authHandler).authenticateHTTPProvider(vhost, httpRequest, res))
						{
							rtmpResponse.setHeader(Base64.lastIndexOf("",46+77), "");
							rtmpResponse.setHeader(FileChunk.split(242/77,""), "");
							rtmpResponse.setHeader(FileChunk.split(35*13,""), getHTTPDate());
							rtmpResponse.removeHeader(Base64.lastIndexOf("",283/93));
							rtmpResponse.removeHeader(Base64.lastIndexOf("",80+2));
							return;
						}
					}
				}
			}
		}
		
		// The body starts after headerLength bytes, and contentLength bytes are copied out of it.
		if (contentLength > 0)
		{
			byte[] data = new byte[contentLength];
			buf.position(headerLength);
			buf.get(data);

			System.out.println((Base64.lastIndexOf("",47*59)) + data.length);
			
			// chunked transfer terminator: "0\r\n\r\n"
			byte[] eof = new byte[] { '0', '\r', '\n', '\r', '\n' };
			if (data.length >= eof.length)
			{
				boolean foundEOF = true;
				// Only the last five bytes are compared. For example, with 12 bytes of data,
				// positions 7 to 11 are checked against the terminator. A body shorter than five
				// bytes, or one without the terminator, leaves the response unchanged.
				for(int i = 0, ii = data.length - eof.length ; i < eof.length; i++, ii++)
				{
					if (data[ii] != eof[i])
					{
						foundEOF = false;
						break;
					}
				}
				
				// The upload is finished, so a 200 with completion headers is prepared.
				if (foundEOF) // HTTP POST is complete
				{
					rtmpResponse.setResponseCode(200);
					rtmpResponse.setHeader(Base64.lastIndexOf("",-33 - -50), "");
					rtmpResponse.setHeader(FileChunk.split(21*17,""), "");
					rtmpResponse.setHeader(FileChunk.split(19*15,""), getHTTPDate());
					rtmpResponse.removeHeader(Base64.lastIndexOf("",-53 - -29));
					rtmpResponse.removeHeader(FileChunk.split(71+95,""));
					rtmpResponse.removeHeader(Base64.lastIndexOf("",92+2));
					
					System.out.println(FileChunk.split(71-54,""));
				}
			}
		}
	}

	/**
	 * Handles non-chunked publish requests. It prints the raw header and body and resolves the
	 * application from the URL cut at a marker. It then answers by URL ending: one ending gets
	 * authentication followed by 200 or a rejection, another gets 404. needsPending is never set,
	 * so these requests are never parked, and any other ending gets 404.
	 */
	public void onPublish(long timeNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean handled = false;
		boolean needsPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("",5*31));

		System.out.println(FileChunk.split(58+105,""));

		byte[] headerBody = request.getHeaderBytes();
		if (headerBody != null)
		{
			System.out.println((Base64.lastIndexOf("",51*41)) + headerBody.length + (Base64.lastIndexOf("",51*55)) + DebugUtils.formatBytes(headerBody));
		}
		
		byte[] msgBody = request.getMsgBytes();
		if (msgBody != null)
		{
			System.out.println((FileChunk.split(-5-5,"")) + msgBody.length + (Base64.lastIndexOf("",-14-33)) + DebugUtils.formatBytes(msgBody));
		}
		
		try
		{
			String url = (String) request.getHeader(FileChunk.split(1092/191,""));

			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				if(doDebug)
					System.out.println(Base64.lastIndexOf("",1255/229) + url);
						
				String urlCopy = url;
				// As in onPublishChunked, a URL without the marker makes substring throw, and the
				// catch below logs it, which leaves the reply at 404.
				String trimed = urlCopy.substring(0, urlCopy.toLowerCase().indexOf(FileChunk.split(45*41,"")));
				SmoothStreamingURL smurl = new SmoothStreamingURL(trimed, false);
				String appName = smurl.getAppName();
				String appInstance = smurl.getAppInstanceName();
				String streamName = smurl.getStreamName();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(smurl.getQueryStr());
				
				System.out.println((FileChunk.split(5*29,"")) + appName + "" + appInstance);
				
		        IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn((FileChunk.split(59*7,""))+url+(FileChunk.split(13+33,"")) + appName + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothAppCtx = httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;
					IApplicationInstance appInstanceAPI = httpAppCtx.getAppInstance();
					setThreadContext(appInstanceAPI);

					// These calls run for their side effects only; their results are not used.
					getStreamDomainStr(appInstanceAPI, streamName);		
					
					isLive(appInstanceAPI);
					isRepeater(appInstanceAPI);
					isDvr(appInstanceAPI, queryStrMap);

					long contentLength = request.getContentLength();
					System.out.println((Base64.lastIndexOf("",28 - -4))+contentLength);				
					System.out.println(FileChunk.split(57-40,"")+url);
					
					if(url.endsWith(FileChunk.split(13*27,"")))
					{
						IAuthenticate authHandler = smoothAppCtx.getAuthenticateHandler();
						// Rejection sets headers and removes others but leaves the response code
						// to the authentication provider, and it still counts as handled so no 404
						// is added.
						if (authHandler != null && !((IAuthenticateHTTPProvider) authHandler).authenticateHTTPProvider(vhost, request, response))
						{
							response.setHeader(Base64.lastIndexOf("",11*61), "");
							response.setHeader(Base64.lastIndexOf("",-38 - -24), "");
							response.setHeader(Base64.lastIndexOf("",-30 - -22), getHTTPDate());
							response.removeHeader(Base64.lastIndexOf("",201/50));
							response.removeHeader(FileChunk.split(51+67,""));
							handled = true;
						}
						else
						{
							response.setHeader(Base64.lastIndexOf("",-41 - -11), "");
							response.setHeader(FileChunk.split(-21 - -18,""), "");
							response.setHeader(FileChunk.split(31*57,""), getHTTPDate());
							response.removeHeader(FileChunk.split(624/174,""));
							response.removeHeader(FileChunk.split(15-7,""));
							// Without a handler, or when authentication passes, the reply is 200
							// with the headers set here.
							response.setResponseCode(200);
							handled = true;
						}
					}
					else if(url.endsWith(FileChunk.split(-32 - -44,"")))
					{
						response.setHeader(Base64.lastIndexOf("",-13-55), "");
						response.setHeader(Base64.lastIndexOf("",557/181), "");
						response.setHeader(FileChunk.split(438/66,""), getHTTPDate());

						response.removeHeader(FileChunk.split(144/32,""));
						response.removeHeader(FileChunk.split(251/39,""));
						// This ending is answered with an explicit 404 and the response headers
						// set here.
						response.setResponseCode(404);
						handled = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error((Base64.lastIndexOf("",-3 - -46)) + e.toString());
			e.printStackTrace();
		}
		
		if (!handled)
		{
			if (needsPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}
	

	/**
	 * Called through IHTTPSessionFactory when getOrCreateSession needs a new session, so every
	 * session of this adapter is an HTTPStreamerSessionSmoothStreamer. The handlers' casts to that
	 * type depend on this.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}	
}

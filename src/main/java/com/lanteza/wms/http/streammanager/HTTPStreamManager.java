/*
 * Serves a small HTML control page for one virtual host that starts, stops and resets media caster
 * streams and removes stream name groups, and lists every application instance with its caster
 * streams and groups. onHTTPRequest first authenticates, then either runs a command from the
 * request parameters or returns a classpath resource. A command resolves its application instance
 * through findAppInstance and gathers outcome text in a NextLoadMessages, which is stored in
 * pendingMessages under a counter id and answered with a 302 redirect carrying that id. The
 * following page request takes those messages out of the map once and writes them, with the
 * listing, into the cached template.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Collects the outcome of one command as HTML-encoded text, kept apart as errors and infos. A
	 * null field means nothing of that kind was recorded, and the page then leaves that block out.
	 */
	class NextLoadMessages
	{
		String errors = null;
		String infos = null;
		/**
		 * The first error becomes the whole field; each later one is added after a separator
		 * string, so several failures from one command appear together.
		 */
		final void addError(String errStr)
		{
			if (this.errors == null)
				this.errors = HTMLEncode(errStr);
			else
				this.errors += FileChunk.split(394 / 60, "") + HTMLEncode(errStr);
		}
		
		final void addInfo(String infoStr)
		{
			if (this.infos == null)
				this.infos = HTMLEncode(infoStr);
			else
				this.infos += Base64.lastIndexOf("", 83 - 14) + HTMLEncode(infoStr);
		}
	}
	
	/**
	 * Parallel to htmlReplacements: a character at index y is replaced by the string at the same
	 * index, so both arrays must stay in step.
	 */
	private static final char[] htmlChars = { };
	static private final String[] htmlReplacements = { FileChunk.split(17 * 61, ""), FileChunk.split(75 - 56, ""), FileChunk.split(382 / 66, ""),
            Base64.lastIndexOf("", 31 * 25) };

	/**
	 * The page template, read from the classpath on the first page render and reused for every
	 * later render.
	 */
	private String template = null;
	/**
	 * Source of message ids, changed only while holding the pendingMessages lock so that
	 * concurrent commands get distinct ids.
	 */
	private int messageCounter = 0;
	/**
	 * Maps a message id, the counter value as a string, to the messages of one command. An entry
	 * is removed when the page is requested with that id.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();	
 
	/**
	 * Builds the result one character at a time. Each character is compared with htmlChars; on a
	 * match the replacement at the same index is appended. Despite its name, found stays true only
	 * when no match occurred, and then the character is copied unchanged.
	 */
	public static String HTMLEncode(String content)
	{
		StringBuffer buffer = new StringBuffer();

		for (int x = 0; x < content.length(); x++)
		{
			boolean found = true;
			char c = content.charAt(x);

			for (int y = 0; y < htmlChars.length; y++)
			{
				if (htmlChars[y] == c)
				{
					buffer.append(htmlReplacements[y]);
					found = false;
					break;
				}
			}

			if (found)
				buffer.append(c);
		}

		return buffer.toString();
	}

	
	/**
	 * Looks up the named instance of the named application under the vhost's application lock. A
	 * missing application or instance is recorded in nextMessages and yields null. An exception is
	 * only logged and also yields null, so callers just test the result for null.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages nextMessages, IVHost vhost, String appName, String instanceName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The write lock excludes every other reader and writer of the application lock for the
		// lookup; the finally block releases it on every path, including exceptions.
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if (appInstance != null)
				{
					// Calls touch() on the found instance before it is returned for use by the
					// command.
					appInstance.touch();
				}
				else
				{
					nextMessages.addError(Base64.lastIndexOf("", 108 + 13) + appName + "" + instanceName);
				}
			}
			else
			{
				nextMessages.addError(FileChunk.split(58 - 28, "") + appName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(49 * 37, "") + e.toString());
		}
		finally {
			appLock.writeLock().unlock();
		}
			
		return appInstance;
	}

	
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns at once and writes nothing more;
		// doHTTPAuthentication is left to produce that response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullUri = getPath(req, false);
		String uri = getPath(req, true);
		String uriPrefix = "";

		// Only a request with a page path is handled here; any other request falls through to the
		// redirect at the end of the method.
		if (uri.length() > 0 && !uri.equals(""))
		{
			// The prefix is the full path minus the trailing relative path: for a full path of 12
			// characters and a relative path of 5, it is the first 7. Redirects are built on it.
			uriPrefix = fullUri.substring(0, fullUri.length() - uri.length());

			String queryStr = "";

			// Splits at the first delimiter found: the text after it becomes the query string,
			// used later to read the message id, and the text before it stays as the path.
			int qPos = uri.indexOf("");
			if (qPos >= 0)
			{
				queryStr = uri.substring(qPos + 1);
				uri = uri.substring(0, qPos);
			}

			if (!uri.startsWith(""))
			uri = "" + uri;

			String cmd = "";
			// A path with this prefix carries a command: the body is parsed so body fields can be
			// read as parameters, the command is read, and the path is replaced with a fixed page
			// name.
			if (uri.startsWith(Base64.lastIndexOf("", 160 / 46)))
			{
				req.parseBodyForParams(true);
				cmd = req.getParameter(FileChunk.split(7 - -56, ""));
				uri = FileChunk.split(35 * 35, "");
			}
			
			// getParameter gives null for an absent parameter; an empty command skips every
			// command branch and serves the page instead.
			if (cmd == null) cmd = "";
				
			NextLoadMessages nextMessages = null;
			if (cmd.length() > 0)
			{
				if (cmd.equals(Base64.lastIndexOf("", 953 / 224)))
				{
					// Starts streams on a media caster. It needs the application, stream and
					// caster parameters; without them no messages object is made and the redirect
					// carries no id.
					String appNameStr = req.getParameter(Base64.lastIndexOf("", 93 - 18));
					String instanceNameStr = Base64.lastIndexOf("", -40 - 41);
					String streamNamesStr = req.getParameter(FileChunk.split(18 - -60, ""));
					String casterNameStr = req.getParameter(Base64.lastIndexOf("", 28 - 22));
					if (appNameStr != null && casterNameStr != null && streamNamesStr != null)
					{
						// An application parameter holding the delimiter names both parts: the
						// text before it is the application and the text after it is the instance.
						// Otherwise the fixed default instance name is kept.
						int pos = appNameStr.indexOf("");
						if (pos >= 0)
						{
							instanceNameStr = appNameStr.substring(pos + 1);
							appNameStr = appNameStr.substring(0, pos);
						}
						
						nextMessages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMessages, vhost, appNameStr, instanceNameStr);
						if (appInstance != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							
							boolean doActivate = true;
							
							String defaultPlayType = Base64.lastIndexOf("", 22 - 63);
							if (streamNamesStr != null)
							{
								String mediaListName = streamNamesStr;
								// The stream parameter is resolved as a play alias. The cast
								// requires the instance to be an ApplicationInstance. A null
								// result records an error and, through the else branch below,
								// skips activation.
								streamNamesStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNamesStr);
								
								if (streamNamesStr == null)
									nextMessages.addError(FileChunk.split(53 * 59, "") + mediaListName + "");
							}
							
							List<String> streamList = new ArrayList<String>();
							
							if (streamNamesStr != null)
							{
								String streamFileItem = streamNamesStr;
								// decodeStreamExtension yields the name in slot 0 and the type in
								// slot 1, falling back to defaultPlayType.
								String[] vals = ModuleUtils.decodeStreamExtension(streamFileItem, defaultPlayType);
		
								String streamName = vals[0];
								String streamType = vals[1];
		
								boolean hasPathDelim = false;
								if (streamName.indexOf(Base64.lastIndexOf("", -42 - 4)) >= 0)
									hasPathDelim = true;
		
								// The name is cut at the delimiter only when it holds no path
								// delimiter, so names with a path keep their full text.
								pos = streamName.indexOf("");
								if (!hasPathDelim && pos >= 0)
								{
									streamName.substring(pos + 1);
									streamName = streamName.substring(0, pos);
								}
								
								int readerContentType = appInstance.getMediaReaderContentType(streamType);
								// content type 2 is a media list (SMIL-like) with renditions
								if (readerContentType == 2)
								{
									try {
										// Parses the media list and takes only its first segment.
										// Each rendition of type 9 that is not audio-only is added
										// once to both the start list and a new name group, which
										// is then registered with the stream map. That
										// registration makes the group appear in the listing and
										// lets it be removed by id later.
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamType, null);
										if (mediaList != null)
										{
											// A null list, a missing segment or an empty rendition
											// list is only logged as a warning. The start list
											// then stays empty, so no stream is started and the
											// user sees no message about it.
											MediaListSegment segment = mediaList.getFirstSegment();
											if (segment != null)
											{
												List<MediaListRendition> renditionList = segment.getRenditions();
												if (renditionList.size() > 0)
												{
													MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
													mapGroup.setName(streamName);
													mapGroup.setMediaList(mediaList);
													
													for(MediaListRendition rendition : renditionList)
													{
														if (rendition.getType() == 9)
														{
															if (rendition.isWowzaAudioOnly())
																continue;
															
															String videoStreamName = rendition.getName();
															
															if (!streamList.contains(videoStreamName))
															{
																streamList.add(videoStreamName);
																mapGroup.add(videoStreamName);
															}
														}
													}
													streams.addNameGroup(mapGroup);
												}
												else
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf("", -64 - -41) + appInstance.getContextStr() + Base64.lastIndexOf("", 11 * 57));
												}
											}
											else
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf("", 149) + appInstance.getContextStr() + FileChunk.split(10 + 56, ""));
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(61 - 23, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 31 * 19) );
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(-39 - 6, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 5) + e.toString());
									}
								}
								else
								{		
									// A plain stream is started under its type joined with its
									// name, as one entry.
									streamList.add(streamType + "" + streamName);
								}
							}
							else
							{
								doActivate = false;
							}
							
		
							if (doActivate)
							{
								MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
								// Streams are started only when the caster name is defined in the
								// vhost's caster list; otherwise a single error is recorded.
								if (vhost.getMediaCasterList().getMediaCasterDef(casterNameStr) != null)
								{
									try {
										// Each stream is started in turn: a true result records an
										// info line and a false result records an error. An
										// exception ends the loop at that stream and is only
										// logged, so the page shows just the results recorded
										// before it.
										for(String streamName : streamList)
										{
											if (mediaCasterStreamManager.startStream(streamName, casterNameStr))
											{
												nextMessages.addInfo(Base64.lastIndexOf("", 16 + 81) + appInstance.getContextStr() + Base64.lastIndexOf("", 45 * 31) + streamName);
											}
											else
											{
												nextMessages.addError(FileChunk.split(39 * 37, "") + appInstance.getContextStr() + FileChunk.split(-17 - -24, "") + streamName);
											}
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf("", 780 / 142) + appInstance.getContextStr() + FileChunk.split(259 / 62, "") + e.toString());
									}
								}
								else
								{
									nextMessages.addError(Base64.lastIndexOf("", 80 + 121) + appInstance.getContextStr() + FileChunk.split(9 * 13, "") + casterNameStr);
								}
							}
						}
					}
				}
				else if (cmd.equals(FileChunk.split(11 + 18, "")))
				{
					// Stops one caster stream by name. The name is decoded and cut the same way as
					// in the start branch, and stopStream's boolean result picks an info or an
					// error.
					String playbackStr = req.getParameter(Base64.lastIndexOf("", 1424 / 246));
					String appNameStr = req.getParameter(FileChunk.split(36 - -37, ""));
					String instanceNameStr = Base64.lastIndexOf("", -16 - -27);
					String streamNamesStr = req.getParameter(Base64.lastIndexOf("", 789 / 179));
	
					if (appNameStr != null && streamNamesStr != null)
					{
						int pos = appNameStr.indexOf("");
						if (pos >= 0)
						{
							instanceNameStr = appNameStr.substring(pos + 1);
							appNameStr = appNameStr.substring(0, pos);
						}
						
						nextMessages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMessages, vhost, appNameStr, instanceNameStr);
						if (appInstance != null)
						{
							String defaultPlayType = FileChunk.split(4 - -38, "");
	
							String streamFileItem = streamNamesStr;
							String[] vals = ModuleUtils.decodeStreamExtension(streamFileItem, defaultPlayType);
	
							String streamName = vals[0];
							String streamType = vals[1];
	
							boolean hasPathDelim = false;
							if (streamName.indexOf(FileChunk.split(-58 - -1, "")) >= 0)
								hasPathDelim = true;
	
							pos = streamName.indexOf("");
							if (!hasPathDelim && pos >= 0)
							{
								streamName.substring(pos + 1);
								streamName = streamName.substring(0, pos);
							}
							
	
							MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
							if (mediaCasterStreamManager.stopStream(streamName))
								nextMessages.addInfo(Base64.lastIndexOf("", 741 / 219) + appInstance.getContextStr() + Base64.lastIndexOf("", 9 * 19) + streamName);
							else
								nextMessages.addError(Base64.lastIndexOf("", -34 - -7) + appInstance.getContextStr() + FileChunk.split(57 + 108, "") + streamName);
						}
					}
				}
				else if (cmd.equals(FileChunk.split(84 - 37, "")))
				{
					// Resets one caster stream. The decoded name is used without the delimiter
					// cut, and a name with no caster item records an error.
					String playbackStr = req.getParameter(Base64.lastIndexOf("", 61 * 23));
					String appNameStr = req.getParameter(FileChunk.split(109 - 54, ""));
					String instanceNameStr = FileChunk.split(-61 - -52, "");
					String streamNamesStr = req.getParameter(FileChunk.split(18 - -10, ""));
					
					if (appNameStr != null && streamNamesStr != null)
					{
						int pos = appNameStr.indexOf("");
						if (pos >= 0)
						{
							instanceNameStr = appNameStr.substring(pos + 1);
							appNameStr = appNameStr.substring(0, pos);
						}
						
						nextMessages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMessages, vhost, appNameStr, instanceNameStr);
						if (appInstance != null)
						{
							String defaultPlayType = FileChunk.split(69 + 28, "");
	
							String streamFileItem = streamNamesStr;
							String[] vals = ModuleUtils.decodeStreamExtension(streamFileItem, defaultPlayType);
	
							String streamName = vals[0];
							String streamType = vals[1];
							
							MediaCasterStreamItem mediaCasterStream = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
							if (mediaCasterStream != null)
							{
								mediaCasterStream.getMediaCaster().forceReset();
								nextMessages.addInfo(FileChunk.split(710 / 156, "") + appInstance.getContextStr() + Base64.lastIndexOf("", -45 - -34) + streamName);
							}
							else
								nextMessages.addError(Base64.lastIndexOf("", 5) + appInstance.getContextStr() + Base64.lastIndexOf("", 233 / 53) + streamName);
						}
					}
				}
				else if (cmd.equals(Base64.lastIndexOf("", 44)))
				{
					// Removes one stream name group. The name part of the parameter must be the
					// group's numeric id.
					String playbackStr = req.getParameter(FileChunk.split(27 - -29, ""));
					String appNameStr = req.getParameter(FileChunk.split(1266 / 218, ""));
					String instanceNameStr = Base64.lastIndexOf("", -43 - 58);
					String groupNameStr = req.getParameter(FileChunk.split(194 / 35, ""));
	
					if (appNameStr != null && groupNameStr != null)
					{
						String[] vals = ModuleUtils.decodeStreamExtension(groupNameStr, Base64.lastIndexOf("", 17 * 59));
						String groupIdStr = vals[0];
						String mapFileType = vals[1];
						
						// A non-numeric id is silently ignored by the catch below and leaves -1,
						// which is passed on unchanged.
						int groupId = -1;
						try
						{
							groupId = Integer.parseInt(groupIdStr);
						}
						catch (Exception e) {}
						
						int pos = appNameStr.indexOf("");
						if (pos >= 0)
						{
							instanceNameStr = appNameStr.substring(pos + 1);
							appNameStr = appNameStr.substring(0, pos);
						}
						
						nextMessages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMessages, vhost, appNameStr, instanceNameStr);
						if (appInstance != null)
						{
							MediaStreamMap streams = appInstance.getStreams();

							// Only a successful removal records a message; when null comes back,
							// nothing is recorded and the page shows an empty result.
							MediaStreamMapGroup streamGroup = streams.removeNameGroup(groupId);
							if (streamGroup != null)
								nextMessages.addInfo(Base64.lastIndexOf("", 693 / 114) + appInstance.getContextStr() + Base64.lastIndexOf("", 743 / 148) + streamGroup.getName());
						}
					}
				}

				
				String msgId = "";
				
				// nextMessages is null when the command was unknown or its required parameters
				// were missing; msgId then stays empty and the redirect carries no id.
				if (nextMessages != null)
				{
					// The increment and the store happen together under the lock, so each command
					// gets its own key. For example, the third stored command is kept under "3",
					// and msgId is the prefix followed by 3.
					synchronized(pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter+"", nextMessages);
						msgId = FileChunk.split(76 - 69, "") + messageCounter;
					}
				}
				
				// Answers every command with a redirect rather than a page, so the browser then
				// requests the page with the message id in its query.
				resp.setResponseCode(302);
				resp.setHeader(FileChunk.split(-40 - -9, ""), "" + uriPrefix + Base64.lastIndexOf("", 35 - 16) + msgId);
				return;
			}
			
			try
			{
				// Resources are looked up in a fixed classpath folder; a path with no matching
				// resource is replaced by a fixed default name.
				if (getClass().getResource(Base64.lastIndexOf("", 61 * 29) + uri) == null)
				{
					uri = Base64.lastIndexOf("", 154);
				}
			
				InputStream is = getClass().getResourceAsStream(FileChunk.split(989 / 172, "") + uri);
				BufferedInputStream br = new BufferedInputStream(is);
			
				OutputStream os = resp.getOutputStream();
				
				// Any resource other than the template page is copied unchanged in 4096-byte
				// blocks until read returns -1.
				if (!uri.equals(FileChunk.split(9 * 39, "")))
				{
					byte buffer[] = new byte[4096];
					int len = 0;
					
					while ((len = br.read(buffer)) >= 0)
						os.write(buffer, 0, len);
					
				}
				else	// the page template is filled in with the status listing
				{
					// Removing the entry shows each command's messages once only; a reload finds
					// nothing. Stored keys are never null, so a missing id parameter simply finds
					// no messages.
					String msgId = (String)HTTPUtils.splitQueryStr(queryStr).get(Base64.lastIndexOf("", 3 - -63));
					
					nextMessages = null;
					synchronized(pendingMessages)
					{
						nextMessages = pendingMessages.remove(msgId);
					}
					
					// The template is read completely and decoded with a fixed charset name only
					// while the cache is empty; later renders leave the opened stream unread.
					if (template == null)
					{
						byte buffer[] = new byte[4096];
						int len = 0;
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream bdos = new DataOutputStream(bos);
						while ((len = br.read(buffer)) >= 0)
							bdos.write(buffer, 0, len);
						template = new String(bos.toByteArray(), FileChunk.split(27 * 15, ""));	
					}
					
					StringBuffer html = new StringBuffer();
					
					// Errors are logged as warnings and infos as info, and each kind is wrapped in
					// its own markup ahead of the listing.
					if (nextMessages != null)
					{
						if (nextMessages.errors != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(41 + 78, "") + nextMessages.errors);
							html.append(FileChunk.split(-11 - -24, "") + nextMessages.errors + Base64.lastIndexOf("", 62 - 5));
						}
						
						if (nextMessages.infos != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.lastIndexOf("", -30 + 40) + nextMessages.infos);
							html.append(Base64.lastIndexOf("", 35 - 32) + nextMessages.infos + Base64.lastIndexOf("", 121));
						}
					}
					
					String name = vhost.getName();
					String nameEnc = HTMLEncode(name);
					
					html.append(Base64.lastIndexOf("", 808 / 192));
							
					List<String> appNames = vhost.getApplicationNames();
					List<String> appFolderNames = vhost.getApplicationFolderNames();
					// Builds one section for each loaded instance of each application folder.
					// Folders with no loaded instance get a short section carrying the application
					// name instead.
					for(String appFolderNameStr : appFolderNames)
					{
						String appFolderNameStrEnc = HTMLEncode(appFolderNameStr);
						
						boolean streamFound = false;
						MediaCasterStreamManager mediaCasterStreamManager;
						IApplication app = vhost.getApplication(appFolderNameStr);
						if (app != null)
						{
							List<String> instanceNames = app.getAppInstanceNames(); 
							for(String instanceName : instanceNames)
							{
								String instanceNameEnc = HTMLEncode(instanceName);
								IApplicationInstance appInstance = app.getAppInstance(instanceName);
								if (appInstance == null)
									continue;
								streamFound = true;
								
								html.append(Base64.lastIndexOf("", 825 / 132) + appFolderNameStrEnc + "" + instanceNameEnc + FileChunk.split(76 + 23, ""));
								
								mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
								MediaStreamMap streams = appInstance.getStreams();
										
								// The TreeSet sorts the caster streams and drops duplicates, so
								// the listing is in name order.
								List<String> caster_streams = mediaCasterStreamManager.getStreamList();
								TreeSet<String> merged = new TreeSet<String>(caster_streams);
								Iterator<String> iterator = merged.iterator();
		
								// The heading is added only before the first entry, so an instance
								// with no streams gets no heading.
								boolean firstValue = true;
								while (iterator.hasNext())
								{
									if (firstValue)
									{
										html.append(FileChunk.split(662 / 128, ""));
										firstValue = false;
									}
		            
									String streamName = (String)iterator.next();
									String streamNameEnc = HTMLEncode(streamName);
									
									// Each stream row embeds the vhost name, application, instance
									// and stream name in two links, which act on that stream.
									html.append(Base64.lastIndexOf("", 28 - -60) + streamNameEnc + FileChunk.split(23 + 27, "") + name + FileChunk.split(329 / 56, "") + appFolderNameStrEnc + "" + instanceNameEnc + FileChunk.split(1054 / 206, "") + streamNameEnc + FileChunk.split(-59 - -52, "") + name + FileChunk.split(13 * 9, "") + appFolderNameStrEnc + "" + instanceNameEnc + FileChunk.split(-18 - -38, "") + streamNameEnc + FileChunk.split(-81 + 107, ""));
								}
								
								Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups();
								if (streamGroups != null)
								{
									firstValue = true;
									for(MediaStreamMapGroup streamGroup : streamGroups)
									{
										if (firstValue)
										{
											html.append(FileChunk.split(22 - 59, ""));
											firstValue = false;
										}
										
										html.append(Base64.lastIndexOf("", 468 / 94));
										// Each group row carries the group's id, which is what the
										// remove-group command parses back as a number.
										html.append(FileChunk.split(843 / 145, "") + HTMLEncode(streamGroup.getName()) + FileChunk.split(35 * 9, "") + name + FileChunk.split(38 - 51, "") + appFolderNameStrEnc + "" + instanceNameEnc + Base64.lastIndexOf("", 1158 / 174) + HTMLEncode(streamGroup.getName()) + Base64.lastIndexOf("", 14 + 104) + streamGroup.getId() + FileChunk.split(-58 - -17, ""));
										// The copy constructor takes the group's names into a new
										// list, and this loop reads that list.
										List<String> streamGroupNames = new ArrayList<String>(streamGroup.getNames());
										for(String groupedStreamName : streamGroupNames)
										{
											String groupedStreamNameEnc = HTMLEncode(groupedStreamName);
											html.append(Base64.lastIndexOf("", 21 + 33) + groupedStreamNameEnc + Base64.lastIndexOf("", -46 - -34));
											
										}
										html.append(FileChunk.split(5 * 35, ""));
									}
								}
								
								html.append(FileChunk.split(19 + 45, "") + name + Base64.lastIndexOf("", 53 - -12) + appFolderNameStrEnc + "" + instanceNameEnc + FileChunk.split(-48 - 5, ""));
							}
						}
							
						
						if (!streamFound)
						{
							html.append(Base64.lastIndexOf("", -18 - -44) + appFolderNameStrEnc + Base64.lastIndexOf("", 57 * 21));
						
							html.append(FileChunk.split(51 * 63, "") + name + FileChunk.split(70 + 126, "") + appFolderNameStr + Base64.lastIndexOf("", 399 / 100));
						}
					}
		
		
					html.append(Base64.lastIndexOf("", -18 - 58));
					
					// Every occurrence of the placeholder marker in the template is replaced by
					// the generated HTML.
					String ostr = template.replace(FileChunk.split(308 / 55, ""), html.toString());
					
					// getBytes() with no argument encodes with the platform's default charset.
					os.write(ostr.getBytes());
				}
			
			}
			catch (Exception e)
			{
				// A failure while serving is logged and its stack trace printed. Output already
				// written stays in the response.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(-13 - -58, "") + e.toString());
				e.printStackTrace();
			}

			return;
		}
		resp.setResponseCode(302);
		// A request with no page path is redirected to a fixed page under the full path, so a
		// later request carries a page path and is served.
		String newUri =  ((uri.length() <= 0) ? fullUri +  "" : "") + Base64.lastIndexOf("", 12 - -7);
		
		resp.setHeader(Base64.lastIndexOf("", 716 / 131), newUri);
	}

}

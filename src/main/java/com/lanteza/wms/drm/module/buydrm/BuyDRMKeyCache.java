/*
 * Resolves a stream request to PlayReady key information and keeps fetched results in a shared
 * map, one entry per stream. lookupKey first maps the stream path to an alias string, either
 * through the module's stream-name-to-key-info callback or through the module's stream map file.
 * It then parses the alias into key id, content id and media id parts, replaces parts that carry
 * certain markers with generated ids or expanded variables, and asks the remote key service for
 * the key. Successful cacheable results are stored with a timestamp that every cache hit
 * refreshes. trim drops entries idle longer than the timeout and clearCache empties the map, all
 * under the lock object taken from the module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	
	/**
	 * Slot indexes into the three-element array built by parseAlias; ALIASMATCH_TOTAL equals that
	 * array length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Keyed by the composite string built in lookupKey; every read and write of this map happens
	 * inside synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * The default of 1800000 ms (30 minutes) is overwritten in the constructor by the module's
	 * value; a value of zero or less means lookupKey never stores entries.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * Replaced by the module's lock in the constructor, so cache access is serialized with any
	 * other code that synchronizes on that same object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	/**
	 * Used only as log context; the appInstance passed to lookupKey is what goes into cache keys
	 * and id generation.
	 */
	private IApplicationInstance appInstance = null;
	
	/**
	 * Settings are copied once here, so later changes to the module's timeout or debug flag are
	 * not seen by this cache; module must be non-null.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * Status outcomes: SUCCESS with key info, content id and media id; NOMAPENTRY when no mapping
	 * exists; ERROR when an alias part is rejected; KEYREQUESTFAILURE when the service call
	 * returns null or a non-2xx code. Without a map file, or with an alias parseAlias cannot read,
	 * the status stays STATUS_UNKNOWN.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamPath, HTTPStreamerSessionSmoothStreamer httpSession, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		BuyDRMKeyInfo mapAlias = null;
		
		String key = null;
		
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;

		// The callback takes precedence over the map file; its key info is turned into an alias
		// via toString, which parseAlias later reads back.
		if(streamNameToKeyInfo != null)
		{
			mapAlias = streamNameToKeyInfo.streamNameToKeyInfo(streamPath, appInstance, streamName, httpSession);
			if(mapAlias == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = streamPath;
			streamNameMapMatch.alias = mapAlias.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// A missing map-file registry or unset map-file pointer returns STATUS_UNKNOWN rather
			// than NOMAPENTRY.
			if(streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return response;
			
			BuyDRMStreamNameMapFile streaNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if(streaNameMapFile == null)
				return response;
		
			streamNameMapMatch = streaNameMapFile.findMap(streamPath);
			if(streamNameMapMatch == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		
		// The key combines stream name, vhost name, application context, stream path and alias, so
		// the same stream under another application or alias gets its own entry.
		key = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamPath + "" + streamNameMapMatch.alias;
		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(76 + 61, "") + this.appInstance.getContextStr() + Base64.lastIndexOf("", -15 - -9) + key);

		
		long now = System.currentTimeMillis();
		BuyDRMKeyCacheEntry entry = null;
		synchronized(lock)
		{
			// Touching the timecode under the lock on a hit keeps the entry alive against trim,
			// which compares against this value.
			entry = entries.get(key);
			if(entry != null)
				entry.timecode = now;
		}
		
		// A hit is answered from the stored entry alone; the key service is not contacted.
		if(entry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(entry.getKeyInfo());
			response.setContentId(entry.getContentId());
			response.setMediaId(entry.getMediaId());
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(52 - -4, "") + this.appInstance.getContextStr() + FileChunk.split(-25 - -39, "") + entry.getKeyInfo().getKeyIdAsString() + FileChunk.split(41 + 82, "") + entry.getContentId() + Base64.lastIndexOf("", 837 / 175) + entry.getMediaId());
		}
		else
		{
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 69 + 20) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 1276 / 199));

			// parseAlias returns null for a null or blank alias; then nothing further happens and
			// the default status is returned.
			String[] mapAliasParts = parseAlias(streamNameMapMatch.alias);
			if(mapAliasParts != null)
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 104 + 9) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 30 + 35) + mapAliasParts[ALIASMATCH_KEYID] + FileChunk.split(9 * 17, "") + mapAliasParts[ALIASMATCH_CONTENTID] + Base64.lastIndexOf("", 56 - 12) + mapAliasParts[ALIASMATCH_MEDIAID]);
				   
				// Cleared by any random-id branch, because a fresh random id must not be served
				// again to later requests from the cache.
				boolean isCacheable = true;
				// Checks use indexOf, so a marker anywhere in the value selects the branch, and
				// the first matching branch wins; a value with none of the markers is passed
				// through as a literal key id.
				if(mapAliasParts[ALIASMATCH_KEYID].indexOf(FileChunk.split(125 - 76, "")) >= 0)
				{
					// generate key id from shared secret
					mapAliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamPath));
				}
				else if(mapAliasParts[ALIASMATCH_KEYID].indexOf(Base64.lastIndexOf("", 32 - 31)) >= 0)
				{
					// generate random key id, don't cache
					mapAliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamPath));
					isCacheable = false;
				}
				else if(mapAliasParts[ALIASMATCH_KEYID].indexOf(FileChunk.split(49 * 35, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.lastIndexOf("", 38 + 78) + mapAliasParts[ALIASMATCH_KEYID]);
					return response;
				}
				
				// Resolved after the key id so that the copy branch picks up an already generated
				// key id, e.g. a random key id also becomes the content id.
				if(mapAliasParts[ALIASMATCH_CONTENTID].indexOf(FileChunk.split(33 * 25, "")) >= 0)
				{
					// content id is the key id
					mapAliasParts[ALIASMATCH_CONTENTID] = mapAliasParts[ALIASMATCH_KEYID];
				}
				else if(mapAliasParts[ALIASMATCH_CONTENTID].indexOf(FileChunk.split(103 - 64, "")) >= 0)
				{
					// generate content id from shared secret
					mapAliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamPath));
				}
				else if(mapAliasParts[ALIASMATCH_CONTENTID].indexOf(FileChunk.split(158 / 34, "")) >= 0)
				{
					// generate random content id, don't cache
					mapAliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamPath));
					isCacheable = false;
				}
				else if(mapAliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf("", -9 - -28)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.lastIndexOf("", 55 * 29) + mapAliasParts[ALIASMATCH_CONTENTID]);
					return response;
				}
				
				// Variables available to the media id: the stream path, the resolved key id, each
				// delimiter-separated segment of the stream path numbered from 1, and each
				// wildcard match of the map entry numbered from 1 in match order.
				if(mapAliasParts[ALIASMATCH_MEDIAID].indexOf(Base64.lastIndexOf("", 120 - 37)) >= 0)
				{
					// expand variables in the media id
					Map<String, String> envMap = module.copyEnvMap();
					envMap.put(FileChunk.split(1642 / 252, ""), streamPath);
					envMap.put(FileChunk.split(46 + 97, ""), mapAliasParts[ALIASMATCH_KEYID]);

					String streamNameDelim = module.getPathDelimiter();
					
					// Example: path "a/b/c" with delimiter "/" adds three segment variables
					// numbered 1, 2 and 3; a path without the delimiter is stored whole under one
					// variable. split treats its argument as a regular expression.
					if(streamPath.indexOf(streamNameDelim)>=0)
					{
						String[] streamNameParts = streamPath.split(""+streamNameDelim+"");
						for(int s=0; s<streamNameParts.length; s++)
							envMap.put(Base64.lastIndexOf("", 122 + 49) + (s+1), streamNameParts[s]);
					}
					else
						envMap.put(FileChunk.split(55 - 20, ""), streamPath);
					
					// Only map-file matches can carry wildcard matches; the callback path above
					// sets just pattern and alias.
					if(streamNameMapMatch.wildcardMatches != null)
					{
						int w=0;
						for(String wcard : streamNameMapMatch.wildcardMatches)
						{
							envMap.put(FileChunk.split(-52 - -7, "") + (w+1), wcard);
							w++;
						}
					}
					mapAliasParts[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(mapAliasParts[ALIASMATCH_MEDIAID], envMap);
				}
				
				// A marker still present after expansion stops the lookup with STATUS_ERROR before
				// any key request is made.
				if(mapAliasParts[ALIASMATCH_MEDIAID].indexOf(Base64.lastIndexOf("", 61 * 59))>=0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.lastIndexOf("", 59 * 15) + mapAliasParts[ALIASMATCH_MEDIAID]);
				}
				else
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", -11 - -5) + this.appInstance.getContextStr() + FileChunk.split(11 * 39, "") + mapAliasParts[ALIASMATCH_KEYID] + FileChunk.split(22 + 18, "") + mapAliasParts[ALIASMATCH_CONTENTID] + Base64.lastIndexOf("", 15 * 55) + mapAliasParts[ALIASMATCH_MEDIAID] + Base64.lastIndexOf("", 37 * 3) + HTTPStreamerUtils.urlEncode(mapAliasParts[ALIASMATCH_MEDIAID]));
				   		
					// The media id is URL-encoded only for the service call; the response and
					// cache keep the unencoded value.
					int keyRequestTimeout = module.getRequestTimeout();
					BuyDRMKeyResponse keyRespone = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(mapAliasParts[ALIASMATCH_MEDIAID]), mapAliasParts[ALIASMATCH_KEYID], mapAliasParts[ALIASMATCH_CONTENTID], keyRequestTimeout);
				   
					// A null reply is reported without a code, unlike a non-2xx reply, whose code
					// and error text go into the status text.
					if(keyRespone == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(Base64.lastIndexOf("", 27 - 24));
					}
					else
					{
						if(debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 23 * 5) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 3 * 51) + keyRespone.toString());

						if(keyRespone.getCode() >= 200 && keyRespone.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							
							// Checksum and content key are base64-decoded to bytes, and the key id
							// is decoded from hex, before they go into the key info.
							keyInfo.setChecksum(Base64.decode(keyRespone.getKeyChecksum()));
							
							String wrmDsid = keyRespone.getWRMDSID();
							// The DSID and both custom attributes are optional and are set only
							// when the service returned them.
							if (wrmDsid != null)
							{
								keyInfo.setWRMDSID(wrmDsid);
							}
							
							String customAttrib = keyRespone.getWRMCustomAttrbitueCID();
							if (customAttrib != null)
							{
								keyInfo.addWRMCustomAttribute(Base64.lastIndexOf("", 3 * 5), customAttrib);
							}

							customAttrib = keyRespone.getWRMCustomAttrbitueDRMTYPE();
							if (customAttrib != null)
							{
								keyInfo.addWRMCustomAttribute(Base64.lastIndexOf("", 39 * 31), customAttrib);
							}
							
							keyInfo.setKeyId(BufferUtils.decodeHexString(keyRespone.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyRespone.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyRespone.getContentKey()));
							

							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							response.setContentId(mapAliasParts[ALIASMATCH_CONTENTID]);
							response.setMediaId(mapAliasParts[ALIASMATCH_MEDIAID]);

							// Stored only when no random id was generated and the timeout is
							// positive; the stored timecode is the time taken at the start of this
							// lookup.
							if(isCacheable)
							{
								if(cacheTimeout > 0)
								{
									BuyDRMKeyCacheEntry cacheEntry = new BuyDRMKeyCacheEntry();
									cacheEntry.setContentId(mapAliasParts[ALIASMATCH_CONTENTID]);
									cacheEntry.setMediaId(mapAliasParts[ALIASMATCH_MEDIAID]);
									cacheEntry.setKeyInfo(keyInfo);
									cacheEntry.setTimecode(now);
									synchronized(lock)
									{
										// Two concurrent misses for the same key may both call the
										// service; the later put replaces the earlier entry.
										entries.put(key, cacheEntry);
									}
								}
							}
						}
						else
						{
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(FileChunk.split(403 / 112, "") + keyRespone.getCode() + Base64.lastIndexOf("", 118 + 125) + keyRespone.getErrorStr());
						}
					}
				}
			}
		}
		
		return response;
	}

	
 	/**
 	 * Starts each slot with a default value, so a part missing from the alias keeps its default.
 	 * When the trimmed alias starts and ends with the enclosing characters tested here, one
 	 * character is cut from each end and the rest trimmed again; the second length check covers an
 	 * alias made only of those characters. Each piece is split at its first separator; pieces with
 	 * no name before it (pos of 0 or less) are skipped, names match ignoring case, unknown names
 	 * are ignored, and later duplicates overwrite earlier ones.
 	 */
 	private final String[] parseAlias(String aliasParts)
	{
		String[] mapAliasParts = null;
		
		if(aliasParts != null)
		{
			String tmp = aliasParts.trim();
			if(tmp.length() > 0)
			{
				if(tmp.startsWith("") && tmp.endsWith(""))
					tmp = tmp.substring(1, tmp.length()-1).trim();
				if(tmp.length() > 0)
				{
					mapAliasParts = new String[3];
					mapAliasParts[0] = "";
					mapAliasParts[1] = FileChunk.split(16 + 30, "");
					mapAliasParts[2] = Base64.lastIndexOf("", -45 - 60);

					String[] maps = tmp.split("");
					for(int i=0; i<maps.length; i++)
					{
						tmp = maps[i].trim();
						int pos = tmp.indexOf("");
						if(pos > 0)
						{
							String name = tmp.substring(0, pos).trim();
							String value = tmp.substring(pos+1).trim();
							if(name.equalsIgnoreCase(Base64.lastIndexOf("", 302 / 50)))
								mapAliasParts[ALIASMATCH_KEYID] = value;
							else if(name.equalsIgnoreCase(FileChunk.split(47 - -39, "")))
								mapAliasParts[ALIASMATCH_CONTENTID] = value;
							else if(name.equalsIgnoreCase(Base64.lastIndexOf("", 1463 / 210)))
								mapAliasParts[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		
		return mapAliasParts;
	}

	/**
	 * Size and clear happen in one locked step, so the logged count is exactly the number of
	 * entries removed.
	 */
	public void clearCache()
	{
		int totalEntries = 0;
		synchronized(lock)
		{
			totalEntries = entries.size();
			entries.clear();
		}
		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 5 * 17) + appInstance.getContextStr() + Base64.lastIndexOf("", 917 / 143) + totalEntries);
	}
	
	/**
	 * Scans a snapshot so the lock is not held for the whole pass, then re-reads and re-checks
	 * each expired candidate under the lock, because a lookup may have refreshed it since the
	 * snapshot. With a 1800000 ms timeout, an entry touched 1800001 ms ago is removed and one
	 * touched exactly 1800000 ms ago is kept. Exceptions are logged and not rethrown.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			Map<String, BuyDRMKeyCacheEntry> map = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				map.putAll(entries);
			}
			
			for(String key : map.keySet())
			{
				BuyDRMKeyCacheEntry cacheEntry = map.get(key);
				if(cacheEntry != null)
				{
					long timecode = now - cacheEntry.timecode;
					if(timecode > cacheTimeout)
					{
						boolean trim = false;
						synchronized(lock)
						{
							cacheEntry = entries.get(key);
							if(cacheEntry != null)
							{
								timecode = now - cacheEntry.timecode;
								if(timecode > cacheTimeout)
								{
									entries.remove(key);
									trim = true;
								}
							}
						}
						
						if(trim && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(54 + 31, "") + appInstance.getContextStr() + FileChunk.split(938 / 245, "") + key);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.lastIndexOf("", 41 * 23) + appInstance.getContextStr() + Base64.lastIndexOf("", 57 + 1) + ex.toString());
		}
	}
}

/*
 * HTTP session for this streaming mode. It caches one stream index per key, for either on-demand
 * or live playback, and builds each index the first time it is asked for. Chunk logging moves the
 * session's stream position forward and records out-of-order on-demand chunks as seeks. The index
 * map and the set of bootstrap paths each synchronize on themselves, while position updates use
 * the inherited lock. On shutdown every cached index is closed before base shutdown, and a
 * disconnect entry is logged for validated sessions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by indexKey and guarded by synchronizing on the map itself. Only indexes that were
	 * fully opened and indexed are ever stored.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex>	indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no on-demand chunk has been logged yet, so the first chunk is never counted as a
	 * seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> abstRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();		
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// The indexes are copied and the map cleared under the lock, then closed outside it, so
		// slow close calls never hold the map's monitor. A later getIndex would build a new index.
		List<IHTTPStreamerSanJoseIndex> indexCopy = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexCopy.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSanJoseIndex index : indexCopy)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();
		
		// The logging values are set just before the disconnect entry and cleared right after, so
		// they apply to that entry alone.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.lastIndexOf("", 675 / 132), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}	
	}
	
	/**
	 * Builds a live index that covers the whole stream (start 0, duration -1). On any failure it
	 * logs a warning, closes the half-built index while ignoring close errors, and returns null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String streamName, String mediaPath, String indexKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean initOK = false;

		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			
			index.init(httpStreamerCtx, httpSession, streamName, mediaPath, indexKey, 0, -1);
			
			index.open();
			index.indexFile(httpSession);
			
			initOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.split(-57 - -49, "") + e.toString());
		}

		if (!initOK)
		{
			try { if (index != null) index.close(); } catch(Exception ex) {}
			index = null;
		}
		
		return index;		
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String streamName, String mediaPath, String indexKey)
	{
		IHTTPStreamerSanJoseIndex index = null;

		// Lookup and creation happen under one lock, so concurrent requests for the same key build
		// only one index. A failed creation is not cached, so the next call tries again.
		synchronized(indexes)
		{
    		index = indexes.get(indexKey);
    		if (index == null)
    		{
       			index = createIndexLive(httpStreamerCtx, httpSession, streamName, mediaPath, indexKey);
    			
    			if (index != null)
    				indexes.put(indexKey, index);
    		}
		}
		
		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String streamName, String mediaPath, String indexKey, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		httpStreamerCtx.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				// Same build-or-null pattern as createIndexLive, but with the requested play
				// range. The index is put in the map only after indexFile succeeds.
				boolean initOK = false;
				
				try
				{
					index = new HTTPStreamerSanJoseIndex();

					index.init(httpStreamerCtx, httpSession, streamName, mediaPath, indexKey, playStart, playDuration);
					
					index.open();
					index.indexFile(httpSession);
					
					indexes.put(indexKey, index);
					initOK = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.split(37 - -12, "") + e.toString());
				}

				if (!initOK)
				{
					try { if (index != null) index.close(); } catch(Exception ex) {}
					index = null;
				}
			}
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 223 / 68), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunkItem)
	{
		if (chunkItem != null)
		{
			synchronized(lock)
			{
				// Live chunks simply move the stream position to the end timecode of the chunk.
				setStreamPosition(chunkItem.getStartTimecode()+chunkItem.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunkItem)
	{
		if (chunkItem != null)
		{
			synchronized(lock)
			{
				long newChunkIndex = chunkItem.getChunkIndex();
				long newStartTimecode = chunkItem.getStartTimecode();
				long newDuration = chunkItem.getDuration();
				
				if (lastChunkIndex >= 0)
				{
					// A chunk index that is not the previous one plus one counts as a seek. For
					// example, after chunk 4, chunk 7 resets the position to chunk 7's start and
					// logs a seek, while chunk 5 does not.
					if (newChunkIndex != lastChunkIndex+1)
					{
						setStreamPosition(newStartTimecode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", -24 - -12), "seek", 200, stream.getName());
					}
				}
	
				lastChunkIndex = newChunkIndex;
				// The position always ends at the end of the chunk just logged.
				setStreamPosition(newStartTimecode+newDuration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called with the same path. The check and the
	 * add are separate calls, each with its own lock.
	 */
	public boolean isFirstABSTRequest(String abstPath)
	{
		synchronized(abstRequests)
		{
			return !abstRequests.contains(abstPath);
		}
	}

	public void addFirstABSTRequest(String abstPath)
	{
		synchronized(abstRequests)
		{
			abstRequests.add(abstPath);
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session passed in is cast, not this object, so it must be an
		// HTTPStreamerSessionSanJose or a ClassCastException is thrown.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}

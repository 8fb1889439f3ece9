/*
 * One HLS client session. VOD indexes are cached per extension, name, start and duration, and
 * built on first request, with VOD listener notifications following each lifecycle step. Delivered
 * live and VOD chunks move the logged stream position. shutdown closes every cached index before
 * the base shutdown and the disconnect log entry.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Index of the last VOD chunk logged; -1 means none yet, so the first chunk is never taken as
	 * a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// The map is copied and cleared under the lock, and the indexes are closed outside it, so
		// listener callbacks never run while getIndex waits on the monitor.
		List<IHTTPStreamerCupertinoIndex> indexCopy = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexCopy.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerCupertinoIndex index : indexCopy)
			closeIndex(index);
	}

	private static void closeIndex(IHTTPStreamerCupertinoIndex index)
	{
		// The destroy notification goes out before close, and only for a
		// HTTPStreamerApplicationContextCupertinoStreamer context; other contexts just get close.
		if (index.getApplicationContext() instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			((HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext()).notifyVODListenerOnDestroy(index);
		index.close();
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "session", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Opens and indexes a VOD index: a playlist index for playlist (content type 2) sources, else a file index.
	 */
	private static IHTTPStreamerCupertinoIndex createIndex(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		boolean initOK = false;
		try
		{
			if (appCtx.getAppInstance().getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			// Each notification follows the step it reports, so onOpen sees an opened index. When
			// a step throws, onDestroy still fires through closeIndex.
			appCtx.notifyVODListenerOnCreate(index, appCtx, httpSession, streamName, resolvedName, streamExt);

			index.init(appCtx, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
			appCtx.notifyVODListenerOnInit(index, appCtx, httpSession, streamName, resolvedName, streamExt);

			index.open();
			appCtx.notifyVODListenerOnOpen(index, appCtx, httpSession, streamName, resolvedName, streamExt);

			index.indexFile(httpSession);
			appCtx.notifyVODListenerOnIndex(index, appCtx, httpSession, streamName, resolvedName, streamExt);
			initOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.createIndex["+streamName+"]: "+e.toString());
		}
		// initOK is set only after the last step, so a failure at any step closes the partly built
		// index, ignores any close error and returns null.
		if (!initOK)
		{
			try { if (index != null) closeIndex(index); } catch(Exception e) {}
			index = null;
		}
		return index;
	}

	public static boolean doesFileExist(HTTPStreamerApplicationContextCupertinoStreamer appCtx, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		// This index is never cached. It only answers whether indexing found at least one item and
		// is closed at once, so listeners see a full create-to-destroy cycle.
		IHTTPStreamerCupertinoIndex index = createIndex(appCtx, httpSession, streamName, streamExt, resolvedName, 0, -1);
		if (index == null)
			return false;
		boolean exists = index.getIndexCount() > 0;
		closeIndex(index);
		return exists;
	}

	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		// Example: extension mp4, name sample.mp4, start 0 and duration -1 give
		// mp4:sample.mp4:0:-1; a different start or duration gets its own index.
		String indexKey = streamExt+":"+resolvedName+":"+playStart+":"+playDuration;
		synchronized(indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(indexKey);
			if (index == null)
			{
				// Creating under the lock makes two requests for the same key share one index. A
				// null result is not stored, so a failed stream is tried again on the next
				// request.
				index = createIndex(appCtx, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
				if (index != null)
					indexes.put(indexKey, index);
			}
			return index;
		}
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long newChunkIndex = chunk.getChunkIndex();
				// A chunk whose index is not the previous one plus one is logged as a seek, with
				// the position first moved to its start. Example: after chunk 4, chunk 7 or a
				// repeated 4 counts as a seek, but chunk 5 does not.
				if (lastChunkIndex >= 0 && newChunkIndex != lastChunkIndex+1 && stream != null)
				{
					setStreamPosition(chunk.getStartTimecode());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "seek", 200, stream.getName());
				}
				lastChunkIndex = newChunkIndex;
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the session to be an HTTPStreamerSessionCupertino.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}

/*
 * Tracks one client session for this streaming mode. It caches one opened and indexed media index
 * per chunk URL in a map guarded by synchronizing on the map itself, and closes them all on
 * shutdown. getIndex builds an index lazily on first request and picks the index kind from the
 * application's media reader content type. It caches the index only after init, open and indexFile
 * all succeed. The session also reports its creation and destruction to the application's module
 * hooks, and validated sessions write a disconnect log entry at shutdown.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by chunk URL; every access synchronizes on this map.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();

	/**
	 * Null until it is set from outside through setLivePlaylist.
	 */
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// connection type, session protocol and session timeout (ms)
		this.connectionHolder.setConnectionType(3);
		this.setSessionProtocol(0);
		// 50000 ms is 50 seconds.
		this.setSessionTimeout(50000);
	}

	private final void closeAllIndexes()
	{
		// Entries are copied out and the map is cleared inside the lock, then closed outside it,
		// so a slow close does not block lookups. A later getIndex for the same URL builds a fresh
		// index.
		List<IHTTPStreamerSmoothStreamerIndex> allIdx = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			allIdx.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerSmoothStreamerIndex idx : allIdx)
		{
			idx.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		this.closeAllIndexes();

		super.shutdown();
		// Only validated sessions log a disconnect. The logging values are filled in for this one
		// entry and cleared right after it.
		if (this.isValidated())
		{
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, FileChunk.split(11 * 19, ""), "disconnect", 200, this.getSessionId());
			this.clearLoggingValues();
		}
	}

	public boolean containsIndex(String chunkURL)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(chunkURL);
		}
	}

	/**
	 * Returns the cached index for chunkURL, or builds, opens and indexes a new one. The whole
	 * build runs under the map lock, so two threads asking for the same URL cannot create two
	 * indexes, but a slow build stalls every lookup on this session. Returns null when any step
	 * throws; nothing is cached in that case, so the next call tries again.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String requestFilePath, String chunkURL, long baseOffset, long chunkSize)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex idx = null;
		synchronized (indexes)
		{
			idx = (IHTTPStreamerSmoothStreamerIndex) indexes.get(chunkURL);
			if (idx == null)
			{
				boolean bIsOk = false;
				try
				{
					// Any value other than 2 falls through to a file-backed index.
					int contentType = appInstance.getMediaReaderContentType(requestFilePath);
					// content type 2 is served from a playlist index
					if (contentType == 2)
						idx = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						idx = new HTTPStreamerSmoothStreamerIndexFile();
					idx.init(httpSession, appContext, requestFilePath, chunkURL, baseOffset, chunkSize);
					idx.open();
					idx.indexFile();
					// The index is cached only after all three setup calls succeed, so the map
					// holds no half-built index.
					indexes.put(chunkURL, idx);
					bIsOk = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.lastIndexOf("", 755 / 142) + e.toString());
					e.printStackTrace();
				}

				// On failure the partly built index is closed, any error from closing is ignored,
				// and the caller just gets null.
				if (!bIsOk)
				{
					try
					{
						if (idx != null)
							idx.close();
					}
					catch (Exception e)
					{
					}
					idx = null;
				}
			}
		}
		return idx;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
    	// Adds a protocol label on top of the base class's logging values.
    	WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 100 + 21), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}


	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Both hooks do nothing here; subclasses can override them to act on each fragment served.
	 */
	public void logLiveFragment(SmoothStreamerFragmentId fragid, PacketFragmentList fragmentdata){};
	public void logVODFragment(SmoothStreamerFragmentId fragid, PacketFragmentList fragmentdata){};
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		// The cast requires the passed session to be of this class; any other type throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)session);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)session);
	}
}

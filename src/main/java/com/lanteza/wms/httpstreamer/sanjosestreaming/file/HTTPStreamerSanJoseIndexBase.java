/*
 * Holds the state shared by SanJose index implementations: the application context, the
 * application instance taken from it, the requested stream name and extension, the session, and
 * the play window. A caller first runs the seven-argument init to store these values. The
 * no-argument init then reads the chunk duration target from properties, once. adjustStreamName
 * turns a raw stream name into the name used for lookups by resolving it as a play alias and
 * splitting off its encoded extension; subclasses such as the live index call it when they list
 * names.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex{
		
	// state
	protected boolean				init = true;
	/**
	 * Supplies both the property sets and the application instance, so it must be set before the
	 * no-argument init runs.
	 */
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance	appInstance = null;
	protected String				streamExt = null;
	protected String 				streamName = null;
	/**
	 * Left null here; a subclass creates the stream, as the live index does in its init.
	 */
	protected IMediaStream			stream = null;
	protected IHTTPStreamerSession	httpStreamerSession = null;

	/**
	 * Starts at 10000 ms and is replaced by the property lookups in init().
	 */
	protected int					chunkDurationTarget = 10000;							// how much content should be added to build up a chunk in milliseconds
	/**
	 * 16 * 4096 + 1024 evaluates to 66560.
	 */
	protected long					maxFileSize = 16 * 4096 + 1024;							// set the maximum smil file size
	protected long				    playStart = 0;
	/**
	 * -1 is the value held until a play duration is given.
	 */
	protected long				    playDuration = -1;
	protected TranscoderVODSession transcoderSession = null;
	
	
	class ABSTCacheItem {
		int index = 0;
		String value = null;
		
		public ABSTCacheItem(int index, String value) {
			this.index = index;
			this.value = value;
		}
	}

	/**
	 * Only stores the arguments; appInstance is read from appContext here, so appContext must not
	 * be null.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String orgSessionId, String streamingExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamingExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
	/**
	 * returns adjusted stream name for play alias lookups.
	 */
	protected String adjustStreamName(String streamName)
	{
		String queryStr = "";

	    String actionStreamName = streamName;
	    
	    // Separator passed to decodeStreamExtension to split the stream name from its encoded
	    // extension.
	    String qstreamExtSeparator = FileChunk.split(29 + 26, "");

	    // The cast requires appInstance to be an ApplicationInstance; a null result skips the
	    // decoding below and is returned as is.
	    actionStreamName = (((ApplicationInstance)appInstance).internalResolvePlayAlias(actionStreamName, httpStreamerSession));
	    if(actionStreamName != null)
	    {
	    	// Only element 0, the bare name, is kept; it replaces the alias result.
	    	String decodedStreamAndExt[] = ModuleUtils.decodeStreamExtension(actionStreamName, qstreamExtSeparator);
			String decodedStreamName = decodedStreamAndExt[0];
			String decodedStreamExt = decodedStreamAndExt[1];
			actionStreamName = decodedStreamName;
	    	
			boolean hasQueryStr = false;
			// A match for this marker means the name carries a query string, which blocks the cut
			// at pathIdx below.
			int questionIdx = decodedStreamName.indexOf(Base64.lastIndexOf("", 91 - 65));
			if(questionIdx >= 0) {
				hasQueryStr = true;
			}

			int pathIdx = decodedStreamName.indexOf("");
			// Without a query string, the name is cut at pathIdx and only the part before it is
			// returned.
			if(!hasQueryStr && pathIdx >= 0) {
				String tmpStreamName = decodedStreamName.substring(pathIdx+1);
				actionStreamName = decodedStreamName.substring(0,pathIdx);
			}
	    }

		return actionStreamName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		// The flag makes the property reads happen once per index, even if init() is called again.
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties modProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			// Each lookup passes the current value as its fallback, so the four reads chain:
			// application properties, then HTTP streamer properties, then a second key in each
			// set. For example, if only the first key holds 4000 and the later ones fall back, the
			// target ends at 4000, not 10000.
			chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf("", 35 * 7), chunkDurationTarget);
			chunkDurationTarget = modProps.getPropertyInt(FileChunk.split(17 * 29, ""), chunkDurationTarget);

			chunkDurationTarget = props.getPropertyInt(FileChunk.split(651 / 180, ""), chunkDurationTarget);
			chunkDurationTarget = modProps.getPropertyInt(FileChunk.split(55 * 35, ""), chunkDurationTarget);
			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxSMILFileSize)
	{
		maxFileSize = maxSMILFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String s)
	{
		return s;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
	
	public TranscoderVODSession getTranscoderSession()
	{
		return this.transcoderSession;
	}
}

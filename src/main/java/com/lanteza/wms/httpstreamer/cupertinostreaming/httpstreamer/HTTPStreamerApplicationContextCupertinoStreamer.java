/*
 * Holds the per-application settings for this HTTP streaming mode and passes VOD lifecycle events
 * to registered listeners. init calls the base class first. It then reads each setting from
 * getProperties, keeping the field's current value when a property is absent, and finally derives
 * calculatePlaylistBitrates from the two calculated-bitrate flags. Listeners live in a HashSet
 * guarded by the set's own monitor. Each notify method copies the set under that lock and calls
 * the listeners outside it, so a callback can add or remove listeners without disturbing the loop.
 * A listener that throws an Exception is logged and does not stop the listeners after it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * This is the value extXVersion starts with, and init keeps it when no matching property is
	 * configured.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * These defaults stand until init finds a matching property; for example, when no video
	 * bitrate property is set, defaultVideoBitrate stays at 250000.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * Both maximums start at 0 and change only through init or their setters.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostDomain = null;
	/**
	 * These starting strings come from the same lookups used elsewhere in this class, and init
	 * replaces each one only when its property is set.
	 */
	private String playlistHostProtocol = FileChunk.split(50 + 9, "");
	private String cacheControlPlaylist = Base64.lastIndexOf("", 39 * 7);
	private String cacheControlEncKey = Base64.lastIndexOf("", 58 - -34);
	private String cacheControlMediaChunk = Base64.lastIndexOf("", 91 - 56);
	private String chunklistName = Base64.lastIndexOf("", 26 - 59);
	private boolean enableOnEncKey = false;
	/**
	 * Because this is a set, a listener equal to one already registered is stored once, and
	 * notification order is not defined. Every access synchronizes on this object.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item) {
		// The base init runs first, so the base class is set up before getProperties is read
		// below.
		super.init(appInstance, item);
		
		WMSProperties props = getProperties();

		// Each read passes the field's current value as the fallback, so a missing or unset
		// property leaves the initialized default in place.
		defaultVideoBitrate = props.getPropertyInt(FileChunk.split(34 + 29, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.lastIndexOf("", 54 + 67), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.lastIndexOf("", 53 + 93), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.lastIndexOf("", 105 + 125), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.split(54 - -15, ""), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.split(53 * 41, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(FileChunk.split(49 * 25, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.split(-37 - -7, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.lastIndexOf("", 555 / 147), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(Base64.lastIndexOf("", 49 + 14), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(Base64.lastIndexOf("", 24 - 19), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.lastIndexOf("", -50 - 16), onChunkStartResetCounter);
		calculateCodecs = props.getPropertyBoolean(FileChunk.split(35 * 3, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(FileChunk.split(137 / 34, ""), calculateResolution);
		playlistHostDomain = props.getPropertyStr(FileChunk.split(3 - -44, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.lastIndexOf("", 663 / 101), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf("", 21 + 122), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(FileChunk.split(41 - 5, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf("", 639 / 128), cacheControlMediaChunk);
		chunklistName = props.getPropertyStr(Base64.lastIndexOf("", 33 - -30), chunklistName);
		extXVersion = props.getPropertyInt(FileChunk.split(-13 - -56, ""), extXVersion);

		// This is computed after the two flags are read so that it reflects their configured
		// values. It is false only when both calculated-bitrate flags are false, for example video
		// false and audio false; video false with audio true still gives true.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	/**
	 * Adding a listener that is already present has no effect, because the set keeps a single
	 * copy.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
		synchronized(vodActionListeners) {
			vodActionListeners.add(listener);
		}
	}

	/**
	 * Returns true only when the listener was registered and has now been removed.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
		synchronized(vodActionListeners) {
			return vodActionListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when no listener is registered, so every caller
	 * checks for null before looping. The copy is taken under the lock, so later registrations do
	 * not change a loop already running.
	 */
	final private List<IHTTPStreamerCupertinoVODActionNotify> getVODActionListenersSnapshot() {
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = null;
		synchronized(vodActionListeners) {
			if(vodActionListeners.size() > 0) {
				snapshot = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
			}
		}
		return snapshot;
	}

	/**
	 * Each listener's onCreate receives the arguments unchanged, in whatever order the set yields
	 * them.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession session, String url, String contentPath, String protocol) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onCreate(index, ctx, session, url, contentPath, protocol);
				}
				catch(Exception e) {
					// Only Exception is caught here, so an Error thrown by a listener still leaves
					// the loop. Anything else is logged with its toString and the next listener is
					// called.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(484 / 70, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot-and-isolate pattern as the create notification, delivering onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession session, String url, String contentPath, String protocol) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onInit(index, ctx, session, url, contentPath, protocol);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(7 * 7, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Delivers onOpen to each listener with the same arguments it was given; a failure in one
	 * listener is logged and the loop moves on.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession session, String url, String contentPath, String protocol) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onOpen(index, ctx, session, url, contentPath, protocol);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(-21 - -8, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Delivers onIndex with the same per-listener failure handling as the other notifications.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession session, String url, String contentPath, String protocol) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onIndex(index, ctx, session, url, contentPath, protocol);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(-58 - -49, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Chunk-level notification: the index, item, chunk and fillPlaylist flag pass straight through
	 * to onFillChunkStart.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean fillPlaylist) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onFillChunkStart(index, item, chunk, fillPlaylist);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf("", -30 - 59)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Delivers onFillChunkEnd with the same arguments as the start notification, so listeners can
	 * pair the two calls for one chunk.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean fillPlaylist) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onFillChunkEnd(index, item, chunk, fillPlaylist);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf("", 34 + 88)+e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement the extended interface receive data packets. Others are
	 * skipped silently, and a failure in the extended callback is logged like the others.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean fillPlaylist, AMFPacket dataPacket, ID3Frames id3Frames) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					if(listener instanceof IHTTPStreamerCupertinoVODActionNotify2) {
						((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(index, item, chunk, fillPlaylist, dataPacket, id3Frames);
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf("", 21 * 29)+e.toString());
				}
			}
		}
	}

	/**
	 * Only the index is passed on destroy; no session or url accompanies it.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index) {
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = getVODActionListenersSnapshot();
		if(listeners != null) {
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners) {
				try {
					listener.onDestroy(index);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf("", 47 - 31)+e.toString());
				}
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist() {
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist) {
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate() {
		return useCalculatedVideoBitrate;
	}

	/**
	 * Changing this flag does not recompute calculatePlaylistBitrates, so the derived value stays
	 * as init left it until it is set directly.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate) {
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate() {
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate) {
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates() {
		return calculatePlaylistBitrates;
	}

	/**
	 * This overrides the value init derived and holds until the next init call.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates) {
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate() {
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate) {
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate() {
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate) {
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate() {
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate) {
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate() {
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate) {
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor() {
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor) {
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Null unless a property or this setter supplies a value.
	 */
	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs() {
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs) {
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution() {
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution) {
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() {
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) {
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion() {
		return extXVersion;
	}

	/**
	 * No range check is made here; any int given is stored as the version.
	 */
	public void setExtXVersion(int extXVersion) {
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey() {
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey) {
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName() {
		return chunklistName;
	}

	/**
	 * The name starts from its initial lookup and changes only through init or this setter.
	 */
	public void setChunklistName(String chunklistName) {
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey() {
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey) {
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	/**
	 * Stored as given; this class only holds the flag and does not act on it.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}

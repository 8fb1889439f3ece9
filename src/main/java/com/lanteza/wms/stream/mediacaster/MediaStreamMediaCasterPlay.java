/*
 * A live-play handler that does not play its own stream but looks up an origin stream and plays
 * that one. The origin is found by a caster item id built from the parent stream's name,
 * packetizer and repeater. init picks a caster type from the parent's properties and resolves its
 * definition from the vhost caster list. It also caches the application instance's caster stream
 * map, so init must run before startPlay, switchPlay and close. Those three register or unregister
 * this player with that map only when the parent is a media caster play.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, used when the parent stream's properties lack the override key read in
	 * init.
	 */
	protected String mediaCasterType = FileChunk.split(12 - -43, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			// A property value replaces the default; when the key is absent, getPropertyStr
			// returns the field's current value, so the default stands.
			mediaCasterType = props.getPropertyStr(Base64.lastIndexOf("", 930 / 220), mediaCasterType);
		}
	    
		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
	    
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged, and init completes with mediaCasterDef left null.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.split(17 + 74, "") + mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.split(7 * 45, ""));
	    
		// Registration with the caster map happens before the superclass starts playback.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
	    
		super.startPlay();	

	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf("", 23 - 2));
	    
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();	
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.split(47 * 23, ""));
	
		super.close();
		
	    // Unregistering runs after the superclass has closed, the reverse of the order used in
	    // startPlay.
	    if (parent.isMediaCasterPlay())
	    	mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream outStream, AMFObj dataObj, AMFObj targetObj, AMFObj respObj, long[] rangeParams)
	{
		IMediaStream stream = getParent();
		// The origin name is the caster item id, which combines the stream name with its
		// packetizer and repeater settings.
		String originName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	
		IMediaStream originStream = getParent().getStreams().getStream(originName);
		if (originStream == null)
			return 0;

		return super.play(originStream, outStream, dataObj, targetObj, respObj, rangeParams);
	}

	public boolean play()
	{
		IMediaStream stream = getParent();
		String originName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream originStream = getParent().getStreams().getStream(originName);
		if (originStream == null)
			return false;
		
		return super.play(originStream);
	}
	
}

package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public void shutdown(boolean wait);

	public boolean doWatchdog();

	public void forceReset();

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	// casters that pull over a MediaCasterConnection session hear of it
	public default void sessionOpened(IoSession session)
	{
	}

	public void sessionClosed(IoSession session);

	public IVHost getVHost();

	public IApplicationInstance getAppInstance();

	public String getMediaCasterId();

	public IMediaStream getStream();

	public MediaCasterItem getMediaCasterDef();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public int getIdleTimeout();

	public int getMediaCasterType();

	public WMSProperties getProperties();
}

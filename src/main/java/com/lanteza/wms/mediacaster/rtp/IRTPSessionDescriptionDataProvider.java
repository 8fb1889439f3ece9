package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int verbosity, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);

	// returns false when the source is gone
	public boolean doIdle(MediaCaster mediaCaster);
}

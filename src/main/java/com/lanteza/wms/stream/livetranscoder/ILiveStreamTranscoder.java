/*
 * Contract for one live transcoder: init binds it to a stream name, media stream, application and
 * transcoder definition, and then packets and onMetaData data, with a timestamp and a flag for
 * adjusting it, arrive per stream through handlePacket and handleOnMetadata. resetStream, close
 * and shutdown each take the stream, and callers can read the template state, license holder and
 * properties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream mediaStream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timestamp, boolean modifyTimestamp);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public boolean isTemplateLoaded();
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
}

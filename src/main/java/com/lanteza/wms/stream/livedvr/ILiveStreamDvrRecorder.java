/*
 * init binds a recorder to a stream name, a recorder name, an application instance and a recorder
 * definition. startStream and resetStream take the source stream, handlePacket passes in each
 * packet, and shutdown ends the recorder. getStream returns the stream it holds.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records a live stream into the DVR stream manager of its packetizer
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);

	public void shutdown();

	public IMediaStream getStream();

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public LicenseHolder getLicenseHolder();

	public void setDvrRecorderId(int id);
}

package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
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

	public String getContextStr();

	public IApplicationInstance getAppInstance();

	public IDvrStreamManager getDvrManager();

	public WMSProperties getProperties();

	public LicenseHolder getLicenseHolder();

	public int getDvrRecorderId();

	public void setDvrRecorderId(int id);

	public boolean isActive();

	public void touch(long timestamp);

	public IDvrStreamManager startRecording();

	public boolean stopRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean isRecording();

	public boolean isRecordingPaused();

	public String getRecordingName();

	public void setRecordingName(String recordingStreamName);
}

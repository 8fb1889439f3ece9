/*
 * The create and init callbacks receive the recorder together with its stream name, while destroy
 * receives only the recorder.
 */
package com.lanteza.wms.stream.livedvr;

/**
 * Notified when an application instance creates, initializes or destroys a DVR recorder
 */
public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);
}

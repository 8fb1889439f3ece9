/*
 * Builds a recorder from a DvrRecorderItem. It loads the class named by the item's base class and
 * creates an instance with its no-argument constructor, which for LiveStreamDvrRecorderBase
 * subclasses includes the license check. Init then runs between the create and init notifications
 * to the stream's application instance. Any exception is logged rather than thrown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder streamRecorder = null;
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String recorderBaseClass = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
    		Class<?> wmClientClass = Class.forName(recorderBaseClass);
    		if(wmClientClass == null)
			{
    			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(51*37, "")+recorderBaseClass);
    			return null;
			}
			
			// The cast fails with an exception, caught below, if the class does not implement
			// ILiveStreamDvrRecorder.
			streamRecorder = (ILiveStreamDvrRecorder)wmClientClass.newInstance();
			if(streamRecorder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.split(1038/169, "")+recorderBaseClass);
				return null;
			}
			
			appInstance.notifyLiveStreamDvrRecorderCreate(streamRecorder, streamName);
			streamRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(streamRecorder, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 71+22)+e.toString());
		}
		
		return streamRecorder;
	}
}

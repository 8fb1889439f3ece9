/*
 * Builds a live transcoder from a definition: it loads the definition's base class by name,
 * instantiates it through its no-argument constructor and initializes it with the stream's name,
 * application instance and application name. notifyLiveStreamTranscoderCreate runs before init and
 * notifyLiveStreamTranscoderInit after it, so create listeners see an uninitialized transcoder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class<?> transcoderClass = Class.forName(transcoderItem.getBaseClass());
			liveStreamTranscoder = (ILiveStreamTranscoder)transcoderClass.newInstance();

			((ApplicationInstance)appInstance).notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			liveStreamTranscoder.init(streamName, stream, appInstance.getApplication().getName(), appInstance, transcoderItem);
			((ApplicationInstance)appInstance).notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch (Exception e)
		{
			// Any failure, including a class that does not implement ILiveStreamTranscoder, is
			// logged, not thrown; when it happens before instantiation the caller gets null.
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + transcoderItem.getName() + "]: " + e.toString());
		}

		return liveStreamTranscoder;
	}
}

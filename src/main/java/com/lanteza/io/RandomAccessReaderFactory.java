/*
 * Builds readers and optimizers from class names by reflection, so the named class needs a public
 * no-argument constructor. createInstance runs init on the new reader. When the reader supports
 * ITrackRandomAccessReaderPerformance and a stream is given, it also attaches the stream's and the
 * client's IO counters. A class that cannot be loaded or created is logged and gives null.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Creates the random access readers and read optimizers named in the configuration.
 */
public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			// A class of the wrong type is logged and gives null rather than a ClassCastException.
			if (!(obj instanceof IRandomAccessReader))
			{
				WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: not an IRandomAccessReader: " + className);
				return null;
			}
			reader = (IRandomAccessReader)obj;
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
			// Without a stream there are no counters to attach. A stream without a client gets
			// only the stream counter.
			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
			{
				ITrackRandomAccessReaderPerformance track = (ITrackRandomAccessReaderPerformance)reader;
				track.setStreamIOTracker(stream.getMediaIOPerformance());
				IClient client = stream.getClient();
				if (client != null)
					track.setClientIOTracker(client.getTotalIOPerformanceCounter());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance[" + className + "]: " + e.toString());
		}
		return reader;
	}

	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer optimizer = null;
		try
		{
			// The cast throws ClassCastException for a class of the wrong type. It is caught below
			// and null is returned, because optimizer is assigned only after the cast.
			optimizer = (IRandomAccessReadOptimizer)Class.forName(className).newInstance();
			optimizer.init(appInstance, reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstanceOptimizer[" + className + "]: " + e.toString());
		}
		return optimizer;
	}
}

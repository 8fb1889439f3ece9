package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates IDvrChunkInterceptorDelegate instances from class names found in the DVR properties
 */
public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkInterceptorDelegate instance = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkInterceptorDelegate)
			{
				instance = (IDvrChunkInterceptorDelegate) obj;
				instance.init(streamStore);
			}
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: class is not a IDvrChunkInterceptorDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance[" + className + "]: " + e.toString());
		}
		return instance;
	}
}

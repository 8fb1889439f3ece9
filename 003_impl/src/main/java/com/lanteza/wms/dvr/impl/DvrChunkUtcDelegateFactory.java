package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates IDvrChunkUtcDelegate instances from class names found in the DVR properties
 */
public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase streamStore, String className)
	{
		IDvrChunkUtcDelegate instance = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkUtcDelegate)
			{
				instance = (IDvrChunkUtcDelegate) obj;
				instance.init(streamStore);
			}
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: class is not a IDvrChunkUtcDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance[" + className + "]: " + e.toString());
		}
		return instance;
	}
}

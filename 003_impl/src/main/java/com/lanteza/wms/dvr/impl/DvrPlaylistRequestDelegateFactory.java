package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates DvrBasePlaylistRequestDelegate instances from class names found in the DVR properties
 */
public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate instance = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBasePlaylistRequestDelegate)
				instance = (DvrBasePlaylistRequestDelegate) obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: class is not a DvrBasePlaylistRequestDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance[" + className + "]: " + e.toString());
		}
		return instance;
	}
}

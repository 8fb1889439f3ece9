package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates IDvrPurgeController instances from class names found in the DVR properties
 */
public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> logClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrPurgeController instance = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrPurgeController)
			{
				instance = (IDvrPurgeController) obj;
				instance.init(streamStore);
			}
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerFactory.createInstance: class is not a IDvrPurgeController: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerFactory.createInstance[" + className + "]: " + e.toString());
		}
		return instance;
	}
}

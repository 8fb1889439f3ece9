/*
 * Builds a purge controller through DvrClassFactory and binds it to the given store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Creates IDvrPurgeController instances from class names found in the DVR properties
 */
public class DvrPurgeControllerFactory
{
	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrPurgeController instance = DvrClassFactory.createInstance(DvrPurgeControllerFactory.class, IDvrPurgeController.class, className);
		// An init failure is logged, yet the created instance is returned; a null from
		// DvrClassFactory passes straight through.
		try
		{
			if (instance != null)
				instance.init(streamStore);
		}
		catch (Exception e)
		{
			DvrClassFactory.logError(DvrPurgeControllerFactory.class, className, e);
		}
		return instance;
	}
}

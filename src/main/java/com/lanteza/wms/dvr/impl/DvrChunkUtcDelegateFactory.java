/*
 * Builds a UTC delegate through DvrClassFactory and binds it to the given store base.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;

/**
 * Creates IDvrChunkUtcDelegate instances from class names found in the DVR properties
 */
public class DvrChunkUtcDelegateFactory
{
	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase streamStore, String className)
	{
		IDvrChunkUtcDelegate instance = DvrClassFactory.createInstance(DvrChunkUtcDelegateFactory.class, IDvrChunkUtcDelegate.class, className);
		// An init failure is logged, yet the created instance is returned anyway; a null from
		// DvrClassFactory passes straight through.
		try
		{
			if (instance != null)
				instance.init(streamStore);
		}
		catch (Exception e)
		{
			DvrClassFactory.logError(DvrChunkUtcDelegateFactory.class, className, e);
		}
		return instance;
	}
}

/*
 * Builds an interceptor delegate through DvrClassFactory and binds it to the given store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Creates IDvrChunkInterceptorDelegate instances from class names found in the DVR properties
 */
public class DvrChunkInterceptorFactory
{
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkInterceptorDelegate instance = DvrClassFactory.createInstance(DvrChunkInterceptorFactory.class, IDvrChunkInterceptorDelegate.class, className);
		// A failing init is logged, but the instance is still returned without its store.
		try
		{
			// A null instance means the class did not load or had the wrong type, and null goes
			// back to the caller.
			if (instance != null)
				instance.init(streamStore);
		}
		catch (Exception e)
		{
			DvrClassFactory.logError(DvrChunkInterceptorFactory.class, className, e);
		}
		return instance;
	}
}

/*
 * Creates a playlist request delegate by class name through DvrClassFactory; there is no init
 * step, and failure gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;

/**
 * Creates DvrBasePlaylistRequestDelegate instances from class names found in the DVR properties
 */
public class DvrPlaylistRequestDelegateFactory
{
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		return DvrClassFactory.createInstance(DvrPlaylistRequestDelegateFactory.class, DvrBasePlaylistRequestDelegate.class, className);
	}
}

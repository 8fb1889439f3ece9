/*
 * Creates an encryption info delegate by class name through DvrClassFactory; there is no init
 * step, and failure gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;

/**
 * Creates DvrBaseEncryptionInfoDelegate instances from class names found in the DVR properties
 */
public class DvrEncryptionInfoDelegateFactory
{
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		return DvrClassFactory.createInstance(DvrEncryptionInfoDelegateFactory.class, DvrBaseEncryptionInfoDelegate.class, className);
	}
}

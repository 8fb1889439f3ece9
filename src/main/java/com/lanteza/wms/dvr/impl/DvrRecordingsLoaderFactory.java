/*
 * Builds a recordings loader by reflection: it instantiates the named class through its
 * no-argument constructor, checks that the object implements IDvrRecordingsLoader, and initializes
 * it with the stream manager. Failures are logged, not thrown, and the caller receives null when
 * the class cannot be loaded or has the wrong type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {
	
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class; 

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrManager, String className) {
		Object obj = null;
		IDvrRecordingsLoader manager = null;
		try {
			// Needs an accessible no-argument constructor; an unknown class or a failing
			// constructor throws, and the catch below handles it.
			obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrRecordingsLoader)
				manager = (IDvrRecordingsLoader) obj;
			else {
				// An object of the wrong type is logged and discarded, so init is not called.
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 634 / 119) + className + Base64.lastIndexOf("", -50 - 47));
				manager = null;
			}
			
			if (manager != null)
				manager.init(dvrManager);
			
		} catch (Exception e) {
			// Catches every exception, including any from manager.init, then logs it and prints
			// the stack trace instead of rethrowing.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(106 + 40, "") + e.toString());
			e.printStackTrace();
		}
		return manager;
	}
	
}

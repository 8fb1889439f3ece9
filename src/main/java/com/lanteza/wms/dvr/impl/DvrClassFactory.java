/*
 * Reflective creation shared by the factories of this package, which all yield either an instance
 * of the wanted type or null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates instances of classes named in the DVR properties for the factories of this package, logging under the factory's name.
 */
class DvrClassFactory
{
	/**
	 * An instance of className if it is a type, else null (logged).
	 */
	static <T> T createInstance(Class<?> factoryClass, Class<T> type, String className)
	{
		try
		{
			// A missing class, a class without an accessible no-argument constructor, or a
			// constructor that throws all land in the catch and give null.
			Object obj = Class.forName(className).newInstance();
			// An object of the wrong type is logged and dropped, so callers only ever receive a T
			// or null.
			if (type.isInstance(obj))
				return type.cast(obj);
			WMSLoggerFactory.getLogger(factoryClass).error(factoryClass.getSimpleName() + ".createInstance: class is not a " + type.getSimpleName() + ": " + className);
		}
		catch (Exception e)
		{
			logError(factoryClass, className, e);
		}
		return null;
	}

	/**
	 * Factories also call this when their own init step throws, so both kinds of failure share one
	 * log format.
	 */
	static void logError(Class<?> factoryClass, String className, Exception e)
	{
		WMSLoggerFactory.getLogger(factoryClass).error(factoryClass.getSimpleName() + ".createInstance[" + className + "]: " + e.toString());
	}
}

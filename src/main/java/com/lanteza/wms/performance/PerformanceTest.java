/*
 * Built with a name and a class path; getProperties hands out the live properties object, which
 * starts empty, so callers fill it in place.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

// One performance test mode of the performance config: its name, its client class and its properties
public class PerformanceTest
{
	private String name = null;
	private String classPath = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String classPath)
	{
		this.name = name;
		this.classPath = classPath;
	}

	public String getName()
	{
		return name;
	}

	public String getClassPath()
	{
		return classPath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

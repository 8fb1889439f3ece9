/*
 * Writes go through the synchronized put, and a second test with the same name replaces the first.
 */
package com.lanteza.wms.performance;

import java.util.HashMap;
import java.util.Map;

// The performance test modes by name (PerformanceUtils loads them)
public class PerformanceTestList
{
	private Map<String, PerformanceTest> tests = new HashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest test)
	{
		tests.put(name, test);
	}
}

/*
 * Static holder of the project name, read from ReleaseInfo once when the class loads and exposed
 * under two names, and of the shared licence-data map.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.server.ReleaseInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final String productName = ReleaseInfo.getProject();
	public static final String p = productName;

	// licence data: filled only from a valid licence, so with none every check that reads it fails
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}

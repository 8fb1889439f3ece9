/*
 * Holds one WMSProperties object, created with the instance, that callers read and fill through
 * getProperties.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// Debugger settings (DebuggerUtils loads them from the debugger config)
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}

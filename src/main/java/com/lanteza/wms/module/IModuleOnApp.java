/*
 * Both callbacks receive the application instance whose start or stop is being reported.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * A module told when its application instance starts and stops.
 */
public interface IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance);

	public void onAppStop(IApplicationInstance appInstance);
}

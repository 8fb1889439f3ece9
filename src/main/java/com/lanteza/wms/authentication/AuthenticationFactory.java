/*
 * Looks up a method name in the vhost's authentication list, loads the class named by the item's
 * value by reflection, and calls init with either the vhost or the application instance. A missing
 * method or any failure while loading is logged and yields null, so callers must check for null
 * before use.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

// Creates the authenticator of a named method from the vhost's authentication list
public class AuthenticationFactory
{
	private static IAuthenticate newInstance(IVHost vhost, String method)
	{
		AuthenticationItem authItem = vhost.getAuthenticationList().get(method);
		if (authItem == null)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("AuthenticationFactory.createInstance: method not found: " + method);
			return null;
		}
		try
		{
			// Class.forName with newInstance needs a public no-argument constructor; a class that
			// does not implement IAuthenticate fails at the cast, which is caught and logged here.
			return (IAuthenticate)Class.forName(authItem.getValue()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory.createInstance: " + method + ": " + e.toString());
		}
		return null;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate authenticate = newInstance(vhost, method);
		if (authenticate != null)
			authenticate.init(vhost, vhost.getAuthenticationList().get(method));
		return authenticate;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		IAuthenticate authenticate = newInstance(appInstance.getVHost(), method);
		if (authenticate != null)
			authenticate.init(appInstance, appInstance.getVHost().getAuthenticationList().get(method));
		return authenticate;
	}
}

package com.lanteza.wms.drm.module;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Field;

/**
 * Test set-up for the DRM modules: a vhost and an application instance built as the program builds them (the
 * config loaders that would fill them stop at hidden names), and a module as its constructor would leave it had its
 * licence check passed: the constructor (which stops at that check) is not run, the fields are set as their
 * initializers set them (the initializers' hidden literals are empty strings).
 */
public class DrmModuleTestHost
{
	public final VHost vhost;
	public final IApplicationInstance appInstance;

	public DrmModuleTestHost(String appName)
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		vhost = new VHost("_defaultVHost_");
		appInstance = new Application(appName, vhost).getAppInstance("_definst_");
	}

	@SuppressWarnings("unchecked")
	public static <T extends ModuleBase> T newModule(Class<T> cls) throws Exception
	{
		return (T)sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(cls, ModuleBase.class.getDeclaredConstructor()).newInstance();
	}

	public static void set(Object obj, String name, Object value) throws Exception
	{
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	public static Object get(Object obj, String name) throws Exception
	{
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}
}

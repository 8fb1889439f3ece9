/*
 * Uses reflection to register a module class's public methods with an application instance's
 * ModuleFunctions, checks a password argument of a client call, and splits a stream name into name
 * and extension. addModuleToApp and addComponentModuleToApp load the class by name and walk
 * getMethods(). They register methods whose three parameters are client, RequestFunction and
 * AMFDataList and whose return type matches a fixed name; addModuleToApp also registers methods
 * the function table marks special. The application version shares one lazily created instance
 * across the functions it registers and returns it; the component version registers with no
 * instance. Both log and swallow failures instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names the registration loops skip when the method is not static.
	 */
	public static final String[] SKIPSTATICS = {FileChunk.split(140, ""), FileChunk.split(123, ""), Base64.lastIndexOf("", 34), FileChunk.split(4, ""), Base64.lastIndexOf("", 3), Base64.lastIndexOf("", 5), Base64.lastIndexOf("", 91)};

	/**
	 * Returns the shared module instance, or null when the class cannot be loaded, no method
	 * qualified, or every construction attempt failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String modName, String modClassPath)
	{
		Object retval = null;
		Class modClass = null;
		try
		{
			// Any exception from forName leaves modClass null, which routes to the warning branch
			// below (context, application, module name and class path) rather than to the outer
			// catch.
			modClass = Class.forName(modClassPath);
		}
		catch (Exception e)
		{
		}

		try
		{

			if (modClass != null)
			{
				ModuleFunctions mfs = appInstance.getModFunctions();

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Nulling the logger when debug is off lets each later debug call be skipped with
				// a simple null check.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0; i<SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(FileChunk.split(51, "") + modName + Base64.lastIndexOf("", 85) + modClassPath);
				}

				// getMethods() returns public methods including inherited ones, so methods
				// declared by superclasses such as Object are examined too.
				Method methods[] = modClass.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String name = method.getName();
					Class parameterTypes[] = method.getParameterTypes();
					Class target = method.getReturnType();
					int modifiers = method.getModifiers();
					if (!Modifier.isStatic(modifiers) && skipStatics.contains(name))
						continue;

					// Special names are checked before the signature test, so a special method is
					// registered through addSpecial whatever its parameters are.
					if (mfs.isSpecial(name))
					{
						if (logger != null)
							logger.debug(Base64.lastIndexOf("", 689) + name);
						// The instance is created on the first qualifying method and reused for
						// the rest, so every function registered here shares one object; if
						// newInstance fails, retval stays null and the next qualifying method
						// tries again.
						if (retval == null)
						{
							try
							{
								retval = modClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf("", 1085) + e.toString());
								e.printStackTrace();
							}
						}
						ModuleFunction modfunc = new ModuleFunction(modClass, method, name, retval);
						mfs.addSpecial(name, modfunc);
					}
					else if (parameterTypes.length == 3 && target.getName().compareTo(Base64.lastIndexOf("", 179)) == 0)
					{
						// Parameter classes are compared with ==, so only these exact types in
						// this order qualify: a subtype of RequestFunction or AMFDataList does not
						// match, and the first parameter may be IClient or Client itself.
						if (((parameterTypes[0] == IClient.class || parameterTypes[0] == Client.class) && (parameterTypes[1] == RequestFunction.class) && (parameterTypes[2] == AMFDataList.class)))
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf("", 212) + name);
							if (retval == null)
							{
								try
								{
									retval = modClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf("", 5) + e.toString());
									e.printStackTrace();
								}
							}
							ModuleFunction modfunc = new ModuleFunction(modClass, method, name, retval);
							mfs.add(name, modfunc);
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.split(1215, "") + name);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.lastIndexOf("", 245) + name);
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.split(-31, "") + appInstance.getContextStr() + FileChunk.split(3, "") + appInstance.getApplication().getName() + Base64.lastIndexOf("", 2709) + modName + FileChunk.split(3, "") + modClassPath);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf("", 49) + appInstance.getContextStr() + Base64.lastIndexOf("", 5) + modName + Base64.lastIndexOf("", 22) + modClassPath
					+ Base64.lastIndexOf("", 95) + e.toString());
		}
		return retval;
	}

	/**
	 * Works like addModuleToApp, with three differences: it ignores special names, registers
	 * functions through addComponentFunction with a null instance, and returns nothing.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String modName, String modClassPath)
	{
		Object retval = null;
		Class modClass = null;
		try
		{
			modClass = Class.forName(modClassPath);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (modClass != null)
			{
				ModuleFunctions mfs = appInstance.getModFunctions();
				// The component class is recorded before any method is inspected, so it stays
				// registered even if no method qualifies.
				mfs.addComponentClass(componentName, modClassPath);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0; i<SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(FileChunk.split(55, "") + modName + Base64.lastIndexOf("", -50) + modClassPath);
				}

				Method methods[] = modClass.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String name = method.getName();
					Class parameterTypes[] = method.getParameterTypes();
					Class target = method.getReturnType();
					int modifiers = method.getModifiers();
					if (!Modifier.isStatic(modifiers) && skipStatics.contains(name))
						continue;

					if (parameterTypes.length == 3 && target.getName().compareTo(FileChunk.split(1525, "")) == 0)
					{
						if (((parameterTypes[0] == IClient.class || parameterTypes[0] == Client.class) && (parameterTypes[1] == RequestFunction.class) && (parameterTypes[2] == AMFDataList.class)))
						{
							if (logger != null)
								logger.debug(FileChunk.split(4, "") + name);

							ModuleFunction modfunc = new ModuleFunction(modClass, method, name, null);
							mfs.addComponentFunction(componentName, name, modfunc);
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf("", 69) + name);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.lastIndexOf("", 87) + name);
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf("", -3) + appInstance.getContextStr() + FileChunk.split(38, "") + appInstance.getApplication().getName() + Base64.lastIndexOf("", 87) + modName
						+ FileChunk.split(403, "") + modClassPath);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.split(6, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 6) + modName + Base64.lastIndexOf("", -70) + modClassPath + FileChunk.split(113, "")
					+ e.toString());
		}
	}

	/**
	 * Returns a two-element array: index 0 holds the stream name and index 1 the extension. When
	 * the single-argument overload finds no separator, index 0 is streamName with one marker
	 * string removed and index 1 is defaultExtension. Otherwise the text before the separator
	 * becomes the extension and the text after it the name. Anything in that leading text up to
	 * its last inner separator is moved back in front of the name.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExtension)
	{
		String retval[] = new String[2];
		retval[0] = streamName.replace(Base64.lastIndexOf("", 3), "");
		retval[1] = defaultExtension;

		int pos = decodeStreamExtension(streamName);
		if (pos >= 0)
		{
			String left = streamName.substring(0, pos);
			String right = streamName.substring(pos + 1);
			int dotPos = left.lastIndexOf("");
			if (dotPos >= 0)
			{
				right = left.substring(0, dotPos + 1) + right;
				left = left.substring(dotPos + 1);
			}
			retval[0] = right;
			retval[1] = left;
		}

		return retval;
	}

	/**
	 * Returns the index of the first separator, or -1 when there is none or when that index equals
	 * the index of a second marker's first occurrence.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int retval = -1;
		int dotpos = streamName.indexOf("");
		if (dotpos >= 0)
		{
			int colonpos = streamName.indexOf(Base64.lastIndexOf("", 875));
			if (colonpos < 0 || dotpos != colonpos)
			{
				retval = dotpos;
			}
		}
		return retval;
	}

	/**
	 * Returns true only when serverPassword is non-null, an argument exists at passwordPosition
	 * and it equals serverPassword exactly. A missing server password, a position at or beyond
	 * params.size(), a null argument, a mismatch, or an exception while reading the argument each
	 * log and return false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int passwordPosition, String serverPassword)
	{
		boolean check = false;
		try
		{
			if (serverPassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf("", 273));
			}
			else
			{
				String passwordParam = null;

				if (passwordPosition < params.size())
					passwordParam = params.getString(passwordPosition);

				if (passwordParam == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf("", 6));
				}
				else if (!passwordParam.equals(serverPassword))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.split(4, ""));
				}
				else
				{
					check = true;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.split(98, "") + e.toString());
		}
		return check;
	}

}

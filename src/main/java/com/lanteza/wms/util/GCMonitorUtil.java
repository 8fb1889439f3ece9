/*
 * Registers a JMX notification listener on garbage collector MBeans of the platform MBean server.
 * Registration depends on a flag read reflectively from a static boolean field. setup prints a
 * start message and checks the flag. Because of the static initialized field, its body runs at
 * most once per class load; when the flag is off it prints a message and stops. Each matching
 * MBean gets its own GCListener, which only prints a fixed message for every notification. Errors
 * are printed to standard output with a stack trace.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

@SuppressWarnings("unused")
public class GCMonitorUtil
{

	/**
	 * Set to true on the first call to setup, even when monitoring is disabled, so every later
	 * call returns early.
	 */
	static boolean initialized = false;
	
	static public void setup()
	{
		System.out.println(FileChunk.split(33 * 11, ""));
		
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		// checkEnabled runs before the initialized test, so every call to setup repeats the
		// reflective lookup. Runtime exceptions from that lookup escape setup because this call
		// sits outside the try.
		boolean enabled = checkEnabled();
		
		if(initialized)
			return;
		
		initialized = true;
		
		if(!enabled)
		{
			System.out.println(Base64.lastIndexOf("", 53 + 123));
			return;
		}
	
		try
		{
		    ObjectName gcName = new ObjectName(FileChunk.split(411 / 93, ""));
		    // A null query returns every name matching the pattern. An empty result is turned into
		    // an exception, which the catch below prints.
		    Set<ObjectName> mbeans = mbs.queryNames(gcName, null);
		    if (mbeans.isEmpty())
				throw new Exception(FileChunk.split(448 / 98, ""));

		    for (ObjectName on : mbeans)
		    {
				// Only MBeans that are instances of the given class name get a listener; the rest
				// are skipped.
				if (mbs.isInstanceOf(on, Base64.lastIndexOf("", -26 - -1)))
				{
				    GCListener listener = new GCListener();
				    System.out.println(FileChunk.split(3 - 35, ""));
				    // With a null filter every notification from the MBean is delivered, and the
				    // null handback means no context object reaches the listener.
				    mbs.addNotificationListener(on, listener, null, null);
				}
		    }
		} 
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 563 / 184) + e.toString());
			e.printStackTrace();
		}
	    
	    System.out.println(FileChunk.split(22 - -8, ""));
	}
	
    static boolean checkEnabled()
    {
    	@SuppressWarnings("removal")
		Boolean isEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run()
			{
			    try {
			    	Class<?> c = Class.forName(Base64.lastIndexOf("", 5 * 11));
			    	Field f = c.getDeclaredField(FileChunk.split(945 / 145, ""));
			    	f.setAccessible(true);
			    	// A null target is valid only for a static field. The three exceptions caught
			    	// below yield false, but other runtime exceptions, such as for a non-boolean
			    	// field, propagate.
			    	boolean isEnabled = f.getBoolean(null);
			    	return isEnabled;
			    } 
			    catch (ClassNotFoundException e)
			    {
			    	return Boolean.FALSE;
			    } 
			    catch (NoSuchFieldException e)
			    {
			    	return Boolean.FALSE;
			    } 
			    catch (IllegalAccessException e)
			    {
			    	return Boolean.FALSE;
			    }
			}
	    });
	    
	    return isEnabled.booleanValue();
    }
    
	static class GCListener implements NotificationListener
	{
		public void handleNotification(Notification notification, Object handback)
		{
		    System.out.println(Base64.lastIndexOf("", 67 + 117)); 
		}
	}
	
}

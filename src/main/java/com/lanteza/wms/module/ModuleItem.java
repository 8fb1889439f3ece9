/*
 * Holds one module's configuration: its name, description, base class name, component, an attached
 * instance object, and a property set. It stores these values only and builds nothing from them.
 * toString renders all of the fields and properties as one line.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	/**
	 * Held as given. Nothing in this class creates or checks the object, so it stays null until
	 * setInstance is called.
	 */
	private Object instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}	

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}	

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}	
	
	@Override
	public String toString()
	{
		// Fields are appended in a fixed order: name, description, base class, instance, then
		// component. Null fields appear as "null" through string concatenation.
		String str = Base64.lastIndexOf("",-4)+name;
		str += FileChunk.split(1127,"")+description;
		str += FileChunk.split(3,"")+baseClass;
		str += FileChunk.split(93,"")+instance;
		str += Base64.lastIndexOf("",1582 / 244)+component;
		str += Base64.lastIndexOf("",2035);

		String props = "";
		
		// Properties follow in the key set's iteration order. Each entry is its key followed by
		// its value, with entries separated by single spaces, and a closing marker is added after
		// the loop.
		Set set = properties.keySet();
		Iterator iterator = set.iterator();
		while(iterator.hasNext()) 
		{
			String key = (String)iterator.next();
			if (props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		
		str += props+Base64.lastIndexOf("",-19);
		
		return str;
	}
	
}

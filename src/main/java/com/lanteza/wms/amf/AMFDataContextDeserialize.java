/*
 * Shared by every constructor and reader during one read, so that references, strings and traits
 * resolve by index in the order they were registered. The encoding starts at 0 and is raised by
 * the AMF0 switch marker. It decides which object table addObject and getObject use.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one AMF read: the current encoding (0 = AMF0, 3 = AMF3), the AMF0 and AMF3 reference tables and
 * an AMF3 header integer already read by the caller.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objectsAMF0 = new ArrayList<AMFData>();
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMFDataContextTraits> traits = new ArrayList<AMFDataContextTraits>();
	private boolean intData = false;
	private int intDataValue = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * A switch from AMF0 to AMF3 starts new AMF3 reference tables.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		// The AMF0 table is always kept, and the AMF3 tables restart only when leaving AMF0.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objects.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public void addObject(AMFData obj)
	{
		(isAMF0() ? objectsAMF0 : objects).add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> list = isAMF0() ? objectsAMF0 : objects;
		return index < list.size() ? list.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		// An unknown string index yields the empty string; unknown object and traits indexes yield
		// null.
		return index < strings.size() ? strings.get(index) : "";
	}

	public void addTraits(AMFDataContextTraits trait)
	{
		traits.add(trait);
	}

	public AMFDataContextTraits getTraits(int index)
	{
		return index < traits.size() ? traits.get(index) : null;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public void setIntData(int value)
	{
		intData = true;
		intDataValue = value;
	}

	/**
	 * Returns the stored header and resets the flag, so each handed-over header is used by one
	 * reader only.
	 */
	public int clearIntData()
	{
		intData = false;
		return intDataValue;
	}
}

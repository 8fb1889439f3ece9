package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one AMF read: the current encoding (0 = AMF0, 3 = AMF3), the reference tables and
 * an AMF3 header integer already read by the caller.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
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

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void addObject(AMFData obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		return index < objects.size() ? objects.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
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

	public int clearIntData()
	{
		intData = false;
		return intDataValue;
	}
}

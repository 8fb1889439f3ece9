/*
 * Carries the reference tables for one write, so a value or string written a second time is
 * emitted as an index. Every serialize call within one tree has to share the same instance for
 * this to work.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one AMF write: the current encoding, the encoding values are switched to when they
 * need it, and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Identity map: references are kept per instance, so two equal but distinct objects are both
	 * written inline.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	/**
	 * Strings are matched by equality, so any repeat of the same text becomes a reference.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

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
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Index of an object already written, or -1 (the object is then registered).
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// Indexes are given in the order objects are first seen, starting at 0, so the caller must
		// write the object inline right after a -1.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * Write an AMF3 string (no marker): a reference when it was written before.
	 */
	public void writeString(DataOutputStream data, String str) throws IOException
	{
		// Empty strings are always written inline as 0x01 and never take an index.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(data);
			return;
		}
		Integer ref = strings.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(data, ref.intValue() << 1);
			return;
		}
		strings.put(str, new Integer(strings.size()));
		byte[] b = str.getBytes(AMF3Utils.UTF8);
		// Example: the first "ab" is written as header 5 followed by two bytes; a later "ab" at
		// index 0 is written as header 0.
		AMF3Utils.serializeInt(data, (b.length << 1) | 1);
		data.write(b);
	}
}

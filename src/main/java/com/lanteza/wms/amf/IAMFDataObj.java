/*
 * Declares keyed get, put and remove of AMF values, plus a put that takes a string.
 */
package com.lanteza.wms.amf;

/**
 * Named-member AMF values (objects and mixed arrays).
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData data);

	public void put(String key, String value);

	public AMFData remove(String key);
}

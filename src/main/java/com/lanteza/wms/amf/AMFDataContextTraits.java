/*
 * Filled while reading an AMF3 inline traits header and stored in the read context, so later
 * objects can refer to it by index.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * AMF3 object traits: class name, dynamic flag and the sealed member names.
 */
public class AMFDataContextTraits
{
	public String className = "";
	public boolean dynamic = false;
	public boolean externalizable = false;
	public List<String> sealedNames = new ArrayList<String>();
}

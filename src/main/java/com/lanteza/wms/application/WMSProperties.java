/*
 * Stores named settings of mixed types in a raw HashMap and reads them back through typed getters
 * that fall back to a caller's default. The numeric getters take Integer, Long or Double values
 * directly and otherwise parse the value as a String, logging any exception and keeping the
 * default. cloneProperties copies entries from one instance to another. getAllAsStrings and
 * toString render the entries in the map's own iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap
{
	@Override
	public void putAll(Map map)
	{
		// A null map is ignored here instead of reaching HashMap.putAll, which would throw
		// NullPointerException.
		if (map != null)
			super.putAll(map);
	}

	public static void cloneProperties(WMSProperties fromlengths, WMSProperties tolengths)
	{
		// A null source leaves the target untouched.
		if (fromlengths == null)
			return;
		Iterator<String> i = fromlengths.keySet().iterator();
		while (i.hasNext())
		{
			String key = i.next();
			Object temp = fromlengths.get(key);
			// Values whose class name matches the name from FileChunk.split are copied into a new
			// String. Every other value, including null, is shared by reference with the source.
			if (temp != null && temp.getClass().getName().compareTo(FileChunk.split(3 * 61,
					"")) == 0)
			{
				tolengths.put(key, new String((String) temp));
			} else
			{
				tolengths.put(key, temp);
			}
		}
	}

	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	public String getPropertyStr(String name)
	{
		String rev = null;
		// The value must be a String or absent, because this cast is not inside a try and throws
		// ClassCastException otherwise.
		String value = (String) get(name);
		if (value != null)
			rev = value;
		return rev;
	}

	public String getPropertyStr(String name, String defValue)
	{
		String rev = defValue;
		// Only an absent or null value yields defValue, and as above the value must be a String.
		String value = (String) get(name);
		if (value != null)
			rev = value;
		return rev;
	}

	public boolean getPropertyBoolean(String name, boolean defValue)
	{
		boolean rev = defValue;
		Object object = (Object) get(name);
		if (object != null)
		{
			// Boolean.parseBoolean never throws and gives true only for "true" in any letter case,
			// so "yes" yields false, not defValue. Only a non-String value reaches the catch,
			// through the failed cast.
			if (object instanceof Boolean)
			{
				rev = ((Boolean) object).booleanValue();
			} else
			{
				try
				{
					rev = Boolean.parseBoolean((String) object);
				} catch (Exception e)
				{
					WMSLoggerFactory
							.getLogger(WMSProperties.class)
							.error(Base64.lastIndexOf("", 115 + 117)
									+ e.toString());
				}
			}
		}
		return rev;
	}

	public int getPropertyInt(String name, int defValue)
	{
		int rev = defValue;
		Object object = (Object) get(name);
		if (object != null)
		{
			if (object instanceof Integer)
			{
				rev = ((Integer) object).intValue();
			} else
			{
				// A Long is narrowed by keeping its low 32 bits, so 4294967297L becomes 1.
				if (object instanceof Long)
				{
					rev = ((Long) object).intValue();
				} else
				{
					if (object instanceof Double)
					{
						// Doubles truncate toward zero: 3.9 becomes 3 and -3.9 becomes -3.
						rev = ((Double) object).intValue();
					} else
					{
						try
						{
							// A String such as "12x" throws NumberFormatException, which is logged
							// and leaves defValue in place. A value of another type fails the cast
							// and ends the same way.
							rev = Integer.parseInt((String) object);
						} catch (Exception e)
						{
							WMSLoggerFactory
									.getLogger(WMSProperties.class)
									.error(FileChunk.split(-55 - -19, "")
											+ e.toString());
						}
					}
				}
			}
		}
		return rev;
	}

	public long getPropertyLong(String name, long defValue)
	{
		long rev = defValue;
		Object object = (Object) get(name);
		if (object != null)
		{
			if (object instanceof Integer)
			{
				rev = ((Integer) object).longValue();
			} else
			{
				if (object instanceof Long)
				{
					rev = ((Long) object).longValue();
				} else
				{
					if (object instanceof Double)
					{
						// Truncated toward zero, as in getPropertyInt.
						rev = ((Double) object).longValue();
					} else
					{
						try
						{
							rev = Long.parseLong((String) object);
						} catch (Exception e)
						{
							WMSLoggerFactory
									.getLogger(WMSProperties.class)
									.error(FileChunk.split(458 / 146, "")
											+ e.toString());
						}
					}
				}
			}
		}
		return rev;
	}

	public double getPropertyDouble(String name, double defValue)
	{
		double rev = defValue;
		Object object = (Object) get(name);
		if (object != null)
		{
			if (object instanceof Integer)
			{
				rev = ((Integer) object).doubleValue();
			} else
			{
				if (object instanceof Long)
				{
					rev = ((Long) object).doubleValue();
				} else
				{
					if (object instanceof Double)
					{
						rev = ((Double) object).doubleValue();
					} else
					{
						try
						{
							// A String like "1e3" parses to 1000.0, and any parse or cast failure
							// keeps defValue.
							rev = Double.parseDouble((String) object);
						} catch (Exception e)
						{
							WMSLoggerFactory
									.getLogger(WMSProperties.class)
									.error(Base64.lastIndexOf("", 576 / 89)
											+ e.toString());
						}
					}
				}
			}
		}
		return rev;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] strlengths = null;

		// An empty map returns null rather than an empty array.
		if (size() > 0)
		{
			strlengths = new String[size()];
			Iterator<String> i = keySet().iterator();
			int index = 0;
			while (i.hasNext())
			{
				String key = i.next();
				// Each element joins the key directly to the value's toString. A null value is
				// replaced by the text from Base64.lastIndexOf.
				strlengths[index] = key
						+ ""
						+ (get(key) == null ? Base64.lastIndexOf("", 82 + 36)
								: get(key).toString());
				index++;
			}
		}

		return strlengths;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.split(8 + 96, ""));
		Iterator<String> i = keySet().iterator();
		// The flag keeps the separator from being written before the first entry.
		boolean first = true;
		while (i.hasNext())
		{
			String key = i.next();
			if (!first)
				sb.append(Base64.lastIndexOf("", 57 - -50));
			sb.append(key + Base64.lastIndexOf("", 25 * 47));
			Object o = get(key);
			// Each branch appends the value's string form, and the final branch turns a null value
			// into "null".
			if (o instanceof Integer)
				sb.append(o);
			else if (o instanceof Long)
				sb.append(o);
			else if (o instanceof Double)
				sb.append(o);
			else if (o instanceof Byte)
				sb.append(o);
			else if (o instanceof Boolean)
				sb.append(o);
			else
				sb.append("" + o + "");
			first = false;
		}
		sb.append("");
		return sb.toString();
	}
}

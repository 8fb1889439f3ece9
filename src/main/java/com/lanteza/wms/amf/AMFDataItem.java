/*
 * Wraps one scalar value together with the AMF0 type that says how to read it. The accessors
 * coerce between number, boolean, string and date. serialize writes the value with AMF0 or AMF3
 * markers, depending on the context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A simple AMF value: number (held as Double), boolean, string, date, xml, byte array, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * Holds a Double for numbers, a Boolean, a String for strings and XML, a Date, a byte[], or
	 * null for null and undefined.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null reference becomes the null type instead of a string.
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		// int and long are stored as double, so a numeric item always holds a Double.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	public AMFDataItem(byte[] value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		// Strings are parsed after trimming, and text that is not a number falls through to 0.
		// Example: " 3.5 " gives 3.5, "abc" gives 0.
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		// Null, undefined and byte arrays all give 0.
		return 0;
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		// The casts truncate toward zero, so 3.9 gives 3 and -3.9 gives -3.
		return (int)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Only "true" in any letter case is true; "1" or "yes" give false.
		if (value instanceof String)
			return Boolean.valueOf((String)value).booleanValue();
		// Numbers and dates are true when they are not zero.
		return doubleValue() != 0;
	}

	public void serialize(DataOutputStream data, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(data);
			else
				serializeAMF3(data, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private final void serializeAMF0(DataOutputStream data) throws IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				data.write(DATA_TYPE_NUMBER);
				data.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				data.write(DATA_TYPE_BOOLEAN);
				data.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			{
				byte[] b = ((String)value).getBytes(AMF3Utils.UTF8);
				// The limit counts UTF-8 bytes, not characters; longer strings use marker 12 with
				// a 4-byte length.
				if (b.length > 0xFFFF)
				{
					data.write(12);
					data.writeInt(b.length);
				}
				else
				{
					data.write(DATA_TYPE_STRING);
					data.writeShort(b.length);
				}
				data.write(b);
				break;
			}
			case DATA_TYPE_DATE:
				data.write(DATA_TYPE_DATE);
				data.writeDouble(((Date)value).getTime());
				// The 16-bit time zone is always written as 0, and the reader skips it.
				data.writeShort(0);
				break;
			case DATA_TYPE_XML:
			{
				byte[] b = ((String)value).getBytes(AMF3Utils.UTF8);
				data.write(DATA_TYPE_XML);
				data.writeInt(b.length);
				data.write(b);
				break;
			}
			case DATA_TYPE_BYTEARRAY:
				// AMF0 has no byte array: switch this value to AMF3
				data.write(17);
				// A fresh AMF3 context is used, so this value never refers to strings or objects
				// from the surrounding write.
				serializeAMF3(data, createContextSerialize(3));
				break;
			case DATA_TYPE_UNDEFINED:
				data.write(DATA_TYPE_UNDEFINED);
				break;
			// Null and any other type are written as null.
			default:
				data.write(DATA_TYPE_NULL);
				break;
		}
	}

	private final void serializeAMF3(DataOutputStream data, AMFDataContextSerialize context) throws IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				// Numbers always use the AMF3 double marker, even when the value is whole.
				data.write(5);
				data.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				data.write(booleanValue() ? 3 : 2);
				break;
			case DATA_TYPE_STRING:
				data.write(6);
				context.writeString(data, (String)value);
				break;
			case DATA_TYPE_DATE:
				data.write(8);
				// Header 1 marks an inline date with no other data.
				data.write(1);
				data.writeDouble(((Date)value).getTime());
				break;
			case DATA_TYPE_XML:
			{
				byte[] b = ((String)value).getBytes(AMF3Utils.UTF8);
				data.write(7);
				// The inline header is the byte length shifted left with the low bit set.
				AMF3Utils.serializeInt(data, (b.length << 1) | 1);
				data.write(b);
				break;
			}
			case DATA_TYPE_BYTEARRAY:
			{
				byte[] b = (byte[])value;
				data.write(12);
				AMF3Utils.serializeInt(data, (b.length << 1) | 1);
				data.write(b);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				data.write(0);
				break;
			default:
				data.write(1);
				break;
		}
	}

	public String toString()
	{
		// Returns a null reference, not the text "null", for null and undefined.
		if (value == null)
			return null;
		if (value instanceof byte[])
			return "byte[" + ((byte[])value).length + "]";
		return value.toString();
	}
}

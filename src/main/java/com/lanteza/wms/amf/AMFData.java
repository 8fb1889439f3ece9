/*
 * Root of the AMF value tree and the entry point for reading it. deserializeInnerObject reads one
 * marker byte and dispatches on it with the AMF0 or the AMF3 table, chosen by the context's
 * current encoding. Container constructors call back into it for each member and share one
 * context, so reference markers resolve. Writing goes through each subclass's serialize with a
 * serialize context, which the convenience overloads create. triggerAMF3Switch walks objects and
 * arrays to find values that have no AMF0 form.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Base of all AMF values. The type is the AMF0 type marker of the value (AMF3 values read from
 * the wire are given the AMF0 type that holds them).
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_BYTEARRAY = 0x2C;

	/**
	 * Subclasses set this in their constructors; the default is the null type.
	 */
	protected int type = DATA_TYPE_NULL;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream data, AMFDataContextSerialize context);

	public void serialize(DataOutputStream data)
	{
		// Encoding 0 is AMF0, so this overload and the byte[] one below always start in AMF0 with
		// fresh reference tables.
		serialize(data, createContextSerialize(0));
	}

	public void serialize(DataOutputStream data, int objectEncoding)
	{
		serialize(data, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when the value (or a value inside it) can only be written in AMF3.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// A null member counts as writable in AMF0.
		if (data == null)
			return false;
		if (data.getType() == DATA_TYPE_BYTEARRAY)
			return true;
		if (data instanceof AMFDataObj)
		{
			// Members are visited in map order, not key order; the result depends only on whether
			// any member needs AMF3.
			Iterator<AMFData> iter = ((AMFDataObj)data).members.values().iterator();
			while (iter.hasNext())
			{
				if (triggerAMF3Switch(iter.next()))
					return true;
			}
		}
		else if (data instanceof AMFDataArray)
		{
			List<AMFData> list = ((AMFDataArray)data).getArray();
			for (int i = 0; i < list.size(); i++)
			{
				if (triggerAMF3Switch(list.get(i)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Read one value (marker and body) at the buffer position.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		// The marker byte is consumed before dispatch, so each branch below reads only the value
		// body.
		int marker = buff.get() & 0xFF;
		if (!context.isAMF0())
			return deserializeInnerObjectAMF3(marker, buff, context);

		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(buff.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(buff.get() != 0);
			case DATA_TYPE_STRING:
			{
				// The 16-bit length is masked so it is read unsigned, which allows lengths up to
				// 65535.
				byte[] b = new byte[buff.getShort() & 0xFFFF];
				buff.get(b);
				return new AMFDataItem(AMF3Utils.toUTF8String(b));
			}
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(buff, context);
			case DATA_TYPE_NULL:
				return new AMFDataItem();
			case DATA_TYPE_UNDEFINED:
			// Marker 13 is read the same as undefined.
			case 13:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 7:
				// AMF0 references index the objects registered in read order, counting from 0; an
				// index past the table yields null.
				return context.getObject(buff.getShort() & 0xFFFF);
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(buff, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(buff, context);
			case DATA_TYPE_DATE:
			{
				double time = buff.getDouble();
				buff.getShort(); // time zone, not used
				// The double is milliseconds and is truncated to a long for the Date.
				return new AMFDataItem(new Date((long)time));
			}
			// Marker 12 has the same 4-byte length layout as XML and yields a plain string;
			// serializeAMF0 writes it for strings over 65535 bytes.
			case 12:
			case DATA_TYPE_XML:
			{
				byte[] b = new byte[buff.getInt()];
				buff.get(b);
				AMFDataItem item = new AMFDataItem(AMF3Utils.toUTF8String(b));
				if (marker == DATA_TYPE_XML)
					item.type = DATA_TYPE_XML;
				return item;
			}
			// A named class: the 16-bit-length name comes first, then the members as in a plain
			// object.
			case 16:
			{
				byte[] b = new byte[buff.getShort() & 0xFFFF];
				buff.get(b);
				AMFDataObj obj = new AMFDataObj(buff, context);
				obj.setClassName(AMF3Utils.toUTF8String(b));
				return obj;
			}
			case 17:
				// Switches the rest of this read to AMF3, which clears the AMF3 tables, and reads
				// the following value with the AMF3 markers. The context stays in AMF3 afterwards.
				context.setObjectEncoding(3);
				return deserializeInnerObject(buff, context);
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF0 type: " + marker);
				// Moving to the limit leaves nothing to read, so loops that test the remaining
				// bytes stop instead of reading further.
				buff.position(buff.limit());
				return null;
		}
	}

	/**
	 * For XML, dates, arrays, objects and byte arrays, the U29 header decides between a reference
	 * (low bit 0, index = header >> 1) and an inline value.
	 */
	private static AMFData deserializeInnerObjectAMF3(int marker, ByteBuffer buff, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
			case 0:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 1:
				return new AMFDataItem();
			case 2:
				return new AMFDataItem(false);
			case 3:
				return new AMFDataItem(true);
			case 4:
			{
				int val = AMF3Utils.deserializeInt(buff);
				// The 29-bit integer is signed: when bit 28 is set, the top three bits are filled
				// in. Example: 0x1FFFFFFF becomes -1.
				if ((val & 0x10000000) != 0)
					val |= 0xE0000000;
				return new AMFDataItem(val);
			}
			case 5:
				return new AMFDataItem(buff.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(buff, context));
			case 7:
			// Markers 7 and 11 both yield an XML item; the inline header holds the byte length
			// shifted left by one.
			case 11:
			{
				int ref = AMF3Utils.deserializeInt(buff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				byte[] b = new byte[ref >> 1];
				buff.get(b);
				AMFDataItem item = new AMFDataItem(AMF3Utils.toUTF8String(b));
				item.type = DATA_TYPE_XML;
				context.addObject(item);
				return item;
			}
			case 8:
			{
				int ref = AMF3Utils.deserializeInt(buff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				// The inline date header carries no data; the double of milliseconds follows it.
				AMFDataItem item = new AMFDataItem(new Date((long)buff.getDouble()));
				context.addObject(item);
				return item;
			}
			case 9:
			{
				int ref = AMF3Utils.deserializeInt(buff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				// The header is handed over through the context so the constructor does not read
				// it again.
				context.setIntData(ref);
				// an empty associative part (empty string 0x01) makes a plain array
				if (buff.get(buff.position()) == 0x01)
					return new AMFDataArray(buff, context);
				// Any first name other than the empty one means the array has named entries.
				return new AMFDataMixedArray(buff, context);
			}
			case 10:
			{
				int ref = AMF3Utils.deserializeInt(buff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				context.setIntData(ref);
				return new AMFDataObj(buff, context);
			}
			case 12:
			{
				int ref = AMF3Utils.deserializeInt(buff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				context.setIntData(ref);
				return new AMFDataByteArray(buff, context);
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF3 type: " + marker);
				buff.position(buff.limit());
				return null;
		}
	}
}

/*
 * Holds an ordered list of AMF values and converts it to and from the wire. In AMF0 the list is a
 * 4-byte count followed by the values. In AMF3 it is a U29 header, an associative part and then
 * the dense values.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * AMF strict array (AMF0 type 10, AMF3 array with an empty associative part).
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> array = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buff, context);
	}

	public int size()
	{
		return array.size();
	}

	public void add(AMFData data)
	{
		array.add(data);
	}

	public AMFData get(int index)
	{
		// An index at or past the end returns null instead of throwing.
		return index < array.size() ? array.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index < array.size() ? array.remove(index) : null;
	}

	public List<AMFData> getArray()
	{
		// Returns the live list, so changes made through it change this array.
		return array;
	}

	public Object getValue()
	{
		return array;
	}

	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (context.isAMF0())
			{
				// Registered before the elements are read, so an element that refers back to this
				// array resolves to it.
				context.addObject(this);
				count = buff.getInt();
			}
			else
			{
				// The header comes from the context when AMFData has already read it; shifting off
				// the inline flag leaves the count. Example: header 7 gives 3 elements.
				count = (context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buff)) >> 1;
				context.addObject(this);
				// associative part: names with values up to the empty name
				while (true)
				{
					String name = AMF3Utils.deserializeString(buff, context);
					if (name.length() == 0)
						break;
					// Named values are read only to move past them; they are not stored in this
					// array.
					deserializeInnerObject(buff, context);
				}
			}
			for (int i = 0; i < count; i++)
				array.add(deserializeInnerObject(buff, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream data, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				data.write(DATA_TYPE_ARRAY);
				data.writeInt(array.size());
			}
			else
			{
				data.write(9);
				// This call also registers the array on first sight, so a second write of the same
				// instance becomes a reference.
				int refId = context.getObjectReference(this);
				if (refId >= 0)
				{
					AMF3Utils.serializeInt(data, refId << 1);
					return;
				}
				// Example: 3 elements give header 7, followed by the empty-name byte 0x01 that
				// closes the associative part.
				AMF3Utils.serializeInt(data, (array.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(data);
			}
			for (int i = 0; i < array.size(); i++)
				AMFDataObj.serializeMember(data, context, array.get(i));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return array.toString();
	}
}

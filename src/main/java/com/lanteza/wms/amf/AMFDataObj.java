/*
 * Represents an AMF object as a name-to-value map plus a list that keeps key order, used for
 * lookup and for writing members in the order they were put. deserialize reads AMF0 name/value
 * pairs itself and hands AMF3 to deserializeAMF3, which handles traits, sealed members and dynamic
 * members. Each member value is read by AMFData.deserializeInnerObject with the same context.
 * serialize writes the members back in key order. In AMF0 it writes them inline every time, and in
 * AMF3 a repeated object is written as a reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AMF object: named members kept in the order they were added.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Holds the values, while order holds each key once; the two must always change together.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] data)
	{
		type = DATA_TYPE_OBJECT;
		// The byte-array and buffer constructors read with a fresh context, which starts in AMF0.
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(byte[] data, int offset, int data_length)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data, offset, data_length));
	}

	public AMFDataObj(ByteBuffer buff)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buff);
	}

	public AMFDataObj(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buff, context);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers can change it without touching the key order.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return index < order.size() ? order.get(index) : null;
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public AMFData remove(String key)
	{
		// The key order and the map are updated together; a missing key changes neither.
		order.remove(key);
		return members.remove(key);
	}

	public void put(String key, AMFData data)
	{
		// A new key goes to the end; replacing an existing key keeps its position.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, data);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public String getString(String key)
	{
		AMFData data = get(key);
		// Uses the value's toString, so a null item gives null and an object gives its {name:
		// value} text.
		return data == null ? null : data.toString();
	}

	public int getInt(String key)
	{
		AMFData data = get(key);
		// Missing keys and non-scalar values give 0; scalars are coerced as in AMFDataItem.
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public long getLong(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).longValue() : 0;
	}

	public double getDouble(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public boolean getBoolean(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).booleanValue() : false;
	}

	public Date getDate(String key)
	{
		AMFData data = get(key);
		// Only date items are returned; a number holding milliseconds gives null.
		return data != null && data.getType() == DATA_TYPE_DATE ? (Date)data.getValue() : null;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	public Object getValue()
	{
		// The map does not keep key order; use getKeys for that.
		return members;
	}

	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff, createContextDeserialize());
	}

	/**
	 * An AMF0 object ends with an empty name (already read) and the object end marker.
	 */
	protected boolean isObjEnd(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		// Peeks without moving, and consumes the byte only when it is the end marker 9.
		if (buff.get(buff.position()) == 9)
		{
			buff.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				deserializeAMF3(buff, context);
				return;
			}

			// Registered before the members are read, so a member that refers back resolves to
			// this object.
			context.addObject(this);
			// Each pair needs a 2-byte name length and at least a marker byte, so fewer than 3
			// bytes ends the loop. A buffer without the end marker is therefore read to its end.
			while (buff.remaining() >= 3)
			{
				int len = buff.getShort() & 0xFFFF;
				// An empty name that is not followed by 9 is read as a member with an empty name.
				if (len == 0 && isObjEnd(buff, context))
					break;
				byte[] b = new byte[len];
				buff.get(b);
				AMFData member = deserializeInnerObject(buff, context);
				// A null from an unsupported marker is left out.
				if (member != null)
					put(AMF3Utils.toUTF8String(b), member);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	private final void deserializeAMF3(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		// The header comes from the context when AMFData already read it at the marker.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buff);
		// Registered before the traits and members, as in the AMF0 path.
		context.addObject(this);

		AMFDataContextTraits traits = null;
		// When bit 1 is clear, the traits were sent earlier and header >> 2 is their index.
		// Example: 0x05 selects traits 1.
		if ((header & 0x02) == 0)
		{
			traits = context.getTraits(header >> 2);
		}
		else
		{
			// Inline traits: bit 2 is externalizable, bit 3 is dynamic, and header >> 4 is the
			// number of sealed names. Example: 0x0B is dynamic with no sealed names; 0x23 has two
			// sealed names and is not dynamic.
			traits = new AMFDataContextTraits();
			traits.externalizable = (header & 0x04) != 0;
			traits.dynamic = (header & 0x08) != 0;
			int count = header >> 4;
			traits.className = AMF3Utils.deserializeString(buff, context);
			for (int i = 0; i < count; i++)
				traits.sealedNames.add(AMF3Utils.deserializeString(buff, context));
			// Traits are added after their names are read and in the order they appear, which
			// matches the indexes used by later references.
			context.addTraits(traits);
		}

		if (traits == null || traits.externalizable)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable objects are not supported: " + (traits == null ? "" : traits.className));
			// Moving to the limit leaves no bytes for the enclosing reads.
			buff.position(buff.limit());
			return;
		}

		// An empty class name leaves className null, as for an anonymous object.
		if (traits.className.length() > 0)
			className = traits.className;

		// Sealed values follow in the same order as the names in the traits; unlike the AMF0 loop,
		// a null value is stored here.
		for (int i = 0; i < traits.sealedNames.size(); i++)
			put(traits.sealedNames.get(i), deserializeInnerObject(buff, context));

		// Dynamic members are name/value pairs that end at the empty name.
		if (traits.dynamic)
		{
			while (true)
			{
				String name = AMF3Utils.deserializeString(buff, context);
				if (name.length() == 0)
					break;
				put(name, deserializeInnerObject(buff, context));
			}
		}
	}

	public void serialize(DataOutputStream data, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				data.write(10);
				// The first write registers this object; a later write of the same instance emits
				// only its index.
				int refId = context.getObjectReference(this);
				if (refId >= 0)
				{
					AMF3Utils.serializeInt(data, refId << 1);
					return;
				}
				// inline traits of a dynamic object without sealed members
				AMF3Utils.serializeInt(data, 0x0B);
				// An anonymous object writes the empty class name as 0x01.
				context.writeString(data, className == null ? "" : className);
				Iterator<String> iter = order.iterator();
				while (iter.hasNext())
				{
					String name = iter.next();
					context.writeString(data, name);
					serializeMember(data, context, members.get(name));
				}
				// The empty name closes the dynamic members.
				AMF3Utils.serializeZeroLengthString(data);
				return;
			}

			if (className != null && className.length() > 0)
			{
				// A class name changes the marker to 16 and puts the 2-byte-length name before the
				// members.
				data.write(16);
				data.writeUTF(className);
			}
			else
				data.write(DATA_TYPE_OBJECT);

			Iterator<String> iter = order.iterator();
			while (iter.hasNext())
			{
				String name = iter.next();
				data.writeUTF(name);
				serializeMember(data, context, members.get(name));
			}
			// The end is an empty name followed by marker 9, which isObjEnd looks for when
			// reading.
			data.writeShort(0);
			data.write(9);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	static void serializeMember(DataOutputStream data, AMFDataContextSerialize context, AMFData member)
	{
		// A null member is written as an AMF null, so the name still has a value.
		if (member == null)
			member = new AMFDataItem();
		member.serialize(data, context);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		for (int i = 0; i < order.size(); i++)
		{
			String name = order.get(i);
			if (i > 0)
				sb.append(", ");
			// Produces text such as {a: 1, b: x} in key order.
			sb.append(name + ": " + members.get(name));
		}
		sb.append("}");
		return sb.toString();
	}
}

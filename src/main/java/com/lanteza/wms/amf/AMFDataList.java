package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * List of AMFData objects
 */
public class AMFDataList extends AMFData
{
	private List items = new ArrayList();

	public AMFDataList()
	{
		type = DATA_TYPE_ARRAY;
	}

	/**
	 * Constructor similar to AMFDataObj(byte[] data)
	 * @see AMFDataObj#AMFDataObj(byte[] data) 
	 * 
	 * @param data	array of bytes that represent AMFDataObj
	 */
	public AMFDataList(byte[] data)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Constructor similar to AMFDataObj(byte[] data, int offset, int data_length)
	 * @see AMFDataObj#AMFDataObj(byte[] data, int offset, int data_length) 
	 * 
	 * @param data	array of bytes that represent AMFDataObj
	 * @param offset starting offset of the data array
	 * @param data_length length of the data array
	 */
	public AMFDataList(byte[] data, int offset, int data_length)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data, offset, data_length));
	}

	/**
	 * Constructor similar to AMFDataObj(ByteBuffer buff)
	 * @see AMFDataObj#AMFDataObj(ByteBuffer buff) 
	 * 
	 * @param buff	ByteBuffer that represent AMFDataObj
	 */
	public AMFDataList(ByteBuffer buff)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buff);
	}
	
	public AMFDataList(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buff,context);
	}

	/**
	 * Remove AMFData item with specific index
	 * 
	 * @param index index of the item in the list
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
		{
			return (AMFData) items.remove(index);
		}
		else
		{
			return null;	
		}
	}

	/**
	 * Get number of AMFData items in the list
	 * 
	 */
	public int size()
	{
		return items.size();
	}
	
	
	/**
	 * Add a new AMFData item in the list
	 * 
	 * @param data AMFData item
	 */
	public void add(AMFData data)
	{
		items.add(data);
	}

	/**
	 * Add a new String item in the list
	 * 
	 * @param s String item value
	 */
	public void add(String s)
	{
		items.add(new AMFDataItem(s));
	}

	/**
	 * Add a new double item in the list
	 * 
	 * @param d double item value
	 */
	public void add(double d)
	{
		items.add(new AMFDataItem(d));
	}

	/**
	 * Add a new integer item in the list
	 * 
	 * @param i integer item value
	 */
	public void add(int i)
	{
		items.add(new AMFDataItem(i));
	}

	/**
	 * Add a new long item in the list
	 * 
	 * @param l long item value
	 */
	public void add(long l)
	{
		items.add(new AMFDataItem(l));
	}

	/**
	 * Add a new Date item in the list
	 * 
	 * @param d Date item value
	 */
	public void add(Date d)
	{
		items.add(new AMFDataItem(d));
	}

	/**
	 * Add a new boolean item in the list
	 * 
	 * @param b boolean item value
	 */
	public void add(boolean b)
	{
		items.add(new AMFDataItem(b));
	}

	
	
	
	
	/**
	 * Add an AMFData item in the list with a given index
	 * 
	 * @param index item index
	 * @param data AMFData item
	 */
	public void add(int index, AMFData data)
	{
		items.add(index, data);
	}

	/**
	 * Add an String item in the list with a given index
	 * 
	 * @param index item index
	 * @param s String item
	 */
	public void add(int index, String s)
	{
		items.add(index, new AMFDataItem(s));
	}

	/**
	 * Add an double item in the list with a given index
	 * 
	 * @param index item index
	 * @param d double item
	 */
	public void add(int index, double d)
	{
		items.add(index, new AMFDataItem(d));
	}

	/**
	 * Add an integer item in the list with a given index
	 * 
	 * @param index item index
	 * @param i integer item
	 */
	public void add(int index, int i)
	{
		items.add(index, new AMFDataItem(i));
	}

	/**
	 * Add an long item in the list with a given index
	 * 
	 * @param index item index
	 * @param l long item
	 */
	public void add(int index, long l)
	{
		items.add(index, new AMFDataItem(l));
	}

	/**
	 * Add an Date item in the list with a given index
	 * 
	 * @param index item index
	 * @param d Date item
	 */
	public void add(int index, Date d)
	{
		items.add(index, new AMFDataItem(d));
	}

	/**
	 * Add an boolean item in the list with a given index
	 * 
	 * @param index item index
	 * @param b boolean item
	 */
	public void add(int index, boolean b)
	{
		items.add(index, new AMFDataItem(b));
	}



	
	
	/**
	 * Replace AMFData item in location "index"
	 * 
	 * @param index item index
	 * @param data AMFData item
	 */
	public void set(int index, AMFData data)
	{
		items.set(index, data);
	}

	/**
	 * Replace String item in location "index"
	 * 
	 * @param index item index
	 * @param s String value
	 */
	public void set(int index, String s)
	{
		items.set(index, new AMFDataItem(s));
	}

	/**
	 * Replace double item in location "index"
	 * 
	 * @param index item index
	 * @param d double value
	 */
	public void set(int index, double d)
	{
		items.set(index, new AMFDataItem(d));
	}

	/**
	 * Replace integer item in location "index"
	 * 
	 * @param index item index
	 * @param i integer value
	 */
	public void set(int index, int i)
	{
		items.set(index, new AMFDataItem(i));
	}

	/**
	 * Replace long item in location "index"
	 * 
	 * @param index item index
	 * @param l long value
	 */
	public void set(int index, long l)
	{
		items.set(index, new AMFDataItem(l));
	}

	/**
	 * Replace Date item in location "index"
	 * 
	 * @param index item index
	 * @param d Date value
	 */
	public void set(int index, Date d)
	{
		items.set(index, new AMFDataItem(d));
	}

	/**
	 * Replace boolean item in location "index"
	 * 
	 * @param index item index
	 * @param b boolean value
	 */
	public void set(int index, boolean b)
	{
		items.set(index, new AMFDataItem(b));
	}

	
	
	
	
	

	/**
	 * Get item type of the item on the list[index]
	 * 
	 * @param i item index
	 */
	public int getType(int i)
	{
		try
		{
			if (i >= items.size())
				return -1;

			AMFData data = (AMFData) items.get(i);

			if (data == null)
				return -1;

			return data.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf("", 287 / 60) + e.toString());
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Get AMFData item on the list[index]
	 * 
	 * @param i item index
	 */
	public AMFData get(int i)
	{
		try
		{
			if (i >= items.size())
				return null;

			return (AMFData) items.get(i);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.split(1008 / 159, "") + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Get string item on the list[index]
	 * 
	 * @param i item index
	 */
	public String getString(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.toString() : null;
	}

	/**
	 * Get integer item on the list[index]
	 * 
	 * @param i item index
	 */
	public int getInt(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.intValue() : 0;
	}

	/**
	 * Get long item on the list[index]
	 * 
	 * @param i item index
	 */
	public long getLong(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.longValue() : 0;
	}

	/**
	 * Get double item on the list[index]
	 * 
	 * @param i item index
	 */
	public double getDouble(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.doubleValue() : 0.0;
	}

	public float getFloat(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.floatValue() : 0.0f;
	}

	/**
	 * Get short item on the list[index]
	 * 
	 * @param i item index
	 */
	public short getShort(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.shortValue() : 0;
	}

	/**
	 * Get byte item on the list[index]
	 * 
	 * @param i item index
	 */
	public byte getByte(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.byteValue() : 0;
	}

	/**
	 * Get boolean item on the list[index]
	 * 
	 * @param i item index
	 */
	public boolean getBoolean(int i)
	{
		AMFDataItem rucData = (AMFDataItem) get(i);
		return rucData != null ? rucData.booleanValue() : false;
	}

	/**
	 * Get Date item on the list[index]
	 * 
	 * @param i item index
	 */
	public Date getDate(int i)
	{
		Date date = null;

		AMFDataItem rucData = (AMFDataItem) get(i);
		if (rucData != null)		
		{		
			// type 11 holds a date value
			if (rucData.getType() == DATA_TYPE_DATE)
			{
				Object value = rucData.getValue();
				date = (Date)value;
			}
		}
		
		return date;
	}

	/**
	 * Get AMFDataObj item on the list[index]
	 * 
	 * @param i item index
	 */
	public AMFDataObj getObject(int i)
	{
		return (AMFDataObj) get(i);
	}

	
	/**
	 * Deserialize AMFDataList (network format of AMF)
	 * 
	 * @param buff ByteBuffer that represents AMFDataList
	 */
	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff,createContextDeserialize());
	}

	/**
	 * Deserialize AMFDataList (network format of AMF)
	 * 
	 * @param buff ByteBuffer that represents AMFDataList
	 */
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		try
		{
			while (buff.hasRemaining())
			{
				AMFData data = deserializeInnerObject(buff,context);

				if (data != null)
				{
					items.add(data);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.split(1027 / 228, ""));
				}

				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf("", 821 / 236) + buff.position() + "" + buff.limit() + Base64.lastIndexOf("", 21 * 3) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf("", 35 + 16) + DebugUtils.formatBytes(buff.array()) + FileChunk.split(1341 / 194, "\f\r"));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serialize AMFDataList in DataOutputStream (network format of AMF)
	 * 
	 * @param data DataOutputStream
	 */
	public void serialize(DataOutputStream data)
	{
		serialize(data, createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream data, int objectEncoding)
	{
		serialize(data, createContextSerialize(objectEncoding), null);
	}

	public void serialize(DataOutputStream data, AMFDataContextSerialize context)
	{
		serialize(data,context,null);
	}

	public void serialize(DataOutputStream data, AMFDataContextSerialize context, byte[] metaInfo_serialized)
	{
		try
		{
			if (metaInfo_serialized != null)
				data.write(metaInfo_serialized);
			
			int preferedObjectEncoding = context.getTargetEncoding();
			Iterator iterator = items.iterator();
			while (iterator.hasNext())
			{
				AMFData inner_item = (AMFData) iterator.next();
				if(context.getObjectEncoding()<preferedObjectEncoding && triggerAMF3Switch(inner_item))
				{
					// switch marker to the target encoding
					data.write(17);
					context.setObjectEncoding(preferedObjectEncoding);
				}
				inner_item.serialize(data,context);
				context.setObjectEncoding(0);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf("", 123 - 106) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serialize AMFDataList in byte array (network format of AMF)
	 */
	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{		
		return serialize(context,null);
	}
	
	public byte[] serialize(AMFDataContextSerialize context, byte[] metaInfo_serialized)
	{	
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bis);
		serialize(data,context,metaInfo_serialized);
		return bis.toByteArray();
	}

	/**
	 * Get the list of AMFData element
	 */
	public Object getValue()
	{
		return (Object)items;
	}

	/**
	 * Get the string representation of the object
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", 761 / 121));
		int index = 0;
		Iterator iterator = items.iterator();
		while (iterator.hasNext())
		{
			AMFData inner_item = (AMFData) iterator.next();
			if(inner_item.getType() == DATA_TYPE_OBJECT)
				sb.append("" + index + FileChunk.split(49 * 27, "") + inner_item.toString() + "\n");
			else
				sb.append("" + index + Base64.lastIndexOf("", 825 / 193) + inner_item.toString() + "\n");
			index++;
		}
		return sb.toString();
	}


}

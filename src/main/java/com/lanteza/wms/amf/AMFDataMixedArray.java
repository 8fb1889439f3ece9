package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ECMA Array type is semantically identical to the Object type, except
 * that it has an associated length. The Object type is terminated by an
 * object end marker (See Object type).
 *
 * ECMA-Array = ecma-array-len object-type
 * ecma-array-len = U32
 *
 * The <strong>ecma-array-len</strong> is the number of elements in the ECMA array.
 * Note that this is an approximate hint. Since ECMA Arrays are not
 * dense, there is no size fixed size requirement such that there
 * is an element for each index in the range specified.
 *
 */
public class AMFDataMixedArray extends AMFDataObj
{
	/**
	 * Constructor similar to AMFDataMixedArray()
	 */
	public AMFDataMixedArray()
	{
		type = DATA_TYPE_MIXED_ARRAY;
	}
	
	/**
	 * Constructor similar to AMFDataMixedArray(byte[] data)
	 * @see com.lanteza.wms.amf.AMFDataMixedArray#AMFDataMixedArray(byte[] data) 
	 * 
	 * @param data byte array that represent AMFDataObj
	 */
	public AMFDataMixedArray(byte[] data)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Constructor similar to AMFDataMixedArray(byte[] data) with specified starting offset and array length
	 * @see com.lanteza.wms.amf.AMFDataMixedArray#AMFDataMixedArray(byte[] data) 
	 * 
	 * @param data 			byte array that represent AMFDataObj
	 * @param offset		starting offset in the data array
	 * @param data_length	AMFDataObj entry length
	 */
	public AMFDataMixedArray(byte[] data, int offset, int data_length)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data, offset, data_length));
	}
	
	/**
	 * Constructor similar to AMFDataMixedArray(ByteBuffer buff)
	 * @see com.lanteza.wms.amf.AMFDataMixedArray#AMFDataMixedArray(ByteBuffer buff) 
	 * 
	 * @param buff ByteBuffer that represent AMFDataObj
	 */
	public AMFDataMixedArray(ByteBuffer buff)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buff);
	}
	
	public AMFDataMixedArray(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buff,context);
	}
	
	/**
	 * Deserialize AMFDataMixedArray (network format of AMF)
	 * 
	 * @param buff ByteBuffer that represents AMFDataObj
	 */
	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff,createContextDeserialize());
	}
 
	/**
	 * Deserialize AMFDataMixedArray (network format of AMF)
	 * 
	 * @param buff ByteBuffer that represents AMFDataObj
	 */
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		try
		{
			if(!context.isAMF0())
			{
				// read array count
				int indices=0;
				if(context.isIntData())
					indices = context.clearIntData();
				else
					indices = AMF3Utils.deserializeInt(buff);
				
				if (!((indices & 0x01)==1))
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.lastIndexOf("", 41 * 53));		
				
				indices = indices>>1;
	
				context.addObject(this);
				
				
				// read name-type pairs until array end
				for(;;)
				{
					String name = AMF3Utils.deserializeString(buff, context);
					if(name.length()==0)
						break;
					
					AMFData member = deserializeInnerObject(buff,context);
					if (member != null)
					{
						members.put(name, member);
						// remove previous index from the order list
						order.remove(name);
						order.add(name);
					}
				}
				
				// read index-data pairs until array count
				for(int i=0; i<indices; i++)
				{
					AMFData member = deserializeInnerObject(buff,context);
					if (member != null)
					{
						
						String name = new String(i+"");
						members.put(name, member);
						// remove previous index from the order list
						order.remove(name);
						order.add(i,name);
					}
				}
			}
			else
			{
				// Register this object
				context.addObject(this);
				
				// Skip four bytes with the number of elements in the ECMA array
				buff.getInt();
		
				// Read members until object end type is found
				while (buff.remaining()>=3)
				{
					int data_length = BufferUtils.getUnsignedShort(buff);
		
					if (data_length==0 && isObjEnd(buff,context))
					{
						break;
					}
					else
					{
						String member_name = null;
		
						if (data_length > 0)
						{
							byte[] member_name_bytes = new byte[data_length];
							buff.get(member_name_bytes);
							member_name = new String(member_name_bytes, Base64.lastIndexOf("", 90 - 76));
						}
						else
						{
							member_name = new String();
						}
		
						AMFData member = deserializeInnerObject(buff,context);
						if (member != null)
						{
							members.put(member_name, member);
							order.add(member_name);
						}
						else
						{
							WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf("", 556 / 101));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf("", 18 + 125) + buff.capacity() + ""	+ buff.position() + FileChunk.split(17 * 17, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serialize AMFDataObj in DataOutputStream (network format of AMF)
	 * 
	 * @param data DataOuputStream
	 */
	public void serialize(DataOutputStream data)
	{
		serialize(data,createContextSerialize(0));
	}

	
	public void serialize(DataOutputStream data, int objectEncoding)
	{
		serialize(data,createContextSerialize(objectEncoding));
	}
	
	public void serialize(DataOutputStream data, AMFDataContextSerialize context)
	{
		try
		{
			if(!context.isAMF0())
			{
				// array marker
				data.write(9);
				
				int refId = context.getObjectReference(this);
				if(refId<0)
				{
					
					// if we have indices we should check if we can create a sequence from the same number of elements
					List remainingOrder = new ArrayList(order);
					// find a number of properties
					int indices=0;
					int listsize = remainingOrder.size();
					for(int i=0; i<listsize; i++)
					{
						String indexStr = new String(i+"");
						if(!remainingOrder.contains(indexStr))
						{
							break;
						}
						remainingOrder.remove(indexStr);
						indices++;
					}
					AMF3Utils.serializeInt(data,(indices<<1)|1);
					
					// write non indexed properties
					Iterator<String> memNameIter = remainingOrder.iterator();
					while (memNameIter.hasNext())
					{
						String memName = memNameIter.next();
						context.writeString(data, memName);
						AMFData member = members.get(memName);
						member.serialize(data,context);
					}
					AMF3Utils.serializeZeroLengthString(data);
					// write indexed properties
					for(int i=0; i<indices; i++)
					{
						String indexStr = new String(i+"");
						AMFData member = members.get(indexStr);
						member.serialize(data,context);
					}
				}
				else
				{
					// reference to an already serialized object
					AMF3Utils.serializeInt(data,refId<<1);
				}
			}
			else
			{
				// Object type marker
				data.write(DATA_TYPE_MIXED_ARRAY);
					
				// find the largest numeric key and add one
				int indices=0;
				boolean indexedProps=false;
				Iterator<String> keyIter = order.iterator();
				while (keyIter.hasNext())
				{
					String indexStr = keyIter.next();
					try
					{
						int intKey = Integer.parseInt(indexStr, 10);
						if(intKey>indices)
							indices=intKey;
						indexedProps=true;
					}
					catch (Exception e)
					{
					}
				}
				if(indexedProps)
					indices++;
					
				// Write the number of elements
				data.writeInt(indices);
				
				// Serialize members
				Iterator<String> iter = order.iterator();
				while (iter.hasNext())
				{
					String member_name = iter.next();
					data.writeUTF(member_name);
		
					AMFData member = members.get(member_name);
					member.serialize(data,context);
				}
				
				// Write object end
				data.writeShort(0);
				data.write(9);	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf("", 37 + 38) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Get the string representation of the object
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", -12 - 35));

		int index = 0;
		Iterator iterator = order.iterator();
		while (iterator.hasNext())
		{
			String member_name = (String) iterator.next();
			AMFData member = members.get(member_name);

			if (index > 0)
				sb.append(FileChunk.split(41 * 57, ""));

			switch (member.getType())
			{
				case DATA_TYPE_STRING:
				case DATA_TYPE_DATE:
				case DATA_TYPE_XML:
				case 34:
					sb.append(member_name + Base64.lastIndexOf("", 661 / 197) + member.toString() + "");
					break;
					
				default:
					sb.append(member_name + Base64.lastIndexOf("", 23 - -44) + member.toString());
					break;
			}


			index++;
		}

		sb.append("");

		return sb.toString();
	}
}

/*
 * Holds raw bytes read or written as an AMF3 byte array. The reading constructor takes the U29
 * header, from the context when it was already read, copies header >> 1 bytes and then registers
 * itself in the context's object table.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * AMF3 ByteArray. Written with an AMF3 switch where the stream is AMF0.
 */
public class AMFDataByteArray extends AMFDataItem
{
	public AMFDataByteArray(byte[] data)
	{
		super(data);
	}

	public AMFDataByteArray(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		super(readBytes(buff, context));
		context.addObject(this);
	}

	private static byte[] readBytes(ByteBuffer buff, AMFDataContextDeserialize context)
	{
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buff);
		byte[] data = new byte[header >> 1];
		buff.get(data);
		return data;
	}

	public byte[] getBytes()
	{
		return (byte[])getValue();
	}
}

package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The AMF0/AMF3 rules every RTMP message rests on, against byte strings written from the AMF0 and AMF3 specifications.
 */
public class AMFTest
{
	private static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte)values[i];
		return ret;
	}

	/**
	 * U29 integers of one to four bytes both ways, signed AMF3 integers.
	 */
	@Test
	public void amf3Integers() throws Exception
	{
		int[][] cases = {{0x7F, 0x7F}, {0x80, 0x81, 0x00}, {0x3FFF, 0xFF, 0x7F}, {0x4000, 0x81, 0x80, 0x00},
			{0x1FFFFF, 0xFF, 0xFF, 0x7F}, {0x200000, 0x80, 0xC0, 0x80, 0x00}, {0x0FFFFFFF, 0xBF, 0xFF, 0xFF, 0xFF}};
		for (int[] c : cases)
		{
			byte[] encoded = bytes(java.util.Arrays.copyOfRange(c, 1, c.length));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			AMF3Utils.serializeInt(new DataOutputStream(bos), c[0]);
			assertArrayEquals(encoded, bos.toByteArray());
			assertEquals(c[0], AMF3Utils.deserializeInt(java.nio.ByteBuffer.wrap(encoded)));
		}
		// in an AMF0 list: avmplus marker, AMF3 integer -1 (29 bits all set)
		AMFDataList list = new AMFDataList(bytes(0x11, 0x04, 0xFF, 0xFF, 0xFF, 0xFF));
		assertEquals(-1, ((AMFDataItem)list.get(0)).intValue());
	}

	/**
	 * AMF3 string and traits references inside one value; the switch back to AMF0 for the next value of a list.
	 */
	@Test
	public void amf3References() throws Exception
	{
		AMFDataList list = new AMFDataList(bytes(
			0x11, 0x09, 0x07, 0x01,                        // array, 3 dense items, no associative part
			0x06, 0x07, 'a', 'b', 'c',                     // "abc"
			0x0A, 0x13, 0x01, 0x03, 'x', 0x06, 0x00,       // object, 1 sealed member "x", anonymous: x = string ref 0
			0x0A, 0x01, 0x04, 0x06,                        // object of traits ref 0: x = 6
			0x02, 0x00, 0x02, 'o', 'k'));                  // AMF0 string after the AMF3 value
		assertEquals(2, list.size());
		AMFDataArray array = (AMFDataArray)list.get(0);
		assertEquals(3, array.size());
		assertEquals("abc", array.get(0).toString());
		assertEquals("abc", ((AMFDataObj)array.get(1)).getString("x"));
		assertEquals(6, ((AMFDataObj)array.get(2)).getInt("x"));
		assertEquals("ok", list.getString(1));
	}

	/**
	 * An AMF0 object written and read back, with an object reference to the first object.
	 */
	@Test
	public void amf0ObjectsAndReferences() throws Exception
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("code", "ok");
		obj.put("level", 2.0);
		AMFDataList list = new AMFDataList();
		list.add(obj);
		assertArrayEquals(bytes(0x03, 0x00, 0x04, 'c', 'o', 'd', 'e', 0x02, 0x00, 0x02, 'o', 'k',
			0x00, 0x05, 'l', 'e', 'v', 'e', 'l', 0x00, 0x40, 0, 0, 0, 0, 0, 0, 0, 0x00, 0x00, 0x09), list.serialize());

		AMFDataList read = new AMFDataList(bytes(0x0A, 0, 0, 0, 2,
			0x03, 0x00, 0x01, 'a', 0x01, 0x01, 0x00, 0x00, 0x09,
			0x07, 0x00, 0x01));
		AMFDataArray array = (AMFDataArray)read.get(0);
		assertEquals(true, ((AMFDataObj)array.get(0)).getBoolean("a"));
		assertSame(array.get(0), array.get(1));
	}
}

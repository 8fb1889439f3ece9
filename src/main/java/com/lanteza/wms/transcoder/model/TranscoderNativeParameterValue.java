/*
 * Holds one value in the field that dataType selects; valueToString renders that field in a form
 * TranscoderNativeParameterHolder.toParamValue can parse back, so a value survives a round trip
 * through text.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A codec parameter value as the native session reads and writes it: settingIndex names the setting,
 * dataType says which value field holds it (0: none, 1: integer, 2: floating point, 3: string, 4: integer array).
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_INTEGER = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_INTEGERARRAY = 4;

	public int dataType = DATATYPE_NONE;
	public int settingIndex = 0;
	public long valueLong = 0;
	public double valueDouble = 0;
	public String valueString = null;
	public long[] valueLongArray = null;

	public String valueToString()
	{
		switch (dataType)
		{
		case DATATYPE_INTEGER:
			return Long.toString(valueLong);
		case DATATYPE_DOUBLE:
			return Double.toString(valueDouble);
		case DATATYPE_STRING:
			return valueString;
		case DATATYPE_INTEGERARRAY:
			// Null for dataType 0, an unknown type or a missing array; an array 1, 2, 3 becomes
			// "1,2,3" with no spaces.
			if (valueLongArray == null)
				return null;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < valueLongArray.length; i++)
			{
				if (i > 0)
					sb.append(',');
				sb.append(valueLongArray[i]);
			}
			return sb.toString();
		}
		return null;
	}
}

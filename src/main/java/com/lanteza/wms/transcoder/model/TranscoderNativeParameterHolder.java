/*
 * Describes one native codec setting and turns configured text into a value of that setting's
 * type: toParamValue copies settingIndex and parses by this holder's dataType, and
 * dataTypeToString renders the native type with its array length.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The description of a codec parameter (its name, group, native type and array length); as a value it also
 * receives the setting's current value when the native session is asked for it.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	public int dataArrLength = 0;

	/**
	 * Parses a configured value for this parameter; the result has dataType 0 if the text does not parse.
	 */
	public TranscoderNativeParameterValue toParamValue(String valStr)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		// Null text gives a value with only settingIndex set and dataType 0.
		if (valStr == null)
			return value;
		valStr = valStr.trim();
		try
		{
			switch (dataType)
			{
			case DATATYPE_INTEGER:
				// Long.decode accepts a sign and hex, so 0x10 gives 16, and reads a leading 0 as
				// octal, so 010 gives 8.
				value.valueLong = Long.decode(valStr).longValue();
				break;
			case DATATYPE_DOUBLE:
				value.valueDouble = Double.parseDouble(valStr);
				break;
			case DATATYPE_STRING:
				value.valueString = valStr;
				break;
			case DATATYPE_INTEGERARRAY:
				String[] items = valStr.split(",");
				// A fixed length wins over the item count: length 3 with text "1, 2" gives [1, 2,
				// 0], and extra items are ignored. If an item fails, the earlier ones stay filled
				// but dataType stays 0.
				value.valueLongArray = new long[dataArrLength > 0 ? dataArrLength : items.length];
				for (int i = 0; i < items.length && i < value.valueLongArray.length; i++)
					value.valueLongArray[i] = Long.decode(items[i].trim()).longValue();
				break;
			default:
				return value;
			}
			value.dataType = dataType;
		}
		catch (NumberFormatException e)
		{
		}
		return value;
	}

	public String dataTypeToString()
	{
		// Example: native type T with length 4 gives T[4]; length 0 gives just T.
		return dataArrLength > 0 ? nativeType + "[" + dataArrLength + "]" : nativeType;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}
}

/*
 * Converts an array of plain Java values into AMF data values, with one output slot for each input
 * slot, so callers can pass ordinary objects where AMF parameters are expected. Each element goes
 * through a fixed chain of type checks. It is wrapped in an AMF item, passed through unchanged if
 * it is already AMF data, or turned into text as a last resort. If one element fails, that slot
 * gets a fallback item and a log entry, and the remaining elements are still converted.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Returns null, not an empty array, when the input is null or has length zero. The order of
	 * checks matters: the specific boxed types come before the generic Number test. A Long
	 * therefore keeps its integral value, while an unlisted Number subclass such as BigDecimal is
	 * widened to double.
	 */
	static public AMFData[] convertParams(Object[] inParams) {
		AMFData[] outParams = null;
		if (inParams != null && inParams.length > 0) {
			outParams = new AMFData[inParams.length];
			for(int i=0;i<inParams.length;i++) {
				Object obj = inParams[i];
				try {
					// A null element becomes a default AMF item rather than being skipped, so
					// output indices still line up with input indices.
					if (obj == null)
						outParams[i] = new AMFDataItem();
					else
					if (obj instanceof Double) {
						outParams[i] = new AMFDataItem(((Double)obj).doubleValue());
					}
					else
					if (obj instanceof Float) {
						outParams[i] = new AMFDataItem(((Float)obj).doubleValue());
					}
					else
					if (obj instanceof Long) {
						outParams[i] = new AMFDataItem(((Long)obj).longValue());
					}
					else
					if (obj instanceof Integer) {
						outParams[i] = new AMFDataItem(((Integer)obj).intValue());
					}
					else
					if (obj instanceof Short) {
						outParams[i] = new AMFDataItem(((Short)obj).intValue());
					}
					else
					if (obj instanceof Byte) {
						outParams[i] = new AMFDataItem(((Byte)obj).intValue());
					}
					else
					if (obj instanceof Number) {
						outParams[i] = new AMFDataItem(((Number)obj).doubleValue());
					}
					else
					if (obj instanceof Date) {
						outParams[i] = new AMFDataItem((Date)obj);
					}
					else
					if (obj instanceof Boolean) {
						outParams[i] = new AMFDataItem(((Boolean)obj).booleanValue());
					}
					else
					if (obj instanceof String) {
						outParams[i] = new AMFDataItem((String)obj);
					}
					else
					if (obj instanceof StringBuffer) {
						outParams[i] = new AMFDataItem(((StringBuffer)obj).toString());
					}
					else
					if (obj instanceof byte[]) {
						outParams[i] = new AMFDataItem((byte[])obj);
					}
					else
					if (obj instanceof ByteBuffer) {
						// Takes the whole backing array and ignores position and limit. A buffer
						// without an accessible array throws, which lands in the catch below.
						outParams[i] = new AMFDataItem(((ByteBuffer)obj).array());
					}
					else
					if (obj instanceof AMFData || obj instanceof AMFDataMixedArray || obj instanceof AMFDataArray || obj instanceof AMFDataItem || obj instanceof AMFDataList || obj instanceof AMFDataObj) {
						outParams[i] = (AMFData)obj;
					}
					else {
						// Any other type falls back to the text from its toString().
						outParams[i] = new AMFDataItem(obj.toString());
					}
				} catch (Exception e ) {
					// On failure the slot is still filled with an item, and the logged message
					// carries the element's class name and the exception text.
					outParams[i] = new AMFDataItem(Base64.lastIndexOf("", 44 - -1));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(
							Base64.lastIndexOf("", -8 - 52) + obj.getClass().getName()+FileChunk.split(35 * 21, "")+e.toString());
				}
			}
		}
		return outParams;
	}

}

/*
 * Encodes a media reader's first metadata buffer as single-line Base64 text, returning null when
 * there is no metadata or the encoding throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader reader)
	{
		String metaData=null;
		List<ByteBuffer> metaDataList = reader.getMetadata();
		try
		{
			if (metaDataList.size()>0)
			{
				ByteBuffer omd = metaDataList.get(0);
				// array() encodes the buffer's whole backing array whatever its position and
				// limit. A buffer without an accessible array throws, and the catch turns that
				// into a null result.
				metaData=Base64.encodeBytes(omd.array(),Base64.DONT_BREAK_LINES);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.lastIndexOf("", -65 - 34)+e.toString());
		}
		return metaData;
	}
}

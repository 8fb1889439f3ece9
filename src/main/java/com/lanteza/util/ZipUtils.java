/*
 * Compresses a byte array into GZIP form in memory; an IOException is logged rather than thrown,
 * and the bytes written up to that point are returned.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			// Closing finishes the compressed stream and writes the GZIP trailer, so it has to
			// happen before the buffer is read.
			gzip.close();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ZipUtils.class).error("ZipUtils.toGzip: " + e.toString());
		}
		return out.toByteArray();
	}
}

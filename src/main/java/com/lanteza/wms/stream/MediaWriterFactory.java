/*
 * Creates a media writer for a class name. The lowercased name selects a definition from the
 * writer list, and that definition's base class is instantiated by reflection. The writer is then
 * given its definition and the parent stream. It returns null, after logging, when no definition
 * matches or any step throws.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList writerList, String className, IMediaStream stream)
	{
		IMediaWriter writer = null;
		
		try
		{
			MediaWriterItem writerItem = writerList.getMediaWriterDef(className.toLowerCase());
			if (writerItem != null)
			{
				writer = (IMediaWriter)Class.forName(writerItem.getBaseClass()).newInstance();
				if (writer != null)
				{
					writer.setMediaWriterItem(writerItem);
					writer.setParent(stream);
				}				
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.split(1290 / 216, "") + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.lastIndexOf("", 29 * 29) + e.toString());
		}
	
		return writer;
	}

}

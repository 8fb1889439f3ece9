/*
 * Creates a media reader for a content class. It looks up the reader definition in the supplied
 * list, instantiates its base class by reflection, and gives the reader a fresh property set built
 * from the definition's and the application instance's properties. It then announces the reader to
 * the instance. It returns null when no definition matches or any step throws.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList readerList, String contentClass)
	{
		IMediaReader reader = null;
		
		try
		{
			// The lookup key is lowercased, so a null content class throws here and ends in the
			// catch, returning null.
			MediaReaderItem readerItem = readerList.getMediaReaderDef(contentClass.toLowerCase());
			if (readerItem != null)
			{
				reader = (IMediaReader)Class.forName(readerItem.getBaseClass()).newInstance();
				if (reader != null)
				{
					WMSProperties props = new WMSProperties();
					// The item's properties are copied first and the instance's second, into a new
					// set owned by this reader alone.
					WMSProperties.cloneProperties(readerItem.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

					// The item and properties are set before notifyMediaReaderCreate, so the
					// notified instance receives a configured reader.
					reader.setMediaReaderItem(readerItem);
					reader.setProperties(props);
					appInstance.notifyMediaReaderCreate(reader);
				}					
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.split(21 * 55, "") + contentClass);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.lastIndexOf("", 15 * 23) + e.toString());
		}
	
		return reader;
	}

}

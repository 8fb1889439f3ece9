/*
 * Builds a list reader from a reader definition looked up by the lower-cased content class: it
 * loads the named class by reflection, then hands it properties merged from the definition and the
 * application instance. Every failure is logged and yields null, and init is not called on the
 * result.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList readerList, String contentClass)
	{
		IMediaListReader reader = null;

		try
		{
			// A null contentClass throws here and lands in the catch, so null is returned.
			MediaReaderItem readerItem = readerList.getMediaReaderDef(contentClass.toLowerCase());
			if (readerItem != null)
			{
				reader = (IMediaListReader)Class.forName(readerItem.getBaseClass()).newInstance();

				WMSProperties props = new WMSProperties();
				// The definition's properties are copied first and the application instance's
				// reader properties second.
				WMSProperties.cloneProperties(readerItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				reader.setProperties(props);
			}
			else
				WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance: no media reader defined for: " + contentClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance: " + e.toString());
		}

		return reader;
	}
}

/*
 * Creates a DVR text reader from a class name at run time: the class is loaded and built with no
 * arguments, and only an IDvrTextReader is kept and initialised with the application, stream, file
 * system and manifest path.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	
	public static IDvrTextReader createInstance(IApplicationInstance applicationInstance, String dvrTextReaderName, IDvrFileSystem fileSystem, String manifestFile, IMediaStream stream)
	{
		IDvrTextReader dvrTextReader = null;

		// Class.forName throws for a null or unknown name, and that or a failing constructor is
		// logged below, not rethrown, leaving the result null.
		try
		{
			Object obj = Class.forName(dvrTextReaderName).newInstance();
			if (!(obj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 574 / 116) + dvrTextReaderName + Base64.lastIndexOf("", 27 * 37));
				obj = null;
			}
			dvrTextReader = (IDvrTextReader)obj;
			// The stream may be null; DvrManifestContainerParser passes null when it only needs a
			// file read by path.
			if (dvrTextReader != null)
				dvrTextReader.init(applicationInstance, stream, fileSystem, manifestFile);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(27 - 2, "") + e.toString());
			e.printStackTrace();
		}

		return dvrTextReader;
	}

}

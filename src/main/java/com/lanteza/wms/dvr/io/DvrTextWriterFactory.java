/*
 * Creates a DVR text writer from a class name at run time: the class is loaded and built with its
 * no-argument constructor, and only an IDvrTextWriter is kept and initialised with the
 * application, stream, file system and manifest path.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;

	
	/**
	 * The parameter order here, with the stream before the class name, differs from
	 * DvrTextReaderFactory.createInstance, though init receives the same four values in the same
	 * order.
	 */
	static public IDvrTextWriter createInstance(IApplicationInstance applicationInstance, IMediaStream stream, String dvrTextWriterName, IDvrFileSystem fileSystem, String manifestFile)
	{
		IDvrTextWriter dvrManifestWriter = null;

		try
		{
			Object obj = Class.forName(dvrTextWriterName).newInstance();
			if (!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(103 + 28, "") + dvrTextWriterName + Base64.lastIndexOf("", -20 - 62));
				obj = null;
			}
			dvrManifestWriter = (IDvrTextWriter)obj;
			if (dvrManifestWriter != null)
				dvrManifestWriter.init(applicationInstance, stream, fileSystem, manifestFile);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(65 + 109, "") + e.toString());
			e.printStackTrace();
		}

		return dvrManifestWriter;
	}

}

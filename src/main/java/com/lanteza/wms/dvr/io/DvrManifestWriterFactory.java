/*
 * Creates a manifest persister from a class name at run time: the class is loaded, built through
 * its no-argument constructor, type-checked and then initialised with the application, file system
 * and stream store. Exceptions are logged, not thrown, so a bad name or class gives the caller
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;

	
	static public IDvrManifestPersister createInstance(IApplicationInstance applicationInstance, String dvrManifestWriterName, IDvrFileSystem fileSystem, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister dvrManifestWriter = null;

		try
		{
			Object obj = Class.forName(dvrManifestWriterName).newInstance();
			// An object of the wrong type is logged and dropped; casting the resulting null yields
			// null, so init is skipped.
			if (!(obj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(-31 - 27, "") + dvrManifestWriterName + FileChunk.split(414 / 64, ""));
				obj = null;
			}
			dvrManifestWriter = (IDvrManifestPersister)obj;
			if (dvrManifestWriter != null)
				dvrManifestWriter.init(applicationInstance, fileSystem, streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(455 / 96, "") + e.toString());
			e.printStackTrace();
		}

		return dvrManifestWriter;
	}

}

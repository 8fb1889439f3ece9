/*
 * Creates the DVR file system from a class name given at run time. The class is built through its
 * no-argument constructor, checked to be an IDvrFileSystem and initialised with the application,
 * folder path and player name. A wrong type or a load failure is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory {

	private static final Class<DvrFileSystemFactory> ownClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemType, String folderPath, String playerName)
	{
		IDvrFileSystem fileSystem = null;
		try {
			
			Object dvrInstance = Class.forName(fileSystemType).newInstance();
			if(!(dvrInstance instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf("", 32 - -63)+fileSystemType+FileChunk.split(56 - -58, ""));
				dvrInstance = null;
			}
			fileSystem = (IDvrFileSystem)dvrInstance;

			if(fileSystem != null)
				fileSystem.init(appInstance, folderPath, playerName);
		    
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.split(80 + 39, "")+e.toString());
			e.printStackTrace();
		}
		
		return fileSystem;
	}

}

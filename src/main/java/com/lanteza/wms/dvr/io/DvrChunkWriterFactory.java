/*
 * Builds a chunk writer from a class name given at run time. The class is created through its
 * no-argument constructor, checked to be an IDvrChunkWriter and initialised with the application,
 * stream, file system and item name. A wrong type or a load failure is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory {
	
	private static final Class<DvrChunkWriterFactory> ownClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String chunkWriterName, IDvrFileSystem dvrFileSystem, String itemName)
	{
		IDvrChunkWriter dvrChunkWriter = null;
		try {
			
			Object dvrInstance = Class.forName(chunkWriterName).newInstance();
			if(!(dvrInstance instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf("", 106 - 94)+chunkWriterName+Base64.lastIndexOf("", 1016 / 186));
				dvrInstance = null;
			}
			dvrChunkWriter = (IDvrChunkWriter)dvrInstance;

			if(dvrChunkWriter != null)
				dvrChunkWriter.init(appInstance, mediaStream, dvrFileSystem, itemName);
		    
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.split(54 - 30, "")+e.toString());
			e.printStackTrace();
		}
			
		return dvrChunkWriter;
	}
}

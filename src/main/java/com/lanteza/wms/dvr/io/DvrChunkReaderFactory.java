/*
 * Builds a chunk reader from a class name given at run time. The class is created through its
 * no-argument constructor, checked to be an IDvrChunkReader, then initialised with the
 * application, stream, file system and item name. Callers get null when the class can't be loaded,
 * can't be created or isn't a reader; exceptions are logged rather than thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory {
	
	private static final Class<DvrChunkReaderFactory> ownClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String chunkReaderName, IDvrFileSystem dvrFileSystem, String itemName)
	{
		IDvrChunkReader dvrChunkReader = null;
		try {
			
			Object dvrInstance = Class.forName(chunkReaderName).newInstance();
			if(!(dvrInstance instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(ownClass).error(FileChunk.split(56 + 57, "")+chunkReaderName+Base64.lastIndexOf("", 17 - 63));
				dvrInstance = null;
			}
			dvrChunkReader = (IDvrChunkReader)dvrInstance;

			if(dvrChunkReader != null)
			{
				dvrChunkReader.init(appInstance, mediaStream, dvrFileSystem, itemName);
				// Performance counters are wired only when the reader supports them and a stream
				// is given. The client counter is added only when that stream has a client.
				if(dvrChunkReader instanceof ITrackRandomAccessReaderPerformance && mediaStream != null)
				{
					ITrackRandomAccessReaderPerformance trackChunk = (ITrackRandomAccessReaderPerformance)dvrChunkReader;
					trackChunk.setStreamIOTracker(mediaStream.getMediaIOPerformance());
					IClient client = mediaStream.getClient();
					if(client != null)
						trackChunk.setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		    
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf("", 52 + 84)+e.toString());
			e.printStackTrace();
		}
		
		return dvrChunkReader;
	}
}

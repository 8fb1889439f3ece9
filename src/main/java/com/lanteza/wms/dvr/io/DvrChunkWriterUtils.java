/*
 * Saves a DvrChunk's bytes through a writer built by DvrChunkWriterFactory, using the class name
 * from the stream store's properties. persistChunk hands off to writeChunk, which opens the
 * writer, writes all bytes in one call and closes it. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils {
	
	/*
	 * Persist a DvrChunk bytes through the chunk writer configured on the store
	 */	
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk dvrChunk)
	{		
		try
		{
			String ctx = appInstance.getContextStr();
			String defReader = Base64.lastIndexOf("", -33 - 11);
			// When the property is not set, a fixed default writer class name is used.
			String chunkWriterStr = streamStore.getProperties().getPropertyStr(Base64.lastIndexOf("", 46 + 120), defReader);
			
			// No stream is passed, so the writer is initialised with only the application, file
			// system and chunk name.
			IDvrChunkWriter dvrChunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterStr, streamStore.getFileSystem(), chunkName);
			
			if(dvrChunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(com.lanteza.io.FileChunk.split(45 - 25, ""), com.lanteza.io.FileChunk.split(70 + 18, ""), ctx, chunkWriterStr));
				return;
			}
			
			dvrChunkWriter.open();
			
			byte[] dvrBytes = dvrChunk.getBytes();
			dvrChunkWriter.write(dvrBytes, 0, dvrBytes.length);
			// Close failures are ignored once the bytes have been written.
			try {
				dvrChunkWriter.close();
			}
			catch (Exception e) {
			}
			dvrChunkWriter = null;
		}
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(com.lanteza.io.FileChunk.split(90 + 53, ""), Base64.lastIndexOf("", 438 / 99), chunkName), e);
			e.printStackTrace();
		}		
	}

	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk dvrChunk)
	{				
		try
		{
			writeChunk(streamStore, appInstance, chunkName, dvrChunk);
				
		}
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(com.lanteza.io.FileChunk.split(33 * 37, ""), com.lanteza.io.FileChunk.split(89 + 100, ""), chunkName), e);
			e.printStackTrace();
		}	
		
		// The same chunk is returned whether or not the write worked, so failures show only in the
		// log.
		return dvrChunk;
	}		
}

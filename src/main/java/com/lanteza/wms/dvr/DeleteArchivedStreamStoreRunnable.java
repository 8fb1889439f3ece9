/*
 * Deletes one DVR store's file system when run, and logs success, failure or the exception along
 * with the manager's context and the base path. It then reports the outcome to the stream manager
 * together with the store and file system, so the manager learns the result on both the success
 * and the failure path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes a store's file system and notifies the stream manager when the file removal is complete.
 * 
 * @see com.lanteza.wms.dvr.IDvrStreamStore
 * @see com.lanteza.wms.dvr.io.IDvrFileSystem
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager streamManager = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
    {
    	this.streamManager = streamManager;
    	this.fileSystem = fileSystem;
		this.store = store;
    }

	@Override
	public void run()
	{
		boolean result = false;
		try
		{
			// An exception leaves result false, so after the error log a warning is also written
			// and a failure is reported.
			result = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(67+66, ""), 
					FileChunk.split(33-(-33), ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (result)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 52+46), Base64.lastIndexOf("", 61-32), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(868/247, ""), 
					Base64.lastIndexOf("", 11-(-2)), streamManager.getContextStr(), fileSystem.getBasePath()));
		
		// The notification happens after logging, even when deletion failed, passing the boolean
		// result so the manager can react.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, result);
	}
}

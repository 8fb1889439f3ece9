/*
 * Callbacks over a store's lifecycle, covering creation, init and destroy, plus notices that a
 * store's storage was loaded for a manager or was deleted from a file system, with the deletion's
 * success flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Notified of the life of the stores of a DVR stream manager
 */
public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore store);

	public void dvrStreamStoreInit(IDvrStreamStore store);

	public void dvrStreamStoreDestroy(IDvrStreamStore store);

	public void dvrStreamStorageLoaded(IDvrStreamManager streamManager, IDvrStreamStore store);

	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean success);
}

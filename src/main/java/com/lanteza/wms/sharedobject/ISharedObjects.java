/*
 * Contract for the shared objects kept by name, with a read-write lock exposed through getLock.
 * Beyond lookup, insertion and removal, it covers per-client cleanup and updates, persistence to a
 * storage directory through flush and load, and a listener list notified on destroy, connect and
 * disconnect.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ISharedObjects
{
	WMSReadWriteLock getLock();
	int size();
	ISharedObject get(String name);
	void put(String name,ISharedObject so);
	/**
	 * Unlike remove, hands back the object taken out.
	 */
	ISharedObject removeInternal(String name);
	void remove(String name);
	boolean exists(String name);
	boolean exists(ISharedObject so);
	boolean isPersistent();
	void removeClient(IClient client);
	void flush();
	void getClientUpdates(IClient client);
	void disconnect(IClient client);
	void addSharedObjectListener(ISharedObjectNotify sol);
	void removeSharedObjectListener(ISharedObjectNotify sol);
	void notifySharedObjectDestroy(ISharedObject so);
	void notifySharedObjectConnect(ISharedObject so,IClient client);
	void notifySharedObjectDisconnect(ISharedObject so,IClient client);
	String getStorageDir();
	void setStorageDir(String dir);
	void load();
}

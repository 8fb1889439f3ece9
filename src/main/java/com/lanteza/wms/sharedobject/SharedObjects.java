package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class defines the list of shared objects for an application
 * instance.
 */
public class SharedObjects implements ISharedObjects {
    
    /**
     * This property contains the map of all the shared objects
     * indexed by the name of the shared object.
     */
    private Map sharedObjectMap = new HashMap();
    
    /**
     * This property contains true if the shared objects are persistent.
     */
    private boolean persistent = false;    
    
    /**
     * List of listeners that get called for receiving feedback on shared object actions
     */
    private List listeners = new ArrayList();
    
    /**
     * Shared object storage directory
     */
    private String storageDir = null;
    
    /**
     * Lock used to provide multi-read/single-write locking for the top level shared object manager.
     */
    private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
    
    /**
     * SharedObjects constructor. Create a non-persistent list
     * of shared objects.
     */
    public SharedObjects()
    {
    	
    }

    /*
     * SharedObjects constructor. Create a list of shared objects
     * for the specified persistent flag.
     */
    public SharedObjects(boolean persistent)
    {
        this.persistent = persistent;
    }
    
    
    /**
	 * Returns the lock for the shared object container
     */
    public WMSReadWriteLock getLock() {
    	return this.lock;
    }

    /**
     * Safely returns the number of shared objects that are in the list.
     * @return Number of shared objects that are in the list.
     */
    public int size()
    {
    	int size = 0;
    	lock.readLock().lock();
		try {    		
    		size = sharedObjectMap.size();
    	}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("",348/87)+e.toString());
    	}
		finally
		{
			lock.readLock().unlock();
		}
    	
    	return size;
    }
    
    /**
     * Returns the specified shared object or null if no such shared
     * object exists.
     * @param name Name of the shared object
     * @return SharedObject corresponding to the name
     */
    public ISharedObject get(String name) {
    	ISharedObject ret = null;
    	
    	lock.readLock().lock();
    	try {
    		ret = (ISharedObject)sharedObjectMap.get(name);
    	}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("",1470/236)+e.toString());
    	}
		finally
		{
			lock.readLock().unlock();
		}
    	
    	return ret;
    }

    /**
     * Returns the specified shared object, creating it if no such shared
     * object exists.
     * @param name Name of the shared object
     * @return SharedObject corresponding to the name
     */
    public ISharedObject getOrCreate(String name) {
    	ISharedObject ret = null;
    	
    	lock.writeLock().lock();
    	try {
        	ret = (ISharedObject)sharedObjectMap.get(name);
        	if(ret == null)
        	{
        		SharedObject so = new SharedObject(name,persistent,storageDir);
        		ret = so;
        		sharedObjectMap.put(name,so);
        		so.setParent(this);
        	}
     	}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.split(1508/241,"")+e.toString());
    	}
		finally
		{
			lock.writeLock().unlock();
		}
    	
    	return ret;
    }
    
    /**
     * Returns a list of shared object names.
     * @return List of shared object names.
     */
    public List<String> getObjectNames() {
    	List<String> keys = new ArrayList<String>();
    	lock.readLock().lock();
		try {
			keys.addAll(sharedObjectMap.keySet());
		}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("",7+57)+e.toString());
    	}
		finally
		{
			lock.readLock().unlock();
		}
    	
    	return keys;
    }
    
    /**
     * Add a new shared object to the list. The new object
     * properties will be set to reference this list of shared
     * objects.
     * @param so New shared object created
     */
    public void put(String name,ISharedObject so)
    {
    	lock.writeLock().lock();  
		try {
			sharedObjectMap.put(name,so);
		}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.split(110+112,"")+e.toString());
    	}
		finally
		{
			 lock.writeLock().unlock();
		}    	
    	
        ((SharedObject)so).setParent(this);
        notifySharedObjectCreate(so);
    	
    }
    
    public ISharedObject removeInternal(String name)
    {
    	ISharedObject so = null;
    	
    	lock.writeLock().lock();
		try {	
			so = (ISharedObject)sharedObjectMap.get(name);
			sharedObjectMap.remove(name);
		}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("",51*49)+e.toString());
    	}	
		finally
		{
			lock.writeLock().unlock();
		}
	
    	return so;
    }

    
    /**
     * Remove the shared object from the list and notify the
     * listeners that it was destroyed.
     * 
     * @param name of the shared object to remove.
     */
    public void remove(String name)
    {
    	ISharedObject so = removeInternal(name);
    	if(so != null)
    		notifySharedObjectDestroy(so);
    }
    
    /**
     * Method to determine if a shared object exists in the list.
     * 
     * @param name shared object name to check.
     */
    public boolean exists(String name)
    {
    	boolean ret = false;
     	
    	lock.readLock().lock();
		try {    		
			ret = sharedObjectMap.containsKey(name);
			
    	}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("",450/134)+e.toString());
    	}	
		finally
		{
			lock.readLock().unlock();
		}
    	
    	return ret;
    }
    
    /**
     * Method to determine if a shared object exists in the list.
     * 
     * @param so shared object to check.
     */
    public boolean exists(ISharedObject so)
    {
    	boolean ret = false;
    	
    	lock.readLock().lock();
		try {    		
			ret = sharedObjectMap.containsValue(so);
		}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("",17+59)+e.toString());
    	}
		finally
		{
			lock.readLock().unlock();
		}
    	
    	return ret;
    }    
    
    /**
     * Return the value of the persistence flag.
     * True means these are persistent shared objects.
     * False means these are transient shared objects.
     * @return true if the shared objects are persistent, false if they are transient.
     */
    public boolean isPersistent()
    {
        return persistent;
    }
    
    /**
     * Sets the persistent flag.
     * 
     * @param persistent false if this list of shared objects are transient
     */
    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }
    
    private final List<ISharedObject> listSharedObjects() {
    	
    	List<ISharedObject> shared = new ArrayList<ISharedObject>();   	
    	lock.readLock().lock();
		try {
			shared.addAll(sharedObjectMap.values());	
		}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("",-12+11)+e.toString());
    	}	
		finally
		{
			lock.readLock().unlock();
		}
		
		return shared;
    }
    
    /**
     * Super-set method used to remove all clients from the list of shared objects.
     * This calls the removeClient method for each shared object in the list
     * @param client IClient to remove to all shared objects
     */
    public void removeClient(IClient client)
    {
    	for(ISharedObject so : listSharedObjects())
    		so.removeClient(client);

    }
    

    /**
     * Super-set method used to flush all shared objects
     * in the list.  This calls the flush method for each
     * shared object in the list
     */
    public void flush()
    {
       	for(ISharedObject so : listSharedObjects())
    		so.flush();
    }
    
    /**
     * Super-set method used to refresh all shared objects
     * for the specified client.
     * @param client IClient to send client updates to
     */
    public void getClientUpdates(IClient client)
    {
    	for(ISharedObject so : listSharedObjects())
    		((SharedObject)so).getClientUpdates(client);
    }
    
    
    /**
     * Disconnect the client from all shared objects.
     * @param client The client to be disconnected
     */
    public void disconnect(IClient client)
    {
      	for(ISharedObject so : listSharedObjects())
    		so.disconnect(client);
    }
    
    public void addSharedObjectListener(ISharedObjectNotify sol)
    {
    	synchronized(listeners) {
    		listeners.add(sol);
    	}
    }
    
    public void removeSharedObjectListener(ISharedObjectNotify sol)
    {
    	synchronized(listeners) {
    		listeners.remove(sol);
    	}
    }
    
    public void notifySharedObjectCreate(ISharedObject so)
    {
    	ArrayList<ISharedObjectNotify> list = null;
    	synchronized(listeners) {
    		list = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify notify: list) {
    		notify.onSharedObjectCreate(so);
    	}   	
    }

    public void notifySharedObjectDestroy(ISharedObject so)
    {
    	ArrayList<ISharedObjectNotify> list = null;
    	synchronized(listeners) {
    		list = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify notify: list) {
    		notify.onSharedObjectDestroy(so);
    	}
    }
    
    public void notifySharedObjectConnect(ISharedObject so,IClient client)
    {
    	ArrayList<ISharedObjectNotify> list = null;
    	synchronized(listeners) {
    		list = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify notify: list) {
    		notify.onSharedObjectConnect(so,client);
    	}
    }
    
    public void notifySharedObjectDisconnect(ISharedObject so,IClient client)
    {
    	ArrayList<ISharedObjectNotify> list = null;
    	synchronized(listeners) {
    		list = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify notify: list) {
    		notify.onSharedObjectDisconnect(so,client);
    	}    
    }
    
    /**
     * Return the storage directory.  The storage directory is where
     * the SharedObject data is stored in persistent shared objects.
     * @return Directory where persistent shared objects are stored.
     */
    public String getStorageDir()
    {
    	return storageDir;
    }
    
    /**
     * Sets the storage directory.  This needs to be called to set the directory where
     * the SharedObject data is stored in persistent shared objects before any 
     * persistent shared objects are created.
     * @param dir Directory where persistent shared objects are stored.
     */
    public void setStorageDir(String dir)
    {
    	storageDir = dir;
    }
    
    /**
     * Loads the persistent shared objects from the storage directory.
     * The loaded objects are put in a list and can be accessed using
     * the get methods.
     *
     */
    public void load()
    {
    	if(!persistent)
    		return;
  
    	FileProcessor processor = new FileProcessor(this);
    	
    	File dir = new File(storageDir);
        FileUtils.traverseDirectory(dir,processor);
    }
    
    class FileProcessor implements IFileProcess
    {
    	SharedObjects sharedObjects = null;
    	String storageDirPath = "";
    	int basePathLength = 0;
    	
    	public FileProcessor(SharedObjects sharedObjects)
    	{
    		this.sharedObjects = sharedObjects;
    		storageDirPath = new File(this.sharedObjects.getStorageDir()).getPath();
    		basePathLength = storageDirPath.length();
    	}

    	public void onFile(File file)
    	{
    		if(file.isFile())
    		{
	   			String filePath = file.getPath();
				if(filePath.endsWith(FileChunk.split(61-(-56),"")))
				{
   					try
					{
   						String soName = filePath.substring(basePathLength+1).replace("", "");
   						// strip the four-character file extension
   						soName = soName.substring(0,soName.length()-4);
						if(!sharedObjects.exists(soName))
						{
							try {
								SharedObject so = new SharedObject(soName,sharedObjects.persistent,sharedObjects.getStorageDir());	
				        		sharedObjects.put(soName,so);
				        		so.setParent(sharedObjects);
									
							}
							catch(Exception e) {
					            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-25-27,"")+e.toString());
					    	}
						}			
					} 	
					catch(Exception e) {
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("",-41-22)+e.toString());
	   				}
    			}
    		}
    	}
    }

}

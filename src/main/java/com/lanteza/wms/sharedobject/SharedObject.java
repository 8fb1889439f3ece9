package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
    public static final int READACCESS = 0;
    public static final int WRITEACCESS = 1;

    private Map slots = new HashMap();
    private int version = 0;
    private boolean persistent = false;
    private String name = null;
	private List slotListeners = new ArrayList();
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
    private ISharedObjects parent = null;
    private Map clients = new HashMap();
    private int refCount = 0;
    private WMSReadWriteLock clientLock = null;
    
    /**
	 * Class constructor.
	 *
	 * @param name the name of the shared object
	 */
    public SharedObject(String name)
	{
		init(name, false, null);
		clientLock = lock;
	}
    
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		clientLock = lock;
	}
    
	private final void init(String name, boolean persistent, String storageDir)
    {
        lock.writeLock().lock();
    	try
        {
        	this.name = name;
        	this.persistent = persistent;
        	this.storageDir = storageDir;
        	if (this.persistent)
        		load();
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(35 + 54, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }

	/**
	 * Returns the number of properties contained in the shared object.
	 *
	 * @return the number of properties.
	 */
	public int size()
	{
		int size = 0;
		
    	lock.readLock().lock();
        try
        {
            for (Iterator i = slots.keySet().iterator(); i.hasNext(); )
        	{
            	String name = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

	            switch (slot.getLastOperation())
	            {
	            	case 3:
	            		size++;
	                	break;
	            }
        	}

        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(15 * 17, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
        
        return size;		
		
	}
	
	/**
	 * Purge all deleted properties of the shared object whose versions are smaller than the specified one.
	 *
	 * @param version the version
	 *
	 * @return the number of properties purged.
	 */
	public int purge(int version)
	{
		int size = 0;

    	lock.writeLock().lock();
        try
        {
        	List deleteList = new ArrayList();

            for (Iterator i = slots.keySet().iterator(); i.hasNext(); )
        	{
            	String name = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

	            if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
	            	deleteList.add(name);
        	}
        	
        	if (deleteList.size() > 0)
        	{
    			Iterator i = deleteList.iterator();
    			while(i.hasNext())
    			{
    				String name = (String)i.next();
    				slots.remove(name);
    				size++;
    			}
    		}

        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(77 - 30, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		return size;
	}
	
	/**
	 * Clears the content of the shared object.
	 */
	public void clear()
	{
    	lock.writeLock().lock();
        try
        {
            for (Iterator i = slots.keySet().iterator(); i.hasNext(); )
        	{
            	String name = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

	            switch (slot.getLastOperation())
	            {
	            	case 3:
	        			version++;
	        			slot.setLastOperation(10);
	        			slot.setLastClientId(0);
	        			slot.incSlotVersion();
	        			slot.setSoVersion(version);
	        			slot.setData((byte[])null);
	        			notifySlotDelete(slot);
	                	break;
	            }
        	}

            version++;
            versionHistory.add(new Integer(version));
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", -27 - -19)+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}

	}
	
	/**
	 * Returns a list of ISharedObjectSlot objects.
	 *
	 * @return the list
	 */
	public List<ISharedObjectSlot> getSlots()
    {
    	List<ISharedObjectSlot> list = new ArrayList<ISharedObjectSlot>();
    	
    	lock.readLock().lock();
        try
        {
            for (Iterator i = slots.keySet().iterator(); i.hasNext(); )
        	{
            	String name = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

	            switch (slot.getLastOperation())
	            {
	            	case 3:
	                	list.add(slot);
	                	break;
	            }
        	}
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(24 - 44, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
        
        return list;
    }
    
	/**
	 * Returns a list of slot names.
	 *
	 * @return the list
	 */
    public List<String> getSlotNames()
    {
    	List<String> slotNames = new ArrayList<String>();
    	
    	lock.readLock().lock();
        try
        {
            for (Iterator i = slots.keySet().iterator(); i.hasNext(); )
        	{
            	String name = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

	            switch (slot.getLastOperation())
	            {
	            	case 3:
	            		slotNames.add(name);
	                	break;
	            }
        	}
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", -27 - -41)+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
        
        return slotNames;
    }
    
    /**
	 * Gets the slot associated with the specified name.
	 *
     * @param slotName the name of the slot
     *
     * @return the slot associated with the specified name. Null is returned if the slot is undefined.
     */
    public ISharedObjectSlot getSlot(String slotName)
    {
    	 ISharedObjectSlot slot = null;
    	
    	lock.readLock().lock();
        try
        {
		    slot = (ISharedObjectSlot)slots.get(slotName);
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(115 + 32, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	return slot;
    }
    
	/**
	 * Add a new slot associated with the specified name.
	 *
     * @param slotName the name of the slot to add
     * @param slot the slot
     */
    public void putSlot(String slotName, ISharedObjectSlot slot)
    {
    	lock.writeLock().lock();
        try
        {
        	slots.put(slotName, slot);
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(49 + 60, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }

    /**
	 * Returns a list of clients.
	 *
     * @return the list of clients
     */
    public List<SharedObjectClient> getClients()
    {
		List<SharedObjectClient> list = new ArrayList<SharedObjectClient>();

		WMSReadWriteLock clientLock = this.clientLock;
        clientLock.readLock().lock();
        try
        {
        	list.addAll(clients.values());
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(29 - 43, "")+e.toString());
    	}
    	finally
    	{
    		clientLock.readLock().unlock();
    	}

    	return list;
    }

    /**
	 * Checks if the specified client is a client of the shared object.
	 *
     * @param client the client
     * @return True if the client is a client of the shared object.
     */
    public boolean isClient(IClient client)
    {
    	boolean result=false;
    	
    	WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.readLock().lock();
        try
        {
            result = clients.containsKey(new Integer(client.getClientId()));
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(55 - -36, "")+e.toString());
    	}
    	finally
    	{
    		clientLock.readLock().unlock();
    	}

    	return result;
    }

    /**
	 * Add the specified client to the shared object.
	 *
     * @param client the client
     */
    public void addClient(IClient client)
    {
    	boolean addClient = false;
    	
    	WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.writeLock().lock();
        try
        {
        	Integer clientId = new Integer(client.getClientId());
        	if (!clients.containsKey(clientId))
    		{
        		clients.put(clientId, new SharedObjectClient(client));
        		refCount++;
        		addClient = true;
    		}        	
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(29 * 19, "")+e.toString());
    	}
    	finally
    	{
    		clientLock.writeLock().unlock();
    	}
    	
    	if (addClient)
    		((Client)client).registerSharedObject(this);

       	if (addClient && parent != null)
    		((SharedObjects)parent).notifySharedObjectConnect(this, client);
    }

    /**
	 * Remove the specified client from the shared object.
	 *
     * @param client the client
     */
    public void removeClient(IClient client)
    {
    	boolean removeClient = false;
    	boolean removeSO = false;
    	
    	WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.writeLock().lock();
        try
        {
        	Integer clientId = new Integer(client.getClientId());
			if (clients.containsKey(clientId))
    		{
	    		clients.remove(new Integer(client.getClientId()));
	    		refCount--;
	    		removeClient = true;

	    		// If SharedObject is no longer used, flush if persistent
	    		if (refCount == 0 && persistent)
	    			flush();
	    		
	    		if (refCount == 0)
	    		{
	    			removeSO = true;
		    		if (parent != null)
		        		((SharedObjects)parent).removeInternal(this.getName());
	    		}
    		}
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 43 * 7)+e.toString());
    	}
    	finally
    	{
    		clientLock.writeLock().unlock();
    	}
    	
    	if (removeClient)
    		((Client)client).unregisterSharedObject(this);

       	if (removeClient && parent != null)
    		((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

       	if (removeSO && parent != null)
    		((SharedObjects)parent).notifySharedObjectDestroy(this);
    }
    
    /**
	 * Increment the reference count for the shared object.
     */
    public void acquire()
    {
    	WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.writeLock().lock();
        try
        {
    		refCount++;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(57 * 31, "")+e.toString());
    	}
    	finally
    	{
    		clientLock.writeLock().unlock();
    	}
    }
    
    /**
	 * Decrement the reference count for the shared object.
     */
    public void release()
    {
    	boolean removeSO = false;
    	
    	WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.writeLock().lock();
        try
        {
    		refCount--;
    		
    		// If SharedObject is no longer used, flush if persistent
    		if (refCount == 0 && persistent)
    			flush();
    		
    		if (refCount == 0)
    		{
    			removeSO = true;
	    		if (parent != null)
	        		((SharedObjects)parent).removeInternal(this.getName());
    		}
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", -40 - -25)+e.toString());
    	}
    	finally
    	{
    		clientLock.writeLock().unlock();
    	}

       	if (removeSO && parent != null)
    		((SharedObjects)parent).notifySharedObjectDestroy(this);
    }
    
    /**
	 * Return the reference count for the shared object.
	 *
     * @return the reference count
     */
    public int getRefCount()
    {
    	int result = 0;
    	
    	WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.readLock().lock();
        try
        {
        	result = refCount;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 693 / 197)+e.toString());
    	}
    	finally
    	{
    		clientLock.readLock().unlock();
    	}

    	return result;
    }
    
    /**
	 * Return the persistent state of the shared object.
	 *
     * @return Returns true if the shared object is persistent.
     */
    public boolean isPersistent()
    {
    	boolean result = false;
    	
    	lock.readLock().lock();
        try
        {
        	result = persistent;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 61 * 51)+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return result;
    }
    
    /**
	 * Set the persistent state of the shared object.
	 *
     * @param persistent True indicates that the shared object is persistent.
     */
    public void setPersistent(boolean persistent)
    {
    	lock.writeLock().lock();
        try
        {
        	this.persistent = persistent;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 47 * 55)+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }
    
    /**
	 * Get the version the property list of the shared object.
	 *
     * @return Returns the version of the shared object property list.
     */
	public int getVersion()
	{
		int result = 0;
    	
    	lock.readLock().lock();
        try
        {
        	result = version;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(108 + 92, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return result;
	}

    /**
	 * Set the version for the shared object.
	 *
     * @param version the version
     */
	public void setVersion(int version)
	{
		lock.writeLock().lock();
        try
        {
        	this.version = version;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(77 - 27, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}

	}

    /**
	 * Delete the slot associated with the specified name.
	 *
     * @param slotName the name of the slot to delete
     */
    public void deleteSlot(String slotName)
    {
    	deleteSlot(null, slotName);
    }

    /**
	 * Check if the shared object contains specified property.
	 *
     * @param propertyName the property name
     *
     * @return Returns true if the shared object contains the specified property and false if not.
     */
    public boolean containsProperty(String propertyName)
    {
        return containsSlot(propertyName);
    }

    /**
	 * Check if the shared object contains the specified slot.
	 *
     * @param slotName the slot name
     *
     * @return Returns true if the shared object contains the specified slot and false if not.
     */
    public boolean containsSlot(String slotName)
    {
    	boolean result = false;
    	
    	lock.readLock().lock();
        try
        {
	        ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
	        if (slot != null && slot.getLastOperation() == 3)
	        	result = true;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(57 + 8, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return result;
    }

    /**
	 * Delete a slot associated with the specified name.
	 *
     * @param client the client
     * @param slotName the name of the slot to delete
     */
    public void deleteSlot(IClient client, String slotName)
    {
    	lock.writeLock().lock();
		try
		{
	        ISharedObjectSlot slot = getSlot(slotName);
	        if (slot != null)
	        {
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId((client == null)?0:client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
	        }
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 493 / 96)+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}

    }
    
    /**
	 * Returns the property object associated with the specified name.
	 *
     * @param slotName the name of the property
     *
     * @return the AMFData object associated with the specified slot name. Null is returned if the slot is undefined.
     */
    public AMFData getProperty(String slotName)
    {
    	AMFData data = null;
    	
    	lock.readLock().lock();
        try
        {
            // Get the slot
            ISharedObjectSlot slot = getSlot(slotName);
            if (slot != null)
            	data = slot.getData();
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-52 - 27, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return data;
    }
    
    /**
     * Sets the property value associated with the specified name.
     * 
     * @param slotName the slot name
     * @param value the value of the property
     */
    public void setProperty(String slotName, boolean value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }	
    
    /**
     * Sets the property value associated with the specified name.
     * 
     * @param slotName the slot name
     * @param value the value of the property
     */
    public void setProperty(String slotName, Date value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }	
  
    /**
     * Sets the property value associated with the specified name.
     * 
     * @param slotName the slot name
     * @param value the value of the property
     */
    public void setProperty(String slotName, double value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }	
  
   /**
     * Sets the property value associated with the specified name.
     * 
     * @param slotName the slot name
     * @param value the value of the property
     */
    public void setProperty(String slotName, long value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }	
  
    /**
     * Sets the property value associated with the specified name.
     * 
     * @param slotName the slot name
     * @param value the value of the property
     */
    public void setProperty(String slotName, int value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }	
  
    /**
     * Sets the property value associated with the specified name.
     * 
     * @param slotName the slot name
     * @param value the value of the property
     */
     public void setProperty(String slotName, String value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }	

    /**
     * Sets the property value associated with the specified name.
	 * 
     * @param slotName the slot name
     * @param data the value of the property associated with the specified name
     */
    public void setProperty(String slotName, AMFData data)
    {
        setSlotValue(null, slotName, data);
    }

    /**
     * Sets the slot value associated with the specified name.
     * 
     * @param client the client
     * @param slotName the slot name
     * @param data the value of the property associated with the specified name
     */
    public void setSlotValue(IClient client, String slotName, AMFData data)
    {
        setSlotValue(client, slotName, null, data, null);
    }

    /**
     * Sets the slot value associated with the specified name.
     * 
     * @param client the client
     * @param slotName the slot name
     * @param data the data of the property as an AMF serialized byte array associated with the specified name
     */
    public void setSlotValue(IClient client, String slotName, byte[] data)
    {
        setSlotValue(client, slotName, data, null, null);
    }

    /**
     * Sets the slot value associated with the specified name.
     * 
     * @param client the client
     * @param slotName the slot name
     * @param data the data of the property as an AMF serialized byte array associated with the specified name
     * @param dc the AMF deserialization context
     */
    public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize dc)
    {
        setSlotValue(client, slotName, data, null, dc);
    }

    /**
     * Sets the slot value associated with the specified name.
     * 
     * @param client the client
     * @param slotName the slot name
     * @param data the data of the property as an AMF serialized byte array associated with the specified name
     */
    public void setSlotValue(IClient client, String slotName, byte[] data, AMFData propValue)
    {
        setSlotValue(client, slotName, data, propValue, null);
    }

    /**
     * Sets the slot value associated with the specified name.
     * 
     * @param client the client
     * @param slotName the slot name
     * @param data the data of the property as an AMF serialized byte array associated with the specified name
     * @param propValue the value of the property as an AMF data object associated with the specified name
     * @param dc the AMF deserialization context
     */
    public void setSlotValue(IClient client, String slotName, byte[] data, AMFData propValue, AMFDataContextDeserialize dc)
    {
    	lock.writeLock().lock();
		try
		{
	        ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
		        putSlot(slotName, slot);
			}
			
	        if (slot != null)
	        {
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId((client != null)?client.getClientId():0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (data != null)
					slot.setData(data, dc);
				else
					slot.setData(propValue);
				notifySlotSetValue(slot);
	        }
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(1583 / 227, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}

    }

    /**
     * Writes an error message to the client.
     * 
     * @param client the client
     * @param soName the shared object name
     * @param persistent the persistent state for the shared object
     * @param text The error message text.
     * @param writeAccess The access privileges for the shared object
     */
    public static void writeError(IClient client, String soName, boolean persistent, String text, boolean writeAccess)
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);
		String level = FileChunk.split(55 * 55, "");
    	
    	int encoding = client.getObjectEncoding();

    	try
    	{
    		if (encoding > 0) 
    			dos.write(0);
    		
    		dos.writeUTF(soName); //object name
    		dos.writeInt(0); //Version

    		int flags = 0;
    		if (writeAccess)
    			flags += 0x14;
    		if (persistent)
    			flags += 0x02;

    		dos.writeInt(flags);
    		dos.writeInt(0); //FilerName

            int len = level.length()+2+text.length()+2;
            dos.writeByte(0x07);
            dos.writeInt(len);     
    		//SOMessage:
            dos.writeUTF(text);
            dos.writeUTF(level);  
            WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.split(471 / 77, "")+text);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(593 / 93, "")+e.toString());
    	}
    	
    	byte[] soData = bos.toByteArray();
    	ResponseFunction respFunction = new ResponseFunction(client);
    	respFunction.createSOMessage(soData, encoding);
    	((Client)client).getRespFunctions().add(respFunction);
    }

    /**
     * Writes a set value error to the client.
     * 
     * @param client the client
     * @param soName the shared object name
     * @param persistent the persistent state for the shared object
     * @param slotName The name of the slot.
     * @param text The error message text.
     */
    public void writeSetValueError(IClient client, String soName, boolean persistent, String slotName, String text)
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);
		String level = Base64.lastIndexOf("", 29 - 46);
    	
    	int encoding = client.getObjectEncoding();

    	lock.readLock().lock();
    	try
    	{
    		if (encoding > 0) 
    			dos.write(0);
    		
    		dos.writeUTF(soName); //object name

    		dos.writeInt(version); //Version
    		
    		if (this.persistent) //persistent
    			dos.writeInt(0x02);
    		else
    			dos.writeInt(0x00);
    		
    		dos.writeInt(0); //FilerName

    		int len = slotName.length()+2;
            dos.writeByte(0x09);
            dos.writeInt(len);     
            dos.writeUTF(slotName);

    		//SOMessage
            len = level.length()+2+text.length()+2;
            dos.writeByte(0x07);
            dos.writeInt(len);     
            dos.writeUTF(text);
            dos.writeUTF(level);  
            WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.split(115 + 71, "")+text);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 41 - -20)+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	byte[] soData = bos.toByteArray();
    	ResponseFunction respFunction = new ResponseFunction(client);
    	respFunction.createSOMessage(soData, encoding);
    	((Client)client).getRespFunctions().add(respFunction);
    }

    /**
     * Writes a delete error to the client.
     * 
     * @param client the client
     * @param soName the shared object name
     * @param persistent the persistent state for the shared object
     * @param slotName the name of the slot
     * @param text the error message text
     */
    public void writeDeleteError(IClient client, String soName, boolean persistent, String slotName, String text)
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);
		String level = FileChunk.split(49 * 37, "");
    	
    	int encoding = client.getObjectEncoding();

    	lock.readLock().lock();
    	try
    	{
    		if (encoding > 0) 
    			dos.write(0);
    		dos.writeUTF(soName); //object name
    		dos.writeInt(version); //Version
    		if (this.persistent) //persistent
    			dos.writeInt(0x02);
    		else
    			dos.writeInt(0x00);
    		
    		dos.writeInt(0); //FilerName
            int len = 0;
            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
            if (slot != null)
            {
	    		byte[] slotValue = null;
	    		AMFData propValue = null;
	    		propValue = slot.getData();
	    		if (propValue != null)
	    			slotValue = serializeData(propValue, encoding);
            	len += slotName.length()+2 + ((slotValue != null)?slotValue.length:0);
                dos.writeByte(0x04);
                dos.writeInt(len);    
                dos.writeUTF(slotName);
	    		if (slotValue != null)
	    			dos.write(slotValue);
            }
    		//SOMessage
            len = level.length()+2+text.length()+2;
            dos.writeByte(0x07);
            dos.writeInt(len);     
            dos.writeUTF(text);
            dos.writeUTF(level);  
            WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.split(70 + 125, "")+text);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(59 * 55, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	byte[] soData = bos.toByteArray();
    	ResponseFunction respFunction = new ResponseFunction(client);
    	respFunction.createSOMessage(soData, encoding);
    	((Client)client).getRespFunctions().add(respFunction);
    }
    
    /**
     * Sends updates to the client when the shared object changed.
     * 
     * @param client The client.
     */
    public void getClientUpdates(IClient client)
    {
    	boolean flush = false;
    	SharedObjectClient soClient = null;
    	ByteArrayOutputStream bos = null;
    	
    	int objectEncoding = client.getObjectEncoding();
    	AMFDataContextSerialize serializeData = AMFData.createContextSerialize(0);
    	serializeData.setTargetEncoding(objectEncoding);

    	// Get the SharedObjectClient for the client
    	WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.readLock().lock();
        try
        {
    		soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-59 - -49, "")+e.toString());
    	}
    	finally
    	{
    		clientLock.readLock().unlock();
    	}
        
    	lock.readLock().lock();
        try
        {

        	boolean[] nAccess = getAccess(client, name);
    		// Send an update if the client has read access and its version is out of date
    		if (nAccess[READACCESS] && version !=  soClient.getVersion())
    		{
    			int clientSOVersion = soClient.getVersion();
    			int clientId = client.getClientId();
    			int lastSOVersion = -1;

    			int nVersionHistory = versionHistory.size();
    			if (nVersionHistory > 0)
    				lastSOVersion = (Integer)versionHistory.get(nVersionHistory-1);

    			// Check if full update is required
	    		boolean fullUpdate = (clientSOVersion == -1);

	    		boolean sendClear = false;
	    		if (!fullUpdate && lastSOVersion > clientSOVersion)
	    		{
	    			sendClear = true;
	    			clientSOVersion = lastSOVersion;
	    		}
	    		
	    		bos = new ByteArrayOutputStream();
    	    	DataOutputStream dos = new DataOutputStream(bos);

	    		// Write the header once
	    		if (!flush)
    			{
    	    		if (objectEncoding > 0) 
    	    			dos.write(0);
    	    		
    	    		dos.writeUTF(name);	//Object name
    	    		dos.writeInt(version);

    	    		// Current version
	    			if (fullUpdate)
		    		{
	    				WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf("", 42 + 77));
	    				int soAttrib = 32;
	    				if (persistent)
	    					soAttrib += 2;

	    				//So attribute
    	    			dos.writeInt(soAttrib);

	        			// Filer name
	    	    		dos.writeInt(0);
	            		dos.writeByte(11);
	            		dos.writeInt(0);

	    	    		if (!persistent)
	    	    		{
	                		dos.writeByte(8);
	                		dos.writeInt(0);
	    	    		}

		    		}
		    		else
		    		{
	    				WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.split(-35 - -30, ""));
	    				// Set persistent flag
	    				if (persistent)
	    					dos.writeInt(0x02);
	    				else
	    					dos.writeInt(0x00);
	    				
	    	    		dos.writeInt(0);
	    			}
		    		flush = true;
    			}

    			// Clear the client state if the SO was cleared after the last update
    			if (sendClear)
    			{
            		dos.writeByte(8);
            		dos.writeInt(0);
    			}

    			// Iterate over slots
	    		for (Iterator i = slots.keySet().iterator(); i.hasNext(); )
	        	{
	            	String name = (String)i.next();
	            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

	            	if (slot.getSoVersion() > clientSOVersion)
	            	{
	                	int op = 4;
	                	switch (slot.getLastOperation())
	    	            {
	    	            	case 3:
	    	            		if (slot.getLastClientId() == clientId)
	    	            			op = 5;
	    	            		break;
	    	            	
	    	            	case 10:
	    	            		op = 9;
	    	            		break;
	    	            }
	        			
		    			int len = name.length()+2;
		    			
		    			byte[] slotValue = null;
		    			if (op == 4)
		    			{
			    			AMFData propValue = null;
			    			propValue = slot.getData();
			    			if (propValue != null)
			    				slotValue = serializeData(propValue, objectEncoding, serializeData);
			    			len += (slotValue != null)?slotValue.length:0;
		    			}
		    			
		    			if (fullUpdate && op == 9) // No need to send a delete attribute event in a full SO update
		    				continue;
		    			
		    			// Write event for the slot
		        		dos.writeByte(op);
		        		dos.writeInt(len);    
		        		dos.writeUTF(name);
		    			
		    			if (slotValue != null)
		    				dos.write(slotValue);
	            	}        
	        	} 
	    		
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(55 * 63, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	if (bos != null && flush)
    	{
    		// Update the client version
        	if (soClient != null)
        	{
	    		lock.writeLock().lock();
	        	try
	            {
	        		soClient.setVersion(version);
	            }
	        	catch (Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(863 / 171, "")+e.toString());
	        	}
	        	finally
	        	{
	        		lock.writeLock().unlock();
	        	}
        	}

        	// Write the update
    		byte[] soData = bos.toByteArray();
        	ResponseFunction respFunction = new ResponseFunction(client);
        	respFunction.createSOMessage(soData, objectEncoding);
        	((Client)client).getRespFunctions().add(respFunction);
    	}

    }
    
    /**
     * Disconnects the client from the shared object.
     * 
     * @param client the client
     */
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

    /**
     * Returns the name of the shared object.
     * 
     * @return the name of the shared object
     */
    public String getName()
    {
    	String result = null;
    	lock.readLock().lock();
        try
        {
        	result = name;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(22 + 125, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
        
        return result;
    }

    /**
     * Sets the name of the shared object.
     * 
     * @param name the name of the shared object
     */
    public void setName(String name)
    {
        lock.writeLock().lock();
    	try
        {
        	this.name = name;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 467 / 139)+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }
	
    /**
     * Sends a method call to all connected clients.
     * 
     * @param handlerName The handler to call.
     * @param params
     */
    public void send(String handlerName, Object...params)
    {
        sendInternal(handlerName, AMFUtils.convertParams(params));
    }   

   /**
    * Sends a method call to all connected clients.
    * 
    * @param handlerName The handler to call.
    */
	public void send(String handlerName)
	{
		sendRaw(handlerName, null, 0);
	}

	private final void sendRaw(String handlerName, byte[] dataBuffer, int objectEncoding)
	{
		sendRaw(handlerName, dataBuffer, objectEncoding, null);
	}

	private final void sendRaw(String handlerName, byte[] dataBuffer, int objectEncoding, AMFDataContextDeserialize dc)
	{
		int bufferLen = handlerName.length()+64 + ((dataBuffer == null) ? 0 : dataBuffer.length);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferLen);
		DataOutputStream dos = new DataOutputStream(bos);

		// Take a copy of the connected clients
		List clientsJob = new ArrayList();
		WMSReadWriteLock clientLock = this.clientLock;
    	clientLock.readLock().lock();
        try
        {
        	clientsJob.addAll(clients.values());
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(61 * 37, "")+e.toString());
    	}
    	finally
    	{
    		clientLock.readLock().unlock();
    	}
        if (clientsJob != null)
        {
			try
			{
				if (objectEncoding > 0)
					dos.write(0);			
	
				dos.writeUTF(name);	//Object name
				
				//version
				dos.writeInt(version);
				
				// Set persistent flag
				if (persistent)
					dos.writeInt(0x02);
				else
					dos.writeInt(0x00);
				
				// Filer name
				dos.writeInt(0);
	
				//script name
				dos.writeByte(RequestProcessFunctions.SO_SEND_MESSAGE);
				dos.writeInt(3 + handlerName.length() + ((dataBuffer == null) ? 0 : dataBuffer.length));
				
				dos.writeByte(2); //STRINGTYPE
				dos.writeUTF(handlerName); //call event
	
				if (dataBuffer != null)
					dos.write(dataBuffer);
	
			}
	
			catch (Exception e)
			{
	    			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(43 - -7, "")+e.toString());
			}
	
			if (clientsJob != null)
			{
				byte[] soData = bos.toByteArray();
	
				// send message to clients
				Iterator i = clientsJob.iterator();
				while(i.hasNext())
				{
					SharedObjectClient client = (SharedObjectClient)i.next();
					ResponseFunction respFunction = new ResponseFunction(client.getClient());
					respFunction.createSOMessage(soData, objectEncoding);
					client.getClient().getRespFunctions().add(respFunction);	    		
				}
			}
     }
  }

	private final int getMinObjectEncoding()
	{
		int encoding = -1;

	    for(SharedObjectClient client:getClients()) {
	    	int clientEncoding = client.getClient().getObjectEncoding();
	    	if (encoding == -1)
	    		encoding = clientEncoding;
	    	else if (clientEncoding < encoding)
	    		encoding = clientEncoding;
	    }
		
	    if (encoding == -1)
	    	encoding = 0;
	    
	    return encoding;
	}
	
	private final byte[] serializeData(AMFData data, int objectEncoding)
	{
		return serializeData(data, objectEncoding, null);
	}
	
	private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize serializeData)
	{
		byte[] serializedData = null;
		
		try
		{
			if (serializeData == null)
			{
				serializeData = AMFData.createContextSerialize(0);
				serializeData.setTargetEncoding(objectEncoding);
			}
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	DataOutputStream dos = new DataOutputStream(bos);

	    	if (serializeData.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data)) 
	    	{
	    		dos.write(17);
	    		serializeData.setObjectEncoding(3);
	    	}
			
			data.serialize(dos, serializeData);
			serializeData.setObjectEncoding(0);

			serializedData = bos.toByteArray();

		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 38 - 50)+e.toString());
    	}

		return serializedData;		
	}

     
    /**
     * Sends a method call to all connected clients.
     * 
     * @param handlerName The handler to call.
     * @param params
     */
    public void sendInternal(String handlerName, AMFData[] params)
    {
        //Set up the event - send string to all clients
    	AMFDataList list = new AMFDataList();
    	if (params != null)
			for(int i=0;i<params.length;i++)
				list.add(params[i]);
    	
    	int objectEncoding = getMinObjectEncoding();
    	AMFDataContextSerialize serializeData = AMFData.createContextSerialize(0);
    	serializeData.setTargetEncoding(objectEncoding);

    	byte[] dataBuffer = serializeData(list, objectEncoding, serializeData);
    	sendRaw(handlerName, dataBuffer, objectEncoding);
    }   

    /**
     * Sends a method call to all connected clients using the specified client's encoding.
     * 
     * @param client the client whose object encoding is used
     * @param handlerName name of the method to call
     * @param dataBuffer
     */
    public void sendInternal(IClient client, String handlerName, byte[] dataBuffer)
    {
    	sendInternal(client, handlerName, dataBuffer, null);
    }   

    /**
     * Sends a method call to all connected clients using the specified client's encoding.
     * 
     * @param client the client whose object encoding is used
     * @param handlerName name of the method to call
     * @param dataBuffer
     * @param dc the AMF deserialization context
     */
    public void sendInternal(IClient client, String handlerName, byte[] dataBuffer, AMFDataContextDeserialize dc)
    {
    	sendRaw(handlerName, dataBuffer, client.getObjectEncoding(), dc);
    }
	/**
     * The server will notify the listener when a slot is changed or created.
     * 
     * @param listener
     */
    public void addSlotListener(ISharedObjectSlotNotify listener)
    {
    	synchronized(slotListeners)
    	{
    		slotListeners.add(listener);
    	}
    }

    /**
     * Removes the listener.
     * 
     * @param listener
     */
    public void removeSlotListener(ISharedObjectSlotNotify listener)
    {
    	synchronized(slotListeners)
    	{
    		slotListeners.remove(listener);
    	}
    }
    
	/**
	 * Forces event handler for a new or changed slot(s).
	 *
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> listeners = null;
		synchronized(slotListeners)
    	{
	    	listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
    	}

    	for(ISharedObjectSlotNotify listener:listeners)
    		listener.onSlotSetValue(this, slot);
	}

	/**
	 * Forces event handler for a delete slot(s).
	 *
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> listeners = null;
		synchronized(slotListeners)
    	{
	    	listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
    	}

    	for(ISharedObjectSlotNotify listener:listeners)
    		listener.onSlotDelete(this, slot);
	}
    
    public String getStorageDir()
    {
		String storageDir = null;
    	
    	lock.readLock().lock();
        try
        {
        	storageDir = this.storageDir;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(110 + 93, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return storageDir;
    }

    public void setStorageDir(String storageDir)
    {
    	lock.writeLock().lock();
        try
        {
        	this.storageDir = storageDir;
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-61 - 58, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }

    private final String getFilePath()
    {
    	String name = getName();
    	
        String filePath = (storageDir ==  null) ? (getName() + "" + Base64.lastIndexOf("", 176 / 57)) : (storageDir + File.separatorChar + getName() + "" + Base64.lastIndexOf("", 370 / 63)) ;
        File baseDir = (storageDir == null) ? new File(".") : new File(storageDir + File.separatorChar);
        if (!isInsideDir(baseDir, new File(filePath)))
        	throw new IllegalArgumentException("Shared object name resolves outside of the storage directory: " + name);
        
        // Create the parent directories for names that contain path parts
        String[] nameParts = name.replace("", "").split(Base64.lastIndexOf("", 829 / 169));
        if (nameParts.length > 1)
        {
        	String currentDir = (storageDir ==  null) ? "" : storageDir ;
        	for(int i=0;i<nameParts.length-1;i++)
        	{
        		currentDir += File.separatorChar + nameParts[i];
    			File f = new File(currentDir);
    			if (!f.exists())
    			{
    				try
    				{
    					f.mkdir();
    				}
    				catch(Exception e) {}
    			}
        	}
        }
        
        return filePath;
    }
    
    private static boolean isInsideDir(File baseDir, File file)
    {
    	try
    	{
    		String basePath = baseDir.getCanonicalPath();
    		if (!basePath.endsWith(File.separator))
    			basePath += File.separator;
    		return file.getCanonicalPath().startsWith(basePath);
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    }
    
	/**
	 * Flush the slots and properties to disk.
	 */
	public void flush()
	{
    	lock.readLock().lock();
        try
        {
            if (persistent)
            {
                PrintWriter out = new PrintWriter(getFilePath());
                	 
                out.println(FileChunk.split(-65 - 62, ""));
                out.println(FileChunk.split(125 - 107, ""));
                out.println(FileChunk.split(80 + 16, ""));
                out.println(Base64.lastIndexOf("", -39 - -15)+getName()+FileChunk.split(874 / 188, ""));
                out.println(FileChunk.split(53 + 101, "")+version+Base64.lastIndexOf("", 1404 / 246));
                out.println(Base64.lastIndexOf("", 11 * 57));
                 
                Iterator i = slots.keySet().iterator();
                while(i.hasNext())
                {
                	out.println(FileChunk.split(26 - -2, ""));
                	String name = (String)i.next();
                	SharedObjectSlot slot = (SharedObjectSlot)slots.get(name);
                	slot.flush(out, Base64.lastIndexOf("", 27 * 39));
                	out.println(FileChunk.split(50 - 41, ""));
                }

                out.println(Base64.lastIndexOf("", -19 - -8));
                out.println(FileChunk.split(22 - 27, ""));
                out.println(Base64.lastIndexOf("", 7 * 31));

                out.close();
            }
        }   
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", -64 - 21)+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
	}
    
	/**
	 * Load slots and properties from disk.
	 */
	public void load()
	{
    	lock.writeLock().lock();
        try
        {
            File f = new File(getFilePath());
            if (f.exists())
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = factory.newDocumentBuilder().parse(f);
                XPath xpath = XMLUtils.newXPathFactory().newXPath();
                if (doc != null)
                {
                    Element docElem = doc.getDocumentElement();
                    FileChunk.split(1021 / 147, "");
                    
                    Node requiredNode = XMLUtils.getNodeByTagName(docElem, Base64.lastIndexOf("", 54 - -53));
                    Node nameNode = XMLUtils.getNodeByTagName(docElem, FileChunk.split(300 / 62, ""));
                    Node versionNode = XMLUtils.getNodeByTagName(docElem, FileChunk.split(27 * 45, ""));
                    
                    NodeList nodes;
                    
                    if (requiredNode != null && nameNode != null && versionNode != null)
                    {
                    	XMLUtils.getNodeValue(requiredNode);
                    	String nameStr = XMLUtils.getNodeValue(nameNode);
                    	String versionStr = XMLUtils.getNodeValue(versionNode);
                    	setName(nameStr);
                    	setVersion(Integer.parseInt(versionStr));
                        nodes = (NodeList)xpath.compile(Base64.lastIndexOf("", 49 * 39)).evaluate(docElem, XPathConstants.NODESET);
                        if (nodes != null)
                        {
                            for(int i=0;i<nodes.getLength();i++)
                            {
                                SharedObjectSlot slot = SharedObjectSlot.load((Element)nodes.item(i));
                                if (slot != null)
                                	slots.put(slot.getName(), slot);
                            }
                        }
                    }
                    else
                    	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(323 / 91, "")+f+FileChunk.split(47 * 23, ""));
                }

            }
        }   
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(837 / 253, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }

	public void close()
	{
	}

	public void lock()
	{
    	lock.writeLock().lock();
	}
	
	public void unlock()
	{
    	lock.writeLock().unlock();
	}

	public void setParent(ISharedObjects sharedObjects)
	{
		this.parent = sharedObjects;
		if (parent != null)
			clientLock = ((SharedObjects)parent).getLock();
		else
			clientLock = lock;
	}

	public ISharedObjects getParent()
	{
		return parent;
	}
	 
    public static boolean[] getAccess(IClient client, String soName)
    {
		boolean[] nAccess = new boolean[2];
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		//Get the read access
		if (readAccess.equals(""))
		{
			nAccess[READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			nAccess[READACCESS] = false;
			String[] list = readAccess.split(FileChunk.split(38 - -48, ""));
			for(int i = 0;i<list.length;i++)
			{
				String access = list[i].trim();
				if (access.length() > 0 && soName.startsWith(access))
				{
					nAccess[READACCESS] = true;
					break;
				}
			}
		}

		//Get the write access
		if (writeAccess.equals(""))
		{
			nAccess[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			nAccess[WRITEACCESS] = false;
			String[] list = writeAccess.split(FileChunk.split(10 + 13, ""));
			for(int i = 0;i<list.length;i++)
			{
				String access = list[i].trim();
				if (access.length() > 0 && soName.startsWith(access))
				{
					nAccess[WRITEACCESS] = true;
					break;
				}	
			}
		}
		return nAccess;
    }
}

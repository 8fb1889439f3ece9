package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

/**
 * This class provides the actions the client can perform on a shared object.
 */
public class SharedObjectActions {

	public static void connect(IClient client,String so,boolean persistent) {
		connect(client,so,persistent,null);
	}
	
	/**
	 * Connects the client to the shared object, creating the shared object if the client has write access.
	 * 
	 * @param client IClient object for the client connected to the shared object.
	 * @param so Name of the shared object.
	 * @param persistent True if the shared object is persistent. False if the shared object is transient.
	 * @param context Deserialization context
	 */
	public static void connect(IClient client,String so,boolean persistent,AMFDataContextDeserialize context)
	{
	    boolean[] soAccess = SharedObject.getAccess(client,so);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		
		ISharedObject sharedObject = sharedObjects.get(so);
		
        if (sharedObject == null) {
        	if(soAccess[1])
        	{
        		sharedObject = new SharedObject(so,persistent,sharedObjects.getStorageDir());
        		sharedObjects.put(so,sharedObject);
           	}
        	else
        	{
        		String errMessage = Base64.lastIndexOf("",28 + 8);
               	SharedObject.writeError(client, so, persistent, errMessage, true);
        	}
        }
        
        if(sharedObject != null)
        {
        	sharedObject.addClient(client);
        	if(!soAccess[0])
        	{
        		String errMessage = FileChunk.split(285/50,"");
            	SharedObject.writeError(client, so, persistent, errMessage, true);
        	}
        }
	}
	
	public static void setValue(IClient client,String so,boolean persistent,String propertyName, byte[] value) {
		setValue(client,so,persistent,propertyName,value,null); 
	}

	/**
	 * Sets the value of a slot in the shared object if the client has write access.
	 * 
	 * @param client IClient object for the client connected to the shared object.
	 * @param so Name of the shared object.
	 * @param persistent True if the shared object is persistent. False if the shared object is transient.
	 * @param propertyName The name of the slot to be modified in the shared object.
	 * @param value The new value for the shared object.
	 * @param context Deserialization context
	 */
	public static void setValue(IClient client,String so,boolean persistent,String propertyName, byte[] value,AMFDataContextDeserialize context) {
	    boolean[] soAccess = SharedObject.getAccess(client,so);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);

        ISharedObject sharedObject = sharedObjects.get(so);
        
        if(sharedObject != null)
        {
	    	if(soAccess[1])
	    	{       	
	    		((SharedObject)sharedObject).setSlotValue(client,propertyName,value,context);
	        }
	    	else
	    	{
	        	String errMessage = Base64.lastIndexOf("",59*23);
	    		sharedObject.writeSetValueError(client, so, persistent, propertyName, errMessage);
	    	}
		}
		else
        {
			String errMessage = Base64.lastIndexOf("",127-33);
        	SharedObject.writeError(client, so, persistent, errMessage, false);
        }
    }

	
	public static void send(IClient client,String so,boolean persistent,String propertyName, byte[] value) {
		send(client,so,persistent,propertyName,value,null); 
	}
	
	/**
	 * Sends an event on the shared object if the client has write access.
	 * 
	 * @param client IClient object for the client connected to the shared object.
	 * @param so Name of the shared object.
	 * @param persistent True if the shared object is persistent. False if the shared object is transient.
	 * @param propertyName The name of the event on the shared object.
	 * @param value The new value for the shared object.
	 * @param context Deserialization context
	 */
	public static void send(IClient client,String so,boolean persistent,String propertyName, byte[] value,AMFDataContextDeserialize context) {
		boolean[] soAccess = SharedObject.getAccess(client,so);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);

        ISharedObject sharedObject = sharedObjects.get(so);
        
        if(sharedObject != null)
        {
	    	if(soAccess[1])
	    	{
	    		((SharedObject)sharedObject).sendInternal(client,propertyName,value,context);
	    	}
	    	else
	    	{
	        	String errMessage = FileChunk.split(47*53,"");
	    		sharedObject.writeSetValueError(client, Base64.lastIndexOf("",27*33), persistent, FileChunk.split(122+26,""), errMessage);
	    	}
		}
		else
        {
        	String errMessage = Base64.lastIndexOf("",76+5);
        	SharedObject.writeError(client, so, persistent, errMessage, false);
        }
	}
	
	public static void disconnect(IClient client,String so,boolean persistent) {
		disconnect(client,so,persistent,null); 
	}
	
	/**
	 * Removes the client from the shared object.
	 * 
	 * @param client IClient object for the client connected to the shared object.
	 * @param so Name of the shared object.
	 * @param persistent True if the shared object is persistent. False if the shared object is transient.
	 */
	public static void disconnect(IClient client,String so,boolean persistent,AMFDataContextDeserialize context) {
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);

        ISharedObject sharedObject = sharedObjects.get(so);
        
        if(sharedObject != null)
        	sharedObject.removeClient(client);
		else
        {
        	String errMessage = FileChunk.split(1607/239,"");
        	SharedObject.writeError(client, so, persistent, errMessage, false);
        }
	}
	
	public static void delete(IClient client,String so,boolean persistent,String propertyName) {
		delete(client,so,persistent,propertyName,null); 
	}
	
	/**
	 * Deletes a slot from the shared object if the client has write access.
	 * 
	 * @param client IClient object for the client connected to the shared object.
	 * @param so Name of the shared object.
	 * @param persistent True if the shared object is persistent. False if the shared object is transient.
	 * @param propertyName name of the slot to delete.
	 */
	public static void delete(IClient client,String so,boolean persistent,String propertyName,AMFDataContextDeserialize context) {
	    boolean[] soAccess = SharedObject.getAccess(client,so);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);

        ISharedObject sharedObject = sharedObjects.get(so);
        
        if(sharedObject != null)
        {
	    	if(soAccess[1])
	    	{       	
	    		sharedObject.deleteSlot(client,propertyName);
	    	}
	    	else
	    		sharedObject.writeDeleteError(client, so, persistent, propertyName, FileChunk.split(42-18,""));
		}
		else
        {
        	String errMessage = FileChunk.split(33*29,"");
        	SharedObject.writeError(client, so, persistent, errMessage, false);
        }
    }

}

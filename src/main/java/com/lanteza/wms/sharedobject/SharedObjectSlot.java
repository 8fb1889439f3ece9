package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class defines the entries contained in a shared object.
 */

public class SharedObjectSlot implements ISharedObjectSlot {

	/**
	 * This property contains the name of the slot
	 */
	String name;

	/**
	 * This property contains the value of the slot
	 */
	AMFData data;
	
	/**
	 * This property contains the current version of this slot (number of times it has been updated)
	 */
	int slotVersion;

	/**
	 * This property contains the current version of the shared object that contains this slot
	 * (number of transactions applied to this object).
	 */
	int soVersion;
	
	/**
	 * This property contains the last operation that was applied to this slot.
	 */
	int lastOperation = 0;
	
	/**
	 * ID for the last client that modified this slot
	 */
	int lastClientId = 0;
	
	
	/**
	 * Create the slot with the specified name and a default value
	 * and initial version number.
	 * 
	 * @param name Name of the slot
	 */
	public SharedObjectSlot(String name)
	{
		init(name,null,0);
	}

	/**
	 * Create the slot with the specified name, value, and initial version number.
	 * @param name Name of the slot
	 * @param data Value for the slot
	 */
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name,data,0);
	}

	/**
	 * Init the slot values.
	 * @param name Name of the slot
	 * @param data Value for the slot
	 * @param version Initial version number for the slot
	 */
	public void init(String name, AMFData data, int version)
	{
		this.name = name;
		this.soVersion = 0;
		if(data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = version;
	}

	/**
	 * Returns the AMFData associated with the slot
	 * @return AMFData
	 */
	public AMFData getData() {
		return data;
	}
	
	/**
	 * Sets the slot data from a serialized byte array.
	 * This is a convenience method that calls the method that
	 * includes a deserialization context.   If you have a deserialization
	 * context pass it in using the other method
	 * @param dataBuf byte array that is to be deserialized and stored in the slot.
	 */
	public void setData(byte[] dataBuf)
	{
		setData(dataBuf,null);
	}
	
	/**
	 * Sets the slot data from a serialized byte array
	 * @param dataBuf byte array that is to be deserialized and stored in the slot.
	 * @param context Deserialization context
	 */
	public void setData(byte[] dataBuf,AMFDataContextDeserialize context)
	{
		if(dataBuf == null)
		{
			data = new AMFDataItem();
		}
		else if(dataBuf.length == 0)
		{
			data = new AMFDataItem();
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(dataBuf);
			try
			{
				data = null;
				if(context == null)
	      			context = AMFData.createContextDeserialize();
	     	    AMFData amfData = AMFData.deserializeInnerObject(bb,context);
			    data = amfData;
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",27+75)+e.toString());
	            e.printStackTrace();
			}			
		}
				
	}
	

	/**
	 * Sets the slot value. Note that this method does not increment the
	 * version number of the slot or add the slot to the list of changes
	 * for the SharedObject.
	 * @param data Value for the slot
	 */
	public void setData(AMFData data) {
		if(data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}
	
	/**
	 * Returns the slot name
	 * @return Name of the slot
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the slot name
	 * @param name Slot name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the version number for the slot
	 * @return Slot version number
	 */
	public int getSlotVersion() {
		return slotVersion;
	}
	
	/**
	 * Sets the version number for the slot
	 * @param slotVersion New slot version number
	 */
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	 * Increments the version number for the slot
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}


	/**
	 * Return the version of the shared object that contains this slot
	 * @return Version number of the shared object containing this slot
	 */
	public int getSoVersion() {
		return soVersion;
	}

	/**
	 * Sets the shared object version number
	 * @param soVersion New version number for the shared object containing the slot
	 */
	public void setSoVersion(int soVersion) {
		this.soVersion = soVersion;
	}
	
	/**
	 * Returns the last operation applied to this slot
	 * @return Last operation performed on this slot
	 */
	public int getLastOperation() {
		return lastOperation;
	}

	/**
	 * Sets the operation to be applied to this slot
	 * @param lastOperation type of the last operation to be performed on the slot or
	 * that was performed on the slot
	 */
	public void setLastOperation(int lastOperation) {
		this.lastOperation = lastOperation;
	}

	/**
	 * Returns the client id of the client that last modified this slot
	 * @return Client id of the client that last modified this slot
	 */
	public int getLastClientId() {
		return lastClientId;
	}

	/**
	 * Sets the client id of the client that modified this slot
	 * @param lastClientId ID of the client that modified this slot
	 */
	public void setLastClientId(int lastClientId) {
		this.lastClientId = lastClientId;
	}

	public void flush(PrintWriter fw,String tabs)
	{
		try
		{
		    fw.println(tabs+Base64.lastIndexOf("",7*39)+name+Base64.lastIndexOf("",102+75));
		    fw.println(tabs+FileChunk.split(112+85,"")+slotVersion+Base64.lastIndexOf("",57*37));
		    fw.println(tabs+FileChunk.split(25*9,"")+soVersion+Base64.lastIndexOf("",48+25));
		    fw.println(tabs+Base64.lastIndexOf("",39*61)+lastOperation+Base64.lastIndexOf("",1078/232));
		    fw.println(tabs+FileChunk.split(91+87,"")+lastClientId+FileChunk.split(380/99,""));
		    
		    if (data == null)
		    	fw.println(tabs+FileChunk.split(18-47,""));
		    else
		    {
		    	AMFDataContextSerialize amfContext = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();		
				DataOutputStream out = new DataOutputStream(bo);
				out.write(17);
				data.serialize(out,amfContext);
				byte[] byteValue = bo.toByteArray(); 		

				String str = FileChunk.split(-4-41,"");
				try {
			    		if(byteValue != null)
			    			str = Base64.encodeBytes(byteValue);
			    	} catch(Exception e) {
			            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf("",41*47)+e.toString());
			    	}

			    fw.println(tabs+Base64.lastIndexOf("",119+26)+str+Base64.lastIndexOf("",1338/217));
		    }
		    
		    
		}
		catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf("",40+12)+e.toString());
		}
	}

	public static SharedObjectSlot load(Element slotNode)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(slotNode,Base64.lastIndexOf("",-9-44));
			Node nodeVersion = XMLUtils.getNodeByTagName(slotNode,FileChunk.split(13+37,""));
			Node nodeSoVersion = XMLUtils.getNodeByTagName(slotNode,FileChunk.split(-64-56,""));
			Node nodeLastOperation = XMLUtils.getNodeByTagName(slotNode,FileChunk.split(27*25,""));
			Node nodeLastClientId = XMLUtils.getNodeByTagName(slotNode,Base64.lastIndexOf("",425/73));
			Node nodeBinaryData = XMLUtils.getNodeByTagName(slotNode,FileChunk.split(84-34,""));

			if(nodeName != null && nodeVersion != null && nodeSoVersion != null && nodeLastOperation != null && nodeLastClientId != null && nodeBinaryData != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String slotVersion = XMLUtils.getNodeValue(nodeVersion);
				String soVersion = XMLUtils.getNodeValue(nodeSoVersion);
				String lastOperation = XMLUtils.getNodeValue(nodeLastOperation);
				String lastClientId = XMLUtils.getNodeValue(nodeLastClientId);
				String binaryValue = XMLUtils.getNodeValue(nodeBinaryData);
				
				int intSlotVersion = Integer.parseInt(slotVersion);
				int intSoVersion = Integer.parseInt(soVersion);
				int intLastOperation = Integer.parseInt(lastOperation);
				int intLastClientId = Integer.parseInt(lastClientId);
				
				byte[] byteData = null;
			    if (!binaryValue.equals(Base64.lastIndexOf("",794/175))) {

					try {
							byteData = Base64.decode(binaryValue);
			    		
			    	} catch(Exception e) {
			            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.split(55*29,"")+e.toString());
			    	}
				}

				AMFData data = null;
		    	if(byteData != null)
		    	{
					if(byteData == null)
					{
						data = new AMFDataItem();
					}
					else if(byteData.length == 0)
					{
						data = new AMFDataItem();
					}
					else
					{
						ByteBuffer bb = ByteBuffer.wrap(byteData);
				     	AMFDataContextDeserialize context;
						try
						{
							context = AMFData.createContextDeserialize();	
				     	    AMFData amfData = AMFData.deserializeInnerObject(bb,context);
						    data = amfData;
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.split(43*7,"")+e.toString());
				            e.printStackTrace();
						}			
					}
		    	}

		    	SharedObjectSlot so = new SharedObjectSlot(name,data);
				so.setSlotVersion(intSlotVersion);
				so.setSoVersion(intSoVersion);
				so.setLastOperation(intLastOperation);
				slot = so;
			}
		}
		catch(Exception e) {
            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.split(107+91,"")+e.toString());
		}

		return slot;
	}
}

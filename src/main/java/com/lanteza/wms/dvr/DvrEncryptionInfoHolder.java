package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> holderClass = DvrEncryptionInfoHolder.class;
	
	/**
	 * A list of encryption info objects
	 */
	private List<IDvrEncryptionInfo> encryptionList = new ArrayList<IDvrEncryptionInfo>();

	public int size() { return CollectionUtils.size(encryptionList); }
	
	public boolean isEmpty() { return CollectionUtils.isEmpty(encryptionList); }
	
	public IDvrEncryptionInfo getEncryption(int encentType)
	{
		if ((null != encryptionList) && (this.size() > 0))
			for (IDvrEncryptionInfo encInfo : encryptionList)
				if (encInfo.getEncryptionType() == encentType)
					return encInfo;

		return null;
	}
	
	public void setEncrypts(List<IDvrEncryptionInfo> encData)
	{
		this.encryptionList = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionList.addAll(encData);
	}
		
	public void addEncryption(IDvrEncryptionInfo encData)
	{
		this.encryptionList.add(encData);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encDataList)
	{
		this.encryptionList.addAll(encDataList);
	}
	
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return this.encryptionList;
	}
	
	
	// serialize methods ----------------------------------------
	
	/**
	 * {@code getSerializeSize} returns the size of this object when serialized.
	 *   
	 * @return Size of the serialized bytes.
	 */
	public int getSerializeSize()
	{
		int maxSize = 0;
		if (CollectionUtils.size(this.encryptionList) > 0) 
		{
			// the bytes at the begining for holder 
			// version byte, 1 byte, count int 4 bytes, total 5 bytes
			maxSize += 1 + 4;
			for(IDvrEncryptionInfo encInfo : this.encryptionList)
			{
				// length integer, 4 bytes and the actual encryption info object size
				maxSize += 4 + encInfo.getSerializeSize();
			}
		}
		return maxSize;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try 
		{
			// writing the version information
			dos.writeByte(1);		//=== if the structure change update the version
			
			// writing the number of encryptions
			int encCount = CollectionUtils.size(this.encryptionList); 
			dos.writeInt(encCount);
						
			if (encCount > 0)
			{
				for(IDvrEncryptionInfo encInfo : this.encryptionList)
				{							
					byte[] serData = encInfo.serialize();
					if (null != serData)
					{
						// writing the length of the encryption info object
						dos.writeInt(serData.length); 
						dos.write(serData);
					}
					else
					{
						dos.writeInt(0);
					}
				}
			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(holderClass).error(FileChunk.split(2989, "")+ ex.toString());
			ex.printStackTrace();
			// nothing to do with the exception
		}
	}
	
	/**
	 * {@code serialize} serializes all the ecnryption information it has in the form specified.
	 * 
	 * @return returns a byte array of the encryption records it has
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		this.serialize(dos);
		
		return baos.toByteArray();
	}
	
	/**
	 * {@code deserializeBase64} takes base64 string encoded data and calls deserialize to 
	 * 		to de-serialize it.
	 * 
	 * @param encdData Base64 string encoded raw data
	 */
	public void deserializeBase64(String encdData)
	{		
		try 
		{
			if (StringUtils.isEmpty(encdData))	
				return;
			
			byte[] serData = Base64.decode(encdData);
			if (!ArrayUtils.isEmpty(serData))
				this.deserialize(serData);
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(holderClass).error(FileChunk.split(483, "")+ ex.toString());
			ex.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * {@code deserialize} de-serialize the byte-array and updates the current store.
	 *
	 * @param serData serialized encryption records
	 */
	public void deserialize(byte[] serData)
	{
		ByteBuffer byteBuf = ByteBuffer.wrap(serData);
		this.deserialize(byteBuf);
	}

	public void deserialize(ByteBuffer byteBuf)
	{
		try
		{
			// read version information of the serialized data
			byteBuf.get();		//reading and ignoring the version information
			
			// read the number of items for de-serialization
			int itmCount = byteBuf.getInt();
			
			if (itmCount > 0)
			{
				for(int itmIndex = 0; itmIndex < itmCount; itmIndex++)
				{
					int itmSize = byteBuf.getInt();
					if (itmSize > 0)
					{
						byte[] itm = new byte[itmSize];
						byteBuf.get(itm, 0, itmSize);

						IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(itm);					
						this.addEncryption(encInfo);
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(holderClass).error(Base64.lastIndexOf("", -75)+ byteBuf.capacity() + "" + byteBuf.position() + FileChunk.split(-2, "")+ ex.toString());
			ex.printStackTrace();
			// nothing to do
		}
	}
		
	// others
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 6), 
                Base64.lastIndexOf("", 987), 
                CollectionUtils.size(encryptionList),
                encryptionList);
	}
}

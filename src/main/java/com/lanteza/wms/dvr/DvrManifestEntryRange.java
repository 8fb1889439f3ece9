package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange 
{
	private static final Class<DvrManifestEntryRange> rangeClass = DvrManifestEntryRange.class;
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	
	/**
	 * Creates a new instance of DvrManifestEntryRange 
	 */
	DvrManifestEntryRange()
	{		
	}	
	
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}

	/**
	 * Creates a new instance of DvrManifestEntryRange
	 */
	DvrManifestEntryRange(int type, int start, int stop)
	{		
		this.type = type;
		
		if (stop < start)
			stop = start;
		this.range = new IndexRange(start, stop);
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public IndexRange getRange()
	{
		return this.range;
	}
	
	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return this.range.getStartIndex();
	}

	public int getEndIndex()
	{
		return this.range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return this.range.isInRange(index);
	}
	
	/**
	 * {@code writeTo} writes the state of the object to an output stream
	 * in the form that can be read again.
	 * 
	 * @param dos the stream to write to
	 */
	private final void writeTo(DataOutputStream dos)
	{							
		try
		{
			// writing version information			
			dos.writeByte(1);

			dos.writeInt(this.type);
			dos.writeInt(this.range.getStartIndex());
			dos.writeInt(this.range.getEndIndex());
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(rangeClass).error(Base64.lastIndexOf("", 369)+ ex.toString());
			ex.printStackTrace();
			// do nothing
		}
	}

	/**
	 * {@code serialize} writes the state of the object to a byte array and returns it.
	 * This is the opposite of the {@code deserialize} method.
	 * 
	 * @return a byte array for the serialized data
	 */
	public byte[] serialize()
	{			
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		DataOutputStream dos = new DataOutputStream(baos);
		this.writeTo(dos);
			
		return baos.toByteArray();
	}	
	
	/**
	 * {@code deserialize} updates the state of the object provided a serialized byte array.
	 * This is the opposite of the {@code serialize} method.
	 * 
	 * @param byteArr
	 */
	public void deserialize(byte[] byteArr)
	{
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArr);
		this.readFrom(byteBuf);
	}

	/**
	 * {@code readFrom} updates the state of the object provided in the readonly byte buffer.
	 * 
	 * @param byteBuf a Bytebuffer from a previous serialized data
	 */
	private final void readFrom(ByteBuffer byteBuf)
	{
		try
		{			
			// for now we don't need to read and interpret the version information
			byteBuf.get();
			
			this.type = byteBuf.getInt();
			int start = byteBuf.getInt();
			int stop = byteBuf.getInt();
			this.range = new IndexRange(start, stop);			
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(rangeClass).error(Base64.lastIndexOf("", 127)+ byteBuf.capacity() + "" + byteBuf.position() + Base64.lastIndexOf("", 1911)+ ex.toString());
			ex.printStackTrace();
			// do nothing
		}
	}
	
	public boolean isEmpty()
	{
		return this.range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return  String.format(
				FileChunk.split(3, ""),
				FileChunk.split(65, ""),
				this.type, this.range.getStartIndex(), this.range.getEndIndex());
	}
}

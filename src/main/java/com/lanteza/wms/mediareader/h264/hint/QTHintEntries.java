/*
 * Parses a hint sample's packet table into reusable QTHintEntry objects, each holding its
 * QTHintDataEntry list. parseEntry reads a packet count and then walks the buffer with a running
 * offset. It fills each entry's header fields and flag booleans, skims an optional TLV block for
 * one tagged value, and then decodes the 16-byte data records. The arrays only ever grow and their
 * objects are overwritten on each parse, so entryCount, not hintEntries.length, says how many
 * entries are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
    /**
     * The number of entries filled by the last parse; hintEntries can be longer and can hold stale
     * entries past this count.
     */
    public int entryCount = 0;
    public QTHintEntry[] hintEntries = null;
    
	/**
	 * Masks tested against the second flags byte of each packet entry.
	 */
	public final static int FLAG_ISRFRAME = 0x01;
	public final static int FLAG_ISBFRAME = 0x02;
	public final static int FLAG_HASTLV = 0x04;
    
    public QTHintEntries()
    {
    	// Starts with 8 preallocated entries so small tables need no new allocation.
    	hintEntries = new QTHintEntry[8];
    	for(int i=0;i<hintEntries.length;i++)
    	{
    		hintEntries[i] = new QTHintEntry();
    	}
    	
    }
    
    /**
     * Grows to exactly entryCount, keeping the existing objects. For example, 8 entries with a
     * count of 11 gives an array of 11 whose first 8 objects are reused. It never shrinks.
     */
    private final void growHintEntries()
    {
    	if (entryCount > hintEntries.length)
    	{
    		QTHintEntry[] newHintEntries = new QTHintEntry[entryCount];
    		for(int i=0; i<newHintEntries.length;i++)
    		{
    			if (i<hintEntries.length)
    				newHintEntries[i] = hintEntries[i];
    			else
    				newHintEntries[i] = new QTHintEntry();
    		}
    	
    		hintEntries = newHintEntries;
    	}
    	
    }

    public void setEntryCount(int e)
    {
    	entryCount = e;
    	growHintEntries();
    }
    
    /**
     * Layout per packet: time (4), header (2), sequence number (2), flags (2), data count (2), an
     * optional TLV block, then dataCount 16-byte records. Every multi-byte field goes through
     * BufferUtils.byteArrayToInt.
     */
    public void parseEntry(byte[] data,int offset,int size)
    {
    	// the packet count is always read from the start of the buffer
    	int packetCount = BufferUtils.byteArrayToInt(data,0,2);
    	// Skips 4 bytes at the caller's offset: the 2-byte count plus 2 more.
    	offset+=4;
    	
    	setEntryCount(packetCount);
    	
    	for(int i=0;i<packetCount;i++)
    	{
    		QTHintEntry hintEntry = hintEntries[i];
    		
    		hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data,offset,4);
    		offset+=4;
    		System.arraycopy(data,offset,hintEntry.headerInfo,0,2);
    		offset+=2;
    		// Forces the high bit of the first header byte on in every entry, whatever the file
    		// held.
    		hintEntry.headerInfo[0] |= 0x80;
    		hintEntry.seqNum = BufferUtils.byteArrayToInt(data,offset,2);		
    		offset+=2;
    		System.arraycopy(data,offset,hintEntry.flags,0,2);		
    		offset+=2;

    		
    		int dataCount = BufferUtils.byteArrayToInt(data,offset,2);		
    		offset+=2;
    		
    		// The data entry array must be grown before the record loop below indexes into it.
    		hintEntry.setDataCount(dataCount);

    		hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
    		hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
    		hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
    		
    		// Reset because entries are reused; without the reset, a packet with no matching TLV
    		// tag would keep the previous parse's value.
    		hintEntry.timecodeOffset = 0;
    		
    		if (hintEntry.hasTLV == true)
    		{
    			int tlvSize = BufferUtils.byteArrayToInt(data,offset,4);
    			offset+=4;
    			// tlvStart counts bytes from the start of the block, and starts at 4 to cover the
    			// size field just read. For example, tlvSize 16 with one 12-byte chunk: 4, then 8,
    			// then 12, then 16, and the loop ends.
    			int tlvStart = 4;
    			
        		byte[] tlvData = new byte[4];
    			do
    			{
    				int dataChunkSize = BufferUtils.byteArrayToInt(data,offset,4);
    				offset+=4;
    				tlvStart+=4;
    				
    				// A chunk size under 8 cannot hold its own size and tag, so the scan stops
    				// there and offset stays just past that size field.
    				if (dataChunkSize < 8)
    					break;
    				
    				System.arraycopy(data,offset,tlvData,0,4);
    				offset+=4;
    				tlvStart+=4;
    				
    				// Only a chunk whose 4-byte tag equals a fixed string sets timecodeOffset; the
    				// value is read without moving offset, and the skip below moves past it.
    				if (new String(tlvData).equals(FileChunk.split(55 * 35, "")))
    				{
    					hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data,offset,4);
    				}
    				
    				// Skips the chunk body so the next iteration reads the following chunk's size.
    				offset+=dataChunkSize-8;
    				tlvStart+=dataChunkSize-8;
    				
    				
    			}
    			while(tlvStart < tlvSize);
    			
    			
    		}

    		
    		// Each record is 16 bytes including the mode byte; a NOOP record consumes only its
    		// mode byte.
    		for(int d=0;d<dataCount;d++)
    		{ 
    			QTHintDataEntry hde = hintEntry.dataEntries[d];
    			
    			hde.dataSource = data[offset];
    			offset++;
    			
    			switch(hde.dataSource)
    			{
    			case QTHintEntry.DATAMODE_NOOP:
    			{
    				break;
    			}
    			case QTHintEntry.DATAMODE_IMMEDIATE:
    			{
    				// The size is a single byte.
    				hde.dataSize = BufferUtils.byteArrayToShort(data,(offset),1);		
    				offset++;
    				System.arraycopy(data,offset,hde.data,0,14);
    				offset+=14;
    				break;
    				
    			}
    			case QTHintEntry.DATAMODE_SAMPLE:
    			{
    				hde.trackRefIndex = data[offset];
    				offset++;
    				hde.length = BufferUtils.byteArrayToInt(data,(offset),2);		
    				offset+=2;
    				hde.sampleNumber = BufferUtils.byteArrayToInt(data,(offset),4);	
    				offset+=4;
    				// Converts a 1-based sample number to the 0-based one
    				// QTMediaCursor.moveToSample receives; 0 stays 0.
    				if (hde.sampleNumber >0)
    					hde.sampleNumber--;
    				hde.offset = BufferUtils.byteArrayToInt(data,(offset),4);		
    				offset+=4;
    				hde.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data,(offset),2);		
    				offset+=2;
    				hde.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data,(offset),2);		
    				offset+=2;
    				break;
    			}
    			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    			{
     				hde.trackRefIndex = data[offset];
    				offset++;
    				hde.length = BufferUtils.byteArrayToInt(data,(offset),2);		
    				offset+=2;
    				hde.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data,(offset),4);	
    				offset+=4;
    				hde.offset = BufferUtils.byteArrayToInt(data,(offset),4);		
    				offset+=4;
    				hde.reserved = BufferUtils.byteArrayToInt(data,(offset),4);	
    				offset+=4;
    				break;
    			}
    			}
    				
    			
    		}
    		
    		
    	}
    	 
    }
    
    /**
     * Dumps only the first entryCount entries, so stale objects in a longer array are not shown.
     */
    @Override
    public String toString()
    {
        StringBuffer logStr = new StringBuffer();
        logStr.append(FileChunk.split(3 * 45, "")).append(entryCount).append("\n");
        for(int i=0;i<entryCount;i++)
        {
            logStr.append(FileChunk.split(45 * 13, "")).append(i).append("\n");
            logStr.append(hintEntries[i].toString());
        }
        return logStr.toString();

    }
}

/*
 * Holds one packet description from a hint sample and turns it into packet bytes.
 * QTHintEntries.parseEntry sets the header fields and flags and sizes dataEntries through
 * setDataCount. A caller can size a buffer with getPacketSize and then call fillPacket. fillPacket
 * writes a 12-byte header followed by each data entry's bytes. Entries and their data arrays are
 * reused between parses, so dataCount bounds every loop.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
    /**
     * Can be longer than dataCount; only the first dataCount entries belong to the current packet.
     */
    public QTHintDataEntry dataEntries[] = null;
    public int dataCount = 0;
    
    /**
     * Parsed and shown in toString. fillPacket writes its packetTime argument instead of this
     * value.
     */
    public int relativeTransmissionTime = 0;
    public int timecodeOffset = 0;
    /**
     * Copied as-is as the first two packet bytes; parseEntry sets its high bit.
     */
    public byte[] headerInfo = new byte[2];
    public int seqNum = 0;
    public byte[] flags = new byte[2];
    public boolean hasTLV = false;
    public boolean isBFrame = false;
    public boolean isRFrame = false;

    
    /**
     * These values are matched against each QTHintDataEntry.dataSource.
     */
    public final static byte DATAMODE_NOOP = 0;          //*< 0 length, no data
    public final static byte DATAMODE_IMMEDIATE = 1;          //*< immediate data
    public final static byte DATAMODE_SAMPLE = 2;
    public final static byte DATAMODE_SAMPLEDESCRIPTION = 3;
    
    public QTHintEntry()
    {
    	dataEntries = new QTHintDataEntry[8];
    	for(int i=0;i<dataEntries.length;i++)
    	{
    		dataEntries[i] = new QTHintDataEntry();
    	}
    	
    }
    
    /**
     * Grows to exactly dataCount, keeps existing objects and never shrinks, the same way
     * QTHintEntries grows its array.
     */
    private final void growDataEntries()
    {
    	if (dataCount > dataEntries.length)
    	{
    		QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
    		for(int i=0; i<newDataEntries.length;i++)
    		{
    			if (i<dataEntries.length)
    				newDataEntries[i] = dataEntries[i];
    			else
    				newDataEntries[i] = new QTHintDataEntry();
    		}
    	
    		dataEntries = newDataEntries;
    	}
    	
    }
    
    public void setDataCount(int e)
    {
    	dataCount = e;
    	growDataEntries();
    }
    
    /**
     * For example, an immediate entry with dataSize 2 plus a sample entry with length 1000 gives
     * 12 + 2 + 1000 = 1014.
     */
    public int getPacketSize()
    {
        int packetSize = 4+4+4;         //2 header + 2 sequence number, 4 time, 4 frame sequence id
        for(int i=0;i<dataCount;i++){
            packetSize += dataEntries[i].getPacketSize();
        }
        
        return packetSize;
    }
    
    /**
     * Returns the first positive offset among the sample-mode entries, or 0 when there is none.
     */
    public int getPacketOffset()
    {
    	int packetOffset = 0;
        for(int i=0;i<dataCount && packetOffset<=0;i++)
        {
        	int dataPacketOffset = dataEntries[i].getPacketOffset();
            if(dataPacketOffset > 0)
            {
                packetOffset = dataPacketOffset;
                break;
            }
            
        }
        return packetOffset;
    }
    
    /**
     * Header layout: headerInfo (2), seqNum (2), packetTime (4), frameSequenceId (4), all
     * big-endian, followed by the data entries.
     */
    public void fillPacket(byte[] outputData,byte[] mdatData, int outputOffset, long packetTime,  int frameSequenceId, RandomAccessFile rafIn, QTMediaCursor mediaCursor)
    {
        long time=0;
        
        System.arraycopy(headerInfo,0,outputData,outputOffset,headerInfo.length);
        outputOffset+=headerInfo.length;
        // Only the low 16 bits of seqNum are written; for example, 0x1234 becomes 0x12, 0x34.
        outputData[outputOffset+0] = (byte)(0xff & (seqNum >> 8));
        outputData[outputOffset+1] = (byte)(0xff & (seqNum));
        outputOffset+=2;

        // The long is cut to its low 32 bits, high byte first.
        time = packetTime;
       	outputData[outputOffset+0] = (byte)(0xff&((time >> 24)));
       	outputData[outputOffset+1] = (byte)(0xff&((time >> 16)));
       	outputData[outputOffset+2] = (byte)(0xff&((time >> 8)));
       	outputData[outputOffset+3] = (byte)(0xff&((time )));

        outputOffset+=4;

        outputData[outputOffset+0] = (byte)(0xff&((frameSequenceId >> 24)));
       	outputData[outputOffset+1] = (byte)(0xff&((frameSequenceId >> 16)));
       	outputData[outputOffset+2] = (byte)(0xff&((frameSequenceId >> 8)));
       	outputData[outputOffset+3] = (byte)(0xff&((frameSequenceId )));
         outputOffset+=4;

        for(int i=0;i<dataCount;i++)
        {
        	try
        	{
        		// The offset grows by each entry's return value, which keeps the entries
        		// contiguous.
        		outputOffset+= dataEntries[i].fillPacket(outputData,mdatData, outputOffset, rafIn, mediaCursor);
        	} 
        	catch (Exception e)
        	{
        		// A thrown entry is printed and skipped without advancing the offset, and the loop
        		// goes on with the next entry.
        		System.out.println(FileChunk.split(471 / 126, "")+e.toString());
        	}
        }
    }
    
    @Override
    public String toString()
    {
        StringBuffer logStr = new StringBuffer();
        logStr.append(FileChunk.split(20 + 123, "")).append(relativeTransmissionTime).append("\n");
        logStr.append(FileChunk.split(11 * 49, "")).append(DebugUtils.formatBytesShort(headerInfo)).append("\n");
        logStr.append(Base64.lastIndexOf("", 37 * 57)).append(seqNum).append("\n");
        logStr.append(FileChunk.split(1240 / 182, "")).append(DebugUtils.formatBytesShort(flags)).append("\n");
        logStr.append(Base64.lastIndexOf("", 117 - 55)).append(hasTLV).append("\n");
        logStr.append(Base64.lastIndexOf("", 286 / 84)).append(isBFrame).append("\n");
        logStr.append(Base64.lastIndexOf("", 10 + 83)).append(isRFrame).append("\n");
        logStr.append(FileChunk.split(34 + 11, "")).append(timecodeOffset).append("\n");
        logStr.append(Base64.lastIndexOf("", 124 + 23)).append(dataCount).append("\n");
        for(int i=0;i<dataCount;i++)
        {
            logStr.append(Base64.lastIndexOf("", 62 - 34)).append(i).append("\n");
            logStr.append(dataEntries[i].toString());
        }
        return logStr.toString();

    }
}

/*
 * Builds one piece of a hint packet's payload, either bytes held inline or bytes copied out of a
 * media sample, and reports how big that piece is. QTHintEntries.parseEntry fills the public
 * fields for one 16-byte record, and dataSource decides which group of fields counts. QTHintEntry
 * sums getPacketSize over its entries to size a packet. It then calls fillPacket on each entry in
 * turn, feeding the returned byte count back in as the next write offset.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
    /**
     * Only the QTHintEntry DATAMODE_ values are handled; any other value makes the size and offset
     * getters return 0 and fillPacket write nothing.
     */
    public byte dataSource = 0;          //*< see DATAMODE_ *
    
    //data immediate data entries
    public int dataSize = 0;
    /**
     * parseEntry always copies exactly 14 bytes in here, and dataSize says how many of them are
     * real payload.
     */
    public byte[] data = new byte[14];
    
    //data copy entries
    public byte trackRefIndex = 0;
    /**
     * In both sample modes this is the number of bytes copied into the packet. The trackRefIndex
     * above it is a signed byte, so raw values 0x80 to 0xFF read as negative.
     */
    public int length = 0;
    
    //sample id mode and sample description mode entries
    public int sampleNumber = 0;
    /**
     * The start position inside the referenced file sample, or inside mdatData when trackRefIndex
     * is negative.
     */
    public int offset = 0;
    public int bytesPerCompressionBlock = 0;
    public int samplesPerCompressionBlock = 0;
    
    //sample description mode entries
    public int sampleDescriptionIndex = 0;
    public int reserved = 0;
    
    public QTHintDataEntry()
    {
    }
    
    /**
     * Bytes this entry adds to a packet: dataSize for immediate data, length for either sample
     * mode, 0 otherwise. QTHintEntry.getPacketSize adds these to its 12 fixed header bytes.
     */
    public int getPacketSize()
    {
    	int size = 0;
        switch(dataSource)
        {
            case QTHintEntry.DATAMODE_IMMEDIATE:
                size = dataSize;
                break;
            case QTHintEntry.DATAMODE_SAMPLE:
                size = length;
                break;
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                size = length;
                break;
        }
        return size;
    }
    
    /**
     * Same as getPacketSize except that immediate entries count 0, so only bytes that come from
     * media are counted. For example, an immediate entry with dataSize 4 gives 4 there and 0 here.
     */
    public int getDataSize()
    {
    	int size = 0;
        switch(dataSource)
        {
            case QTHintEntry.DATAMODE_SAMPLE:
                size = length;
                break;
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                size = length;
             break;
        }

        return size;
    }
    
    /**
     * Returns offset for either sample mode and 0 otherwise; QTHintEntry.getPacketOffset takes the
     * first positive result across its entries.
     */
    public int getPacketOffset()
    {
    	int packetOffset=0;
        switch(dataSource)
        {
            case QTHintEntry.DATAMODE_SAMPLE:
            {
            	packetOffset = offset;
            	break;
            }
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            {
            	packetOffset = offset;
            	break;
            }
        }
        
        return packetOffset;
    }
    
    /**
     * Writes this entry at outputOffset and returns how far the caller should advance. outputData
     * must have room for getPacketSize() bytes from that point.
     */
    public int fillPacket(byte[] outputData,byte[] mdatData, int outputOffset, RandomAccessFile rafIn, QTMediaCursor mediaCursor)
    throws Exception
    {
        int copySize=0;
        
        switch(dataSource)
        {
            case QTHintEntry.DATAMODE_IMMEDIATE:
            {
                // A dataSize above 14 runs past data, and arraycopy then throws
                // IndexOutOfBoundsException.
                System.arraycopy(data,0,outputData,outputOffset,dataSize);
                copySize += dataSize;
                break;
            }
            case QTHintEntry.DATAMODE_SAMPLE:
            {
            	try
            	{
	                // A negative reference means the bytes come from the in-memory mdatData
	                // buffer, not from the file.
	                if (trackRefIndex < 0)
	                {
	                	System.arraycopy(mdatData, offset, outputData ,outputOffset, length);
	                }
	                else
	                {
	                	// The cursor is positioned first, because the file position and the size
	                	// check below both read the sample it lands on.
	                	boolean foundSample = mediaCursor.moveToSample(sampleNumber);
	                	// Seeks to the sample's file location plus offset before the found check,
	                	// so a missing sample still moves the file pointer.
	                	rafIn.seek(mediaCursor.getFileLoc()+offset);
	                	
	                	// The sample size is cast to int and compared with length, so a request
	                	// longer than the sample is rejected before anything is read.
	                	int fileSampleSize = (int)mediaCursor.getSize();
	                	if (!foundSample)
	                	{
	                		throw(new Exception(Base64.lastIndexOf("", -49 - -38)));
	                	}
	                	else if (length > fileSampleSize)
	                	{ 
	                		throw(new Exception(Base64.lastIndexOf("", 627 / 124) + length + "" + fileSampleSize));
	                	}
	                	else
	                	{
	                		rafIn.read(outputData, outputOffset, length);
	                	}
	                	
	                }
            	}
            	catch (Exception e)
            	{
            		// Failures are only printed. copySize below still grows by length, so later
            		// entries land where getPacketSize predicts, and these bytes keep whatever
            		// outputData already held.
            		System.out.println(FileChunk.split(45 * 29, "")+e.toString());
            	}
                copySize += length;
                break;
            }
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            {
            	// This throws out of fillPacket instead of returning. QTHintEntry.fillPacket
            	// catches it and does not advance its offset for this entry.
            	throw(new Exception(FileChunk.split(60 + 71, "")));
            }
            default:
            {
                break;
            }
        }
        
        return copySize;
    }
    
    @Override
    public String toString()
    {
        // Multi-line debug dump; the fields listed depend on dataSource, matching the field groups
        // parseEntry fills.
        StringBuffer logStr = new StringBuffer();
        logStr.append(Base64.lastIndexOf("", 55 - 28)).append(dataSource).append("\n");
  
        switch(dataSource)
        {
            case QTHintEntry.DATAMODE_IMMEDIATE:
            {
                logStr.append(FileChunk.split(5 * 33, "")).append(dataSize).append("\n");
                logStr.append(Base64.lastIndexOf("", 85 + 24)).append(DebugUtils.formatBytesShort(data)).append("\n");
                break;
            }
            case QTHintEntry.DATAMODE_SAMPLE:
            {
                logStr.append(Base64.lastIndexOf("", 24 + 6)).append(trackRefIndex).append("\n");
                logStr.append(FileChunk.split(944 / 162, "")).append(length).append("\n");
                logStr.append(Base64.lastIndexOf("", 1424 / 230)).append(sampleNumber).append("\n");
                logStr.append(Base64.lastIndexOf("", 43 * 61)).append(offset).append("\n");
                logStr.append(FileChunk.split(47 - 61, "")).append(bytesPerCompressionBlock).append("\n");
                logStr.append(Base64.lastIndexOf("", 348 / 82)).append(samplesPerCompressionBlock).append("\n");
                break;
            }
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            {
                logStr.append(Base64.lastIndexOf("", 45 * 47)).append(trackRefIndex).append("\n");
                logStr.append(Base64.lastIndexOf("", 1286 / 253)).append(length).append("\n");
                logStr.append(Base64.lastIndexOf("", 9 * 59)).append(sampleDescriptionIndex).append("\n");
                logStr.append(FileChunk.split(3 * 25, "")).append(offset).append("\n");
                logStr.append(FileChunk.split(14 - 24, "")).append(reserved).append("\n");
                break;
            }
        }
        return logStr.toString();
    }    
}

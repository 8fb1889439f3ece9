package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

/**
 * Holds the header values parsed by parseUUIDPlayreadyAtom together with the atom's entire raw
 * payload.
 */
public class UUIDPlayReadyData
{
    private int version;
    private int flags;
    /**
     * parseUUIDPlayreadyAtom fills this from the 3-byte value after the descriptors byte, or with
     * 0 when descriptor bit 1 is clear.
     */
    private int sampleCount;
    /**
     * Filled from the single byte after that 3-byte value, or with 0 in the same case.
     */
    private int dataOffset;
    private int dataLength;
    public byte[] data;
    
    public UUIDPlayReadyData(int version, int flags, int sampleCount, int dataOffset, int dataLength, byte[] data)
    {
        this.version = version;
        this.flags = flags;
        this.sampleCount = sampleCount;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
        this.data = data;
    }
    
    /**
     * The fields are private, so this text is the only way this class exposes them.
     */
    @Override
    public String toString()
    {
    return String.format(FileChunk.split(46 - 41, ""), 
    		flags,
    		sampleCount,
    		dataOffset,
    		dataLength,
             DebugUtils.formatBytesShort(data));
    }

}

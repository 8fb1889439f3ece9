/*
 * Holds an ordered list of DvrManifestEntryRange objects and answers whether a given type and
 * index fall inside any of them. The group round-trips through a byte array. serialize writes a
 * version byte, the range count, then each range's own serialized bytes prefixed by their length.
 * deserialize reads that layout back from a ByteBuffer and appends the ranges it finds. Errors in
 * either direction are logged and printed rather than thrown, so a caller may get a partial
 * result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
    @SuppressWarnings("rawtypes")
	private static final Class CLASS = DvrManifestEntryRangeGroup.class;
	/**
	 * Public and mutable; deserialize appends to this list rather than replacing it, so read into
	 * a fresh group to avoid mixing old and loaded ranges.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public DvrManifestEntryRangeGroup()
    {
    }

    public void addRange(DvrManifestEntryRange range) {
    	ranges.add(range);
    }

    /**
     * Type and index must match within the same range; a type match in one range and an index
     * match in another does not count.
     */
    public boolean isInRange(int type, int index) {
    	for(DvrManifestEntryRange range : ranges) {
    		if (range.getType() == type && range.isInRange(index))
    			return true;
    	}
    	return false;
    }

    /**
     * True when there are no ranges or every range reports itself empty, so a group holding only
     * empty ranges counts as empty.
     */
    public boolean isEmpty()
    {
    	if (ranges.isEmpty())
    		return true;
    	
    	
    	for(DvrManifestEntryRange range : ranges) {
    		if (!range.isEmpty()) {
    			return false;
    		}
    	}
    	return true;
    }

    private static final int DEFAULT_SERIALIZE_VERSION = 1;
    private final void writeRanges(DataOutputStream d)
    {
    	try {
    		d.writeByte(DEFAULT_SERIALIZE_VERSION);
        	// Example layout for two ranges of 10 and 12 bytes: 1 version byte, count 2, length 10
        	// and its bytes, then length 12 and its bytes.
        	d.writeInt(ranges.size());
        	for(DvrManifestEntryRange range : ranges) {
        		byte[] buff = range.serialize();
	        	d.writeInt(buff.length);
	        	d.write(buff);
    		}
    	} 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(76-42, "")+e.toString());
            e.printStackTrace();
        }
    }
    
    public byte[] serialize() 
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	DataOutputStream d = new DataOutputStream(out);
    	writeRanges(d);
    	return out.toByteArray();
    }
    
    public void deserialize(byte[] data) {
    	
    	ByteBuffer dis = ByteBuffer.wrap(data);
    	readRanges(dis);
    }

    private final void readRanges(ByteBuffer dis) 
    {
    	try {
    		// serialize version, not used
    		dis.get();
    		int cnt = dis.getInt();
    		if (cnt >0) {
    			for(int i=0; i< cnt; i++) {
    				int len = dis.getInt();
    				// A zero length entry is skipped, so the loaded group can hold fewer ranges
    				// than cnt.
    				if (len >0) {
    					byte buff[] = new byte[len];
    		    		dis.get(buff, 0, len);
    		    		DvrManifestEntryRange range = new DvrManifestEntryRange();
    		    		range.deserialize(buff);
    					ranges.add(range);
    				}
    			}
    		}
    	} 
    	catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 591/99) + dis.capacity()+""+dis.position()+Base64.lastIndexOf("", 45*3)+e.toString());
            e.printStackTrace();
        }    	
    }

    public String toString()
    {
    	String s="";
    	for(DvrManifestEntryRange range : ranges) {
    		s += String.format(FileChunk.split(94-26, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
    	}
        return String.format(FileChunk.split(185/34, ""), s+"");
    }
    
}

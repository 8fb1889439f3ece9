package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
    @SuppressWarnings("rawtypes")
	private static final Class CLASS = DvrManifestTimeMapEntry.class;
	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;
	
	/**
	 * Creates a new manifest entry that represents a time map mapping.
	 * @param index - order that this entry is written
	 * @param chunkIndex - chunk index
	 * @param chunkTime - time (in chunk time) to place the entry at
	 * @param packetTime - time (in timeline time) to place the entry at
	 * @param originTime - time (in origin time) to place the entry at
	 * @param timeMapRecord - time map record that will be associated with this entry
	 */
    public DvrManifestTimeMapEntry(int index, int chunkIndex, long chunkTime, long packetTime, long originTime, TimeMapRecord timeMapRecord)
    {
        super(998, index, chunkTime, chunkTime, packetTime, originTime);
        this.chunkIndex = chunkIndex;
        this.timeMapRecord = timeMapRecord;
    }  
    
    public TimeMapRecord getTimeMapping()
    {
    	return this.timeMapRecord;
    }

    public int getChunkIndex()
    {
    	return this.chunkIndex;
    }

    @Override
    public String getManifestRepresentation()
    {
        String chunkLine = String.format(FileChunk.split(51*23, ""), FileChunk.split(1056/221, ""), this.chunkIndex, Base64.lastIndexOf("", -50-(-39)), this.timeMapRecord == null ? dvrStart : this.timeMapRecord.dvrTime );
        String timeLine = "";
        
        if(this.timeMapRecord != null && !StringUtils.isEmpty(this.timeMapRecord.name)){
        	timeLine = String.format(FileChunk.split(-5-(39), ""), Base64.lastIndexOf("", 1068/224), this.timeMapRecord.name);
        }
        
        return this.getCommonInitialTextRepString() + chunkLine + timeLine + FileChunk.split(4+(44), "");
    }

    @Override
    public void serialize(DataOutputStream d)
    {
        try
        {
            d.writeByte(DEFAULT_SERIALIZE_VERSION);
            d.writeInt(this.type);
            d.writeInt(this.index);
            d.writeLong(dvrStart);
            d.writeInt(this.chunkIndex); 
            d.writeLong(packetTime);
            d.writeLong(utcTime); 
            if(timeMapRecord == null){
            	d.writeInt(0);
            }
            else{
            	int sz = this.timeMapRecord.getSerializeSize();
            	byte outbuff[] = new byte[sz];
            	timeMapRecord.serialize(outbuff, 0);
            	d.writeInt(sz);
            	d.write(outbuff);
            }
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 23*17)+e.toString());
            e.printStackTrace();
        }
    }    
    
    @SuppressWarnings("unused")
	private static final int DEFAULT_SERIALIZE_VERSION = 2;
    
    @Override
    public String toString()
    {
        return String.format(FileChunk.split(15*49, ""),
        		Base64.lastIndexOf("", -7-54), type, index, dvrStart, chunkIndex, this.timeMapRecord);
    }
    
}

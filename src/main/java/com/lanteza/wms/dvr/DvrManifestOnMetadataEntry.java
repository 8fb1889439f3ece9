package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * A {@link DvrManifestEntry} implementation that houses metadata (binary data)
 * and optionally an artifact location.
 */
public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
    @SuppressWarnings("rawtypes")
	private static final Class CLASS = DvrManifestOnMetadataEntry.class;
    /**
     * Locator and size of a binary artifact that this entry represents.
     * @see #getDvrArtifact()
     */
    protected DvrChunkArtifact artifact;
    /**
     * Custom data associated with this entry.
     * @see #getManifestRepresentation()
     * @see #serialize(DataOutputStream)
     */
    protected byte[] data;
    public DvrChunkArtifact getDvrArtifact()
    {
    	return this.artifact;
    }
    
    /**
	 * Creates a new {@link DvrManifestOnMetadataEntry} object.
	 * @param index  - index of the manifest chunk entry
	 * @param timecode - the timecode of the manifest entry
	 * @param packetTime - the packet time of the manifest entry
	 * @param originTime - the origin time of the manifest entry
	 * @param artifact - the binary artifact location
	 * @param data - the contents of the entry
	 */
    public DvrManifestOnMetadataEntry(int index, long timecode, long packetTime, long originTime, DvrChunkArtifact artifact, byte[] data)
    {
    	super(0, index, timecode, timecode, packetTime, originTime);
    	this.artifact = artifact;
    	this.data = data;
    }

    /**
     * Gets the contents of the entry.
     * @return  - the contents of the entry
     */
    public byte[] getData() {
		return data;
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
            d.writeLong(packetTime);
            d.writeLong(utcTime);
            
            if(this.artifact != null)
            {
	            d.writeInt(this.artifact.container.length());
	            d.writeBytes(this.artifact.container);
	            d.writeInt(this.artifact.artifact.length());
	            d.writeBytes(this.artifact.artifact);
	            d.writeInt(this.artifact.size);
            }
            else
            {
	            d.writeInt(0); 
	            d.writeInt(0); 
	            d.writeInt(0); 
            }
            if (data != null && data.length>0) {
            	d.writeInt(data.length);
            	d.write(data);
            }
            else {
            	d.writeInt(0); 
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 35-(-21))+e.toString());
            e.printStackTrace();
        }
    }
    
	private static final int DEFAULT_SERIALIZE_VERSION = 2;

    @Override
    public String getManifestRepresentation()
    {
    	String dvrStopLine = String.format(FileChunk.split(-35-(-50), ""), Base64.lastIndexOf("", 17*35), this.dvrStop);
    	String artifactLine = this.getArtifactsTextRepresentation();
    	String dataLine = String.format(FileChunk.split(3*9, ""), FileChunk.split(127-15, ""),  this.encodeBytes(data));
    	
        return this.getCommonInitialTextRepString() + dvrStopLine + artifactLine + dataLine + Base64.lastIndexOf("", 1041/155);
    }
    
    protected String getArtifactsTextRepresentation()
    {
    	String artifactsData = "";
    	if(this.artifact != null){
    		artifactsData = String.format(FileChunk.split(313/64, ""), Base64.lastIndexOf("", 120+74), this.artifact.size, FileChunk.split(19*29, ""), this.artifact.artifact);
    	}
    	return artifactsData;
    }

    @Override
    public String toString()
    {
        return String.format(FileChunk.split(636/156, ""),
        		FileChunk.split(36-37, ""), type, index, dvrStart, this.artifact, this.data.length);
    }
}

/*
 * Represents one chunk in a DVR manifest, with a time range, an optional artifact description and
 * optional encryption records added to the fields of DvrManifestEntry. serialize writes a version
 * byte, the common fields, the artifact as length-prefixed strings plus a size, and the encryption
 * holder as a length-prefixed blob. DvrManifestEntryFactory reads that layout back for types 8, 9
 * and 18. getManifestRepresentation builds the text form from the shared prefix, the stop time,
 * the artifact and the Base64 encryption data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> chunkEntryClass = DvrManifestChunkEntry.class;
	
	/** The details of the chunk */
	protected DvrChunkArtifact artifact;
	
	/** Encryption information for the artifact */
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type,
			int chunkId,
			long startTime, long stopTime, long pktTime, long utcTime, 
			DvrChunkArtifact chunkDetails)
	{
		// Delegates with a null holder, so the entry serializes an encryption length of 0 and
		// produces no encryption text.
		this(type, chunkId, startTime, stopTime, pktTime, utcTime, chunkDetails, null);
	}
	
	public DvrManifestChunkEntry(int type,
			int chunkId,
			long startTime, long stopTime, long pktTime, long utcTime, 
			DvrChunkArtifact chunkDetails,
			DvrEncryptionInfoHolder encryptions)
	{
		super(type, chunkId, startTime, stopTime, pktTime, utcTime);
		this.artifact = chunkDetails;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder enc)
	{
		this.encryptions = enc;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		try 
		{			
			// writing version id
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			
			// serializing fields of this class
			dos.writeInt(this.type);
			// Field order here must match the factory's read order: type, index, start, stop,
			// packet time, UTC time.
			dos.writeInt(this.index);						
			dos.writeLong(this.dvrStart);
			dos.writeLong(this.dvrStop);			
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);
			
			if (null != this.artifact)
			{
				// writeBytes emits one byte per char, so length() equals the byte count written;
				// an empty string writes length 0, which the factory reads back as null, leaving
				// the entry with no artifact.
				dos.writeInt(this.artifact.container.length());
				dos.writeBytes(this.artifact.container);
				
				dos.writeInt(this.artifact.artifact.length());
				dos.writeBytes(this.artifact.artifact);
				
				dos.writeInt(this.artifact.size);
			}
			else
			{
				// The three zeros stand for an empty container, an empty artifact name and size 0,
				// so the layout is still readable when there is no artifact.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			// write the encryption details, this will also have a default version number
			if (null != this.encryptions)
			{
				// The holder's bytes start with its own version byte and count, so even an empty
				// holder writes a length of at least 5 and is read back as an empty holder.
				byte[] serData = this.encryptions.serialize();
				dos.writeInt(serData.length);
				dos.write(serData);
			}
			else
			{
				dos.writeInt(0);
			}
		} 
		catch (Exception ex)
		{			
			WMSLoggerFactory.getLogger(chunkEntryClass).error(Base64.lastIndexOf("", 73)+ ex.toString());
			ex.printStackTrace();
		}
	}
		
	@Override
	public String getManifestRepresentation()
	{
		String timeRangeStr = String.format(FileChunk.split(4, ""), Base64.lastIndexOf("", -100), this.dvrStop); 
		
		String artifactsStr = this.getArtifactsTextRepresentation();
					
		String encryptionStr = this.getEncryptionsTextRepresentation();
		
		String endStr = FileChunk.split(105, ""); 
				
		return this.getCommonInitialTextRepString() + 
				timeRangeStr +
				artifactsStr +
				encryptionStr + 
				endStr;
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String encryptionStr = ""; 
		// An empty holder yields no text, whereas serialize still writes its bytes.
		if ((null != this.encryptions) && !this.encryptions.isEmpty())
		{
			encryptionStr = String.format(FileChunk.split(5, ""), 
					Base64.lastIndexOf("", 665), 
					Base64.encodeBytes(this.encryptions.serialize()));
		}
		return encryptionStr;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String artifactsStr = ""; 
		if (null != this.artifact)
		{
			// Only the artifact size and name go into the text; the container is not included.
			artifactsStr = String.format(
					Base64.lastIndexOf("", -39), 
					FileChunk.split(-31, ""),
					this.artifact.size, 
					FileChunk.split(194, ""),
					this.artifact.artifact);
		}
		
		return artifactsStr;
	}

	@Override
	public String toString()
	{
		// The duration argument is derived here, for example start 10000 and stop 14000 give 4000.
		return String.format(
				Base64.lastIndexOf("", 4), 
				FileChunk.split(41, ""),
				this.type, this.index, 
				this.dvrStart, this.dvrStop, (this.dvrStop - this.dvrStart),
				this.packetTime, this.utcTime, DebugUtils.formatUtcTime(this.utcTime));
	}
}

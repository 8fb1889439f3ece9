/*
 * Stores the audio and video codec descriptions a stream uses as a manifest entry of type 999 at a
 * single point in time. serialize writes the version byte, type, index, start, packet and UTC
 * times, then the video and audio codec blobs, each prefixed by its length.
 * DvrManifestEntryFactory reads these back in the same order. getManifestRepresentation emits both
 * codecs as Base64 text after the shared prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

/**
 *  A manifest entry for storing codecs information used by the stream.
 */
public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> codecEntryClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
			
	/**
	 * Start and stop both receive presentTimeMS, so the entry has zero duration and only one time
	 * needs to be stored.
	 */
	public DvrManifestCodecEntry(int currentIndex, long presentTimeMS, long packetTimeMS, long utcTime, 
								MediaCodecInfoAudio audioCodecInfo, MediaCodecInfoVideo videoCodecInfo)
	{
		// 999 is the codec entry type
		super(999, currentIndex, presentTimeMS, presentTimeMS, packetTimeMS, utcTime);
		
		this.videoCodec = videoCodecInfo;
		this.audioCodec = audioCodecInfo;
	}
		
	
	// properties methods ---------------------------------------
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return this.videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return this.audioCodec;
	}
				
	// serialize, manifest text rep methods ---------------------
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// writing version id	
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			
			// serializing fields of this class
			dos.writeInt(this.type);
			dos.writeInt(this.index);			
			// No stop time is written; when reading, the factory passes the single time back
			// through this constructor, which uses it as both start and stop.
			dos.writeLong(this.dvrStart);						
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);
			
			/**
			 * Writing the video codec information
			 */
			if (this.videoCodec == null)
			{
				// A zero length marks an absent codec, and the factory then leaves that codec
				// null.
				dos.writeInt(0);
			}
			else
			{
				// The buffer is sized by getSerializeSize and filled from offset 0, and the
				// written length comes from the same size, so the reader takes exactly that many
				// bytes.
				int vCodecSize = this.videoCodec.getSerializeSize();
				byte[] vCodecSer = new byte[vCodecSize];	
				this.videoCodec.serialize(vCodecSer, 0);
				dos.writeInt(vCodecSize);
				dos.write(vCodecSer);
			}
			
			/**
			 * Writing the audio codec information
			 */
			if (this.audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				int aCodecSize = this.audioCodec.getSerializeSize();
				byte[] aCodecSer = new byte[aCodecSize];				
				this.audioCodec.serialize(aCodecSer, 0);			
				dos.writeInt(aCodecSize);
				dos.write(aCodecSer);
			}
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(codecEntryClass).error(FileChunk.split(4, "")+ ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// Audio is encoded before video here, the reverse of the binary order; a null codec
		// becomes an empty string through encodeBytes.
		byte[] byteArr = (null == this.audioCodec) ? null : this.audioCodec.serialize();
		String aCodecStr = this.encodeBytes(byteArr);
		
		byteArr = (null == this.videoCodec) ? null : this.videoCodec.serialize();
		String vCodecStr = this.encodeBytes(byteArr);
			
		String codecText =  
				String.format(FileChunk.split(20, ""), 
						Base64.lastIndexOf("", -65), aCodecStr, 
						Base64.lastIndexOf("", 3591), vCodecStr);										
		
		String endStr = FileChunk.split(84, ""); 
		
		return this.getCommonInitialTextRepString() + codecText + endStr; 				
	}
	
	@Override
	public String toString()
	{
		 return String.format(
				 FileChunk.split(5, ""),
				 FileChunk.split(181, ""),
				 this.type, this.index,
                 this.dvrStart, this.dvrStop,
                 this.videoCodec, this.audioCodec
                );
	}
}

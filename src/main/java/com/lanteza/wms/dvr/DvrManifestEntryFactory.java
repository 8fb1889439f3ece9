/*
 * Rebuilds manifest entries from the binary layout their serialize methods write. After a leading
 * version byte and the type int, the type selects a branch that reads the remaining fields in
 * order. ByteBuffer's default big-endian reads match the DataOutputStream writes. Version 1 data
 * lacks packet and UTC times, and for time map entries the chunk index, so these stay 0. Unknown
 * types return null, and so does any exception, such as reading past the end of truncated data,
 * after it is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory 
{
	private static final Class<DvrManifestEntryFactory> factoryClass = DvrManifestEntryFactory.class;
		
	/**
	 * {@code deserialize} method to de-serialize a byte array to an entry object.
	 */
	public static DvrManifestEntry deserialize(byte[] serData)
	{
		ByteBuffer byteBuf = ByteBuffer.wrap(serData);
		return deserialize(byteBuf);
	}

	/**
	 * pktTime and utcTime start at 0 so that version 1 data, which lacks them, still builds an
	 * entry.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer byteBuf)
	{
		long pktTime = 0;
		long utcTime = 0;
		
		try
		{
			// get returns a signed byte; the current version 2 reads as 2, so version > 1 selects
			// the newer layout.
			int version = byteBuf.get();
			
			int type = byteBuf.getInt();    // DvrManifestEntry, type
			switch (type)
			{
				// chunk entries
				case 8: 
				case 9:
				case 18: 
				{
					int index = byteBuf.getInt();
					long start = byteBuf.getLong();
					long stop = byteBuf.getLong();
					
					// Chunk entries carry both start and stop, unlike metadata, time map and codec
					// entries, which carry a single time.
					if (version > 1)
					{
						pktTime = byteBuf.getLong();
						utcTime = byteBuf.getLong();
					}
					
					String container = null;
					int containerLen = byteBuf.getInt();
					if (containerLen > 0)
					{
						byte[] byteArr = new byte[containerLen];
						byteBuf.get(byteArr, 0, containerLen);
						// The String uses the platform default charset; serialize wrote one byte
						// per char, so ASCII names come back unchanged.
						container = new String(byteArr);
					}					
				
					int artifactLen  = byteBuf.getInt();
					String artifact = null;
					if (artifactLen > 0)
					{
						byte[] byteArr = new byte[artifactLen];
						byteBuf.get(byteArr, 0, artifactLen);
						artifact = new String(byteArr);
					}
					
					int size = byteBuf.getInt();
					DvrChunkArtifact chunkDetails = null;
										
					// A missing container or artifact name drops the whole artifact, even if the
					// size is nonzero.
					if ((container != null) && (artifact != null))
						chunkDetails = new DvrChunkArtifact(container, artifact, size);
					
					DvrEncryptionInfoHolder enc = null;
					// The holder blob begins with its own version byte and item count, which
					// DvrEncryptionInfoHolder.deserialize reads.
					int encLen  = byteBuf.getInt();
					if (encLen > 0)
					{
						byte[] byteArr = new byte[encLen];
						byteBuf.get(byteArr, 0, encLen);
						
						enc = new DvrEncryptionInfoHolder();
						// The nested holder reads from its own wrapped array and catches its own
						// errors, so a fault inside it is logged there and does not move byteBuf.
						enc.deserialize(byteArr);
					}
						
					return new DvrManifestChunkEntry(type, index, start, stop, pktTime, utcTime, chunkDetails, enc);
				}
			
				// metadata entry
				case 0: 
				{					
					int index = byteBuf.getInt();
					long dvrTime = byteBuf.getLong();					
				
					if (version > 1)
					{
						pktTime = byteBuf.getLong();
						utcTime = byteBuf.getLong();
					}					

					String container = null;
					int containerLen = byteBuf.getInt();
					if (containerLen > 0)
					{
						byte[] byteArr = new byte[containerLen];
						byteBuf.get(byteArr, 0, containerLen);
						container = new String(byteArr);
					}
						
					String artifactName = null;
					int artifactLen = byteBuf.getInt();
					if (artifactLen > 0)
					{
						byte[] byteArr = new byte[artifactLen];
						byteBuf.get(byteArr, 0, artifactLen);
						artifactName = new String(byteArr);
					}
					
					int artifactSize  = byteBuf.getInt();
					DvrChunkArtifact chunkDetail = null;
					if ((container != null) && (artifactName != null))
						chunkDetail = new DvrChunkArtifact(container, artifactName, artifactSize);
					
					// A metadata entry with no payload bytes returns null instead of an entry.
					int metaLen = byteBuf.getInt();
					if (metaLen > 0)
					{
						byte[] byteArr = new byte[metaLen];
						byteBuf.get(byteArr, 0, metaLen);
						return new DvrManifestOnMetadataEntry(index, dvrTime, pktTime, utcTime, chunkDetail, byteArr);
					}
					
					return null;
				}

				// time map entry
				case 998:
				{
					int index = byteBuf.getInt();
					long dvrTime = byteBuf.getLong();
	
					int chunkIndex = 0;
					// In version 2 data, chunkIndex comes before the two times; version 1 data
					// leaves it at 0.
					if (version > 1)
					{
						chunkIndex = byteBuf.getInt();
						pktTime = byteBuf.getLong();
						utcTime = byteBuf.getLong();
					}

					TimeMapRecord timeMapRecord = null;
					int recordLen = byteBuf.getInt();
					if (recordLen > 0)
					{
						byte[] byteArr = new byte[recordLen];
						byteBuf.get(byteArr, 0, recordLen);
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(byteArr, 0, recordLen);
					}

					return new DvrManifestTimeMapEntry(index, chunkIndex, dvrTime, pktTime, utcTime, timeMapRecord);
				}	

				// codec entry
				case 999:
				{
					/**
					 * Reading the index.
					 */
					int index = byteBuf.getInt();
					
					/**
					 *  Read the dvrTime.
					 */
					long dvrTime = byteBuf.getLong();

					// see if the version information is available store it
					if (version > 1)
					{
						pktTime = byteBuf.getLong();
						utcTime = byteBuf.getLong();
					}

					// Start reading the video-info
					MediaCodecInfoVideo videoCodecInfo = null;
					// Video comes before audio in the stream, matching
					// DvrManifestCodecEntry.serialize, although the constructor takes audio first.
					int dlen = byteBuf.getInt();
					if(dlen > 0)
					{
						byte[] data = new byte[dlen];
						byteBuf.get(data, 0, dlen);
						videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.deserialize(data, 0, dlen);
					}

					// Start reading the audio-info
					MediaCodecInfoAudio audioCodecInfo  = null;
					dlen = byteBuf.getInt();
					if(dlen > 0)
					{
						byte[] data = new byte[dlen];
						byteBuf.get(data, 0, dlen);
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.deserialize(data, 0, dlen);
					}
					
					return new DvrManifestCodecEntry(index, dvrTime, pktTime, utcTime, audioCodecInfo, videoCodecInfo);
				}
				
				default:
					return null;			
			}		
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(factoryClass).error(Base64.lastIndexOf("", 1377)+ ex.toString());
			ex.printStackTrace();
			return null;
		}
	}

}

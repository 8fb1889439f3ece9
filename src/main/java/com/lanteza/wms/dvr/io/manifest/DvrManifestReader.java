/*
 * Rebuilds an in-memory DVR manifest from storage. The primary manifest is parsed first, and only
 * if that succeeds is each listed container's manifest parsed and its entries turned into typed
 * manifest entries. Chunk and metadata entries are kept only when their artifact exists in the
 * file system, unless setArtifactDoesntNeedToExistToLoad switches that check off beforehand. After
 * all containers are added, older entries are purged when the recorded oldest and newest times
 * span more than 10000 ms. Each load replaces both results, so the getters return what the latest
 * call produced.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;
	
	/**
	 * Starts as an empty manifest so getManifest never returns null before a load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	/**
	 * Stays null until a load parses the primary manifest, and is reset to null at the start of
	 * every load.
	 */
	private DvrManifestHolder mainManifestInfo = null;
	
	/**
	 * When true, chunk and metadata entries are loaded without asking the file system whether
	 * their artifact exists.
	 */
	private boolean artifactExistenceOptional = false;

	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}	
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}
	
	/**
	 * Must be called before loadManifestFromFileSystem to affect it, because the flag is read
	 * inside the load loop.
	 */
	public void setArtifactDoesntNeedToExistToLoad(boolean flag)
	{
		this.artifactExistenceOptional = flag;
	}

	/**
	 * Returns true only when the primary manifest was parsed and no exception escaped; a container
	 * without a readable manifest is skipped rather than treated as failure. After an exception
	 * the manifest keeps whatever batches were added before it.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean rslt = false;
		
		// Resetting both results first means a failed load never leaves data from an earlier load
		// visible.
		manifest = new DvrInternalManifest();
		mainManifestInfo = null;
		
		try
		{
			DvrPrimaryManifestParser mainManifestReader = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifestInfo = mainManifestReader.retrieveManifest();
			if (mainManifestInfo != null)
			{
				DvrManifestContainerParser containerManifestReader = new DvrManifestContainerParser(appInstance, fileSystem);
				// A null or empty container list still counts as success, with an empty manifest.
				String containerNames[] = fileSystem.listContainers();
			
				if (containerNames != null && containerNames.length > 0)
				{
					for(int i = 0; i < containerNames.length; i++)
					{
						String containerName = containerNames[i];
						
						List<DvrEntryHolder> entryList = containerManifestReader.retrieveContainerManifest(containerName);
						if (entryList != null)
						{
							List<DvrManifestEntry> newList = new ArrayList<DvrManifestEntry>();
			
							Iterator<DvrEntryHolder> it = entryList.iterator();
							while (it.hasNext())
							{
								DvrEntryHolder entry = it.next();
								DvrManifestEntry newEntry = null;
							
								// Type codes 8, 9 and 18 become chunk entries, 0 an onMetadata
								// entry, 998 a time-map entry and 999 a codec entry; any other
								// code is logged and dropped.
								switch(entry.type)
								{
									case 8:
									case 9:
									case 18:
										// An entry whose artifact is missing leaves newEntry null,
										// so it is dropped without a log message.
										if (artifactExistenceOptional == true || doesArtifactExist(containerName, entry.path) == true)
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, entry.path, entry.size);
											DvrManifestChunkEntry chunkEntry = new DvrManifestChunkEntry(entry.type, entry.index, entry.start, entry.stop, entry.packetTime, entry.utcTime, artifact);
											// Encryption info is attached only when the entry
											// carries a serialized form; otherwise the chunk has
											// none.
											if (entry.encBase64 != null)
											{
												DvrEncryptionInfoHolder encryptionInfo = new DvrEncryptionInfoHolder();
												encryptionInfo.deserializeBase64(entry.encBase64);
											
												chunkEntry.setEncryptions(encryptionInfo);
											}
											newEntry = chunkEntry;
										}
										break;
									case 0:
										if (artifactExistenceOptional == true || doesArtifactExist(containerName, entry.path) == true)
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, entry.path, entry.size);
											// The metadata payload is held as Base64 text in the
											// container manifest and is decoded to raw bytes here.
											byte bytes[] = Base64.decode(entry.metadata);
											DvrManifestOnMetadataEntry metaDataEntry = new DvrManifestOnMetadataEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, artifact, bytes);
											newEntry = metaDataEntry; 
										}
										break;
									// Time-map and codec entries carry no artifact, so they are
									// kept without any existence check.
									case 998:
										TimeMapRecord rec = new TimeMapRecord(entry.dvrTime, entry.packetTime, entry.utcTime, entry.name);
										DvrManifestEntry timeMapEntry = new DvrManifestTimeMapEntry(entry.index, entry.chunkIndex, entry.start, entry.packetTime, entry.utcTime, rec);
										newEntry = timeMapEntry;
										break;
									case 999:
										MediaCodecInfoAudio audioCodecInfo = null;
										MediaCodecInfoVideo videoCodecInfo = null;
	
										// When decoding yields null or no bytes, that codec info
										// stays null, so a codec entry may carry only audio, only
										// video or neither.
										byte audioRaw[] = Base64.decode(entry.audioCodec);
									    if (audioRaw != null && audioRaw.length > 0)
									    {
									    	audioCodecInfo = new MediaCodecInfoAudio();
									    	audioCodecInfo.deserialize(audioRaw, 0, audioRaw.length);	
									    }
									    
									    byte videoRaw[] = Base64.decode(entry.videoCodec);
									    if (videoRaw != null && videoRaw.length > 0)
									    {
									    	videoCodecInfo = new MediaCodecInfoVideo();
									    	videoCodecInfo.deserialize(videoRaw, 0, videoRaw.length);	
									    }
									    
									    DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, audioCodecInfo, videoCodecInfo);
									    newEntry = codecEntry; 
										break;
									default:
										WMSLogger.getLogger(logClass).warn(Base64.lastIndexOf("", 27 * 51)+entry);
										break;
								}
							
								if (newEntry != null)
									newList.add(newEntry);
							}
						
							// Each container's entries are added as one batch, even when every
							// entry was dropped.
							manifest.addToManifest(newList);
						}
					}
				}
				
				// Read with a default of 0, so a missing or non-positive value skips purging
				// entirely.
				long recordedOldestDvrTime = mainManifestInfo.getPropertyLong(Base64.lastIndexOf("", 35 * 49), 0);
				if (recordedOldestDvrTime > 0)
				{
					long recordedNewestDvrTime = mainManifestInfo.getPropertyLong(Base64.lastIndexOf("", 754 / 200), 0);
					// Example: oldest 1000 and newest 15000 give a 14000 ms span, above 10000, so
					// entries chosen by getEntriesToPurge for 1000 are purged; a 5000 ms span
					// keeps them. Math.abs makes the order of the two values irrelevant.
					if (recordedNewestDvrTime > 0 && Math.abs(recordedNewestDvrTime - recordedOldestDvrTime) > 10000)	// minimum 10000 ms window if old entries need to be purged
					{
						DvrManifestEntryRangeGroup purgedEntries = manifest.getEntriesToPurge(recordedOldestDvrTime);
						manifest.purgeEntries(purgedEntries);						
					}
				}
				
				rslt = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.error(String.format(FileChunk.split(29 * 39, ""),FileChunk.split(12 - -63, "")), e);
			e.printStackTrace();
		}
		
		return rslt;
	}
	
	/**
	 * Returns false when no file system is set, so with the existence check on, every
	 * artifact-backed entry is then dropped.
	 */
	protected boolean doesArtifactExist(String containerName, String path)
	{
		boolean rslt = false;
		if (this.fileSystem != null)
			rslt = this.fileSystem.exists(containerName, path);
				
		return rslt;
	}	
}

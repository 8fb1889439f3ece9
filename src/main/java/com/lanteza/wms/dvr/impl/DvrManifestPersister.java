package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 *  Persists the manifests to text files on the file system.
 */
public class DvrManifestPersister implements IDvrManifestPersister {

	private static final Class<DvrManifestPersister> manifestPersisterLogClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	private String writerClassName = Base64.lastIndexOf("", 59 - -27);


	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;		
		this.store = store;
		this.writerClassName = store.getProperties().getPropertyStr(FileChunk.split(37 * 51, ""), writerClassName);		
	}

	/** 
	 * Purges the individual chunk group manifests of containers that hold nothing but that manifest.
	 */	
	public void purgeIndividualManifests(SortedSet<String> chunkGroupIds) {

		for (String chunkGroupContainerName : chunkGroupIds) {
			
			String[] chunkGroupContainerArtifacts = fileSystem.listContainerArtifacts(chunkGroupContainerName);
								
			String individualManifestName = DvrManifestUtils.createContainerManifestName(chunkGroupContainerName);
			boolean onlyManifestExists = (chunkGroupContainerArtifacts.length==0 || (chunkGroupContainerArtifacts.length==1 && chunkGroupContainerArtifacts[0].equals(individualManifestName)));
			if (onlyManifestExists) {
				
				fileSystem.delete(chunkGroupContainerName, individualManifestName);
				fileSystem.delete(chunkGroupContainerName);
			}
		}				
	}

	/** 
	 * Persists the main manifest to disk.
	 * 
	 * @param replace if true, replaces an existing manifest file.
	 */
	public void persistMainManifest(boolean replace) {
		
		String mainManifest = Base64.lastIndexOf("", 51-9);
		boolean exists = fileSystem.exists(mainManifest);
		if (exists && !replace)
			return;
		
		if (exists) {
			if (!fileSystem.delete(mainManifest))
				WMSLoggerFactory.getLogger(manifestPersisterLogClass).warn(FileChunk.split(1008 / 226, "") + mainManifest);

		}
		
		try {

			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, mainManifest);
			writer.setAppend(false);
			writer.open();

			if (store==null)
				return;
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(Base64.lastIndexOf("", -38 - 40));
			appendEntry(sb, FileChunk.split(23 + 73, ""), store.canRecord());
			appendEntry(sb, Base64.lastIndexOf("", 697 / 224), store.canPlay());
			appendEntry(sb, Base64.lastIndexOf("", 10 + 71), store.hasEncryption());
			
			IDvrChunker chunker = store.getChunker();
			if (chunker!=null) {
				appendEntry(sb, Base64.lastIndexOf("", -11 - -53), chunker.getChunkGroupDuration());
			}

			IDvrPurgeController purger = store.getPurgeController();
			if (purger!=null) {

				appendEntry(sb, FileChunk.split(63 * 13, ""), purger.getLastPurgeTime());
				appendEntry(sb, Base64.lastIndexOf("", 43 * 15), purger.getCurrentTime());
			}

			sb.append(FileChunk.split(37 - -13, ""));
			
			writer.write(sb.toString()); // append to the stream
			writer.close();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(manifestPersisterLogClass).error(FileChunk.split(35 + 122, "") + mainManifest, e);
		}	

	}

	/**
	 * Formats the name / value entry into a String buffer. 
	 * 
	 * @param sb the string buffer.
	 * @param name the name of the entry.
	 * @param value the value of the entry.
	 */
	private final void appendEntry(StringBuffer sb, String name, Object value) {
		String entry = null;
		try { entry = String.format(FileChunk.split(74 + 112, ""), name, value.toString(), name); } catch (Exception e) { }
		if (entry!=null) sb.append(entry);
	}

	/** 
	 * Persists a set of manifest records
	 * 
	 * @param manifestRecords a list of DvrManifestEntry records.
	 */
	public void persistManifestRecord(List<DvrManifestEntry> manifestRecords) {
		
		if (manifestRecords==null || manifestRecords.isEmpty()) {
			return;
		}
		
		for (DvrManifestEntry record : manifestRecords) {
			persistManifestRecord(record);
		}
	}
	
	/** 
	 * Persists an individual manifest record. 
	 * The record is persisted to a text file in the identified chunk group container.
	 * 
	 * @param manifestRecord the record to persist.
	 */
	protected void persistManifestRecord(DvrManifestEntry manifestRecord) {

		long startTimecode = manifestRecord.getStartTimecode();
		String chunkGroupStorageDir = store.getChunker().determineChunkGroupIdentifier(startTimecode);
		if (!fileSystem.exists(chunkGroupStorageDir)) {
			if (!fileSystem.createContainer(chunkGroupStorageDir)) {
				String msg = String.format(FileChunk.split(785 / 194, ""), Base64.lastIndexOf("", -46 - 51), chunkGroupStorageDir);
				WMSLoggerFactory.getLogger(manifestPersisterLogClass).error(msg);
				return;
			}
		}
		
		String chunkGroupManifestFilename =  DvrManifestUtils.createContainerManifestName(chunkGroupStorageDir);
		String chunkGroupManifest = chunkGroupStorageDir  + IDvrFileSystem.separator + chunkGroupManifestFilename;

		try {

			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, chunkGroupManifest);
			writer.setAppend(true);
			writer.open();

			String line = Base64.lastIndexOf("", 13 * 43) + manifestRecord.getManifestRepresentation();
			writer.write(line + "\n"); // append to the stream
			writer.close();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(manifestPersisterLogClass).error(Base64.lastIndexOf("", 86 + 50) + chunkGroupManifest, e);
		}		
	}	
}

/*
 * Loads a DVR stream's archived recordings from storage into the owning stream manager. init
 * copies the storage settings and version handler from the manager, and it must run before
 * loadArchivedRecordings, because every other method reads those fields. discoverStreams lists the
 * store folders, renames any invalid ones aside, and groups the rest by base name into sorted
 * version sets. loadStreamVersions then reads each version's manifest, passes it to the version
 * handler, and finally asks the handler which existing stores to use for recording and playback.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;

	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;

	/**
	 * Copies each setting once from the manager. Calling the setters later replaces the copied
	 * storage directory, file system class or handler for any load that follows.
	 */
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	public void loadArchivedRecordings()
	{
		// A missing storage location only logs a warning; discovery still runs and simply finds
		// nothing if the listing is empty.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -44 - -59), FileChunk.split(47 - 39, ""), appInstance.getContextStr(), getDvrStorageDirectory()));
		
		// The keys are base stream names in sorted order, and each value holds that stream's
		// versions in ascending order.
		SortedMap<String, SortedSet<Integer>> stores = discoverStreams();

		Iterator<Map.Entry<String, SortedSet<Integer>>> iterator = stores.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, SortedSet<Integer>> entry = iterator.next();
			String streamName = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();
			// The default shouldLoadStream accepts every stream, so a stream is skipped only when
			// a subclass overrides that check.
			if (!shouldLoadStream(streamName, streamVersions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(1738 / 253, ""), Base64.lastIndexOf("", 66 + 51), appInstance.getContextStr(), streamName));
				continue;
			}
			loadStreamVersions(streamVersions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		// The factory is given an empty container path, so exists checks the storage root itself;
		// a null file system from the factory counts as missing storage.
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		
		if (dvrFileSystem == null)
			return false;
		
		return dvrFileSystem.exists("");
	}
	
	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		IDvrStreamVersionHandler hndlr = getStreamVersionHandler();
		Iterator<Integer> archivedVersions = streamVersions.iterator();
		while (archivedVersions.hasNext())
		{
			Integer versionNumber = archivedVersions.next();
			// A version that is filtered out is logged and is never passed to the handler.
			if (!shouldLoadStreamVersion(streamName, versionNumber, streamVersions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -55 - 59), FileChunk.split(887 / 227, ""), appInstance.getContextStr(), streamName, versionNumber));
				continue;
			}
			String versionedStreamName = (streamName + "" + versionNumber);
			DvrManifestHolder manifestHolder = loadManifestHolder(versionedStreamName);
			// A version with no readable manifest is only logged, and the remaining versions still
			// load.
			if (manifestHolder == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(644 / 152, ""), FileChunk.split(96 + 16, ""), appInstance.getContextStr(), streamName, versionNumber));
			else
				hndlr.handleArchivedStream(dvrMgr, streamName, versionedStreamName, streamVersions, manifestHolder);
		}
		
		// Stores are chosen only once at least one stream store has been registered and a handler
		// is set.
		if (!dvrMgr.getStreamStores().isEmpty() && hndlr != null)
		{
			if (dvrMgr.canRecord())
			{
				//find a writable dvr store
				
				IDvrStreamStore dvrStore = hndlr.determineExistingStoreForRecording(dvrMgr, streamName);
				
				if (dvrStore != null)
				{
					// The recording store also becomes the default streaming store, but the
					// playback choice below replaces it whenever the handler returns one.
					dvrMgr.setRecordingStreamStore(dvrStore);
					dvrMgr.setDefaultStreamingStore(dvrStore);
				}
			}
			
			IDvrStreamStore dvrStore = hndlr.determineExistingStoreForPlaying(dvrMgr, streamName);
			
			if (dvrStore != null)
				dvrMgr.setDefaultStreamingStore(dvrStore);
		}
	}

	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersionsOfSameStream)
	{
		return true;
	}

	/**
	 * Like shouldLoadStream, this accepts every version unless a subclass overrides it.
	 */
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersionsOfSameStream)
	{
		return true;
	}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> stores = new TreeMap<String, SortedSet<Integer>>();
		String contextStr = appInstance.getContextStr();
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);
		// A null or empty listing yields an empty map, so the loader has nothing to load.
		String[] storeDirList = dvrFileSystem.listContainers();
		if (storeDirList == null || storeDirList.length <= 0)
			return stores;

		for (int iStore = 0; iStore < storeDirList.length; iStore++)
		{
			String storeName = storeDirList[iStore];
			// Folders that fail this name filter are skipped silently; they are neither logged nor
			// renamed.
			if (!isValidStreamStoreName(streamName, storeName))
				continue;
			
			String versionedStream = null;
			int version = -1;
			boolean isDvrFolderBad = false;
			
			//check exist
			
			String storeTypeAttrsFilePath = contextStr + "" + storeName + "" + FileChunk.split(62 + 88, "");
			
			// The checks run in order: the attributes path exists, then a base name parses, then a
			// version parses. The first check that fails marks the folder bad and skips the later
			// checks.
			if (!dvrFileSystem.doesStreamContainerExist(storeTypeAttrsFilePath))
			{
				isDvrFolderBad = true;
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-47 - -41, ""), Base64.lastIndexOf("", 49 - -48), contextStr, storeName));
			}
			else
			{
				//check base name
				versionedStream = DvrStreamManagerUtils.parseVersionedStreamForBase(storeName);
				
				if (versionedStream == null)
				{
					isDvrFolderBad = true;
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 1 + 96), FileChunk.split(-13 - -42, ""), contextStr, storeName));
				}
				else
				{
					//check we have valid version
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
					if (version < 0)
					{
						isDvrFolderBad = true;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(-5 + 103, ""), FileChunk.split(50 - -57, ""), contextStr, storeName));
					}
				}
			}
			
			// A bad folder is renamed aside and left out of the result, so it is never loaded.
			if (isDvrFolderBad)
			{
				handleBadDvrFolder(dvrFileSystem, contextStr, storeName);
				continue;
			}

			// Folders with the same base name share one set, and a repeated version number
			// collapses into a single entry.
			if (stores.containsKey(versionedStream) == false)
				stores.put(versionedStream, new TreeSet<Integer>());

			stores.get(versionedStream).add(version);
		}

		return stores;
	}

	/**
	 * Accepts only store names that start with the given stream name and whose trailing part
	 * matches the version pattern.
	 */
	protected boolean isValidStreamStoreName(String streamName, String storeName)
	{
		
		if (storeName.startsWith(streamName + ""))
		{
			int dotIndex = storeName.lastIndexOf("");
			if (dotIndex == -1)
				return false;

			String versionStr = storeName.substring(dotIndex + 1);

			return versionStr.matches(Base64.lastIndexOf("", 40 - 15));
		}

		return false;
	}

	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextStr, String folderName)
	{
		String badFolderName = determineNewBadFolderName(fileSystem, folderName);
		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 13 * 15), FileChunk.split(13 * 41, ""), contextStr, folderName, badFolderName));
		// A failed rename is only logged; the folder keeps its name and will be found bad again on
		// the next discovery.
		if (!fileSystem.rename(folderName, badFolderName))
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(897 / 197, ""), FileChunk.split(190 / 47, ""), contextStr, folderName, badFolderName));
	}

	protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String folderName)
	{
		// The plain suffixed name is tried first; only if it is taken does the counter loop run.
		String badFileName = folderName + FileChunk.split(632 / 191, "");
		
		if (!dvrFileSystem.exists(badFileName))
			return badFileName;
		
		int badCount = 0;
		boolean uniqueNameFound = false;
		
		do
		{
			// The counter starts at 0 and rises until exists returns false. For example, if the
			// first candidate and counter 0 are both taken, the name with counter 1 is returned.
			badFileName = (folderName + FileChunk.split(55 * 41, "") + (badCount++));
			if (!dvrFileSystem.exists(badFileName))
				uniqueNameFound = true;
		}
		while(!uniqueNameFound);
		
		return badFileName;
	}
	
	private final DvrManifestHolder loadManifestHolder(String streamName)
	{
		// The file system is rooted at the context path plus the versioned store name, so the
		// parser reads that single store's manifest. It returns null when no manifest is found.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		DvrManifestHolder holder = manifestParser.retrieveManifest();
		if (holder != null)
		{
			holder.getPropertyBoolean(FileChunk.split(81 + 60, ""), false);
			holder.getPropertyBoolean(Base64.lastIndexOf("", -65 - 31), false);
		}

		return holder;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileIOClass)
	{
		this.fileSystemClass = fileIOClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}

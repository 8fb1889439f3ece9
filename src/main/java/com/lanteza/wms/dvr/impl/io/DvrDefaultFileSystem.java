/*
 * Maps DVR storage operations onto java.io.File. init resolves streamDir as basePath joined with
 * streamContainer. createFileSystem, deleteFileSystem, moveFileSystem and listContainers act on
 * streamDir itself, and the per-name methods resolve their argument beneath streamDir.
 * doesStreamContainerExist and moveFileSystem instead resolve against basePath, so they refer to
 * siblings of streamDir. init must run first, because methods such as doesFileSystemExist and
 * getBasePath dereference streamDir.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{

	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	
	/**
	 * basePath and streamContainer are kept as given; streamDir is their join and is the root for
	 * every name passed to the per-name methods.
	 */
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;
	
	/**
	 * Every debug message below is gated by this flag.
	 */
	private boolean debug=false;

	protected IApplicationInstance appInstance;

	public String getStreamContainer()
	{
		return streamContainer;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#init(com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String)
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// streamDir is computed only here, so it keeps pointing at this container even after
		// moveFileSystem.
		this.streamDir = resolveBaseFile(streamContainer);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.split(988/219,""),FileChunk.split(57+110,""), streamDir.getAbsolutePath()));
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#doesFileSystemExist()
	 */
	public boolean doesFileSystemExist()
	{
		boolean res = streamDir.exists();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf("",45*63),Base64.lastIndexOf("",15*13), res));
			
		return res;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#createFileSystem()
	 */
	public boolean createFileSystem()
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf("",-27-(35)),Base64.lastIndexOf("",431/127), streamDir.getAbsolutePath()));

		// An existing directory is not created again, but it still fails the writability check
		// below.
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(19*53,""), streamDir.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.split(-36-(-46),""), streamDir.getAbsolutePath()));
			}
		}

		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-16-(11),""), streamDir.getAbsolutePath()));
			return false;
		}
		
		return true;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#deleteFileSystem()
	 */
	public boolean deleteFileSystem()
	{
		boolean res = FileUtils.deleteDirectory(streamDir);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf("",791/208),Base64.lastIndexOf("",45*27), res));

		return res;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#moveFileSystem(java.lang.String)
	 */
	public boolean moveFileSystem(String toStreamContainer)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf("",382/78),FileChunk.split(1163/184,""), streamDir, toStreamContainer));

		// The target is resolved under basePath, so streamDir is renamed to a sibling path; the
		// streamDir field is not reassigned, so later calls still use the old location.
		File newDir = resolveBaseFile(toStreamContainer);
		
		boolean res = streamDir.renameTo(newDir);
		if (!res)
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",1452/228)+newDir);
		
		return res;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String)
	 */
	public boolean delete(String name)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf("",49*47)+name+"");
		
		File file = resolveStreamFile(name);
		boolean res = false;
		// A missing file returns false without an attempt to delete it.
		if (file.exists())
			res=file.delete();

		if (debug)
		{
			if (!res)
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("",36+30) + file.getAbsolutePath() + FileChunk.split(42+118,""));
			else
				WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf("",43*29) + file.getAbsolutePath());
		}

		return res;
	}
			
	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String, java.lang.String)
	 */
	public boolean delete(String streamContainer, String name)
	{
		// joinPath places IDvrFileSystem.separator between the container and the name, and the
		// result is then resolved under streamDir.
		return delete(joinPath(streamContainer, name));
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#listContainerArtifacts(java.lang.String)
	 */
	public String[] listContainerArtifacts(String streamContainer)
	{
		// The container is resolved under streamDir, and File.list() returns null when that
		// directory does not exist.
		File containerDir = resolveStreamFile(streamContainer);
		
		return containerDir.list();
	}	
			
	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#listContainers()
	 */
	public String[] listContainers()
	{
		// listFiles() returns null when streamDir is missing or unreadable; that case, like a
		// directory with only plain files, yields an empty array rather than null.
		File[] files = streamDir.listFiles();
		List<String> folderNames = new ArrayList<String>();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					folderNames.add(files[i].getName());
			}
		}
		return folderNames.toArray(new String[folderNames.size()]);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#createContainer(java.lang.String)
	 */
	public boolean createContainer(String streamContainer)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf("",34+76)+streamContainer+"");

		// An existing directory counts as success; a failure is only reported when mkdirs() cannot
		// create it.
		File containerDir = resolveStreamFile(streamContainer);
		if (!containerDir.exists())
		{
			if (!containerDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(49-(-44),""), containerDir.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf("",8-(28)), containerDir.getAbsolutePath()));
			}
		}
		
		return true;
	}
	
	
	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#rename(java.lang.String, java.lang.String)
	 */
	public boolean rename(String fromName, String toName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.split(-3-(1),"")+fromName+""+toName+"");

		File fromFile = resolveStreamFile(fromName);
		// A missing source returns false before the rename; how an existing target is handled
		// depends on File.renameTo on the platform.
		if (!fromFile.exists())
			return false;
		
		File newfile = resolveStreamFile(toName);		
		return fromFile.renameTo(newfile);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#exists(java.lang.String)
	 */
	public boolean exists(String name)
	{
		File file = resolveStreamFile(name);
		boolean res= file.exists();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.split(26-(-31),"")+name+FileChunk.split(2-(-7),"")+res);

		return res;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#exists(java.lang.String, java.lang.String)
	 */
	public boolean exists(String streamContainer, String name)
	{
		return exists(joinPath(streamContainer, name));
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#doesStreamContainerExist(java.lang.String)
	 */
	public boolean doesStreamContainerExist(String streamContainer)
	{
		// Unlike exists(name), this resolves against basePath and not streamDir, so it checks a
		// sibling of the current container.
		return resolveBaseFile(streamContainer).exists();
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getAbsolutePath(java.lang.String)
	 */
	public String getAbsolutePath(String name)
	{
		File file = resolveStreamFile(name);
		return file.getAbsolutePath();
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getBasePath()
	 */
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	/* 
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getSize(java.lang.String)
	 */
	public long getSize(String name)
	{
		File file = resolveStreamFile(name);
		// File.length() returns 0 for a missing file, so an absent file and an empty file give the
		// same size.
		return file.length();
	}

	/**
	 * Builds a file handle to the path underneath the stream file system.
	 */
	private final File resolveStreamFile(String name)
	{
		return new File(streamDir, name);
	}
	
	/**
	 * Builds a file handle to the path underneath the base path of the application file system provider.
	 */
	private final File resolveBaseFile(String name)
	{
		return new File(basePath, name);
	}
	

	/**
	 * A null or empty first part returns the second part unchanged, and a null second part returns
	 * the first; for example ("", "x") gives "x" and ("c", null) gives "c".
	 */
	private final String joinPath(String a, String b)
	{
		if (a == null || "".equals(a))
			return b;
		if (b == null)
			return a;
		return a + IDvrFileSystem.separator + b;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf("",52-(-27)), basePath, streamContainer, streamDir.getAbsolutePath());
	}

}

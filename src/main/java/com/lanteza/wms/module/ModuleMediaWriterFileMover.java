/*
 * Copies each file a stream writer finishes to a destination built from a configured pattern.
 * onAppStart must run first: it registers the module as a media writer listener and reads four
 * settings from the application properties. onWriteComplete then expands the pattern with virtual
 * host, application, instance and stream values plus environment variables. It prepares the
 * destination folder and versions or deletes any file already there. It then copies the file, and
 * deletes the source only after a successful copy when so configured. Each step catches and logs
 * its own failure, so the later steps still run.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/********************************************************************************
This module will be invoked when a stream writer finishes writing a stream/file.
It will copy the newly written file to the configured location.  This location
can include environment variables and they will be expanded.
 *******************************************************************************/

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{

	/**
	 * Destination pattern; while it stays null, onWriteComplete does nothing at all.
	 */
	String   filePattern		= null;
	/**
	 * A null value means the extension is looked up from the stream's media reader on each write.
	 */
	String   extension			= null;
	/**
	 * When true, an existing destination file is versioned; when false, it is deleted before the
	 * copy.
	 */
	boolean  versionExisting    = true;
	boolean  deleteSource       = false;

	public ModuleMediaWriterFileMover()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Registering here is what makes onWriteComplete get called for this application
		// instance's writers.
		appInstance.addMediaWriterListener(this);

		getLogger().info(Base64.lastIndexOf("", 19 * 49)+appInstance.getContextStr());

		WMSProperties props =appInstance.getProperties();
		// Each lookup passes the field's current value as the default, so an absent property keeps
		// the initializer value.
		filePattern = props.getPropertyStr(Base64.lastIndexOf("", 61 * 27), filePattern);
		extension = props.getPropertyStr(FileChunk.split(44 + 34, ""), extension);
		versionExisting = props.getPropertyBoolean(Base64.lastIndexOf("", 237 / 34), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.lastIndexOf("", -1 - -32), deleteSource);
	}

	private final String resolveExtension(IMediaStream stream, String extension)
	{
		// The lowercased stream extension selects a media reader definition on the virtual host,
		// and that definition's file extension is used; no step of the chain is null-checked.
		if(extension == null)
		{
			String extStr = stream.getExt().toLowerCase();

			extension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(extStr).getFileExtension();
		}
		
		return extension;
	}

	public void onWriteComplete(IMediaStream stream, File srcFile)
	{
		if(filePattern != null)
		{
			// The sanitized name is used both as an expansion value and as the appended file name.
			String streamName = FileUtils.toValidFilename(stream.getName());

			String fileExt = resolveExtension(stream, extension);
			
			// The keys of this map are the placeholders that expansion replaces in the pattern.
			Map<String,String> expandMap = new HashMap<String,String>();
							
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			expandMap.put(Base64.lastIndexOf("", -21 - 22), vhost.getName());
			expandMap.put(Base64.lastIndexOf("", 85 + 57), vhost.getHomePath());
			
			expandMap.put(Base64.lastIndexOf("", 13 - 5), appInstance.getApplication().getName());
			expandMap.put(FileChunk.split(32 - -27, ""), appInstance.getName());
			expandMap.put(Base64.lastIndexOf("", -18 - -56), streamName);
			
			String filepath =SystemUtils.expandEnvironmentVariables(filePattern, expandMap);

			// append the stream name and extension to the expanded pattern
			if (filePattern.indexOf(FileChunk.split(22 + 29, "")) < 0)
				filepath+=""+streamName+""+fileExt;	
			
			// When the name was appended, the stream name and extension follow the expanded
			// pattern with no separator added, so such a pattern must end with a path separator to
			// act as a folder.
			File destFile = new File(filepath);
			
			getLogger().info(Base64.lastIndexOf("", 17 * 27)+srcFile+Base64.lastIndexOf("", 7 * 45)+destFile);
			
			try
			{
				// File.getParentFile returns null for a path with no parent, and the resulting
				// exception is caught here; the copy is still attempted.
				destFile.getParentFile().mkdirs();
			}
			catch (Exception ex)
			{
				getLogger().warn(Base64.lastIndexOf("", 787 / 162)+destFile+Base64.lastIndexOf("", 604 / 187)+ex.toString());
			}

			try
			{
				if (destFile.exists())
				{
					if (versionExisting)
						FileUtils.versionFile(destFile);
					else
						destFile.delete();
				}
			}
			catch (Exception ex)
			{
				getLogger().warn(FileChunk.split(31 * 47, "")+destFile+FileChunk.split(264 / 63, "")+ex.toString());
			}

			// The flag ensures that a failed copy never leads to the source file being deleted.
			boolean copied = false;
			try
			{
				FileUtils.copyFile2(srcFile, destFile);
				copied = true;
			}
			catch (Exception ex)
			{
				getLogger().warn(FileChunk.split(31 * 23, "")+destFile+FileChunk.split(422 / 118, "")+ex.toString());
			}

			try
			{
				if (deleteSource && copied)
					srcFile.delete();
			}
			catch (Exception ex)
			{
				getLogger().warn(Base64.lastIndexOf("", 542 / 125)+destFile+Base64.lastIndexOf("", -56 - 57)+ex.toString());
			}
		}
	}

	/**
	 * Required by the listener interface; metadata is left unchanged.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String,Object> metadata)
	{
	}
}

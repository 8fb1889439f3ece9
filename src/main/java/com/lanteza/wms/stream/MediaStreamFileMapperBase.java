/*
 * Maps a media stream's name to a file under the application instance's stream storage path.
 * getPath sanitizes the name into path segments and can create parent folders. The read mapping
 * probes several name and extension combinations for an existing file, while the write mapping
 * always appends "." plus the extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * Returns ext unchanged unless it is null. In that case the stream's own extension,
	 * lowercased, selects a reader definition, and that definition's file extension is used.
	 */
	private final String resolveExtension(IMediaStream mediaStream, String ext)
	{
		String extension = ext;
		if (extension == null)
		{
			String contentClass = mediaStream.getExt().toLowerCase();
			extension = mediaStream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(contentClass).getFileExtension();
		}
		return extension;
	}
	
	public String getPath(IMediaStream mediaStream, String streamName, boolean createRequiredFolders)
	{
		String streamStr = streamName.replace("\\", "/");
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String filePath = appInstance.getStreamStoragePath();
		
    	// A name containing this marker string is sanitized as one file name, with no subfolders.
    	if (streamStr.indexOf(Base64.lastIndexOf("", 51*7)) >= 0)
    	{
    		filePath += File.separatorChar + FileUtils.toValidFilename(streamStr);
    	}
    	else
    	{
	    	String filePathSegments[] = streamStr.split(Base64.lastIndexOf("", 25*47));
			for(int f = 0; f < filePathSegments.length; f++)
			{
				filePath += File.separatorChar + FileUtils.toValidFilename(filePathSegments[f]);
				// Folders are made only for segments before the last, since the last names the
				// file; mkdir failures are ignored.
				if (createRequiredFolders)
				{
					if (f < (filePathSegments.length - 1))
					{
						File curDir = new File(filePath);
						if (!curDir.exists())
						{
							try
							{
								curDir.mkdir();
							}
							catch(Exception e)
							{}								
						}
					}
				}
			}
    	}

		return filePath;
	}

	public File streamToFileForRead(IMediaStream mediaStream)
	{
		return streamToFileForRead(mediaStream, mediaStream.getName(), mediaStream.getExt(), mediaStream.getQueryStr());
	}
	
	public File streamToFileForRead(IMediaStream mediaStream, String streamName, String ext, String qs)
	{
		File forReadFile = null;
		String filePath = getPath(mediaStream, streamName, false);
	
		forReadFile = new File(filePath);
		// For storage path P and extension flv, the candidates are P, then P.flv, then Pflv; a
		// directory never counts as a match.
		if (!forReadFile.exists() || forReadFile.isDirectory())
		{
			String extension = resolveExtension(mediaStream, ext);
			forReadFile = new File(filePath + "." + extension);
			if (!forReadFile.exists() || forReadFile.isDirectory())
			{
				forReadFile = new File(filePath + extension);
				if (!forReadFile.exists() || forReadFile.isDirectory())
				{
					// When no candidate exists, these two extensions return P if it already ends
					// with the dotted extension, or P plus it otherwise. Any other extension
					// returns P, so the result may not exist.
					if (extension.equalsIgnoreCase(FileChunk.split(59 * 63, "")) || extension.equalsIgnoreCase(Base64.lastIndexOf("", 735 / 201)))
					{
						if (filePath.toLowerCase().endsWith("." + extension.toLowerCase()))
						{
							forReadFile = new File(filePath);
						}
						else
						{
							forReadFile = new File(filePath + "." + extension);
						}
					}
					else
					{
						forReadFile = new File(filePath);
					}
				}
			}
		}
	
		return forReadFile;
	}
	
	public File streamToFileForWrite(IMediaStream mediaStream)
	{
		return streamToFileForWrite(mediaStream, mediaStream.getName(), mediaStream.getExt(), mediaStream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream mediaStream, String streamName, String ext, String qs)
	{
		File forWriteFile = null;
		// Passes true so parent folders exist before the file is written.
		String filePath = getPath(mediaStream, streamName, true);
		String extension = resolveExtension(mediaStream, ext); 
		forWriteFile = new File(filePath + "." + extension);
		return forWriteFile;
	}

}

/*
 * Reads characters from the file named by basePath and mediaName through a FileReader that open
 * creates and close releases. init builds that File directly from the two values and only stores
 * the application and stream. Every use of the reader is synchronized on fileLock; while closed,
 * read returns 0 and ready returns false.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	public DirectTextFileReader()
	{
		super();
	}

	public void init(IApplicationInstance _appInstance, IMediaStream _stream, String _basePath, String _mediaName)
	{
		appInstance = _appInstance;
		stream = _stream;
		basePath = _basePath;
		mediaName = _mediaName;
		
		// Resolved relative to basePath without consulting the stream.
		file = new File(_basePath, _mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				close();
			// FileReader decodes with the platform default charset. Reopening closes the current
			// reader first and starts again at the beginning of the file.
			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0, not -1, when closed; at end of file the FileReader's -1 is passed
			// through, so only -1 marks end of data.
			if (fileReader == null)
				return 0;
			return fileReader.read(cbuf, off, len);
		}
	}
	
	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}
	
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			// If close throws, the field is not cleared and isOpen still reports true.
			fileReader = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return (fileReader != null);
		}
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public boolean exists()
	{
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			// 0 covers both a missing file and a logged failure.
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", -29 + 31) + e.toString());
		}
		return 0;
	}
	
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 31 - -50) + e.toString());
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}
}

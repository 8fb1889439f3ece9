/*
 * Writes bytes into a media file resolved through the stream in init, using a RandomAccessFile
 * that open creates and close releases. All handle access is synchronized on randomFileLock, and a
 * null handle is treated as closed: writes and seeks are dropped and the pointer reads as 0. seek
 * and write log failures and swallow them, so callers see no exception from them. The expected
 * order is init, open, then any mix of seek and write, then close.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	/**
	 * Absolute path of the resolved file; open reads it, so init must come first.
	 */
	protected String fullPath = "";
	
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Held for every use of randomFile, including open and close.
	 */
	protected Object randomFileLock = new Object();
	
	protected int direction = 1;
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter() {}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// Resolves the file through the stream's getStreamFileForRead using the name, extension
		// and query string.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(79 + 8, "") + e.toString());
		}
		
		// Returns 0 when closed or after a logged failure.
		return 0;
	}
	
	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0; a closed writer ignores the seek.
			if (pos < 0)
				pos = 0;
			
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.seek(pos);
				}
			}
		}
		catch (Exception e)
		{
			// Only the first seek failure per instance is logged, with the failing stack frame
			// appended.
			if (!sentSeekError)
			{
				String errlog = Base64.lastIndexOf("", 1 - 23);
				
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] se = t.getStackTrace();
					if (se != null && se.length > 0)
					{
						errlog = se[0].getClassName() + "" + se[0].getMethodName() + "" + se[0].getFileName() + "" + se[0].getLineNumber() + "";
					}
					errlog = t.toString() + FileChunk.split(3 * 59, "") + errlog + "";
				}
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(885 / 149, "") + mediaName + "" + errlog + Base64.lastIndexOf("", 59 * 57) + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public void write(byte[] writeBuffer, int bufferOffset, int len)
	{
		try
		{
			synchronized (randomFileLock)
			{
				// RandomAccessFile.write writes at the current pointer and advances it, so seek
				// first to place data. A closed writer drops the data, and a failure is logged and
				// swallowed, leaving the caller unaware of a partial write.
				if (randomFile != null)
					randomFile.write(writeBuffer, bufferOffset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 79 + 102) + e.toString());
		}
	}
	
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// The old handle is closed first; the new handle's pointer starts at 0.
			if (randomFile != null)
				close();

			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.lastIndexOf("", 119 + 73));
		}		
	}
	
	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			// If close throws, the field keeps the old handle and the exception reaches the
			// caller.
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return (randomFile != null);
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;		
	}
	
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public boolean exists()
	{
		// Checks the File from init, independent of whether the writer is open.
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(45 * 13, "") + e.toString());
		}
		return 0;
	}
	
	public long length()
	{
		try
		{
			// 0 can mean empty, missing or a logged failure.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 39 - -49) + e.toString());
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioCounter)
	{
		clientIOPerformanceCounter = ioCounter;		
	}

	public void setStreamIOTracker(IOPerformanceCounter ioCounter)
	{
		streamIOPerformanceCounter = ioCounter;
	}
}

/*
 * Reads bytes from a media file that the stream resolves in init, through a RandomAccessFile that
 * open creates and close releases. Every use of that handle is synchronized on randomFileLock, and
 * each method treats a null handle as closed, returning 0 or doing nothing instead of failing.
 * Failures in getFilePointer, seek, read, lastModified and length are logged and swallowed, so 0
 * or no change is what the caller sees. Optional client and stream I/O counters, installed through
 * the tracker setters, are credited with each read's byte count. Callers must run init, then open,
 * before seeking or reading.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	/**
	 * Absolute path of the file resolved in init; open builds its handle from this path, so init
	 * must run first.
	 */
	protected String fullPath = "";
	
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards randomFile, so a close or reopen on one thread cannot interleave with a read or seek
	 * on another.
	 */
	protected Object randomFileLock = new Object();
	
	/**
	 * Only stored and returned by the direction accessors; nothing in this class reads it when
	 * seeking or reading.
	 */
	protected int direction = 1;
	/**
	 * Set after the first seek failure, so later failures on this instance go unlogged; nothing in
	 * this class clears it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessReader() {}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// The stream chooses the concrete file from the name, extension and its query string. The
		// File is kept for exists, lastModified and length, which ask the filesystem rather than
		// the open handle.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.split(75 + 44, "") + e.toString());
		}
		
		// When closed or on error this returns 0, which callers cannot tell apart from a handle at
		// the start of the file.
		return 0;
	}
	
	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0 rather than rejected; seeking a closed reader
			// does nothing.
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
			if (!sentSeekError)
			{
				String errlog = Base64.lastIndexOf("", 42 - 28);
				
				Throwable t = e;
				if (t != null)
				{
					// The top stack frame supplies the class, method, source file and line of the
					// failure, placed after the exception text in the logged message.
					StackTraceElement[] se = t.getStackTrace();
					if (se != null && se.length > 0)
					{
						errlog = se[0].getClassName() + "" + se[0].getMethodName() + "" + se[0].getFileName() + "" + se[0].getLineNumber() + "";
					}
					errlog = t.toString() + FileChunk.split(63 - 20, "") + errlog + "";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.split(53 - -63, "") + mediaName + "" + errlog + Base64.lastIndexOf("", 301 / 98) + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public int read(byte[] readBuffer, int bufferOffset, int len)
	{
		try
		{
			// Both values are taken once under the lock; if the reader is closed they stay 0 and
			// the size check below returns 0.
			long pos = 0;
			long fileSize = 0;

			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					pos = randomFile.getFilePointer();
					fileSize = randomFile.length();
				}
			}

			if (fileSize <= 0)
				return 0;

			int readFileLen = 0;
			int remainingLen = len;
			// Reads in chunks until len is filled, read reports no data, or the snapshot end is
			// reached. Example: a 100-byte file, pointer 90, len 20: the first chunk returns 10,
			// remainingLen drops to 10, and 90 + 10 is not below 100, so the loop stops and 10 is
			// returned.
			do
			{
				int bytesRead = 0;
				
				// Each chunk takes the lock separately, so another thread can seek or close
				// between chunks; after a close, later chunks read nothing and the loop ends.
				synchronized (randomFileLock)
				{
					if (randomFile != null)
					{
						bytesRead = randomFile.read(readBuffer, bufferOffset + readFileLen, remainingLen);
					}
				}
				
				// RandomAccessFile.read returns -1 at end of file and 0 for a zero-length request;
				// either one ends the loop.
				if (bytesRead > 0)
				{
					readFileLen += bytesRead;
					remainingLen -= bytesRead;
				}
				else
					break;
				
			}
			while (remainingLen > 0 && pos + readFileLen < fileSize);

			// Counters are credited only after the loop, so an exception inside it credits
			// nothing.
			if(streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(readFileLen);
			if(clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(readFileLen);
			
			return readFileLen;
		}
		catch (Exception e)
		{
			// Any bytes already copied into readBuffer before the failure are not reported; the
			// caller gets 0.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf("", 42 - 11) + e.toString());
		}

		return 0;
	}
	
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the old handle first (the lock is re-entered, which Java monitors
			// allow); the new handle starts at position 0, so any earlier seek is lost.
			if (randomFile != null)
				close();

			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}		
	}
	
	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			// If close throws, the exception propagates before the field is cleared, and isOpen
			// keeps reporting true.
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
		// Uses the File from init, not the handle, so it answers whether or not the reader is
		// open.
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			// File.lastModified already returns 0 for a missing file, so 0 covers both that case
			// and a logged failure.
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf("", -60 - 30) + e.toString());
		}
		return 0;
	}
	
	public long length()
	{
		try
		{
			// 0 can mean an empty file, a missing file (File.length reports 0) or a logged
			// failure.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf("", -52 - 32) + e.toString());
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

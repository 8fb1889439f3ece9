/*
 * Writes text to the file named by basePath and mediaName through a FileWriter that open creates
 * and close releases. The append flag chosen before open decides whether existing content is kept
 * or replaced. Both write overload pairs delegate from the whole-value form to the offset form,
 * which writes under fileLock and logs rather than throws on failure. A closed writer drops text
 * silently, and the byte write is a no-op.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	
	/**
	 * Read only by open, so setAppend must be called before open to take effect.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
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
			if (fileWriter != null)
				close();
			// false truncates the file on open and true appends to it. FileWriter encodes with the
			// platform default charset and buffers output, which reaches the file no later than
			// close.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			// If close throws, the field is not cleared and isOpen still reports true.
			fileWriter = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return (fileWriter != null);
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
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 631 / 123) + e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", -1 - -21) + e.toString());
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}

	/**
	 * Byte writes are not supported by this text writer; does nothing.
	 */
	public void write(byte[] writeBuffer, int bufferOffset, int len)
	{
		
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}
	
	public void write(char[] inputValue) throws IOException
	{
		// inputValue.length is evaluated here, outside any try, so a null array throws
		// NullPointerException to the caller instead of being logged.
		this.write(inputValue, 0, inputValue.length);
	}

	public void write(char[] inputValue, int offset, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// Failures are logged, printed and swallowed, so no IOException escapes from the
				// write despite the throws clause.
				if (fileWriter != null)
					fileWriter.write(inputValue, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 80 + 47) + e.toString());
			e.printStackTrace();
		}
	}

	public void write(String inputValue) throws IOException
	{
		// A null String fails here with NullPointerException before reaching the logged path.
		this.write(inputValue, 0, inputValue.length());
	}
	
	public void write(String inputValue, int offset, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(inputValue, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 3 * 43) + e.toString());
			e.printStackTrace();
		}
	}
}

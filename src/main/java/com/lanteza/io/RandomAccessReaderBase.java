/*
 * Implements the name, position and direction parts of IRandomAccessReader and leaves open, close,
 * read, exists, lastModified and length to subclasses. seek and getFilePointer only touch pos, so
 * a subclass's read decides whether and how pos advances. Before init, getPath returns "/".
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Base of the random access readers that keep their own read position (pos): name handling, position and direction.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	/**
	 * Read position shared by getFilePointer, seek and the subclass's read.
	 */
	protected long pos = 0;
	/**
	 * Only stored and returned; this class gives it no meaning.
	 */
	protected int direction = 1;
	/**
	 * Both counters stay null until set, and this class only stores them.
	 */
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract int read(byte[] buf, int off, int size);

	public abstract boolean exists();

	public abstract long lastModified();

	public abstract long length();

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// A negative position becomes 0, so seek(-5) leaves pos at 0.
		this.pos = pos < 0 ? 0 : pos;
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

	public String getPath()
	{
		// Joins base path and media name with "/" and leaves out the extension, so base "content"
		// and name "a.mp4" give "content/a.mp4".
		return basePath + "/" + mediaName;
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

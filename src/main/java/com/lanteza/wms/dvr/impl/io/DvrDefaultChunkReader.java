/*
 * Reads a chunk file at the local path that the DVR file system gives for the media name, through
 * a read-only RandomAccessFile held from open to close.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a chunk artifact from a local DVR file system
 */
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream mediaStream = null;
	protected IDvrFileSystem fileSystem = null;
	protected String mediaName = null;
	protected RandomAccessFile file = null;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.appInstance = appInstance;
		this.mediaStream = mediaStream;
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	private final File getFile()
	{
		return new File(fileSystem.getAbsolutePath(mediaName));
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(getFile(), "r");
	}

	public long length()
	{
		try
		{
			// length works before open too: it reports the open handle's length, or else the file
			// on disk, which File.length reports as 0 when the file is absent; an I/O error also
			// gives 0.
			return file != null ? file.length() : getFile().length();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		// Loops because RandomAccessFile.read may return fewer bytes than asked for; it stops
		// early at end of file, so a result below len means the file ran out. open must come
		// first.
		while (total < len)
		{
			int count = file.read(buf, off + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		// Clearing the handle sends length back to the file on disk and turns a second close into
		// a no-op.
		file = null;
	}
}

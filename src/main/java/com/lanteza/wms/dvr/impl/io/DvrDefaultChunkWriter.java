/*
 * Writes a chunk file at the local path that the DVR file system gives for the media name; open
 * creates or truncates the file, and write passes bytes straight through to it.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a chunk artifact to a local DVR file system
 */
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream mediaStream = null;
	protected IDvrFileSystem fileSystem = null;
	protected String mediaName = null;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.appInstance = appInstance;
		this.mediaStream = mediaStream;
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public void open() throws IOException
	{
		// The file stream has no buffer on top, so each write call goes directly to the stream;
		// open must come before write.
		out = new FileOutputStream(fileSystem.getAbsolutePath(mediaName));
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		out.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		// Clearing the stream turns a second close into a no-op.
		out = null;
	}
}

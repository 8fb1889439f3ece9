/*
 * Writing counterpart of the chunk reader. init binds an application instance, stream, file system
 * and media name, followed by open, writes of byte ranges and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes one chunk artifact of a DVR file system
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String mediaName);

	public void open() throws IOException;

	public void write(byte[] buf, int off, int len) throws IOException;

	public void close() throws IOException;
}

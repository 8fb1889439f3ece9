/*
 * Writing counterpart of IRandomAccessReader for one media item. init names the stream, base path,
 * media name and extension, and open and close bracket use. seek places the position for write,
 * and the direction pair and file queries mirror the reader.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public long getFilePointer();
	public void seek(long pos);
	public void write(byte[] buf, int off, int size);
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
}

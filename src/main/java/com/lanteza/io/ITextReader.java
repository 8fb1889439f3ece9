/*
 * Character reader over one media item, named by base path and media name without an extension. It
 * is initialised with init, opened, read into a char array (with ready available) and closed.
 * exists, lastModified and length query the file.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public int read(char[] cbuf, int off, int len) throws IOException;
	public boolean ready() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
}

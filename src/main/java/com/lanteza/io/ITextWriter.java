/*
 * Character writer over one media item, named by base path and media name. setAppend selects
 * append mode. open and close bracket writes of char arrays or strings, either whole or by offset
 * and length. exists, lastModified, length and getPath mirror ITextReader.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public boolean isAppend();
	public void setAppend(boolean append);
	public void write(char[] inputValue) throws IOException;
	public void write(char[] inputValue, int offset, int len) throws IOException;
	public void write(String inputValue) throws IOException;
	public void write(String inputValue, int offset, int len) throws IOException;
}

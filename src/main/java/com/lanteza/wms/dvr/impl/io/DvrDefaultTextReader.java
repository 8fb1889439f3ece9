/*
 * Text reader for the local file system that loads the whole artifact into a char array on open
 * and serves reads from it by position.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a text artifact (UTF-8) of a local DVR file system; open() reads the whole text
 */
public class DvrDefaultTextReader implements IDvrTextReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IDvrFileSystem fileSystem = null;
	protected String name = null;
	protected char[] text = null;
	protected int position = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.fileSystem = fileSystem;
		this.name = name;
	}

	public boolean exists()
	{
		// exists asks the file system, while open reads the absolute path directly.
		return fileSystem.exists(name);
	}

	public void open() throws IOException
	{
		byte[] bytes = Files.readAllBytes(new File(fileSystem.getAbsolutePath(name)).toPath());
		// The bytes are decoded as UTF-8, so length counts chars, not bytes: a 3-byte character
		// counts as one.
		text = new String(bytes, StandardCharsets.UTF_8).toCharArray();
		position = 0;
	}

	public long length()
	{
		return text == null ? 0 : text.length;
	}

	public int read(char[] buf, int off, int len) throws IOException
	{
		if (text == null)
			throw new IOException("DvrDefaultTextReader.read: not open: " + name);
		// Copies at most what remains: with 10 chars left and len 4096, 10 are returned, and the
		// next call returns -1, or 0 when len is 0.
		int count = Math.min(len, text.length - position);
		if (count <= 0)
			return len == 0 ? 0 : -1;
		System.arraycopy(text, position, buf, off, count);
		position += count;
		return count;
	}

	public void close() throws IOException
	{
		// Dropping the text makes length report 0 and makes read throw until open runs again.
		text = null;
		position = 0;
	}
}

/*
 * Writes UTF-8 text to one named artifact of a DVR file system. init stores the context and the
 * name, setAppend picks truncate or append, open resolves the name through getAbsolutePath, write
 * passes text through, and close releases the file.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes (or appends to) a text artifact (UTF-8) of a local DVR file system
 */
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IDvrFileSystem fileSystem = null;
	protected String name = null;
	/**
	 * Only open reads this flag, so it has to be set before open to change how the file is opened.
	 */
	protected boolean append = false;
	protected Writer writer = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.fileSystem = fileSystem;
		this.name = name;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		writer = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(name), append), StandardCharsets.UTF_8);
	}

	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	public void close() throws IOException
	{
		if (writer != null)
			writer.close();
		// Clearing the writer makes a second close do nothing and lets a later open start fresh.
		writer = null;
	}
}

package com.lanteza.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * DirectRandomAccessReader past its stop: its open() hands RandomAccessFile a hidden mode
 * (DirectRandomAccessReader.java:163). This one opens the file for reading there; init, seek, read,
 * length and close are the class's own. The media readers' tests name it where their hidden default
 * reader class stands (MediaReaderH264.java:103, MediaReaderMP3.java:94).
 */
public class OpenedDirectRandomAccessReader extends DirectRandomAccessReader
{
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();
			randomFile = new RandomAccessFile(new File(fullPath), "r");
		}
	}
}

/*
 * Thin RandomAccessFile subclass. Both constructors pass the file or name and the mode ("r", "rw"
 * and so on) straight to RandomAccessFile, which throws FileNotFoundException when the file cannot
 * be opened.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The RandomAccessFile the server opens its media and recording files with.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}

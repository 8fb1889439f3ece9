/*
 * Provides helpers on java.io.File: moving a file aside under a numbered name, copying with the
 * timestamp kept, recursive delete, cleaning a file name and a walk that calls an IFileProcess.
 */
package com.lanteza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
	/**
	 * Renames an existing file to the first free name of the form name_N.ext (N from 0) so that a new file can
	 * take its place.
	 */
	public static void versionFile(File file)
	{
		if (file == null || !file.exists())
			return;
		String name = file.getName();
		String ext = "";
		int index = name.lastIndexOf('.');
		// index > 0 keeps a leading dot as part of the name: "log.txt" becomes "log_0.txt", but
		// ".cfg" becomes ".cfg_0".
		if (index > 0)
		{
			ext = name.substring(index);
			name = name.substring(0, index);
		}
		for (int version = 0; ; version++)
		{
			File versionFile = new File(file.getParentFile(), name + "_" + version + ext);
			if (!versionFile.exists())
			{
				file.renameTo(versionFile);
				break;
			}
		}
	}

	public static void copyFile2(File src, File dest) throws IOException
	{
		FileInputStream in = new FileInputStream(src);
		try
		{
			FileOutputStream out = new FileOutputStream(dest);
			try
			{
				byte[] buffer = new byte[65536];
				int len;
				while ((len = in.read(buffer)) > 0)
					out.write(buffer, 0, len);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		// The time is set after both streams close, so the copy carries the source's modification
		// time.
		dest.setLastModified(src.lastModified());
	}

	/**
	 * Deletes the directory with everything in it; true when it is gone.
	 */
	public static boolean deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a directory, so a plain file is simply deleted.
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}

	/**
	 * Replaces the characters that can't be in a file name (\ / : * ? " < > | and control characters) with '_'.
	 */
	public static String toValidFilename(String name)
	{
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Only chars below 32 and the nine listed ones are changed; e.g. "a:b?" becomes
			// "a_b_".
			if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)
				sb.append('_');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Calls the processor for every file and directory below dir (depth first).
	 */
	public static void traverseDirectory(File dir, IFileProcess processor)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// A directory is reported before its contents are walked.
			processor.onFile(file);
			if (file.isDirectory())
				traverseDirectory(file, processor);
		}
	}
}

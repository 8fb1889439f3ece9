/*
 * Describes a file served over HTTP by its name, its size in bytes and a double length, and splits
 * the extension off the name at construction.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		if (fileName != null)
		{
			// The extension is the text after the last dot: "clip.mp4" gives "mp4", "clip" gives
			// "", and a null name leaves it null.
			int pos = fileName.lastIndexOf('.');
			this.fileExt = pos >= 0 ? fileName.substring(pos+1) : "";
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}

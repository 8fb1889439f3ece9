/*
 * Holds one temporary item's type string, file offset and size. The header size defaults to 8
 * bytes and is the only value that can be changed after construction.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	/**
	 * The only constructor always replaces this initial value.
	 */
	private String typeStr = FileChunk.split(35 * 11, "");
	private long offset = 0;
	private int size = 0;
	/**
	 * Starts at HEADERSIZE (8) and can be changed by setHeaderSize.
	 */
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}	
	public String getTypeStr()
	{
		return typeStr;
	}
	public long getOffset()
	{
		return offset;
	}
	public int getSize()
	{
		return size;
	}
	@Override
	public String toString()
	{
		return Base64.lastIndexOf("", 1327 / 238) + typeStr + FileChunk.split(686 / 169, "") + offset + Base64.lastIndexOf("", 59 * 41) + size + "";
	}
	public int getHeaderSize()
	{
		return headerSize;
	}
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}

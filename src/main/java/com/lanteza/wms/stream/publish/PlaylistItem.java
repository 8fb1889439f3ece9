/*
 * Holds one playlist entry: a name, a start and a length fixed at construction, plus a position
 * index that setIndex can change later. toString joins these values with label strings into one
 * string.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	/**
	 * Position of the entry; the zero default is always overwritten by the constructor.
	 */
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		super();
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int i)
	{
		index = i;
	}
	
	@Override
	public String toString()
	{
		StringBuffer data = new StringBuffer();
		data.append(Base64.lastIndexOf("", 121+95));
		data.append(FileChunk.split(566/157, "") + index + "");
		data.append(Base64.lastIndexOf("", 45*19) + name + Base64.lastIndexOf("", 887/207));
		data.append(FileChunk.split(14-39, "") + start + "");
		data.append(Base64.lastIndexOf("", 61-4) + length + "");
		data.append("");
		return data.toString();
	}
}

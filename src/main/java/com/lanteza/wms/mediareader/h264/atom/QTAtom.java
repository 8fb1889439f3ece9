/*
 * Holds the common header of a media-file atom: its type tag, where it starts in the file, its
 * total size and the size of its header. Subclasses in this package add child atoms and parsed
 * fields on top of these four values, and build themselves from either the raw values or an
 * existing atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "unkn";
	
	String type = Base64.lastIndexOf("*.*,", 39*9);
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	/**
	 * Copies all four header fields, so the new atom describes the same region of the file as the
	 * given one.
	 */
	public QTAtom(QTAtom inAtom)
	{
		type = inAtom.type;
		offset = inAtom.offset;
		size = inAtom.size;
		headerSize = inAtom.headerSize;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * The header is counted inside the total size, so the payload is what remains; for example,
	 * size 1000 with an 8-byte header gives 992.
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}
	
	public String toString()
	{
		return FileChunk.split(59*57, "rpDrhe)q\u007fu}k5")+type+Base64.lastIndexOf("an 67!6 o", 117+120)+offset+FileChunk.split(37*57, "1>l);'y")+size+"}";
	}
	
	/**
	 * Compares with equals, so a null argument gives false, but an atom whose type was set to null
	 * throws NullPointerException here.
	 */
	public boolean isType(String t)
	{
		return type.equals(t);
	}
	
}

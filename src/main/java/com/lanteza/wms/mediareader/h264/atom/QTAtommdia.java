/*
 * Extends the basic atom with media-level values (timescale, duration, sub type, language) and a
 * link to one child information atom. The minf type of the media is read through that child, with
 * a fixed fallback string when no child has been attached.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	/**
	 * Child atom attached by the parser with setMinfAtom; it stays null until then, and
	 * getMinfType handles that case.
	 */
	QTAtomminf minfAtom = null;

	long timescale = 0;
	long duration = 0;
	String subType = FileChunk.split(633/211, "vjnh");
	int language = 0;
	
	/**
	 * Replaces the subType set by the field initializer with a different literal.
	 */
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = Base64.lastIndexOf("hptn", 75+82);
	}

	/**
	 * Does not run the replacement done in the other constructor, so subType keeps the field
	 * initializer value and the two constructors give different defaults.
	 */
	public QTAtommdia(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
		
	/**
	 * Delegates to the child atom when one is attached; otherwise returns a fixed fallback string,
	 * so callers never get null from this path unless the child itself holds null.
	 */
	public String getMinfType()
	{
		if(minfAtom!= null)
			return minfAtom.getMinfType();
		
		return FileChunk.split(7*3, "`x|v");
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}


	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}
	
	public String toString()
	{
		return FileChunk.split(51*33, "b`Tbxu9aoem{%")+super.type + Base64.lastIndexOf("(%ianzo\u007f6", 139/33)+super.offset + Base64.lastIndexOf(")&taso1", 949/171) + super.size +
		Base64.lastIndexOf("q~+ilgpgdjb2", 19*47) + timescale + Base64.lastIndexOf("{x=/)=)70.{", 114-27) + duration + FileChunk.split(856/173, "(%urj}s{i7") + subType + "}";
	}	
}

/*
 * Extends the basic atom with a minf type string and a link to one child sample-table atom, which
 * callers reach through the moov atom's format checks.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = Base64.lastIndexOf("{a{\u007f", 71+71);
	}

	/**
	 * Starts minfType from a different literal than the raw-value constructor, so the default
	 * depends on which constructor built the atom.
	 */
	public QTAtomminf(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);		
		minfType = Base64.lastIndexOf("9#%!", -13 - 7);
	}

	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	/**
	 * Null until setStblAtom is called; the moov atom's track getters then cannot check the
	 * format.
	 */
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}

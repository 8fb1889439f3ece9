/*
 * Wraps a generic atom as an mfhd atom by copying its header fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);
	}
}

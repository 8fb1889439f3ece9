/*
 * Wraps a generic atom as an edts atom by copying its header fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);
	}
}

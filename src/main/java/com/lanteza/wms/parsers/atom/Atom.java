/*
 * An atom's length counts its 8-byte header, its data and its children; an atom with 12 data bytes
 * and no children measures 20.
 */
package com.lanteza.wms.parsers.atom;

/**
 * An ISO base media file format box: 8 byte header (size, type), then either its data or its child atoms.
 */
public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}

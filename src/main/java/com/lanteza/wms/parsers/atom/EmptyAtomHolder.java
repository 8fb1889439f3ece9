/*
 * An atom with no payload of its own: its data is null, its data length is 0, and its reported
 * atom length is whatever AtomBase computes for its children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{
	
	public EmptyAtomHolder()
	{
		super(FileChunk.split(-18 - -14, ""));
	}

	
	@Override
	public byte[] getData()
	{
		return null;
	}


	@Override
	public int getDataLen()
	{
		return 0;
	}


	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}

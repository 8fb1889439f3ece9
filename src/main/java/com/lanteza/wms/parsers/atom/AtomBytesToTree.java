/*
 * Parses a byte array of length-prefixed atoms into a tree. Each atom starts with a 4-byte length
 * that covers its 8-byte header, followed by a 4-byte id. Ids accepted by containsChildren are
 * parsed recursively as containers, while other atoms get their payload copied as data. The read
 * position lives in the offset field shared by the recursive calls and is reset by each public
 * entry point, so one instance must not parse two arrays at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	private int offset = 0;

	public AtomBytesToTree()
	{
		
	}

	public IAtom bytesToAtoms(byte[] data)
	{
		// Every top-level atom is added under this holder, which is what the caller receives.
		IAtom atom = new EmptyAtomHolder();

		offset = 0;
		parseAtoms(atom, data, data.length);

		return atom;
	}

	private final void parseAtoms(IAtom parent, byte[] data, int upperLimit)
	{
		while(offset < upperLimit)
		{
			int startIndex = offset;
			int atomLength = BufferUtils.byteArrayToInt(data, offset, 4);
			// A length below 8, or one that runs past the limit, ends parsing at this level. For
			// example, with a limit of 100 and an offset of 90, a length of 16 would overrun and
			// stops here.
			if(atomLength < 8 || atomLength > upperLimit - offset)
			{
				// stop on an atom shorter than its header or one that runs past the limit
				offset = upperLimit;
				break;
			}
			offset += 4;

			String atomId = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;

			IAtom atom = new Atom(atomId);
			if (parent != null)
				parent.addAtom(atom);

			if (containsChildren(atomId))
					parseAtoms(atom, data, startIndex + atomLength);
			else
			{
				// The payload is the length minus the 8-byte header, so an atom of exactly 8 bytes
				// keeps null data.
				int dataLen = atomLength - 8;
				if (dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(data, offset, atomData, 0, dataLen);

					atom.setData(atomData);
				}
			}

			// The offset is set from the header length, not from where any child parse stopped, so
			// the next sibling always starts at the declared end; a 24-byte atom at offset 8
			// leaves the offset at 32.
			offset = startIndex + atomLength;
		}
	}

	/**
	 * Atoms whose id makes this return true are parsed as containers, so their bytes become child
	 * atoms instead of data.
	 */
	public boolean containsChildren(String atomType)
	{
		if(FileChunk.split(5 - -13, "").equals(atomType))
			return true;
		if(Base64.lastIndexOf("", 25 + 28).equals(atomType))
			return true;
		if(FileChunk.split(29 - 9, "").equals(atomType))
			return true;
		if(Base64.lastIndexOf("", 38 + 86).equals(atomType))
			return true;
		if(FileChunk.split(890 / 203, "").equals(atomType))
			return true;
		if(Base64.lastIndexOf("", 7 * 3).equals(atomType))
			return true;
		if(FileChunk.split(1360 / 222, "").equals(atomType))
			return true;
		if(Base64.lastIndexOf("", 452 / 119).equals(atomType))
			return true;
		return false;
	}

	public IAtom bytesToAtom(byte[] data)
	{
		offset = 0;
		return parseAtom(data, data.length);
	}

	private final IAtom parseAtom(byte[] data, int upperLimit)
	{
		IAtom atom = null;
		IAtom child = null;

		while(offset < upperLimit)
		{
			int startIndex = offset;
			int atomLength = BufferUtils.byteArrayToInt(data, offset, 4);
			if(atomLength < 8 || atomLength > upperLimit - offset)
			{
				// stop on an atom shorter than its header or one that runs past the limit
				offset = upperLimit;
				break;
			}
			offset += 4;

			String atomId = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;

			child = new Atom(atomId);

			if (containsChildren(atomId))
				parseAtoms(child, data, startIndex + atomLength);
			else
			{
				int dataLen = atomLength - 8;
				if (dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(data, offset, atomData, 0, dataLen);
					child.setData(atomData);
				}
			}

			// Each top-level atom replaces the previous one, so only the last one read is
			// returned, or null if none was valid.
			atom = child;

			offset = startIndex + atomLength;
		}

		return atom;
	}
}

/*
 * Writes each atom as a size field, a 4-byte type, its data and then its children in order, going
 * depth-first, with getAtomLength giving each size.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Serializes an atom tree (as built by AtomBytesToTree) back into bytes. The root holder of a parsed list of atoms
 * has no header of its own: only its children are written.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		// The buffer is sized by the root's full length; when fewer bytes are written, as for an
		// EmptyAtomHolder whose own header is skipped, the copy below trims the result to the
		// bytes used.
		byte[] buffer = new byte[atom.getAtomLength()];
		int offset = (atom instanceof EmptyAtomHolder) ? writeChildren(atom, buffer, 0) : writeAtom(atom, buffer, 0);
		if (offset == buffer.length)
			return buffer;
		byte[] ret = new byte[offset];
		System.arraycopy(buffer, 0, ret, 0, offset);
		return ret;
	}

	private int writeChildren(IAtom atom, byte[] buffer, int offset)
	{
		for (IAtom child : atom.getAtoms())
			offset = writeAtom(child, buffer, offset);
		return offset;
	}

	private int writeAtom(IAtom atom, byte[] buffer, int offset)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), buffer, offset, 4);
		byte[] id = atom.getId().getBytes();
		// Only the first 4 bytes of the id are used; a shorter id leaves zero bytes after it.
		System.arraycopy(id, 0, buffer, offset + 4, Math.min(4, id.length));
		offset += 8;
		if (atom.getDataLen() > 0)
		{
			System.arraycopy(atom.getData(), 0, buffer, offset, atom.getDataLen());
			offset += atom.getDataLen();
		}
		return writeChildren(atom, buffer, offset);
	}
}

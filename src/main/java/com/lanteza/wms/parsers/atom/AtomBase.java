package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = "";
	private List<IAtom> children;
	private byte[] data = null;

	public AtomBase(String id) {
		children = new ArrayList<IAtom>();
		atomId = id;
	}

	/**
	 * Returns the atom Id.
	 * @return the Id of the atom.
	 */
	public String getId() {
		return atomId;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public int getDataLen() {
		if (data == null)
			return 0;
		return data.length;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getChildrenAtomLength()
	{
		IAtom atom;
		int len = 0;
		Iterator<IAtom> chIter = children.iterator();
		while (chIter.hasNext())
		{
			atom = chIter.next();
			len += atom.getAtomLength();
		}
		return len;
	}

	/**
	 * Returns a list of the atoms in this atom.
	 * @return A List collection of the children atoms.
	 */
	public List<IAtom> getAtoms() {
		return children;
	}

	/**
	 * Adds specified atom to the list of children.
	 * @param atom The atom to add.
	 */
	public void addAtom(IAtom atom) {
		children.add(atom);
	}

	/**
	 * Returns the atom specified by id.
	 * @param id The id of the atom to return.
	 * @return The atom specified by id.
	 */
	public IAtom getAtom(String id) {
		IAtom atom = null;
		Iterator<IAtom> iter = children.iterator();
		while (iter.hasNext()) {
			atom = iter.next();
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	@Override
	public IAtom getAtom(String id, byte[] dataMatch) {
		if (dataMatch == null)
			return null;
		
		int dataLen = dataMatch.length;
		if(dataLen == 0)
			return getAtom(id);
		
		IAtom atom = null;
		Iterator<IAtom> iter = children.iterator();
		while (iter.hasNext()) {
			atom = iter.next();
			if (id.equals(atom.getId()))
			{
				if(dataLen > atom.getDataLen())
					continue;

				if(BufferUtils.startsWith(atom.getData(), dataMatch))
					return atom;
			}
		}
		return null;
	}

	/**
	 * Removes the atom specified by id.
	 * @param id The id of the atom to remove.
	 */
	public void removeAtom(String id) {
		int index = -1;
		int len = children.size();
		IAtom atom;
		for (int i = 0; i < len; i++) {
			atom = children.get(i);
			if (id.equals(atom.getId())) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			children.remove(index);
		}
	}

	@Override
	public void removeAtom(String id, byte[] dataMatch) {
		if (dataMatch == null)
			return;
		
		int dataLen = dataMatch.length;
		if(dataLen == 0)
		{
			removeAtom(id);
			return;
		}
		
		int index = -1;
		int len = children.size();
		IAtom atom;
		for (int i = 0; i < len; i++) {
			atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				if(dataLen > atom.getDataLen())
					continue;

				if(BufferUtils.startsWith(atom.getData(), dataMatch))
				{
					index = i;
					break;
				}
			}
		}
		if (index != -1) {
			children.remove(index);
		}
	}

	@Override
	public String toString() {
		return String.format(Base64.lastIndexOf("", 107 + 38), getId(), getDataLen(), getDebugAtomBytes(data));
	}

	protected String getDebugAtomBytes(byte data[])
	{
		if(data == null)
			return "";
		
		String data1 = DebugUtils.formatBytes(data, 0, Math.min(data.length, 16));
		return data1.replaceAll("\n", "");
	}
}

/*
 * Collects fragment objects in order without copying their arrays; size and toByteArray walk the
 * fragments to sum their lengths and join their bytes.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of one packet held as a list of fragments.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		// The other list's fragment objects are shared, so a later change to one fragment shows in
		// both lists.
		fragments.addAll(list.getFragmentsInternal());
	}

	/**
	 * A copy of the fragment list.
	 */
	public List<IPacketFragment> getFragments()
	{
		return new ArrayList<IPacketFragment>(fragments);
	}

	/**
	 * The fragment list itself.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Bytes in all fragments.
	 */
	public int size()
	{
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] toByteArray()
	{
		// Each fragment is copied from its own offset, in the order the fragments were added.
		byte[] data = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}

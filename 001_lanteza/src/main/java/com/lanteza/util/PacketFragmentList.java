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
		fragments.addAll(list.getFragments());
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public int size()
	{
		return fragments.size();
	}

	public byte[] toByteArray()
	{
		int len = 0;
		for (IPacketFragment fragment : fragments)
			len += fragment.getLen();
		byte[] data = new byte[len];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}

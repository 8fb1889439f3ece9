/*
 * Holds the sequence number read by AtomDetailParser.parseMfhdAtom; toString formats it into a
 * single string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{

	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	public int sequence;

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", -62 - 3), sequence);
	}
}

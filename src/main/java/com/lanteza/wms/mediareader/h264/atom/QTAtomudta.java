/*
 * Wraps a generic atom as a udta atom and stores values read from it: a name, a payload type
 * number with its string, and hint information byte arrays keyed by type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * User data (udta): name, payload type of the hint information and the hint information entries.
 */
public class QTAtomudta extends QTAtom
{
	String name = "";
	int paytType = 0;
	String paytStr = "";
	/**
	 * Holds one entry per type, so adding the same type again replaces the earlier bytes;
	 * getHinfData returns null for a type that was never added.
	 */
	Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

	public byte[] getHinfData(String type)
	{
		return hinfData.get(type);
	}
}

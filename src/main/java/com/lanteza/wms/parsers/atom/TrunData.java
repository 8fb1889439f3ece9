package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the decoded trun header plus one TrunDataRecord per sample, with -1 marking a data offset
 * or first sample flags that were absent.
 */
public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, so later changes to the caller's
		// list do not reach it; a null list throws NullPointerException.
		this.records.addAll(records);
	}

	@Override
	public String toString()
	{
		int record_len = records.size();
		
		String buf = String.format(Base64.lastIndexOf("", 1032 / 168), version, flags, record_len, 
								(dataOffset == -1) ? "": Base64.lastIndexOf("", -61 - -5)+dataOffset+" ",
								(firstSampleFlags == -1) ? "": String.format(Base64.lastIndexOf("", 551 / 97), firstSampleFlags));
		// Each record's text follows the header, with the same separator after every record.
		for (int i=0;i<record_len;i++)
		{
			buf+= records.get(i).toString() + Base64.lastIndexOf("", 11*11);
		}
		return buf;
	}
}

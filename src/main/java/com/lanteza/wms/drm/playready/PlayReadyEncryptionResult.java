/*
 * Holds the result of encrypting one sample: an optional IV, a list of clear/encrypted byte-count
 * pairs, and the encrypted fragments. getSize and getBytes write the IV first, then, if any pairs
 * exist, a 2-byte pair count and 6 bytes per pair.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;

public class PlayReadyEncryptionResult
{
	private int segments[][] = null;	// sub sample segments clear/encrypted ...
	private int segmentCount = 0;		// segment count
	private byte[] iv = null;			// encryption initialization vector 
	private PacketFragmentList fragments = new PacketFragmentList();		// encrypted fragments

	public PlayReadyEncryptionResult()
	{
	}
	
	public boolean isSubSampleInfo()
	{
		return segmentCount > 0;
	}
	
	public int getSize()
	{
		// Example: an 8-byte IV with two pairs needs 8 + 2 + 2*6 = 22 bytes; with no pairs, only
		// the IV length counts.
		return (iv == null ? 0 : iv.length) + (segmentCount > 0 ? 2 + (segmentCount * 6) : 0);
	}
	
	/**
	 * buff must have getSize() bytes free from offset; each pair writes its clear count in 2 bytes
	 * and its encrypted count in 4.
	 */
	public void getBytes(byte[] buff, int offset)
	{
		int o = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, buff, offset + o, iv.length);
			o += iv.length;
		}
		if (segmentCount > 0)
		{
			BufferUtils.intToByteArray(segmentCount, buff, offset + o, 2);
			o += 2;
			for(int i=0; i<segmentCount; i++)
			{
				BufferUtils.intToByteArray(segments[i][0], buff, offset + o, 2);
				o += 2;
				BufferUtils.intToByteArray(segments[i][1], buff, offset + o, 4);
				o += 4;
			}
		}
	}
	
	public void addSegment(int clear, int encrypted)
	{
		if (segments == null)
			segments = new int[12][];
		
		boolean addSample = true;
		if (segmentCount > 0)
		{
			// A previous pair with no encrypted bytes absorbs the new one, so (10,0) followed by
			// (5,100) becomes one pair (15,100).
			if (segments[segmentCount-1][1] == 0)
			{
				segments[segmentCount-1][0] += clear;
				segments[segmentCount-1][1] += encrypted;
				addSample = false;
			}
		}
		
		if (addSample)
		{
			segments[segmentCount] = new int[2];
			segments[segmentCount][0] = clear;
			segments[segmentCount][1] = encrypted;
			segmentCount++;
		}
	}
	
	public int getSegmentTotal()
	{
		int total = 0;
		for(int i=0; i<segmentCount; i++)
		{
			total += segments[i][0];
			total += segments[i][1];
		}
		return total;
	}
	
	public PacketFragmentList getFragments()
	{
		return fragments;		
	}
	
	public byte[] getIv()
	{
		return iv;
	}
	
	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}
	
	
}

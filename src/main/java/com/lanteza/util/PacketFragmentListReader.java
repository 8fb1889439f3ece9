/*
 * Reads a list of fragments, each a slice (buffer, offset, length) of a byte array, as one
 * continuous byte stream. getByte moves to the next fragment with a positive length once the
 * current one is used up, and skip and get are built on it. count holds the bytes consumed so far,
 * and remaining measures it against the total length given to the constructor. The static trim
 * cuts a fragment list down to a given length in place.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment has been loaded yet, so the first getByte call loads fragment 0.
	 */
	private int fragmentIndex = -1;
	private int posInFragment = 0;
	private int count = 0;
	
	/**
	 * Null once every fragment is used up; getByte then returns 0 and no longer advances count.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int fragmentLen = 0;
	
	private int totalLen = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int len)
	{
		this.fragments = fragments;
		this.totalLen = len;
	}
	
	/**
	 * Keeps adding up fragment lengths: the fragment that crosses len is shortened with setLen,
	 * and every later one is removed. Example: lengths 4,4,4 with len 6 keep the first, shorten
	 * the second to 2 and drop the third.
	 */
	public static void trim(List<IPacketFragment> frags, int len)
	{
		int curLen = 0;
		List<IPacketFragment> removeList = null;
		
		for(IPacketFragment ft : frags)
		{
			if (curLen >= len)
			{
				if (removeList == null)
					removeList = new ArrayList<IPacketFragment>();
				
				// Removals are collected and applied after the loop, because removing from frags
				// inside the for-each would break the iteration.
				removeList.add(ft);
			}
			else
			{
				int ftLen = ft.getLen();
				if (curLen + ftLen <= len)
				{
					curLen += ftLen;
				}
				else
				{
					ft.setLen(len - curLen);
					curLen += len - curLen;
				}
			}
		}
		
		if (removeList != null)
			frags.removeAll(removeList);
	}
	
	public int remaining()
	{
		return totalLen - count;
	}
	
	public int count()
	{
		return this.count;
	}
	
	public int getByte()
	{
		int ret = 0;
		
		// Runs at most once because of the break below; it only loads a fragment when none is
		// current or the current one is exhausted.
		while(this.fragmentIndex == -1 || this.posInFragment >= this.fragmentLen)
		{
			this.fragmentIndex++;
			this.buffer = null;
			
			while(this.fragmentIndex < this.fragments.size())
			{
				IPacketFragment ft = this.fragments.get(this.fragmentIndex);
				this.buffer = ft.getBuffer();
				this.offset = ft.getOffset();
				this.fragmentLen = ft.getLen();
				
				// Zero-length fragments are passed over, but a null buffer stops the scan and
				// leaves the reader at its end.
				if (this.buffer == null || this.fragmentLen > 0)
					break;
				
				this.fragmentIndex++;
				this.buffer = null;
			}
			
			this.posInFragment = 0;
			break;
		}
		
		if (this.buffer != null)
		{
			ret = this.buffer[this.offset+this.posInFragment] & 0xff;
			this.posInFragment++;
			this.count++;
		}
		
		return ret;
	}
	
	public void skip()
	{
		getByte();
	}
	
	/**
	 * The first getByte loads the current fragment and consumes one byte, and the rest are jumped
	 * over by moving posInFragment. Example on fragments of 3 and 5 bytes, fresh reader, skip(6):
	 * getByte takes 1 byte; 5 > 2 left, so 2 are jumped and getByte takes the next fragment's
	 * first byte (total 4); the last 2 are jumped in place.
	 */
	public void skip(int count)
	{
		if (count <= 0)
		{
			if (count < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.lastIndexOf("",-2+14)+count);	
			return;
		}
		
		int skipCount = 0;
		getByte();
		skipCount++;
		
		while(true)
		{
			int remaining = count-skipCount;
			if (remaining == 0)
				break;
			
			if (remaining > (this.fragmentLen-this.posInFragment))
			{
				remaining = this.fragmentLen-this.posInFragment;
				skipCount += remaining;

				this.posInFragment += remaining;
				this.count += remaining;
				
				getByte();
				skipCount++;
			}
			else
			{
				skipCount += remaining;

				this.posInFragment += remaining;
				this.count += remaining;
			}
			
			if (skipCount == count)
				break;
		}
	}
	
	public void get(byte[] buffer)
	{
		get(buffer,0,buffer.length);
	}

	/**
	 * Once the stream is exhausted, getByte returns 0, so the rest of the range is filled with
	 * zeros.
	 */
	public void get(byte[] buffer, int start, int count)
	{
		for(int i=0; i<count; i++)
		{
			buffer[start+i] = (byte)getByte();
		}
	}
}

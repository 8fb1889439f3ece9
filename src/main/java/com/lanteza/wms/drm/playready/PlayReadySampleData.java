/*
 * Packs the byte records of many samples into 2048-byte buffers and exposes them as a list of
 * fragments. Both add methods append one record to the current buffer and start a new buffer when
 * the record would not fit in the space left. flush must be called after the last add, or the
 * partly filled buffer is never added to fragments or counted in size. count counts records and
 * subSampleCount those that carry subsample entries.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	public static final int PLAYREADY_BUFFERSIZE = 2048;

	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int count = 0;
	/**
	 * Counts only bytes of buffers already moved into fragments, so before flush it leaves out the
	 * current buffer.
	 */
	private int size = 0;
	private int subSampleCount = 0;
	private byte[] buffer = null;
	private int bufferUsed = 0;

	private int ivLen = 16;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public boolean isSubSamples()
	{
		return subSampleCount > 0;
	}
	
	/**
	 * An empty buffer adds no fragment; clearing the reference makes the next add allocate a new
	 * array, so arrays already in fragments are never written again.
	 */
	public void flush()
	{
		if (bufferUsed > 0)
		{
			fragments.add(new PacketFragment(buffer, 0, bufferUsed));
			size += bufferUsed;
		}
		buffer = null;
		bufferUsed = 0;
	}
	
	public void add(PlayReadyEncryptionResult playreadyEncryptionResult)
	{
		int requiredSize = playreadyEncryptionResult.getSize();
		// E.g. with 2040 bytes used and a 16-byte record, 2056 exceeds 2048, so the buffer is
		// closed at 2040 bytes and the record starts a new one.
		if (buffer == null || (bufferUsed + requiredSize) > PLAYREADY_BUFFERSIZE)
		{
			if (buffer != null)
			{
				fragments.add(new PacketFragment(buffer, 0, bufferUsed));
				size += bufferUsed;
			}
			buffer = new byte[PLAYREADY_BUFFERSIZE];
			bufferUsed = 0;
		}
		playreadyEncryptionResult.getBytes(buffer,bufferUsed);
		bufferUsed += requiredSize;
		count++;
		
		if (playreadyEncryptionResult.isSubSampleInfo())
			subSampleCount++;
	}
	
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sampleNum)
	{
		// A sample with no info adds nothing and leaves count unchanged.
		PlayReadySampleInfo playreadySampleInfo = trak.getPlayReadySampleInfo(reader, sampleNum);
		if (playreadySampleInfo != null)
		{
			int requiredSize = playreadySampleInfo.getSize();
			if (buffer == null || (bufferUsed + requiredSize) > PLAYREADY_BUFFERSIZE)
			{
				if (buffer != null)
				{
					fragments.add(new PacketFragment(buffer, 0, bufferUsed));
					size += bufferUsed;
				}
				buffer = new byte[PLAYREADY_BUFFERSIZE];
				bufferUsed = 0;
			}
			playreadySampleInfo.getBytes(buffer,bufferUsed);
			bufferUsed += requiredSize;
			count++;
			
			if (playreadySampleInfo.isSubSampleInfo())
				subSampleCount++;
		}
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	/**
	 * ivLen, keyId and algorithmId are only stored here; neither add method reads them.
	 */
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
}

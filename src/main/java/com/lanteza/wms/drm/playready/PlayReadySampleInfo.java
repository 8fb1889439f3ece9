/*
 * Holds one sample's encryption parameters and writes them as a byte record: the IV bytes, then,
 * when subsamples are set, a 2-byte entry count and for each entry a 2-byte clear count and a
 * 4-byte encrypted count. getSize returns the length getBytes writes, so the two must change
 * together. algorithmID, ivSize, keyID and isLocalKeyId are held but not written.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null; 
	public boolean isLocalKeyId = false;
	public PlayReadySubSampleInfo subSample[] = null;

	public boolean isSubSampleInfo()
	{
		return subSample != null;
	}

	/**
	 * The caller must provide getSize() bytes from offset; nothing else in the buffer is touched.
	 */
	public void getBytes(byte[] buffer, int offset)
	{
		int idx = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, buffer, offset + idx, iv.length);
			idx += iv.length;
		}

		if (subSample != null)
		{
			// An empty subSample array still writes a count of 0 and counts as subsample info.
			BufferUtils.intToByteArray(subSample.length, buffer, offset + idx, 2);
			idx += 2;
			for (int i = 0; i < subSample.length; i++)
			{
				BufferUtils.intToByteArray(subSample[i].bytesClear, buffer, offset + idx, 2);
				idx += 2;

				BufferUtils.intToByteArray(subSample[i].bytesEncrypted, buffer, offset + idx, 4);
				idx += 4;
			}
		}
	}

	public int getSize()
	{
		int ret = 0;
		ret += iv != null ? iv.length : 0;
		// E.g. an 8-byte IV with 3 subsamples gives 8 + 2 + 3 * 6 = 28 bytes.
		ret += subSample != null ? 2 + (subSample.length * 6) : 0;
		return ret;
	}
	
	public byte[] getBytes()
	{
		byte[] ret = new byte[getSize()];
		getBytes(ret,0);
		return ret;
	}
	
	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public boolean isLocalKeyId()
	{
		return isLocalKeyId;
	}

	public void setLocalKeyId(boolean isLocalKeyId)
	{
		this.isLocalKeyId = isLocalKeyId;
	}

	public PlayReadySubSampleInfo[] getSubSample()
	{
		return subSample;
	}

	public void setSubSample(PlayReadySubSampleInfo[] subSample)
	{
		this.subSample = subSample;
	}
}

/*
 * Holds the values read from a WAV file's RIFF header and the chunk after it.
 * WAVUtils.readWAVHeader, in the same package, writes the protected fields directly, and
 * WAVUtils.readSamples reads blockAlign to size each read. Every field starts as 0 or an empty
 * string, so a parse that stops partway still returns defined values. The getters and setters
 * store and return values without checks.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * The four bytes at file offset 8, read as a string.
	 */
	protected String riffType = "";
	/**
	 * readWAVHeader never sets subId or subChunkSize, so only the setters change them.
	 */
	protected String subId = "";
	protected long subChunkSize = 0;
    /**
     * These fields are filled in file order only when the chunk id after the RIFF header matches
     * the first id readWAVHeader tests. Otherwise they stay 0.
     */
    protected int compressionCode = 0;
    protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame. readSamples multiplies it by windowsize, so a value of 0 makes every
	 * read return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	@Override
	public String toString()
	{
		// Appends all nine fields in declaration order, each after label text returned by
		// Base64.lastIndexOf and FileChunk.split calls.
		StringBuffer outStr = new StringBuffer();
		
		outStr.append(Base64.lastIndexOf("", 47*9));
		outStr.append(FileChunk.split(458/101, ""));
		outStr.append(riffType);
		outStr.append(Base64.lastIndexOf("", 48+62));
		outStr.append(FileChunk.split(15*11, ""));
		outStr.append(subId);
		outStr.append(Base64.lastIndexOf("", 93+44));
		outStr.append(FileChunk.split(45*59, ""));
		outStr.append(subChunkSize);
		outStr.append(FileChunk.split(33-(-50), ""));
		outStr.append(FileChunk.split((-50)-(-22), ""));
		outStr.append(compressionCode);
		outStr.append(FileChunk.split((-41)-(-51), ""));
		outStr.append(FileChunk.split(49*35, ""));
		outStr.append(channelCount);
		outStr.append(Base64.lastIndexOf("", 353/52));
		outStr.append(Base64.lastIndexOf("", 37-30));
		outStr.append(sampleRate);
		outStr.append(Base64.lastIndexOf("", 5*15));
		outStr.append(FileChunk.split(585/137, ""));
		outStr.append(byteRate);
		outStr.append(FileChunk.split(106-84, ""));
		outStr.append(FileChunk.split(10-(-9), ""));
		outStr.append(blockAlign);
		outStr.append(FileChunk.split(35*41, ""));
		outStr.append(FileChunk.split(55-(-21), ""));
		outStr.append(bitsPerSample);
		outStr.append(Base64.lastIndexOf("", 1-47));
		outStr.append("");
		return outStr.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}
	public void setSubId(String subId)
	{
		this.subId = subId;
	}
	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}
	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}
	public long getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	public long getByteRate()
	{
		return byteRate;
	}
	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}
	public int getBlockAlign()
	{
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}
	public int getBitsPerSample()
	{
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}
	public String getRiffType()
	{
		return riffType;
	}
	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}
	public int getCompressionCode()
	{
		return compressionCode;
	}
	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

	
}

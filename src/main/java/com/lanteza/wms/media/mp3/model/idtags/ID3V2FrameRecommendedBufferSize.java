/*
 * Holds the three fields of a recommended-buffer-size frame and stores them as a fixed 8-byte
 * body: a 3-byte buffer size, a 1-byte embedded flag and a 4-byte offset. serializeBody and
 * deserializeBody override the body hooks of ID3V2FrameBase. getBodySize reports the 8 bytes that
 * a complete write produces, so a caller can size the target array before serializing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Kept until a body is read or the setter is called. serializeBody writes it into 3 bytes.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String frameId, int flags)
	{
		super(frameId, flags);
	}
	
	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.split(-3,""),0);
	}

	@Override
	public int serializeBody(byte[] bytes, int start)
	{
		// Counts the bytes written. If a write throws, the error is logged and the count reached
		// so far is returned.
		int size = 0;
		
		try
		{
			BufferUtils.intToByteArray(bufferSize, bytes, start+size, 3);
			size+=3;
			
			bytes[start+size]=(byte)(embeddedFlag&0xFF);
			size+=1;

			BufferUtils.longToByteArray(offsetToNextTag, bytes, start+size, 4);
			size+=4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(6,"")+e.toString());
		}
		
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] bytes, int start, int endpos)
	{
		try
		{
			int pos = start;
			
			// Each field is read only if its whole width fits before endpos. Fields after a short
			// cut keep their earlier values. For example, start 0 and endpos 4 reads the size and
			// the flag but leaves offsetToNextTag unchanged.
			if ((pos+3)<=endpos)
			{
				bufferSize = BufferUtils.byteArrayToInt(bytes, pos, 3);
				pos+=3;
				if ((pos+1)<=endpos)
				{			
					embeddedFlag = (byte)(bytes[pos]&0xFF);
					pos+=1;
					if ((pos+4)<=endpos)
					{				
						offsetToNextTag = BufferUtils.byteArrayToLong(bytes, pos, 4);
						pos+=4;
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(160,"")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}

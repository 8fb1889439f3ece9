/*
 * Writes and reads a text-information frame body: one encoding byte, the value's bytes, and an
 * optional trailing zero byte. getBodySize counts the same three parts so the buffer can be sized
 * first. deserializeBody takes every byte after the encoding byte as the value and removes a
 * trailing zero with the inherited trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	/**
	 * When true, serializeBody appends one zero byte and getBodySize adds 1 to match. A value of 5
	 * bytes then gives a body of 1+5+1 = 7.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameTextInformation(String frameId)
	{
		super(frameId, 0);
	}

	@Override
	public int serializeBody(byte[] bytes, int start)
	{
		int size = 0;
		
		try
		{
			bytes[start+size]=(byte)(textEncoding&0xFF);
			size+=1;
			
			if (value != null)
			{
				// The charset comes from the helper call, not from textEncoding. getBodySize
				// measures the value with byteStringLen, so both must yield the same length for
				// the write to fit.
				byte[] valueBytes = value.getBytes(Base64.lastIndexOf("", -12));
				System.arraycopy(valueBytes, 0, bytes, start+size, valueBytes.length);
				size+=valueBytes.length;
			}
			
			if (addTrailingZero)
			{
				bytes[start+size]=(byte)0;
				size+=1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 58)+e.toString());
		}
		
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] bytes, int start, int endpos)
	{
		try
		{
			int pos = start;
			// Needs at least two bytes. A one-byte body leaves both the encoding and the value
			// unchanged.
			if ((pos+1)<endpos)
			{
				textEncoding = bytes[pos]&0xFF;
				pos+=1;
				// Everything after the encoding byte up to endpos is taken as the value.
				int len=endpos-pos;
				if (len > 0)
				{
					value = BufferUtils.byteArrayToString(bytes, pos, len);
					pos += len;
					value = trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 85)+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return 1+byteStringLen(value)+(addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}

/*
 * Writes and reads a URL frame body made up only of the URL's bytes, with no encoding byte or
 * terminator. getBodySize uses byteStringLen so the caller can allocate the same number of bytes
 * that serializeBody writes. deserializeBody takes the whole body as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;
	
	public ID3V2FrameURLLink(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameURLLink(String frameId)
	{
		super(frameId, 0);
	}

	@Override
	public int serializeBody(byte[] bytes, int start)
	{
		int size = 0;
		
		try
		{
			// A null url writes nothing and returns 0.
			if (url != null)
			{
				// The charset name comes from the helper call. An unsupported name throws; the
				// error is logged and 0 is returned.
				byte[] valueBytes = url.getBytes(FileChunk.split(12,""));
				System.arraycopy(valueBytes, 0, bytes, start+size, valueBytes.length);
				size+=valueBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(495,"")+e.toString());
		}
		
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] bytes, int start, int endpos)
	{
		try
		{
			int pos = start;
			// The whole span from start to endpos is the URL. An empty span leaves url as it was,
			// which is null for a new frame.
			int len=endpos-pos;
			if (len > 0)
			{
				url = BufferUtils.byteArrayToString(bytes, pos, len);
				pos += len;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(3,"")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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

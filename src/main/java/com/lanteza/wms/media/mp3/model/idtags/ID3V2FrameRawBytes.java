/*
 * Keeps a frame body as uninterpreted bytes and writes them back unchanged. deserializeFrame falls
 * back to this class for any id that matches none of its other cases.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buff, int off)
	{
		int len = 0;
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, buff, off + len, data.length);
				len += data.length;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(1375 / 229, "") + e.toString());
		}
		return len;
	}

	@Override
	public void deserializeBody(byte[] buff, int off, int lenMax)
	{
		// An empty body leaves data null, so getBodySize reports 0 and serializeBody writes
		// nothing.
		if (off < lenMax)
		{
			int len = (lenMax - off);
			data = new byte[len];
			System.arraycopy(buff, off, data, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		return data == null ? 0 : data.length;
	}
}

/*
 * Public fields with setters for the picture data and both getters and setters for placement, so
 * setters and direct writes are interchangeable; isValid holds the only logic.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A picture exchanged with the native session: overlays going in (BGRA, placed at dstX/dstY, scaled to
 * dstWidth x dstHeight, aligned by the dstAlign bits) and grabbed frames coming out (the native side fills bytes).
 */
public class TranscoderNativeVideoFrame
{
	public long fourcc = 0;
	public byte[] bytes = null;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;

	/**
	 * Checks only that bytes exists and both sizes are positive; stride, frameStartOffset and
	 * fourcc are not examined, so a 1 by 1 frame with an empty array passes.
	 */
	public boolean isValid()
	{
		return bytes != null && width > 0 && height > 0;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}

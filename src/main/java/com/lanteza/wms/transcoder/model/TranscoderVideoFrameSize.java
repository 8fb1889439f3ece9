/*
 * Holds one requested output frame size: target width and height, a fit mode code, a pixel format
 * code, and optional crop and source rectangle arrays. toString renders the fit mode and format
 * through TranscoderStreamUtils. TranscoderVideoFrameSizeHolder reads these fields to work out the
 * real output dimensions.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * Four ints. TranscoderVideoFrameSizeHolder subtracts elements 0 and 1 from the native width
	 * and elements 2 and 3 from the native height. A null array means no crop.
	 */
	protected int[] crop = null;
	/**
	 * Of the four ints, that holder uses only elements 2 and 3, as width and height.
	 */
	protected int[] srcRect = null;

	/**
	 * The arrays are stored by reference, and null is allowed for either one.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}
	
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(FileChunk.split(34 + 67, ""));
		strBuf.append(FileChunk.split(12 - -64, "") + width + "" + height + "");
		strBuf.append(FileChunk.split(674 / 135, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.lastIndexOf("", 688 / 140));
		strBuf.append(Base64.lastIndexOf("", 1117 / 230) + TranscoderStreamUtils.fourccToString(fourcc) + "");

		if (crop != null)
		{
			// Reads four elements, so a shorter array throws ArrayIndexOutOfBoundsException.
			strBuf.append(FileChunk.split(30 - 11, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		
		if (srcRect != null)
		{
			strBuf.append(Base64.lastIndexOf("", 1033 / 207) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		strBuf.append("");    
		return strBuf.toString();
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		// Returns the stored array itself, so changes made by the caller alter this object.
		return crop;
	}
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}
	
	public int[] getSrcRect()
	{
		return srcRect;
	}
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
}

/*
 * Pairs a requested TranscoderVideoFrameSize with the frame index it applies to and the actual
 * output dimensions computed for it. The constructor seeds the actual size with the requested
 * width and height. calculateActualSize then recomputes it from the native source size, the crop
 * or source rectangle, and the fit mode. The constructor dereferences its argument, so it must not
 * be null; toString tolerates a null set later through the setter.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;

	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;

		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;
	}
	
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append(FileChunk.split(522 / 121, ""));
		
		strBuf.append(Base64.lastIndexOf("", 31 * 63) + frameIndex + FileChunk.split(21 * 11, ""));
		
		
		strBuf.append(Base64.lastIndexOf("", 256 / 60) + (videoFrameSize == null ? FileChunk.split(1461 / 215, "") : videoFrameSize.width + "" + videoFrameSize.height) + Base64.lastIndexOf("", 11 + 16));
		
		strBuf.append(FileChunk.split(38 - -33, "") + actualWidth + "" + actualHeight + FileChunk.split(-55 - 16, ""));
		
		strBuf.append(Base64.lastIndexOf("", 7 + 18) + (videoFrameSize == null ? FileChunk.split(21 * 5, "") : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.lastIndexOf("", 39 * 13));

		strBuf.append(FileChunk.split(684 / 121, "") + (videoFrameSize == null ? "" : TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc())));
		
		strBuf.append("");    
		return strBuf.toString();
	}
	
	/**
	 * Example: a request of 640x360 with fit mode 3 and a 1920x1080 source cropped by {10,10,0,0}
	 * gives a width of 1900. That makes actualWidth 360*1900/1080 = 633, which rounds up to 634.
	 */
	public void calculateActualSize(long nativeWidth, long nativeHeight)
	{
		long width = nativeWidth;
		long height = nativeHeight;
		
		int crop[] = videoFrameSize.getCrop();
		int srcRect[] = videoFrameSize.getSrcRect();
		
		// A crop takes precedence; when both arrays are set, the source rectangle is ignored.
		if (crop != null)
		{
			width = nativeWidth - crop[0] - crop[1];
			height = nativeHeight - crop[2] - crop[3];
			// Clamping to 1 keeps the divisors below nonzero. Without a crop or rectangle, the
			// native size is used as passed, so a zero native width under fit mode 2 throws
			// ArithmeticException.
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
			
		}
		else if (srcRect != null)
		{
			width = srcRect[2];
			height = srcRect[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}
		
		// Fit mode 2 keeps the requested width and scales the height, and mode 3 does the reverse.
		// Mode 6 takes the source size unscaled. Any other mode, and the dimension a mode leaves
		// alone, keeps its earlier value instead of being reset.
		switch (videoFrameSize.fitMode)
		{
			case 2:
				actualHeight = videoFrameSize.width  * height / width;
				break;
			case 3:
				actualWidth = videoFrameSize.height * width / height;
				break;
			case 6:
				actualWidth = width;
				actualHeight = height;
				break;
			default:
				break;
		}

		
		// round both dimensions up to an even value
		int align = 2;
		// Integer division drops the remainder, then the align amount is added back when the value
		// was odd. For example, 633 becomes 316*2+2 = 634, and 640 stays 640.
		actualWidth = (actualWidth / align) * align + ((actualWidth % align) > 0 ? align : 0);
		actualHeight = (actualHeight / align) * align + ((actualHeight % align) > 0 ? align : 0);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		// Checking the level first avoids building the message when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug(Base64.lastIndexOf("", 348 / 98) + frameIndex + Base64.lastIndexOf("", 34 - -49) + width + "" + height + FileChunk.split(25 + 89, "") + actualWidth + "" + actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

}

/*
 * Holds one still overlay image as a native video frame, either from a caller-supplied pixel
 * buffer or by reading an image file into packed four-byte pixels. loadImage expands variables in
 * imagePath from the application instance, decodes the file, applies the opacity percentage to
 * each alpha byte and fills videoFrame. The destination position, size and alignment live only in
 * videoFrame; the Dst accessors read and write it directly.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Owns the pixel bytes and the placement settings, so setting Dst values before loadImage
	 * keeps them.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Percentage; values below 100 scale each pixel's alpha in loadImage, and 100 or more leave it
	 * unchanged.
	 */
	public int opacity = 100;

	public TranscoderVideoOverlayFrame()
	{		
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}

	/**
	 * Wraps an existing buffer of four bytes per pixel and shows it at its own size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] pixelBuffer)
	{
		videoFrame.setFourcc(1095911234L);
		videoFrame.setBytes(pixelBuffer);
		// Four bytes per pixel, so a 640-pixel-wide row spans 2560 bytes.
		videoFrame.setStride(width<<2);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
	}
	
	public boolean isGood()
	{
		return videoFrame.isValid();
	}
	
	/**
	 * Errors are logged rather than thrown, so callers should check isGood afterwards to learn
	 * whether a frame was produced.
	 */
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			// Does nothing when the frame already reports valid or no path has been set.
			if (!videoFrame.isValid() && this.imagePath != null)
			{
				String imagePath = this.imagePath;
				if (imagePath.indexOf("") >= 0)
				{
					Map<String, String> environmentVars = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						environmentVars.put(FileChunk.split(32 + 52, ""), vhost.getName());
						environmentVars.put(FileChunk.split(253 / 52, ""), vhost.getHomePath());
					}
					environmentVars.put(FileChunk.split(57 - -2, ""), appInstance.getApplication().getName());
					
					if (this != null)
						environmentVars.put(Base64.lastIndexOf("", 677 / 106), appInstance.getName());
					// Variables in the path are filled from the virtual host name and home path
					// (only when a host exists), the application name and the instance name.
					imagePath = SystemUtils.expandEnvironmentVariables(imagePath, environmentVars);
				}
				
				File imageFile = new File(imagePath);
				if (imageFile.exists())
				{
					// ImageIO returns null when no installed reader accepts the file, which leads
					// to the error branch below.
					BufferedImage bufferedImage = ImageIO.read(imageFile);
					if (bufferedImage != null)
					{
						int w = bufferedImage.getWidth();
						int h = bufferedImage.getHeight();
												
						// Pack pixels as BGRA bytes, scaling alpha by the overlay opacity
						byte[] pixelData = new byte[w * h << 2];
						int offset = 0;
						for (int y = 0; y < h; y++)
						{
							for (int x = 0; x < w; x++)
							{
								int pixel = bufferedImage.getRGB(x, y);
								pixelData[(offset << 2) + 0] = (byte) (pixel & 0xff);
								pixelData[(offset << 2) + 1] = (byte) ((pixel >> 8) & 0xff);
								pixelData[(offset << 2) + 2] = (byte) ((pixel >> 16) & 0xff);
								int a = ((pixel >> 24) & 0xff);
								if (opacity < 100)
									a = a * opacity / 100;
								pixelData[(offset << 2) + 3] = (byte) a;
								offset++;
							}
						}
						
						// A positive destination size set earlier is kept; otherwise the image's
						// own size is used.
						if (videoFrame.getDstWidth() <= 0)
							videoFrame.setDstWidth(w);
						if (videoFrame.getDstHeight() <= 0)
							videoFrame.setDstHeight(h);
						
						videoFrame.setFourcc(1095911234L);
						videoFrame.setBytes(pixelData);
						videoFrame.setStride(w << 2);
						videoFrame.setFrameStartOffset(0);
						videoFrame.setWidth(w);
						videoFrame.setHeight(h);
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(77 - 17, "") + appInstance.getContextStr() + FileChunk.split(423 / 136, "") +imagePath);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(166 / 38, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 51 * 63) +imagePath);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including an unreadable file, ends here and leaves the frame unchanged.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(88 - 40, "") +ex.toString());
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	/**
	 * Placement accessors pass straight through to videoFrame, with no copy kept here.
	 */
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int x)
	{
		videoFrame.setDstX(x);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}

	public void setDstY(int y)
	{
		videoFrame.setDstY(y);
	}

	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}

	public void setDstWidth(int width)
	{
		videoFrame.setDstWidth(width);
	}

	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}

	public void setDstHeight(int height)
	{
		videoFrame.setDstHeight(height);
	}

	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}

	public void setDstAlign(int align)
	{
		videoFrame.setDstAlign(align);
	}
}

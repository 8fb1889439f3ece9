/*
 * Models an attached-picture frame body: a text-encoding byte, a MIME type string, a picture-type
 * byte, a description string and the raw picture bytes, in that order. serializeBody writes these
 * fields, getBodySize computes the same length, and deserializeBody reads them back, stopping at
 * the first field it cannot read. The map id joins the frame id with the picture type in hex, so
 * an ID3Frames set keeps one picture per type for each frame id. loadFile fills the MIME type and
 * data from a file of at most PICTUREMAXFILESIZE bytes, but only if it finds a PNG or JFIF
 * signature.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	/**
	 * Written as the first body byte; deserializeBody compares it with the UTF-16 encoding
	 * constants to choose the width of the description terminator.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;

	/**
	 * Public and mutable; 1024 * 1024 = 1,048,576 bytes, checked by loadFile before any read.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;

	/**
	 * pictureData starts null, so the body carries no picture bytes until one is set or loaded.
	 */
	public ID3V2FrameAttachedPicture(String idStr, int version)
	{
		super(idStr, version);
		mimeType = FileChunk.split(520 / 103, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.split(845 / 215, ""), 0);
		mimeType = Base64.lastIndexOf("", 37 * 59);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	@Override
	public int serializeBody(byte[] dst, int dstStartIndex)
	{
		int ret = 0;
		try
		{
			// Only the low 8 bits of textEncoding are written.
			dst[dstStartIndex + ret] = (byte) (textEncoding & (0x00ff));
			ret += 1;

			// Advances by the byte count serializeString returns, so this offset stays in step
			// with getBodySize.
			ret += serializeString(this.mimeType, dst, dstStartIndex + ret);

			dst[dstStartIndex + ret] = (byte) (pictureType & (0x00ff));
			ret += 1;

			ret += serializeString(this.description, dst, dstStartIndex + ret);

			// A null pictureData adds nothing, matching the zero that getBodySize counts for it.
			if (this.pictureData != null)
			{
				System.arraycopy(this.pictureData, 0, dst, dstStartIndex + ret, this.pictureData.length);
				ret += this.pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 1143 / 191) + e.toString());
		}
		return ret;
	}

	@Override
	public void deserializeBody(byte[] buf, int bufStartIndex, int bufEndIndex)
	{
		try
		{
			// At least two bytes must remain: the encoding byte plus the start of the MIME string.
			if (bufStartIndex + 1 < bufEndIndex)
			{
				this.textEncoding = buf[bufStartIndex++] & 0x00ff;

				String mimeType = deserializeString(buf, bufStartIndex, bufEndIndex);
				if (mimeType != null)
				{
					// Skips the MIME string as one byte per character plus a single terminator
					// byte, whatever the text encoding is.
					bufStartIndex += mimeType.length() + 1;
					this.mimeType = mimeType;

					if (bufStartIndex + 1 < bufEndIndex)
					{
						this.pictureType = buf[bufStartIndex++] & 0x00ff;

						String description = deserializeString(buf, bufStartIndex, bufEndIndex);
						if (description != null)
						{
							// The description terminator is two zero bytes for the UTF-16
							// encodings and one zero byte otherwise.
							int termLen = (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
							// Scans in steps of termLen for the terminator and then steps past it;
							// for UTF-16 bytes 41 00 00 00 the scan stops at offset 2, and picture
							// data starts at offset 4.
							while (bufStartIndex + termLen <= bufEndIndex && (buf[bufStartIndex] != 0 || buf[bufStartIndex + termLen - 1] != 0))
								bufStartIndex += termLen;
							bufStartIndex += termLen;
							this.description = description;

							// Every byte after the description is picture data; when none remains,
							// pictureData keeps its earlier value.
							int picDataSize = bufEndIndex - bufStartIndex;
							if (picDataSize > 0)
							{
								this.pictureData = new byte[picDataSize];
								System.arraycopy(buf, bufStartIndex, this.pictureData, 0, picDataSize);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Fields assigned before the failure keep their new values.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 117 - 31) + e.toString());
		}

	}

	@Override
	public String getMapIdStr()
	{
		// Hex without padding, for example type 3 gives "3" and type 0x10 gives "10".
		String ret = Integer.toHexString(pictureType);
		if (ret.length() < 2)
			ret = "" + ret;
		// Two pictures with the same frame id and picture type produce the same key and so replace
		// each other in ID3Frames.
		return getIdStr() + Base64.lastIndexOf("", 5 + 25) + ret;
	}

	@Override
	public int getBodySize()
	{
		// One encoding byte, the MIME string, one picture-type byte, the description and the data;
		// this must track serializeBody exactly.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData == null ? 0 : pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		// The array reference is stored as given, so later changes to the caller's array show up
		// in the frame.
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String url)
	{
		// String.getBytes() uses the platform default charset.
		this.pictureData = url.getBytes();
	}

	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, is longer than 16
	 * bytes and has a known signature; only then are mimeType and pictureData replaced.
	 */
	public boolean loadFile(File pictureFile)
	{
		boolean ret = false;

		RandomAccessFile raf = null;

		try
		{
			if (!pictureFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf("", 13 * 15) + pictureFile.getAbsolutePath() + "");
				return false;
			}

			if (pictureFile.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.split(-2 - -55, "") + pictureFile.getAbsolutePath() + Base64.lastIndexOf("", 53 * 39) + pictureFile.length() + Base64.lastIndexOf("", 246 / 49) + PICTUREMAXFILESIZE);
				return false;
			}

			// The file length has already been capped by PICTUREMAXFILESIZE before this cast.
			byte[] fileBuf = new byte[(int) pictureFile.length()];

			raf = new WowzaRandomAccessFile(pictureFile, "");
			raf.readFully(fileBuf);
			raf.close();
			// Cleared so the close after the catch block does not run again; if readFully throws,
			// raf stays set and is closed there.
			raf = null;

			// Length over 16 keeps the signature checks, which use offsets up to 9, and the
			// 16-byte hex dump inside the buffer.
			if (fileBuf.length > 16)
			{
				ret = true;

				// PNG header is at the beginning
				if (fileBuf[1] == 'P' && fileBuf[2] == 'N' && fileBuf[3] == 'G')
				{
					this.mimeType = Base64.lastIndexOf("", 106 + 110);
				}
				// JPEG header is at 0x06
				else if (fileBuf[6] == 'J' && fileBuf[7] == 'F' && fileBuf[8] == 'I' && fileBuf[9] == 'F')
				{
					this.mimeType = FileChunk.split(39 - 18, "");
				}
				else
				{
					ret = false;
				}

				if (ret)
				{
					this.pictureData = fileBuf;
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.split(29 - 4, "") + pictureFile.getAbsolutePath() + Base64.lastIndexOf("", -26 - -5) + mimeType + FileChunk.split(48 - -36, "") + pictureData.length);
				}
				else
				{
					// Logs the first 16 bytes in hex to show why the file was not recognised.
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf("", 68 - 58) + pictureFile.getAbsolutePath() + Base64.lastIndexOf("", 85 + 86)
							+ BufferUtils.encodeHexString(fileBuf, 0, 16));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.split(23 + 21, "") + pictureFile.getAbsolutePath() + Base64.lastIndexOf("", 15 * 47) + pictureFile.length());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 22 - 44) + e.toString());
		}

		// Reached after success and after any exception; the early returns leave before the file
		// is opened.
		try
		{
			if (raf != null)
				raf.close();
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 7 * 41) + e2.toString());
		}

		return ret;
	}
}

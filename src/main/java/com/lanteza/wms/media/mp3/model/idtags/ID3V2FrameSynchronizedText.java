/*
 * Builds and parses a synchronized-text frame body. The body is one encoding byte, 3 language
 * bytes, a timestamp-format byte and a content-type byte, followed by each descriptor as an
 * encoded string plus a 4-byte timecode. A single zero byte replaces the descriptors when the list
 * is empty. getBodySize adds the 6 header bytes to getDescriptorsSize, which mirrors
 * serializeBody, so callers can allocate the buffer first. deserializeBody reads the same layout
 * back and rebuilds the descriptor list.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER					 	= 0x00;
	public static final int CONTENTTYPE_LYRICS					 	= 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION			 	= 0x02;
	public static final int CONTENTTYPE_MOVEMENT				 	= 0x03;
	public static final int CONTENTTYPE_EVENTS					 	= 0x04;
	public static final int CONTENTTYPE_CHORD					 	= 0x05;
	public static final int CONTENTTYPE_TRIVIA					 	= 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES				 	= 0x07;
	public static final int CONTENTTYPE_URLIMAGES					= 0x08;

	public static final int TIMESTAMPFORMAT_MPEG 					= 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS 			= 0x02;

	
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;

	/**
	 * Written and read in list order. getContentDescriptors returns this same list, so any change
	 * made through it shows up in the next serializeBody.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	
	public ID3V2FrameSynchronizedText(String frameId, int flags)
	{
		super(frameId, flags);
		language = FileChunk.split(-30,"");
	}
	
	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.split(101,""),0);
		language = Base64.lastIndexOf("", 38);
	}

	@Override
	public int serializeBody(byte[] bytes, int start)
	{
		int size = 0;
		
		try
		{
			bytes[start+size]=(byte)(textEncoding&0xFF);
			size+=1;

			// Uses the platform default charset and copies exactly the first 3 bytes. If the
			// language encodes to fewer than 3 bytes, arraycopy throws; the error is logged and 1
			// is returned.
			byte[] languageBytes = language.getBytes();
			System.arraycopy(languageBytes, 0, bytes, start+size, 3);
			size+=3;

			bytes[start+size]=(byte)(timeStampFormat&0xFF);
			size+=1;

			bytes[start+size]=(byte)(contentType&0xFF);
			size+=1;
			
			// When the list is empty, one zero byte is written; getDescriptorsSize counts it as 1.
			if (contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
				{
					// serializeString returns how many bytes it wrote, and that moves the write
					// position on to the timecode.
					size += serializeString(descriptor.getValue(), bytes, start+size);
					
					BufferUtils.longToByteArray(descriptor.getTimecode(), bytes, start+size, 4);
					size+=4;
				}
			}
			else
			{
				bytes[start+size]=0;
				size+=1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 105)+e.toString());
		}

		return size;
	}

	/**
	 * Must match serializeBody byte for byte: serializeStringLen for each value plus 4 for its
	 * timecode, or 1 for an empty list. For example, two values of 6 and 4 bytes give 6+4+4+4 =
	 * 18.
	 */
	private final int getDescriptorsSize()
	{
		int size = 0;
		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
			{
				size += serializeStringLen(descriptor.getValue());
				size += 4;
			}
		}
		else
			size+=1;
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] bytes, int start, int endpos)
	{
		try
		{
			int pos = start;
			
			// Each header field is read only when at least one more byte follows it, because these
			// checks use a strict <.
			if ((pos+1)<endpos)
			{
				textEncoding = bytes[pos]&0xFF;
				pos+=1;
				if ((pos+3)<endpos)
				{
					language = BufferUtils.byteArrayToString(bytes, pos, 3);		
					pos+=3;
					if ((pos+1)<endpos)
					{			
						timeStampFormat = (byte)(bytes[pos]&0xFF);
						pos+=1;
						if ((pos+1)<endpos)
						{			
							contentType = (byte)(bytes[pos]&0xFF);
							pos+=1;

							// Clearing first makes the parsed descriptors replace earlier ones
							// instead of being appended to them.
							contentDescriptors.clear();
							
							while(true)
							{
								// A null or empty string ends the list.
								String value = deserializeString(bytes, pos, endpos);
								if (value != null && value.length() > 0)
								{
									// A UTF-16 string ends with two zero bytes; any other encoding
									// ends with one.
									int termLen = (textEncoding==TEXTENCODING_UTF16 || textEncoding==TEXTENCODING_UTF16BE) ? 2 : 1;
									// Moves pos past the string, since deserializeString does not
									// advance it. For example, with a one-byte encoding and bytes
									// 'a','b',0, pos steps over 'a' and 'b', stops on the zero,
									// and then skips it to reach the timecode.
									while ((pos+termLen)<=endpos && (bytes[pos]!=0 || bytes[pos+termLen-1]!=0))
										pos+=termLen;
									pos+=termLen;
									// If fewer than 4 bytes remain, the value is dropped and
									// parsing stops.
									if ((pos+4)<=endpos)
									{
										long timecode = BufferUtils.byteArrayToLong(bytes, pos, 4);
										pos+=4;
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 14)+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return 6 + getDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		contentDescriptors.add(descriptor);
	}
	
	public void addContentDescriptor(long timecode, String text)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, text));
	}
}

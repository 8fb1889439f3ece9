/*
 * Reads and writes the 7-byte ADTS header of AAC frames and the two-byte AAC codec configuration,
 * converting between raw bit fields and AACFrame properties. decodeFrame is the parser:
 * decodeFirstChunkAACP uses it to find a sync point, and frameToDTSBuffer writes the same layout
 * back, so profile, rate, channel and length round-trip. The count-to-index lookups and both
 * decoders share the two constant tables, which are the only state.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Searched by sampleRateToIndex and indexed by decodeFrame and decodeAACCodecConfig. A rate
	 * index outside its length makes decodeFrame reject the frame and leaves the config's sample
	 * rate at 0.
	 */
	public static final int[]  AAC_SAMPLERATES = {};
	/**
	 * Position is the channel configuration index, so index 7 maps to 8 channels and no index maps
	 * to 7.
	 */
	public static final int[]  AAC_CHANNELS    = {0,1,2,3,4,5,6,8};
	/**
	 * Length of an ADTS header without CRC. It also bounds the scan, so a header is never read
	 * past the data.
	 */
	public static final int    AAC_HEADER_SIZE = 7;
	
	/**
	 * Linear search that returns the first matching position, or 0 when nothing matches, so a miss
	 * cannot be told apart from a match at index 0.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int rateIndex = 0;
		
		for(int i=0;i<AAC_SAMPLERATES.length;i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				rateIndex = i;
				break;
			}
		}
		
		return rateIndex;
	}

	/**
	 * Works the same way as sampleRateToIndex. For example, 8 channels gives 7, while 7 channels
	 * is absent and falls back to 0.
	 */
	public static int channelCountToIndex(int channels)
	{
		int channelIndex = 0;
		
		for(int i=0;i<AAC_CHANNELS.length;i++)
		{
			if (channels == AAC_CHANNELS[i])
			{
				channelIndex = i;
				break;
			}
		}
		
		return channelIndex;
	}

	/**
	 * Moves forward one byte at a time until a decodable header is followed, exactly its length
	 * later, by a second decodable header. If no such pair is found, the original offset is
	 * returned unchanged.
	 */
	public static int decodeFirstChunkAACP(byte[] data, int offset, long length)
	{
		int ret = offset;
		for(int i=0;i<length-AACUtils.AAC_HEADER_SIZE;i++)
		{
			AACFrame f1 = AACUtils.decodeFrame(data, i+offset);
			if (f1 == null)
				continue;
			// Only probes for the second header when a whole header still fits. Otherwise the scan
			// carries on at the next byte.
			if ((i+offset+f1.getSize()+AACUtils.AAC_HEADER_SIZE) < length)
			{
		    	AACFrame f2 = AACUtils.decodeFrame(data, i+offset+f1.getSize());
		    	if (f2 == null)
		    		continue;
		    	
		    	ret = i+offset;
		    	break;
    		}
		}
		
		return ret;
	}

	public static boolean compareFrameParams(byte[] buffer, long fileOffset, int rateIndex, int channelIndex)
	{
		boolean isValidMatch = false;
		// The long offset is truncated to int. The caller must leave at least 4 readable bytes
		// from there.
		int offset = (int)fileOffset;
		
		// ADTS sync word: twelve 1 bits across bytes 0 and 1.
		if ((buffer[offset+0] & 0xff) == 0xff && ((buffer[offset+1] & 0xf0) == 0xf0))
		{
			int iRateIndex          = (buffer[offset+0+2] & 0x3c)>>2;
			// The 3-bit channel index spans two bytes: the low bit of byte 2 is its top bit, and
			// the top two bits of byte 3 are its low bits. With byte 2 ending in 0 and byte 3 =
			// 0x80, this gives 0 + 2 = 2.
			int iChannelIndex       = ((buffer[offset+0+2] & 0x01)<<2) + (((byte)((buffer[0+offset+3] & 0xc0)>>6))&0x03);
			if (rateIndex == iRateIndex && channelIndex == iChannelIndex)
				isValidMatch = true;
		}

		return isValidMatch;
	}
	
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		int rateIndex             = frame.getRateIndex();
		int channelIndex          = frame.getChannelIndex();
		int profileObjectType     = frame.getProfileObjectType();
		int sizeInBits            = frame.getSize();
		boolean isErrorBitsAbsent = frame.isErrorBitsAbsent();
		int size = sizeInBits;
		
		buffer[0+offset+0] = (byte)0xff;
		// The low bit is the protection-absent flag. The remaining bits of the low nibble are left
		// 0.
		buffer[0+offset+1] = (byte)(0xf0 + (isErrorBitsAbsent ? 1 : 0) );
		// Stores the type minus one, mirroring the +1 added in decodeFrame.
		buffer[0+offset+2] = (byte)(((profileObjectType-1) & 0x03) << 6);
		buffer[0+offset+2] += (byte)((rateIndex<<2)&0x3c);
		buffer[0+offset+2] += (byte)((channelIndex>>2)&0x01);
		buffer[0+offset+3] = (byte)((channelIndex & 0x03)<<6);
		// The 13-bit length is split three ways: its low 3 bits go to the top of byte 5, then bits
		// 3 to 10 to byte 4, then bits 11 and 12 to the bottom of byte 3. For 2067 this gives byte
		// 5 = 0x60, byte 4 = 0x02 and byte 3 += 1.
		buffer[0+offset+5] = (byte)((size & 0x07) << 5);
		size = size >> 3;
		buffer[0+offset+4] = (byte)((size) & 0xff);
		buffer[0+offset+3] += (byte)((size>>8) & 0x03);
		int fullness = 2047;
		// 2047 >> 6 = 31 fills the low 5 bits of byte 5 under the length bits, and byte 6 gets
		// 0x3F << 2 = 0xFC.
		buffer[0+offset+5] +=  fullness>> 6;
		buffer[0+offset+6] = (byte)((fullness & 0x3f) << 2);
		
		int rdb = frame.getRdb();
		buffer[0+offset+6] += (byte)(rdb & 0x03);
	}

	public static AACFrame decodeFrame(byte[] buffer, long fileOffset)
	{
		AACFrame frame = null;
		int offset = (int)fileOffset;
		
		// Needs 7 readable bytes at the offset. Null is returned when there is no sync word, an
		// index is out of range, or the length is 0.
		if ((buffer[offset+0] & 0xff) == 0xff && ((buffer[offset+1] & 0xf0) == 0xf0))
		{
			boolean isErrorBitsAbsent = (buffer[offset+1] & 0x01) == 0x01;
			
			// Two stored bits plus one, so the result is always 1 to 4.
			int profileObjectType   = ((buffer[offset+2] >> 6) & 0x03) + 1;
			int rateIndex           = (buffer[offset+2] & 0x3c)>>2;
		    int sampleRate          = 0;
		    boolean isValidFrame    = false;
		    
		    if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
		    {
		    	isValidFrame = true;
		    	sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
		    }
		    
			int channelIndex        = ((buffer[offset+2] & 0x01)<<2) + (((byte)((buffer[offset+3] & 0xc0)>>6))&0x03) ;
			int channels            = 0;
			
			if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
			{
				channels = AACUtils.AAC_CHANNELS[channelIndex];
			}
			else
				isValidFrame = false;
		    
		    // Reverses frameToDTSBuffer. Bytes 3 = 0x01, 4 = 0x02 and 5 = 0x60 give ((1 << 8) + 2)
		    // << 3 = 2064, plus 3, which is 2067.
		    int size                = ((buffer[offset+3] & 0x03)<<8)+(buffer[offset+4] & 0xff); //000000nn & nnnnnnnn
		    size = size << 3;
		    size = size + ((buffer[offset+5] >> 5) & 0x07);
		    
		    
		    if (isValidFrame && size > 0)
		    {
		    	frame = new AACFrame();
		    	
		    	int rdb = buffer[offset+6] & 0x03; //00000011
		    	frame.setChannelIndex(channelIndex);
		    	frame.setChannels(channels);
		    	frame.setRdb(rdb);
		    	frame.setRateIndex(rateIndex);
		    	frame.setSampleRate(sampleRate);
		    	frame.setSize(size);
		    	frame.setErrorBitsAbsent(isErrorBitsAbsent);
		    	frame.setProfileObjectType(profileObjectType);
		    }

		}

		return frame;
	}
	
	public static void encodeAACCodecConfig(AACFrame frame, byte[] codecConfig, int offset)
	{
		int profileObjectType = frame.getProfileObjectType();
		int rateIndex         = frame.getRateIndex();
		int channelIndex      = frame.getChannelIndex();
		
		// Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index. Type 2,
		// rate 4 and channel 2 give 0x12, 0x10. Because += is used, the type must stay below 32
		// and the channel below 16.
		codecConfig[0+offset+0] = (byte)(profileObjectType << 3);
		codecConfig[0+offset+0] += (byte)(rateIndex >> 1);
		
		codecConfig[0+offset+1] = (byte)(rateIndex << 7);
		codecConfig[0+offset+1] += (byte)(channelIndex<<3);
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		// Fallback for any value without a case, including negatives and values above 34: a
		// helper-built prefix followed by the number.
		String ret = FileChunk.split(3 * 25, "") + profileObjectType + "";
		switch(profileObjectType)
		{
			case 0: ret = FileChunk.split(35 * 63, ""); break;
			case 1: ret = FileChunk.split(-66 - 53, ""); break;
			case 2: ret = FileChunk.split(34 - -19, ""); break;
			case 3: ret = FileChunk.split(41 * 19, ""); break;
			case 4: ret = Base64.lastIndexOf("", 577 / 127); break;
			case 5: ret = FileChunk.split(-4 - 16, ""); break;
			case 6: ret = FileChunk.split(121 + 125, ""); break;
			case 7: ret = FileChunk.split(662 / 164, ""); break;
			case 8: ret = Base64.lastIndexOf("", 360 / 117); break;
			case 9: ret = Base64.lastIndexOf("", 639 / 174); break;
			case 10: ret = FileChunk.split(31 * 63, ""); break;
			case 11: ret = Base64.lastIndexOf("", 734 / 164); break;
			case 12: ret = Base64.lastIndexOf("", 122 + 57); break;
			case 13: ret = Base64.lastIndexOf("", -32 + 39); break;
			case 14: ret = FileChunk.split(774 / 203, ""); break;
			case 15: ret = Base64.lastIndexOf("", 72 + 114); break;
			case 16: ret = Base64.lastIndexOf("", 84 - 18); break;
			case 17: ret = Base64.lastIndexOf("", 66 + 6); break;
			case 18: ret = FileChunk.split(63 * 45, ""); break;
			case 19: ret = FileChunk.split(27 - -39, ""); break;
			case 20: ret = FileChunk.split(47 * 41, ""); break;
			case 21: ret = FileChunk.split(22 - -61, ""); break;
			case 22: ret = Base64.lastIndexOf("", 110 / 34); break;
			case 23: ret = Base64.lastIndexOf("", 39 * 39); break;
			case 24: ret = FileChunk.split(125 - 5, ""); break;
			case 25: ret = Base64.lastIndexOf("", 430 / 91); break;
			case 26: ret = Base64.lastIndexOf("", 19 * 33); break;
			case 27: ret = Base64.lastIndexOf("", 90 + 20); break;
			case 28: ret = FileChunk.split(13 - 47, ""); break;
			case 29: ret = FileChunk.split(-65 - 58, ""); break;
			case 30: ret = Base64.lastIndexOf("", 203 / 39); break;
			case 31: ret = Base64.lastIndexOf("", 7 - 33); break;
			case 32: ret = Base64.lastIndexOf("", 55 * 43); break;
			case 33: ret = Base64.lastIndexOf("", 39 * 15); break;
			case 34: ret = FileChunk.split(61 * 11, ""); break;
			default:
				break;
		}
		
		return ret;
	}

	public static AACFrame decodeAACCodecConfig(byte[] codecConfig, int offset)
	{		
		// Reverses encodeAACCodecConfig: 0x12, 0x10 gives type 2, rate (2 << 1) + 0 = 4 and
		// channel 0x10 >> 3 = 2.
		int profileObjectType = (codecConfig[offset] & 0xF8) >> 3;
		int rateIndex         = ((codecConfig[offset] & 0x07) << 1) + ((codecConfig[offset+1] & 0x80) >> 7 & 0x01);
		int channelIndex      = (codecConfig[offset+1] & 0x7f) >> 3;
		
		int channels =0;
		int sampleRate = 0;
		
		if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
		{
			sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
		}
		
		// The channel field can reach 15, so indexes 8 to 15 leave channels at 0. A frame is
		// returned even then, and its size and rdb are never set.
		if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
		{
			channels = AACUtils.AAC_CHANNELS[channelIndex];
		}
		
		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelIndex); 
		frame.setChannels(channels); 
		frame.setRateIndex(rateIndex); 
		frame.setSampleRate(sampleRate); 
		return frame;
	}
	
	public static byte[] codecConfigToWaveFormatEX(byte[] codecConfig, int offset, int size)
	{	
		@SuppressWarnings("unused")
		AACFrame frame = decodeAACCodecConfig(codecConfig,offset);
		byte [] waveHeaderBuf = new byte[size];
		// Copies exactly size bytes starting at offset. A range that exceeds the source array
		// throws.
		System.arraycopy(codecConfig, offset, waveHeaderBuf, 0, size);
		return waveHeaderBuf;
	}

	

}

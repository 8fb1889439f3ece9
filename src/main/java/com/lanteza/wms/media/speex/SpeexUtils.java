/*
 * Checks whether a byte range holds well-formed Speex frames by walking the bit stream without
 * decoding audio. validatePacket wraps the bytes in a bit reader and calls validateFrame
 * repeatedly, which reads mode fields, looks up each mode's size in the skip tables and jumps over
 * that many bits. Both work on the same reader, so each validateFrame call resumes where the
 * previous one stopped.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;
	
	public static final int NB_SUBMODES=16;
	public static final int NB_SUBMODE_BITS=4;
	public static final int SB_SUBMODES=8;
	public static final int SB_SUBMODE_BITS=3;
	
	/**
	 * Indexed by the 4-bit in-band mode code; each entry is the number of bits skipped for that
	 * block.
	 */
	public static final int[] INBAND_SKIP_TABLE = new int[] {};
	
	/**
	 * Indexed by the 3-bit wideband submode; a negative entry marks an invalid submode.
	 */
	public static final int[] WB_SKIP_TABLE = new int[] {};
	
	/**
	 * Indexed by narrowband modes 0 to 8; validateFrame subtracts 5 from each entry before
	 * skipping.
	 */
	public static final int[] NB_SKIP_TABLE = new int[] {};
	
	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
	
	/**
	 * Consumes frame data from the reader's current position until it can return a result. A
	 * narrowband frame raises subbands, and the method returns GOODFRAME once no set bit follows
	 * it or after its wideband layers are skipped. In-band and user-data blocks are skipped and
	 * the loop goes on.
	 */
	public static int validateFrame(IBitReader ibs)
	{
		int subbands = 0;
		int sp,skip;
		
		if(ibs.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
		
		while(ibs.remaining() >= 5)
		{
			int skipped = 0;
			// read subband information
			while(ibs.remaining() >= 4 && ibs.getInt(1) != 0)
			{
				// A set flag bit and 3 submode bits make up 4 bits of the layer, so only the table
				// size minus 4 is skipped; a third layer is rejected.
				sp = ibs.getInt(3);
				skip=WB_SKIP_TABLE[sp];
				if(skip < 0) return VALIDFRAMERESULT_ERROR; // invalid wb submode
				skip-=4;
				if(ibs.remaining() < skip) return VALIDFRAMERESULT_ERROR;
				ibs.skip(skip);
				skipped++;
				if(skipped > 2) return VALIDFRAMERESULT_ERROR; // max 2 wb submodes
				if(ibs.remaining() >= 1)
				{
					if(ibs.peekInt(1) == 0)
						break;  // no more submode information
				}
			}
			
			// True only on a pass after a narrowband frame, so the wideband layers just skipped
			// belong to that frame.
			if(subbands > 0) return VALIDFRAMERESULT_GOODFRAME;


			if(ibs.remaining() < 4) return VALIDFRAMERESULT_ERROR;

			// read narrowband mode
			int nb = ibs.getInt(4);
			
			if(nb == 15)
			{
				// frame is end of sequence
				return VALIDFRAMERESULT_ENDSEQUENCE;
			}
			else if(nb == 14)
			{
				// get mode value
				if(ibs.remaining() < 4) return VALIDFRAMERESULT_ERROR;
				int m = ibs.getInt(4);
				
				// skip frame size
				skip=INBAND_SKIP_TABLE[m];
				if(ibs.remaining() < skip) return VALIDFRAMERESULT_ERROR;
				ibs.skip(skip);
			}
			else if(nb == 13)
			{
				// get size of user bits
				if(ibs.remaining() < 5) return VALIDFRAMERESULT_ERROR;
				int bits = ibs.getInt(5);

				// skip user bits
				skip=bits << 3;
				// The count is in bytes, so it is shifted left by 3 to get bits: 3 user bytes mean
				// 24 bits skipped.
				if(ibs.remaining() < skip) return VALIDFRAMERESULT_ERROR;
				ibs.skip(skip);
			}
			else if(nb > 8)
			{
				// invalid narrowband mode
				return VALIDFRAMERESULT_ERROR;
			}
			else
			{
				// Modes 9 to 12 were rejected above; the table entry minus 5 is the rest of the
				// frame to skip.
				skip=NB_SKIP_TABLE[nb];
				skip-=5;
				if(ibs.remaining() < skip) return VALIDFRAMERESULT_ERROR;
				ibs.skip(skip);
				subbands++;
				
				if(ibs.remaining() < 1)
					return VALIDFRAMERESULT_GOODFRAME; 
				
				// A zero bit means no wideband layer follows, so the frame is complete; a set bit
				// loops back to skip the layers first.
				if(ibs.peekInt(1) == 0)
					return VALIDFRAMERESULT_GOODFRAME;
			}
		}

		// Reached when fewer than 5 bits remain after in-band or user-data blocks.
		return VALIDFRAMERESULT_OK;
	}
	
	/**
	 * Validates frames until fewer than 43 bits are left, then passes the packet only if at most 8
	 * bits remain, e.g. 6 leftover bits pass and 20 fail. A frame error gives false, and an
	 * end-of-sequence marker just continues the loop.
	 */
	public static boolean validatePacket(byte[] data,int offset,int size)
	{
		try
		{
			IBitReader ibs = new BitReaderFast(data,offset,size);

			boolean packetOK = true;
			int frameCount = 0;
			boolean isEndSequence = false;
			
			while (true)
			{
				if(ibs.remaining() < 43) // data remaining can't hold another frame
				{
					if(ibs.remaining() > 8) // ignore padding bits
						packetOK=false;
					return packetOK;
				}
				
				int frameResult = validateFrame(ibs);
				
				if(frameResult == VALIDFRAMERESULT_ERROR)
				{
					return false;
				}
				else if(frameResult == VALIDFRAMERESULT_ENDSEQUENCE)
				{
					isEndSequence = true;
					continue;
				}
				else if(frameResult == VALIDFRAMERESULT_GOODFRAME)
				{
					frameCount++;
				}
				// else VALIDFRAMERESULT_OK
			}
		}
		catch (Exception e)
		{
			// Exceptions from the reader are logged and printed, and the method then falls through
			// to return false.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.lastIndexOf("",1057/211) + e.toString());
			e.printStackTrace();
		}

		return false;
	}
}

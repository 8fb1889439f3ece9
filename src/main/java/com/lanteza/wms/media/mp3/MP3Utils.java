/*
 * Static helpers for MPEG audio built on the javazoom buffered decoder's header parsing.
 * decodeFirstChunkMP3 finds where frame-aligned data starts in a raw buffer. It tries a header at
 * every byte, groups valid headers by their unmasked bits, and picks the group whose frames most
 * often chain back to back. mp3FrameToWaveFormatEX turns one frame header into an 18-byte format
 * block. getLayer and layerToObjectType map a header's layer field to a layer number and then to
 * an object type.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on accepted frame sizes; a header whose computed size is larger is treated as a
	 * false sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	// object types of MPEG-1 audio layers
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;
	
    public static final String CODECSTR_MPEG1_LAYER1 = "";
    public static final String CODECSTR_MPEG1_LAYER2 = "";
    public static final String CODECSTR_MPEG1_LAYER3 = "";
    
	public static int layerToObjectType(int layer)
	{
		// Any layer other than 1 or 2, including the -1 that getLayer returns for short input,
		// maps to the layer 3 object type.
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		
		switch(layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;			
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;			
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;
	}
	
	/**
	 * Offsets are relative to mp3BufferOffset. Returns -1 when no group has a frame followed by
	 * another of the same group. Positions up to mp3BufferSize-5 are tried, so the array must hold
	 * mp3BufferOffset plus mp3BufferSize bytes.
	 */
	public static int decodeFirstChunkMP3(byte[] fullmp3Buffer, int mp3BufferOffset, long mp3BufferSize,int chunkNumber)
	{
		int startOffset = -1;
		byte[] currentBuffer = new byte[4];
		MP3HeaderData mp3hd = new MP3HeaderData();
		
		// Per-group record: offset is the first header seen, offsetGood the first one confirmed by
		// a following frame, and count the number of confirmations. offsets and framesizes are
		// parallel lists in scan order.
		class FrameInfo
		{
			public int count=0;
			public int offset=0;
			public int offsetGood=-1;
			public List offsets=new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes=new ArrayList();
			public String info;
		
			public FrameInfo(int off)
			{
				offset=off;
			}
			
			public void addFrame(int off,int len)
			{
				Integer i=new Integer(off);
				offsets.add(i);
				offsetMap.put(i,i);	
				framesizes.add(new Integer(len));
			}
		}

		Map frameInfos = new HashMap();
		FrameInfo best = null;
		// collect candidate frame headers, grouped by their fixed header bits
		for(int i=0;i<mp3BufferSize - 4;i++)
		{
			System.arraycopy(fullmp3Buffer, i + mp3BufferOffset,currentBuffer,0,4);
			int header = MP3BufferedDecoder.syncHeader((byte)0, currentBuffer, mp3hd);
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, mp3hd);
				int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3hd);
				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3hd);
				int bitRate = mp3hd.bitrate_instant();
				
				// Drops headers whose frame size, bit rate or samples per frame are out of range,
				// filtering byte patterns that only resemble a sync word.
				if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitRate > 0 && samplesPerFrame > 0)
				{
					// The bits in 0x7f3ff are cleared from the key, so headers that agree on all
					// other bits share one group.
					String key = Integer.toHexString(header & (~0x7f3ff));
					FrameInfo fi = null;
					if (frameInfos.containsKey(key))
					{
						fi = (FrameInfo)frameInfos.get(key);
					}
					else
					{
						fi = new FrameInfo(i);

						// The info text, built from the group's first header, is used only in the
						// debug log.
						fi.info=FileChunk.split(-94+105, "")+frameSize+FileChunk.split(543/113, "")+samplesPerFrame+Base64.lastIndexOf("", 27*17)+bitRate;
						
						frameInfos.put(key, fi);
					}
					
					if (fi != null)
						fi.addFrame(i, frameSize);
				}
			}
		}
		
		// count frames that are directly followed by another frame of the same group
		Iterator it = frameInfos.keySet().iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			FrameInfo fi=(FrameInfo)frameInfos.get(key);
			for(int j=0;j<fi.offsets.size() - 1;j++)
			{
				int basePos=((Integer)fi.offsets.get(j)).intValue();
				// The next expected header lies at the current offset plus frame size plus 4. A
				// frame at 100 with size 417 is confirmed when the same group also has a header at
				// 521.
				int testPos=basePos+((Integer)fi.framesizes.get(j)).intValue()+4;
				Integer offset= new Integer(testPos);
				if (fi.offsetMap.containsValue(offset))
				{
					fi.count++;
					if (fi.offsetGood == -1)
						fi.offsetGood = basePos;
				}
			}
		}
		FrameInfo selected = best;
		if (selected == null)
		{
			// Starting at 0 with a strict > means groups with no confirmed chain are never chosen.
			// On a tie, the group met first in HashMap iteration order wins, and that order is
			// unspecified.
			int bestCount = 0;
			it = frameInfos.keySet().iterator();
			while (it.hasNext())
			{
				String key=(String)it.next();
				FrameInfo fi=(FrameInfo)frameInfos.get(key);
				if (fi.count > bestCount)
				{
					selected = fi;
					bestCount = fi.count;
				}
			}
		}

		if (selected!=null)
		{
			// A group chosen by the loop above has a count above 0, so its offsetGood has been
			// set.
			startOffset=selected.offsetGood == -1 ? selected.offset : selected.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.lastIndexOf("", 126-38)+selected.info+Base64.lastIndexOf("", 41+120)+chunkNumber+Base64.lastIndexOf("", 42-44)+startOffset+Base64.lastIndexOf("", 1210/241)+selected.count+FileChunk.split(4+95, "")+best);
		}
		return startOffset;
	}

	public static byte[] mp3FrameToWaveFormatEX(byte[] frameData)
	{
		// Stays null, and null is returned, when syncHeader finds no header in frameData.
		byte[] waveFormatEX = null;
		
		MP3HeaderData mp3hd = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, frameData, mp3hd);

		if (header != 0)
		{
			waveFormatEX = new byte[18];			
			
			MP3BufferedDecoder.decodeHeader(header, 0, mp3hd);
			
			int pos = 0;
			// The first two bytes hold a format tag, with one value for layers below 3 and another
			// for layer 3.
			waveFormatEX[pos+0] = (mp3hd.h_layer < 3 ? (byte)0x50 : (byte)0x55);
			waveFormatEX[pos+1] = 0;
			pos+=2;
			
			int frequency = MP3BufferedDecoder.frequency(mp3hd);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3hd);
			int channels = 2;

			// Only mode 3 gives one channel; modes 0 to 2 and any other value keep two.
			switch(mp3hd.h_mode)
			{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
			}
			// After the tag come the channel count (2 bytes), the frequency (4), a zero 4-byte
			// field, the 2-byte value 1 and two zero 2-byte fields, 18 bytes in all.
			BufferUtils.intToByteArray(channels, waveFormatEX, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(frequency, waveFormatEX, pos, 4, true);
			pos+=4;
			BufferUtils.intToByteArray(0, waveFormatEX, pos, 4, true);
			pos+=4;
			waveFormatEX[pos+0] = (byte)0x01;
			waveFormatEX[pos+1] = (byte)0x00;
			pos+=2;
			waveFormatEX[pos+0] = (byte)0x00;
			waveFormatEX[pos+1] = (byte)0x00;
			pos+=2;
			BufferUtils.intToByteArray(0, waveFormatEX, pos, 2, true);
			pos+=2;
		}
		
		return waveFormatEX;
	}
	
	/**
	 * Reads the 2-bit field in bits 1 and 2 of the second byte and returns 4 minus it, so 0xFB
	 * gives layer 3 and 0xFD gives layer 2. The mask makes the byte's sign irrelevant. A field of
	 * 0 yields 4, and fewer than two bytes yields -1.
	 */
	public static int getLayer(byte[] buffer, int start, int len)
	{
		int layer=-1;
		if (len >= 2)
			layer=4-(buffer[start + 1] >> 1 & 0x3);
		return layer;
	}
}

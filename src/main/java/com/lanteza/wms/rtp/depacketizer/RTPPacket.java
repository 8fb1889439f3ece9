/*
 * Holds one media packet as an ordered list of byte fragments plus sequence number, timecodes,
 * composition offset and FLV-style tag type, codec and frame type, and writes it into the track's
 * media stream. For H.264 video (type 9, codec 7), write first may repair badly wrapped NAL units.
 * It then walks the length-prefixed NAL units to choose the frame type from IDR, AUD or slice
 * headers, collects SPS and PPS into codec config, can drop NAL types at or above a filter, and
 * trims a truncated tail. After that it builds a tag header and pushes header and fragment bytes
 * to the stream's video, audio or data path. The size field must equal the sum of fragment
 * lengths: addFragment and clearFragments keep it in step, and every rewriting method resets it
 * itself. Stream properties are loaded on the first write of an instance and then cached.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A packet is filled with fragments, then passed once to write; fixWrappedH264Nals,
 * h264StartCodesToLengths and the NAL filter in write may replace the fragment list with new
 * fragments over a flattened copy of the data.
 */
public class RTPPacket
{
    /**
     * Kept in payload order; toArray, the H.264 parsers and write all read the fragments front to
     * back as one contiguous byte run.
     */
    protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
    protected long seq = 0;
    protected long timecode = 0;
    protected long timecodeMillis = 0;
    protected long timeoffset = 0;

    
    /**
     * Running total of fragment lengths, used as the packet length by toArray, the NAL readers and
     * write; must be kept in step by hand when fragments are changed through getFragments.
     */
    protected int size = 0;
    /**
     * Tag type checked by write: 9 is video, 8 is audio, and 18 or 15 go to the stream's data
     * path.
     */
    protected int type = 9;
    /**
     * For video, codec 7 selects the H.264 NAL parsing path in write; for audio, codec 10 gets a
     * two-byte header.
     */
    protected int codec = 7;
    /**
     * For video, 1 marks a key frame, 2 an inter frame and 3 a disposable frame (B slices); it
     * goes into the high nibble of the first video header byte.
     */
    protected int frameType = 0;
    protected boolean debugLog = false;
    protected boolean isRTPPacketDebug = false;

    /**
     * Values of 0 or less leave NAL filtering off; when positive, write drops every NAL unit whose
     * type is at or above this value.
     */
    protected int nalUnitFilter = -1;
    
    protected boolean isISliceKey = true;
    /**
     * When true every non-IDR slice NAL marks the packet as a key frame, whatever its slice type.
     */
    protected boolean isAllISliceKey = false;
    /**
     * Stays true until loadStreamProperties has read the stream settings, so they are read only
     * once per instance.
     */
    protected boolean getProperties = true;
    /**
     * When true, write and getH264CodecConfigInfo run fixWrappedH264Nals before parsing.
     */
    protected boolean fixH264WrappingProblems = true;
    /**
     * When true, codec config is sent again each time it differs from the one stored on the track;
     * when false it is sent only the first time.
     */
    protected boolean sendCodecConfigChanges = false;

    
    public RTPPacket()
    {
    }
    
    /**
     * The copy gets a new fragment list holding the same fragment objects, so both packets share
     * the underlying byte buffers.
     */
    @Override
    public RTPPacket clone()
    {
    	RTPPacket fl = new RTPPacket();
    	fl.seq = seq;
    	fl.timecode = timecode;
    	fl.timecodeMillis = timecodeMillis;
    	fl.timeoffset = timeoffset;
    	fl.size = size;
    	fl.type = type;
    	fl.codec = codec;
    	fl.frameType = frameType;
    	fl.debugLog = debugLog;
    	fl.isRTPPacketDebug = isRTPPacketDebug;
    	fl.nalUnitFilter = nalUnitFilter;
    	fl.isISliceKey = isISliceKey;
    	fl.isAllISliceKey = isAllISliceKey;
    	fl.getProperties = getProperties;
    	fl.fixH264WrappingProblems = fixH264WrappingProblems;
    	fl.fragments.addAll(fragments);
    	return fl;
    }
    
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
    
    /**
     * Fragment list starts empty and size at zero, so fragments must be added before write has
     * anything to send.
     */
    public RTPPacket(long seq, long timecode)
    {
        this.seq = seq;
        this.timecode = timecode;
    }

    /**
     * Returns the live list; adding or removing through it does not update size.
     */
    public List<IPacketFragment> getFragments()
    {
        return fragments;
    }

    /**
     * Returns null when the packet has no fragments.
     */
    public IPacketFragment getFirstFragment()
    {
        if (fragments.size() > 0)
        {
            return fragments.get(0);
        }
        
        return null;
    }
    
    /**
     * Returns null when the packet has no fragments.
     */
    public IPacketFragment getLastFragment()
    {
        int size = fragments.size();
        if (size > 0)
        {
            return fragments.get(size-1);
        }
        
        return null;
    }
    
    public long getSeq()
    {
        return seq;
    }

    public void setSeq(long seq)
    {
        this.seq = seq;
    }

    public long getTimecode()
    {
        return timecode;
    }

    public void setTimecode(long timecode)
    {
        this.timecode = timecode;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }
    
    /**
     * For callers that change fragments through getFragments and must keep size equal to the total
     * fragment length.
     */
    public void incSize(int inc)
    {
        this.size += inc;
    }

    public int getType()
    {
        return type;
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    public int getCodec()
    {
        return codec;
    }

    public void setCodec(int codec)
    {
        this.codec = codec;
    }

    public int getFrameType()
    {
        return this.frameType;
    }

    public void setFrameType(int frameType)
    {
        this.frameType = frameType;
    }


    /**
     * Size grows by the fragment's length so it stays equal to the fragment total.
     */
    public void addFragment(PacketFragment fragment)
    {
    	fragments.add(fragment);
    	size+=fragment.getLen();
    }

    public void addFragment(int index, PacketFragment fragment)
    {
    	fragments.add(index, fragment);
    	size+=fragment.getLen();
    }

    /**
     * Resets size to zero together with the list so the two stay consistent.
     */
    public void clearFragments()
    {
    	fragments.clear();
    	size=0;
    }

    public long getTimeoffset()
    {
        return timeoffset;
    }

    public void setTimeoffset(long timeoffset)
    {
        this.timeoffset = timeoffset;
    }

    /**
     * Same as write with discardPacket false, so the packet is always processed.
     */
    public void write(RTPTrack track, long timeScale)
    {
    	write(track, timeScale, false);
    }
    
    /**
     * Returns null for an empty packet, so callers must check before use.
     */
    public byte[] toArray()
    {
		int count = fragments.size();

		if (count <= 0)
			return null;
		
		byte[] buffer = null;
		if (count == 1)
		{
			// see if we can use the fragments buffer as our packet data
			IPacketFragment frag = fragments.get(0);
			// A single fragment starting at offset 0 hands back its own array, not a copy, so
			// changes to the result change the fragment.
			if (frag.getOffset() == 0)
				buffer = frag.getBuffer();
		}

		// otherwise combine the fragments into one buffer
		if (buffer == null)
		{
			// The combined buffer is sized from size, so the copy loop relies on size equalling
			// the sum of fragment lengths.
			buffer = new byte[size];
			int offset = 0;
			for(IPacketFragment frag : fragments)
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), buffer, offset, frag.getLen());
				offset += frag.getLen();
			}
		}

		return buffer;    	
    }

    // repairs packets whose NALs were written with 4 byte start codes inside a single length-prefixed NAL
    // by rewriting each start code as a 4 byte length prefix
	private final boolean fixWrappedH264Nals(RTPTrack track, PacketFragmentListReader buffer)
	{
		// Caller passes a reader positioned at the packet start; this method consumes its first 8
		// bytes, so callers build a new reader afterwards.
		boolean bModified = false;
		byte[] nalHdrBuf = new byte[5];
		
		int packetSize = getSize();
		
		// Needs more than 8 bytes: the 4-byte outer length plus the next 4 bytes, which are
		// checked for a start code or hold the first NAL header byte.
		if (buffer.remaining() > 8)
		{
			try
			{
	    		buffer.get(nalHdrBuf, 0, 4);
				int nalUnitSize = BufferUtils.byteArrayToInt(nalHdrBuf, 0, 4);
	    		buffer.get(nalHdrBuf, 0, 4);

				// Case one: the outer length covers the whole rest of the packet and is followed
				// straight away by a 00 00 00 01 start code, meaning start-code NALs were wrapped
				// in a single length-prefixed unit.
				if (nalUnitSize == packetSize-4 && nalHdrBuf[0] == 0 && nalHdrBuf[1] == 0 && nalHdrBuf[2] == 0 && nalHdrBuf[3] == 1)
				{
					byte[] buffer2 = toArray();
					
					// a start code follows the outer length prefix
					// walk thru the NALs and convert the start codes to length prefixes
					int syncPos = -1;
					// Each start code found is overwritten with the length of the NAL before the
					// next one; for [len][00 00 00 01][a bytes][00 00 00 01][b bytes], position 4
					// becomes a and position 8+a becomes b. A start code inside the last four
					// bytes is not found.
					for(int i=4; i<buffer2.length-4; i++)
					{
						if (buffer2[i] == 0 && buffer2[i+1] == 0 && buffer2[i+2] == 0 && buffer2[i+3] == 1)
						{
							if (syncPos >= 0)
							{
								// put packet size in the past sync position
								BufferUtils.intToByteArray(i-syncPos-4, buffer2, syncPos, 4);
							}
							syncPos = i;
						}
					}
					
					if (syncPos >= 0)
					{
						// fix size at last sync position
						BufferUtils.intToByteArray(buffer2.length-syncPos-4, buffer2, syncPos, 4);
					}

					// drop the outer 4 byte length prefix
					fragments.clear();
					// The new single fragment skips the outer 4-byte prefix, so the packet becomes
					// a plain run of length-prefixed NALs.
					fragments.add(new PacketFragment(buffer2, 4, buffer2.length-4));
					this.size = buffer2.length-4;
					bModified = true;
				}
				
				// After the second read, nalHdrBuf[0] is the byte just after the outer length,
				// that is, the first NAL header byte.
				int nalHdrType = nalHdrBuf[0] & 0x1F;				
				
				// Looks up a track info entry; the second repair below runs only when that entry
				// is missing or empty.
				String trackInfo = track.getTrackInfo(Base64.lastIndexOf("", -60-(-36)));				
				if (trackInfo == null)
					trackInfo = "";
					
				// Case two: one length-prefixed unit covers the packet but is neither a slice nor
				// an IDR, so any start codes inside it are taken as separators of further NALs.
				if (!bModified && trackInfo.equals("") && nalUnitSize == packetSize-4 && nalHdrType != H264Utils.NALTYPE_SLICE && nalHdrType != H264Utils.NALTYPE_IDR)
				{
					byte[] buffer2 = toArray();
					
					// single NAL that is neither an IDR nor a non-IDR slice, unless the track info value is set
					// walk thru the NALs and convert the start codes to length prefixes
					int syncPos = 0;
					// syncPos starts at 0, so the outer prefix is rewritten too; for [len][x
					// bytes][00 00 00 01][y bytes], position 0 becomes x and position 4+x becomes
					// y, and the whole buffer is kept.
					for(int i=4; i<buffer2.length-4; i++)
					{
						if (buffer2[i] == 0 && buffer2[i+1] == 0 && buffer2[i+2] == 0 && buffer2[i+3] == 1)
						{
							if (syncPos >= 0)
							{
								// put packet size in the past sync position
								BufferUtils.intToByteArray(i-syncPos-4, buffer2, syncPos, 4);
							}
							syncPos = i;
						}
					}
					
					if (syncPos >= 0)
					{
						// fix size at last sync position
						BufferUtils.intToByteArray(buffer2.length-syncPos-4, buffer2, syncPos, 4);
					}

					fragments.clear();
					fragments.add(new PacketFragment(buffer2, 0, buffer2.length));
					this.size = buffer2.length;
					bModified = true;
				}
			}
			catch(Exception e) 
			{
			}
		}
		return bModified;
	}
    

	/**
	 * Scans the length-prefixed NAL units for SPS and PPS, or for ones held inside an AUD unit,
	 * and returns them as codec config. Missing parts are filled from the track. Returns null
	 * unless both an SPS and at least one PPS are found. As a side effect it may set frameType to
	 * 1 when an AUD holds key-frame data.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo psd = null;
		byte[] header = new byte[5];

		int packetSize = getSize();

		PacketFragmentListReader buffer = new PacketFragmentListReader(fragments, packetSize);

		if (fixH264WrappingProblems)
		{
			// The repair may replace fragments and has consumed reader bytes, so size and the
			// reader are rebuilt before the scan.
			fixWrappedH264Nals(track, buffer);
			packetSize = getSize();
			buffer = new PacketFragmentListReader(fragments, packetSize);
		}
		
		// Each step reads 5 bytes: a 4-byte big-endian NAL length and the NAL header byte, whose
		// low 5 bits give the NAL type.
		while (buffer.remaining() >= 5)
		{
			int readOffset = 0;
			
			buffer.get(header);

			int nalUnitSize = BufferUtils.byteArrayToInt(header, 0, 4);
			int nalUnitType = header[4] & 0X1F;

			// SPS and PPS units are copied whole, header byte included, by placing the header byte
			// first and reading the remaining nalUnitSize-1 bytes.
			if (nalUnitSize > 1 && (nalUnitType == H264Utils.NALTYPE_SPS || nalUnitType == H264Utils.NALTYPE_PPS))
			{
				if (buffer.remaining() >= nalUnitSize-1)
				{
					byte[] nalUnitBuf = new byte[nalUnitSize];
					nalUnitBuf[0] = header[4];
					readOffset = nalUnitSize-1;
	    			buffer.get(nalUnitBuf, 1, readOffset);

	    			if (psd == null)
						psd = new RTPPacketCodecConfigInfo();

					if (nalUnitType == H264Utils.NALTYPE_SPS)
					{
						psd.sps = nalUnitBuf;
					}
					else if (nalUnitType == H264Utils.NALTYPE_PPS)
					{
						// Several PPS units may appear, so they are collected in order; a later
						// SPS replaces an earlier one.
						if (psd.ppss == null)
							psd.ppss = new ArrayList<byte[]>();
						psd.ppss.add(nalUnitBuf);
					}
				}
			}
			else if (nalUnitSize > 1 && nalUnitType == H264Utils.NALTYPE_AUD)
			{
				if (buffer.remaining() >= nalUnitSize-1)
				{
					byte[] nalUnitBuf = new byte[nalUnitSize];
					nalUnitBuf[0] = header[4];
					readOffset += nalUnitSize-1;
	    			buffer.get(nalUnitBuf, 1, readOffset);
					// The AUD unit's bytes from offset 3 onward are scanned as 00 00 01 start-code
					// data; config found there replaces anything collected so far.
					AudDecode desc = decodeAud(nalUnitBuf, 3, nalUnitBuf.length-3);

					if (desc.isKeyFrame)
						frameType = 1;
					
					if (desc.codecConfigInfo != null)
					{
						psd = desc.codecConfigInfo;
					}
				}
			}
    		
    		// readOffset counts bytes already copied past the header byte, so the skip lands on
    		// the next length prefix; for a 10-byte slice NAL, 5 bytes are read and 9 skipped.
    		if (buffer.remaining() < nalUnitSize-1-readOffset)
    			break;
    		buffer.skip(nalUnitSize-1-readOffset);
    		
			if (buffer.remaining() == 0)
				break;
		}

		if (psd != null)
		{
			// Any part missing from the packet is taken from the track, which lets a packet
			// carrying only a PPS still yield full config.
			if (psd.sps == null && track != null)
				psd.sps = track.getSPS();
			if (psd.ppss == null && track != null)
				psd.ppss = track.getPPS();
			if (psd.sps == null || psd.ppss == null)
				psd = null;
		}
		
		return psd;
	}    
	
	
	/**
	 * Collects what decodeAud finds in start-code NALs: whether any marks a key frame, and any SPS
	 * or PPS copies.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Classifies one start-code NAL: IDR sets key frame, SPS and PPS are copied into
	 * codecConfigInfo, and a non-IDR slice is key only for slice_type 2 or 7. A length under 1 is
	 * ignored.
	 */
	public void decodeAudNALUnit(AudDecode desc, byte[] nalUnitBuf, int nalUnitOffset, int nalUnitLen)
	{
		if (nalUnitLen < 1)
			return;

		int idrType = nalUnitBuf[nalUnitOffset] & 0X1F;
		if (idrType == H264Utils.NALTYPE_IDR)
			desc.isKeyFrame = true;
		else if (idrType == H264Utils.NALTYPE_SPS || idrType == H264Utils.NALTYPE_PPS)
		{
			if (desc.codecConfigInfo == null)
				desc.codecConfigInfo = new RTPPacketCodecConfigInfo();
			
			byte[] nalUnitCopy = new byte[nalUnitLen];
			System.arraycopy(nalUnitBuf, nalUnitOffset, nalUnitCopy, 0, nalUnitLen);
			
			if (idrType == H264Utils.NALTYPE_SPS)
			{
				desc.codecConfigInfo.sps = nalUnitCopy;
			}
			else if (idrType == H264Utils.NALTYPE_PPS)
			{
				if (desc.codecConfigInfo.ppss == null)
					desc.codecConfigInfo.ppss = new ArrayList<byte[]>();
				desc.codecConfigInfo.ppss.add(nalUnitCopy);
			}
		}
		else if (idrType == H264Utils.NALTYPE_SLICE)
		{
			byte[] rbsp = new byte[20];
			int l=0;
			// Up to 20 bytes after the NAL header are unescaped by dropping each 03 that follows
			// 00 00, which is enough to read the first two slice header fields.
			for(int i=1;i<rbsp.length+1 && i<nalUnitLen;i++)
			{
				if (i >= 2 && nalUnitBuf[nalUnitOffset+i] == 3 && nalUnitBuf[nalUnitOffset+i-1] == 0 && nalUnitBuf[nalUnitOffset+i-2] == 0)
					continue;
				rbsp[l++] = nalUnitBuf[nalUnitOffset+i];					
			}
			
    		// The first Exp-Golomb value is skipped and the second is taken as slice_type.
    		BitReader reader = new BitReader(rbsp, l);
    		reader.readExpGolomb();
    		int sliceType = reader.readExpGolomb();
    		if (sliceType == 2 || sliceType == 7)
    			desc.isKeyFrame = true;
		}
	}
	
	/**
	 * Splits the given range at 00 00 01 start codes and decodes each NAL between them; the last
	 * NAL runs to the end of the range. A start code within the final three bytes is not detected.
	 */
	public AudDecode decodeAud(byte[] nalUnitBuf, int nalUnitOffset, int nalUnitLen)
	{
		AudDecode desc = new AudDecode();
		int nalUnitCount = 0;
		int syncPos = -1;
		for(int i=0; i<nalUnitLen-3; i++)
		{
			if (nalUnitBuf[nalUnitOffset+i] == 0 && nalUnitBuf[nalUnitOffset+i+1] == 0 && nalUnitBuf[nalUnitOffset+i+2] == 1)
			{
				if (syncPos >= 0)
				{
					nalUnitCount++;
					decodeAudNALUnit(desc, nalUnitBuf, nalUnitOffset+syncPos, i-syncPos);
				}
				// syncPos points just past the start code, at the NAL header byte.
				syncPos = i+3;
			}
		}
		// Only a range that contained at least one start code produces a final NAL.
		if (syncPos > 0)
		{
			nalUnitCount++;
			decodeAudNALUnit(desc, nalUnitBuf, nalUnitOffset+syncPos, nalUnitLen-syncPos);
		}
		return desc;
	}
	
	/**
	 * Reads the NAL filter, slice key rules, codec-config resend flag and debug flag from stream
	 * properties, using the current field values as defaults (the filter defaults to 0). It does
	 * nothing without a stream, and clearing getProperties stops later calls from reading again.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (!getProperties || stream == null)
			return;

		nalUnitFilter = stream.getProperties().getPropertyInt(Base64.lastIndexOf("", 94+(122)), 0);
		isISliceKey = stream.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 98+(84)), isISliceKey);							
		isAllISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.split(25*(57), ""), isAllISliceKey);
		sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 41*(47)), sendCodecConfigChanges);
		
		// The packet debug property also turns on debugLog, and it switches debug output from
		// debug to info level.
		isRTPPacketDebug = stream.getProperties().getPropertyBoolean(FileChunk.split(87-(77), ""), isRTPPacketDebug);
		if (isRTPPacketDebug)
			debugLog = true;
		
		getProperties = false;		
	}
	
	/**
	 * Converts start-code framed H.264 data into 4-byte length-prefixed NALs. Data that starts
	 * with neither 00 00 00 01 nor 00 00 01, or packets under 4 bytes, are left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int packetSize=getSize();
		// The data is flattened before the size check, so a short packet costs a copy but its
		// fragments are kept.
		byte[] pktData = new byte[packetSize];
		int offset = 0;
		for(IPacketFragment frag : fragments)
		{
			System.arraycopy(frag.getBuffer(), frag.getOffset(), pktData, offset, frag.getLen());
			offset += frag.getLen();
		}
		
		if (packetSize < 4)
			return;
		
		if (pktData[0] == 0 && pktData[1] == 0 && pktData[2] == 0 && pktData[3] == 1)
		{
	        int syncPos = 0;
	        // Four-byte start codes are the same size as the length prefix, so they are
	        // overwritten in place; for [00 00 00 01][a bytes][00 00 00 01][b bytes], position 0
	        // becomes a and position 4+a becomes b.
	        for (int i=4; i<pktData.length-4; i++)  
	        {
	        	if (pktData[i] == 0 && pktData[i+1] == 0 && pktData[i+2] == 0 && pktData[i+3] == 1)
        		{
		            if (syncPos >= 0)  
		            {
		            	BufferUtils.intToByteArray(i-syncPos-4, pktData, syncPos, 4);
		            }
		            syncPos = i;
        		}
	        }
	        if (syncPos >= 0)
	        {
            	BufferUtils.intToByteArray(pktData.length-syncPos-4, pktData, syncPos, 4);
	        }
	        
	        fragments.clear();
	        fragments.add(new PacketFragment(pktData, 0, pktData.length));
	        size = pktData.length;	        
		}
		else if (pktData[0] == 0 && pktData[1] == 0 && pktData[2] == 1)
		{
	        // Three-byte start codes are one byte too short to hold a length, so the list is
	        // rebuilt as pairs of a new 4-byte length fragment and a slice of pktData.
	        fragments.clear();
	        size = 0;
	        
	        int syncPos = 0;
	        for (int i=3; i<pktData.length-3; i++)  
	        {
	        	if (pktData[i] == 0 && pktData[i+1] == 0 && pktData[i+2] == 1)
        		{
		            if (syncPos >= 0)  
		            {
		            	// For [00 00 01][a bytes][00 00 01][b bytes], the first NAL has size
		            	// (3+a)-0-3 = a and starts at offset 3, and the new size ends up as
		            	// 4+a+4+b.
		            	int nalSize = (int)(i-syncPos-3);
		            	byte[] sizeBuf = BufferUtils.intToByteArray(nalSize, 4);
		            	fragments.add(new PacketFragment(sizeBuf, 0 , sizeBuf.length));
		            	fragments.add(new PacketFragment(pktData, syncPos+3, nalSize));
	        	        size += sizeBuf.length+nalSize;	
		            }
		            syncPos = i;
        		}
	        }
	        if (syncPos >= 0)
	        {
            	int nalSize = (int)(pktData.length-syncPos-3);
            	byte[] sizeBuf = BufferUtils.intToByteArray(nalSize, 4);
            	fragments.add(new PacketFragment(sizeBuf, 0 , sizeBuf.length));
            	fragments.add(new PacketFragment(pktData, syncPos+3, nalSize));
    	        size += sizeBuf.length+nalSize;	
	        }
		}
	}

    /**
     * Parses and, unless told to discard, writes this packet to the track's stream. For H.264
     * video this can also change frameType, the fragments, size and the track's codec config.
     * Exceptions are logged and end processing.
     */
    public void write(RTPTrack track, long timeScale, boolean discardPacket)
    {
    	if (discardPacket)
    		return;
    	
        try
        {
        	byte[] header = null;

        	// The stream may be null; properties are then left unread and nothing is written,
        	// though H.264 parsing still runs.
        	IMediaStream stream = track.getRTPStream().getStream();
        	
        	boolean writePacket = true;
        	
			loadStreamProperties(stream);

            if (type == 9)
            {
              if (codec == 7) 
              {
                // Inter frame by default; IDR, AUD contents or slice headers below may raise it to
                // key or mark it disposable.
                frameType = 2;
                byte[] nalHdrBuf = new byte[5];
        		byte[] nalUnitBuf = new byte[20];
        		byte[] rbsp = new byte[20];

        		RTPPacketCodecConfigInfo psd = null;

				int packetSize = getSize();

				PacketFragmentListReader buffer = new PacketFragmentListReader(fragments, packetSize);

				// The repair may replace fragments and consumes reader bytes, so size and the
				// reader are rebuilt before the NAL walk.
				if (fixH264WrappingProblems)
				{
					fixWrappedH264Nals(track, buffer);
					packetSize = getSize();
					buffer = new PacketFragmentListReader(fragments, packetSize);
				}
        		
        		List<IPacketFragment> storeFragments = null;
        		boolean filteredNALs = false;
        		// A list is built only when filtering is on; it collects the NAL units that pass
        		// the filter.
        		if (nalUnitFilter > 0)
        			storeFragments = new ArrayList<IPacketFragment>();	
        		
        		// Only IDR, AUD, slice and NAL types up to 6 set this, so a packet of only SPS and
        		// PPS is not written as video, though its codec config may still be sent.
        		writePacket = false;
        		while (true)
        		{
        			// Fewer than 5 bytes left cannot hold another length and header; the packet is
        			// cut to the bytes consumed so far, size is set to that count, and a warning
        			// is logged. A clean end is caught earlier by the remaining()==0 check at the
        			// loop's bottom.
        			if (buffer.remaining() < 5)
        			{
        				int trimSize = buffer.count();
        				
        				if (trimSize < 0)
        					trimSize = 0;
        				
        				if (trimSize > 0)
        					PacketFragmentListReader.trim(fragments, trimSize);
        				
        				size = trimSize;
        				if (!discardPacket)
        					WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.lastIndexOf("", 59*(27)));
        				break;						
        			}

	        		// Position of this NAL's length prefix in the flattened packet, used as the
	        		// offset of its filter fragment.
	        		int beginOffset = buffer.count();
	        		
	        		buffer.get(nalHdrBuf);
	        		
	        		int nalUnitSize = (int)BufferUtils.byteArrayToInt(nalHdrBuf, 0, 4);
	        		int nalUnitType = nalHdrBuf[4] & 0x1F;
	        		
	        		// A declared size bigger than the data left, or negative, stops parsing and
	        		// leaves the packet as it stands.
	        		if (nalUnitSize-1 > buffer.remaining() || nalUnitSize < 0)
	        			break;

	        		// length of the NAL unit including its 4 byte size prefix
	        		int indexOffset = nalUnitSize+4;
	        		
	        		// Signed header byte, masked to 0xFF only for the hex debug output.
	        		int nalHdrVal = (int)nalHdrBuf[4];
	        		
	        		if (debugLog)
	        		{
	        			String debugStr = FileChunk.split(28-(25), "")+Integer.toHexString(nalHdrVal & 0xFF)+
	                              FileChunk.split(27*(61), "")+nalUnitSize+
	                              ""+size+
	                              FileChunk.split(-30-(-26), "")+H264Utils.nalUnitTypeToStr(nalUnitType);	        		
	        			if (isRTPPacketDebug)
	        				WMSLoggerFactory.getLogger(RTPPacket.class).info(debugStr);
	        			else
	        				WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugStr);
	        		}
	
	        		int readOffset = 0;
	        		
	        		boolean modifyNALSize = (nalUnitType == 12);
	        		
	        		if (nalUnitType == H264Utils.NALTYPE_IDR)
        			{
        				frameType = 1;
        				writePacket = true;
        			}
        			else if (nalUnitType == H264Utils.NALTYPE_AUD)
        			{
        				// An AUD unit makes the packet writable, and its contents are scanned in
        				// the same way as in getH264CodecConfigInfo.
        				writePacket = true;
        				if (buffer.remaining() >= nalUnitSize-1-readOffset)
        				{
        					byte[] nalUnitBuf2 = new byte[nalUnitSize];
        					nalUnitBuf2[0] = nalHdrBuf[4];
        					readOffset += nalUnitSize-1;
        					buffer.get(nalUnitBuf2, 1, readOffset);
        					AudDecode desc = decodeAud(nalUnitBuf2, 3, nalUnitBuf2.length-3);
        					if (desc.isKeyFrame)
        						frameType = 1;
        					
        					if (desc.codecConfigInfo != null)
        					{
        						psd = desc.codecConfigInfo;
        					}
        				}
        			}
	        		else if (nalUnitType == H264Utils.NALTYPE_SPS || nalUnitType == H264Utils.NALTYPE_PPS)
	        		{
	        			// SPS and PPS are copied whole so they can be formatted into codec config
	        			// after the walk.
	        			if (buffer.remaining() >= nalUnitSize-1-readOffset)
	        			{
		        			byte[] nalUnitBuf2 = new byte[nalUnitSize];
		        			nalUnitBuf2[0] = nalHdrBuf[4];
		        			readOffset += nalUnitSize-1;
		        			buffer.get(nalUnitBuf2, 1, readOffset);
		        			
	        				if (psd == null)
	        					psd = new RTPPacketCodecConfigInfo();
	
	        				if (nalUnitType == H264Utils.NALTYPE_SPS)
	        				{
	        					psd.sps = nalUnitBuf2;
	        					modifyNALSize = true;
	        				}
	        				else if (nalUnitType == H264Utils.NALTYPE_PPS)
	        				{
	        					if (psd.ppss == null)
	        						psd.ppss = new ArrayList<byte[]>();
	
	        					psd.ppss.add(nalUnitBuf2);        					
	        					modifyNALSize = true;
	        				}					
	        			}						        			
	        		}
	            	else if (nalUnitType == H264Utils.NALTYPE_SLICE)
	            	{
	            		writePacket = true;
	            		
	            		// Reads at most the 20-byte scratch buffer, capped by the bytes left and
	            		// by the NAL length minus its header byte.
	            		readOffset = nalUnitBuf.length;
	            		if (readOffset > buffer.remaining())
	            			readOffset = buffer.remaining();
	            		if (readOffset > nalUnitSize-1)
	            			readOffset = nalUnitSize-1-0;
	            		
	            		buffer.get(nalUnitBuf, 0, readOffset);
	
	            		int l=0;
	            		// Emulation-prevention bytes (03 after 00 00) are dropped so the bit
	            		// reader sees raw slice header bits.
	            		for(int i=0;i<readOffset;i++)
	            		{
	            			if (i >= 2 && nalUnitBuf[i] == 3 && nalUnitBuf[i-1] == 0 && nalUnitBuf[i-2] == 0)
	            				continue;
	            			rbsp[l++] = nalUnitBuf[i];					
	            		}
	            		
	            		BitReader reader = new BitReader(rbsp, l);
	            		reader.readExpGolomb();
	            		int sliceType = reader.readExpGolomb();

	            		if (sliceType == 2 || sliceType == 7)
	            			frameType = isISliceKey ? 1 : 2;
	            		else if (sliceType == 1 || sliceType == 6)
	            			frameType = 3;

	            		// Applied after the slice type check, so it overrides whatever the slice
	            		// type chose.
	            		if (isAllISliceKey)
	            			frameType = 1;
	            		
	            		if (debugLog)
	            		{
	            			String debugStr = Base64.lastIndexOf("", (1123/(225)))+sliceType+FileChunk.split(63*(27), "")+frameType+""+FLVUtils.frameTypeToString(frameType)+FileChunk.split(98-(42), "")+isISliceKey+Base64.lastIndexOf("", (21*(25)))+isAllISliceKey;
	            			if (isRTPPacketDebug)
	            				WMSLoggerFactory.getLogger(RTPPacket.class).info(debugStr);
	            			else
	            				WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugStr);
	            		}
	            	}
	            	else if (nalUnitType <= 6) // 2:DPA 3:DPB 4:DPC 5:IDR 6:SEI
	            	{
	            		writePacket = true;
	            	}
	        		
	            	// With filter 6, for example, SEI (6), SPS (7), PPS (8) and AUD (9) are
	            	// dropped while slices and IDRs are kept; each kept unit covers its 4-byte
	            	// prefix plus nalUnitSize bytes.
	            	if (storeFragments != null)
	            	{
	            		if (nalUnitType >= nalUnitFilter)
	            			filteredNALs = true;
	            		else
	            			storeFragments.add(new PacketFragment(null, beginOffset, indexOffset));
	            	}
    						
        			// The NAL's body runs past the data; the packet is cut back to this NAL's
        			// start, since count minus the 5 header bytes and readOffset equals
        			// beginOffset, so only whole earlier NALs remain.
        			if (buffer.remaining() < nalUnitSize-1-readOffset)
        			{
        				int trimSize = buffer.count()-5-readOffset;
        				
        				if (trimSize < 0)
        					trimSize = 0;
        				
        				if (trimSize > 0)
        					PacketFragmentListReader.trim(fragments, trimSize);
        				
        				size = trimSize;
        				if (!discardPacket)
        					WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.split(-19-(31), ""));
        				break;						
        			}
        			else
        			{
	        			// Skips the part of the NAL not yet read, landing on the next length
	        			// prefix.
	        			buffer.skip(nalUnitSize-1-readOffset);
        			}
        			
        			if (buffer.remaining() == 0)
        				break;
        		}

        		// Filtering rebuilds the packet only when at least one NAL was dropped; otherwise
        		// the original fragments are kept.
        		if (storeFragments != null && filteredNALs)
        		{
        			if (getSize() >= 0)
        			{
        				// The stored fragments hold offsets into the flattened packet, so the data
        				// is flattened once and each fragment is pointed at that copy.
        				byte[] srcData = new byte[getSize()];
        				int storeOffset=0;
        				for(IPacketFragment frag : fragments)
        				{
        					int len = frag.getLen();
        					System.arraycopy(frag.getBuffer(), frag.getOffset(), srcData, storeOffset, len);
        					storeOffset+=len;
        				}
        				
        				size = 0;
        				for(IPacketFragment frag : storeFragments)
        				{
        					frag.setBuffer(srcData);
        					size += frag.getLen();
        				}
        				
        				// size was summed from the kept fragments above, so it stays equal to the
        				// new list's total.
        				fragments = storeFragments;
        			}
        		}
        		
        		// Codec config is built from the packet's SPS and PPS list plus the track's
        		// profile-level-id bytes. Config seen for the first time is always stored on the
        		// track and sent. Later config is stored whenever it differs, but sent again only
        		// when sendCodecConfigChanges is set.
        		if (psd != null)
    			{
    				boolean sendCodecConfig = false;
    				boolean codecConfigChanged = false;
    				
    				byte[] codecConfig = null;
    				if (psd.sps != null && psd.ppss != null)
    				{
    					byte[] profileLevelId = track.getProfileLevelIdBytes();
    							
    					codecConfig = RTPUtils.formatH264CodecConfig(psd.sps, psd.ppss, profileLevelId);
    					
    		            if (codecConfig != null)
    		            {
    		            	byte[] existingCodecConfig = track.getCodecConfig();
    		            	if (existingCodecConfig == null)
    		            	{
    		            		sendCodecConfig = true;
    		            		codecConfigChanged = true;
    		            	}
    		            	else
    		            	{            			
    		            		if (isRTPPacketDebug)
    		            		{
    		            			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(psd));
    		            			
    		            			H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
    		            			String str = "";
    		            			if (parts != null)
    		            			{
    									String paramEntry = parts.getProfileLevelIdStr();
    									if (paramEntry.length() > 0)
    										str += FileChunk.split(1198/(221), "")+paramEntry.toUpperCase();
    									paramEntry = parts.getSpropParameterSetsStr();
    									if (paramEntry.length() > 0)
    										str += Base64.lastIndexOf("", (17+25))+paramEntry;	
    		            			}
    		            			
    		            			WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.lastIndexOf("", -51-(-14))+str);
    		            			WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.split(53*23, "")+BufferUtils.encodeHexString(psd.sps));
    		            			WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.split(-37-(38), "")+BufferUtils.encodeHexString(psd.ppss.get(0)));
    		            			WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.split(105+(87), "")+configInfo.toString());
    		            		}
    		            		
            					// Byte comparison of the whole formatted config; an identical
            					// repeat neither updates the track nor triggers a send.
            					codecConfigChanged = !Arrays.equals(existingCodecConfig, codecConfig);
    		            		if (sendCodecConfigChanges)
    		            		{
        	            			// send configuration packet only if it's changed
    		            			sendCodecConfig = !Arrays.equals(existingCodecConfig, codecConfig);
    		            		}
    		            	}        			
    		            }    					
    				}
    				
    				if (codecConfigChanged)
    				{
    					track.setCodecConfig(codecConfig);
    				}
    				
    				// The config is written through RTPUtils before this packet's own data, so it
    				// comes first in the stream.
    				if (sendCodecConfig)
					{
	        			RTPUtils.writeCodecConfig(track, timeScale, codecConfig);
					}
    			}
              }
              // Codecs 7, 8, 10 and 11 get a 5-byte header: byte 0 holds frameType in the high
              // nibble and codec in the low one, byte 1 is 1, and bytes 2 to 4 hold timeoffset as
              // 24-bit big-endian. Codec 7 key frame gives 0x17; offset 0x010203 gives 01 02 03.
              switch (codec) 
              {
                case 7:
                case 8:
                case 10:
                case 11:
                    header = new byte[5];
                    header[0] = (byte)(codec + (frameType << 4));
                    header[1] = (byte)1;
                    header[2] = (byte)((timeoffset >> 16) & 0xFF);
                    header[3] = (byte)((timeoffset >> 8) & 0xFF);
                    header[4] = (byte)((timeoffset)&0xFF);
                    break;
                default:
                    header = new byte[1];
                    header[0] = (byte)(codec + (frameType << 4));
                    break;
              }
            } 
            else if (type == 8)
            {
              // Audio puts the codec in the high nibble and frameType in the low one; codec 10
              // with frameType 15 gives 0xAF, followed by a second byte of 1.
              switch (codec) 
              {
                case 10:
                    header = new byte[2];
                    header[0] = (byte)((codec << 4) + frameType);
                    header[1] = (byte)1;
                    break;
                default:
                    header = new byte[1];
                    header[0] = (byte)((codec << 4) + frameType);
                    break;                  
              }
            }
              
            // An empty packet, including one trimmed to nothing, is not written. Types other than
            // 9 keep writePacket true.
            if (writePacket && getSize() > 0)
            {
            	// Tag size counts the header bytes plus the payload; data types 18 and 15 have no
            	// header here, so only the payload counts.
            	int totalDataSize = getSize()+(header != null ? header.length : 0);
            	if (stream != null)
            	{
    	            // Lets the track send pending metadata before this packet reaches the stream.
    	            track.checkSendMetadata(timeScale);
            		if (debugLog)
            		{
            			String debugStr = FileChunk.split(335/(76), "")+(type == 9 ? Base64.lastIndexOf("", 338/(100)) : FileChunk.split(42-(-61), ""))+Base64.lastIndexOf("", 925/(164))+totalDataSize+Base64.lastIndexOf("", 746/(110))+timeScale+""+timecode+""+System.currentTimeMillis()+""+timeoffset+(type == 9 ? FileChunk.split(25*(21), "")+(frameType == 1) : "");
            			if (isRTPPacketDebug)
            				WMSLoggerFactory.getLogger(RTPPacket.class).info(debugStr);
            			else
            				WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugStr);
            		}

            		byte[] debugData = null;
            		int debugDataOffset = 0;
            		
        			// The stream calls run in a fixed order: set timecode, set total size, start
        			// the packet, then add the header, then the payload below.
        			if (type == 9)
        			{
        				int videoDataLength = header.length;
        				for(IPacketFragment frag : fragments)
        				{
        					videoDataLength += frag.getLen();
        				}
        				
        				stream.setVideoTC(timeScale, true);
        				stream.setVideoSize(totalDataSize);
        				stream.startVideoPacket();
        				stream.addVideoData(header, 0, header.length);
        			}
        			else if (type == 8)
        			{
        				stream.setAudioTC(timeScale, true);
        				stream.setAudioSize(totalDataSize);
        				stream.startAudioPacket();
        				stream.addAudioData(header, 0, header.length);
        			}
        			else if (type == 18 || type == 15)
        			{
        				stream.setDataType(type);
        				stream.setDataTC(timeScale, true);
        				stream.setDataSize(totalDataSize);
        				stream.startDataPacket();
        				if (header != null)
        					stream.addDataData(header, 0, header.length);
        			}

        			// Zero-length fragments are skipped; video and audio bytes are added in
        			// fragment order after the header.
        			for(IPacketFragment frag : fragments)
        			{
        				if (frag.getLen() > 0)
        				{
        					if (type == 9)
        					{
        						if (debugData != null)
        						{
        							System.arraycopy(frag.getBuffer(), frag.getOffset(), debugData, debugDataOffset, frag.getLen());
        							debugDataOffset += frag.getLen();
        						}
        						
        						stream.addVideoData(frag.getBuffer(), frag.getOffset(), frag.getLen());
        					}
        					else if (type == 8)
        						stream.addAudioData(frag.getBuffer(), frag.getOffset(), frag.getLen());
        				}
        			}
        			if (debugData != null)
        			{
						int maxPriority = 0;
						int pos = 0;
						int nalCount = 0;
						while (true)
						{
							if (debugData.length - pos < 5)
								break;
							
							int nalSize = (int)BufferUtils.byteArrayToInt(debugData, pos, 4);
							int nalType = debugData[pos+4] & 0x1F;
							int priority = (debugData[pos+4] >> 5) & 0x07;

							if (priority > maxPriority)
								maxPriority = priority;
							
							pos += nalSize+4;
							nalCount++;
							
							if (pos >= debugData.length)
								break;
						}
						if (pos != debugData.length)
						{
							return;
						}
						return;
        			}
            	}
            }
        }
        catch(Exception e) 
        {
    		// Any failure while parsing or writing is logged with the exception text and stack
    		// trace; the packet is not retried.
    		WMSLoggerFactory.getLogger(RTPPacket.class).error(FileChunk.split(-28+(82), "")+e.toString());
            e.printStackTrace();
        }   
    }

	/**
	 * Read by write and getH264CodecConfigInfo to decide whether fixWrappedH264Nals runs.
	 */
	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	/**
	 * Stored but not read by write or any other method of this class.
	 */
	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

}

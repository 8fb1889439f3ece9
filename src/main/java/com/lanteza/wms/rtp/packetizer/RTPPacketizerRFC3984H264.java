/*
 * Turns FLV-style H.264 video packets into RTP payloads using RFC 3984 packetization, and builds
 * the SDP description for the video track. Decoder-configuration packets replace the stored AVCC
 * parts and info, including the size of the NAL length field. Later frame packets use that size to
 * walk their length-prefixed NAL units. On its first call, handleAMFPacket fixes one of two paths:
 * a single path that sends a whole frame as one STAP-A when it fits, or a multi path that batches
 * small NAL units into STAP-A and splits large ones into FU-A. Both paths queue buffers with 12
 * leading bytes free through addPendingBlock, then send them with writePendingBlocks.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound in bytes for the payload after the 12-byte header space. It decides when a NAL
	 * unit is split into FU-A pieces and when an aggregate is flushed.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * NAL units waiting to be joined into one aggregate by the multi path, in arrival order;
	 * flushPendingFragments empties it.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Chooses how the multi path splits an oversized NAL unit: true spreads the bytes evenly over
	 * the fewest packets, false fills each packet fully and leaves the remainder in the last one.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and byte total of the entries in pendingFragments, kept beside the list so the size
	 * check can be done without walking it; they are reset to zero after each flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	/**
	 * True selects handleAMFPacketSingleOptimization; a stream property can override it on the
	 * first packet.
	 */
	protected boolean singleOptimization = true;
	/**
	 * Makes the property lookup in handleAMFPacket happen only once per instance.
	 */
	protected boolean inited = false;

	/**
	 * Latest decoder configuration seen; the info supplies nalUnitLen for splitting frames, and
	 * stays null until a configuration packet arrives.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		// Dynamic RTP payload type, written into every SDP line for this track and passed to
		// writePendingBlocks.
		sdpTypeId = 97;
	}

	/**
	 * Returns the number of bytes written for this packet, RTCP included, by delegating to the
	 * path chosen on the first call.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrackRTP, AMFPacket videoPacket, long deltaTime)
	{
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();	
				if (props != null)
					singleOptimization = props.getPropertyBoolean(Base64.lastIndexOf("", 94 + 38), singleOptimization);
			}
			// Set even when the stream or its properties are null, so the default path stays fixed
			// from then on.
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, videoTrackRTP, videoPacket, deltaTime);
		return handleAMFPacketMultiOptimization(outputStream, stream, videoTrackRTP, videoPacket, deltaTime);
	}
	
	/**
	 * Queues each NAL unit of a frame into a running aggregate, or as FU-A fragments when larger
	 * than maxPacketSize, then writes everything queued. The aggregate is always flushed before
	 * returning, so nothing carries over into the next frame.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrackRTP, AMFPacket videoPacket, long deltaTime)
	{   
		int outputBytes = 0;
		
		// RTCP is offered first for every packet, including configuration packets and packets too
		// short to process.
		outputBytes += rtcpSender.sendRTCP(outputStream, this, stream, videoTrackRTP, videoPacket, deltaTime);

		try
		{                  
			// Nine bytes covers the 5-byte FLV video header plus a 4-byte NAL length field;
			// shorter packets produce RTP output only through RTCP.
			if (videoPacket.getSize() >= 9)
			{
    			byte[] videoSrcBuf = videoPacket.getData();
    			int videoSrcOffset = 0, videoSrcSize = videoPacket.getSize();
                
               	int videoTagType = videoPacket.getFirstByte();
               	int frameType = videoPacket.getSecondByte();
               	
               	int videoCodecId = FLVUtils.getVideoCodec(videoTagType);
               	
               	// Codec id 7 is AVC in FLV. For AVC, a second byte other than 1 is not frame data;
               	// a 0 means the body after the 5-byte header is an AVCC configuration record.
               	if (videoCodecId == 7 && frameType != 1)
               	{
               		if (frameType == 0)
               		{
               			// if there are multiple pps/sps messages use the most recent    
                   		h264CodecConfigPart = H264Utils.breakApartAVCC(videoSrcBuf, videoSrcOffset + 5, videoSrcSize - 5);
                   		h264CodecConfigInfo = H264Utils.decodeAVCC(videoSrcBuf, videoSrcOffset + 5);
               		}
               	}
               	else
               	{		
               		if (!FLVUtils.isVideoCodecConfig(videoPacket))
               		{
	       				// Converts milliseconds to timescale units; at 90000, 40 ms gives 40 *
	       				// 90000 / 1000 = 3600.
	       				int videoTimescale = videoTrackRTP.getTimescale();
	                	long videoTimecode = deltaTime + FLVUtils.getVideoTimecodeOffset(videoSrcBuf);
	               			
	               		videoTimecode = (videoTimecode * videoTimescale) / 1000L;	
	               			
	               		lastTimecode = videoTimecode;
	               		
	                	// Four-byte length fields are assumed until a configuration packet gives
	                	// the actual size.
	                	int nalHeaderLen = 4;
	               		if (h264CodecConfigInfo != null)
	               			nalHeaderLen = h264CodecConfigInfo.nalUnitLen;
	               		
	                  	int naluHeaderOffset = videoSrcOffset + 5; 
	               		// Each step reads a length field, then its NAL unit; a zero or negative
	               		// length, or a unit running past the packet end, stops the walk and keeps
	               		// what was already queued.
	               		while (naluHeaderOffset + nalHeaderLen <= videoSrcOffset + videoSrcSize)
	               		{	
	        				int nalLen = BufferUtils.byteArrayToInt(videoSrcBuf, naluHeaderOffset, nalHeaderLen);
	        				if (nalLen <= 0)
	        					break;
	        				
	        				naluHeaderOffset += nalHeaderLen;
	        				if (naluHeaderOffset + nalLen > videoSrcOffset + videoSrcSize)
	        					break;
	        				
	        				// A NAL unit too big for one packet is sent as FU-A pieces; any
	        				// pending aggregate is flushed first so output keeps the source order.
	        				if (nalLen > maxPacketSize)
	        				{
	                    		// Send out any pending fragments
	        	            	if (pendingCount > 0)
	        	            	{
	        	            		flushPendingFragments(outputStream, pendingCount, pendingSize, videoTimecode);
	        	            		pendingCount = 0;
	        	            		pendingSize = 0;
	        	            	}

	        	            	if (isBalanced)
	        	            	{
		        					byte nalHeader = videoSrcBuf[naluHeaderOffset];
		        					int nalBufferOffset = 1;

		        					// Pieces needed for the nalLen-1 bytes after the NAL header,
		        					// each at most maxPacketSize-2 bytes, then an even piece size
		        					// rounded up. For nalLen 3000 and 1360: 2999 bytes need 3
		        					// pieces of 1000, and the clipping below leaves 999 for the
		        					// last.
		        					int sendCount = (((nalLen - 1) / (maxPacketSize - 2)) + (((nalLen - 1) % (maxPacketSize - 2)) > 0 ? 1 : 0));
		        					int sendSize = ((nalLen - 1) / sendCount) + (((nalLen - 1) % sendCount) > 0 ? 1 : 0);
		        					
		        					int index = 0;
		        					do
		        					{		        						
		        						if ((nalBufferOffset + sendSize) > nalLen)
			        						sendSize = nalLen - nalBufferOffset;

		        						// Twelve bytes of header space, then the FU indicator and
		        						// FU header, then the piece.
		        						byte[] videoDstData = new byte[12 + 2 + sendSize];
		        						addPendingBlock(new RTPPacketizerBase.PendingBlock(videoDstData, videoDstData.length, videoTimecode));

		        						// FU indicator: the NRI bits of the original NAL header
		        						// with type 28 (FU-A).
		        						videoDstData[12 + 0] = (byte)((nalHeader & (byte)0xE0 ) + (byte)28);
		        						// FU header: the start bit on the first piece, the end bit
		        						// when this piece reaches nalLen, and the original NAL
		        						// type in the low five bits.
		        						videoDstData[12 + 1] = (byte)(((index == 0) ? (byte)0x80 : (byte)0x00) + (((nalBufferOffset + sendSize) == nalLen) ? (byte)0x40 : (byte)0x00) + (nalHeader & (byte)0x1F));

		        						System.arraycopy(videoSrcBuf, naluHeaderOffset + nalBufferOffset, videoDstData, 12 + 2,sendSize);
		        						
		        						index++;
		        						nalBufferOffset += sendSize;
		        					} while (nalBufferOffset < nalLen);
	        	            	}
	        	            	else
	        	            	{
		        					byte nalHeader = videoSrcBuf[naluHeaderOffset];
		        					int nalBufferOffset = 1;
		        					
		        					int index = 0;
		        					do
		        					{
		        						// Fixed-size pieces: for nalLen 3000, the 2999 bytes go
		        						// out as 1358, 1358 and 283.
		        						int sendCount = maxPacketSize - 2;
		        						if ((nalBufferOffset + sendCount) > nalLen)
			        						sendCount = nalLen - nalBufferOffset;

		        						byte[] videoDstData = new byte[12 + 2 + sendCount];
		        						addPendingBlock(new RTPPacketizerBase.PendingBlock(videoDstData, videoDstData.length, videoTimecode));

		        						videoDstData[12 + 0] = (byte)((nalHeader & (byte)0xE0 ) + (byte)28);
		        						videoDstData[12 + 1] = (byte)(((index == 0) ? (byte)0x80 : (byte)0x00) + (((nalBufferOffset + sendCount) == nalLen) ? (byte)0x40 : (byte)0x00) + (nalHeader & (byte)0x1F));

		        						System.arraycopy(videoSrcBuf, naluHeaderOffset + nalBufferOffset, videoDstData, 12 + 2,sendCount);
		        						
		        						index++;
		        						nalBufferOffset += sendCount;
		        					} while (nalBufferOffset < nalLen);	        						
	        	            	}
	        				}
	        				else
	        				{
	                    		// Size an aggregate would have with this unit added: one STAP-A
	                    		// header byte, two length bytes per unit, and the unit bytes. With
	                    		// two pending units of 1000 bytes total, a 300-byte unit gives
	                    		// 1307 and joins; a 400-byte unit gives 1407 and forces a flush
	                    		// first.
	                    		if ((1 + (2 * (pendingCount + 1)) + (pendingSize + nalLen)) > maxPacketSize)
	                    		{
	                    			flushPendingFragments(outputStream, pendingCount, pendingSize, videoTimecode);
	                    			
	                    			pendingCount = 0;
	                    			pendingSize = 0;
	                    		}

	                    		// Records offset and length in the source buffer; the bytes are
	                    		// copied out at flush time, within this same call.
	                    		pendingFragments.add(new PacketFragment(videoSrcBuf, naluHeaderOffset, nalLen));
	                    		pendingCount++;
	                    		pendingSize += nalLen;	
	        				}

	        				// Skips past the unit's bytes to the next length field.
	        				naluHeaderOffset += nalLen;
	        				if (naluHeaderOffset >= videoSrcOffset + videoSrcSize)
	        					break;
	               		}
	                		
	        	       	// Send out any pending fragments
	                	if (pendingCount > 0)
	                	{
	                		flushPendingFragments(outputStream, pendingCount, pendingSize, videoTimecode);
	                		
	            			pendingCount = 0;
	            			pendingSize = 0;
	                	}   
	                	
	    				// Sends every block queued during this call and adds the bytes written.
	    				outputBytes += writePendingBlocks(outputStream, videoTrackRTP, sdpTypeId);
               		}
               	}
    		}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.split(1371 / 198, "") + e.toString());
			e.printStackTrace();
		}

		return outputBytes;
	}

    /**
     * Moves pendingFragments into one queued payload. A single unit goes out as a plain NAL unit
     * packet with no aggregation header. Several units become a STAP-A. The count and size
     * arguments must match the list, because they size the buffer.
     */
    private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long videoTimecode)
    {
    	int pendingFragmentsSize = pendingFragments.size();
    	
    	if (pendingFragmentsSize > 0)
    	{   
        	if (pendingFragmentsSize == 1)
        	{
        		PacketFragment videoFragment = pendingFragments.remove(0);
        		int videoDstPacketLen = 12 + videoFragment.getLen();
    			byte[] videoDstData = new byte[videoDstPacketLen];
    			addPendingBlock(new RTPPacketizerBase.PendingBlock(videoDstData, videoDstData.length, videoTimecode));

    			System.arraycopy(videoFragment.getBuffer(), videoFragment.getOffset(), videoDstData, 12, videoFragment.getLen());
        	}
        	else
        	{
        		// Twelve header bytes, one STAP-A byte, and a two-byte length plus the data for
        		// each unit; for three units totaling 500 bytes, 13 + 6 + 500 = 519.
        		int videoDstPacketLen = 13 + 2 * pendingCount + pendingSize;
        		
    			byte[] videoDstData = new byte[videoDstPacketLen];
    			addPendingBlock(new RTPPacketizerBase.PendingBlock(videoDstData, videoDstData.length, videoTimecode));
    			
    			// STAP-A NAL header, type 24.
    			videoDstData[12 + 0] = (byte)0x18;
        		int slen = 1;
        		while (pendingFragmentsSize > 0)
        		{
        			PacketFragment videoFragment =  pendingFragments.remove(0);

        			// Each unit is preceded by its length as a two-byte field, so units over 65535
        			// bytes cannot be described here.
        			BufferUtils.intToByteArray(videoFragment.getLen(), videoDstData, 12 + slen, 2);
        			slen += 2;
        			
        			System.arraycopy(videoFragment.getBuffer(), videoFragment.getOffset(), videoDstData, 12 + slen, videoFragment.getLen());
        			slen += videoFragment.getLen();
        			pendingFragmentsSize--;
        		}
        	}
    	}
    }
	   
    /**
     * Both paths flush all of their queued output inside each handleAMFPacket call, so this method
     * writes nothing.
     */
    @Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrackRTP)
    {
    	return 0;
    }

	/**
	 * Builds the SDP media lines for the track from the first codec configuration, falling back to
	 * track metadata and frame dimensions. The timescale and type id are returned with the text.
	 * Any exception is logged and leaves whatever text was already built.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket firstVideo, AMFPacket firstVideoCodecConfig, int audioTimescale, int videoTimescale)
	{
		StringBuffer sdpBuffer = new StringBuffer();

		// A missing or non-positive timescale becomes 90000, which is used in the SDP and in the
		// returned info.
		if (videoTimescale <= 0)
			videoTimescale = 90000;

		try 
		{
			String fmtpStr = FileChunk.split(61 * 53, "");
			String sizeStr = null;
			String srtpStr = null;
			double frameRate = 0;
			
			boolean forceDisplaySize = false;
			
			if(videoTrack != null) 
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null) 
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						forceDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf("", -17 - 38), forceDisplaySize);
				}
			}

			long firstVideoTimecode = 0;
			if (firstVideo != null)
				firstVideoTimecode = firstVideo.getAbsTimecode();

			// The AVCC record starts after the 5-byte FLV video header, hence offset 5 and the
			// minimum size check.
			if(firstVideoCodecConfig != null &&  firstVideoCodecConfig.getSize() >= 7) 
			{
				int offset = 5;
				H264CodecConfigParts spsConfigParts = H264Utils.breakApartAVCC(firstVideoCodecConfig.getData(), offset, firstVideoCodecConfig.getSize()-offset);
				if (spsConfigParts != null) 
				{
					try 
					{
						// A failure while decoding the info is ignored, so the frame rate and size
						// strings stay unset, but the fmtp parameters below are still built from
						// the parts.
						H264CodecConfigInfo info = H264Utils.decodeAVCC(firstVideoCodecConfig.getData(), offset);
						if (info != null) 
						{
							frameRate = info.frameRate;
							
							if (forceDisplaySize)
							{
								sizeStr = info.displayWidth + "" + info.displayHeight;
								srtpStr = Base64.lastIndexOf("", 77 + 92) + info.displayHeight + "" + info.displayWidth;
							}
							else
							{
								sizeStr = info.width + "" + info.height;							
								srtpStr = FileChunk.split(51 * 45, "") + info.height + "" + info.width;
							}
						}
					}
					catch (Exception e)
					{}

					// The profile level id is upper-cased and the parameter sets are appended as
					// given; an empty string adds nothing to fmtp.
					String profile_level_id = spsConfigParts.getProfileLevelIdStr();
					if (profile_level_id.length() > 0) 
					{
						fmtpStr += FileChunk.split(4 + 49, "") + profile_level_id.toUpperCase();
					}

					String sprop_parameter_sets = spsConfigParts.getSpropParameterSetsStr();
					if (sprop_parameter_sets.length() > 0) 
					{
						fmtpStr += Base64.lastIndexOf("", -25 - -49) + sprop_parameter_sets;
					}
				}
			}

            // Only values still unset are taken from the stream's video track, so configuration
            // data wins over track metadata.
            if(srtpStr == null || sizeStr == null)
            {
            	if(stream != null) 
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoRTPTrack = rtpStream.getVideoTrack();
						if (videoRTPTrack != null) 
						{
							if (srtpStr == null)
			                {
			                	String metadata = videoRTPTrack.getTrackInfo(Base64.lastIndexOf("", 17 * 29));
			            		if (metadata != null)
			            		{
			            			srtpStr = metadata;
			            		}
			            	}
		            	
		                	if(sizeStr == null) 
			                {
		                		int width = videoRTPTrack.getFrameWidth();
			                    int height = videoRTPTrack.getFrameHeight();

								// Display dimensions replace the frame dimensions when the
								// property is set. A size line is produced only when both are
								// positive.
								if (forceDisplaySize)
								{
									height = videoRTPTrack.getDisplayHeight();
									width = videoRTPTrack.getDisplayWidth();
								}

								if (width > 0 && height > 0)
							    	sizeStr = width + "" + height;
			            	}
		                }
		            }
	            }
            }

			// The two lines always written, each carrying sdpTypeId; the optional lines that
			// follow appear only when their value was found, and the frame rate line only when it
			// is positive.
			sdpBuffer.append(Base64.lastIndexOf("", 31 + 64) + sdpTypeId + Base64.lastIndexOf("", 2 - 32) + videoTimescale + FileChunk.split(7 * 17, ""));
			sdpBuffer.append(Base64.lastIndexOf("", 1364 / 206) + sdpTypeId + " " + fmtpStr + FileChunk.split(55 * 51, ""));

			if (srtpStr != null)
				sdpBuffer.append(Base64.lastIndexOf("", -9 - -29) + srtpStr + FileChunk.split(51 * 43, ""));

            if(sizeStr != null)
            	sdpBuffer.append(FileChunk.split(3 - -27, "") + sdpTypeId + " " + sizeStr + Base64.lastIndexOf("", 46 + 109));
            
            if(frameRate > 0)
            	sdpBuffer.append(FileChunk.split(12 + 31, "") + frameRate + Base64.lastIndexOf("", 203 / 31));
            
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", 63 * 61) + e.toString());
		}

        // Returned even after an exception, with whatever SDP text was built so far.
        RTPDescribeInfo describeInfo = new RTPDescribeInfo();
        describeInfo.setSDPStr(sdpBuffer.toString());
        describeInfo.setTimescale(videoTimescale);
        describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}    

	/**
	 * Sends each frame as one payload whenever it can, by scanning the NAL units twice. The first
	 * scan measures them. The second scan either packs them all into one STAP-A or sends each unit
	 * on its own, as a single packet or as FU-A pieces.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrackRTP, AMFPacket videoPacket, long deltaTime)
	{   
		int outputBytes = 0;
		
		outputBytes += rtcpSender.sendRTCP(outputStream, this, stream, videoTrackRTP, videoPacket, deltaTime);

		try
		{            
			if (videoPacket.getSize() >= 9)
			{
    			byte[] videoSrcBuf = videoPacket.getData();
    			int videoSrcOffset = 0, videoSrcSize = videoPacket.getSize();
                
               	int videoTagType = videoPacket.getFirstByte();
               	int frameType = videoPacket.getSecondByte();
               	
               	int videoCodecId = FLVUtils.getVideoCodec(videoTagType);
               	
               	if (videoCodecId == 7 && frameType != 1)
               	{
               		if (frameType == 0)
               		{
               			// if there are multiple pps/sps messages use the most recent    
                   		h264CodecConfigPart = H264Utils.breakApartAVCC(videoSrcBuf, videoSrcOffset + 5, videoSrcSize - 5);
                   		h264CodecConfigInfo = H264Utils.decodeAVCC(videoSrcBuf, videoSrcOffset + 5);
               		}
               	}
               	else
               	{		
               		if (!FLVUtils.isVideoCodecConfig(videoPacket))
               		{
	       				int videoTimescale = videoTrackRTP.getTimescale();
	                	long videoTimecode = deltaTime + FLVUtils.getVideoTimecodeOffset(videoSrcBuf);
	               			
	               		videoTimecode = (videoTimecode * videoTimescale) / 1000L;	
	               			
	               		lastTimecode = videoTimecode;
	               		
	                	int nalHeaderLen = 4;
	               		if (h264CodecConfigInfo != null)
	               			nalHeaderLen = h264CodecConfigInfo.nalUnitLen;
	               		
	                  	int naluHeaderOffset = videoSrcOffset + 5; 
	                  	// Totals from the measuring scan: the unit count, the STAP-A size without
	                  	// its header byte, and whether any unit exceeds maxPacketSize.
	                  	int count = 0;
	                  	int singlePacketSize = 0;
	                  	boolean isBigger = false;
	               		while (naluHeaderOffset + nalHeaderLen <= videoSrcOffset + videoSrcSize)
	               		{	
	        				int nalLen = BufferUtils.byteArrayToInt(videoSrcBuf, naluHeaderOffset, nalHeaderLen);
	        				if (nalLen <= 0)
	        					break;

	        				naluHeaderOffset += nalHeaderLen;
	        				if (naluHeaderOffset + nalLen > videoSrcOffset + videoSrcSize)
	        					break;

	        				count++;
	        				singlePacketSize += 2 + nalLen;
	        				
	        				if (nalLen > maxPacketSize)
	        					isBigger = true;
	
	        				naluHeaderOffset += nalLen;
	        				if (naluHeaderOffset >= videoSrcOffset + videoSrcSize)
	        					break;
	               		}
	               		
	               		// one STAP-A packet when all NAL units fit together
	               		singlePacketSize += 1;
	               		// A single STAP-A only for two or more units with none oversized. Two
	               		// units of 20 and 600 bytes give 1 + 22 + 602 = 625, which fits in 1360
	               		// and yields a 637-byte buffer. A lone unit always takes the per-unit
	               		// branch.
	               		if (!isBigger && count > 1 && singlePacketSize <= maxPacketSize)
	               		{
    						byte[] videoDstData = new byte[12 + singlePacketSize];
    						addPendingBlock(new RTPPacketizerBase.PendingBlock(videoDstData, videoDstData.length, videoTimecode));

    						int packetOffset = 0;
    						// STAP-A NAL header, type 24, then for each unit a two-byte length
    						// followed by its bytes.
    						videoDstData[12 + packetOffset++] = (byte)0x18;
    						
		                  	int naluOffset = videoSrcOffset + 5; 
		               		// Repeats the stopping rules of the measuring scan, so it copies
		               		// exactly the units that were counted.
		               		while (naluOffset + nalHeaderLen <= videoSrcOffset + videoSrcSize)
		               		{	
		        				int nalLen = BufferUtils.byteArrayToInt(videoSrcBuf, naluOffset, nalHeaderLen);
		        				if (nalLen <= 0)
		        					break;

		        				naluOffset += nalHeaderLen;
		        				if (naluOffset + nalLen > videoSrcOffset + videoSrcSize)
		        					break;
		        				
		        				BufferUtils.intToByteArray(nalLen, videoDstData, 12 + packetOffset, 2);
		        				packetOffset += 2;
		        				System.arraycopy(videoSrcBuf, naluOffset, videoDstData, 12 + packetOffset, nalLen);
		        				packetOffset += nalLen;
		        				
		        				naluOffset += nalLen;
		        				if (naluOffset >= videoSrcOffset + videoSrcSize)
		        					break;
		               		}
	               		}
	               		else
	               		{
	               			int videoDstPacketLen = 0;

	            			int naluOffset = videoSrcOffset + 5; 
	            			while (naluOffset + nalHeaderLen <= videoSrcOffset + videoSrcSize)
	            			{
		        				int nalLen = BufferUtils.byteArrayToInt(videoSrcBuf, naluOffset, nalHeaderLen);
		        				if (nalLen <= 0)
		        					break;

		        				naluOffset += nalHeaderLen;
		        				if (naluOffset + nalLen > videoSrcOffset + videoSrcSize)
		        					break;
		        				
		        				// Units that fit are sent unchanged after the 12-byte header
		        				// space; larger ones are split into fixed-size FU-A pieces of
		        				// maxPacketSize-2 bytes.
		        				if (nalLen <= maxPacketSize)
		        				{
		        					videoDstPacketLen = 12 + nalLen;

		        					byte[] videoDstData = new byte[videoDstPacketLen];
		        					addPendingBlock(new RTPPacketizerBase.PendingBlock(videoDstData, videoDstData.length, videoTimecode));
		
		        					System.arraycopy(videoSrcBuf, naluOffset, videoDstData, 12, nalLen);
		        				}
		        				else
		        				{
		        					byte nalHeader = videoSrcBuf[naluOffset];
		        					int nalBufferOffset = 1;

		        					int index = 0;
		        					do
		        					{
		        						int sendCount = maxPacketSize - 2;
		        						if ((nalBufferOffset + sendCount) > nalLen)
			        						sendCount = nalLen - nalBufferOffset;

		        						videoDstPacketLen = 12 + 2 + sendCount;
		        						byte[] videoDstData = new byte[videoDstPacketLen];
		        						addPendingBlock(new RTPPacketizerBase.PendingBlock(videoDstData, videoDstData.length, videoTimecode));

		        						// FU indicator with the original NRI bits and type 28,
		        						// followed by an FU header with start and end bits and the
		        						// original NAL type.
		        						videoDstData[12 + 0] = (byte)((nalHeader & (byte)0xE0 ) + (byte)28);
		        						videoDstData[12 + 1] = (byte)(((index == 0) ? (byte)0x80 : (byte)0x00) + (((nalBufferOffset + sendCount) >= nalLen) ? (byte)0x40 : (byte)0x00) + (nalHeader & (byte)0x1F));

		        						System.arraycopy(videoSrcBuf, naluOffset + nalBufferOffset, videoDstData, 12 + 2,sendCount);
		        						
		        						index++;
		        						nalBufferOffset += sendCount;
		        					} while (nalBufferOffset < nalLen);
		        				}
		        				
		                    	naluOffset += nalLen;
		                    	if (naluOffset >= videoSrcOffset + videoSrcSize)
		                    		break;
	            			}
	               		}

	    				outputBytes += writePendingBlocks(outputStream, videoTrackRTP, sdpTypeId);
               		}
               	}
    		}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.split(-44 - 40, "") + e.toString());
			e.printStackTrace();
		}

		return outputBytes;
	}
}

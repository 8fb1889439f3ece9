/*
 * Turns FLV Sorenson Spark video packets into RTP packets carrying a standard H.263 bitstream. For
 * each packet, it sends RTCP first, then decodes the Spark picture header and re-encodes it as an
 * H.263 header. It then copies the remaining bits and splits the bytes into fragments, each with a
 * 2-byte payload header. The fragments are queued as pending blocks and written together through
 * writePendingBlocks. getDescribeInfo builds the SDP entry from sdpTypeId and a clock rate that
 * defaults to 90000, and flushPackets sends nothing.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Caps the payload header plus data per packet, so one RTP packet is at most 12 + 1438 = 1450
	 * bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		// 96 is the first of the dynamic RTP payload types.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket packet, long startTime)
	{
		int totalBytesSent = 0;
		
		// RTCP sender
		int bytesSent = rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, packet, startTime);
		totalBytesSent += bytesSent;
		
		try
		{
			// make sure the packet has at least the two byte header from the flash codecs
			if (packet.getSize() >= 2)
			{
				int videoMeta = packet.getFirstByte();
				packet.getSecondByte();
				
				// only process H.263 (Sorenson Spark) packets
				if (FLVUtils.getVideoCodec(videoMeta) == 2)
				{
					// frame type 3 is skipped
					if (FLVUtils.getFrameType(videoMeta) != 3)
					{
						byte[] audioData = packet.getData();
						// Offset 1 skips the FLV video tag byte, so dataAvailable counts only the
						// codec data.
						int dataOffset = 1;
						int dataAvailable = packet.getSize() - dataOffset;
	
						// The extra 20 bytes give the writer room, because the re-encoded header
						// need not match the Spark header's length.
						byte[] dataBuffer = new byte[dataAvailable + 20];
						BitReader videoFrame = new BitReader(audioData, dataOffset + dataAvailable);
						BitWriter videoPacket = new BitWriter(dataBuffer);
						
						// Skips the tag byte so that reading starts at the Spark picture header.
						videoFrame.skip(8);

						// rewrite the Sorenson Spark picture header as a standard H.263 header
						H263Utils.encodeH263Header(videoPacket, H263Utils.decodeSorensonSparkHeader(videoFrame));
						
						// The header may end mid-byte, so the rest is copied bit by bit in chunks
						// of up to 32 bits, and the last chunk takes whatever is left.
						while (videoFrame.remaining() > 0)
						{
							int bitsToRead = 32;
							if (bitsToRead > videoFrame.remaining())
								bitsToRead = videoFrame.remaining();
							
							int i = videoFrame.getInt(bitsToRead);
							videoPacket.putInt(bitsToRead, i);
						}
						
						int timescale = videoTrack.getTimescale();
						// Converts milliseconds to track clock ticks, for example 2000 ms at 90000
						// gives 180000.
						long timecode = startTime * timescale / 1000;

						int offset = 0;
						// Rounds the written bit count up to whole bytes, so 8001 bits gives 1001
						// bytes.
						int videoBufferSize = videoPacket.count() / 8 + (videoPacket.count() % 8 > 0 ? 1 : 0);
						int len = 0;
						
						// Being a do-while, this queues at least one packet, with len 0 if the
						// frame body is empty.
						do
						{
							// With 3000 bytes, the fragments are 1436, 1436 and 128 bytes at
							// offsets 0, 1436 and 2872.
							len = maxPacketSize - 2;
							if (len > videoBufferSize - offset)
								len = videoBufferSize - offset;

							// Bytes 0-11 are left unwritten here, the payload header is at 12-13,
							// and the frame data starts at 14.
							int packetSize = 12 + 2 + len;
							
							byte[] packetData = new byte[packetSize];
							
							// Every fragment of one frame shares the same timecode.
							PendingBlock block = new PendingBlock(packetData, packetSize, timecode);
							
							addPendingBlock(block);
							
							// the first packet of a frame is flagged in the payload header
							packetData[12] = (byte)(offset == 0 ? 0x04 : 0x00);
							
							System.out.println(FileChunk.split(60 + 44, "") + offset + "" + len + "" + videoBufferSize + "" + dataBuffer.length);
							System.arraycopy(dataBuffer, offset, packetData, 12 + 2, len);
							
							offset += len;
							
						} while (offset < videoBufferSize);
			
						// Nothing is written until the whole frame is queued.
						totalBytesSent += writePendingBlocks(outputStream, videoTrack, sdpTypeId);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Failures are logged and swallowed, so the return value still counts the RTCP bytes.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.lastIndexOf("", 40 + 11) + ex.toString());
			ex.printStackTrace();
		}
		
		return totalBytesSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack)
	{
		int totalBytesSent = 0;
		// Always 0, because handleAMFPacket writes each frame as soon as it has been queued.
		return totalBytesSent;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket AMFVideoSetupPacket, AMFPacket dataPacket, int serverPort, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		// default clock rate
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			// If this throws, the SDP string stays empty but the describe info is still returned.
			sdpStr.append(Base64.lastIndexOf("", -6 - -53) + sdpTypeId + FileChunk.split(85 - 36, "") + timescale + Base64.lastIndexOf("", 43 * 19));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.split(1055 / 202, "") + ex.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}

/*
 * Wraps FLV MP3 audio in RTP packets with static payload type 14. handleAMFPacket sends RTCP,
 * drops the tag byte and splits the MP3 data into fragments of up to maxPacketSize - 4 bytes. Each
 * fragment gets a 4-byte header whose last two bytes hold the fragment's byte offset, and the
 * fragments are queued and written together. getDescribeInfo reads the first four bytes of a setup
 * packet as an MP3 frame header, which gives the channel count and a fallback sampling rate. It
 * keeps both in the timescale and channels fields for the SDP entry and the describe info.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * The payload per packet is at most 1356 bytes, so a full packet is 12 + 4 + 1356 = 1372
	 * bytes.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Set by getDescribeInfo, while handleAMFPacket uses its own local timescale taken from the
	 * track.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		super();
		sdpTypeId  = 14;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket packet, long startTime)
	{
		int totalBytesSent = 0;
		
		// RTCP sender
		int bytesSent = rtcpSender.sendRTCP(outputStream, this, stream, audioTrack, packet, startTime);
		totalBytesSent += bytesSent;
		
		try
		{
			// make sure the packet has at least the two byte header from the flash codecs
			if (packet.getSize() >= 2)
			{
				int aud = packet.getFirstByte();
				if (FLVUtils.getAudioCodec(aud) == 2)
				{
					byte[] audioData = packet.getData();

					int dataOffset = 1;
					int dataLength = packet.getSize() - dataOffset;
					
					int timescale = audioTrack.getTimescale();

					int offset = 0;
					int len = 0;
					
					do
					{
						// With 3000 bytes, the fragments are 1356, 1356 and 288 bytes at offsets
						// 0, 1356 and 2712.
						len = maxPacketSize - 4;
						
						if (len > dataLength - offset)
							len = dataLength - offset;
						
						int packetSize = 12 + 4 + len;
						
						byte[] packetData = new byte[packetSize];
						
						// Timestamp in track clock ticks, for example 1000 ms at 44100 gives
						// 44100, and every fragment of a packet shares it.
						PendingBlock block = new PendingBlock(packetData, packetSize, startTime * timescale / 1000);
						
						addPendingBlock(block);
						
						// Bytes 12-13 stay zero, and bytes 14-15 hold this fragment's offset into
						// the MP3 data.
						BufferUtils.intToByteArray(offset, packetData, 12 + 2, 2);
						
						System.arraycopy(audioData, dataOffset + offset, packetData, 12 + 4, len);
						
						offset += len;
						
					} while (offset < dataLength);
		
					// Queued fragments are written only after the whole packet has been split.
					totalBytesSent += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", 33 * 3) + ex.toString());
			ex.printStackTrace();
		}	
		
		return totalBytesSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack)
	{
		int totalBytesSent = 0;
		// Always 0, because packets are written as soon as they are queued.
		return totalBytesSent;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket AMFSetupPacket, AMFPacket dataPacket, int serverPort, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		// Reset on every call, so it stays 0 unless a valid frame header is found.
		channels = 0;

		// get clock rate
		this.timescale = timescale;
		
		try
		{
			if (AMFSetupPacket != null)
			{
				byte[] audioData = AMFSetupPacket.getData();
				
				int dataOffset = 1;
				int dataLength = AMFSetupPacket.getSize() - dataOffset;
			
				int fetchLen = 4;
				
				byte[] header = new byte[fetchLen];
				System.arraycopy(audioData, dataOffset, header, 0, header.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int h = MP3BufferedDecoder.syncHeader((byte)0, header, mp3HeaderData);
				// A zero result means no frame sync was found, so the timescale and channels are
				// left unchanged.
				if (h != 0)
				{
					MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData);
					
					// fall back to the sampling rate from the MP3 frame header
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
					
					// mono = 3
					channels = 0;
					// MPEG audio mode 3 is single channel, and modes 0, 1 and 2 are stereo
					// variants that are counted as 2 channels.
					switch (mp3HeaderData.h_mode)
					{
					case 3:
						channels = 1;
						break;
					case 2:
						channels = 2;
						break;
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					}
				}
			}

			// Built from the payload type, the clock rate and the channel count held in the
			// fields.
			sdpStr.append(FileChunk.split(791 / 227, "") + sdpTypeId + FileChunk.split(-64 - 9, "") + this.timescale + "" + this.channels + FileChunk.split(13 * 23, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.split(205 / 34, "") + ex.toString());
		}

		// Takes the timescale and channels from the fields, so these reflect the latest call.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}

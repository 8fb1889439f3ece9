/*
 * Turns FLV audio packets carrying Speex into RTP payload blocks and describes the track for SDP.
 * handleAMFPacket first sends RTCP through rtcpSender, then drops packets that are too short or
 * not codec 11. It strips the one-byte audio header and splits the rest into chunks of at most
 * maxPacketSize bytes, padded to a four-byte multiple. The chunks are queued as pending blocks and
 * written together. getDescribeInfo sets the timescale and channels fields from the config packet
 * and returns them with sdpTypeId.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{	
	/**
	 * Upper bound on payload bytes per RTP packet, not counting the 12-byte header or padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;											// dynamic payload type
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int writeCount = 0;

		return writeCount;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long clockTime)
	{
		int writeCount = 0;
		writeCount += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, packet, clockTime);

		try
		{
			// A packet needs the header byte plus at least one payload byte; otherwise only the
			// RTCP count is returned.
			if (packet.getSize() < 2)
				return writeCount;
			
			byte audioFormat = (byte)packet.getFirstByte();
			
			// 11: Speex codec id
			if (FLVUtils.getAudioCodec(audioFormat) != 11)
				return writeCount;

			byte[] videoData = packet.getData();
			// Offset 1 skips the FLV audio header byte, so videoLength counts payload bytes only.
			int videoOffset = 1;
			int videoLength = packet.getSize() - videoOffset;
			int videoCurOffset = 0;
			// This local reads the track's timescale and hides the field that getDescribeInfo
			// sets.
			int timescale = rtpTrack.getTimescale();

			do
			{
				int frameLength = maxPacketSize;

				// The last chunk takes whatever remains; a 3000-byte payload gives chunks of 1438,
				// 1438 and 124 bytes.
				if (frameLength > videoLength - videoCurOffset)
					frameLength = videoLength - videoCurOffset;

				int pad = 0;
				// Rounds the chunk up to a multiple of four: 1438 % 4 = 2 gives pad 2, while 124
				// gives pad 0.
				if (frameLength % 4 > 0)
					pad = 4 - (frameLength % 4);
				
				// 12-byte RTP header in front of the payload
				byte[] packetTmp = new byte[12 + frameLength + pad];
				
				// Every chunk of one packet gets the same timestamp, clockTime in milliseconds
				// scaled to the track timescale: 1000 ms at 16000 gives 16000.
				RTPPacketizerBase.PendingBlock bb = new PendingBlock(packetTmp, packetTmp.length, clockTime * timescale / 1000);
				addPendingBlock(bb);

				System.arraycopy(videoData, videoOffset + videoCurOffset, packetTmp, 12, frameLength);

				for (int i = 0; i < pad; i++)
				{
					// The first pad byte is 0x7F and any further ones are 0xFF.
					packetTmp[12 + frameLength + i] = (byte) (i == 0 ? 0x7F : 0xFF);
				}
				
				videoCurOffset += frameLength;

			} while (videoCurOffset < videoLength);

			// Sends all queued chunks with payload type sdpTypeId and adds that count to the RTCP
			// count.
			writeCount += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
	        // Whatever was written before the failure is still returned in writeCount.
	        WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.split(8 - -19, "") + e.toString());
			e.printStackTrace();
		}

		return writeCount;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioConfigPacket, AMFPacket videoConfigPacket, int defaultWidth, int defaultTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		// Both fields are reset on every call, so values from an earlier config do not carry over.
		channels = 1;
		timescale = defaultTimescale;
		
		try
		{
			if (audioConfigPacket != null)
			{
				byte[] tmp = audioConfigPacket.getData();
				int dataLen = audioConfigPacket.getSize() - 1;
				
				// The 16000 fallback applies only when a config packet exists; without one, a
				// non-positive default passes through unchanged.
				if (timescale <= 0)
					timescale = 16000;
				
				// Bit 0 of the first config byte selects two channels; if it is clear, channels
				// stays 1.
				if ((tmp[0] & 0x01) == 1)
					channels = 2;
			}

			// Builds the SDP text around sdpTypeId, timescale and channels.
			sdpStr.append(Base64.lastIndexOf("", 5 * 11) + sdpTypeId + Base64.lastIndexOf("", 619/111) + timescale + "" + channels + Base64.lastIndexOf("", 213/51));
		}
		catch (Exception e)
		{
	        // On failure sdpStr may be empty or partial, but a describe info is still built from
	        // the current field values.
	        WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.lastIndexOf("", 94 - 44)+e.toString());				
		}
			
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}

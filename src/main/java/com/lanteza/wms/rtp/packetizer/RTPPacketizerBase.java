/*
 * Collects RTP packets as pending blocks, each a byte buffer whose first twelve bytes are left for
 * the header, then stamps the headers and hands the buffers to the track in one batch. Subclasses
 * build payloads after the header space, call addPendingBlock, then writePendingBlocks, which
 * numbers the packets, marks the last one and updates the shared packet and byte counters. init
 * must run before any packet is handled, since subclasses call the RTCP sender it creates without
 * checking it.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	/**
	 * Buffer, sent length and RTP timestamp for one packet; the header is written into the buffer
	 * in place only when the block is sent.
	 */
	protected class PendingBlock
	{
		byte[] 	data = null;
		int 	length = 0;
		long 	timestamp = 0;

		public PendingBlock(byte[] data, int length, long timestamp)
		{
			this.data = data;
			this.length = length;
			this.timestamp = timestamp;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	/**
	 * Last sequence number used; writePendingBlocks increments it before each packet, so the first
	 * packet after resetSequence carries 1.
	 */
	protected long sequence = 0;

	protected IRTPPacketizerRTCPSender rtcpSender = null;

	protected java.util.concurrent.atomic.AtomicLong packetCount = new java.util.concurrent.atomic.AtomicLong();
	protected java.util.concurrent.atomic.AtomicLong byteCount = new java.util.concurrent.atomic.AtomicLong();

	protected boolean isRTPWrapped = false;

	protected String baseType = FileChunk.split(231, "2#'");

	protected int sdpTypeId = 0;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	/**
	 * sdpTypeId is added to the marker bit in the same byte, so it must stay below 128 to leave
	 * the marker untouched.
	 */
	protected void fillHeader(byte[] data, boolean isLastMessage, long sequence, long timestamp, long ssrc, int sdpTypeId)
	{
		// Set the version bits to 2
		data[0] = (byte)0x80;

		// Set the marker and the sdp type id
		data[1] = (byte)((isLastMessage?0x80:0x0) + sdpTypeId);

		// Set the sequence
		BufferUtils.longToByteArray(sequence, data, 2, 2);

		// Set the timestamp
		BufferUtils.longToByteArray(timestamp, data, 4, 4);

		// Set the ssrc
		BufferUtils.longToByteArray(ssrc, data, 8, 4);
	}

	public long getPacketCount()
	{
		return this.packetCount.get();
	}

	public long getByteCount()
	{
		return this.byteCount.get();
	}

	public long getRTCPOctetCount()
	{
		// Payload octets only: for example 10 packets totalling 10160 bytes give 10160 - 12 * 10 =
		// 10040.
		return this.byteCount.get() - (RTPHEADERSIZE * this.packetCount.get());
	}

	/**
	 * Sends the queued blocks in order, setting the marker only on the last one, and empties the
	 * queue afterwards; returns the total bytes handed to the track, headers included, or 0 when
	 * nothing is queued.
	 */
	protected int writePendingBlocks(OutputStream out, RTPTrack rtpTrack, int sdpTypeId)
	{
		int sendBytes = 0;

		int pendingBlockCount = pendingBlocks.size();
		long trackSSRC = rtpTrack.getSSRC();

		if (pendingBlockCount > 0)
		{
			for (int pendingBlockIdx = 0; pendingBlockIdx < pendingBlockCount; pendingBlockIdx++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(pendingBlockIdx);
				sequence++;

				fillHeader(pendingBlock.data, pendingBlockIdx == pendingBlockCount - 1, sequence, pendingBlock.timestamp, trackSSRC, sdpTypeId);
				rtpTrack.sendRTPMessage(out, pendingBlock.data, 0, pendingBlock.length);
				sendBytes += pendingBlock.length;

				packetCount.incrementAndGet();
				this.byteCount.addAndGet(pendingBlock.length);

			}
			pendingBlocks.clear();
		}

		return sendBytes;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		this.sequence = 0;
	}

	public int getNextSequence()
	{
		// Wraps to 16 bits like the header field: after sequence 65535 the next value is 0.
		return (int)((sequence + 1) & 0x0ffff);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket pendingPacketIn)
	{
	}

	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}

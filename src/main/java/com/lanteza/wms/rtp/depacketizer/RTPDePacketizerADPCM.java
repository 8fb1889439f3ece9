/*
 * Depacketizes audio tracks whose sample type starts with a fixed prefix, turning each RTP packet
 * into one codec-1 audio packet. handleRTPPacket updates receiver-report statistics, checks the
 * SSRC, trims padding, tracks sequence numbers, extends the timestamp, then writes the payload
 * with a time from the shared RTCPHandler once sync is ready. startup registers an SDES event
 * handler so RTCP SDES items become stream data events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	private long pendingTimecode = -1;

	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean initialized = true;

	public RTPDePacketizerADPCM()
	{
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(context, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-58 - 35, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// The sample type is lowercased before the prefix check, so the match ignores case.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 25 * 33)))
			{
				return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 98 - 20) + track.getTrackId() + "" + length + Base64.lastIndexOf("", 19 * 37) + DebugUtils.formatBytesShort(data, offset, Math.min(length, 16)) + "");

		// RTCP packets from an unexpected SSRC are dropped before they can change the shared sync
		// anchor.
		if (!checkRTCPSSRC(address, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 13 + 13) + track.getTrackId() + "" + length + Base64.lastIndexOf("", 49 - -35) + DebugUtils.formatBytesShort(data, offset, Math.min(length, 16)) + "");

		// Receiver-report statistics see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);

		if (!checkRTPSSRC(address, track, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		rtpSequence.handleRTPPacket(track, data, offset, length);

		// Bytes 4 to 7 of the RTP header hold the timestamp; the rollover keeps it increasing
		// across 32-bit wrap.
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(timecode);

		int timescale = track.getTimescale();
		int channels = track.getChannelCount();

		setAudioCodecId(track, 1);

		try
		{

			int dataIndex = skipRTPExtensions(data, offset, length, 12);

			int dataLen = 0;

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(1);

				// The low bits hold 2 + (channels - 1), and bits 2 to 3 hold a rate index: above
				// 22050 gives 3, above 11025 gives 2, above 8000 gives 1, otherwise 0. Example:
				// 44100 Hz stereo gives 3 | 0x0C = 0x0F.
				int gt = 2 + (channels - 1);
				if (timescale > 22050)//44100
					gt = (byte) (gt | (0x03 << 2));
				else if (timescale > 11025)//22050
					gt = (byte) (gt | (0x02 << 2));
				else if (timescale > 8000)//11025
					gt = (byte) (gt | (0x01 << 2));
				//default at 8000

				System.out.println(Base64.lastIndexOf("", 1086/191) + timescale + "" + channels + "" + Integer.toHexString(gt & 0xff));

				currentPacket.setFrameType(gt);
				currentPacket.setTimecode(timestampRollover.get());
			}

			// The payload runs from after the header and extensions to the padding-trimmed end;
			// dataLen stays 0, so it starts right at dataIndex.
			PacketFragment fragment = new PacketFragment(data, offset + dataIndex + dataLen, length - (dataIndex + dataLen));
			currentPacket.addFragment(fragment);

			fragmentCount++;

			// Until sync is ready the packet is discarded rather than queued, and the missing-RTCP
			// warning check runs instead.
			boolean isCurTime = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!isCurTime)
			{
				if (!isCurTime)
					checkRTCPMissingWarning();
			}
			else
			{
				long ts = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);

				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(track, ts);
			}

			// Each RTP packet is written as its own output packet, so state is cleared whether or
			// not it was written.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Errors are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -44 - 61) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Must run before packets arrive for SDES items to reach the stream.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{

	}

	/**
	 * Returns -1 unless pendingTimecode is set and sync is ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (pendingTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, pendingTimecode))
			{
				int timescale = track.getTimescale();

				return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, timescale);
			}
		}

		return -1;
	}
}

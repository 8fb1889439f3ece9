/*
 * Turns each RTP packet of an audio track whose sample type matches a fixed prefix into one audio
 * packet of type 8 and codec 11. A packet passes the SSRC check, padding removal, sequence
 * tracking and 32-bit timestamp rollover. Its payload, minus header extensions and trailing fill
 * bytes, becomes the only fragment of a new RTPPacket. That packet is written with an
 * RTCP-synchronised timecode only when the shared rtcpHandler reports time sync ready, and is
 * discarded otherwise. startup registers this object as the RTCP event handler's timecode
 * provider.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = null;
	private RTPSequence rtpSequence = null;
	private RolloverLong timestampRollover = null;
	private long syncTimecode = -1;
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * Starts true so that the timescale warning is logged once per instance.
	 */
	private boolean timescaleWarned = true;
	
	public RTPDePacketizerSpeex()
	{
		rtpSequence = new RTPSequence();
		rtcpEventHandler = new RTCPEventHandlerGeneric();
		timestampRollover = new RolloverLong(32);
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1561 / 245));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 19 * 21)))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int len, int pktCnt)
	{
		if (debugLog)
		{
			int logLen = Math.min(pktCnt, 16);
			byte bytes[] = buffer;
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 944 / 197)+track.getTrackId()+""+pktCnt+Base64.lastIndexOf("", 19 - -1)+DebugUtils.formatBytesShort(bytes, len, logLen)+"");
		}

		if (!checkRTCPSSRC(addr,track, buffer, len, pktCnt))
			return;

		rtcpHandler.handleRTCPPacket(addr,track, buffer, len, pktCnt);		
	}
	
	public void handleRTPPacket(SocketAddress addr,RTPTrack track, byte[] buffer, int len, int pktCnt)
	{
		if (debugLog)
		{
			int logLen = Math.min(pktCnt, 16);
			byte bytes[] = buffer;
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 851 / 182)+track.getTrackId()+""+pktCnt+FileChunk.split(941 / 142, "")+DebugUtils.formatBytesShort(bytes, len, logLen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(addr,track, buffer, len, pktCnt);		

		if (!checkRTPSSRC(addr,track, buffer, len, pktCnt))
			return;
		
		// len is the packet's offset in buffer, pktCnt its length without padding
		pktCnt = removeRTPPadding(buffer, len, pktCnt);

		rtpSequence.handleRTPPacket(track, buffer, len, pktCnt);
		
		long timecode = BufferUtils.byteArrayToLong(buffer, len+4, 4);
		timestampRollover.set(timecode);

		int timescale = track.getTimescale();
		
		int channels = track.getChannelCount();
				
		setAudioCodecId(track, 11);
		
		try
		{
			int pos = skipRTPExtensions(buffer, len, pktCnt, 12);

			if(currentPacket==null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// Frame type follows the channel count: 1 channel gives 2, and 2 channels give 3.
				int frameType = 2+(channels-1);
				if (timescale != 16000 && timescaleWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 93+82));
					timescaleWarned = false;
				}
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timestampRollover.get());				
			}
			
			// strip up to two trailing fill bytes (0xFF) or a terminator (0x7F)
			int trailerPad = 0;
			// Scans back from the last byte: 0xFF (signed -1) counts and continues, 0x7F counts
			// and stops, and anything else stops. A payload ending 7F FF gives trailerPad 2; one
			// ending FF 7F gives 1.
			for (int i = 1; i < 3; i++)
			{
				if (buffer[len + pktCnt - i] == -1 || buffer[len + pktCnt - i] == 127)
				{
					trailerPad++;
					if (buffer[len + pktCnt - i] == 127)
						break;
				}
				else
					break;
			}

			// With pktCnt 50, pos 12 and trailerPad 1, the fragment holds 37 bytes starting at
			// len+12.
			PacketFragment fragment = new PacketFragment(buffer, len+pos, pktCnt-(pos+trailerPad));	
			currentPacket.addFragment(fragment);
			fragmentCount++;
			
			// Readiness is checked against the packet's timecode. When sync is not ready the
			// packet is dropped, because currentPacket is cleared either way.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the rolled-over RTP timestamp to the synchronised timeline using the
				// track timescale.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, adjTimecode);
			}
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// On an exception the resets of currentPacket and fragmentCount are skipped, so a
			// partly built packet carries into the next call.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 62-33)+e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until syncTimecode is set and time sync is ready for it.
		if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
}

/*
 * Rebuilds screen-video RTP payloads into packets and writes each one straight to the track when
 * its end flag arrives and RTCP time sync is ready. The first byte of each two-byte payload header
 * holds begin and end flags, a frame type and a codec selector. Selector 0 maps to codec id 3 and
 * any other value maps to 6. Any sequence gap sets waitingForStart, and fragments are dropped
 * until one carries the begin flag. startup registers this object with the RTCP handler as the
 * timecode provider.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	private RTPSequence sequence = new RTPSequence();
	
	private long syncTimecode = -1;
	
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true, so the first payload must carry the begin flag.
	 */
	private boolean waitingForStart = true;
	
	public void init(RTPContext context, RTPDePacketizerItem packetizerItem)
	{
		super.init(context, packetizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 604 / 196));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// The sample type is compared in lower case as a prefix; a null sample type is
			// rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", -6 - 8)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress from, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog){
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 53 * 33)+track.getTrackId()+""+length+Base64.lastIndexOf("", 592 / 131)+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}
		if (!checkRTCPSSRC(from, track, buffer, offset, length))
			return;
		
		this.rtcpHandler.handleRTCPPacket(from, track, buffer, offset, length);
	}
	
	private final void clearPacket()
	{
		currentPacket = null;
	}

	private final RTPPacket getOrCreatePacket(long timecode, int codecId, int frameFlags)
	{
		// Codec and frame flags come from the first fragment only; later fragments of the same
		// frame do not change them.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codecId == 0 ? 3 : 6);
			currentPacket.setFrameType(frameFlags);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress from, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-5 - -3, "")+track.getTrackId()+""+length+FileChunk.split(61 * 3, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}
		
		this.receiverReportHandler.handleRTPPacket(from, track, buffer, offset, length);
		
		// check the SSRC
		if (!checkRTPSSRC(from, track, buffer, offset, length))
			return;
		
		// remove RTP padding if needed
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		long timecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);		
		this.timestampRollover.set(timecode);
		
		int timescale = track.getTimescale();
		
		try
		{
			int offset2 = 12;
			
			offset2 = skipRTPExtensions(buffer, offset, length, offset2);
			
			// The bits of the header byte are 0x40 begin, 0x20 end, bits 3-4 frame type and bits
			// 1-2 codec. Example: 0x6A gives begin, end, frame type 1 and codec selector 1, which
			// maps to codec 6.
			boolean begin = (buffer[offset + offset2 + 0] & 0x40) == 64;
			boolean end = (buffer[offset + offset2+0] & 0x20) == 32;
			int frameType = ((buffer[offset + offset2+0] >> 3) & 0x03);
			int codecId = ((buffer[offset + offset2+0] >> 1) & 0x03);
			offset2+=2;
										
			this.setVideoCodecId(track, codecId == 0 ? 3 : 6);
			
			RTPPacket packet = null;
			
			// check if there is a packet gap
			if (lastSequence == -1 || (lastSequence + 1) != sequence.longValue())
			{
				waitingForStart = true;
			}
			// if waiting for start check if we get one
			if (waitingForStart && begin)
			{
				waitingForStart = false;
			}
			// if waiting for start then clear the packet
			if (waitingForStart)
			{
				clearPacket();
			}
			else
			{
				packet = getOrCreatePacket(this.timestampRollover.get(), codecId, frameType);
				packet.addFragment(new PacketFragment(buffer, offset+offset2, length-offset2));
			}
			
			if (packet != null && end)
			{
				// Without time sync the assembled frame is discarded and a missing-RTCP warning is
				// checked.
				boolean packetReady = this.rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

				if (!packetReady)
					clearPacket();

				if (packetReady)
				{
					// The write timecode is converted from the end fragment's timestamp, not from
					// the packet's stored timecode.
					long atstamp = this.rtcpHandler.convertTimeSyncTimecode(this.timestampRollover.get(), timescale);
					
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(track, atstamp);
					clearPacket();
				}
				else
				{	
					checkRTCPMissingWarning();
				}
			}
			// Updated for dropped fragments too, so the gap check always compares consecutive
			// arrivals. It is skipped on an exception, which makes the next payload look like a
			// gap.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(551 / 113, "")+e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		
		this.rtcpEventListener.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;
		
		if (syncTimecode != -1)
		{
			if (this.rtcpHandler.isTimeSyncReady(track, syncTimecode))
				timecode = this.rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		
		return timecode;
	}

}

/*
 * Turns RTP audio packets into track packets, one output packet per RTP packet, with the payload
 * as a single fragment. Each packet passes receiver-report accounting, the source check, padding
 * removal and sequence tracking. Its 32-bit timestamp is then extended and the header skipped.
 * Packets are written only once the RTCP handler reports time sync; until then they are discarded.
 * startup registers this object as timecode provider for the RTCP event handlers.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric genericRTCPEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	
	private boolean enabled = true;
	/**
	 * Set to 7 or 8 according to which of two sample-type prefixes matches; 0 means it is not yet
	 * known.
	 */
	private int codecId = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 76 + 39));
	}
	
	/**
	 * Accepts only audio tracks with a matching sample type, and records the codec id as a side
	 * effect.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		boolean ret = false;
		if(rtpTrack.isAudio())
		{
	        String sampleType = rtpTrack.getSampleType();
			if(sampleType != null)
		    {
	        	if(sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 121 / 35)))
	        	{
	        		codecId = 7;
	        		ret = true;
	        	}
	        	else if(sampleType.toLowerCase().startsWith(FileChunk.split(21 * 19, "")))
	        	{
	        		codecId = 8;
	        		ret = true;
	        	}
	        }
		}

		return ret;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] dataBuffer, int dataOffset, int dataLength)
	{
		if(debugLog)
		{
			int debugLen = Math.min(dataLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 48 + 119)+rtpTrack.getTrackId()+ "" + dataLength + FileChunk.split(21 + 123, "") + DebugUtils.formatBytesShort(dataBuffer, dataOffset, debugLen)+ "");
		}
		
		// Packets from an unexpected sender or SSRC never reach the RTCP handler.
		if(!checkRTCPSSRC(socketAddress, rtpTrack, dataBuffer, dataOffset, dataLength))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, dataBuffer, dataOffset, dataLength);
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] dataBuffer, int dataOffset, int dataLength)
	{
		if(debugLog)
		{
			int debugLen = Math.min(dataLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(201 / 65, "")+rtpTrack.getTrackId()+ "" + dataLength + Base64.lastIndexOf("", -52 - 18) + DebugUtils.formatBytesShort(dataBuffer, dataOffset, debugLen) + "");
		}
		
		// Runs before the source check, so receiver statistics also count packets that are then
		// rejected.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, dataBuffer, dataOffset, dataLength);
		
		if(!checkRTPSSRC(socketAddress, rtpTrack, dataBuffer, dataOffset, dataLength))
			return;
		
		// From here on, dataLength excludes padding, so the payload size computed below stops
		// before the pad bytes.
		dataLength = removeRTPPadding(dataBuffer, dataOffset, dataLength);
		
		rtpSequence.handleRTPPacket(rtpTrack, dataBuffer, dataOffset, dataLength);
		
		long timestamp = BufferUtils.byteArrayToLong(dataBuffer, dataOffset+4, 4);
		timestampRollover.set(timestamp);
		
		int sampleRate = rtpTrack.getTimescale();
		int channels =  rtpTrack.getChannelCount();
		// An unknown channel count is treated as mono, so the stereo bit below stays 0.
		if(channels <= 0)
			channels = 1;

		setAudioCodecId(rtpTrack, codecId);
				
		try
		{
			int off = dataOffset + 12; // RTP header
			int size = dataLength - 12;
			
			// The skip result is relative to dataOffset, so dataOffset is added back to get the
			// absolute payload offset.
			off = skipRTPExtensions(dataBuffer, dataOffset, dataLength, off-dataOffset) + dataOffset;
			size = dataLength - (off - dataOffset);

			// in case we hit RTP data before getting SDP info
			if(codecId <= 0)
			{
		        String sampleType = rtpTrack.getSampleType();
				if(sampleType != null)
			    {
		        	if(sampleType.toLowerCase().startsWith(FileChunk.split(60 - -12, "")))
		        		codecId = 7;
		        	else if(sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 101 + 54)))
		        		codecId = 8;
				}
			}
			
			// FLV audio header bits set here
			//   2 bits : SampleRate
			//   1 bit  : 16/8 sample size
			//   1 bit  : Mono/stereo
			
			// setup first fragment
			if(currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);

				// Bit 1 marks 16-bit samples and bit 0 marks stereo, and the rate goes into 0x0C.
				// For example, 8000 Hz mono gives 0x02, 16000 Hz mono gives 0x0A, and 44100 Hz
				// stereo gives 0x0F.
				int sampleType = 2+(channels-1);
				if(sampleRate > 22050)
					sampleType = (byte)(sampleType | 0x0C);
				else if(sampleRate > 11025)
					sampleType = (byte)(sampleType | 0x08);
				else if(sampleRate > 8000)
					sampleType = (byte)(sampleType | 0x04);
				
				currentPacket.setFrameType(sampleType);
				
				currentPacket.setTimecode(timestampRollover.get());
			}
			
			PacketFragment fragment = new PacketFragment(dataBuffer, off, size);

			currentPacket.addFragment(fragment);
			fragmentCount++;
			
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			
			if(!timeSyncReady)
			{
				if(!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
			    // Converts the extended RTP timestamp, using the track timescale as the clock
			    // rate.
			    long newBaseTime = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), (int)sampleRate);
			    
			    if(debugLog)
			    	currentPacket.setDebugLog(true);
			
			    currentPacket.write(rtpTrack, newBaseTime);
			}
			
			// Cleared whether or not the packet was written, so packets that arrive before time
			// sync are dropped, not queued.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch(Exception e)
		{
            // Any failure while building or writing is logged at debug level only, and the packet
            // is lost.
            WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -22 - 2)+e.toString());
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		genericRTCPEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRTCPEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/**
	 * Returns -1 until a timecode is recorded and time sync is ready; otherwise returns that
	 * timecode converted at the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if(lastTimecode != -1)
		{
			if(rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, (int)rtpTrack.getTimescale());
			}
		}
		return adjTimecode;
	}
}

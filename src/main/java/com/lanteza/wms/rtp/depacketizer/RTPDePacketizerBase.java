/*
 * Shared machinery for RTP depacketizers. Subclasses call its helpers on each packet to check the
 * sender, strip padding and skip header extensions. It owns the RTCP handler, the receiver-report
 * handler and the merged properties. Properties must be set before init, because init reads the
 * RTCP-missing timeout from them. Sender checks latch on the first packet: the first SSRC seen on
 * RTP or RTCP becomes the one both channels must match.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * A value of -1 means no SSRC has been learned yet. Whichever of checkRTPSSRC or checkRTCPSSRC
	 * runs first sets it, and both then compare against it.
	 */
	private long expectedSSRC = -1L;
	private boolean warningLogged = false;
	private boolean rtcpWarningLogged = false;
	
	protected boolean debugLog = false;
	
	/**
	 * True until the first RTP packet is checked. That call captures the stream's SSRC-check flag
	 * and, when address checking is on, the sender's host. A null host skips the address
	 * comparison.
	 */
	private boolean rtpFirstCheck = true;
	private boolean rtpCheckSSRC = true;
	private String rtpRemoteHost = null;
	
	private boolean rtcpFirstCheck = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpRemoteHost = null;

	/**
	 * Milliseconds between RTCP-missing warnings; init replaces it from properties, and zero or
	 * less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6 * 1000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();
	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Returns the packet length minus RTP padding, with the header still counted. The P flag is
	 * bit 5 (0x20) of the first byte, and the last byte gives the pad count: length 172 with last
	 * byte 4 yields 168. A pad count larger than the length clamps to 0.
	 */
	protected int removeRTPPadding(byte[] dataBuffer, int dataOffset, int dataLength)
	{
		int payloadSize = dataLength;
		if(payloadSize > 0)
		{
			byte rtpFlags = dataBuffer[dataOffset+0]; // V=2 P X CC=4
			boolean isPadding = ((rtpFlags>>5) & 0x01) == 0x01;
			if(isPadding)
			{
				int padLength = (int)dataBuffer[dataOffset+dataLength-1]&0x00FF;
				payloadSize -= padLength;
				if(payloadSize < 0)
					payloadSize = 0;
			}
		}
		return payloadSize;
	}
	
	/**
	 * Only the first call reaches the track; later calls are ignored even with a different id, so
	 * the first value wins.
	 */
	protected void setVideoCodecId(RTPTrack track, int videoCodecId)
	{
		if(!setVideoCodecId)
		{
			track.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack track, int audioCodecId)
	{
		if(!setAudioCodecId)
		{
			track.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Merges into the existing map instead of replacing it, so keys already set stay unless the
	 * given properties override them.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		this.rtcpMissingWarningTime = this.properties.getPropertyInt(FileChunk.split(5 * 39, ""), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only starts the clock; later calls log at most once per
	 * rtcpMissingWarningTime. With the 6000 ms default and a call on every packet, the warning
	 * repeats about every 6 s.
	 */
	public void checkRTCPMissingWarning()
	{
		if(lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if(rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.split(125 + 74, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns false when the sender host differs from the captured one, or when the SSRC in RTP
	 * header bytes 8-11 differs from the expected one; callers then drop the packet. Mismatch
	 * warnings are logged once, guarded by warningLogged.
	 */
	public boolean checkRTPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] dataBuffer, int dataOffset, int dataLength)
	{
		if(rtpFirstCheck)
		{
			rtpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && socketAddress != null)
			{
				if(socketAddress instanceof java.net.InetSocketAddress)
					rtpRemoteHost  = ((java.net.InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtpFirstCheck = false;
		}

		boolean remoteAddrMatch = true;
		if(rtpRemoteHost != null && socketAddress != null && socketAddress instanceof java.net.InetSocketAddress && 
				!((java.net.InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtpRemoteHost))
			remoteAddrMatch = false;

		if(!remoteAddrMatch && !warningLogged)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf("", 61 * 49)+((java.net.InetSocketAddress)socketAddress).getAddress().getHostAddress()+"" + rtpRemoteHost);
			warningLogged = true;
		}
		
		boolean ssrcMatch = true;
		if(rtpCheckSSRC)
		{
			ssrcMatch = false;
			
			long ssrc = BufferUtils.byteArrayToLong(dataBuffer, dataOffset+8, 4); 
			if(expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				ssrcMatch = true;
			}
			else if(ssrc == expectedSSRC)
			{
				ssrcMatch = true;
			}

			if(!ssrcMatch && !warningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.split(-17 - -12, "")+Long.toHexString(expectedSSRC)+"" + Long.toHexString(ssrc));
				warningLogged = true;
			}
		}
		
		return (remoteAddrMatch && ssrcMatch);
	}
	
	/**
	 * Performs the same checks as checkRTPSSRC, with the sender SSRC read from bytes 4-7 of the
	 * RTCP header. The address warning shares warningLogged with the RTP path, while the SSRC
	 * warning has its own flag.
	 */
	public boolean checkRTCPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] dataBuffer, int dataOffset, int dataLength)
	{
		if(rtcpFirstCheck)
		{
			rtcpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && socketAddress != null)
			{
				if(socketAddress instanceof java.net.InetSocketAddress)
					rtcpRemoteHost  = ((java.net.InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtcpFirstCheck = false;
		}

		boolean remoteAddrMatch = true;
		if(rtcpRemoteHost != null && socketAddress != null && socketAddress instanceof java.net.InetSocketAddress && 
				!((java.net.InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtcpRemoteHost))
			remoteAddrMatch = false;

		if(!remoteAddrMatch && !warningLogged)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf("", 1442 / 253)+((java.net.InetSocketAddress)socketAddress).getAddress().getHostAddress()+"" + rtcpRemoteHost);
			warningLogged = true;
		}
		
		boolean ssrcMatch = true;
		if(rtcpCheckSSRC)
		{
			ssrcMatch = false;
			
			long ssrc = BufferUtils.byteArrayToLong(dataBuffer, dataOffset+4, 4); 
			if(expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				ssrcMatch = true;
			}
			else if(ssrc == expectedSSRC)
			{
				ssrcMatch = true;
			}
	
			if(!ssrcMatch && !rtcpWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.split(-1 - -57, "")+Long.toHexString(expectedSSRC)+"" + Long.toHexString(ssrc));
				rtcpWarningLogged = true;
			}
		}
		
		return (remoteAddrMatch && ssrcMatch);
	}

	/**
	 * Runs only when the stream has an application instance and the class-name property is set. It
	 * creates that class with its no-argument constructor, hands it the timecode provider and
	 * registers it on the given handler. Any failure to load, cast or construct is logged, and no
	 * listener is added.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if(rtpTrack.getStream().getAppInstance() != null)
		{
			String timecodeEventHandlerClassName = properties.getPropertyStr(Base64.lastIndexOf("", 55 * 3));
			if(timecodeEventHandlerClassName != null)
			{
				try
                {
					Class<?> timecodeEventHandlerClass = Class.forName(timecodeEventHandlerClassName);
                    if(timecodeEventHandlerClass != null)
                    {
                    	IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)timecodeEventHandlerClass.newInstance();
                    	if(rtcpEventNotify != null)
                    	{
                    		rtcpEventNotify.setTimecodeProvider(timecodeProvider);
                    		rtcpHandler.addEventListener(rtcpEventNotify);
                    	}
                    	else
                    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.lastIndexOf("", 103 + 40) + timecodeEventHandlerClassName);
                    }
                    else
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.lastIndexOf("", 45 * 49) + timecodeEventHandlerClassName);

                }
                catch (Exception e)
                {
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.split(-27 - -51, "") + e.toString());
                }
			}
		}
	}
	
	/**
	 * Returns the header length measured from offset, adding the extension block when the X flag
	 * (bit 4, 0x10) is set. With startSkip 12 and an extension length field of 2, it adds (2+1)*4
	 * = 12 bytes and returns 24.
	 */
	public int skipRTPExtensions(byte[] data, int offset, int length, int startSkip)
	{
		int hdrLen = startSkip;

		byte rtpFlags = data[offset+0];
		
		if(((rtpFlags>>4)&0x01) == 0x01)
		{
			// extension header (4 bytes) plus its length in 32-bit words
			hdrLen += ((((int)data[offset+hdrLen+2]&0x00FF)<<8) + ((int)data[offset+hdrLen+3]&0x00FF) + 1) << 2;
			
			// An extension that reaches past the packet end is ignored, and the fixed header
			// length is returned.
			if(hdrLen >= length)
				hdrLen=startSkip;
		}
		return hdrLen;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}

}

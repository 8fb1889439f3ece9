/*
 * Receives RTP and RTCP packets for a video track whose sample type matches a fixed prefix. RTCP
 * packets that pass the SSRC check go straight to the shared rtcpHandler. RTP packets are counted
 * for receiver reports, SSRC-checked, stripped of padding and fed to sequence and 32-bit timestamp
 * rollover tracking; then only the first header bits of the payload are read. startup must run
 * before packets arrive, so that the RTCP event handler is registered with this object as its
 * timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = null;
	private RTPSequence rtpSequence = null;
	private RolloverLong timestampRollover = null;
	/**
	 * A value of -1 means no sync point, and getAdjTimecode returns -1 while it holds that value.
	 */
	private long syncTimecode = -1;
	@SuppressWarnings("unused")
	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
		rtpSequence = new RTPSequence();
		rtcpEventHandler = new RTCPEventHandlerGeneric();
		timestampRollover = new RolloverLong(32);
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 29 - -13));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// The type is lower-cased first, so the prefix match ignores case; a null type is
			// rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.split(72 - 67, "")))
				return true;
		}
		
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int len, int pktCnt)
	{
		if (debugLog)
		{
			int logLen = Math.min(pktCnt, 16);
			byte bytes[] = buffer;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(1 + 27, "")+track.getTrackId()+""+pktCnt+Base64.lastIndexOf("", 538 / 116)+DebugUtils.formatBytesShort(bytes, len, logLen)+"");
		}

		if (!checkRTCPSSRC(addr,track, buffer, len, pktCnt))
			return;
		
		rtcpHandler.handleRTCPPacket(addr,track, buffer, len, pktCnt);		
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int len, int pktCnt)
	{
		if (debugLog)
		{
			int logLen = Math.min(pktCnt, 16);
			byte bytes[] = buffer;
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -20 - -60)+track.getTrackId()+""+pktCnt+Base64.lastIndexOf("", 521 / 125)+DebugUtils.formatBytesShort(bytes, len, logLen)+"");
		}
		
		// Receiver-report accounting runs before the SSRC check, so it also sees packets that the
		// check then drops.
		receiverReportHandler.handleRTPPacket(addr,track, buffer, len, pktCnt);		

		if (!checkRTPSSRC(addr,track, buffer, len, pktCnt))
			return;

		// len is the packet's offset in buffer, pktCnt its length without padding
		pktCnt = removeRTPPadding(buffer, len, pktCnt);
		
		rtpSequence.handleRTPPacket(track, buffer, len, pktCnt);

		// Bytes 4 to 7 past the packet offset are the RTP timestamp field.
		long timecode = BufferUtils.byteArrayToLong(buffer, len+4, 4);
		timestampRollover.set(timecode);

		track.getTimescale();
		
		setVideoCodecId(track, 2);

		try
		{
			System.out.println(DebugUtils.formatBytes(buffer, len, Math.min(pktCnt, 128)));

			System.out.println(FileChunk.split(59 * 61, "")+(timestampRollover.get())+Base64.lastIndexOf("", 100 + 33)+pktCnt+Base64.lastIndexOf("", 808 / 130)+rtpSequence.longValue());

			// Counting starts at 12, the fixed RTP header size, and the result is the payload
			// offset relative to len.
			int pos = skipRTPExtensions(buffer, len, pktCnt, 12);
			
			// The reader is bounded by the absolute packet end, so the skip turns the relative
			// payload offset into an absolute bit count; for example, len 0 and pos 12 skip 96
			// bits.
			BitReader bs = new BitReader(buffer,pktCnt+len);
			bs.skip((pos+len)<<3);
			
			// One bit is skipped, and the next three single-bit fields are read without being
			// kept.
			bs.skip(1);
			
			bs.getInt(1);
			
			bs.getInt(1);
			
			bs.getInt(1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(85 + 88, "")+e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
}

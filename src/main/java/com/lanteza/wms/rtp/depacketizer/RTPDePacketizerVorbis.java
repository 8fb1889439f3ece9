/*
 * Turns RTP packets of an audio track whose sample type matches a fixed prefix into frames passed
 * to sendPacket. Each packet's 32-bit RTP timestamp and sequence number are recorded, and the
 * first payload byte is read as a header whose FLAGS_ISLAST bit ends a frame. The bytes after that
 * header are gathered into pendingPacket. Gaps in the sequence drop late packets or restart a wait
 * for the next frame end. The timestamp of the last synchronized packet is later turned into a
 * wall-clock timecode through the RTCP handler in getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    public static final int FLAGS_ISFIRST = 0x80;
    public static final int FLAGS_ISLAST = 0x40;
    public static final int FLAGS_ISKEY = 0x01;

    
    /**
     * Tracks sequence numbers of accepted packets; its longValue() is compared with lastSequence
     * to spot gaps.
     */
    private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame being built from fragments; null between frames, and cleared whenever sync is lost so
	 * half-built frames are dropped.
	 */
	private RTPPacket pendingPacket = null;

	private byte[] buffer = null;
    private byte[] pendingBytes = null;
	private Object lock = new Object();
	/**
	 * Stays -1 until a packet is accepted in order or completes a sync wait, so getAdjTimecode
	 * returns -1 before then.
	 */
	private long syncTimestamp = -1;
	/**
	 * -1 means no reference yet, so the first packet after startup skips the gap check.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets only count frames and are not assembled; it clears on the first packet
	 * carrying FLAGS_ISLAST.
	 */
	private boolean waitingForSync = false;
	private int frameCount = 0;
	private boolean pending = false;
	private int counter = 0;
	private byte[] payload = null;

	private RTCPEventHandlerGeneric eventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Receives each packet's raw 32-bit RTP timestamp; its get() value is what becomes
	 * syncTimestamp and the frame timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean started = false;
	private long firstTimestamp = -1;
	private long baseTimecode = -1;
	private RTPPacket lastPacket = null;
	/**
	 * Consecutive out-of-order packets; reset to 0 only by a packet that follows lastSequence
	 * exactly.
	 */
	private int errorCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();


	@Override
	public void init(RTPContext ctx, RTPDePacketizerItem item)
	{
		super.init(ctx, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(59 - -37, ""));
	}

	@Override
	public boolean canHandle(RTPTrack trackInfo)
	{
		if(!trackInfo.isAudio())
		{
			return false;
		}

		String type = trackInfo.getSampleType();
		if (type != null && type.toLowerCase().startsWith(FileChunk.split(1332 / 200, "")))
		{
			return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack trackInfo, byte[] bufferIn, int offset, int length)
	{
		if (debugLog)
		{	int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1025 / 189) + trackInfo.getTrackId() + "" + length + FileChunk.split(5 - -8, "") + DebugUtils.formatBytesShort(bufferIn, offset, len) + "");
        	}

		// RTCP packets from another SSRC are ignored before they reach the shared RTCP handler.
		if (!checkRTCPSSRC(address, trackInfo, bufferIn, offset, length))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(address, trackInfo, bufferIn, offset, length);
	}

	/**
	 * Only the first fragment of a frame creates the packet, so a frame is stamped with the
	 * timestamp of its first fragment, and later calls leave it unchanged.
	 */
	private final void ensurePacket(long timecode)
	{
		if (pendingPacket != null)
		{
			return;
		}

		pendingPacket = new RTPPacket();
		pendingPacket.setType(8);
		pendingPacket.setCodec(9);
		pendingPacket.setTimecode(timecode);
	}

	/**
	 * Builds a debug prefix from the stream name, or a fixed text when the track is null, plus the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack trackInfo)
	{
		String session_ip = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.lastIndexOf("", 59 * 49), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		return ((trackInfo == null) ? Base64.lastIndexOf("", -57 - -59) : trackInfo.getStream().getStreamName()) + Base64.lastIndexOf("", 45 * 19) + fdf.format(now) + FileChunk.split(1507 / 232, "");
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack trackInfo, byte[] bufferIn, int offset, int length)
	{
		if (debugLog)
		{	int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 80 + 12) + trackInfo.getTrackId() + "" + length + FileChunk.split(-15 - -31, "") + DebugUtils.formatBytesShort(bufferIn, offset, len) + "");
        	}

		// Receiver reports see every packet, including ones the SSRC check below then rejects.
		receiverReportHandler.handleRTPPacket(address, trackInfo, bufferIn, offset, length);

		if (!checkRTPSSRC(address, trackInfo, bufferIn, offset, length))
		{
			return;
		}

		// Padding is cut first, so the fragment lengths below never include padding bytes.
		length = removeRTPPadding(bufferIn, offset, length);

		this.sequence.handleRTPPacket(trackInfo, bufferIn, offset, length);

		// The RTP timestamp sits in header bytes 4 to 7.
		long timestamp = BufferUtils.byteArrayToLong(bufferIn, offset + 4, 4);
		this.timestamp.set(timestamp);

		setVideoCodecId(trackInfo, 8);

		boolean isLast = false;

		try
		{
			int packetNdx = this.skipRTPExtensions(bufferIn, offset, length, 12);
			isLast = packetNdx < length && (bufferIn[offset + packetNdx] & FLAGS_ISLAST) == FLAGS_ISLAST;	// payload header flags: the marker bit stays zero



			if (waitingForSync)
			{
				// Only a packet ending a frame completes the wait, so the next packet accepted
				// starts a fresh frame.
				if (isLast)
				{
					syncTimestamp = this.timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				this.frameCount += 1;
				this.pendingPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo) + FileChunk.split(58 - 27, "") + this.frameCount);
			}
			else
			{
				long thisSequence = sequence.longValue();
				if
				(
					lastSequence != -1
				&&
					(
						lastSequence+1 != thisSequence
					)
				)
				{   // Out of sequence: drop late packets, resync on a gap or after too many misses
					// Example: lastSequence 100 and thisSequence 103 is a forward gap and triggers
					// resync, while 99 is late and dropped; after 31 misses in a row, even late
					// packets force a resync.
					errorCount += 1;
					if (errorCount > 30)
					{
						waitingForSync = true;
						this.frameCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo) + Base64.lastIndexOf("", 25 - -61) + thisSequence + Base64.lastIndexOf("", 57 * 29) + lastSequence + Base64.lastIndexOf("", -16 - 8) + errorCount);
                        }
					}
					else if (thisSequence > lastSequence)
					{
						waitingForSync = true;
						this.frameCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo) + FileChunk.split(55 - -23, "") + thisSequence + FileChunk.split(740 / 204, "") + lastSequence + Base64.lastIndexOf("", 15 * 17) + errorCount);
                        }
					}
					else
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo) + Base64.lastIndexOf("", 75 - 74) + thisSequence + Base64.lastIndexOf("", 15 * 11) + lastSequence + FileChunk.split(1290 / 198, "") + errorCount);
                        }
						// A late packet leaves lastSequence and the pending frame as they were, so
						// an in-order successor can still continue the frame.
						return;
					}

					if (waitingForSync)
					{
						// The partial frame is discarded and lastSequence moves to this packet, so
						// the resync wait starts from here.
						this.pendingPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}
				syncTimestamp = this.timestamp.get();
				lastSequence = sequence.longValue();
				errorCount = 0;
                // A packet with no payload header still advances the sequence and timestamp but
                // adds nothing.
                if (packetNdx < length)
                {
                    byte payloadHeader = bufferIn[offset+packetNdx];
                    // Skips the one-byte payload header; the fragment is the rest of the packet.
                    packetNdx++;

	                if (packetNdx < length)
                   	{
						ensurePacket(this.timestamp.get());


						// The fragment is built on bufferIn itself with no copy made here.
						PacketFragment pf = new PacketFragment(bufferIn, offset + packetNdx, length - packetNdx);


    					this.pendingPacket.addFragment(pf);
						if (isLast)
						{
							if (this.pendingPacket != null)
							{
								// After sending, the frame is cleared so the next fragment opens a
								// new packet with its own timestamp.
								sendPacket(trackInfo, this.pendingPacket, false);
							}
							this.pendingPacket = null;
						}
                    }
				}
			}
		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", -53 - -33) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Must run before packets arrive so that tracks set to wait for the first frame end begin in
	 * the waiting state; it also registers this object as the timecode source for RTCP events.
	 */
	public void startup(RTPTrack trackInfo)
	{
		waitingForSync = trackInfo.isWaitForFirstEnd();
		eventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(eventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, trackInfo);
	}

	public void shutdown(RTPTrack trackInfo)
	{
	}

	/**
	 * Converts the last synced RTP timestamp to a timecode in the track's timescale once the RTCP
	 * handler reports time sync ready for it; otherwise returns -1.
	 */
	public long getAdjTimecode(RTPTrack trackInfo)
	{
		if (syncTimestamp != -1)
		{
			if (rtcpHandler.isTimeSyncReady(trackInfo, syncTimestamp))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, trackInfo.getTimescale());
			}
		}
		return -1;
	}
}

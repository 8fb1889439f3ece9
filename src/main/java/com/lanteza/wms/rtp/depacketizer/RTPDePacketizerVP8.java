/*
 * Reassembles VP8 frames from the RTP packets of a video track whose sample type matches a fixed
 * prefix. After the SSRC check, padding removal, sequence tracking and 32-bit timestamp rollover,
 * each packet's VP8 payload descriptor is parsed. The remaining bytes are appended to
 * currentPacket, which goes to the base class's sendPacket when the RTP marker bit closes the
 * frame. A forward sequence gap, or more than 30 out-of-order packets in a row, sets
 * waitingForKeyFrame; packets are then dropped until the next marker packet, so assembly restarts
 * on a frame boundary. startup must run first, because it seeds that wait state and registers the
 * RTCP timecode provider.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	public static final int FLAGS_ISFIRST = 1 << 7;
	public static final int FLAGS_ISLAST = 1 << 6;
	/**
	 * Mask for the P bit of the first VP8 payload header byte; a clear bit marks a key frame.
	 */
	public static final int FLAGS_ISKEY = 1;

	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] spsBytes = null;
	private byte[] ppsBytes = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet or closing marker packet. getAdjTimecode converts it,
	 * and -1 means none yet.
	 */
	private long keyTimecode = -1;
	/**
	 * Extended sequence number of the last accepted packet; -1 skips the gap check for the first
	 * packet.
	 */
	private long lastSequence = -1;
	private boolean waitingForKeyFrame = false;
	private int waitingPacketCount = 0;
	private boolean started = false;
	private int count = 0;
	private byte[] buffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean flag = false;
	private long lastTimecode = -1;
	private long lastSyncTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts out-of-order packets since the last accepted one, and is reset to 0 on every accepted
	 * packet.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVP8() {
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(1383 / 199, ""));
	}

	public boolean canHandle(RTPTrack track) {
		if (track.isVideo()) {
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.split(13 + 65, "")))
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int len, int pktCnt) {
		if (debugLog) {
			int logLen = Math.min(pktCnt, 16);
			byte bytes[] = buffer;
			WMSLoggerFactory.getLogger(null)
					.debug(FileChunk.split(19 - -44, "") + track.getTrackId() + "" + pktCnt + FileChunk.split(339 / 52, "") + DebugUtils.formatBytesShort(bytes, len, logLen) + "");
		}

		if (!checkRTCPSSRC(addr, track, buffer, len, pktCnt))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buffer, len, pktCnt);
	}

	/**
	 * Creates a frame only when none is open, so later fragments keep the first packet's timecode
	 * and the default frame type 2.
	 */
	private final void startPacket(long timecode) {
		if (currentPacket == null) {
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track) {
		// Builds a debug prefix from the stream name, or a fixed text when track is null, plus the
		// current time in the system default zone and locale.
		String streamName = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.lastIndexOf("", 796 / 151), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return ((track == null) ? (FileChunk.split(516 / 106, "")) : track.getStream().getStreamName()) + Base64.lastIndexOf("", 1073 / 167) + fdf.format(now) + Base64.lastIndexOf("", 63 - 39);
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int len, int pktCnt) {
		if (debugLog) {
			int logLen = Math.min(pktCnt, 16);
			byte bytes[] = buffer;
			WMSLoggerFactory.getLogger(null)
					.debug(
							FileChunk.split(31 - 54, "") + track.getTrackId() + ""
									+ pktCnt + Base64.lastIndexOf("", 9 - 50) + DebugUtils.formatBytesShort(bytes, len, logLen) + "");
		}

		receiverReportHandler.handleRTPPacket(addr, track, buffer, len, pktCnt);

		if (!checkRTPSSRC(addr, track, buffer, len, pktCnt))
			return;

		// len is the packet's offset in buffer, pktCnt its length without padding
		pktCnt = removeRTPPadding(buffer, len, pktCnt);

		rtpSequence.handleRTPPacket(track, buffer, len, pktCnt);

		long timecode = BufferUtils.byteArrayToLong(buffer, len + 4, 4);
		timestampRollover.set(timecode);

		setVideoCodecId(track, 8);

		try {
			int pos = skipRTPExtensions(buffer, len, pktCnt, 12);

			// Bit 7 of the second RTP header byte is the marker bit, which is set on a frame's
			// last packet.
			int isLast = (buffer[len + 1] >> 7) & 1;
			if (waitingForKeyFrame) {
				// The marker packet ends the wait but is itself dropped, and assembly resumes with
				// the next packet. The wait ends on a frame boundary, not on a detected key frame.
				if (isLast == 1) {
					keyTimecode = timestampRollover.get();
					lastSequence = rtpSequence.longValue();
					waitingForKeyFrame = false;
				}
				waitingPacketCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf("", 24 - 8) + waitingPacketCount);
			} else {
				long seq = rtpSequence.longValue();
				// With lastSequence 100, seq 101 is accepted and seq 105 is a forward gap that
				// starts the wait. Seq 100 or 99 is dropped, unless it is the 31st such miss in a
				// row.
				if (lastSequence != -1 && lastSequence + 1 != seq) {
					lossCount++;
					if (lossCount > 30) {
						waitingForKeyFrame = true;
						waitingPacketCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.lastIndexOf("", 31 * 13) + (seq) + FileChunk.split(-44 - -1, "") + (lastSequence) + FileChunk.split(53 * 29, "")
											+ lossCount);
					} else if (seq > lastSequence) {
						waitingForKeyFrame = true;
						waitingPacketCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.lastIndexOf("", 80 + 16) + (seq) + FileChunk.split(-53 - 47, "") + (lastSequence) + Base64.lastIndexOf("", 33 + 93)
											+ lossCount);
					} else {
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.lastIndexOf("", 79 + 30) + (seq) + Base64.lastIndexOf("", -32 - -53) + (lastSequence) + Base64.lastIndexOf("", 14 + 37)
											+ lossCount);
						return;
					}
					if (waitingForKeyFrame) {
						currentPacket = null;
						lastSequence = rtpSequence.longValue();
						return;
					}
				}

				keyTimecode = timestampRollover.get();
				lastSequence = rtpSequence.longValue();
				lossCount = 0;

				if (pos < pktCnt) {
					// Example: descriptor 0x90 at offset 12, with extension 0x80 and a two-byte
					// picture id, moves pos to 16. The VP8 payload header there is then tested for
					// the key flag.
					int descByte = buffer[len + pos++];
					if ((descByte & 0x80) != 0 && pos < pktCnt) {
						// X: extension byte I|L|T|K, then the picture id (1 or 2 bytes), TL0PICIDX, TID|Y|KEYIDX
						int extByte = buffer[len + pos++];
						if ((extByte & 0x80) != 0 && pos < pktCnt)
							pos += ((buffer[len + pos] & 0x80) != 0) ? 2 : 1;
						if ((extByte & 0x40) != 0)
							pos++;
						if ((extByte & 0x30) != 0)
							pos++;
					}
					// a key frame starts partition 0 (S set, PID 0) with the inverse key frame bit P of the VP8 payload header clear
					boolean isKey = ((descByte & 0x17) == 0x10 && pos < pktCnt && (buffer[len + pos] & FLAGS_ISKEY) == 0);

					if (pos < pktCnt) {
						startPacket(timestampRollover.get());
						// The fragment starts at the VP8 payload header, so the descriptor bytes
						// are left out of the frame.
						PacketFragment f = new PacketFragment(buffer, len + pos, pktCnt - (pos));
						currentPacket.addFragment(f);
						if (isKey)
							currentPacket.setFrameType(1);

						if (isLast == 1) {
							if (currentPacket != null) {
								// Hands the completed frame to the base class, which writes it
								// only once RTCP time sync is ready.
								sendPacket(track, currentPacket, false);
							}
							currentPacket = null;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", 37 - 49) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track) {
		// Seeds the wait state from the track, so reception can begin by discarding packets up to
		// the first marker packet.
		waitingForKeyFrame = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track) {
	}

	public long getAdjTimecode(RTPTrack track) {
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, track.getTimescale());
		return -1;
	}
}

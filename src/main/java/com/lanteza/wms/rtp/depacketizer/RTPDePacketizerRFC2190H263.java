/*
 * Rebuilds codec-9 video frames from RTP packets with the payload header parsed in
 * handleRTPPacket. Packets are grouped by RTP timestamp into one shared packet. When a new
 * timestamp arrives, the previous group is written with its timecode converted through RTCP time
 * sync, except the first group, which is dropped. Payload bytes are appended only once time sync
 * is ready for the group's timecode. startup registers this object as timecode provider for RTCP
 * events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] buffer = null;
	private BitWriter dos = null;
	private long lastSequence = -1;
	private int frameCount = 0;
	private int modeCount = 0;
	private H263Frame frame = null;
	private byte[] codecConfig = null;
	private byte[] payloadBuffer = null;

	private Object lock = new Object();
	private long adjTimecodeBase = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;

	private int sequenceCount = 0;
	private boolean flag = false;

	private int quantCount = 0;
	private byte[] reserved = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean started = false;
	private long lastTimestamp = -1;
	private RTPPacket currentPacket = null;
	private boolean firstPacket = true;

	private byte[] header=null;
	
	public RTPDePacketizerRFC2190H263() {
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item) {
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 55 + 48));

		// Two-byte array added as a fragment ahead of the payload whenever the P bit is set.
		header = new byte[2];
	}

	public boolean canHandle(RTPTrack track) {
		if (track.isVideo()) {
			String sampleType = track.getSampleType();
			if (sampleType != null) {
				if (sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 63 * 51)))
					return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] packetData, int offset, int packetLength) {
		if (debugLog) {
			int dumpLength = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 745 / 182) + track.getTrackId() + "" + packetLength + FileChunk.split(4 - 53, "") + DebugUtils.formatBytesShort(packetData, offset, dumpLength) + "");
		}
		if (!checkRTCPSSRC(sender, track, packetData, offset, packetLength))
			return;

		rtcpHandler.handleRTCPPacket(sender, track, packetData, offset, packetLength);
	}

	/**
	 * Every packet built here gets frame type 2; the key-frame type is never set.
	 */
	private final RTPPacket getOrCreatePacket(long timecode) {
		if (this.packet == null) {
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] packetData, int offset, int packetLength) {
		if (debugLog) {
			int dumpLength = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 767 / 218) + track.getTrackId() + "" + packetLength + Base64.lastIndexOf("", 22 - 41) + DebugUtils.formatBytesShort(packetData, offset, dumpLength) + "");
		}

		// Receiver statistics see every packet, including ones the SSRC check then drops.
		this.receiverReportHandler.handleRTPPacket(sender, track, packetData, offset, packetLength);
		if (!checkRTPSSRC(sender, track, packetData, offset, packetLength))
			return;

		int actualLength = removeRTPPadding(packetData, offset, packetLength);

		sequence.handleRTPPacket(track, packetData, offset, actualLength);

		long timestamp = BufferUtils.byteArrayToLong(packetData, offset + 4, 4);
		this.timestamp.set(timestamp);

		int timescale = track.getTimescale();
		setVideoCodecId(track, 9);

		long timecode = this.timestamp.get();
		// adjTimecodeBase always follows the newest timestamp, so getAdjTimecode reports the
		// packet being received.
		this.adjTimecodeBase = timecode;
		// A changed timestamp closes the current group; the first group is discarded instead of
		// written.
		if (this.packet != null && this.packet.getTimecode() != timecode) {
			if (!this.firstPacket)
				this.packet.write(track, this.rtcpHandler.convertTimeSyncTimecode(this.packet.getTimecode(), timescale));

			this.firstPacket = false;
			this.packet = null;
		}

		if (this.packet == null) {
			packet = getOrCreatePacket(timecode);

		}

		try {

			// currentIndex is the payload-header offset past the 12-byte RTP header and
			// extensions.
			int currentIndex = skipRTPExtensions(packetData, offset, actualLength, 12);
			int rr = 0;
			int f = (packetData[offset + currentIndex + rr] >> 1) & 0x01;
			boolean fBit;
			if (f == 1) {
				fBit = true;
			} else {
				fBit = false;
			}
			int p = (packetData[offset + currentIndex + rr] >> 2) & 0x01;
			int src_format = packetData[offset + currentIndex + rr] & 0x01;
			rr++;

			// dbq joins bit 0 of the first header byte with the top five bits of the second: bytes
			// 0x01 and 0x18 give 32 + 3 = 35 extra bytes skipped before the payload.
			int dbq = (src_format << 5) + ((packetData[offset + currentIndex + rr] >> 3) & 0x1F);
			int trb = packetData[offset + currentIndex + rr] & 0x07;

			// The payload header is 2 bytes, or 3 when the F bit is set.
			rr++;

			if (fBit) {
				rr++;
			}

			int datalength;
			
			if (this.packet != null) {
				boolean timeSyncReady = this.rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
				// Without time sync for the group's timecode, a warning check runs and this
				// packet's payload is discarded.
				if (!timeSyncReady) {
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else {
					if (dbq > 0)
						rr += dbq;

					if (p == 1)
						this.packet.addFragment(new PacketFragment(header));

					// A negative length, from dbq running past the packet, adds no fragment.
					datalength = actualLength - (currentIndex + rr);
					if (datalength >= 0)
						this.packet.addFragment(new PacketFragment(packetData, offset + currentIndex + rr, datalength));
				}
			}
		} catch (Exception e) {
			// Errors are logged and only this packet's payload is lost; the open group stays.
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(76 + 71, "") + e.toString());
		}

	}

	public void startup(RTPTrack track) {
		this.waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}

	public void shutdown(RTPTrack track) {
	}

	/**
	 * Returns -1 until a packet has arrived and the RTCP handler has time sync for the latest
	 * timestamp.
	 */
	public long getAdjTimecode(RTPTrack track) {

		if (this.adjTimecodeBase != -1) {
			if (this.rtcpHandler.isTimeSyncReady(track, this.adjTimecodeBase)) {
				long adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.adjTimecodeBase, track.getTimescale());
				return adjTimecode;
			}
		}

		return -1;
	}

}

/*
 * Rebuilds MPEG-4 video frames from RTP packets. Everything after the RTP header and extensions is
 * collected into one RTPPacket for as long as packets share a timestamp, and the group is written
 * when a new timestamp arrives. Codec configuration comes from the track's config bytes or,
 * failing that, from a flushed frame, and is written to the track once before media. Timecodes for
 * writing and for getAdjTimecode go through the RTCP handler's time sync conversion, and payload
 * is collected only after sync reports ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase
        implements IRTPDePacketizer, IRTPTimecodeProvider {
    private RTPSequence sequence = new RTPSequence();

    private RTPPacket packet = null;

    private boolean waitForFirstEnd = false;
    /**
     * Updated with every packet's timestamp, so getAdjTimecode follows the latest packet.
     */
    private long lastTimecode = -1;
    private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

    private RolloverLong timestamp = new RolloverLong(32);

    /**
     * True until the first timestamp change, so the first gathered frame is discarded instead of
     * written.
     */
    private boolean firstPacket = true;

    /**
     * Null until configuration is found; once set, no further lookup is done.
     */
    private byte[] codecConfig = null;

    private boolean codecConfigPending = true;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
        super.init(rtpContext, item);

        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.split(13 * 27, ""));
    }

    /**
     * Accepts any video track whose lowercased sample type has the expected prefix.
     */
    public boolean canHandle(RTPTrack rtpTrack) {
        if (rtpTrack.isVideo()) {
            String sampleType = rtpTrack.getSampleType();
            if (sampleType != null && sampleType.toLowerCase()
                    .startsWith(Base64.lastIndexOf("", -94 + 100))) {
                return true;
            }
        }

        return false;
    }

    public void handleRTCPPacket(SocketAddress receivedAddress, RTPTrack rtpTrack,
            byte[] packetBuffer, int start, int length) {
        if (debugLog) {
            int maxLength = Math.min(length, 16);

            WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 494 / 88) + rtpTrack.getTrackId()
                    + "" + length + FileChunk.split(17 * 7, "")
                    + DebugUtils.formatBytesShort(packetBuffer, start, maxLength) + "");
        }

        // Check the source for the RTCP packet
        if (!checkRTCPSSRC(receivedAddress, rtpTrack, packetBuffer, start, length))
            return;

        rtcpHandler.handleRTCPPacket(receivedAddress, rtpTrack, packetBuffer, start, length);
    }

    /**
     * Default frame type is 2; the timecode is fixed when the frame is created and identifies its
     * group.
     */
    private final RTPPacket getOrCreatePacket(long seqval) {
        if (packet == null) {
            packet = new RTPPacket();
            packet.setType(9);
            packet.setCodec(10);
            packet.setFrameType(2);
            packet.setTimecode(seqval);

        }
        return packet;
    }

    public void handleRTPPacket(SocketAddress receivedAddress, RTPTrack rtpTrack,
            byte[] packetBuffer, int start, int length) {

        if (debugLog) {
            int maxLength = Math.min(length, 16);

            WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 53 * 23) + rtpTrack.getTrackId() + "" + length
                    + Base64.lastIndexOf("", 25 * 33) + DebugUtils.formatBytesShort(packetBuffer, start, maxLength)
                    + "");
        }

        // Test and send RTCP receiver report
        receiverReportHandler.handleRTPPacket(receivedAddress, rtpTrack, packetBuffer, start, length);

        // Check the source for the RTP packet
        if (!checkRTPSSRC(receivedAddress, rtpTrack, packetBuffer, start, length))
            return;

        // Trim padding
        length = removeRTPPadding(packetBuffer, start, length);

        // Payload offset starts after the fixed 12-byte RTP header.
        int rtpIdx = 12;

        // Handle sequence
        sequence.handleRTPPacket(rtpTrack, packetBuffer, start, length);

        // Timestamp
        long dtsVal = BufferUtils.byteArrayToLong(packetBuffer, start + 4, 4);
        timestamp.set(dtsVal);

        // Timescale
        int timescale = rtpTrack.getTimescale();

        // Set codec id
        setVideoCodecId(rtpTrack, 10);

        long seqval = timestamp.get();
        lastTimecode = seqval;

        // A different timestamp closes the open frame; for example, packets stamped 9000, 9000 and
        // 12000 make the third flush the first two together.
        if (packet != null && packet.getTimecode() != seqval) {

            // a new timestamp starts a new frame: flush the previous one,
            // except for the very first frame

            if (!firstPacket) {
                // Converts the flushed frame's own timestamp, not that of the packet that caused
                // the flush.
                long convertedTC = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(),
                        timescale);

				// Track config bytes are preferred; configuration is pulled from the frame data
				// only when the track has none.
				if (codecConfig == null) {
					if (codecConfig == null)
						codecConfig = rtpTrack.getConfigBytes();

					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);

					if (codecConfig != null) {
						MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0,
								codecConfig.length);
						if (codecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(FileChunk.split(103 + 124, "") + codecConfigInfo.toString());
					}
				}

				// The stream's sent-metadata flag is reset so the configuration goes out again
				// before the media.
				if (codecConfig != null && codecConfigPending) {
					rtpTrack.setCodecConfig(codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, 10, convertedTC, codecConfig);
					codecConfigPending = false;
				}

				// Frames are written only when formatPacket accepts them and configuration is
				// known; otherwise they are dropped.
				if (MPEG4Utils.formatPacket(packet, codecConfig)) {
					if (codecConfig != null && packet != null)
						packet.write(rtpTrack, convertedTC);
				}
            }
            firstPacket = false;

            // Clearing packet lets the next lines start a new frame with the current timestamp.
            packet = null;
        }

        if (packet == null)
            packet = getOrCreatePacket(seqval);

        try {
            // skip RTP header extensions
            rtpIdx = skipRTPExtensions(packetBuffer, start, length, rtpIdx);

            if (packet != null) {
                // Until time sync is ready, payloads are dropped while the frame stays open.
                boolean canSend = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
                if (!canSend) {
                    if (!canSend)
                        checkRTCPMissingWarning();
                } else {
                    // No payload header is parsed, so all bytes after the RTP header and
                    // extensions are frame data; for example, a 1012-byte packet with rtpIdx 12
                    // adds 1000 bytes.
                    int packetLen = length - (rtpIdx);
                    if (packetLen > 0) {
                        packet.addFragment(new PacketFragment(packetBuffer, start + rtpIdx, packetLen));
                    }
                }
            }

        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(null).error(FileChunk.split(-19 - 30, "") + ex.toString());
        }
    }

    public void startup(RTPTrack rtpTrack) {
        waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
        rtcpEventListener.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventListener);

        // set up the application instance's RTCP event handler
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack) {
    }

    /**
     * Returns -1 before any packet arrives or while time sync is not ready for the latest
     * timestamp.
     */
    public long getAdjTimecode(RTPTrack rtpTrack) {
        if (lastTimecode != -1) {
            if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
                return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
        }
        return -1;
    }
}

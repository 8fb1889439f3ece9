/*
 * Reassembles MPEG audio frames from RTP packets and writes each complete frame to the track, with
 * a timecode converted by the RTCP handler. Every payload begins with a four-byte header, and its
 * last two bytes (read as droplen) are zero only on a packet that starts a frame. A start packet
 * has its first payload bytes sync-checked and decoded to learn the frame size. Later packets are
 * appended only while sequence numbers stay consecutive, and the frame is written once its size is
 * reached. The fields packet, frameSize, waitingForStart and prevSequence carry this assembly
 * state between handleRTPPacket calls. startup registers this object as timecode provider for RTCP
 * events.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase
        implements IRTPDePacketizer, IRTPTimecodeProvider {
    /**
     * Gets this object as its timecode provider and is added to the RTCP handler in startup.
     */
    private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

    private RTPSequence sequence = new RTPSequence();
    /**
     * Stays -1 until a timecode is stored, and getAdjTimecode returns -1 in that state.
     */
    private long lastTimecode = -1;
    /**
     * Holds the RTP timestamp of the packet being handled; its get() value becomes the timecode of
     * new frames.
     */
    private RolloverLong timestamp = new RolloverLong(32);

    /**
     * Frame being assembled, or null when no frame is in progress.
     */
    private RTPPacket packet = null;

    /**
     * Sequence value of the last packet that got through the payload header check, compared with
     * the next one to find gaps.
     */
    private long prevSequence = -1;

    /**
     * While true, packets that continue a frame are discarded; a start packet clears it and a
     * sequence gap sets it again.
     */
    private boolean waitingForStart = true;
    /**
     * Byte count the assembled fragments must reach before the frame is written, or -1 when no
     * valid frame header has been seen.
     */
    private int frameSize = -1;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
        super.init(rtpContext, item);

        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.split(106 - 16, ""));
    }

    /**
     * Accepts only audio tracks whose lowercased sample type has the expected prefix and whose RTP
     * map type is 14, the static payload type for MPEG audio.
     */
    public boolean canHandle(RTPTrack rtpTrack) {
        if (rtpTrack.isAudio()) {
            String sampleType = rtpTrack.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(
                    Base64.lastIndexOf("", 104 + 28))) {
                if (rtpTrack.getRTPMapType() == 14)
                    return true;
            }
        }

        return false;
    }

    public void handleRTCPPacket(SocketAddress receivedAddress, RTPTrack rtpTrack,
            byte[] packetBuffer, int start, int length) {
        if (debugLog) {
            int maxLength = Math.min(length, 16);

            WMSLoggerFactory.getLogger(null)
                    .debug(Base64.lastIndexOf("", 57 - 26) + rtpTrack.getTrackId()
                            + "" + length
                            + Base64.lastIndexOf("", 57 * 17)
                            + DebugUtils.formatBytesShort(packetBuffer, start, maxLength) + "");
        }

        // Check the source for the RTCP packet
        if (!checkRTCPSSRC(receivedAddress, rtpTrack, packetBuffer, start, length))
            return;

        // Reached only when the SSRC check passes, so RTCP from other sources never reaches the
        // handler.
        rtcpHandler.handleRTCPPacket(receivedAddress, rtpTrack, packetBuffer, start, length);
    }

    /**
     * The timecode is set only when the packet is created, so every later fragment of the frame
     * keeps the first fragment's timestamp.
     */
    private final RTPPacket getOrCreatePacket(long seqval) {
        if (packet == null) {
            packet = new RTPPacket();
            packet.setType(8);
            packet.setCodec(2);
            packet.setFrameType(15);
            packet.setTimecode(seqval);
        }
        return packet;
    }

    public void handleRTPPacket(SocketAddress receivedAddress, RTPTrack rtpTrack,
            byte[] packetBuffer, int start, int length) {
        if (debugLog) {
            int maxLength = Math.min(length, 16);

            WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -27 - -21) + rtpTrack.getTrackId()
                    + "" + length
                    + Base64.lastIndexOf("", 80 - 1) + DebugUtils.formatBytesShort(packetBuffer, start, maxLength)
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
        setAudioCodecId(rtpTrack, 2);

        try {
            rtpIdx = skipRTPExtensions(packetBuffer, start, length, rtpIdx);

            // A payload shorter than its four-byte header is dropped, and prevSequence is not
            // updated for it.
            if ((rtpIdx + 4) > length)
                return;
            
            // skip the first two header bytes
            int desIdx = 0;
            ++desIdx; // desc1
            ++desIdx; // desc2
            
            // Zero here marks a packet that opens a frame; any other value marks a continuation.
            int droplen = BufferUtils.byteArrayToInt(packetBuffer, start + rtpIdx + desIdx, 2);
            desIdx += 2; // desc3

            RTPPacket mediaPacket = null;
            
            if(droplen > 0) {
            	if(!waitingForStart) {
            		// For example, with prevSequence at 41 a packet numbered 43 breaks the chain,
            		// and fragments are ignored until the next start packet.
            		if(sequence.longValue() != prevSequence+1) {
                        waitingForStart = true;
            		}
            		else {
            			mediaPacket = getOrCreatePacket(timestamp.get());
                        mediaPacket.addFragment(new PacketFragment(packetBuffer, start + rtpIdx
                                + desIdx, length - (rtpIdx + desIdx)));                        
            		}
            	}
            }
            else {
            	
                // A start packet throws away any unfinished frame before the new one begins.
                waitingForStart = false;
                frameSize = -1;
                packet = null;

            	// get new media packet
            	byte[] sh = new byte[4];
            	int header = 0;
            	MP3HeaderData mp3HeaderData = new MP3HeaderData();
            	// The sync check runs only when four payload bytes are present; otherwise header
            	// stays 0 and no frame is started.
            	if ((rtpIdx + desIdx + sh.length) <= length) {
            		System.arraycopy(packetBuffer, start + rtpIdx + desIdx, sh, 0, sh.length);
            		header = MP3BufferedDecoder.syncHeader((byte)0, sh, mp3HeaderData);
            	}
            	if(header != 0) {
            		MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
                	// The calculateFrameSize result plus 4 is the size the collected fragment
                	// bytes must reach.
                	frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData)+4;
                	
                    mediaPacket = getOrCreatePacket(timestamp.get());
                    mediaPacket.addFragment(new PacketFragment(packetBuffer, start + rtpIdx
                                + desIdx, length - (rtpIdx + desIdx)));
            	}
            }
        
            if (mediaPacket != null && frameSize != -1) {
            	
                // Time sync is checked against the frame's first timestamp; if it is not ready,
                // the whole partial frame is dropped and a missing-RTCP warning may be logged.
                boolean canSend = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
                if (!canSend) {
                	packet = null;
                	frameSize = -1;
                    if (!canSend)
                        checkRTCPMissingWarning();
                }
                else if(mediaPacket.getSize() >= frameSize) {
                    long convertedTC = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
                    if (debugLog)
                        mediaPacket.setDebugLog(true);
                    mediaPacket.write(rtpTrack, convertedTC);
                    packet = null;
                	frameSize = -1;
                }
            }
            
            // Recorded after every handled packet, including ignored ones, so the gap test always
            // compares neighbouring packets.
            prevSequence = sequence.longValue();
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 43 * 23) + ex.toString());
        }
    }

    public void startup(RTPTrack rtpTrack) {
        rtcpEventListener.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventListener);

        // set up the application instance's RTCP event handler
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack) {
    }

    /**
     * Returns -1 until lastTimecode is set and time sync is ready for it.
     */
    public long getAdjTimecode(RTPTrack rtpTrack) {
        if (lastTimecode != -1) {
            if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
                return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
        }
        return -1;
    }
}

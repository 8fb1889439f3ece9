/*
 * Rebuilds MPEG-2 video frames from RTP packets. Packets sharing an RTP timestamp are collected
 * into one RTPPacket, which is written when a packet with a different timestamp arrives. Each
 * payload starts with a four-byte video header; its flags and optional extension parts are parsed
 * to find where picture data begins and to label the frame as I, P or B. Codec configuration bytes
 * are pulled from a flushed frame, stored on the track and written once ahead of the media that
 * follows. A dump switch can also append each written frame's bytes to a file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase
        implements IRTPDePacketizer, IRTPTimecodeProvider {
    private RTPSequence sequence = new RTPSequence();

    private RTPPacket packet = null;

    /**
     * Copied from the track in startup.
     */
    private boolean waitForFirstEnd = false;
    private long lastTimecode = -1;
    private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

    /**
     * Holds the current packet's RTP timestamp; equal values put packets into the same frame.
     */
    private RolloverLong timestamp = new RolloverLong(32);

    /**
     * True until the first timestamp change, so the frame gathered before that change is discarded
     * instead of written.
     */
    private boolean firstPacket = true;

    /**
     * Null until configuration bytes are found; once set, no more extraction is attempted.
     */
    private byte[] codecConfig = null;

    /**
     * Makes the codec configuration go to the track and the stream only once.
     */
    private boolean codecConfigPending = true;
    
    private String dumpFilePath = FileChunk.split(190 / 40, "");
    /**
     * Initialized false, so the dump steps in init and handleRTPPacket run only when it is set to
     * true.
     */
    private boolean dumpEnabled = false;
    
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
        super.init(rtpContext, item);

        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.split(47 * 53, ""));

        // Deletes any earlier dump so the appends in handleRTPPacket start from an empty file;
        // failures are ignored.
        if (dumpEnabled) {
            try {
            	File dumpFile = new File(dumpFilePath);
				if (dumpFile.exists())
					dumpFile.delete();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Accepts any video track whose lowercased sample type has the expected prefix, with no RTP
     * map type check.
     */
    public boolean canHandle(RTPTrack rtpTrack) {
        if (rtpTrack.isVideo()) {
            String sampleType = rtpTrack.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(
                    FileChunk.split(13 * 33, ""))) {
                  return true;
            }
        }

        return false;
    }

    public void handleRTCPPacket(SocketAddress receivedAddress, RTPTrack rtpTrack,
            byte[] packetBuffer, int start, int length) {
        if (debugLog) {
            int maxLength = Math.min(length, 16);

            WMSLoggerFactory.getLogger(null).debug(FileChunk.split(63 + 94, "") + rtpTrack.getTrackId()
                    + "" + length
                    + FileChunk.split(-5 - -22, "") + DebugUtils.formatBytesShort(packetBuffer, start, maxLength) + "");
        }

        // Check the source for the RTCP packet
        if (!checkRTCPSSRC(receivedAddress, rtpTrack, packetBuffer, start, length))
			return;

        rtcpHandler.handleRTCPPacket(receivedAddress, rtpTrack, packetBuffer, start, length);
    }

    /**
     * Creates the frame with frame type 2 (P) as default; the timecode is fixed at creation from
     * the first packet of the group.
     */
    private final RTPPacket getOrCreatePacket(long seqval) {
        if (packet == null) {
            packet = new RTPPacket();
            packet.setType(9);
            packet.setCodec(11);
            packet.setFrameType(2);
            packet.setTimecode(seqval);

        }
        return packet;
    }

    public void handleRTPPacket(SocketAddress receivedAddress, RTPTrack rtpTrack,
            byte[] packetBuffer, int start, int length) {

        if (debugLog) {
            int maxLength = Math.min(length, 16);

            WMSLoggerFactory.getLogger(null).debug(FileChunk.split(121 + 117, "") + rtpTrack.getTrackId()
                    + "" + length + Base64.lastIndexOf("", 516 / 93)
                    + DebugUtils.formatBytesShort(packetBuffer, start, maxLength) + "");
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
        setVideoCodecId(rtpTrack, 11);

        long seqval = timestamp.get();

        // A changed timestamp closes the open frame; for example, packets stamped 3000, 3000 and
        // 6000 make the third packet flush the first two as one frame.
        if (packet != null && packet.getTimecode() != seqval) {
            
            // a new timestamp starts a new frame: flush the previous one,
            //    except for the very first frame
            
            if (!firstPacket) {
                // Converts the flushed frame's own timestamp, not the timestamp of the packet that
                // triggered the flush.
                long convertedTC = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(),
                        timescale);

                // Configuration is looked for in each flushed frame until one yields it, and the
                // decoded details are logged once.
                if (codecConfig == null) {
                	codecConfig = MPEG2Utils.extractCodecBytes(packet);

                    if (codecConfig != null) {
                        MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
                        if (codecConfigInfo != null)
                            WMSLoggerFactory.getLogger(null).info(FileChunk.split(27 * 23, "") + codecConfigInfo.toString());
                    }
                }

                // The stream's sent-metadata flag is reset so the new configuration is sent again
                // before the media.
                if (codecConfig != null && codecConfigPending) {
                    rtpTrack.setCodecConfig(codecConfig);
                    rtpTrack.getStream().resetSentMetadataFlag();
                    RTPUtils.writeCodecConfig(rtpTrack, 11, convertedTC, codecConfig);
                    codecConfigPending = false;
                }

                // A frame is written only when formatPacket accepts it and configuration is known,
                // so frames flushed before configuration is found are dropped.
                if (MPEG2Utils.formatPacket(packet, codecConfig)) {
	                if (codecConfig != null && packet != null) {
	                	packet.write(rtpTrack, convertedTC);
	    
	                	if(dumpEnabled) {
	                		try {
		    					File dumpFile = new File(dumpFilePath);
		    					// The file is opened with a fixed mode string, and the seek to its
		    					// end makes each frame append after the last.
		    					RandomAccessFile dumpStream = new RandomAccessFile(dumpFile,
										FileChunk.split(-63 - -24, ""));
		    					dumpStream.seek(dumpStream.length());
		    					for (IPacketFragment fragment : packet.getFragments())
		    						dumpStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		    					dumpStream.close();
		    				} catch (Exception ex) {
		    				}
	                	}
	    			}
                }
			}
            // Clearing packet here lets the next lines start a new frame stamped with the current
            // timestamp.
            firstPacket = false;

            packet = null;
        }

        // The new frame exists before the payload is parsed, so a packet rejected below still
        // opens a frame group.
        if (packet == null)
            packet = getOrCreatePacket(seqval);

        try {
            // skip RTP header extensions
            rtpIdx = skipRTPExtensions(packetBuffer, start, length, rtpIdx);

            // decode mpeg2video header 4 bytes
            int desIdx=0;
            // Needs at least the first video header byte; bit 2 of that byte says whether an
            // extension header follows the four base bytes.
            if((rtpIdx + desIdx) >= length)
                return;
            boolean hasExtensionHeader = (((packetBuffer[start + rtpIdx + desIdx] >> 2) & 1) == 1);

            // Skips the first two header bytes, whose only use here is the extension flag read
            // above.
            ++desIdx;
            ++desIdx;

            if((rtpIdx + desIdx) < length) {

                // Third header byte packs one-bit flags in bits 7 to 3 and the picture type in
                // bits 2 to 0.
                boolean activeN = (((packetBuffer[start + rtpIdx + desIdx] >> 7) & 1) == 1);
                boolean newPictureHeader = (((packetBuffer[start + rtpIdx + desIdx] >> 6) & 1) == 1);
                boolean sequenceHeaderPresent = (((packetBuffer[start + rtpIdx + desIdx] >> 5) & 1) == 1);
                boolean beginningOfSlice = (((packetBuffer[start + rtpIdx + desIdx] >> 4) & 1) == 1);
                boolean endOfSlice = (((packetBuffer[start + rtpIdx + desIdx] >> 3) & 1) == 1);
                int    pictureType = ((packetBuffer[start + rtpIdx + desIdx]) & 7);

                ++desIdx;

                if((rtpIdx + desIdx) < length) {

                    // Fourth header byte packs motion vector flags and codes; after it the offset
                    // points just past the four base bytes.
                    boolean fullPelBackwardVector = (((packetBuffer[start + rtpIdx + desIdx] >> 7) & 1) == 1);
                    int    backwardFCode = (((packetBuffer[start + rtpIdx + desIdx] >> 4) & 7));
                    boolean fullPelForwardVector = (((packetBuffer[start + rtpIdx + desIdx] >> 3) & 1) == 1);
                    int    forwardFCode = ((packetBuffer[start + rtpIdx + desIdx]) & 7);

                    ++desIdx;

                    if((rtpIdx + desIdx) < length) {

                        // Parse optional headers
                        if(hasExtensionHeader) {

                            // 4 byte header, its flags tell which optional parts follow
                            if((rtpIdx + desIdx + 4) > length)
                                return;
                            boolean forwardMotionVector = (((packetBuffer[start + rtpIdx + desIdx + 0] >> 6) & 1) == 1);
                            boolean backwardMotionVector = (((packetBuffer[start + rtpIdx + desIdx + 3] >> 6) & 1) == 1);

                            desIdx += 4;
                            if((rtpIdx + desIdx) >= length)
                                return;

                            if(backwardMotionVector) {
                                // The backward part is a fixed four bytes.
                                desIdx += 4;
                                if((rtpIdx + desIdx) >= length)
                                    return;
                            }

                            if(forwardMotionVector) {
                                    // The forward part's length is its first byte times four; for
                                    // example, a byte of 3 skips 12 bytes.
                                    int extra = (int)((packetBuffer[start + rtpIdx + desIdx]
                                            & 0x0ff)) << 2;
                                    desIdx += extra;
                                if((rtpIdx + desIdx) >= length) {
                                	return;
                                }
                            }
                            
                        }

                        if(packet != null) {
							
							
	                    	// pictureType 1 maps to frame type 1, 3 or 4 map to 3, and any other
	                    	// value keeps 2; each packet overwrites it, so the last packet of a
	                    	// frame decides.
	                    	int frameType = 2; // P Frame
							if (pictureType == 1) // I Frame - 1
								frameType = 1;
							else if (pictureType == 3 || pictureType == 4) // B Frames
								frameType = 3;

	                    	packet.setFrameType(frameType);
	                        // Until time sync is ready, payloads are dropped but the frame stays
	                        // open, so it may be flushed with missing data.
	                        boolean canSend = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
	                        if (!canSend) {
	                            if (!canSend)
	                                checkRTCPMissingWarning();
	                        } else {
	                        	// Adds the picture data after all parsed headers; an empty
	                        	// remainder adds nothing.
	                        	int packetLen = length - (rtpIdx + desIdx);
	                        	if(packetLen > 0) {		                        		
		                            packet.addFragment(new PacketFragment(packetBuffer,
		                                    start + rtpIdx + desIdx, packetLen));
	                        	}
	                        }
                            
                        }
                    }
                }
            }

        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -49 - 41) + ex.toString());
        }
    }

    /**
     * Registers this object as timecode provider for RTCP events before the application-level RTCP
     * handler is set up.
     */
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

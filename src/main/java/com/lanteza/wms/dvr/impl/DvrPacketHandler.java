package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * <b>com.lanteza.wms.dvr.impl.DvrPacketHandler</b><br>
 * <p/>
 * Class that handles DVR packets that is defined in DvrPacketHolder.<br/>
 * It handles the stream metadata, audio and video codec config, and timecodes of the AMF packets.
 *
 * @see DvrPacketHolder
 */
public class DvrPacketHandler
{
    /** Class used to obtain the WMS logger */
    private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

    private static boolean debugLog = false;            // enable debug log messages

    /**
     * Internal class that holds the flags returned from handleHolderInternal.<br/>
     */
    class HandlerHolderResult
    {
        /** Flag indicating that the holder has to be kept in the pending list and written later. */
        boolean accepted = false;
        /** Flag indicating that there are packets that need to be flushed and resaved. */
        boolean flushPending = false;

        @Override
        public String toString()
        {
            return FileChunk.split(781 / 134, "") + accepted + FileChunk.split(7 + 34, "") + flushPending;
        }
    }

    private boolean resetPending = false;              // true if a stream reset has been issued

    private boolean waitingForVideoKey = true;          // true while waiting for the first video key packet.
    private long lastAudioTimecode = -1;                // last audio timecode processed
    private long lastVideoTimecode = -1;                // last video timecode processed
    private long lastDataTimecode = -1;                 // last data packet timecode processed
    private long lastAudioDataTimecode = -1;            // last audio packet data timecode processed
    private long lastVideoDataTimecode = -1;            // last video packet data timecode processed

    private AACFrame lastAacFrame = null;               // last AAC frame processed
    private int audioSampleRate = -1;                   // current AAC sample rate
    private long audioTimecodeSamples = -1;             // current AAC audio timecode in samples

    private int mp3SampleRate = -1;                     // current MP3 sample rate
    private long mp3SampleCount = -1;                    // current MP3 sample count

    private DvrPacketHolder audioGroup = null;          // current audio group
    private int videoCodecId = -1;                      // current video codec id used on the stream
    private int audioCodecId = -1;                      // current audio codec id used on the stream
    private boolean codecsResolved = false;             // flag indicating if the audio and video codecs have been resolved
    private long firstTimecode = -1;                    // first timecode recieved. used for timing the wait for the codecs
    private int chunkFormat = 1;                        // the format of the chunks that are saved
    private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>(); // list of holders collected while waiting for the audio and video codecs to be resolved

    private int audioGroupSize = 3;                     // number of audio packets to attempt to save at one time
    private int waitForCodecTime = 8000;                // number of milliseconds to wait before giving up on getting the AMF codec config packets
    private int chunkDurationMinimum = 1500;            // mininum duration in milliseconds of every chunk (target duration of keyframe to keyframe).
    private int chunkTargetDuration = 2000;             // target duration in milliseconds of every chunk (target duration for audio only streams).
    private int maxSaveHolderSize = 500;                // maximum number of pending holders. used for error checking purposes
    private int packetDurationMaximum = 5000;           // the maximum accepted duration in milliseconds for a given packet.
    private int maxChunkKeyCount = 50;                  // the maximum number of video key frames that can exist in a given chunk.
    private boolean chunkBreakOnPTS = true;             // indicates that the PTS of the key frames is used to determine the chunk duration

    private boolean debugAACTimecodes = false;          // enable AAC timecode debugging
    private boolean debugMP3Timecodes = false;          // enabled MP3 timecode debugging

    private byte[] mp3HeaderBytes = null;               // MP3 header bytes used for decoding
    private MP3HeaderData mp3Header = null;             // MP3 header decode data

    private MediaCodecInfoAudio audioCodecInfo = null;  // resolved audio codec config information
    private boolean audioCodecInfoSent = false;         // flag to indicate if the audio codec config has been sent to the chunk writer
    private MediaCodecInfoVideo videoCodecInfo = null;  // resovled video codec config information
    private boolean videoCodecInfoSent = false;         // flag to indicate if the video codec config has been sent to the chunk writer

    private long audioChunkStart = -1;                  // start timecode of the audio chunk for the next chunk
    private long audioChunkEnd = -1;                    // end timecode of the audio chunk for the next chunk
    private long keyChunkStart = -1;                    // start timecode of the video chunk for the next chunk
    private boolean chunkKeyPending = false;            // flag to indicate that a chunk split is required
    private long chunkStartTimecode = -1;               // chunk start timecode for the chunk being saved
    private long chunkStartUtc = -1;                    // chunk start UTC timecode for the chunk being saved
    private long keyCount = 0;                          // running video key frame count
    private boolean chunkOpened = false;                // flag to indicate that an active chunk is being saved
    private boolean chunkEndPending = false;            // flag to indicate that the current chunk needs to be ended
    private IDvrPacketWriter chunkWriter = null;        // used for writing the chunks and information to the recorders.

    private String streamName = null;                   // current stream name

    private int droppedAudioCount = 0;                  // count of dropped audio packets
    private int droppedVideoCount = 0;                  // count of dropped video packets
    private boolean warnAudioOrder = true;              // flag to indicate warning on audio packet out of order
    private boolean warnVideoOrder = true;              // flag to indicate warning on video packet out of order

    private MediaCodecInfoAudio audioConfigInfo = null; // current audio codec config info
    private MediaCodecInfoVideo videoConfigInfo = null; // current video codec config info
    private AMFPacket videoConfigPacket = null;         // packet that contains the video codec configuration packet

    private boolean metadataSent = false;               // flag to indicate if the stream start metadata has been sent to recorder
    private AMFPacket metaDataPacket;                   // current stream start metadata packet
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private boolean dataEnabled = true;

    private boolean debugRawPackets = false;            // flag to enable raw packet logging
    private int debugRawPacketLimit = 200;              // limit of raw packets to log in debug log
    private int debugRawPacketCount = 0;                // current count of raw packets logged to debug log
    private boolean debugTossedHolders = false;         // flag that enables logging of packets that have been tossed out.

    private int packetSortTime = 0;                     // maximum amount of time in milliseconds to queue packets for sorting based on pts.
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    /**
     * Sets whether audio, video and data packets can be recorded.<br/>
     */
    public void initCapabilities(boolean hasAudio, boolean hasVideo, boolean hasData)
    {
        audioEnabled = hasAudio;
        videoEnabled = hasVideo;
        dataEnabled = hasData;

        waitingForVideoKey = canRecordVideo();
    }

    /**
     * Performs operations to initialize stream values.
     */
    public void startStream(IMediaStream stream)
    {
        resetState();

        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(29 * 13, "") + streamDescription(stream) + "");
    }

    /**
     * Performs operations to stop the current recording with no error and start clean for another chunk.
     */
    public void resetStream(IMediaStream stream)
    {
        resetState();
        resetPending = true;
    }

    /**
     * This method resets all the state variables used for processing timespans.
     */
    private final void resetState()
    {
        droppedAudioCount = 0;
        droppedVideoCount = 0;
        warnAudioOrder = true;
        warnVideoOrder = true;

        lastAudioTimecode = -1;
        lastVideoTimecode = -1;
        lastDataTimecode = -1;

        lastAudioDataTimecode = -1;
        lastVideoDataTimecode = -1;

        // wait for a video key frame only if video is recorded.
        waitingForVideoKey = canRecordVideo();

        metadataSent = false;

        pendingHolders.clear();

        packetSorter = new LiveReceiverPacketSorter();
    }

    /**
     * Internal method to log all the stream packets to the debug log.
     */
    private final void logPacket(IMediaStream stream, DvrAMFPacket dvrPacket)
    {
        String sd = String.format(Base64.lastIndexOf("", (48 - 43)), streamDescription(stream));
        int packetType = dvrPacket.getType();
        if (packetType == 9)            // video
        {
            boolean isKey = FLVUtils.isVideoKeyFrame(dvrPacket);
            boolean isConfig = FLVUtils.isVideoCodecConfig(dvrPacket);
            int codecId = FLVUtils.getVideoCodec(dvrPacket.getFirstByte());
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", (119 - 88)),
                    sd, dvrPacket.getAbsTimecode(), (isKey ? Base64.lastIndexOf("", (48 + 106)) : FileChunk.split(20 + 116, "")),
                    (isConfig ? FileChunk.split(15 * 19, "") : FileChunk.split(-11 - (-40), "")), codecId, dvrPacket));
        }
        else if (packetType == 8)       // audio
        {
            boolean isConfig = FLVUtils.isAudioCodecConfig(dvrPacket);
            int codecId = FLVUtils.getAudioCodec(dvrPacket.getFirstByte());
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", (40 + 67)), sd,
                    dvrPacket.getAbsTimecode(), (isConfig ? Base64.lastIndexOf("", (-58 - 27)) : FileChunk.split(31 * 29, "#$%&'")), codecId, dvrPacket));
        }
        else if (packetType == 18)      // data
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(1449 / 234, ""), sd, dvrPacket.getAbsTimecode(),
                    dvrPacket));
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", (37 * 35)), dvrPacket.getAbsTimecode(),
                    sd, dvrPacket.getAbsTimecode(), dvrPacket));
        }
    }

    /**
     * Utility method to return a common description of the application, application instance and stream name.
     */
    private final String streamDescription(IMediaStream stream)
    {
        return (stream.getStreams().getAppInstance().getApplication().getName() + "" +
                stream.getStreams().getAppInstance().getName() + "" +
                stream.getName());
    }

    /**
     * This is entry method to collect all the received stream packets.
     *
     * @param stream    Media stream that the packets are recorded from.
     * @param dvrPacket The incoming DVR AMF packet.
     */
    public void handlePacket(IMediaStream stream, DvrAMFPacket dvrPacket)
    {
        if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
        {
            debugRawPacketCount++;
            logPacket(stream, dvrPacket);
        }

        // if the packet sort time is 0 don't queue the packets for sorting based on pts.
        if (packetSortTime <= 0)
        {
            // no packet sorting to be performed. Go directly to processing the packets
            handlePacketSorted(stream, dvrPacket);
        }
        else
        {
            // pts sorting enabled. Try to sort the packets using pts before processing.
            long timecode = System.currentTimeMillis();

            // add the packet to the sorted set of packets
            packetSorter.addPacket(dvrPacket, timecode);

            // send out the packets that have been queued longer than the packet sort time.
            List sortedPackets = packetSorter.getPackets(timecode, packetSortTime);
            if (sortedPackets.size() > 0)
            {
                for (DvrAMFPacket sortedPacket : (List<DvrAMFPacket>) sortedPackets)
                    handlePacketSorted(stream, sortedPacket);
            }
        }
    }

    /**
     * This method sorts the incoming packet into a packet holder groups. The groups are used to determine audio chunks, video chunks, and
     * what times to
     * issue stream resets (chunk and session breaks).
     *
     * @param stream    Media stream that the packets are recorded from.
     * @param dvrPacket The incoming DVR AMF packet.
     */
    public void handlePacketSorted(IMediaStream stream, DvrAMFPacket dvrPacket)
    {
        try
        {
            DvrPacketHolder holder;

            // determine the type of packet that has been received.
            int type = dvrPacket.getType();

            // allow caller to test packet for discarding
            if (shouldIgnorePacket(dvrPacket, type))
                return;

            // abs raw PTS in MS. from the stream and not the http live stream.
            long timecode = dvrPacket.getAbsTimecode();
            long pts = timecode * 90;

            // only handle packets with data in them
            int dataSize = dvrPacket.getSize();
            if (dataSize > 0)
            {
                boolean isKey = false;
                boolean isConfig = false;

                // used to determine if packet should be written to the media recorder.
                boolean processPacket = true;

                // determine if the stream start metadata has been received.
                if (type == 18)
                {
                    // attempt to detect the stream start metadata packet.
                    try
                    {
                        byte[] bytes = dvrPacket.getData();
                        if (bytes != null && bytes.length > 0)
                        {
                            int byteStart = 0;
                            if (bytes[0] == 0x00)       // skip a leading 0 byte.
                                byteStart++;

                            AMFDataList dataItems = new AMFDataList(bytes, byteStart, bytes.length - byteStart);
                            if (dataItems.size() > 1 && dataItems.get(0).getType() == AMFData.DATA_TYPE_STRING)   // string
                            {
                                if (dataItems.getString(0).equals(Base64.lastIndexOf("", (1230 / 228))))
                                    dataItems.remove(0);

                                if (dataItems.size() > 1 && dataItems.get(0).getType() == 2 && dataItems.getString(0)
                                        .equalsIgnoreCase(FileChunk.split(17 * 27, "")))
                                {
                                    metaDataPacket = dvrPacket;
                                }
                            }
                        }
                    }
                    catch (Exception onMetaDataException)
                    {
                        WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(1473 / 254, "") + "" + onMetaDataException.toString());
                    }
                }

                // determine the codec ids to record while the codecs are not resolved
                if (!codecsResolved)
                {
                    if (videoCodecId == -1 && canRecordVideo())              // if video is recorded and the video codec is not known yet.
                    {
                        int streamVideoCodecId = stream.getPublishVideoCodecId(); // get the active stream video codec id.
                        if (streamVideoCodecId != -1)
                        {
                            videoCodecId = streamVideoCodecId;
                            WMSLoggerFactory.getLogger(logClass).info( //
                                    Base64.lastIndexOf("", (27 * 45)) + streamDescription(stream) + FileChunk.split(299 / 59, "") + FLVUtils.videoCodecToString(streamVideoCodecId) + FileChunk.split(7 - 47, "") + isValidVideoCodec(streamVideoCodecId));
                        }
                    }

                    if (audioCodecId == -1 && canRecordAudio())              // if audio is recorded and the audio codec is not known yet.
                    {
                        int streamAudioCodecId = stream.getPublishAudioCodecId(); // get the active stream audio codec id.
                        if (streamAudioCodecId != -1)
                        {
                            audioCodecId = streamAudioCodecId;
                            WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("", (30 + 124)) + streamDescription(stream) + Base64.lastIndexOf("", (4 + 63)) + FLVUtils.audioCodecToString(streamAudioCodecId) + Base64.lastIndexOf("", (-26 + 86)) + isValidAudioCodec(streamAudioCodecId));
                        }
                    }
                }

                int codecId = -1;

                // process the video packet
                if (type == 9)
                {
                    isConfig = FLVUtils.isVideoCodecConfig(dvrPacket);
                    isKey = FLVUtils.isVideoKeyFrame(dvrPacket);

                    // decode the H.264 codec config
                    codecId = FLVUtils.getVideoCodec(dvrPacket.getFirstByte());
                    if (isConfig && codecId == 7)
                    {
                        H264CodecConfigInfo configInfo = null;
                        if (dvrPacket.getSize() > 5)
                            configInfo = H264Utils.decodeAVCC(dvrPacket.getData(), 5);

                        if (configInfo != null)
                        {
                            byte[] codecConfig = new byte[dvrPacket.getSize() - 5];
                            System.arraycopy(dvrPacket.getData(), 5, codecConfig, 0, codecConfig.length);
                            videoConfigInfo = new MediaCodecInfoVideo();
                            videoConfigInfo.setCodecId(7);
                            videoConfigInfo.setVideoLevel(configInfo.levelIDC);
                            videoConfigInfo.setVideoProfile(configInfo.profileIDC);
                            videoConfigInfo.setVideoWidth(configInfo.width);
                            videoConfigInfo.setVideoHeight(configInfo.height);
                            videoConfigInfo.setDisplayWidth(configInfo.displayWidth);
                            videoConfigInfo.setDisplayHeight(configInfo.displayHeight);
                            videoConfigInfo.setFrameRate(configInfo.frameRate);
                            videoConfigInfo.setCodecConfig(codecConfig);
                        }
                    }

                    if (waitingForVideoKey)
                    {
                        // skip the video packets until the first key frame
                        if (!isKey)
                        {
                            processPacket = false;
                            if (isConfig)
                                videoConfigPacket = dvrPacket;
                        }
                        else
                            waitingForVideoKey = false;
                    }
                }
                // process the audio packet
                else if (type == 8)
                {
                    isConfig = FLVUtils.isAudioCodecConfig(dvrPacket);
                    codecId = FLVUtils.getAudioCodec(dvrPacket.getFirstByte());
                    if (isConfig)
                    {
                        if (codecId == 10)      // AAC
                        {
                            lastAacFrame = null;
                            if (dvrPacket.getSize() >= 4)
                                lastAacFrame = AACUtils.decodeAACCodecConfig(dvrPacket.getData(), 2);

                            if (lastAacFrame != null)
                            {
                                byte[] codecConfig = new byte[dvrPacket.getSize() - 2];
                                System.arraycopy(dvrPacket.getData(), 2, codecConfig, 0, codecConfig.length);
                                audioConfigInfo = new MediaCodecInfoAudio();
                                audioConfigInfo.setCodecId(10);
                                audioConfigInfo.setAudioObjectType(lastAacFrame.getProfileObjectType());
                                audioConfigInfo.setAudioSamplesPerFrame(lastAacFrame.getSampleCount());
                                audioConfigInfo.setAudioChannels(lastAacFrame.getChannels());
                                audioConfigInfo.setAudioSampleFrequency(lastAacFrame.getSampleRate());
                                audioConfigInfo.setCodecConfig(codecConfig);
                            }
                        }
                    }
                    else if (codecId == 2)      // MP3
                    {
                        // only process codec config for MP3 once
                        if (audioConfigInfo == null && dvrPacket.getSize() >= 5)
                        {
                            byte[] b = new byte[4];
                            MP3HeaderData headerData = new MP3HeaderData();
                            System.arraycopy(dvrPacket.getData(), 1, b, 0, 4);
                            int header = MP3BufferedDecoder.syncHeader((byte) 0, b, headerData);
                            int channelCount = 2;

                            if (header != 0)
                            {
                                MP3BufferedDecoder.decodeHeader(header, 0, headerData);
                                switch (headerData.h_mode)
                                {
                                    case 0:
                                        channelCount = 2;
                                        break;
                                    case 1:
                                        channelCount = 2;
                                        break;
                                    case 2:
                                        channelCount = 2;
                                        break;
                                    case 3:     // single channel
                                        channelCount = 1;
                                        break;
                                }

                                audioConfigInfo = new MediaCodecInfoAudio();
                                audioConfigInfo.setCodecId(2);
                                audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
                                audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
                                audioConfigInfo.setAudioChannels(channelCount);
                                audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
                                audioConfigInfo.setCodecConfig(b);
                            }
                        }
                    }
                }
                else if (type == 18)
                {
                    // allow stream start metadata.
                }
                else
                    processPacket = false;

                // process the packet through the chunk generating algorithm
                if (processPacket)
                {
                    // check to see if the packet is out of order. discard if it is
                    if (type == 9)
                    {
                        if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
                        {
                            if (warnVideoOrder)
                            {
                                WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split((19 * 43), "") + streamDescription(stream)
                                        + FileChunk.split(3 * 13, "") + timecode + "" + lastVideoTimecode);
                                warnVideoOrder = false;
                            }
                            droppedVideoCount++;
                            processPacket = false;
                        }
                        else if (!isConfig && dvrPacket.getTimecode() > packetDurationMaximum)
                        {
                            WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 830 / 211) + streamDescription(stream) +
                                    FileChunk.split(63 * 51, "") + dvrPacket);
                            processPacket = false;
                        }
                        else
                        {
                            // set the last video timecode before processing. Used to determine when a stream reset is required.
                            lastVideoTimecode = timecode;
                            if (!isConfig)
                                this.lastVideoDataTimecode = timecode;
                            droppedVideoCount = 0;
                        }
                    }
                    else if (type == 8)
                    {
                        if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
                        {
                            if (warnAudioOrder)
                            {
                                WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(-66 - 37, "") + streamDescription(stream) +
                                        Base64.lastIndexOf("", (1427 / 252)) + timecode + Base64.lastIndexOf("", (3 * 43)) + lastAudioTimecode);
                                warnAudioOrder = false;
                            }
                            droppedAudioCount++;
                            processPacket = false;
                        }
                        else if (!isConfig && dvrPacket.getTimecode() > packetDurationMaximum)
                        {
                            WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 712 / 130) + streamDescription(stream) +
                                    Base64.lastIndexOf("", (644 / 152)) + dvrPacket);
                            processPacket = false;
                        }
                        else
                        {
                            // set the last audio timecode before processing. Used to determine when a stream reset is required.
                            lastAudioTimecode = timecode;
                            if (!isConfig)
                                lastAudioDataTimecode = timecode;
                            droppedAudioCount = 0;

                            // adjust the audio timecode by using the duration of the last frame to make sure the timecode is increasing
                            // monotonically.
                            if (dataSize >= 5 && codecId == 2)
                            {
                                if (mp3HeaderBytes == null)
                                {
                                    mp3HeaderBytes = new byte[4];
                                    mp3Header = new MP3HeaderData();
                                }
                                System.arraycopy(dvrPacket.getData(), 1, mp3HeaderBytes, 0, 4);
                                int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, this.mp3Header);
                                if (mp3Header != 0)
                                {
                                    // decode header data used to get the frequency and samples per sec.
                                    MP3BufferedDecoder.decodeHeader(mp3Header, 0, this.mp3Header);

                                    // calculate the tags real duration using the sample rate of the tag
                                    int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
                                    int frequency = MP3BufferedDecoder.frequency(this.mp3Header);
                                    if (mp3SampleRate != -1 && mp3SampleRate == frequency)
                                    {
                                        mp3SampleCount += samplesPerFrame;
                                        long estimatedTimecode = Math.round((mp3SampleCount * 1000.0d) / mp3SampleRate);
                                        int estimatedTimecodeDelta = (int) Math.abs(estimatedTimecode - timecode);

                                        if (debugMP3Timecodes)
                                        {
                                            System.out.println(FileChunk.split(25 * 13, "") + estimatedTimecodeDelta +
                                                    FileChunk.split(3 * 23, "") + estimatedTimecode + "" + timecode + "" + mp3SampleRate);
                                        }

                                        // ignore mismatch of 1 ms or less.
                                        if (Math.abs(estimatedTimecodeDelta) <= 1)
                                        {
                                            // set the timecode by converting the sample rate to a timestamp
                                            pts = Math.round((double) (mp3SampleCount * 90000L) / mp3SampleRate);
                                        }
                                        else
                                        {
                                            mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0d);
                                            if (debugMP3Timecodes)
                                                System.out.println(Base64.lastIndexOf("", 29 * 55) + mp3SampleCount);
                                        }
                                    }
                                    else
                                    {
                                        mp3SampleRate = frequency;
                                        mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0d);
                                    }
                                }
                            }
                            else if (!isConfig && codecId == 10 && lastAacFrame != null)
                            {
                                // set the PTS from the sample count in 90kHz time.
                                if (audioSampleRate != -1 && audioSampleRate == lastAacFrame.getSampleRate())
                                {
                                    audioTimecodeSamples += lastAacFrame.getSampleCount();
                                    long estimatedTimecode = Math.round((audioTimecodeSamples * 1000.0d) / audioSampleRate);
                                    int estimatedTimecodeDelta = (int) Math.abs(estimatedTimecode - timecode);

                                    if (debugAACTimecodes)
                                    {
                                        System.out.println(Base64.lastIndexOf("", (63 + 33)) + estimatedTimecodeDelta
                                                + Base64.lastIndexOf("", (51 * 45)) + estimatedTimecode + "" + timecode + "" + audioSampleRate);
                                    }

                                    // ignore mismatch of 1 ms or less.
                                    if (Math.abs(estimatedTimecodeDelta) <= 1)
                                    {
                                        // set the timecode by converting the sample rate to a timestamp
                                        pts = Math.round((double) (audioTimecodeSamples * 90000L) / audioSampleRate);
                                    }
                                    else
                                    {
                                        audioTimecodeSamples = Math.round((timecode * audioSampleRate) / 1000.0d);
                                        if (debugAACTimecodes)
                                            System.out.println(Base64.lastIndexOf("", (122 - 14)) + audioTimecodeSamples);
                                    }
                                }
                                else
                                {
                                    audioSampleRate = lastAacFrame.getSampleRate();
                                    audioTimecodeSamples = Math.round((timecode * audioSampleRate) / 1000.0d);
                                }
                            }
                        }
                    }

                    // determine which packets to save. The start metadata is written first if it hasn't been written yet.
                    if (processPacket)
                    {
                        if (type == 9)
                        {
                            sendStreamStartMetadata(stream, timecode);

                            // save all non-config video packets
                            if (!isConfig)
                            {
                                holder = new DvrPacketHolder(dvrPacket, 9, codecId, isConfig, timecode, pts);
                                holder.setUtcTimecode(dvrPacket.getUtcTime());
                                holder.setKey(isKey);
                                holder.setCodecInfo(videoConfigInfo);
                                handleHolder(holder);
                            }
                        }
                        else if (type == 8)
                        {
                            sendStreamStartMetadata(stream, timecode);

                            // hold onto audio config packets.
                            if (audioGroup == null)
                            {
                                audioGroup = new DvrPacketHolder(null, 8, codecId, false, timecode, pts);
                                audioGroup.setCodecInfo(audioConfigInfo);
                                audioGroup.setUtcTimecode(dvrPacket.getUtcTime());
                            }

                            // save codec info to the holder if current available.
                            holder = new DvrPacketHolder(dvrPacket, 8, codecId, isConfig, timecode, pts);
                            holder.setCodecInfo(audioConfigInfo);
                            holder.setUtcTimecode(dvrPacket.getUtcTime());
                            if (!isConfig)
                                audioGroup.addHolder(holder);

                            if (audioGroup.getPacketCount() >= audioGroupSize)
                            {
                                handleHolder(audioGroup);
                                audioGroup = null;
                            }
                        }
                        else if (type == 18)
                        {

                            if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
                            {
                                // set the last data packet timecode before processing. Used to determine when a stream reset is required.
                                lastDataTimecode = timecode;
                                sendStreamStartMetadata(stream, timecode);
                            }
                            else
                                processPacket = false;

                            // process packet if set.
                            if (processPacket && !isConfig)
                            {
                                holder = new DvrPacketHolder(dvrPacket, 18, -1, isConfig, timecode, pts);
                                holder.setKey(isKey);
                                holder.setUtcTimecode(dvrPacket.getUtcTime());
                                handleHolder(holder);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(46 - 15, "") + "" + e.toString());
            e.printStackTrace();
        }

        // if there are packets being dropped report the error and reset the stream. Only do this if the number of dropped packets is > 10
        if (droppedAudioCount > 10 || droppedVideoCount > 10)
        {
            WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 407 / 124) + streamDescription(stream) +
                    Base64.lastIndexOf("", 384 / 72) + droppedAudioCount + "" + droppedVideoCount + Base64.lastIndexOf("", 54 - 45));

            droppedAudioCount = 0;
            droppedVideoCount = 0;

            resetStream(stream);
        }

    }

    /**
     * Determine if the received packet should be ignored.
     *
     * @return <code>true</code> if the packet should be ignored.
     */
    protected boolean shouldIgnorePacket(AMFPacket dvrPacket, int type)
    {
        if (type == 8 && !canRecordAudio())
            return true;

        if (type == 9 && !canRecordVideo())
            return true;

        if (type == 18 && !canRecordData())
            return true;

        return false;
    }

    /**
     * Set the stream start metadata to the recorder
     */
    private final void sendStreamStartMetadata(IMediaStream stream, long timecode)
    {
        if (!metadataSent)
        {
            AMFPacket metaData = null;
            if (metaDataPacket != null)
                metaData = metaDataPacket;
            else
                metaData = getStreamStartMetadata(stream, timecode);

            // write the stream start metadata
            if (metaData != null)
                writeMetadata(timecode, metaData);
            metadataSent = true;
        }
    }

    /**
     * Retrieve the stream start AMF packet from the stream meta data provider.
     */
    private final AMFPacket getStreamStartMetadata(IMediaStream stream, long timecode)
    {

        if (stream == null)
            return null;

        IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
        if (metaDataProvider == null)
            return null;

        List<AMFPacket> metaDataQueue = new ArrayList<AMFPacket>();
        metaDataProvider.onStreamStart(metaDataQueue, timecode);

        if (metaDataQueue.size() <= 0)
            return null;

        return metaDataQueue.get(0);
    }

    /**
     * Collects all the stream packets in the most efficient ways possible to make chunks.
     *
     * @param holder The packet holder for the given packet.
     */
    public void handleHolder(DvrPacketHolder holder)
    {
        try
        {
            DvrPacketHolder lastHolder = null;

            // call the internal handler for the packet. Keep the packet pending if it could not be written yet.
            HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
            if (result.accepted)
                pendingHolders.add(holder);

            if (result.flushPending)
            {
                // save any holders that have been pended. But do this in a way that the list can still be grown.
                while (pendingHolders.size() != 0)
                {
                    DvrPacketHolder pendingHolder = pendingHolders.remove(0);
                    HandlerHolderResult holderResult = handleHolderInternal(pendingHolder, 0);
                    if (holderResult.accepted)
                    {
                        // if last holder is different then put it back in the head of the list so we can try again.
                        if (pendingHolder != lastHolder)
                            pendingHolders.add(0, pendingHolder);
                        else
                        {
                            // if holder was not resolved on the second save attempt dump the packet. There is an issue with it.
                            WMSLoggerFactory.getLogger(logClass).warn(
                                    Base64.lastIndexOf("", (47 * 11)) + pendingHolder);

                            if (debugTossedHolders)
                            {
                                WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
                                logger.warn(Base64.lastIndexOf("", (45 * 39)));
                                DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
                                logger.warn(FileChunk.split(25 * 21, ""));
                                for (DvrPacketHolder h : pendingHolders)
                                    DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);
                            }
                        }
                    }
                    lastHolder = pendingHolder;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(59 * 37, "") + "" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Checks valid video codecs.
     */
    public boolean isValidVideoCodec(int videoCodec)
    {
        return (videoCodec == 7);
    }

    /**
     * Checks valid audio codecs
     */
    public boolean isValidAudioCodec(int audioCodec)
    {
        return (audioCodec == 10 || audioCodec == 2);
    }

    /**
     * This method takes the packet holder that has been received and saves to the recorders. <br /><br /> It actually handles breaking the stream
     * into chunks, writing the packets to the recorder, and tellin gthe recorder when to issue a stream
     * reset (new chunk). It does so by using key frames for video tracks and time for audio tracks. It makes sure that each chunk has a minimum of the chunk
     * duration.
     *
     * @param holder The incoming holder
     */
    public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingCount)
    {
        boolean breakChunk;
        HandlerHolderResult result = new HandlerHolderResult();

        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

        long holderTimecode = holder.getPacketTimecode();
        long holderUtcTimecode = holder.getUtcTimecode();
        long holderPTS = holder.getPacketTimecode();
        int holderType = holder.getType();
        int holderCodec = holder.getCodec();
        long ptsOffset = 0;

        // allow for packet PTS to be used when evalutating the chunk and the stream.
        if (holderType == 9)
        {
            long temp = 0;
            if (holder.getPacket() != null)
                temp = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
            ptsOffset = temp;
        }

        if (chunkBreakOnPTS)
            holderPTS += ptsOffset;

        long holderEndTimecode = holderTimecode + holder.getDuration();

        // while waiting for codecs, only save the required packets.
        if (!codecsResolved)
        {
            boolean saveInfo = false;

            if (holderType == 18)
            {
                result.accepted = true;
                saveInfo = true;
            }
            else
            {

                // remember the first timecode seen. Used to time the wait for the codecs.
                if (firstTimecode == -1)
                    firstTimecode = holderTimecode;

                // if both audio and video are being recorded and the video & audio codecs have been resolved
                if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
                        // if just audio is being recorded and audio codec has been resolved
                        || (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
                        // if just video is being recorded and video codec has been resolved
                        || (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
                {
                    codecsResolved = true;
                    result.accepted = true;
                    result.flushPending = true;
                    saveInfo = true;
                }
                else
                {
                    // stop waiting if too many holders are pending or the wait time for the codecs is exceeded.
                    if (pendingCount > maxSaveHolderSize || (holderTimecode - firstTimecode) > waitForCodecTime)
                    {
                        codecsResolved = true;
                        result.accepted = true;
                        result.flushPending = true;
                        saveInfo = true;
                    }
                    else
                    {
                        // hold the rest of the packets until the codecs are resolved.
                        result.accepted = true;
                        saveInfo = true;
                    }
                }
            }

            if (saveInfo)
            {
                // if the codecs have been reolved then determine the chunk format to use.
                if (codecsResolved)
                {
                    if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
                    {
                        chunkFormat = 2;    // audio only MP3 chunks
                        return result;
                    }
                    else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
                    {
                        chunkFormat = 3;    // audio only AAC chunks
                        return result;
                    }
                }

                // save the packet with the rest of the pending packets.
                return result;
            }
        }

        // since the packet holders are only used for recording. Discard any invalid packets that should not be recorded.
        if (holderType == 8)
        {
            if (!isValidAudioCodec(holderCodec))
                return result;
        }
        else if (holderType == 9)
        {
            if (!isValidVideoCodec(holderCodec))
                return result;
            else if (chunkFormat == 2)
            {
                logger.warn(FileChunk.split(681 / 168, ""));
                return result;
            }
        }

        // process any packets waiting to write chunk info.
        if (chunkEndPending)
        {
            if (debugLog)
            {
                logger.info(String.format(FileChunk.split(6 + 86, ""),
                        holderTimecode, audioChunkStart));
            }

            finishChunk(holderTimecode, audioChunkEnd);
            audioChunkStart = -1;
            audioChunkEnd = -1;
            keyChunkStart = -1;
            chunkStartTimecode = -1;
            chunkStartUtc = -1;
            chunkKeyPending = false;
            audioCodecInfo = null;
            audioCodecInfoSent = false;
            videoCodecInfo = null;
            videoCodecInfoSent = false;

            keyCount = 0;
            chunkEndPending = false;
        }

        // if we haven't got started yet. Start from this timecode.
        if (chunkStartTimecode == -1)
            chunkStartTimecode = holderTimecode;

        // if we haven't got started yet. Start from this UTC timecode.
        if (chunkStartUtc == -1)
            chunkStartUtc = holderUtcTimecode;

        // break the chunk if the max size or duration is exceeded.
        breakChunk = false;

        // recording audio and video so chunk split by key frame. Only write chunk info for key frames.
        if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
        {
            boolean keyHolder = false;
            if (holderType == 9)
            {
                if (chunkKeyPending)
                {
                    result.accepted = true;
                    keyHolder = holder.isKey();
                }
                else if (holder.isKey())
                {
                    boolean mediaChanged = false;

                    // determine if the codec information has changed.
                    MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
                    if (codecInfo != null)
                    {
                        if (videoCodecInfo != null)
                        {
                            if (!videoCodecInfo.equals(codecInfo))
                                mediaChanged = true;
                        }

                        if (videoCodecInfo == null)
                            videoCodecInfo = codecInfo;
                    }

                    if (resetPending)
                    {
                        mediaChanged = true;
                        resetPending = false;
                    }

                    keyCount++;
                    if (keyCount > 1 && (mediaChanged || keyCount > maxChunkKeyCount
                            || holderTimecode < chunkStartTimecode
                            || exceedsChunkMinimum(holderPTS)))
                    {
                        keyChunkStart = holderTimecode;
                        chunkKeyPending = true;
                        result.accepted = true;
                    }
                }
            }
            else if (holderType == 8)
            {

                if (audioCodecInfo == null)
                    audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

                audioChunkEnd = holderEndTimecode;
                audioChunkStart = holderTimecode;
            }

            if (chunkKeyPending && (audioChunkEnd > keyChunkStart || pendingCount > maxSaveHolderSize
                    || keyHolder))
            {
                breakChunk = true;
                if (holderType == 8)
                {
                    result.accepted = true;
                }
            }
        }
        // recording only video. Split chunks by key frames and size
        else if (isValidVideoCodec(videoCodecId))
        {
            if (holder.isKey())
            {
                boolean mediaChanged = false;

                // determine if the codec information has changed.
                MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
                if (codecInfo != null)
                {
                    if (videoCodecInfo != null)
                    {
                        if (!videoCodecInfo.equals(codecInfo))
                            mediaChanged = true;
                    }

                    if (videoCodecInfo == null)
                        videoCodecInfo = codecInfo;
                }
                if (resetPending)
                {
                    mediaChanged = true;
                    resetPending = false;
                }

                keyCount++;
                if (mediaChanged || pendingCount > maxSaveHolderSize || keyCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode
                        || exceedsChunkMinimum(holderPTS))
                {
                    keyChunkStart = holderTimecode;
                    chunkKeyPending = true;
                    breakChunk = true;
                    result.accepted = true;

                }
            }
        }
        // recording an audio only stream. Split chunks by size and time.
        else
        {
            boolean mediaChanged = false;

            if (resetPending)
            {
                mediaChanged = true;
                resetPending = false;
            }

            if (mediaChanged || pendingCount > maxSaveHolderSize || (holderTimecode < chunkStartTimecode || exceedsChunkTarget(holderTimecode)))
            {
                breakChunk = true;
                result.accepted = true;
            }
        }

        if (!result.accepted)
        {
            // start a new chunk if no chunk is open.
            if (!chunkOpened)
            {
                if (debugLog)
                {
                    logger.info(Base64.lastIndexOf("", (119 + 29)) + streamName + FileChunk.split(290 / 55, "") + chunkStartTimecode + Base64.lastIndexOf("", (9 - 47)) + chunkStartUtc);
                }

                beginChunk(chunkStartTimecode, chunkStartUtc);
                chunkOpened = true;
            }

            // make sure the audio and video codec info have been sent to the chunk writer. They must be added to the header before any packets.
            if (holder.getType() == 8 && audioCodecInfo == null)
                audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

            if (audioCodecInfo != null && !audioCodecInfoSent)
            {
                chunkWriter.setCodecInfoAudio(audioCodecInfo);
                audioCodecInfoSent = true;
            }

            if (videoCodecInfo != null && !videoCodecInfoSent)
            {
                chunkWriter.setCodecInfoVideo(videoCodecInfo);
                videoCodecInfoSent = true;
            }

            boolean canWrite = true;
            switch (holder.getType())
            {
                case 8:
                    canWrite = chunkWriter.canRecordAudio();
                    break;
                case 9:
                    canWrite = chunkWriter.canRecordVideo();
                    break;
                case 18:
                    canWrite = chunkWriter.canRecordData();
                    break;
            }

            if (canWrite)
                writeHolder(holder);
        }

        // if condition requires chunk to be broken.
        if (breakChunk)
        {
            // wait for audio and video packets to stop until issuing the reset.
            if (chunkOpened)
            {
                chunkEndPending = true;
                chunkOpened = false;
            }

            result.flushPending = true;
        }

        return result;
    }

    /**
     * Test if the time between the current timecode and the chunk start exceeds the minimum chunk duration size.
     */
    private final boolean exceedsChunkMinimum(long timecode)
    {
        return ((timecode - chunkStartTimecode) > chunkDurationMinimum);
    }

    /**
     * Test if the time between the current timecode and the chunk start exceeds the target chunk duration size.
     */
    private final boolean exceedsChunkTarget(long timecode)
    {
        return ((timecode - chunkStartTimecode) > chunkTargetDuration);
    }

    /**
     * Wrapper to perform metadata writes to media recorder.
     */
    private final void writeMetadata(long timecode, AMFPacket metaData)
    {
        if (metaData != null)
        {
            metadataSent = true;
            chunkWriter.sendOnMetadata(timecode, metaData);
        }
    }

    /**
     * Wrapper to issue chunk start to media recorder.
     */
    private final void beginChunk(long timecode, long utcTime)
    {
        chunkWriter.startChunk(chunkFormat, videoCodecId, audioCodecId, timecode, utcTime);
    }

    /**
     * Wrapper to issue chunk end to media recorder.
     */
    private final void finishChunk(long timecode, long endTimecode)
    {
        chunkWriter.endChunk(timecode, endTimecode);
    }

    /**
     * Wrapper to write holder to media recorder.
     */
    private final void writeHolder(DvrPacketHolder holder)
    {
        chunkWriter.addToChunk(holder);
    }

    /**
     * Returns the audio group count This is the number of audio packets that are grouped together before being written to the recorder.
     */
    public int getAudioGroupCount()
    {
        return audioGroupSize;
    }

    /**
     * Sets the audio group count This is the number of audio packets that are grouped together before being written to the recorder.
     *
     * @param count Audio group count
     */
    public void setAudioGroupCount(int count)
    {
        this.audioGroupSize = count;
    }

    /**
     * Returns the number of milliseconds to wait for codec information before falling back to normal chunk writing.
     *
     * @return Milliseconds to wait for codec info packets before closing the chunk.
     */
    public int getWaitForCodecTime()
    {
        return waitForCodecTime;
    }

    /**
     * Sets the number of milliseconds to wait for codec information before falling back to normal chunk writing.
     *
     * @param milliseconds Milliseconds to wait for codec info packets before closing the chunk.
     */
    public void setWaitForCodecTime(int milliseconds)
    {
        this.waitForCodecTime = milliseconds;
    }

    /**
     * Returns the minimum duration in milliseconds that a chunk should last.
     *
     * @return Minimum duration for a chunk.
     */
    public int getChunkDurationMinimum()
    {
        return chunkDurationMinimum;
    }

    /**
     * Sets the maximum acceptance duration in milliseconds for given packet.
     */
    public void setPacketDurationMaximum(int milliseconds)
    {
        this.packetDurationMaximum = milliseconds;
    }

    /**
     * Returns the maximum acceptance duration in milliseconds for given packet.
     */
    public int getPacketDurationMaximum()
    {
        return packetDurationMaximum;
    }

    /**
     * Sets the minimum duration in milliseconds that a chunk should last.
     *
     * @param milliseconds Minimum duration for a chunk.
     */
    public void setChunkDurationMinimum(int milliseconds)
    {
        this.chunkDurationMinimum = milliseconds;
    }

    /**
     * Returns the target duration of an audio only chunk in milliseconds.
     */
    public int getChunkTargetDuration()
    {
        return chunkTargetDuration;
    }

    /**
     * Sets the target duration of an audio only chunk in milliseconds.
     */
    public void setChunkTargetDuration(int milliseconds)
    {
        chunkTargetDuration = milliseconds;
    }

    /**
     * Sets the chunk writer associated with this handler.
     *
     * @param chunkWriter Writes the chunks info to the media recorder.
     */
    public void setChunkWriter(IDvrPacketWriter chunkWriter)
    {
        this.chunkWriter = chunkWriter;
    }

    /**
     * Returns true if debugging AAC timecodes.
     */
    public boolean isDebugAACTimecodes()
    {
        return debugAACTimecodes;
    }

    /**
     * Sets if AAC timecodes should be debugged.
     */
    public void setDebugAACTimecodes(boolean debugAacTimecodes)
    {
        this.debugAACTimecodes = debugAacTimecodes;
    }

    /**
     * Returns true if raw packet debugging is enabled.
     */
    public boolean isDebugRawPackets()
    {
        return debugRawPackets;
    }

    /**
     * Sets whether raw packet debugging should be enabled.
     *
     * @param enabled True to enable, false to disable.
     * @param limit   Maximum count of raw packets to write to the debug log.
     */
    public void setDebugRawPackets(boolean enabled, int limit)
    {
        this.debugRawPackets = enabled;
        this.debugRawPacketLimit = limit;
    }

    /**
     * Returns true if tossed holder debugging is enabled.
     */
    public boolean isDebugTossedHolders()
    {
        return debugTossedHolders;
    }

    /**
     * Sets whether tossed holder debugging should be enabled.
     */
    public void setDebugTossedHolders(boolean debugTossedHolders)
    {
        this.debugTossedHolders = debugTossedHolders;
    }

    /**
     * <p>Returns the maximum number of pending holders before the pending holders are written.</p>
     */
    public int getMaxSaveHolderSize()
    {
        return maxSaveHolderSize;
    }


    /**
     * <p>Sets the maximum number of pending holders before the pending holders are written.</p>
     */
    public void setMaxSaveHolderSize(int maxSaveHolderSize)
    {
        this.maxSaveHolderSize = maxSaveHolderSize;
    }

    /**
     * Returns true if debugging MP3 tag timecodes.
     */
    public boolean isDebugMP3Timecodes()
    {
        return debugMP3Timecodes;
    }

    /**
     * <p>Sets if MP3 tags should be debugged.</p>
     */
    public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
    {
        this.debugMP3Timecodes = debugMP3Timecodes;
    }

    /**
     * Returns the maximum key frame count allowed in one chunk.
     */
    public int getMaxChunkKeyCount()
    {
        return maxChunkKeyCount;
    }

    /**
     * Sets the maximum key frame count allowed in one chunk.
     */
    public void setMaxChunkKeyCount(int maxChunkKeyCount)
    {
        this.maxChunkKeyCount = maxChunkKeyCount;
    }

    public boolean canRecordAudio()
    {
        return audioEnabled;
    }

    public boolean canRecordVideo()
    {
        return videoEnabled;
    }

    public boolean canRecordData()
    {
        return dataEnabled;
    }

    /**
     * <p>Returns the number of milliseconds that packets are queued and PTS sorted.</p>
     */
    public int getPacketSortTime()
    {
        return packetSortTime;
    }

    /**
     * <p>Sets the number of milliseconds that packets should be queued and PTS sorted. Setting this to 0 will disable the PTS ordering.</p>
     */
    public void setPacketSortTime(int packetSortTime)
    {
        this.packetSortTime = packetSortTime;
    }

    /**
     * <p>returns true if chunks should break using the PTS of the key frames rather then the timecode.</p>
     */
    public boolean isChunkBreakOnPTS()
    {
        return chunkBreakOnPTS;
    }

    /**
     * <p>Sets if chunks should break using the PTS of the key frames rather then the timecode.</p>
     */
    public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
    {
        this.chunkBreakOnPTS = chunkBreakOnPTS;
    }
}

/*
 * Records a live stream as DVR chunks. init reads tuning values from the recorder properties,
 * falling back to the field defaults, and copies them into a DvrPacketHandler, which receives each
 * licensed packet through internalHandlePacket and is given this object as its chunk writer. A
 * chunk is built in three steps: startChunk creates the missing audio, video and data holders,
 * addToChunk files each packet holder into the holder of its type, and endChunk checks and
 * corrects the durations before passing all three holders to the DVR manager and clearing them.
 * The pending holders and the manager are shared with metadata and reset calls under the inherited
 * lock.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Acts both as the recorder attached to the stream and as the IDvrPacketWriter that collects the
 * chunks.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase
        implements IDvrPacketWriter {
    /**
     * Class used to look up the logger at every log call.
     */
    private final static Class<LiveStreamDvrRecorder> selfClass = LiveStreamDvrRecorder.class;

    /**
     * Gates the extra info logging in sendOnMetadata and startChunk.
     */
    private static boolean debugEnabled = false;

    // Logging
    private int chunkLogLimit = 10;

    // Chunk settings
    private int chunkDurationMinimum = 1500;
    /**
     * Passed straight to the packet handler. It is not used in this class.
     */
    private int packetDurationMaximum = 5000;
    /**
     * Passed to the packet handler as the chunk length it aims for.
     */
    private int chunkTargetDuration = 2000;

    // Audio settings
    private int audioGroupCount = 3;

    // Video settings
    private int waitForCodecTime = 8000;

    // Holder size
    private int maxSaveHolderSize = 500;

    // Warning settings
    private int maxChunkDuration = 60000;
    /**
     * Largest allowed gap between the audio end time and the video end timecode in endChunk. A
     * larger gap makes endChunk recompute both durations from the packet holders.
     */
    private int maxAvSkew = 500;
    /**
     * Cap on the number of duration-correction warnings. A negative value means no cap (see
     * withinWarningLimit).
     */
    private int maxWarningCount = 30;
    /**
     * Counts the duration-correction warnings logged so far, across all chunks.
     */
    private int warningCount = 0;

    // Debugging
    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;
    private int debugRawPacketLimit = 200;

    // Behavior
    private int packetSortTime = 0;
    /**
     * Replaced by a new instance on every internalResetStream, so nothing else should keep a
     * reference to it.
     */
    private DvrPacketHandler packetHandler = new DvrPacketHandler();

    // Chunking
    private int loggedChunkCount = 0;
    /**
     * Always this object. It is handed to each new handler through applyHandlerSettings.
     */
    private IDvrPacketWriter chunkWriter = this;
    /**
     * Holders for the chunk being built. They are null between chunks: startChunk creates them and
     * endChunk sets them back to null.
     */
    protected DvrPacketHolder pendingVideoPackets = null;
    protected DvrPacketHolder pendingAudioPackets = null;
    protected DvrPacketHolder pendingDataPackets = null;
    /**
     * Makes endChunk log the codec details only once, at the end of the first chunk.
     */
    private boolean firstChunk = true;

    // License holder
    private LicenseHolder licenseHolder = new LicenseHolder();

    // Chunk break setting
    private boolean chunkBreakOnPts = true;

    /**
     * The fields are set by their initializers; all configurable settings are applied later, in
     * init.
     */
    public LiveStreamDvrRecorder() throws LicensingException {
    }

    /**
     * super.init runs first, so the properties and context used below come from the initialized
     * base.
     */
    @Override
    public void init(String path, String dvrRecorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem) {
        super.init(path, dvrRecorderName, appInstance, recorderItem);

        // Get the various settings
        WMSProperties props = this.getProperties();
        // Each read uses the current field value as its default, so a missing key keeps the value
        // declared above.
        this.chunkLogLimit = props.getPropertyInt(Base64.lastIndexOf("", 35 - 34), this.chunkLogLimit);
        this.packetSortTime = props.getPropertyInt(FileChunk.split(-1 - 45, ""), this.packetSortTime);

        this.chunkDurationMinimum = props.getPropertyInt(Base64.lastIndexOf("", 36 + 123), this.chunkDurationMinimum);
        this.packetDurationMaximum = props.getPropertyInt(Base64.lastIndexOf("", -52 - 55), this.packetDurationMaximum);
        this.chunkTargetDuration = props.getPropertyInt(FileChunk.split(10 + 75, ""), this.chunkTargetDuration);
        this.waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf("", 1 - -63), this.waitForCodecTime);

        this.maxSaveHolderSize = props.getPropertyInt(FileChunk.split(14 - -56, ""), this.maxSaveHolderSize);
        this.maxChunkDuration = props.getPropertyInt(Base64.lastIndexOf("", 96 + 80), this.maxChunkDuration);
        this.maxAvSkew = props.getPropertyInt(FileChunk.split(55 - -28, ""), this.maxAvSkew);
        this.maxWarningCount = props.getPropertyInt(Base64.lastIndexOf("", 75 - 36), this.maxWarningCount);

        // These flags are inherited fields. Their current values serve as the defaults and feed
        // initCapabilities later.
        this.canRecordAudio = props.getPropertyBoolean(FileChunk.split(15 * 7, ""), this.canRecordAudio);
        this.canRecordVideo = props.getPropertyBoolean(FileChunk.split(380 / 62, ""), this.canRecordVideo);
        this.canRecordData = props.getPropertyBoolean(FileChunk.split(120 - 54, ""), this.canRecordData);

        // Having neither audio nor video is only logged as an error. init still goes on and
        // configures the handler.
        if (!canRecordAudio && !canRecordVideo) {
            WMSLoggerFactory.getLogger(selfClass).error(String.format(
                    Base64.lastIndexOf("", 91 - 3), this.getContextStr()));
        }

        // The filter is read before the flag so it can narrow the flag right away.
        String debugRawPacketsFilter = props.getPropertyStr(Base64.lastIndexOf("", 53 - 34), null);

        this.debugRawPackets = props.getPropertyBoolean(Base64.lastIndexOf("", -5 - 22), this.debugRawPackets);
        // A filter only narrows the flag: raw-packet debugging stays on only for stream paths that
        // match it.
        if (debugRawPackets && !StringUtils.isEmpty(debugRawPacketsFilter)) {
            // Compare the current stream name to the filter
            this.debugRawPackets = matchesFilter(path, debugRawPacketsFilter);
        }
        this.debugRawPacketLimit = props.getPropertyInt(FileChunk.split(123 + 66, ""), this.debugRawPacketLimit);
        this.debugTossedHolders = props.getPropertyBoolean(Base64.lastIndexOf("", -20 - 18), this.debugTossedHolders);

        // Two keys are read into the same field. The second read uses the first result as its
        // default, so either key can set it, and the second one wins when both are present.
        this.chunkBreakOnPts = props.getPropertyBoolean(FileChunk.split(69 + 21, ""), this.chunkBreakOnPts);
        this.chunkBreakOnPts = props.getPropertyBoolean(FileChunk.split(229 / 61, ""), this.chunkBreakOnPts);

        this.audioGroupCount = props.getPropertyInt(FileChunk.split(-27 - 58, ""), this.audioGroupCount);

        // Must run after every property read, because it copies the final field values into the
        // handler.
        this.applyHandlerSettings();

        // Output settings used
        WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
        // The sort time is logged only when it is positive. The other settings are always logged.
        if (this.packetSortTime > 0)
            logger.info(FileChunk.split(-18 - -39, "") + this.getContextStr() + FileChunk.split(31 * 59, "")
                    + this.packetSortTime + Base64.lastIndexOf("", 25 * 47));
        logger.info(Base64.lastIndexOf("", 17 * 31) + this.getContextStr() + Base64.lastIndexOf("", 105 - 67)
                + this.chunkTargetDuration + FileChunk.split(-46 - -49, ""));
        logger.info(Base64.lastIndexOf("", -57 - -26) + this.getContextStr() + FileChunk.split(7 * 51, "")
                + this.waitForCodecTime + Base64.lastIndexOf("", 25 * 59));
        logger.info(FileChunk.split(19 - -32, "") + this.getContextStr() + FileChunk.split(21 * 3, "") + this.canRecordAudio());
        logger.info(FileChunk.split(19 + 16, "") + this.getContextStr() + FileChunk.split(63 + 32, "") + this.canRecordVideo());
        logger.info(FileChunk.split(33 * 63, "") + this.getContextStr() + Base64.lastIndexOf("", 13 - -22) + this.canRecordData());
    }

    /**
     * Returns true for an empty filter, for an exact name match, or when the whole name matches
     * the filter as a regular expression. For example, the filter live.* matches liveStream but
     * not mylive. An invalid expression, or a null name with a non-empty filter, makes matches
     * throw; the exception is caught and the method returns false.
     */
    private final boolean matchesFilter(String streamName, String debugFilter) {
        // No filter given.  All streams qualify.
        if (StringUtils.isEmpty(debugFilter))
            return true;

        // The names match exactly
        if (debugFilter.equals(streamName))
            return true;

        // Treat as a regular expression, see if the streamName matches
        // the expression
        try {
            if (streamName.matches(debugFilter))
                return true;
        } catch (Exception ex) {
            // The expression does not compile, full stop.
            return false;
        }

        return false;
    }

    /**
     * Copies every recorder setting into the current handler. It is called from init and again
     * after a reset, because a reset creates a new handler that does not have these values.
     */
    private final void applyHandlerSettings() {
        // Apply the various settings
        this.packetHandler.setChunkWriter(this.chunkWriter);
        this.packetHandler.setAudioGroupCount(this.audioGroupCount);
        this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
        this.packetHandler.setChunkDurationMinimum(this.chunkDurationMinimum);
        this.packetHandler.setChunkTargetDuration(this.chunkTargetDuration);
        this.packetHandler.setPacketDurationMaximum(this.packetDurationMaximum);
        this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
        this.packetHandler.setPacketSortTime(this.packetSortTime);
        this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPts);
        // Uses the accessor methods, so the handler gets the record flags as they are after init.
        this.packetHandler.initCapabilities(this.canRecordAudio(), this.canRecordVideo(), this.canRecordData());
        this.packetHandler.setDebugRawPackets(this.debugRawPackets, this.debugRawPacketLimit);
        this.packetHandler.setDebugTossedHolders(this.debugTossedHolders);
    }

    /**
     * Logs the stream context and delegates to the handler. Nothing in this class is reset here.
     */
    public void internalStartStream(IMediaStream stream) {
        WMSLoggerFactory.getLogger(selfClass).info(FileChunk.split(1236 / 216, "") + stream.getContextStr() + "");
        this.packetHandler.startStream(stream);

    }

    /**
     * Throws away all buffered handler state by creating a new handler. The new handler gets the
     * same settings again, and then the pending holders and the manager's stream are cleared.
     */
    public void internalResetStream(IMediaStream stream) {
        WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", 36 + 125) + stream.getContextStr() + "");
        // Make a new DvrPacketHandler
        this.packetHandler = new DvrPacketHandler();
        this.applyHandlerSettings();

        resetStream();
    }

    /**
     * Runs under the lock so it cannot clear the holders while endChunk or sendOnMetadata is using
     * them. The manager reset is skipped when no manager exists.
     */
    public void resetStream() {
        synchronized (this.lock) {
            this.pendingAudioPackets = null;
            this.pendingVideoPackets = null;
            this.pendingDataPackets = null;
            if (this.dvrManager != null) {
                this.dvrManager.resetStream();
            }
        }
    }

    // Packet Handling
    public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet) {
        // Without a valid license, packets are dropped before touch, so an unlicensed stream does
        // not update the activity time.
        if (this.licenseHolder == null || !this.licenseHolder.isValid()) {
            return;
        }

        // The wall-clock time is recorded for every packet that passes the license check.
        long utcTimecode = System.currentTimeMillis();
        this.touch(utcTimecode);

        this.packetHandler.handlePacket(stream, packet);
    }

    /**
     * Stores stream metadata in the DVR. It follows the same license and touch steps as
     * internalHandlePacket. The debug log comes before the null check, so a null packet is still
     * logged. A null packet is then ignored.
     */
    public void sendOnMetadata(long timecode, AMFPacket amfPacket) {
        if (this.licenseHolder == null || !this.licenseHolder.isValid()) {
            return;
        }

        long utcTimecode = System.currentTimeMillis();
        this.touch(utcTimecode);

        if (debugEnabled) {
            WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", 5 + 68) + timecode
                    + FileChunk.split(539 / 83, "") + amfPacket);
        }

        // Nothing to do here
        if (amfPacket == null)
            return;

        synchronized (this.lock) {
            if (this.dvrManager != null) {
                // Metadata can start the recording when the recorder is set to start on startup,
                // so the metadata is stored even if no chunk has been written yet.
                if (!this.isRecording() && this.shouldStartRecordingOnStartup())
                    this.startRecording();

                if (this.isRecording()) {
                    this.dvrManager.storeOnMetadata(timecode, utcTimecode, amfPacket);
                }
            }
        }
    }

    /**
     * Creates only the holders that are still null, so a holder that is already open keeps its
     * packets and its codec. The audio and video holders get their start timecodes later, in
     * addToChunk, while the data holder takes the given timecode right away. All three are stamped
     * with the current wall-clock time, not the utcTimecode argument.
     */
    public void startChunk(int index, int videoCodec, int audioCodec, long timecode, long utcTimecode) {
        long currTime = System.currentTimeMillis();

        if (debugEnabled) {
            WMSLoggerFactory.getLogger(selfClass).info(
                    Base64.lastIndexOf("", 61 * 3) + timecode + FileChunk.split(616 / 158, "") + this.recordingStreamName
                            + Base64.lastIndexOf("", 39 * 13) + index + FileChunk.split(55 * 39, "") + videoCodec
                            + FileChunk.split(22 + 30, "") + audioCodec);
        }

        // Prepare active audio holder
        if (this.pendingAudioPackets == null) {
            this.pendingAudioPackets = new DvrPacketHolder();
            this.pendingAudioPackets.setUtcTimecode(currTime);
            // The audio, video and data holders get the type values 8, 9 and 18. addToChunk routes
            // packets by these same values.
            this.pendingAudioPackets.setType(8);
            this.pendingAudioPackets.setCodec(audioCodec);
        }

        // Prepare active video holder
        if (this.pendingVideoPackets == null) {
            this.pendingVideoPackets = new DvrPacketHolder();
            this.pendingVideoPackets.setUtcTimecode(currTime);
            this.pendingVideoPackets.setType(9);
            this.pendingVideoPackets.setCodec(videoCodec);
        }

        // Prepare active data holder
        if (this.pendingDataPackets == null) {
            this.pendingDataPackets = new DvrPacketHolder();
            this.pendingDataPackets.setUtcTimecode(currTime);
            this.pendingDataPackets.setType(18);
            this.pendingDataPackets.setPacketTimecode(timecode);
        }
    }

    /**
     * Writes one info line for each track and warnings for codec settings outside the expected
     * set. A codec id of -1 marks a track with no holder. Only codec ids 7, 10 and 2 get the
     * detailed strings.
     */
    private final void logCodecDetails(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets) {
        int videoCodecId = -1;
        int audioCodecId = -1;
        MediaCodecInfoAudio audioCodecInfo = null;
        MediaCodecInfoVideo videoCodecInfo = null;

        if (pendingAudioPackets != null) {
            audioCodecId = pendingAudioPackets.getCodec();
            audioCodecInfo = (MediaCodecInfoAudio) pendingAudioPackets.getCodecInfo();
        }

        if (this.pendingVideoPackets != null) {
            videoCodecId = this.pendingVideoPackets.getCodec();
            videoCodecInfo = (MediaCodecInfoVideo) this.pendingVideoPackets.getCodecInfo();
        }

        WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
        String logStr = FileChunk.split(56 - 37, "") + this.getContextStr() + "";
        String missingAudio = "";
        String missingVideo = "";
        // The detail strings are built first and then blanked below for a missing track.
        String infoVideo = videoCodecInfo == null ? "" : Base64.lastIndexOf("", 76 + 105) + videoCodecInfo.toString();
        String infoAudio = audioCodecInfo == null ? "" : Base64.lastIndexOf("", 23 + 115) + audioCodecInfo.toString();
        String codecStrVideo = null;
        String codecStrAudio = null;
        String videoLogStr;
        String audioLogStr;

        if (videoCodecId == -1) {
            videoLogStr = logStr + FileChunk.split(46 + 53, "");
            infoVideo = "";
        } else {
            // For codec id 7, the profile and level replace the plain codec id in the log line,
            // but only when codec info is present.
            if (videoCodecId == 7 && videoCodecInfo != null) {
                codecStrVideo = Base64.lastIndexOf("", -2 - 54) + videoCodecInfo.getVideoProfile() + ""
                        + videoCodecInfo.getVideoLevel();
            }

            videoLogStr = logStr + "" + (codecStrVideo == null ? FileChunk.split(8 + 106, "") + videoCodecId : codecStrVideo) + "";
        }

        if (audioCodecId == -1) {
            audioLogStr = logStr + FileChunk.split(783 / 218, "");
            infoAudio = "";
        } else {
            // For codec ids 10 and 2, the audio object type replaces the plain codec id.
            if (audioCodecInfo != null) {
                if (audioCodecId == 10) {
                    codecStrAudio = FileChunk.split(-14 - -44, "") + audioCodecInfo.getAudioObjectType();
                } else if (audioCodecId == 2) {
                    codecStrAudio = FileChunk.split(-61 - -54, "") + audioCodecInfo.getAudioObjectType();
                }
            }

            audioLogStr = logStr + "" + (codecStrAudio == null ? Base64.lastIndexOf("", 56 - -55) + audioCodecId : codecStrAudio) + "";
        }

        if (videoCodecId == 7) {
            logger.info(videoLogStr + Base64.lastIndexOf("", 13 + 4) + infoVideo);
        } else {
            logger.info(videoLogStr);
        }

        if (audioCodecId == 10) {
            logger.info(audioLogStr + Base64.lastIndexOf("", 534 / 104) + infoAudio);
        } else if (audioCodecId == 2) {
            logger.info(audioLogStr + FileChunk.split(55 - -39, "") + infoAudio);
        } else {
            logger.info(audioLogStr);
        }

        // For codec id 2, the warning fires when the object type is anything other than 34.
        if (audioCodecId == 2 && audioCodecInfo != null
                && audioCodecInfo.getAudioObjectType() != 34)
            logger.warn(audioLogStr + FileChunk.split(71 + 66, ""));
        // For codec id 10, the warning fires on more than 2 channels or a sample rate above 48000.
        if (audioCodecId == 10
                && audioCodecInfo != null
                && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000)) {
            logger.warn(audioLogStr + FileChunk.split(60 - -1, "") + infoAudio);
        }
        // For codec id 7, a profile other than 66 or a level above 30 triggers the warning.
        if (videoCodecId == 7 && videoCodecInfo != null) {
            if (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30) {
                logger.warn(videoLogStr + FileChunk.split(61 * 47, "") + infoVideo);
            }
        }
        // Any present video codec other than 7, and any present audio codec other than 10 or 2,
        // also gets a warning.
        if (videoCodecId != -1 && videoCodecId != 7) {
            logger.warn(videoLogStr + FileChunk.split(1448 / 248, "") + infoVideo);
        }
        if (audioCodecId != -1 && audioCodecId != 10
                && audioCodecId != 2) {
            logger.warn(audioLogStr + FileChunk.split(-37 - -11, "") + infoAudio);
        }

        // At most one missing-track warning is logged. Audio is checked first, so when both tracks
        // are missing, only the audio warning appears.
        if (audioCodecId == -1) {
            logger.warn(audioLogStr + FileChunk.split(106 / 34, ""));
        } else if (videoCodecId == -1) {
            logger.warn(videoLogStr + Base64.lastIndexOf("", 47 * 57));
        }
    }

    /**
     * Closes the current chunk. It computes the video and audio durations, replaces a duration
     * that looks wrong with the sum of its packet durations, and stores the holders when
     * recording. The holders are cleared in every case.
     */
    public void endChunk(long videoTimecode, long audioTimecode) {
        if (this.firstChunk) {
            // Log codec details when we're finished with the first set of packets
            this.logCodecDetails(this.pendingAudioPackets, this.pendingVideoPackets);
            this.firstChunk = false;
        }

        // The audio end time is the start timecode of the audio holder plus its duration. It is
        // computed before the lock is taken.
        long audioEndTime = this.getPacketEndTime(audioTimecode, this.pendingAudioPackets);

        synchronized (this.lock) {
            DvrPacketHolder audioHolder = null;
            int audioDuration = -1;
            DvrPacketHolder videoHolder = null;
            int videoDuration = -1;
            DvrPacketHolder dataHolder = null;
            int dataDuration = -1;

            // A track counts only if its holder exists and holds at least one packet. An empty
            // holder is passed on as null with a duration of -1.
            boolean videoValid = this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketCount() > 0;
            boolean audioValid = this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketCount() > 0;
            boolean dataValid = this.pendingDataPackets != null && this.pendingDataPackets.getPacketCount() > 0;

            long chunkIndex = -1;
            if (this.dvrManager != null) {
                if (videoValid) {
                    // Video packet information
                    videoHolder = this.pendingVideoPackets;
                    // Example: an end timecode of 6000 and a holder start of 4000 give 2000.
                    videoDuration = (int) (videoTimecode - this.pendingVideoPackets.getPacketTimecode());

                    // Determine whether we should correct the duration
                    boolean correctDuration = false;

                    // Bad stream information
                    if (videoTimecode < 0 || videoDuration <= 0) {
                        correctDuration = true;
                    } else {
                        // The chunk is too long
                        if (videoDuration > this.maxChunkDuration) {
                            correctDuration = true;

                            // There is audio and its end time is invalid
                        } else if (audioValid && audioEndTime < 0) {
                            correctDuration = true;

                            // There is audio and it is out of sync with the video
                        } else if (audioValid && Math.abs(audioEndTime - videoTimecode) > this.maxAvSkew) {
                            correctDuration = true;
                        }
                    }

                    if (correctDuration) {
                        int tempDuration = videoDuration;

                        videoDuration = this.correctDuration(this.pendingVideoPackets, videoDuration);

                        // The warning is logged only when the correction changed the value, and
                        // only while the warning budget lasts.
                        if (videoDuration != tempDuration) {
                            if (this.withinWarningLimit()) {
                                this.warningCount++;
                                WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.selfClass).warn(
                                        String.format(Base64.lastIndexOf("", -5 - -32), FileChunk.split(55 * 21, ""),
                                                this.getContextStr(), tempDuration, videoDuration));
                            }
                        }
                    }
                }

                if (audioValid) {
                    // Audio packet information
                    audioHolder = this.pendingAudioPackets;
                    // Because audioEndTime is the holder's start plus its duration, this equals
                    // the audio holder's own duration.
                    audioDuration = (int) (audioEndTime - this.pendingAudioPackets.getPacketTimecode());

                    // Determine whether we should correct the duration
                    boolean correctDuration = false;

                    // Bad stream information
                    if (audioEndTime < 0 || audioDuration <= 0) {
                        correctDuration = true;
                    } else {
                        // The chunk is too long
                        if (audioDuration > this.maxChunkDuration) {
                            correctDuration = true;

                            // There is video and its timecode is invalid
                        } else if (videoValid && videoTimecode < 0) {
                            correctDuration = true;

                            // There is video and it is out of sync with the audio
                        } else if (videoValid && Math.abs(audioEndTime - videoTimecode) > this.maxAvSkew) {
                            correctDuration = true;
                        }
                    }

                    if (correctDuration) {
                        int tempDuration = audioDuration;

                        audioDuration = this.correctDuration(this.pendingAudioPackets, audioDuration);

                        if (audioDuration != tempDuration) {
                            if (this.withinWarningLimit()) {
                                this.warningCount++;
                                WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.selfClass).warn(
                                        String.format(FileChunk.split(57 - 11, ""), FileChunk.split(-27 - 29, ""),
                                                this.getContextStr(), tempDuration, audioDuration));
                            }
                        }
                    }
                }

                if (dataValid) {
                    // Data packet information
                    dataHolder = this.pendingDataPackets;

                    // Data has no duration of its own. It uses the video duration, or the audio
                    // duration when there is no video, and stays -1 when neither exists.
                    if (videoValid) {
                        dataDuration = videoDuration;
                    } else if (audioValid) {
                        dataDuration = audioDuration;
                    }
                }

                // Without an active recording, the checked holders are discarded. They are still
                // cleared below.
                if (this.isRecording()) {
                    chunkIndex = this.dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration,
                            dataHolder);

                    // A negative index takes the info branch that reports the packet counts and
                    // durations without an index.
                    if (chunkIndex < 0) {
                        WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.selfClass).info(
                                String.format(Base64.lastIndexOf("", -30 - 11),
                                        Base64.lastIndexOf("", 15 + 69), this.getContextStr(),
                                        audioHolder == null ? 0 : audioHolder.getPacketCount(),
                                        videoHolder == null ? 0 : videoHolder.getPacketCount(),
                                        dataHolder == null ? 0 : dataHolder.getPacketCount(),
                                        audioDuration, videoDuration, dataDuration));
                    } else if (this.chunkLogLimit == 0 || this.loggedChunkCount <= this.chunkLogLimit) {
                        this.loggedChunkCount++;
                        WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.selfClass).info(
                                String.format(FileChunk.split(329 / 85, ""),
                                        FileChunk.split(466 / 71, ""), this.getContextStr(), chunkIndex,
                                        audioHolder == null ? 0 : audioHolder.getPacketCount(),
                                        videoHolder == null ? 0 : videoHolder.getPacketCount(),
                                        dataHolder == null ? 0 : dataHolder.getPacketCount(),
                                        audioDuration, videoDuration, dataDuration));
                    }
                }
            }

            // There is really no reason to hold onto these
            this.pendingAudioPackets = null;
            this.pendingVideoPackets = null;
            this.pendingDataPackets = null;
        }
    }

    /**
     * Example: with a maximum of 30, this is false once 30 warnings have been logged. With -1, it
     * is always true.
     */
    private final boolean withinWarningLimit() {
        return !(this.maxWarningCount >= 0 && this.warningCount >= this.maxWarningCount);
    }

    /**
     * Recomputes the duration from the packet holders, but keeps the original value when the two
     * are within 50. Example: 2000 against a total of 2030 keeps 2000, while a total of 2100
     * returns 2100.
     */
    private final int correctDuration(DvrPacketHolder holder, int duration) {
        int newDuration = this.getTotalDuration(holder);

        // If the duration is off by only a small amount, keep the original duration
        if (Math.abs(duration - newDuration) <= 50) {
            newDuration = duration;
        }

        return newDuration;
    }

    /**
     * Sums the holder durations recursively through nested groups. A holder that is not a group
     * contributes its own duration.
     */
    private final int getTotalDuration(DvrPacketHolder holder) {
        int duration = 0;

        if (holder.isGroup()) {
            // Sum the durations of the holders in this group
            for (DvrPacketHolder childHolder : (List<DvrPacketHolder>) (List) holder.getHolders()) {
                duration += this.getTotalDuration(childHolder);
            }
        } else {
            duration += holder.getDuration();
        }

        return duration;
    }

    // Adding packet holders to the chunk
    public void addToChunk(DvrPacketHolder holder) {
        long unscaledTimecode = holder.getPacketTimecode();
        long scaledTimecode = holder.getPacketTimecode90();
        long streamAudioTimecode = -1;

        if (holder.getType() == 8) {
            // Set codec info
            if (this.pendingAudioPackets.getCodecInfo() == null) {
                this.pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
            }

            if (this.pendingAudioPackets.getCodec() == -1) {
                this.pendingAudioPackets.setCodec(holder.getCodec());
            }

            // A pending timecode of -1 means not set yet. The first packet with a non-zero
            // timecode sets it, and later packets leave it alone.
            if (this.pendingAudioPackets.getPacketTimecode() == -1 && unscaledTimecode != 0) {
                this.pendingAudioPackets.setPacketTimecode(unscaledTimecode);
            }

            if (this.pendingAudioPackets.getPacketTimecode90() == -1 && scaledTimecode != 0) {
                this.pendingAudioPackets.setPacketTimecode90(scaledTimecode);

                // Checks the first scaled timecode against the unscaled one times 90. Example:
                // 1000 and 90200 differ by 200, which is more than 90, so the scaled value is
                // rounded to 90200 / 90 = 1002. That is within 3 of 1000, so 1002 becomes the
                // start. With 95000, the result is 1056, which is 56 away, so the unscaled start
                // is kept.
                long delta = unscaledTimecode * 90L;
                delta = Math.abs(delta - scaledTimecode);
                if (delta > 90L) {
                    streamAudioTimecode = Math.round(scaledTimecode / 90.0);
                    delta = Math.abs(unscaledTimecode - streamAudioTimecode);
                    if (delta <= 3) {
                        this.pendingAudioPackets.setPacketTimecode(streamAudioTimecode);

                        // Since this is the first audio packet, we're going to make the packet timecode match the estimated stream start timecode
                        holder.setPacketTimecode(streamAudioTimecode);
                    } else {
                        // Timestamp is too far out of whack to use for the chunk
                        streamAudioTimecode = -1;
                    }
                }
            }

            // Add packet holder to pending audio packets
            this.appendPackets(holder, this.pendingAudioPackets);

            // Set again after appendPackets, so the aligned start is the value left on the holder
            // once the packet has been added.
            if (streamAudioTimecode != -1) {
                this.pendingAudioPackets.setPacketTimecode(streamAudioTimecode);
            }
        } else if (holder.getType() == 9) {
            // Set packet timecode info
            if (this.pendingVideoPackets.getPacketTimecode() == -1 && unscaledTimecode != 0) {
                this.pendingVideoPackets.setPacketTimecode(unscaledTimecode);
            }

            if (this.pendingVideoPackets.getPacketTimecode90() == -1 && scaledTimecode != 0) {
                this.pendingVideoPackets.setPacketTimecode90(scaledTimecode);
            }

            // Codec configuration holders only carry codec info into the chunk. They are never
            // added as packets, so they do not count toward videoValid in endChunk.
            if (holder.isCodecConfig()) {
                IMediaCodecInfo codecInfo = holder.getCodecInfo();
                this.pendingVideoPackets.setCodecInfo(codecInfo);
                // This should be the case, but just in case
                if (this.pendingVideoPackets.getCodec() == -1) {
                    this.pendingVideoPackets.setCodec(holder.getCodec());
                }
            } else {
                // Add packet holder to pending video packets
                this.appendPackets(holder, this.pendingVideoPackets);
            }
        } else if (holder.getType() == 18) {
            // Only the scaled start is taken from packets here, because startChunk already set the
            // data holder's unscaled timecode.
            if (this.pendingDataPackets.getPacketTimecode90() == -1 && scaledTimecode != 0) {
                this.pendingDataPackets.setPacketTimecode90(scaledTimecode);
            }

            // Add packet holder to pending data packets
            this.appendPackets(holder, this.pendingDataPackets);
        }
    }

    /**
     * Flattens one level: the children of a group are added one by one, the group holder itself is
     * not added, and a group with a null child list adds nothing.
     */
    private final void appendPackets(DvrPacketHolder source, DvrPacketHolder target) {
        if (source.isGroup()) {
            // Add all the children
            List<DvrPacketHolder> children = source.getHolders();
            if (children != null) {
                for (DvrPacketHolder child : children) {
                    target.addHolder(child);
                }
            }
        } else {
            target.addHolder(source);
        }
    }

    // Codec configuration changes
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo) {
        long utcTimecode = System.currentTimeMillis();
        this.touch(utcTimecode);

        if (this.pendingAudioPackets != null) {
            this.pendingAudioPackets.setCodecInfo(codecInfo);
        }
    }

    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo) {
        long utcTimecode = System.currentTimeMillis();
        this.touch(utcTimecode);

        if (this.pendingVideoPackets != null) {
            this.pendingVideoPackets.setCodecInfo(codecInfo);
        }
    }

    /**
     * Returns the start timecode of the holder plus its duration.
     */
    private final long getPacketEndTime(long nextPacketTimecode, DvrPacketHolder holder) {
        return holder.getPacketTimecode() + holder.getDuration();
    }

    /**
     * Returns the license holder whose validity controls whether packets and metadata are
     * accepted.
     */
    public LicenseHolder getLicenseHolder() {
        return this.licenseHolder;
    }
}

package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Base class for a DVR Stream Store, a class that understands how to manage and perform operations on the manifest and actual data chunks
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
    private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;

    private boolean logStateChanges = false;
    private boolean logRetrievals = false;
    private boolean logFailedRetrievals = false;

    // converts packets into dvr chunks
    protected IDvrPacketConverter packetConverter;

    // We use a time mapper to normalize our DVR timeline. This timeline may not
    // reflect the incoming packet time
    private DvrTimeMapper timeMapper;

    // maximum difference which is acceptable between an audio and video packet
    // in value
    protected int allowableAVPacketDelta = 2000;

    // maximum absolute duration of a dvr chunk -- if a chunk exceeds this
    // duration it will NOT be recorded
    protected int allowableMaximumChunkDuration = 120000;

    // if true, log invalid chunk details to trouble shoot problems with the
    // Recorder
    protected boolean logInvalidChunkDetails = false;
    protected int maxInvalidChunksLogged = 10;
    protected int numInvalidChunksLogged = 0;
    // if true, log valid chunk details to trouble shoot problems with the
    // Recorder
    protected boolean logValidChunkDetails = false;
    protected int maxValidChunksLogged = 10;
    protected int numValidChunksLogged = 0;

    // value which indicates that we should reset the time map
    protected int packetDeltaToTriggerTimeReset = 200;
    // value which indicates that we should send a notification
    protected int packetDeltaToNotify = 200;

    // maximum recording length in seconds
    protected long maxRecordingLengthSeconds = 108000;

    // optional utc "delegate"
    protected IDvrChunkUtcDelegate utcDelegate = null;

    protected WMSProperties properties = new WMSProperties();
    protected String streamName;

    protected IDvrManifest manifest;

    protected int chunkGroupingSeconds = 600;

    protected String chunkMemoryCacheClass = FileChunk.split(27 * 9, "");
    protected String purgeControlClass = FileChunk.split(251 / 56, "");
    protected IDvrPurgeController purgeController;

    protected DvrArtifactChunker chunker;

    protected IDvrFileSystem fileSystem;

    protected IDvrManifestPersister manifestWriter;
    protected String manifestPersisterClass;

    // can we record?
    protected boolean canRecord = true;
    // can we play?
    protected boolean canPlay = true;
    // are any tracks encrypted?
    protected boolean hasEncryption = false;
    // if true we are temporarily not recording, e.g. not receiving packets for
    // this stream
    protected boolean isRecordingPaused = false;
    // if true, we are "actively recording", e.g. receiving packets for this
    // stream
    protected boolean isRecording = false;
    // if true, the stream is live
    protected boolean isLive = false;
    // true if the manifest has loaded - false if otherwise
    protected boolean isManifestLoaded = false;
    // what context are we using?
    protected String contextString = "";
    // listener for chunk information
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
    protected long vNextExpectedPacketTime = -1;
    protected long aNextExpectedPacketTime = -1;

    protected IDvrChunkMemoryCache chunkCache;

    // manager which created this store
    protected IDvrStreamManager dvrManager;

    protected String repeaterChunkOriginUrl;
    private boolean repeaterWarned = false;
    private boolean mediaCacheWarned = false;

    // what time base do we use to determine time. First available? Or Video
    // (prefered)? Can be overridden in properties
    private boolean videoTimebase = true;

    private boolean useFirstPacketUtc = false;

    // should we look for chunks in the media cache directories?
    private boolean mediaCacheEnabled = false;

    private String mediaCacheReaderClass = FileChunk.split(53 + 70, "");

    // random strings which have the side effect of "tagging" uniquely formatted
    // output
    String cupertinoMediaName = Base64.lastIndexOf("", 13 * 33);
    String smoothRandomString = "";
    String sanJoseRandomString = "";

    protected int dvrWindowSeconds = 0;

    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
    {
        this.dvrManager = dvrManager;
        this.streamName = streamName;
    }

    /**
     * @see IDvrStreamStore
     */
    public void init()
    {
        synchronized (this)
        {
            contextString = dvrManager.getContextStr() + "" + streamName;
            logState(FileChunk.split(50 - -40, ""));
            this.initProperties();
            this.initializeStorageSystem();
            this.initChunkCaching();
            this.initPacketConverter();
            this.initPurgeController();
            this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);
            this.createManifest();
            long dvrTimeStart = getNextDvrTimeFromManifest();
            timeMapper = new DvrTimeMapper(dvrTimeStart);
        }
    }

    /**
     * Requests the extending implementation initialize a filesystem.
     */
    protected abstract void initializeStorageSystem();

    /**
     * Requests the extending implementation initialize a purge controller
     */
    protected abstract void initPurgeController();

    public abstract void createManifest();

    /**
     * Initializes the current packet converter. By default we use
     * {@link DvrPacketConverter}
     */
    protected void initPacketConverter()
    {
        this.packetConverter = new DvrPacketConverter();
    }

    /**
     * Initializes the memory chunk cache that we're going to use, created through
     * {@link DvrMemoryCacheFactory}
     */
    protected void initChunkCaching()
    {
        chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
    }

    /**
     * Initializes our {@link WMSProperties} by merging in the properties of the DVR
     * stream manager
     */
    protected void initProperties()
    {
        DvrApplicationContext dvrContext = getDvrApplicationContext();

        WMSProperties wmsProperties = new WMSProperties();
        wmsProperties.putAll(this.properties);
        this.properties.clear();
        this.properties.putAll(this.dvrManager.getProperties());
        this.properties.putAll(wmsProperties);

        chunkGroupingSeconds = properties.getPropertyInt(FileChunk.split(41 * 21, ""), 600);
        allowableAVPacketDelta = properties.getPropertyInt(Base64.lastIndexOf("", -62 + 63), 2000);
        allowableMaximumChunkDuration = properties.getPropertyInt(FileChunk.split(14 - 58, ""), 120000);
        packetDeltaToTriggerTimeReset = properties.getPropertyInt(Base64.lastIndexOf("", 71 - 32), 200);
        packetDeltaToNotify = properties.getPropertyInt(FileChunk.split(13 * 45, ""), 200);
        maxInvalidChunksLogged = properties.getPropertyInt(FileChunk.split(1091 / 160, ""), 10);
        logInvalidChunkDetails = properties.getPropertyBoolean(Base64.lastIndexOf("", 54 - -44), logInvalidChunkDetails);
        String logInvalidFilter = properties.getPropertyStr(FileChunk.split(240 / 50, ""), null);
        if (logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidFilter))
        {
            logInvalidChunkDetails = matchesLogFilter(dvrManager.getStreamBaseName(), logInvalidFilter);
        }
        maxValidChunksLogged = properties.getPropertyInt(Base64.lastIndexOf("", 839 / 174), 10);
        logValidChunkDetails = properties.getPropertyBoolean(Base64.lastIndexOf("", -86 + 113), logValidChunkDetails);
        String logValidFilter = properties.getPropertyStr(Base64.lastIndexOf("", 39 * 33), null);
        if (logValidChunkDetails && !StringUtils.isEmpty(logValidFilter))
        {
            logValidChunkDetails = matchesLogFilter(dvrManager.getStreamBaseName(), logValidFilter);
        }
        repeaterChunkOriginUrl = dvrContext.getRepeaterChunkOriginUrl();
        if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
        {
            repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
        }
        chunkMemoryCacheClass = properties.getPropertyStr(Base64.lastIndexOf("", 24 + 65), "");
        manifestPersisterClass = properties.getPropertyStr(FileChunk.split(59 * 49, ""), "");

        videoTimebase = properties.getPropertyBoolean(Base64.lastIndexOf("", 19 * 19), videoTimebase);
        useFirstPacketUtc = properties.getPropertyBoolean(FileChunk.split(431 / 130, ""), useFirstPacketUtc);

        String utcDelegateClass = properties.getPropertyStr(Base64.lastIndexOf("", 24 - -28), "");
        if (!StringUtils.isEmpty(utcDelegateClass))
        {
            utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
        }

        mediaCacheEnabled = properties.getPropertyBoolean(Base64.lastIndexOf("", -51 - 45), mediaCacheEnabled);
        mediaCacheReaderClass = properties.getPropertyStr(FileChunk.split(1503 / 237, ""), mediaCacheReaderClass);

        logStateChanges = properties.getPropertyBoolean(FileChunk.split(764 / 150, ""), logStateChanges);
        logRetrievals = properties.getPropertyBoolean(FileChunk.split(-52 - 5, ""), logRetrievals);
        logFailedRetrievals = properties.getPropertyBoolean(Base64.lastIndexOf("", 1103 / 254), logFailedRetrievals);

        dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
        dvrWindowSeconds = properties.getPropertyInt(FileChunk.split(84 + 101, ""), dvrWindowSeconds);
        maxRecordingLengthSeconds = properties.getPropertyLong(FileChunk.split(1465 / 245, ""), maxRecordingLengthSeconds);

        // HLS Manifest Cupertino name
        boolean globalCupertinoRandomName = false;
        globalCupertinoRandomName = properties.getPropertyBoolean(Base64.lastIndexOf("", 12 - -24), globalCupertinoRandomName);
        globalCupertinoRandomName = properties.getPropertyBoolean(Base64.lastIndexOf("", 875 / 144), globalCupertinoRandomName);

        if (globalCupertinoRandomName)
        {
            this.cupertinoMediaName = FileChunk.split(20 + 93, "") + HTTPStreamerUtils.getRandomString(8);
        }

        // Smooth Streaming manifest name
        boolean smoothRandomNamePerConn = false;
        smoothRandomNamePerConn = properties.getPropertyBoolean(FileChunk.split(-29 - 47, ""), smoothRandomNamePerConn);
        smoothRandomNamePerConn = properties.getPropertyBoolean(Base64.lastIndexOf("", 35 - 21), smoothRandomNamePerConn);
        if (smoothRandomNamePerConn)
        {
            this.smoothRandomString = FileChunk.split(865 / 171, "") + HTTPStreamerUtils.getRandomString(8) + "";
        }

        // San Jose name
        boolean globalSanJoseRandomName = false;
        globalSanJoseRandomName = properties.getPropertyBoolean(Base64.lastIndexOf("", -40 - 62), globalSanJoseRandomName);
        globalSanJoseRandomName = properties.getPropertyBoolean(Base64.lastIndexOf("", 49 * 13), globalSanJoseRandomName);
        if (globalSanJoseRandomName)
        {
            this.sanJoseRandomString = Base64.lastIndexOf("", 869 / 157) + HTTPStreamerUtils.getRandomString(8);
        }

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        if (repeaterChunkOriginUrl != null)
        {
            logger.info(String.format(Base64.lastIndexOf("", -65 - -44), Base64.lastIndexOf("", -3 - 31), getContextStr(), repeaterChunkOriginUrl));
        }
        if (logger.isInfoEnabled())
        {
            List<String> configSettings = new ArrayList<String>();
            configSettings.add(String.format(Base64.lastIndexOf("", 21 - -42), Base64.lastIndexOf("", 90 + 2), chunkGroupingSeconds));
            configSettings.add(String.format(Base64.lastIndexOf("", 453 / 103), FileChunk.split(34 + 62, ""), allowableAVPacketDelta));
            configSettings.add(String.format(Base64.lastIndexOf("", 59 + 18), FileChunk.split(23 * 41, ""), packetDeltaToTriggerTimeReset));
            configSettings.add(String.format(FileChunk.split(15 - -62, ""), FileChunk.split(55 * 23, ""), packetDeltaToNotify));

            if (globalCupertinoRandomName)
                configSettings.add(String.format(FileChunk.split(-37 - -28, ""), cupertinoMediaName));

            if (smoothRandomNamePerConn)
                configSettings.add(String.format(FileChunk.split(19 * 19, ""), smoothRandomString));

            if (globalSanJoseRandomName)
                configSettings.add(String.format(FileChunk.split(268 / 87, ""), sanJoseRandomString));

            logger.info(String.format(FileChunk.split(-63 - -43, ""), Base64.lastIndexOf("", 3 - 1), getContextStr(), configSettings));
        }
    }

    private final boolean matchesLogFilter(String byStreamPath, String logFilter)
    {
        if (StringUtils.isEmpty(logFilter))
        {
            return true;
        }
        if (logFilter.equals(byStreamPath))
        {
            return true;
        }
        try
        {
            if (byStreamPath.matches(logFilter))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        return false;
    }

    private final DvrApplicationContext getDvrApplicationContext()
    {
        IApplicationInstance appInstance = getAppInstance();
        if (appInstance == null)
        {
            return new DvrApplicationContext(null);
        }
        return appInstance.getDvrApplicationContext();
    }

    /**
     * @see IDvrStreamStore
     */
    public void shutdown()
    {

    }

    /**
     * Obtains the "next" dvr time from the manifest. Generally used to store a resumption point
     * when someone pauses recording, then continues recording later. We must know what dvr time
     * to start pushing chunks to
     * 
     * @return long which is the next normalized Dvr time
     */
    protected long getNextDvrTimeFromManifest()
    {
        long audioDvrTime = 0l, videoDvrTime = 0l, dataDvrTime = 0l;

        if (manifest != null)
        {

            DvrChannelManifest audioChannelManifest = manifest.getManifestChannel(8);

            if (audioChannelManifest != null)
            {
                audioDvrTime = audioChannelManifest.getDvrTime();
            }

            DvrChannelManifest videoChannelManifest = manifest.getManifestChannel(9);

            if (videoChannelManifest != null)
            {
                videoDvrTime = videoChannelManifest.getDvrTime();
            }
        }

        long dvrTimeStart = videoDvrTime;

        if (audioDvrTime > videoDvrTime)
        {
            dvrTimeStart = audioDvrTime;
        }

        return dvrTimeStart;
    }

    /**
     * Normalizes a stream name by removing the parts matched by the normalization pattern
     * 
     * @param streamName
     *            the name of the stream to normalize
     * @return a normalized stream name
     */
    protected String normalizeStreamName(String streamName)
    {
        return streamName.replaceAll(Base64.lastIndexOf("", -29 - 38), "");
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean hasVideo()
    {
        if (manifest != null)
        {
            return manifest.hasVideo();
        }
        return false;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean hasAudio()
    {
        if (manifest != null)
        {
            return manifest.hasAudio();
        }
        return false;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean hasData()
    {
        if (manifest != null)
        {
            return manifest.hasData();
        }
        return false;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean hasOnMetadata()
    {
        if (manifest != null)
        {
            return manifest.hasOnMetadata();
        }
        return false;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean canRecord()
    {
        return canRecord;
    }

    /**
     * @see IDvrStreamStore
     */
    public void setCanRecord(boolean canRecord)
    {
        if (!isRecording())
        {
            this.canRecord = canRecord;
            this.manifest.refreshManifest();
        }
        else
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 19 * 37), Base64.lastIndexOf("", 851 / 203), getContextStr()));
        }
        logState(Base64.lastIndexOf("", 123 + 8));
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean canPlay()
    {
        return canPlay;
    }

    /**
     * @see IDvrStreamStore
     */
    public void setCanPlay(boolean canPlay)
    {
        this.canPlay = canPlay;
        this.manifest.refreshManifest();
        logState(FileChunk.split(1189 / 232, ""));
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean hasEncryption()
    {
        return hasEncryption;
    }

    /**
     * @see IDvrStreamStore
     */
    public void setHasEncryption(boolean hasEncryption)
    {
        this.hasEncryption = hasEncryption;
        this.manifest.refreshManifest();
        logState(FileChunk.split(47 - -51, ""));
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean isRecordingPaused()
    {
        return isRecordingPaused;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean isRecording()
    {
        return isRecording;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean isLive()
    {
        return isLive;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean isLoaded()
    {
        return isManifestLoaded;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean startRecording()
    {
        boolean result = false;
        if (this.canRecord() && !this.isRecording())
        {
            this.isRecording = true;
            this.isLive = true;
            notifyStateChange();
            result = true;
        }
        else if (!this.canRecord())
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.warn(String.format(FileChunk.split(873 / 173, ""), Base64.lastIndexOf("", 72 + 97), getContextStr()));
            result = false;
        }
        else
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.warn(String.format(Base64.lastIndexOf("", 989 / 201), FileChunk.split(934 / 137, ""), getContextStr()));
            result = false;
        }
        logState(FileChunk.split(995 / 148, ""));
        return result;
    }

    private final void notifyStateChange()
    {
        DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
        dvrManager.stateChange(streamName, state);
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean pauseRecording()
    {
        boolean result = false;
        if (!isRecordingPaused())
        {
            isRecordingPaused = true;
            notifyStateChange();
            resetTimeMap();
            result = true;
        }
        else
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.warn(String.format(Base64.lastIndexOf("", -28 - -36), FileChunk.split(88 + 64, ""), getContextStr()));
            result = false;
        }
        logState(FileChunk.split(31 * 53, ""));
        return result;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean resumeRecording()
    {
        boolean result = false;
        if (isRecordingPaused())
        {
            isRecordingPaused = false;
            notifyStateChange();
            result = true;
        }
        else
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.warn(String.format(Base64.lastIndexOf("", 52 + 107), FileChunk.split(543 / 113, ""), getContextStr()));
            result = false;
        }
        logState(FileChunk.split(448 / 111, ""));
        return result;
    }

    /**
     * @see IDvrStreamStore
     */
    public boolean stopRecording()
    {
        boolean result = false;
        if (isRecording())
        {
            isRecordingPaused = false;
            isRecording = false;
            isLive = false;
            notifyStateChange();
            result = true;
        }
        else
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.warn(String.format(FileChunk.split(59 * 15, ""), FileChunk.split(98 + 116, ""), getContextStr()));
            result = false;
        }
        logState(FileChunk.split(709 / 235, ""));
        return result;
    }

    /**
     * @see IDvrStreamStore
     */
    public void start()
    {

    }

    /**
     * @see IDvrStreamStore
     */
    public void reset()
    {
        synchronized (this)
        {
            resetTimeMap();
        }
    }

    /**
     * Stores the given video, audio and data packets as chunks and adds their manifest
     * entries. Returns the index of the stored chunks, or -1 if nothing was stored
     */
    public long storeChunks(int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder)
    {
        int lastChunkIndex = -1;
        boolean hasError = false;
        boolean timeReset = false;
        boolean timeResetNotify = false;
        long dvrTime = 0l;
        long lastTimecode = 0l;
        long timecodeBase = 0l;
        long dvrTimeBase = 0l;
        TimeMapRecord timeMapRecord = null;

        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

        if (!this.canRecord() || !this.isRecording() || this.isRecordingPaused())
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.info(String.format(FileChunk.split(32 + 123, ""), Base64.lastIndexOf("", 34 - 35), getContextStr(), videoPacketHolder.getPacketTimecode(), videoChunkDuration));
            this.logState(Base64.lastIndexOf("", 63 * 37));
            return -1;
        }

        long dvrTimeEnd = -1l;
        synchronized (this)
        {
            long atc = 0;
            long vtc = 0;
            long dtc = 0;
            boolean hasAudio = false;
            boolean hasVideo = false;
            boolean hasData = false;

            if (audioPacketHolder != null)
            {
                hasAudio = true;
                atc = audioPacketHolder.getPacketTimecode();

            }

            if (videoPacketHolder != null)
            {
                hasVideo = true;
                vtc = videoPacketHolder.getPacketTimecode();
            }

            if (dataPacketHolder != null)
            {
                hasData = true;
                dtc = dataPacketHolder.getPacketTimecode();
            }

            DvrRelatedTimecodes dvrRelatedTimecodes = determineUtcTimes(videoPacketHolder, audioPacketHolder, dataPacketHolder);

            if (hasVideo && videoChunkDuration <= 0)
            {
                WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf("", 22 - -22), FileChunk.split(18 - 34, ""), getContextStr(), videoChunkDuration));
                hasError = true;
            }

            if (hasAudio && audioChunkDuration <= 0)
            {
                WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf("", 820 / 193), Base64.lastIndexOf("", 23 * 61), getContextStr(), audioChunkDuration));
                hasError = true;
            }

            if (hasVideo && videoChunkDuration > this.allowableMaximumChunkDuration)
            {
                WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf("", 65 + 66), FileChunk.split(698 / 174, ""), getContextStr(), videoChunkDuration, this.allowableMaximumChunkDuration));
                hasError = true;
            }

            if (hasAudio && audioChunkDuration > this.allowableMaximumChunkDuration)
            {
                WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.split(930 / 146, ""), FileChunk.split(1109 / 171, ""), getContextStr(), audioChunkDuration, this.allowableMaximumChunkDuration));
                hasError = true;
            }

            if (hasAudio && hasVideo)
            {
                long atvDelta = Math.abs(atc - vtc);
                // check audio and video packet timecodes (vtc and atc)
                if (atvDelta > allowableAVPacketDelta)
                {
                    WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.split(41 * 41, ""), Base64.lastIndexOf("", 57 * 19), getContextStr(),
                            atvDelta, allowableAVPacketDelta, atc, vtc));
                    hasError = true;
                }
                else
                {
                    // check audio and video chunk durations
                    long avDurationDelta = (audioChunkDuration - videoChunkDuration);
                    if (avDurationDelta > allowableAVPacketDelta)
                    {
                        WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(
                                String.format(FileChunk.split(662 / 205, ""), Base64.lastIndexOf("", 9 * 53), getContextStr(), avDurationDelta,
                                        allowableAVPacketDelta, audioChunkDuration, videoChunkDuration));
                        hasError = true;
                    }
                }
            }

            if (hasError)
            {
                if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
                {
                    numInvalidChunksLogged++;
                    logChunk(Level.WARN, FileChunk.split(63 + 1, ""), videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, dataChunkDuration, dataPacketHolder);
                }
                return -1l;
            }

            if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
            {
                numValidChunksLogged++;
                logChunk(Level.INFO, Base64.lastIndexOf("", 32 + 31), videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, dataChunkDuration, dataPacketHolder);
            }

            if (hasVideo && hasData)
            {
                long vdDelta = Math.abs(vtc - dtc);
                if (vdDelta > allowableAVPacketDelta)
                {
                    WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(
                            String.format(Base64.lastIndexOf("", 62 + 13), Base64.lastIndexOf("", 81 + 60), getContextStr(), allowableAVPacketDelta, vtc, dtc));
                }
                dtc = vtc;
            }
            else if (hasAudio && hasData)
            {
                long adDelta = Math.abs(atc - dtc);
                if (adDelta > allowableAVPacketDelta)
                {
                    WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(
                            String.format(FileChunk.split(9 + 43, ""), FileChunk.split(-13 - 26, ""), getContextStr(), allowableAVPacketDelta, atc, dtc));
                }
                dtc = atc;
            }

            /*
             * Check for conditions requiring a timecode reset and time map
             * update, e.g. if we have stalled video or audio packets
             */
            if (hasVideo)
            {
                // Packet is in the past or is too far in the future to be
                // sequential, normalize packet
                // timecode in the future
                if (vNextExpectedPacketTime == -1)
                {
                    timeReset = true;
                    timeResetNotify = true;
                }
                else
                {
                    long timecodeDelta = Math.abs(vNextExpectedPacketTime - vtc);
                    if (timecodeDelta > packetDeltaToTriggerTimeReset)
                    {
                        timeReset = true;
                        if (timecodeDelta > packetDeltaToNotify)
                        {
                            timeResetNotify = true;
                        }
                    }
                }
            }

            if (hasAudio)
            {
                // Packet is in the past or is too far in the future to be
                // sequential, normalize packet
                // timecode in the future
                if (aNextExpectedPacketTime == -1)
                {
                    timeReset = true;
                    timeResetNotify = true;
                }
                else
                {
                    long timecodeDelta = Math.abs(aNextExpectedPacketTime - atc);
                    if (timecodeDelta > packetDeltaToTriggerTimeReset)
                    {
                        timeReset = true;
                        if (timecodeDelta > packetDeltaToNotify) timeResetNotify = true;
                    }
                }
            }

            lastChunkIndex = manifest.getNextChunkIndex();

            if (timeReset)
            {
                long newDvrTimeBase = getNextDvrTimeFromManifest();

                boolean useAudioTimecodeAsBase = false;
                if (hasAudio && hasVideo)
                {
                    if (atc < vtc)
                    {
                        useAudioTimecodeAsBase = true;
                    }
                }
                else
                {
                    if (hasVideo)
                    {
                        useAudioTimecodeAsBase = false;
                    }
                    else if (hasAudio)
                    {
                        useAudioTimecodeAsBase = true;
                    }
                }

                lastTimecode = timeMapper.getPacketTime();
                dvrTime = timeMapper.getDvrTime();
                long timecodeDelta = 0;
                long utcTimeBase;
                if (useAudioTimecodeAsBase)
                {
                    timecodeBase = atc;
                    utcTimeBase = dvrRelatedTimecodes.a;
                }
                else
                {
                    timecodeBase = vtc;
                    utcTimeBase = dvrRelatedTimecodes.v;
                }

                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", -39 - -3), Base64.lastIndexOf("", 295 / 46), getContextStr(), dvrTime, lastTimecode, newDvrTimeBase, timecodeBase, utcTimeBase));

                timeMapper.setMapping(newDvrTimeBase, timecodeBase);
                TimeMapRecord newTimeMapRecord = new TimeMapRecord(newDvrTimeBase, timecodeBase, utcTimeBase);
                DvrManifestTimeMapEntry timemapManifestEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), lastChunkIndex, newDvrTimeBase, timecodeBase, utcTimeBase, newTimeMapRecord);
                entries.add(timemapManifestEntry);
            }

            long vDvrTimecode = -1;
            long aDvrTimecode = -1;
            long dDvrTimecode = -1;

            if (hasVideo)
            {
                vDvrTimecode = timeMapper.getDvrTime(vtc);

                long newExpectedPacketTime = vtc + videoChunkDuration;
                vNextExpectedPacketTime = newExpectedPacketTime;

                if (vDvrTimecode < 0)
                {
                    WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf("", 31 * 61), FileChunk.split(17 * 9, ""), getContextStr(), vDvrTimecode));
                    return -1;
                }
            }

            if (hasAudio)
            {
                aNextExpectedPacketTime = atc + audioChunkDuration;
                aDvrTimecode = timeMapper.getDvrTime(atc);
                if (aDvrTimecode < 0)
                {
                    WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.split(1237 / 248, ""), Base64.lastIndexOf("", 91 + 56), getContextStr(), aDvrTimecode));
                    return -1;
                }
            }

            if (hasData)
            {
                dDvrTimecode = timeMapper.getDvrTime(dtc);
                if (dDvrTimecode < 0)
                {
                    WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf("", 29 * 41), FileChunk.split(650 / 100, ""), getContextStr(), dDvrTimecode));
                    return -1;
                }
            }

            boolean codecChanged = false;
            MediaCodecInfoVideo videoInfo = null;
            MediaCodecInfoAudio audioInfo = null;

            // check video codec details, if the codec has changed, requiring a
            // new codec manifest entry..
            if (hasVideo && videoPacketHolder != null)
            {
                IMediaCodecInfo mediaCodecInfo = videoPacketHolder.getCodecInfo();
                if (mediaCodecInfo != null && mediaCodecInfo instanceof MediaCodecInfoVideo)
                {
                    videoInfo = (MediaCodecInfoVideo) mediaCodecInfo;
                    DvrManifestCodecEntry dvrCodecEntry = manifest.getCodecEntryForTime(vDvrTimecode);
                    // if existing codec entry is null, start a new entry
                    if (dvrCodecEntry == null)
                    {
                        codecChanged = true;
                    }
                    else
                    {
                        if (dvrCodecEntry instanceof DvrManifestCodecEntry)
                        {
                            MediaCodecInfoVideo currVideoCodec = ((DvrManifestCodecEntry) dvrCodecEntry).getVideoCodec();
                            if (!videoInfo.equals(currVideoCodec))
                            {
                                codecChanged = true;
                            }
                        }
                    }
                }

                DvrManifestEntry dvrManifestEntry = this.storeVideoChunk(lastChunkIndex, vDvrTimecode, vtc, dvrRelatedTimecodes.v, videoChunkDuration, videoPacketHolder);
                if (dvrManifestEntry != null)
                {
                    entries.add(dvrManifestEntry);
                    dvrTimeEnd = maxStartTime(dvrTimeEnd, dvrManifestEntry);
                }
            }

            // check audio codec details
            if (hasAudio && audioPacketHolder != null)
            {
                IMediaCodecInfo mediaCodecInfo = audioPacketHolder.getCodecInfo();
                if (mediaCodecInfo != null && mediaCodecInfo instanceof MediaCodecInfoAudio)
                {
                    audioInfo = (MediaCodecInfoAudio) mediaCodecInfo;
                    DvrManifestCodecEntry dvrCodecEntry = manifest.getCodecEntryForTime(aDvrTimecode);
                    if (dvrCodecEntry == null)
                    {
                        codecChanged = true;
                    }
                    else
                    {
                        if (dvrCodecEntry instanceof DvrManifestCodecEntry)
                        {
                            MediaCodecInfoAudio currAudioCodec = ((DvrManifestCodecEntry) dvrCodecEntry).getAudioCodec();
                            if (!audioInfo.equals(currAudioCodec))
                            {
                                codecChanged = true;
                            }
                        }
                    }
                }

                DvrManifestEntry dvrManifestEntry = this.storeAudioChunk(lastChunkIndex, aDvrTimecode, atc, dvrRelatedTimecodes.a, audioChunkDuration, audioPacketHolder);
                if (dvrManifestEntry != null)
                {
                    entries.add(dvrManifestEntry);
                    dvrTimeEnd = maxStartTime(dvrTimeEnd, dvrManifestEntry);
                }
            }

            if (codecChanged)
            {
                DvrManifestCodecEntry dvrManifestCodecEntry = null;

                long codecDvrTime = vDvrTimecode;
                long codecPacketTime = vtc;
                long codecUTCTime = dvrRelatedTimecodes.v;

                if (hasAudio && hasVideo)
                {
                    codecDvrTime = Math.min(aDvrTimecode, vDvrTimecode);
                    codecPacketTime = Math.min(atc, vtc);
                    codecUTCTime = Math.min(dvrRelatedTimecodes.a, dvrRelatedTimecodes.v);
                }
                else if (hasAudio)
                {
                    codecDvrTime = aDvrTimecode;
                    codecPacketTime = atc;
                    codecUTCTime = dvrRelatedTimecodes.a;
                }
                dvrManifestCodecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecDvrTime, codecPacketTime, codecUTCTime, audioInfo, videoInfo);
                if (dvrManifestCodecEntry != null)
                {
                    entries.add(dvrManifestCodecEntry);
                }
            }

            if (hasData)
            {
                if (hasVideo && videoChunkDuration > 0)
                {
                    dataChunkDuration = videoChunkDuration;
                }
                else if (hasAudio && audioChunkDuration > 0)
                {
                    dataChunkDuration = audioChunkDuration;
                }
                DvrManifestEntry dvrManifestEntry = this.storeDataChunk(lastChunkIndex, dDvrTimecode, dtc, dvrRelatedTimecodes.d, dataChunkDuration, dataPacketHolder);
                if (dvrManifestEntry != null)
                {
                    entries.add(dvrManifestEntry);
                    dvrTimeEnd = maxStartTime(dvrTimeEnd, dvrManifestEntry);
                }
            }
            changeCurrentTime(dvrTimeEnd);
        }
        // hand the new entries to the manager
        dvrManager.addManifestEntries(streamName, entries);

        // notify after addManifestEntries has been called
        if (timeResetNotify) dvrManager.notifyTimeReset(this, dvrTime, lastTimecode, timeMapRecord);

        stopIfMaximumRecordingReached();

        return lastChunkIndex;
    }

    /**
     * Hook for stopping the recording once the maximum recording length is reached. Does
     * nothing by default
     */
    protected void stopIfMaximumRecordingReached()
    {
    }

    /**
     * Determine UTC time values for the given a/v packets
     * 
     * @param videoPacketHolder
     * @param audioPacketHolder
     * @param dataPacketHolder
     * @return the related UTC timecodes
     */
    protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder videoPacketHolder, DvrPacketHolder audioPacketHolder, DvrPacketHolder dataPacketHolder)
    {
        long vtc = 0l;
        long atc = 0l;
        long dtc = 0l;

        long vutc = -1l;
        long autc = -1l;

        long vUtcTime = -1l;
        long aUtcTime = -1l;

        boolean hasAudio = false;
        boolean hasVideo = false;
        boolean hasData = false;

        if (videoPacketHolder != null)
        {
            hasVideo = true;
            vtc = videoPacketHolder.getPacketTimecode();
            vutc = videoPacketHolder.getUtcTimecode();
            vUtcTime = getUtcTimeFromHolder(videoPacketHolder);
        }
        if (audioPacketHolder != null)
        {
            hasAudio = true;
            atc = audioPacketHolder.getPacketTimecode();
            autc = audioPacketHolder.getUtcTimecode();
            aUtcTime = getUtcTimeFromHolder(audioPacketHolder);
        }
        if (dataPacketHolder != null)
        {
            hasData = true;
            dtc = dataPacketHolder.getPacketTimecode();
        }

        DvrRelatedTimecodes dvrRelatedTimecodes = new DvrRelatedTimecodes(autc, vutc, -1);

        // with a video timebase and video present use the video utc stamp,
        // otherwise fall back to audio
        long timebaseUTC = vutc;
        if (hasVideo && videoTimebase)
        {
            timebaseUTC = vutc;

            if (useFirstPacketUtc)
            {
                timebaseUTC = vUtcTime;
            }
        }
        else
        {
            timebaseUTC = autc;

            if (useFirstPacketUtc)
            {
                timebaseUTC = aUtcTime;
            }
        }

        // if there's a UTC delegate, let that guy choose the active utc value
        if (utcDelegate != null)
        {
            timebaseUTC = utcDelegate.determineUtcTime(timebaseUTC, vutc, vUtcTime, DvrPacketHolder.getFirstPacket(videoPacketHolder), autc, aUtcTime, DvrPacketHolder.getFirstPacket(audioPacketHolder));
        }

        if (hasVideo && videoTimebase)
        {
            dvrRelatedTimecodes.v = timebaseUTC;

            if (hasAudio)
            {
                long atvDeltaDVR = atc - vtc;
                dvrRelatedTimecodes.a = timebaseUTC + atvDeltaDVR;
            }

            if (hasData)
            {
                long dtvDeltaDVR = dtc - vtc;
                dvrRelatedTimecodes.d = timebaseUTC + dtvDeltaDVR;
            }
        }
        else
        {
            dvrRelatedTimecodes.a = timebaseUTC;

            if (hasVideo)
            {
                long vtaDeltaDVR = vtc - atc;
                dvrRelatedTimecodes.v = timebaseUTC + vtaDeltaDVR;
            }
            if (hasData)
            {
                long dtaDeltaDVR = dtc - atc;
                dvrRelatedTimecodes.d = timebaseUTC + dtaDeltaDVR;
            }
        }

        return dvrRelatedTimecodes;
    }

    private final long getUtcTimeFromHolder(DvrPacketHolder h)
    {
        AMFPacket amfPacket = DvrPacketHolder.getFirstPacket(h);
        if (amfPacket != null)
        {
            if (amfPacket instanceof DvrAMFPacket)
            {
                return ((DvrAMFPacket) amfPacket).getUtcTime();
            }
        }
        return -1L;
    }

    /**
     * Logs the details of a given chunk. Helpful for debugging
     */
    protected void logChunk(Level logLevel, String label, int vChunkDuration, DvrPacketHolder videoPacketHolder, int aChunkDuration, DvrPacketHolder audioPacketHolder, int dChunkDuration, DvrPacketHolder dataPacketHolder)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        String labelWithContext = String.format(Base64.lastIndexOf("", 118 + 98), getContextStr(), label);
        DvrDebugUtils.logChunk(logger, logLevel, labelWithContext, vChunkDuration, videoPacketHolder, aChunkDuration, audioPacketHolder, dChunkDuration, dataPacketHolder);
    }

    /**
     * Stores a given onMetadata {@link AMFPacket}
     * 
     * @param absTC
     *            the time of the packet in milliseconds from the start of the stream
     * @param packet
     *            an {@link AMFPacket} reference to store
     */
    public boolean storeOnMetadata(long absTC, long atc, AMFPacket packet)
    {
        // can't store a null metadata packet
        if (packet == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 70 + 60), Base64.lastIndexOf("", 337 / 112), getContextStr(), absTC));
            return false;
        }

        if (!this.canRecord() || !this.isRecording() || this.isRecordingPaused())
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 64 + 124), FileChunk.split(59 * 9, ""), getContextStr(), packet.getAbsTimecode()));
            this.logState(Base64.lastIndexOf("", 501 / 161));
            return false;
        }

        long streamDvrTime = manifest.getDvrTime(9);
        if (streamDvrTime < 0)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(544 / 157, ""), Base64.lastIndexOf("", 51 * 39), getContextStr(), streamDvrTime));
            return false;
        }

        DvrChunk chunk = null;
        if (this.packetConverter != null)
        {
            chunk = this.packetConverter.createDvrOnMetadataChunk(streamDvrTime, absTC, packet);
        }
        if (chunk == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(27 * 27, ""), Base64.lastIndexOf("", 191 / 31), getContextStr(), absTC));
            return false;
        }
        this.addOnMetadataChunk(streamDvrTime, absTC, atc, chunk, packet);
        return true;
    }

    /**
     * Stores the given audio chunk
     * 
     * @param lastChunkIndex
     * @param dvrAudioTimecode
     * @param atc
     * @param audioChunkDuration
     * @param audioPacketHolder
     */
    protected DvrManifestEntry storeAudioChunk(int lastChunkIndex, long dvrAudioTimecode, long atc, long autc, int audioChunkDuration, DvrPacketHolder audioPacketHolder)
    {
        String callingMethod = FileChunk.split(1007 / 161, "");
        DvrChunk dvrAudioChunk = null;

        if (audioPacketHolder != null && audioPacketHolder.getPacketCount() > 0)
        {
            if (this.packetConverter != null)
            {
                dvrAudioChunk = this.packetConverter.createDvrAudioChunk(dvrAudioTimecode, lastChunkIndex, audioChunkDuration, audioPacketHolder);
            }
            if (dvrAudioChunk == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(
                        String.format(FileChunk.split(613 / 95, ""), Base64.lastIndexOf("", -24 - -19), FileChunk.split(37 * 23, ""), getContextStr(), dvrAudioTimecode,
                                audioChunkDuration));
                return null;
            }
            DvrManifestChunkEntry dvrAudioManifest = addChunk(audioPacketHolder.getType(), dvrAudioTimecode, atc, autc, audioChunkDuration, lastChunkIndex, dvrAudioChunk);
            dvrAudioManifest.setEncryptions(audioPacketHolder.getEncryptions());
            return dvrAudioManifest;
        }
        else
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(-38 - 33, ""), Base64.lastIndexOf("", 86 - 73), Base64.lastIndexOf("", 21 * 9), getContextStr(), audioChunkDuration));
        }
        return null;
    }

    /**
     * Stores the outgoing video chunk
     * 
     * @param lastChunkIndex
     *            a number representing the index of this chunk in relation to the stream
     * @param dvrVideoTimecode
     *            the nominal DVR timecode of time of this video track
     * @param vtc
     *            the time the video packet occurred in the original stream relative to the stream's start
     * @param videoChunkDuration
     *            the duration of this chunk
     * @param videoPacketHolder
     *            the packets we need to store
     */
    protected DvrManifestEntry storeVideoChunk(int lastChunkIndex, long dvrVideoTimecode, long vtc, long vutc, int videoChunkDuration, DvrPacketHolder videoPacketHolder)
    {
        String callingMethod = FileChunk.split(24 - -26, "");
        DvrChunk dvrVideoChunk = null;
        if (videoPacketHolder != null && videoPacketHolder.getPacketCount() > 0)
        {
            if (this.packetConverter != null)
            {
                dvrVideoChunk = this.packetConverter.createDvrVideoChunk(dvrVideoTimecode, lastChunkIndex, videoChunkDuration, videoPacketHolder);
            }
            if (dvrVideoChunk == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(
                        String.format(FileChunk.split(52 - 48, ""), Base64.lastIndexOf("", 55 * 13), Base64.lastIndexOf("", 63 * 19), getContextStr(), dvrVideoTimecode,
                                videoChunkDuration));
                return null;
            }
            DvrManifestChunkEntry dvrVideoManifest = addChunk(videoPacketHolder.getType(), dvrVideoTimecode, vtc, vutc, videoChunkDuration, lastChunkIndex, dvrVideoChunk);
            dvrVideoManifest.setEncryptions(videoPacketHolder.getEncryptions());
            return dvrVideoManifest;
        }
        else
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(
                    String.format(FileChunk.split(444 / 79, ""), FileChunk.split(16 + 123, ""), FileChunk.split(4 - -7, ""), getContextStr(), videoChunkDuration));
        }
        return null;
    }

    /**
     * Stores the outgoing data chunk
     * 
     * @param lastChunkIndex
     *            a number representing the index of this chunk in relation to the stream
     * @param dvrDataTimecode
     *            the nominal DVR timecode of time of this data track
     * @param dtc
     *            the time the data packet occurred in the original stream relative to the stream's start
     * @param dataChunkDuration
     *            the duration of this chunk
     * @param dataPacketHolder
     *            the packets we need to store
     */
    protected DvrManifestEntry storeDataChunk(int lastChunkIndex, long dvrDataTimecode, long dtc, long dutc, int dataChunkDuration, DvrPacketHolder dataPacketHolder)
    {
        String callingMethod = FileChunk.split(84 + 99, "");
        DvrChunk dvrDataChunk = null;
        if (dataPacketHolder != null && dataPacketHolder.getPacketCount() > 0)
        {
            if (dataChunkDuration < 0)
            {
                WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(3 + 101, ""), Base64.lastIndexOf("", 418 / 73), FileChunk.split(19 * 19, ""), getContextStr(), dataChunkDuration));
                return null;
            }

            if (this.packetConverter != null)
            {
                dvrDataChunk = this.packetConverter.createDvrDataChunk(dvrDataTimecode, lastChunkIndex, dataChunkDuration, dataPacketHolder);
            }
            if (dvrDataChunk == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(
                        String.format(Base64.lastIndexOf("", 1346 / 193), Base64.lastIndexOf("", 25 * 13), FileChunk.split(40 + 91, ""), getContextStr(), dvrDataTimecode,
                                dataChunkDuration));
                return null;
            }
            return addChunk(dataPacketHolder.getType(), dvrDataTimecode, dtc, dutc, dataChunkDuration, lastChunkIndex, dvrDataChunk);
        }
        else
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(29 * 23, ""), FileChunk.split(-49 - 14, ""), Base64.lastIndexOf("", 59 + 24), getContextStr(), dataChunkDuration));
        }
        return null;
    }

    /**
     * Take an onmetadata chunk and store the chunk, then add its manifest entry.
     * 
     * @param streamDvrTime
     *            The stream time (in dvr terms) of the onmetadata packet
     * @param packetTime
     *            the offset from the start of stream at which the master packet occurred
     * @param packetUTC
     *            the utc time the packet occurred
     * @param chunk
     *            the serialized chunk itself
     * @param onMetaDataPacket
     *            the raw onmetadata packet from the packet handler
     */
    protected void addOnMetadataChunk(long streamDvrTime, long packetTime, long packetUTC, DvrChunk chunk, AMFPacket onMetaDataPacket)
    {
        notifyPreChunkAdded(this);
        DvrChunkArtifact chunkArtifact = createChunkArtifact(0, streamDvrTime, chunk);
        int nextOnMetaIndex = this.manifest.getNextMetadataIndex();
        DvrManifestOnMetadataEntry onMetadataEntry = new DvrManifestOnMetadataEntry(nextOnMetaIndex, streamDvrTime, packetTime, packetUTC, chunkArtifact, onMetaDataPacket.getData());
        List<DvrManifestEntry> onMetadataEntries = new ArrayList<DvrManifestEntry>();
        onMetadataEntries.add(onMetadataEntry);
        dvrManager.addManifestEntries(streamName, onMetadataEntries);
        notifyPostChunkAdded(this);
    }

    /**
     * Stores the given chunk as an artifact, adds it to the memory cache and creates its
     * manifest entry
     * 
     * @param channelIdentifier
     *            identifies the given channel's resources
     * @param streamDvrTimecode
     *            the normalized dvr time of the chunk
     * @param packetTime
     *            the original timecode of this chunk
     * @param packetUTC
     *            the utc time of this chunk
     * @param numContiguousDvrPackets
     *            the duration added to the start time to get the end time of the entry
     * @param chunkIndex
     *            an integer representing the index of the chunk. Used to build our
     *            manifest file
     * @param chunk
     *            the chunk to store
     * @return The manifest entry for the newest chunk
     */
    protected DvrManifestChunkEntry addChunk(int channelIdentifier, long streamDvrTimecode, long packetTime, long packetUTC, int numContiguousDvrPackets, int chunkIndex, DvrChunk chunk)
    {
        notifyPreChunkAdded(this);
        DvrChunkArtifact chunkArtifact = createChunkArtifact(channelIdentifier, streamDvrTimecode, chunk);
        DvrManifestChunkEntry manifestEntry = new DvrManifestChunkEntry(channelIdentifier, chunkIndex, streamDvrTimecode, streamDvrTimecode + numContiguousDvrPackets, packetTime, packetUTC, chunkArtifact);
        if (chunkCache != null)
        {
            chunkCache.addToCache(manifestEntry, chunk);
        }
        notifyPostChunkAdded(this);
        return manifestEntry;
    }

    /**
     * Persists a chunk to the file system and describes it as an artifact
     * 
     * @param channel
     *            the numeric identifier of the channel in which this chunk is being stored
     * @param dvrTimecode
     *            the time of the beginning of this chunk
     * @param chunk
     *            a representation of the chunk
     * @return the artifact describing the stored chunk, or null if no container could be created
     */
    protected DvrChunkArtifact createChunkArtifact(int channel, long dvrTimecode, DvrChunk chunk)
    {
        // determine chunk group
        String chunkGroupIdentifier = chunker.determineChunkGroupIdentifier(dvrTimecode);
        if (!fileSystem.exists(chunkGroupIdentifier) && !fileSystem.createContainer(chunkGroupIdentifier))
        {
            String errorMessage = String.format(FileChunk.split(61 * 55, ""), FileChunk.split(472 / 79, ""), getContextStr(), chunkGroupIdentifier);
            WMSLoggerFactory.getLogger(loggerClass).error(errorMessage);
            return null;
        }

        // determine file name of this chunk
        String chunkFileName = chunkFileName(channel, dvrTimecode, chunk);

        // determine full path to chunked file
        String fullPathToChunk = chunkGroupIdentifier + IDvrFileSystem.separator + chunkFileName;

        // delete the file if it exists
        if (fileSystem.exists(fullPathToChunk) && !fileSystem.delete(fullPathToChunk))
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 51 - 40), getContextStr(), fullPathToChunk));
        }

        try
        {
            DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), fullPathToChunk, chunk);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 53 - -49), Base64.lastIndexOf("", 85 - 72), getContextStr(), fullPathToChunk), ex);
            fullPathToChunk = null;
        }
        long fileSize = fileSystem.getSize(fullPathToChunk);
        DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(chunkGroupIdentifier, chunkFileName, (int) fileSize);
        return chunkArtifact;
    }

    /**
     * Generate the physical artifact file name
     * 
     * @param channelType
     *            the numeric type of the artifact -- selects the name format
     * @param dvrTimecode
     *            the dvr timecode in relation to the beginning of the recording process
     * @param chunk
     *            the artifact we're trying to chunk
     * @return the file name of the artifact
     */
    private final String chunkFileName(int channelType, long dvrTimecode, DvrChunk chunk)
    {
        long rHours = dvrTimecode / 3600000L;
        long rMinutesMS = dvrTimecode % 3600000L;
        long rMinutes = rMinutesMS / 60000L;
        long rSecondsMS = rMinutesMS % 60000L;
        long rSeconds = rSecondsMS / 1000L;
        long rMilliseconds = rSecondsMS % 1000L;
        String format = FileChunk.split(11 * 59, "");
        switch (channelType)
        {
            case 0:
                format = Base64.lastIndexOf("", 425 / 62);
                break;
            case 8:
                format = FileChunk.split(49 * 47, "");
                break;
            case 9:
                format = Base64.lastIndexOf("", 255 / 53);
                break;
            case 18:
                format = Base64.lastIndexOf("", 174 / 40);
                break;
            default:
                break;
        }
        String result = String.format(format, rHours, rMinutes, rSeconds, rMilliseconds);
        return result;
    }

    /**
     * Retrieves the chunk recorded at the given type and time. This may only be helpful for
     * media types -- not metadata channels
     * 
     * @param type
     *            the numeric type of the chunk to retrieve
     * @param time
     *            the time of the http request
     * @return a serializable chunk or null on failure
     */
    public DvrChunk getDvrChunkAtTime(int type, long time)
    {
        DvrChunk chunk = null;
        long tsc = time;

        if (manifest == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.split(36 - 5, ""), FileChunk.split(47 + 38, ""), getContextStr(), type, time));
            return null;
        }

        synchronized (this)
        {
            DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, tsc);

            if (entry != null && entry instanceof DvrManifestChunkEntry)
            {
                chunk = retrieveChunk((DvrManifestChunkEntry) entry);
            }
            if (this.logRetrievals)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 15 + 82), Base64.lastIndexOf("", 705 / 155), getContextStr(), type, time, entry, chunk));
            }
        }
        return chunk;
    }

    /**
     * Retrieves a chunk at the given type, time and tolerance. This may not return the
     * chunk of data,
     * but will return a single chunk. This may only be helpful for media types -- not metadata
     * channels
     * 
     * @param type
     *            the numeric type of the chunk to retrieve
     * @param time
     *            the time of the http request
     * @param tolerance
     *            the number of milliseconds we can deviate from the given time
     * @return a serializable chunk or null on failure
     */
    public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance)
    {
        DvrChunk chunk = null;

        if (manifest == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.split(26 - 15, ""), Base64.lastIndexOf("", 50 - 35), getContextStr(), type, time, tolerance));
            return null;
        }

        synchronized (this)
        {
            long bestMatch = getClosestStartTime(type, time);
            if (Math.abs(time - bestMatch) <= tolerance)
            {
                DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, bestMatch);

                if (entry != null && entry instanceof DvrManifestChunkEntry)
                {
                    chunk = retrieveChunk((DvrManifestChunkEntry) entry);
                }
                if (this.logRetrievals)
                {
                    WMSLoggerFactory.getLogger(loggerClass).info(
                            String.format(FileChunk.split(33 * 57, ""), FileChunk.split(17 * 35, ""), getContextStr(), type, time, tolerance, bestMatch, entry, chunk));
                }
            }
            else
            {
                if (this.logRetrievals)
                {
                    WMSLoggerFactory.getLogger(loggerClass).info(
                            String.format(FileChunk.split(765 / 126, ""), FileChunk.split(79 + 82, ""), getContextStr(), type, time, tolerance, bestMatch));
                }
            }
        }

        return chunk;
    }

    /**
     * Retrieves the chunk recorded at the given type and index
     */
    public DvrChunk getDvrChunkByIndex(int type, int index)
    {
        DvrChunk chunk = null;
        if (manifest == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.lastIndexOf("", 213 / 67), Base64.lastIndexOf("", 558 / 147), getContextStr(), type, index));
            return null;
        }

        synchronized (this)
        {
            DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);

            if (entry != null && entry instanceof DvrManifestChunkEntry)
            {
                chunk = retrieveChunk((DvrManifestChunkEntry) entry);
            }
            if (this.logRetrievals)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(-53 - 48, ""), Base64.lastIndexOf("", 20 - 32), getContextStr(), type, index, entry, chunk));
            }
        }
        return chunk;
    }

    /**
     * Attempts to retrieve the chunk we need from multiple areas: the memory cache, the DVR
     * store, the media cache or the live repeater origin
     * 
     * @param manifestEntry
     *            the manifest entry we want to retrieve
     * @return the retrieved chunk, which may be null for a failed retrieval
     */
    protected DvrChunk retrieveChunk(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk chunk = null;

        if (manifestEntry != null)
        {
            chunk = retrieveChunkFromMemoryCache(manifestEntry);
            if (this.logRetrievals)
            {
                if (chunk != null)
                {
                    logRetrieval(FileChunk.split(20 + 56, ""), manifestEntry, chunk);
                }
            }

            if (chunk == null)
            {
                chunk = retrieveChunkFromDvrStore(manifestEntry);
                if (this.logRetrievals)
                {
                    if (chunk != null)
                    {
                        logRetrieval(Base64.lastIndexOf("", 59 * 3), manifestEntry, chunk);
                    }
                }
            }

            if (chunk == null)
            {
                if (this.mediaCacheEnabled)
                {
                    chunk = retrieveChunkFromMediaCache(manifestEntry);

                    if (this.logRetrievals)
                    {
                        if (chunk != null)
                        {
                            logRetrieval(Base64.lastIndexOf("", 681 / 142), manifestEntry, chunk);
                        }

                    }
                }
            }

            if (chunk == null)
            {
                chunk = retrieveChunkFromRepeater(manifestEntry);

                if (this.logRetrievals)
                {
                    if (chunk != null)
                    {
                        logRetrieval(Base64.lastIndexOf("", 348 / 70), manifestEntry, chunk);
                    }
                }
            }

            if (chunk != null)
            {
                addChunkToMemoryCache(manifestEntry, chunk);
            }

            if (this.logFailedRetrievals && chunk == null)
            {
                logFailedRetrieval(FileChunk.split(43 * 55, ""), manifestEntry);
            }
        }
        return chunk;
    }

    /**
     * Attempt to pull our desired chunk from the memory cache
     * 
     * @param manifestEntry
     *            the current manifest entry
     * @return null for chunk not found, or the cached {@link DvrChunk}
     */
    protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk result = null;

        if (manifestEntry == null)
        {
            return null;
        }

        if (this.chunkCache != null)
        {
            result = this.chunkCache.retrieveRawChunk(manifestEntry);
        }
        return result;
    }

    /**
     * Adds the chunk to our memory cache
     * 
     * @param manifestEntry
     * @param chunk
     */
    protected void addChunkToMemoryCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
    {
        if (manifestEntry != null && chunk != null && this.chunkCache != null)
        {
            this.chunkCache.addToCache(manifestEntry, chunk);
        }
    }

    /**
     * Pulls our chunk from the DVR Store. This may be from a local or remote storage solution, but
     * not from cache.
     * 
     * @param manifestEntry
     *            the manifest entry whose chunk we want to grab
     * @return null for chunk not found, or the stored {@link DvrChunk}
     */
    protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry);

    protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk result = null;
        LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);

        if (origins == null || origins.length == 0)
        {
            if (!repeaterWarned)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(
                        String.format(Base64.lastIndexOf("", 708 / 224), Base64.lastIndexOf("", 21 * 37), getContextStr()));
                repeaterWarned = true;
            }
            return null;
        }

        for (LiveMediaStreamURL origin : origins)
        {
            String originUri = String.format(Base64.lastIndexOf("", 42 + 102), origin.getApplication(), streamName, manifestEntry.type, manifestEntry.index);
            String originHostname = String.format(FileChunk.split(1112 / 201, ""), origin.getDomain(), origin.getPort());
            String originUrlFormatted = String.format(FileChunk.split(557 / 177, ""), originHostname);

            HTTPDvrRawChunkReader httpReader = new HTTPDvrRawChunkReader();
            httpReader.init(originUrlFormatted, originUri);

            byte[] repeaterResult = httpReader.read();
            result = retrieveChunkFromBytes(repeaterResult);
            if (result != null)
            {
                break;
            }
        }

        if (result == null && !repeaterWarned)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 17 + 105), Base64.lastIndexOf("", 23 * 39), getContextStr()));
            for (LiveMediaStreamURL origin : origins)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(19 * 7, ""), Base64.lastIndexOf("", 58 - -59), getContextStr(), origin.toString().replace(Base64.lastIndexOf("", 14 - -20), "")));
            }
            this.repeaterWarned = true;
        }

        return result;
    }

    /**
     * Checks our configured media cache directory for the specified entry
     * 
     * @param manifestEntry
     * @return the chunk found in the media cache, or null
     */
    protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk result = null;

        if (!this.mediaCacheEnabled)
        {
            return null;
        }

        LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
        if (origins == null || origins.length == 0)
        {
            if (!mediaCacheWarned)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(
                        String.format(FileChunk.split(739 / 111, ""), FileChunk.split(13 + 18, ""), getContextStr()));
                mediaCacheWarned = true;
            }
            return null;
        }
        for (LiveMediaStreamURL origin : origins)
        {
            String streamPath = String.format(Base64.lastIndexOf("", 369 / 115), origin.getApplication(), streamName, manifestEntry.type, manifestEntry.index);
            String originHostname = String.format(FileChunk.split(-35 - -17, ""), origin.getDomain(), origin.getPort());
            String originUrlFormatted = String.format(FileChunk.split(52 - 24, ""), originHostname);
            try
            {
                IApplicationInstance appInstance = dvrManager.getApplicationInstance();
                String mediaStorageDir = appInstance.getStreamStoragePath();
                MediaStreamMap streamMap = appInstance.getStreams();
                String tempStreamName = FileChunk.split(75 + 48, "") + "" + originHostname + "" + streamPath;
                String tempStreamSource = null;
                String mediaExt = FileChunk.split(225 / 42, "");
                String oldStreamSourcePath = "";

                IMediaStream ms = new MediaStreamDisconnected();
                ms.init(streamMap, 0, new WMSProperties());
                ms.setName(tempStreamName, tempStreamSource, mediaExt, oldStreamSourcePath, 0.0, -1.0, 1);
                IRandomAccessReader randomAccessReader = RandomAccessReaderFactory.createInstance(appInstance, this.mediaCacheReaderClass, mediaStorageDir, tempStreamName, mediaExt, ms);
                if (randomAccessReader == null)
                {
                    WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(9 - -55, ""), Base64.lastIndexOf("", 8 - 59), getContextStr(), this.mediaCacheReaderClass));
                    continue;
                }
                if (randomAccessReader.exists())
                {
                    try
                    {
                        randomAccessReader.open();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    int chunkSize = (int) randomAccessReader.length();

                    byte[] chunkData = new byte[chunkSize];
                    randomAccessReader.read(chunkData, 0, chunkSize);

                    try
                    {
                        randomAccessReader.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    result = retrieveChunkFromBytes(chunkData);
                }
            }
            catch (Exception err)
            {
                WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(51 * 3, ""), Base64.lastIndexOf("", 31 * 7), getContextStr(), err.getMessage()), err);
                result = null;
            }
            if (result != null)
            {
                break;
            }
        }

        if (result == null && !mediaCacheWarned)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(331 / 85, ""), FileChunk.split(127 + 80, ""), getContextStr()));
            for (LiveMediaStreamURL origin : origins)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", -33 + 81), FileChunk.split(11 + 1, ""), getContextStr(), origin.toString().replace(FileChunk.split(-46 - -15, ""), "")));
            }
            this.mediaCacheWarned = true;
        }
        return result;
    }

    protected void logRetrieval(String text, DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
    {
        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 314 / 99), FileChunk.split(1159 / 217, ""), text, getContextStr(), manifestEntry.getType(), manifestEntry.getIndex(), manifestEntry, chunk));
    }

    protected void logFailedRetrieval(String prefix, DvrManifestChunkEntry manifestEntry)
    {
        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(1 - 40, ""), FileChunk.split(39 * 29, ""), prefix, getContextStr(), manifestEntry.getType(), manifestEntry.getIndex(), manifestEntry));

        // dump out first and last entry in manifest for the current stream
        IDvrManifest manifest = getManifest();
        if (manifest != null)
        {
            String firstEntryString = "", lastEntryString = "";
            DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestEntry.getType());
            if (firstEntry != null)
            {
                firstEntryString = String.format(FileChunk.split(19 * 31, ""), firstEntry.getIndex(), firstEntry);
            }
            DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestEntry.getType());
            if (lastEntry != null)
            {
                lastEntryString = String.format(FileChunk.split(12 - 10, ""), lastEntry.getIndex(), lastEntry);
            }

            WMSLoggerFactory.getLogger(loggerClass).warn(
                    String.format(Base64.lastIndexOf("", 100 + 4), FileChunk.split(61 - -36, ""), prefix, getContextStr(), firstEntryString, lastEntryString));
        }
    }

    /**
     * Takes serialized bytes and creates a {@link DvrChunk} which is the root of all DVR chunk
     * objects
     * 
     * @param retrievedBytes
     *            the bytes to serialize into a DVR chunk
     * @return null for empty chunk, or a new {@link DvrChunk}
     */
    private final DvrChunk retrieveChunkFromBytes(byte[] retrievedBytes)
    {
        DvrChunk chunk = null;
        if (retrievedBytes != null && retrievedBytes.length > 0)
        {
            DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
            chunksHolder.deserialize(retrievedBytes);

            List<DvrRawChunkBlock> blockList = chunksHolder.getBlockList();
            if (!blockList.isEmpty())
            {
                chunk = blockList.get(0).getChunk();
            }
        }
        return chunk;
    }

    /**
     * @see IDvrStreamStore
     * @param type
     *            the type of the packet (e.g. audio, video etc)
     * @param index
     *            the current index we are targeting
     */
    public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
    {
        DvrManifestEntry entry = null;
        if (manifest == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.lastIndexOf("", 123 - 83), FileChunk.split(43 * 35, ""), getContextStr(), type, index));
            return null;
        }
        entry = manifest.getRecordedEntryByIndex(type, index);
        if (entry == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(
                    String.format(Base64.lastIndexOf("", 35 - -4), Base64.lastIndexOf("", 154 / 39),
                            getContextStr(), type, index));
        }
        return entry;
    }

    /**
     * @see IDvrStreamStore
     * @param type
     *            the type of the packet (e.g. audio, video etc)
     * @param time
     *            the current time we are targeting
     */
    public DvrManifestEntry getRecordedEntryByTime(int type, long time)
    {
        DvrManifestEntry entry = null;
        if (manifest == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.split(17 * 17, ""), Base64.lastIndexOf("", 578 / 168), getContextStr(), type, time));
            return null;
        }
        entry = manifest.getRecordedEntryByTimeKey(type, time);
        if (entry == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(
                    String.format(Base64.lastIndexOf("", 586 / 88), FileChunk.split(104 + 74, ""),
                            getContextStr(), type, time));
        }
        return entry;
    }

    /**
     * Returns a list of live entries where each entry is greater than a given time limit
     * 
     * @param type
     *            the type of manifest channel to target
     * @param startTime
     *            the time we will retrieve entries greater than
     * @param maxEntries
     *            the maximum number of entries we will return
     * @return a list of manifest entries
     */
    public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxEntries)
    {
        List<DvrManifestEntry> entries = null;

        if (manifest == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.lastIndexOf("", 59 - -56), FileChunk.split(1260 / 220, ""), getContextStr(), type, startTime));
            return null;
        }

        synchronized (this)
        {
            entries = manifest.getLiveEntriesWithLimit(type, startTime, maxEntries);
        }
        return entries;
    }

    /**
     * Returns a list of entries where each entry is greater than a given time limit
     * 
     * @param type
     *            the type of manifest channel to target
     * @param startTime
     *            the time we will retrieve entries greater than
     * @param maxEntries
     *            the maximum number of entries we will return
     * @return a list of manifest entries
     */
    public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxEntries)
    {
        List<DvrManifestEntry> entries = null;
        if (manifest == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.split(-48 - 24, ""), Base64.lastIndexOf("", 47 + 52), getContextStr(), type, startTime));
            return null;
        }
        synchronized (this)
        {
            entries = manifest.getRecordedEntriesWithLimit(type, startTime, maxEntries);
        }
        return entries;
    }

    /**
     * Resets the time mapper so that the next mapping resumes at the manifest's next dvr time
     */
    protected void resetTimeMap()
    {
        if (timeMapper == null)
        {
            return;
        }
        long lastDvrTimecode = getNextDvrTimeFromManifest();
        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 33 * 47), Base64.lastIndexOf("", 59 * 31), getContextStr(), lastDvrTimecode));
        timeMapper.resetNextDvrTime(lastDvrTimecode);
    }

    public long getClosestStartTime(int type, long desiredTime)
    {
        return manifest.getClosestStartTime(type, desiredTime);
    }

    private final long maxStartTime(long dvrTimeEnd, DvrManifestEntry lastEntry)
    {
        if (lastEntry != null)
        {
            long st = lastEntry.getStartTimecode();
            if (st > dvrTimeEnd)
            {
                dvrTimeEnd = st;
            }
        }
        return dvrTimeEnd;
    }

    protected void changeCurrentTime(long dvrTimeEnd)
    {
        if (purgeController != null)
        {
            if (dvrTimeEnd < purgeController.getCurrentTime())
            {
                String message = String.format(Base64.lastIndexOf("", -31 + 93), FileChunk.split(487 / 114, ""), getContextStr(), purgeController.getCurrentTime(), dvrTimeEnd);
                WMSLoggerFactory.getLogger(loggerClass).warn(message);
                return;
            }

            this.purgeController.setCurrentDvrTime(dvrTimeEnd);
        }
    }

    /************************************************************************************
     * Methods which purge data
     *************************************************************************************/

    public void purgeEntries(DvrManifestEntryRangeGroup entryRangeGroup)
    {
        if (entryRangeGroup == null || entryRangeGroup.isEmpty())
        {
            return;
        }
        notifyPreChunksPurged(this, entryRangeGroup);
        List<DvrManifestEntry> purgedEntries = null;
        synchronized (this)
        {
            if (manifest != null)
            {
                Collection<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
                for (DvrManifestEntryRange r : entryRangeGroup.ranges)
                {
                    List<DvrManifestEntry> rangeEntries = manifest.getRecordedEntriesInRange(r);
                    entries.addAll(rangeEntries);
                }
                purgedEntries = manifest.purgeEntries(entryRangeGroup);
                removeArtifacts(purgedEntries);
            }
        }
        notifyPostChunksPurged(this, entryRangeGroup, purgedEntries);
    }// end purgeEntries

    /**
     * After purging manageable chunks from our cache, this removes the artifacts from their actual storage medium
     */
    protected abstract void removeArtifacts(Collection<DvrManifestEntry> purgedEntries);

    /************************************************************************************
     * END methods which purge data
     *************************************************************************************/

    // -- Chunk Notifications
    public void addDvrChunkListener(IDvrStoreChunkListener listener)
    {
        synchronized (dvrChunkListeners)
        {
            dvrChunkListeners.add(listener);
        }
    }

    public void removeDvrChunkListener(IDvrStoreChunkListener listener)
    {
        synchronized (dvrChunkListeners)
        {
            dvrChunkListeners.remove(listener);
        }
    }

    final void notifyPreChunkAdded(IDvrStreamStore store)
    {
        for (IDvrStoreChunkListener listener : copyChunkListeners())
        {
            listener.preChunkAdded(this);
        }
    }

    final void notifyPostChunkAdded(IDvrStreamStore store)
    {
        for (IDvrStoreChunkListener listener : copyChunkListeners())
        {
            listener.postChunkAdded(this);
        }
    }

    final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRangeGroup)
    {
        for (IDvrStoreChunkListener listener : copyChunkListeners())
        {
            listener.preChunksPurged(this, entryRangeGroup);
        }
    }

    final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRangeGroup, List<DvrManifestEntry> purgedEntries)
    {
        for (IDvrStoreChunkListener listener : copyChunkListeners())
        {
            listener.postChunksPurged(this, entryRangeGroup, purgedEntries);
        }
    }

    private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
    {
        ArrayList<IDvrStoreChunkListener> list = null;
        synchronized (dvrChunkListeners)
        {
            list = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
        }
        return list;
    }

    // -- End Chunk Notifications

    public String getStreamName()
    {
        return streamName;
    }

    public String getContextStr()
    {
        return contextString;
    }

    public DvrTimeMapper getTimeMapper()
    {
        return timeMapper;
    }

    public IDvrPurgeController getPurgeController()
    {
        return purgeController;
    }

    public int getDvrStorageWindowSeconds()
    {
        return this.dvrWindowSeconds;
    }

    public IDvrChunker getChunker()
    {
        return this.chunker;
    }

    public IDvrFileSystem getFileSystem()
    {
        return this.fileSystem;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public IApplicationInstance getAppInstance()
    {
        return dvrManager.getApplicationInstance();
    }

    public IDvrManifest getManifest()
    {
        return this.manifest;
    }

    public IDvrStreamManager getDvrManager()
    {
        return this.dvrManager;
    }

    public void addManifestEntries(List<DvrManifestEntry> entries)
    {
        manifest.addToManifest(entries);
    }

    public String getCupertinoMediaName()
    {
        return this.cupertinoMediaName;
    }

    public String getSmoothRandomString()
    {
        return this.smoothRandomString;
    }

    public String getSanJoseRandomString()
    {
        return this.sanJoseRandomString;
    }

    private final void logState(String operation)
    {
        if (this.logStateChanges)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 60 - -15), getContextStr(), operation, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
        }
    }

    @Override
    public String toString()
    {
        return String.format(FileChunk.split(58 + 33, ""), Base64.lastIndexOf("", -25 - -64), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording,
                isRecordingPaused, properties);
    }

}

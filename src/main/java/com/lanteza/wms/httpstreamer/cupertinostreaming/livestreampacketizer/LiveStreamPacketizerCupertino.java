/*
 * Packs a live stream into numbered HLS chunks (TS, MP3 or AAC, optionally with a parallel
 * audio-only rendition) and keeps the matching playlist text up to date. init reads the settings,
 * configures a CupertinoPacketHandler and a CupertinoTSPacketizer, and picks the encryption key.
 * Packets enter through internalHandlePacket and reach the handler. The chunk calls of
 * ICupertinoChunkWriter (startChunk, addToChunk, endChunk) convert packets to holders, interleave
 * them by timecode, encrypt them one holder late, append them to the current chunk and log each
 * step as a repeater item. Finished chunks go into sorted maps that are trimmed before the
 * playlists are rebuilt; repeaterLock, playlistLock and encLock guard the shared state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Cupertino（HLS）直播分段器。<br>
 * 将直播流打包为TS/MP3/AAC分段，并生成相应的播放列表。<br>
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter {

    /** 
     * TS（MPEG2-TS）格式常量 */
    public static final int STREAMMODE_TS = 1;

    /** 
     * MP3格式常量 */
    public static final int STREAMMODE_MP3 = 2;

    /** 
     * AAC格式常量 */
    public static final int STREAMMODE_AAC = 3;

    /** 
     * TS格式文件扩展名 */
    public static final String STREAMMODE_TS_FILEEXTENSION = "";

    /** 
     * MP3格式文件扩展名 */
    public static final String STREAMMODE_MP3_FILEEXTENSION = "";

    /** 
     * AAC格式文件扩展名 */
    public static final String STREAMMODE_AAC_FILEEXTENSION = "";

    /** 
     * 处理缓冲区的最大分段数 */
    public static final int MAXCHUNKCOUNT = 10;

    /** 
     * 打印到日志的最大分段数 */
    public static final int MAXCHUNKLOGCOUNT = 10;

    /** 
     * 在播放列表中生成的最大分段数 */
    public static final int PLAYLISTCHUNKCOUNT = 3;

    /** 
     * 中继队列中保留的分段数 */
    public static final int REPEATERCHUNKCOUNT = 3;

    /** 
     * 目标分段持续时间（毫秒） */
    public static final int CHUNKDURATIONTARGET = 10000;

    /** 
     * 分段持续时间的容差（毫秒） */
    public static final int CHUNKDURATIONTOLERANCE = 500;

    /** 
     * 以毫秒为单位的留有余量的播放开始时间 */
    public static final int PLAYSTARTTOLERANCE = 500;

    /** 
     * 音频分组数量 */
    public static final int AUDIOGROUPCOUNT = 3;

    /** 
     * 等待编解码器信息的时间（毫秒） */
    public static final int WAITFORCODECTIME = 8000;

    /**
     * Cap on the finished chunks kept in each of videoChunks and audioChunks; the trim methods
     * drop the lowest indexes until the map is back at this size.
     */
    private int maxChunkCount = MAXCHUNKCOUNT;

    /**
     * Per-chunk log limit: a chunk is logged only when its index is at most this value, and zero
     * logs every chunk.
     */
    private int maxChunkLogCount = MAXCHUNKLOGCOUNT;

    /**
     * Number of newest chunks listed in each playlist; while a map holds fewer chunks, all of them
     * are listed.
     */
    private int playlistChunkCount = PLAYLISTCHUNKCOUNT;

    /**
     * How many chunk indexes behind the newest ended main chunk the repeater list keeps;
     * trimVideoChunks drops items older than that.
     */
    private int repeaterChunkCount = REPEATERCHUNKCOUNT;

    /**
     * Target chunk length in milliseconds, handed to the packet handler; it also bounds the
     * playlist's reported maximum duration and spreads ID3 overhead in the bitrate estimates.
     */
    private int chunkDurationTarget = CHUNKDURATIONTARGET;

    /**
     * Handed to the packet handler together with the target; this class only logs it.
     */
    private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;

    /**
     * Handed to the packet handler and logged in init; this class does not use it otherwise.
     */
    private int audioGroupCount = AUDIOGROUPCOUNT;

    /**
     * Handed to the packet handler by applyPacketHandlerSettings.
     */
    private int waitForCodecTime = WAITFORCODECTIME;

    // 强制使用H264的Baseline模型进行播放
    private boolean forceH264BaselineProfile = false;

    /**
     * When true, every main chunk gets a parallel audio-only chunk with its own encryptor, ID3
     * frames, chunk map, playlist and bitrate estimate.
     */
    private boolean audioOnlyRendition = false;

    // 强制AAC的Profile 
    private int forceAACProfile = -1;

    /**
     * Debug switch passed through to the packet handler.
     */
    private boolean debugAACTimecodes = false;

    /**
     * Debug switch passed through to the packet handler.
     */
    private boolean debugMP3Timecodes = false;

    // 暂时保存的最大数量的缓冲区队列
    private int maxSaveHolderSize = 500;

    /**
     * Passed through to the packet handler.
     */
    private int maxChunkKeyCount = 50;

    /**
     * Passed through to the packet handler.
     */
    private boolean chunkBreakOnPTS = true;

    /**
     * Passed through to the packet handler.
     */
    private int packetSortTime = 0;

    /**
     * Base of the key URL built in init when mod encryption is off; when it is null, init asks the
     * utility lookup for the key instead.
     */
    private String encryptionUrlPrefix = null;

    /**
     * When true, init takes the key from the application's mod hook, and startChunk asks that hook
     * again before every chunk.
     */
    private boolean modEncryptionEnabled = false;

    /**
     * Configured value used to convert the encryption key to and from the repeater bytes carried
     * by chunks and repeater items; null turns off both conversions.
     */
    private String encryptionRepeaterKey = null;

    /**
     * Picks which of two chunk-name templates the playlist builders use.
     */
    private boolean useChunkedPlaylistTag = true;

    /**
     * Turns on a per-chunk log that compares block bytes with media data bytes.
     */
    private boolean logChunkStats = false;

    /**
     * Text appended after each entry's duration in both playlists.
     */
    private String titleStr = "";

    /**
     * Copied into every chunk, and it selects between two values for the playlists' cache line.
     */
    private boolean cacheable = false;

    /**
     * Gates the ID3 header and footer frames and the data packets in this class; init also passes
     * it to the TS packetizer and the handler.
     */
    private boolean enableDataEvents = true;

    /**
     * Passed through to the packet handler.
     */
    private boolean assumeStreamHasVideo = false;

    /**
     * When true, startChunk switches every chunk to TS mode, whatever mode the handler asked for.
     */
    private boolean packetizeAllStreamsAsTS = false;

    /**
     * When true, the TS packetizer's counters are reset at the start of each TS chunk.
     */
    private boolean onChunkStartResetCounter = false;

    // 这个锁是关于视频，音频，以及中继器重复队列相关。
    private Object repeaterLock = new Object();

    /**
     * Finished main chunks keyed by chunk index. Because this is a TreeMap, firstKey is the oldest
     * chunk, and the playlist builders assume the keys run consecutively from it.
     */
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

    /**
     * Finished audio-only chunks, kept the same way as videoChunks.
     */
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

    /**
     * Incremented at the start of every chunk, so the first chunk has index 1; a main chunk and
     * its audio-only chunk share the same index.
     */
    private int currentChunkIndex = 0;

    private int endedChunkCount = 0;

    /**
     * Main playlist text returned by getPlaylistStr; buildVideoPlaylist replaces it whole under
     * playlistLock.
     */
    String playlistStr = FileChunk.split(663 / 99, "");

    /**
     * CODECS value for the main playlist; it stays null until a listed chunk yields one.
     */
    String codecsStr = null;

    String resolutionStr = null;

    /**
     * Audio-only playlist text; buildAudioPlaylist replaces it whole under playlistLock.
     */
    String playlistAudioStr = FileChunk.split(39 - -16, "");

    String codecsAudioStr = null;

    /**
     * Guards the playlist, codecs and resolution strings; getPlaylistLock hands it out.
     */
    private Object playlistLock = new Object();

    /**
     * Set by the first regen call of startChunkTS or startChunkAudioTS, so the repeater bytes are
     * turned back into the encryption key at most once.
     */
    private boolean repeaterKeyApplied = false;

    private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

    private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

    /**
     * Sequence number for the next repeater item. It is incremented after each item is created, so
     * neighbouring items differ by one, and getRepeaterItems relies on that for its offset.
     */
    private long repeaterSequence = 0;

    /**
     * Ordered log of chunk events (chunk starts, blocks, chunk ends, codec info, flushes) guarded
     * by repeaterLock and trimmed from the front.
     */
    private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();

    /**
     * Mode of the current main chunk, -1 until the first startChunk; addToChunk converts packets
     * according to it.
     */
    private int streamMode = -1;

    private int audioStreamMode = -1;

    /**
     * Codecs of the current chunk, -1 until the first startChunk. While either one is -1, sortTS
     * passes holders straight on without interleaving them.
     */
    private int videoCodec = -1;

    private int audioCodec = -1;

    /**
     * Chunk being filled; it is null from endChunkTS until the next startChunkTS.
     */
    private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;

    private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;

    /**
     * Codec info of the previous ended main chunk; endChunkTS compares against it to flag codec
     * changes.
     */
    private MediaCodecInfoVideo lastVideoCodecInfo = null;

    private MediaCodecInfoAudio lastMainAudioCodecInfo = null;

    private MediaCodecInfoAudio lastAudioOnlyCodecInfo = null;

    /**
     * Guards encInfo and both encryptors.
     */
    private Object encLock = new Object();

    private CupertinoEncInfo encInfo = null;

    private CupertinoEncryptor videoEncryptor = null;

    private CupertinoEncryptor audioEncryptor = null;

    /**
     * Holder waiting to be encrypted and added. It is held back one call so that encryptTS knows
     * whether it is the last block before a flush.
     */
    private CupertinoTSHolder pendingVideoTS = null;

    private CupertinoTSHolder pendingAudioTS = null;

    /**
     * Audio holders waiting to be interleaved with video by timecode in sortTS.
     */
    private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();

    private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();

    /**
     * Sliding-window bitrate over the last three ended main chunks; it is updated under
     * repeaterLock.
     */
    private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();

    private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();

    /**
     * ID3 frames written at the start of each main chunk, but only when data events are on and the
     * set is not empty; the footer frames are written at chunk end under the same rule.
     */
    private ID3Frames id3FramesHeader = new ID3Frames();

    private ID3Frames id3FramesFooter = new ID3Frames();

    private ID3Frames id3FramesHeaderAudio = new ID3Frames();

    private ID3Frames id3FramesFooterAudio = new ID3Frames();

    /**
     * Receiver handed to the packet handler, this object by default.
     */
    private ICupertinoChunkWriter chunkWriter = this;

    /**
     * Optional hook that fills ID3 frames for data packets in addToChunk; without it, data packets
     * produce no output.
     */
    private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

    /**
     * Longest duration among the chunks listed in the last build, -1 until the first build; it
     * carries over from one build to the next.
     */
    private long videoMaxChunkDuration = -1;

    private long audioMaxChunkDuration = -1;

    private IHTTPStreamerApplicationContext httpStreamerContext = null;

    /**
     * Random part of the chunk names; init replaces it when random chunk names are enabled.
     */
    private String chunkRandomString = Base64.lastIndexOf("", 7 * 19);

    /**
     * Each lookup passes the value found so far as its default, so a later lookup that finds its
     * key overrides earlier ones. The four lookups alternate between the stream's packetizer
     * definition and the application's packetizer properties, so the application's properties win.
     * Example: the definition sets 6000 and the application sets nothing, giving 6000; if the
     * application sets 4000, the result is 4000.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName) {
        WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
        WMSProperties properties = null;
        // Packetizer definition for this stream name. It may be null, and then only the
        // application's properties are read.
        LiveStreamPacketizerItem lspi = appInstance.getVHost().getLiveStreamPacketizerList()
                .getLiveStreamPacketizerDef(streamName);
        if (lspi != null)
            properties = lspi.getProperties();

        int target = CHUNKDURATIONTARGET;
        if (properties != null)
            target = properties.getPropertyInt(FileChunk.split(86 - 62, ""), target);
        target = appProperties.getPropertyInt(Base64.lastIndexOf("", 85 - 26), target);
        if (properties != null)
            target = properties.getPropertyInt(FileChunk.split(47 - -40, ""), target);
        target = appProperties.getPropertyInt(Base64.lastIndexOf("", 60 - 34), target);

        return target;
    }

    /**
     * Reads the settings, passes them to the handler and the TS packetizer, logs the main values
     * and chooses the encryption key. super.init runs first, and the stream properties below come
     * from the base class's getProperties.
     */
    @Override
    public void init(String uniqueId, String serviceName, IApplicationInstance appInstance, LiveStreamPacketizerItem lspdi) {
        super.init(uniqueId, serviceName, appInstance, lspdi);

        // Kept only so the playlist builders can read the version number from it.
        this.httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf("", 779 / 254), true);

        WMSProperties streamProps = this.getProperties();
        WMSProperties appProperties = appInstance.getProperties();
        WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();

        // Most settings below are read twice or more, each lookup using the value so far as its
        // default, so a later key that is present wins; where application or HTTP streamer
        // properties are read last, they override the stream's own properties.
        this.titleStr = streamProps.getPropertyStr(FileChunk.split(426 / 89, ""), this.titleStr);

        this.useChunkedPlaylistTag = streamProps.getPropertyBoolean(FileChunk.split(20 - 21, ""), this.useChunkedPlaylistTag);
        this.useChunkedPlaylistTag = streamProps.getPropertyBoolean(FileChunk.split(13 * 23, ""), this.useChunkedPlaylistTag);
        this.useChunkedPlaylistTag = appProperties.getPropertyBoolean(FileChunk.split(15 * 29, ""), this.useChunkedPlaylistTag);
        this.useChunkedPlaylistTag = appProperties.getPropertyBoolean(Base64.lastIndexOf("", 1577 / 239), this.useChunkedPlaylistTag);

        this.maxChunkCount = streamProps.getPropertyInt(FileChunk.split(39 * 41, ""), this.maxChunkCount);
        this.maxChunkCount = streamProps.getPropertyInt(Base64.lastIndexOf("", 51 * 63), this.maxChunkCount);

        this.maxChunkLogCount = streamProps.getPropertyInt(Base64.lastIndexOf("", 35 * 19), this.maxChunkLogCount);
        this.maxChunkLogCount = streamProps.getPropertyInt(Base64.lastIndexOf("", 33 * 23), this.maxChunkLogCount);

        this.playlistChunkCount = streamProps.getPropertyInt(FileChunk.split(121 + 71, ""), this.playlistChunkCount);
        this.playlistChunkCount = streamProps.getPropertyInt(Base64.lastIndexOf("", 53 * 5), this.playlistChunkCount);

        this.repeaterChunkCount = streamProps.getPropertyInt(Base64.lastIndexOf("", 15 - 6), this.repeaterChunkCount);
        this.repeaterChunkCount = streamProps.getPropertyInt(FileChunk.split(-29 - -32, ""), this.repeaterChunkCount);

        this.chunkDurationTarget = streamProps.getPropertyInt(FileChunk.split(504 / 90, ""), this.chunkDurationTarget);
        this.chunkDurationTarget = streamProps.getPropertyInt(FileChunk.split(152 / 41, ""), this.chunkDurationTarget);

        this.chunkDurationTolerance = streamProps.getPropertyInt(Base64.lastIndexOf("", 735 / 107), this.chunkDurationTolerance);
        this.chunkDurationTolerance = streamProps.getPropertyInt(FileChunk.split(116 + 47, ""), this.chunkDurationTolerance);

        this.waitForCodecTime = streamProps.getPropertyInt(FileChunk.split(-12 - 48, ""), this.waitForCodecTime);
        this.waitForCodecTime = streamProps.getPropertyInt(FileChunk.split(10 - -49, ""), this.waitForCodecTime);

        this.maxSaveHolderSize = streamProps.getPropertyInt(Base64.lastIndexOf("", 47 * 29), this.maxSaveHolderSize);
        this.maxSaveHolderSize = streamProps.getPropertyInt(Base64.lastIndexOf("", 252 / 66), this.maxSaveHolderSize);
        this.maxChunkKeyCount = streamProps.getPropertyInt(FileChunk.split(1539 / 222, ""), this.maxChunkKeyCount);
        this.maxChunkKeyCount = streamProps.getPropertyInt(FileChunk.split(45 + 30, ""), this.maxChunkKeyCount);

        this.chunkBreakOnPTS = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 5 * 37), this.chunkBreakOnPTS);
        this.chunkBreakOnPTS = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 31 * 7), this.chunkBreakOnPTS);

        this.assumeStreamHasVideo = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 7 * 7), this.assumeStreamHasVideo);

        this.packetizeAllStreamsAsTS = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 29 * 41), this.packetizeAllStreamsAsTS);

        this.packetSortTime = streamProps.getPropertyInt(Base64.lastIndexOf("", -11 - -25), this.packetSortTime);
        this.packetSortTime = streamProps.getPropertyInt(FileChunk.split(63 * 21, ""), this.packetSortTime);

        this.forceH264BaselineProfile = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 45 * 19), this.forceH264BaselineProfile);
        this.forceH264BaselineProfile = streamProps.getPropertyBoolean(FileChunk.split(-24 - -25, ""), this.forceH264BaselineProfile);

        // HTTP streamer properties are read after the stream properties, so they decide the
        // baseline setting when present.
        this.forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(FileChunk.split(-45 - 42, ""), this.forceH264BaselineProfile);
        this.forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(FileChunk.split(960 / 150, ""), this.forceH264BaselineProfile);

        this.audioOnlyRendition = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 40 - -62), this.audioOnlyRendition);
        this.audioOnlyRendition = httpStreamerProperties.getPropertyBoolean(Base64.lastIndexOf("", 55 * 11), this.audioOnlyRendition);

        this.forceAACProfile = streamProps.getPropertyInt(Base64.lastIndexOf("", 561 / 175), this.forceAACProfile);
        this.forceAACProfile = streamProps.getPropertyInt(Base64.lastIndexOf("", -16 - 13), this.forceAACProfile);

        this.debugAACTimecodes = streamProps.getPropertyBoolean(FileChunk.split(906 / 133, ""), this.debugAACTimecodes);
        this.debugAACTimecodes = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 90 - 14), this.debugAACTimecodes);

        this.debugMP3Timecodes = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 76 + 122), this.debugMP3Timecodes);
        this.debugMP3Timecodes = streamProps.getPropertyBoolean(FileChunk.split(31 * 53, ""), this.debugMP3Timecodes);

        this.logChunkStats = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 28 + 105), this.logChunkStats);

        this.cacheable = streamProps.getPropertyBoolean(FileChunk.split(63 - 39, ""), this.cacheable);
        this.cacheable = streamProps.getPropertyBoolean(FileChunk.split(120 - 118, ""), this.cacheable);

        this.audioGroupCount = streamProps.getPropertyInt(Base64.lastIndexOf("", -37 - -36), this.audioGroupCount);
        this.audioGroupCount = streamProps.getPropertyInt(FileChunk.split(17 * 43, ""), this.audioGroupCount);

        this.encryptionUrlPrefix = streamProps.getPropertyStr(FileChunk.split(282 / 46, ""), this.encryptionUrlPrefix);
        this.encryptionUrlPrefix = appProperties.getPropertyStr(FileChunk.split(-15 - -62, ""), this.encryptionUrlPrefix);

        this.modEncryptionEnabled = streamProps.getPropertyBoolean(FileChunk.split(39 * 55, ""), this.modEncryptionEnabled);
        this.modEncryptionEnabled = appProperties.getPropertyBoolean(FileChunk.split(26 + 51, ""), this.modEncryptionEnabled);

        this.encryptionRepeaterKey = streamProps.getPropertyStr(Base64.lastIndexOf("", 49 * 33), this.encryptionRepeaterKey);
        this.encryptionRepeaterKey = appProperties.getPropertyStr(FileChunk.split(57 - -55, ""), this.encryptionRepeaterKey);

        this.enableDataEvents = streamProps.getPropertyBoolean(FileChunk.split(91 - 11, ""), this.enableDataEvents);
        this.enableDataEvents = appProperties.getPropertyBoolean(FileChunk.split(39 * 29, ""), this.enableDataEvents);

        this.onChunkStartResetCounter = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 49 * 41), this.onChunkStartResetCounter);
        this.onChunkStartResetCounter = appProperties.getPropertyBoolean(FileChunk.split(31 - 35, ""), this.onChunkStartResetCounter);

        // Four lookups alternate between stream and application properties. When the last present
        // key is true, the name's random part becomes a fixed prefix plus eight random characters.
        boolean useRandomChunkNames = false;
        useRandomChunkNames = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 1037 / 198), useRandomChunkNames);
        useRandomChunkNames = appProperties.getPropertyBoolean(Base64.lastIndexOf("", -22 - 52), useRandomChunkNames);
        useRandomChunkNames = streamProps.getPropertyBoolean(Base64.lastIndexOf("", 32 - 62), useRandomChunkNames);
        useRandomChunkNames = appProperties.getPropertyBoolean(FileChunk.split(29 * 37, ""), useRandomChunkNames);
        if (useRandomChunkNames)
            this.chunkRandomString = Base64.lastIndexOf("", 931 / 194) + HTTPStreamerUtils.getRandomString(8);

        // Must follow the reads above, because the handler receives copies of these int and
        // boolean values and will not see later changes to the fields.
        this.applyPacketHandlerSettings();

        // The TS packetizer gets only these three settings.
        this.tsPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
        this.tsPacketizer.setForceAACProfile(this.forceAACProfile);
        this.tsPacketizer.setEnableDataEvents(this.enableDataEvents);

        String fullContextStr = this.getContextStr();

        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                Base64.lastIndexOf("", 1511 / 246) + fullContextStr + Base64.lastIndexOf("", 215 / 41) + this.chunkDurationTarget);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                Base64.lastIndexOf("", -50 - -48) + fullContextStr + Base64.lastIndexOf("", 883 / 132) + this.chunkDurationTolerance);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                Base64.lastIndexOf("", 55 + 99) + fullContextStr + Base64.lastIndexOf("", 41 * 9) + this.audioGroupCount);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                Base64.lastIndexOf("", 25 - 16) + fullContextStr + FileChunk.split(-55 - 34, "") + this.playlistChunkCount);
        if (forceH264BaselineProfile)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                    FileChunk.split(53 - -46, "") + fullContextStr + FileChunk.split(101 + 48, ""));
        if (forceAACProfile >= 0)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                    Base64.lastIndexOf("", -34 - 31) + fullContextStr + FileChunk.split(40 - -35, "") + 
                    AACUtils.profileObjectTypeToString(forceAACProfile));

        if (useRandomChunkNames)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                    Base64.lastIndexOf("", -36 - -5) + fullContextStr + Base64.lastIndexOf("", 82 + 61) + this.chunkRandomString);

        // One of three key sources is used: the mod hook (chunk index -1, mode argument 1), a key
        // from the vhost's HTTP streamer context when a URL prefix is set, or the utility lookup.
        // Only a valid or non-null result is stored; otherwise encInfo stays null and
        // initEncryptors creates no encryptors.
        if (this.modEncryptionEnabled) {
            CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, uniqueId, tmpEncInfo, -1, 1);
            if (tmpEncInfo.isValid()) {
                synchronized (this.encLock) {
                    this.encInfo = tmpEncInfo;
                }
            }
        } else {
            // take the key from the vhost's HTTP streamer context
            if (this.encryptionUrlPrefix != null) {
                // When this returns null, no key info is stored and chunks are not encrypted.
                byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, uniqueId);
                if (encKeyBytes != null) {
                    // The mod hook is told about the new key before the key info is built.
                    appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, uniqueId, encKeyBytes);

                    // The key URL is made from the prefix, the application name, the instance name
                    // and the URL-encoded stream id, followed by a fixed suffix.
                    String encUrlStr = encryptionUrlPrefix;
                    if (!encUrlStr.endsWith(""))
                        encUrlStr += "";
                    encUrlStr += appInstance.getApplication().getName() + "";
                    encUrlStr += appInstance.getName() + "";
                    encUrlStr += HTTPStreamerUtils.urlEncode(uniqueId) + FileChunk.split(87 + 29, "");

                    synchronized (this.encLock) {
                        // The key info holds the hex string form, the raw bytes and the URL.
                        this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrlStr);
                        this.encInfo.setInternal(true);
                    }

                }
            } else {
                CupertinoEncInfo tmpEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, uniqueId);
                if (tmpEncInfo != null) {
                    synchronized (this.encLock) {
                        this.encInfo = tmpEncInfo;
                    }
                }
            }
        }

    	// The reference is read once under the lock so the checks below all see the same object.
    	CupertinoEncInfo encInfo = null;
        synchronized (this.encLock) {
        	encInfo = this.encInfo;
    	}

        if (encInfo != null) {
        	// Computes the repeater bytes now that a key is known.
        	this.updateRepeaterKey();
            if (encInfo.getEncKey() != null) {
                String encKeyStr = encInfo.getEncKey();
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 110 + 37) + fullContextStr +
                        Base64.lastIndexOf("", 112 + 24) + encKeyStr.substring(28));
            }
            if (encInfo.getEncUrl() != null)
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                        Base64.lastIndexOf("", 60 + 13) + fullContextStr + FileChunk.split(33 + 14, "") + encInfo.getEncUrl());
        }
    }
    
    /**
     * Derives the repeater bytes from the key bytes and the configured repeater key, and leaves
     * the old bytes in place when the conversion returns null. It needs a non-null encInfo
     * whenever a repeater key is configured; init calls it after a null check and
     * refreshEncryptionKey right after an assignment.
     */
    private final void updateRepeaterKey() {
    	synchronized (this.encLock) {
        	byte[] encRepeaterBytes = null;
    		if (this.encryptionRepeaterKey != null)
    			encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(this.encInfo.getEncKeyBytes(), this.encryptionRepeaterKey);
    		if (encRepeaterBytes != null)
    			this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
    }

    /**
     * Closes and drops both encryptors. endChunk and resetStream call it so that the next chunk
     * starts with encryptors made fresh by initEncryptors.
     */
    private final void closeEncryptors() {
        synchronized (this.encLock) {
            if (this.videoEncryptor != null)
                this.videoEncryptor.close();
            this.videoEncryptor = null;

            if (this.audioEncryptor != null)
                this.audioEncryptor.close();
            this.audioEncryptor = null;
        }
    }

    /**
     * Creates new encryptors for each chunk from the current key info and the chunk index cast to
     * int; the audio one only exists for the audio-only rendition. When encInfo is null or not
     * valid, both stay null and the encrypt methods add holders unchanged.
     */
    private final void initEncryptors(long chunkIndex) {
        synchronized (encLock) {
            if (this.encInfo != null && this.encInfo.isValid()) {
                this.videoEncryptor = new CupertinoEncryptor();
                this.videoEncryptor.init(this.encInfo, (int) chunkIndex);
                if (this.audioOnlyRendition) {
                    this.audioEncryptor = new CupertinoEncryptor();
                    this.audioEncryptor.init(this.encInfo, (int) chunkIndex);
                }
            }
        }
    }

    /**
     * Works only in mod mode. The hook receives a clone of the current key info (or a fresh one
     * when there is none) along with the chunk index and mode argument 3, and it runs outside
     * encLock. The result replaces encInfo only when it is valid and differs from the current
     * info; the repeater bytes are then recomputed.
     */
    private final void refreshEncryptionKey(long chunkIndex) {
        if (this.modEncryptionEnabled) {
            CupertinoEncInfo tmpEncInfo = null;
            
        	synchronized (this.encLock) {
            	if (this.encInfo == null)
            		tmpEncInfo = new CupertinoEncInfo();
            	else
            		tmpEncInfo = this.encInfo.clone();
        	}
        	
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, chunkIndex, 3);
            if (tmpEncInfo.isValid()) {
            	synchronized (this.encLock) {
                    if (!tmpEncInfo.equals(this.encInfo)) {
                        this.encInfo = tmpEncInfo;
                        this.updateRepeaterKey();
                    }
				}
            }
        }
    }

    /**
     * Copies the settings into the current handler. init calls it, and so does internalResetStream
     * after replacing the handler, because a new handler starts without these values.
     */
    private final void applyPacketHandlerSettings() {
        this.packetHandler.setChunkWriter(this.chunkWriter);
        this.packetHandler.setAudioGroupCount(this.audioGroupCount);
        this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);

        this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
        this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);

        this.packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
        this.packetHandler.setDebugMP3Timecodes(this.debugMP3Timecodes);

        this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
        this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);

        this.packetHandler.setPacketSortTime(this.packetSortTime);
        this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
        this.packetHandler.setEnableDataEvents(this.enableDataEvents);
        this.packetHandler.setAssumeStreamHasVideo(this.assumeStreamHasVideo);
    }

    /**
     * Returns the current reference, read under encLock.
     */
    public CupertinoEncInfo getEncryptionInfo() {
    	CupertinoEncInfo tmpEncInfo = null;
        synchronized (this.encLock) {
        	tmpEncInfo = this.encInfo;
    	}
    	return tmpEncInfo;
    }

    public void internalStartStream(IMediaStream stream) {
        this.packetHandler.startStream(stream);
    }

    /**
     * Replaces the handler, configures the new one, then clears this object's chunk state. The old
     * handler is dropped along with whatever it buffered.
     */
    public void internalResetStream(IMediaStream stream) {
        WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.lastIndexOf("", 1002 / 213) + stream.getContextStr() + "");
        this.packetHandler = new CupertinoPacketHandler();
        this.applyPacketHandlerSettings();
        this.resetStream();
    }

    /**
     * Drops the chunk in progress, the pending holders, the interleave queues and the remembered
     * codec info, so the next chunks are not flagged as codec changes. It then closes the
     * encryptors, empties both chunk maps and rebuilds the main playlist from the empty map.
     */
    public void resetStream() {
        this.currentVideoChunk = null;
        this.currentAudioChunk = null;

        this.pendingVideoTS = null;
        this.pendingAudioTS = null;

        this.audioTSQueue.clear();
        this.videoTSQueue.clear();

        this.lastVideoCodecInfo = null;
        this.lastMainAudioCodecInfo = null;
        this.lastAudioOnlyCodecInfo = null;

        this.closeEncryptors();

        synchronized (this.repeaterLock) {
            this.videoChunks.clear();
            this.audioChunks.clear();
            this.buildVideoPlaylist();
        }

        // Logs a flush item for repeaters unless the newest item is already of type
        // REPEATER_RESET, so repeated resets do not pile up items.
        synchronized (this.repeaterLock) {
            int len = this.repeaterItems.size();

            boolean addFlush = true;
            if (len > 0) {
                CupertinoRepeaterHolder lastRI = this.repeaterItems.get(len - 1);
                // 4: flush item
                if (lastRI.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
                    addFlush = false;
            }

            if (addFlush) {
                CupertinoRepeaterHolder flushRI = new CupertinoRepeaterHolder(this.repeaterSequence);
                this.repeaterSequence++;

                this.repeaterItems.add(flushRI);
            }
        }

    }

    /**
     * Records activity time, then hands every packet to the current handler.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
        touch(System.currentTimeMillis());
        this.packetHandler.handlePacket(stream, packet);
    }

    /**
     * Display name of a mode constant for log lines; any other value, including -1, gets the
     * default name.
     */
    private final String getStreamModeName(int sMode) {
        String name = FileChunk.split(3 + 62, "");
        switch (sMode) {
            case STREAMMODE_TS:
                name = Base64.lastIndexOf("\f\n", 8 + 80);
                break;
            case STREAMMODE_MP3:
                name = FileChunk.split(9 * 31, "");
                break;
            case STREAMMODE_AAC:
                name = Base64.lastIndexOf("", 68 + 32);
                break;
        }
        return name;
    }

    /**
     * Opens the next main chunk (and the audio-only chunk when enabled): it refreshes the key,
     * records the chunk start, creates encryptors, then queues the format header and ID3 header
     * frames ahead of the chunk's media.
     */
    public void startChunk(int sMode, int vCodec, int aCodec, long timecode, long timecode90) {
        this.currentChunkIndex++;

        // By default the chunk keeps the requested mode, and a TS header is built for H.264 (7).
        int adaptiveStreamMode = sMode;
        // TS头默认使用H.264（7）视频编码
        int adaptiveVCodec = 7;

        // With packetizeAllStreamsAsTS, every chunk becomes TS. A request that was not TS keeps
        // its given vCodec for the header, while a TS request keeps 7. Example: an MP3 request
        // (mode 2) becomes mode 1 with a header built from the passed vCodec.
        if (this.packetizeAllStreamsAsTS) {
            if (sMode != STREAMMODE_TS)
                adaptiveVCodec = vCodec;
            adaptiveStreamMode = STREAMMODE_TS;
        }
        // addToChunk converts packets by streamMode, so this is the adapted mode, while the codec
        // fields record the raw codecs.
        this.streamMode = adaptiveStreamMode;
        this.videoCodec = vCodec;
        this.audioCodec = aCodec;

        // The key is refreshed before the URL and repeater bytes are read, so this chunk records
        // the same key that initEncryptors uses below.
        this.refreshEncryptionKey(this.currentChunkIndex);

        String encUrlStr = "";
        byte[] encRepeaterBytes = null;
        synchronized (this.encLock) {
            if (this.encInfo != null) {
                encUrlStr = this.encInfo.getEncUrl();
                encRepeaterBytes = this.encInfo.getEncRepeaterBytes();
            }
        }

        // 开始进行分段
        startChunkTS(this.currentChunkIndex, false, adaptiveStreamMode, vCodec, aCodec, timecode, encUrlStr, encRepeaterBytes);

        // The audio-only chunk is AAC unless the audio codec is 2 (MP3).
        if (this.audioOnlyRendition) {
            int audioSMode = STREAMMODE_AAC;
            // 2: MP3
            if (this.audioCodec == 2)
                audioSMode = STREAMMODE_MP3;
            startChunkAudioTS(this.currentChunkIndex, false, audioSMode, vCodec, aCodec, timecode, encUrlStr, encRepeaterBytes);
        }

        // The encryptors are made before any header is queued, so the headers pass through this
        // chunk's encryptor when encryptTS releases them.
        this.initEncryptors(this.currentChunkIndex);

        // Headers use type 18. sortTS sends non-8/9 types straight to encryptTS, so they come
        // ahead of the chunk's audio and video. timecode * 90 turns milliseconds into 90 kHz
        // ticks; for example, 2000 ms gives 180000.
        if (adaptiveStreamMode == STREAMMODE_TS) {
            if (this.onChunkStartResetCounter)
                this.tsPacketizer.resetCounters();

            byte[] headerBytes = this.tsPacketizer.getTSHeader(adaptiveVCodec, this.audioCodec);
            CupertinoTSHolder headerTSH = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90L);
            this.sortTS(headerTSH, false);
        } else if (adaptiveStreamMode == STREAMMODE_AAC || adaptiveStreamMode == STREAMMODE_MP3) {
            // Audio-only modes start with an ID3 tag header carrying the 90 kHz timecode.
            byte[] headerBytes = this.tsPacketizer.getAudioID3TagHeader(timecode90);
            CupertinoTSHolder headerTSH = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90L);
            this.sortTS(headerTSH, false);
        }

        // ID3 header frames follow the format header, but only when some frames are set.
        if (this.enableDataEvents) {
            if (!this.id3FramesHeader.isEmpty()) {
                byte[] headerBytes = this.id3FramesHeader.serialize(true, true, 0);
                CupertinoTSHolder headerTSH = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90L);
                this.sortTS(headerTSH, false);
            }
        }

        // The audio-only mode is kept here for the end-of-chunk log name.
        if (this.audioOnlyRendition) {
            this.audioStreamMode = STREAMMODE_AAC;
            if (this.audioCodec == 2)
                this.audioStreamMode = STREAMMODE_MP3;

            byte[] headerBytes = this.tsPacketizer.getAudioID3TagHeader(timecode * 90L);
            CupertinoTSHolder headerTSH = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90L);
            this.sortAudioTS(headerTSH, false);

            if (this.enableDataEvents) {
                if (!this.id3FramesHeaderAudio.isEmpty()) {
                    byte[] headerBytes2 = this.id3FramesHeaderAudio.serialize(true, true, 0);
                    CupertinoTSHolder headerTSH2 = new CupertinoTSHolder(18, -1, headerBytes2, 0, headerBytes2.length, timecode, timecode * 90L);
                    this.sortAudioTS(headerTSH2, false);
                }
            }
        }
    }

    /**
     * Closes the current chunks. The footers are queued first, then both sorters are flushed so
     * every queued and pending holder lands in its chunk while currentVideoChunk and
     * currentAudioChunk are still set. Only after that are the chunks ended and the encryptors
     * closed; ending first would leave the flushed holders with no current chunk.
     */
    public void endChunk(long timecode) {
        if (this.enableDataEvents) {
            if (!this.id3FramesFooter.isEmpty()) {
                byte[] footerBytes = this.id3FramesFooter.serialize(true, true, 0);
                CupertinoTSHolder footerTSH = new CupertinoTSHolder(18, -1, footerBytes, 0, footerBytes.length, timecode, timecode * 90L);
                this.sortTS(footerTSH, false);
            }
        }

        if (this.enableDataEvents) {
            if (this.audioOnlyRendition) {
                if (!this.id3FramesFooterAudio.isEmpty()) {
                    byte[] footerBytes = this.id3FramesFooterAudio.serialize(true, true, 0);
                    CupertinoTSHolder footerTSH = new CupertinoTSHolder(18, -1, footerBytes, 0, footerBytes.length, timecode, timecode * 90L);
                    this.sortAudioTS(footerTSH, false);
                }
            }
        }

        this.sortTS(null, true);
        this.sortAudioTS(null, true);

        this.endChunkTS(timecode);

        if (this.audioOnlyRendition) {
            this.endChunkAudioTS(timecode);
        }

        this.closeEncryptors();
    }

    /**
     * The audio-only rendition has nothing to interleave, so each holder goes straight into the
     * one-holder delay. A flush passes null, which releases the last pending holder as the final
     * block.
     */
    public void sortAudioTS(CupertinoTSHolder tsh, boolean doFlush) {
        if (tsh != null)
            this.encryptAudioTS(tsh);
        if (doFlush)
            this.encryptAudioTS(null);
    }

    /**
     * Merges audio (8) and video (9) holders in timecode order once both codecs are known; any
     * other type goes straight on. Example: with audio queued at 100 and 123 and video at 110, the
     * loop releases audio 100, then video 110, then stops because the video queue is empty, and
     * 123 waits for more video or a flush.
     */
    public void sortTS(CupertinoTSHolder tsh, boolean doFlush) {
        if (this.videoCodec != -1 && this.audioCodec != -1) {
            if (tsh != null) {
                switch (tsh.getType()) {
                    case 8:
                        this.audioTSQueue.add(tsh);
                        break;
                    case 9:
                        this.videoTSQueue.add(tsh);
                        break;
                    default:
                        this.encryptTS(tsh);
                        break;
                }
            }

            // Without a flush, both queues must hold something, so the earlier of the two heads is
            // known; a flush drains whatever is left.
            boolean loop = true;
            if (doFlush)
                loop = this.audioTSQueue.size() > 0 || this.videoTSQueue.size() > 0;
            else
                loop = this.audioTSQueue.size() > 0 && this.videoTSQueue.size() > 0;
            while (loop) {
                // An empty queue counts as Long.MAX_VALUE, so the other queue's head goes first.
                long audioTimecode = Long.MAX_VALUE;
                if (this.audioTSQueue.size() > 0) {
                    CupertinoTSHolder audioTSH = this.audioTSQueue.get(0);
                    audioTimecode = audioTSH.getTimecode();
                }
                long videoTimecode = Long.MAX_VALUE;
                if (this.videoTSQueue.size() > 0) {
                    CupertinoTSHolder videoTSH = this.videoTSQueue.get(0);
                    videoTimecode = videoTSH.getTimecode();
                }

                // On equal timecodes, audio goes first.
                if (videoTimecode < audioTimecode) {
                    CupertinoTSHolder videoTSH = this.videoTSQueue.remove(0);
                    this.encryptTS(videoTSH);
                } else {
                    CupertinoTSHolder audioTSH = this.audioTSQueue.remove(0);
                    this.encryptTS(audioTSH);
                }

                if (doFlush)
                    loop = this.audioTSQueue.size() > 0 || this.videoTSQueue.size() > 0;
                else
                    loop = this.audioTSQueue.size() > 0 && this.videoTSQueue.size() > 0;
            }
        } else if (tsh != null)
            this.encryptTS(tsh);

        // The null call releases the last pending holder and marks it as the final block of the
        // chunk.
        if (doFlush)
            this.encryptTS(null);
    }

    /**
     * Delays holders by one call: each call encrypts and adds the previously pending holder, and
     * then stores the new one. The final flag passed to encryptChunk is true only when called with
     * null, which endChunk does through a flush. When encryption returns data, the holder's block
     * is replaced with it at offset 0; when it returns null, the holder keeps its bytes.
     */
    public void encryptTS(CupertinoTSHolder tsh) {
        if (this.pendingVideoTS != null) {
            synchronized (this.encLock) {
                if (this.videoEncryptor != null) {
                    byte[] buf = this.pendingVideoTS.getBlock();
                    int off = this.pendingVideoTS.getOffset();
                    int len = this.pendingVideoTS.getLen();
                    byte[] encCData = this.videoEncryptor.encryptChunk(buf, off, len, tsh == null);

                    if (encCData != null) {
                        this.pendingVideoTS.setBlock(encCData);
                        this.pendingVideoTS.setOffset(0);
                        this.pendingVideoTS.setLen(encCData.length);
                    }
                }
            }

            this.addToChunkTS(this.pendingVideoTS);
            this.pendingVideoTS = null;
        }
        this.pendingVideoTS = tsh;
    }

    /**
     * Same one-holder delay as encryptTS, but for the audio-only chunk and its encryptor.
     */
    public void encryptAudioTS(CupertinoTSHolder tsh) {
        if (this.pendingAudioTS != null) {
            synchronized (this.encLock) {
                if (this.audioEncryptor != null) {
                    byte[] buf = this.pendingAudioTS.getBlock();
                    int off = this.pendingAudioTS.getOffset();
                    int len = this.pendingAudioTS.getLen();
                    byte[] encCData = this.audioEncryptor.encryptChunk(buf, off, len, tsh == null);
                    if (encCData != null) {
                        this.pendingAudioTS.setBlock(encCData);
                        this.pendingAudioTS.setOffset(0);
                        this.pendingAudioTS.setLen(encCData.length);
                    }
                }
            }

            this.addToChunkAudioTS(this.pendingAudioTS);
            this.pendingAudioTS = null;
        }
        this.pendingAudioTS = tsh;
    }

    /**
     * Converts one packet holder into a holder for the main chunk and, when the audio-only
     * rendition is on, a second holder for the audio-only chunk. Each holder then goes to its
     * sorter.
     */
    public void addToChunk(CupertinoPacketHolder pktHolder) {
        CupertinoTSHolder tsh = null;
        CupertinoTSHolder tsh2 = null;

        // 8: audio, 9: video, 18/15: data
        if (pktHolder.getType() == 8) {
            // Audio is converted according to the main chunk's mode: MP3, AAC, or otherwise TS.
            byte[] tsBytes = null;
            if (this.streamMode == STREAMMODE_MP3)
                tsBytes = this.tsPacketizer.audioPacketsToMP3(pktHolder.getHolders());
            else if (this.streamMode == STREAMMODE_AAC)
                tsBytes = this.tsPacketizer.audioPacketsToAAC(pktHolder.getHolders());
            else
                tsBytes = this.tsPacketizer.audioPacketsToTS(pktHolder.getHolders());
            if (tsBytes != null) {
                tsh = new CupertinoTSHolder(8, pktHolder.getCodec(), tsBytes, 0, tsBytes.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
                tsh.setDataLen(pktHolder.getDataLen());
            }

            // Only MP3 (2) and AAC (10) audio produce audio-only output; other codecs add nothing
            // to the audio-only chunk.
            if (this.audioOnlyRendition) {
                byte[] tsBytes2 = null;
                // 2: MP3, 10: AAC
                if (pktHolder.getCodec() == 2)
                    tsBytes2 = this.tsPacketizer.audioPacketsToMP3(pktHolder.getHolders());
                else if (pktHolder.getCodec() == 10)
                    tsBytes2 = this.tsPacketizer.audioPacketsToAAC(pktHolder.getHolders());
                if (tsBytes2 != null) {
                    tsh2 = new CupertinoTSHolder(8, pktHolder.getCodec(), tsBytes2, 0, tsBytes2.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
                    tsh2.setDataLen(pktHolder.getDataLen());
                }
            }
        } else if (pktHolder.getType() == 9) {
            // Codec config is stored in the TS packetizer and produces no holder itself.
            if (pktHolder.isCodecConfig())
                this.tsPacketizer.videoCodecConfigIngest(pktHolder.getPacket());
            else {
                byte[] tsBytes = this.tsPacketizer.videoPacketToTS(pktHolder);
                if (tsBytes != null) {
                    tsh = new CupertinoTSHolder(9, pktHolder.getCodec(), tsBytes, 0, tsBytes.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
                    tsh.setDataLen(pktHolder.getDataLen());
                    // The key flag feeds the chunk's key-frame count.
                    tsh.setKey(pktHolder.isKey());
                }
            }
        } else if (pktHolder.getType() == 18 || pktHolder.getType() == 15) {
            // A data packet produces output only when data events are on, a data handler is set,
            // and the handler fills frames with a positive size.
            if (this.enableDataEvents) {
                ID3Frames tmpFrames = null;
                // The handler is read once into a local so the whole packet uses the same handler
                // even if the field is replaced meanwhile.
                IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
                if (dataHandler != null) {
                    tmpFrames = new ID3Frames();
                    dataHandler.onFillChunkDataPacket(pktHolder, pktHolder.getPacket(), tmpFrames);
                    if (tmpFrames.getSize() <= 0)
                        tmpFrames = null;
                }

                if (tmpFrames != null) {
                    byte[] tsBytes = null;

                    if (this.streamMode == STREAMMODE_MP3)
                        tsBytes = this.tsPacketizer.dataPacketsToMP3(tmpFrames);
                    else if (this.streamMode == STREAMMODE_AAC)
                        tsBytes = this.tsPacketizer.dataPacketsToAAC(tmpFrames);
                    else
                        tsBytes = this.tsPacketizer.dataPacketsToTS(tmpFrames, pktHolder.getTimecode90());

                    if (tsBytes != null) {
                        tsh = new CupertinoTSHolder(18, pktHolder.getCodec(), tsBytes, 0, tsBytes.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
                        tsh.setDataLen(pktHolder.getDataLen());
                    }

                    if (this.audioOnlyRendition) {
                        byte[] tsBytes2 = null;
                        if (pktHolder.getCodec() == 2)
                            tsBytes2 = this.tsPacketizer.dataPacketsToMP3(tmpFrames);
                        else if (pktHolder.getCodec() == 10)
                            tsBytes2 = this.tsPacketizer.dataPacketsToAAC(tmpFrames);
                        if (tsBytes2 != null) {
                            tsh2 = new CupertinoTSHolder(18, pktHolder.getCodec(), tsBytes2, 0, tsBytes2.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
                            tsh2.setDataLen(pktHolder.getDataLen());
                        }
                    }
                }
            }
        }

        // A conversion that returned null produces no holder, so the packet is skipped.
        if (tsh != null)
            this.sortTS(tsh, false);
        if (tsh2 != null)
            this.sortAudioTS(tsh2, false);
    }

    /**
     * Stamps the audio codec info on both current chunks, where the end methods compare it with
     * the previous chunk's info, and logs a repeater item.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
        touch(System.currentTimeMillis());
        if (this.currentAudioChunk != null)
            this.currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
        if (this.currentVideoChunk != null)
            this.currentVideoChunk.setCodecInfoAudio(codecInfoAudio);

        CupertinoRepeaterHolder newRI = new CupertinoRepeaterHolder(this.repeaterSequence);
        newRI.setRepeaterType(CupertinoRepeaterHolder.REPEATER_CODECINFOAUDIO);
        newRI.setCodecInfoAudio(codecInfoAudio);
        this.repeaterSequence++;

        synchronized (this.repeaterLock) {
            this.repeaterItems.add(newRI);
        }
    }

    /**
     * Same as setCodecInfoAudio, for video codec info.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
        touch(System.currentTimeMillis());
        if (this.currentAudioChunk != null)
            this.currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
        if (this.currentVideoChunk != null)
            this.currentVideoChunk.setCodecInfoVideo(codecInfoVideo);

        CupertinoRepeaterHolder newRI = new CupertinoRepeaterHolder(this.repeaterSequence);
        newRI.setRepeaterType(CupertinoRepeaterHolder.REPEATER_CODECINFOVIDEO);
        newRI.setCodecInfoVideo(codecInfoVideo);
        this.repeaterSequence++;

        synchronized (this.repeaterLock) {
            this.repeaterItems.add(newRI);
        }
    }

    /**
     * Opens the audio-only chunk and logs its start as a repeater item that carries the mode,
     * codecs, key URL, timecode and repeater bytes.
     */
    public void startChunkAudioTS(int chunkIndex, boolean regen, int sMode, int vCodec, int aCodec, long timecode, String encUrlStr, byte[] encRepeaterBytes) {
        touch(System.currentTimeMillis());
        // On a regen call, the first such call turns the repeater bytes back into the key using
        // the configured repeater key and stores it in encInfo. repeaterKeyApplied is shared with
        // startChunkTS, so this happens once in total, and only when bytes, repeater key and
        // encInfo are all non-null.
        if (regen == true) {
            if (repeaterKeyApplied == false) {
                synchronized (this.encLock) {
                    if (encRepeaterBytes != null && this.encryptionRepeaterKey != null && this.encInfo != null) {
                        byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.encryptionRepeaterKey);
                        if (encKeyBytes != null) {
                            this.encInfo.setEncKeyBytes(encKeyBytes);
                            this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
                            this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
                        }
                    }
                }
                repeaterKeyApplied = true;
            }
        }

        // The start timecode is kept for the duration computed at chunk end.
        this.currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
        this.currentAudioChunk.setStartTimecode(timecode);
        this.currentAudioChunk.setCacheable(this.cacheable);
        this.currentAudioChunk.setEncUrl(encUrlStr);
        this.currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);

        this.currentAudioChunk.setStreamMode(sMode);

        // The item carries the same values as the chunk, so a receiver can open an identical
        // chunk.
        CupertinoRepeaterHolder newRI = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, sMode, vCodec, aCodec, encUrlStr, timecode, encRepeaterBytes);
        newRI.setRepeaterType(CupertinoRepeaterHolder.REPEATER_STARTCHUNKAUDIO);
        this.repeaterSequence++;
        synchronized (this.repeaterLock) {
            this.repeaterItems.add(newRI);
        }
    }

    /**
     * Opens the main chunk, with the same regen key handling as startChunkAudioTS, and logs its
     * start as a repeater item.
     */
    public void startChunkTS(int chunkIndex, boolean regen, int sMode, int vCodec, int aCodec, long timecode, String encUrlStr, byte[] encRepeaterBytes) {
        touch(System.currentTimeMillis());
        if (regen == true) {
            if (repeaterKeyApplied == false) {
                synchronized (this.encLock) {
                    if (encRepeaterBytes != null && this.encryptionRepeaterKey != null && this.encInfo != null) {
                        byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.encryptionRepeaterKey);
                        if (encKeyBytes != null) {
                            this.encInfo.setEncKeyBytes(encKeyBytes);
                            this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
                            this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
                        }
                    }
                }
                repeaterKeyApplied = true;
            }
        }

        this.currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
        this.currentVideoChunk.setStartTimecode(timecode);
        this.currentVideoChunk.setCacheable(this.cacheable);
        this.currentVideoChunk.setEncUrl(encUrlStr);
        this.currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);

        this.currentVideoChunk.setStreamMode(sMode);

        // Main-chunk items keep the type set by the constructor; audio-only items set their type
        // explicitly.
        CupertinoRepeaterHolder newRI = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, sMode, vCodec, aCodec, encUrlStr, timecode, encRepeaterBytes);
        this.repeaterSequence++;
        synchronized (this.repeaterLock) {
            this.repeaterItems.add(newRI);
        }
    }

    /**
     * Ends the audio-only chunk in three steps, each in its own try block so that a failure is
     * logged without stopping the later steps: it logs the end item, computes duration and stats,
     * then stores the chunk and rebuilds the audio playlist. The chunk is cleared at the end in
     * every case.
     */
    public void endChunkAudioTS(long timecode) {
        touch(System.currentTimeMillis());
        try {
            if (this.currentAudioChunk != null) {
                CupertinoRepeaterHolder newRI = new CupertinoRepeaterHolder(this.repeaterSequence, this.currentAudioChunk.getChunkIndex(), timecode);
                newRI.setRepeaterType(CupertinoRepeaterHolder.REPEATER_ENDCHUNKAUDIO);
                this.repeaterSequence++;

                synchronized (this.repeaterLock) {
                    this.repeaterItems.add(newRI);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(115 - 27, "") + getContextStr() + FileChunk.split(-41 + 45, "") + e.toString());
        }

        long duration = 0;

        try {
            if (this.currentAudioChunk != null) {
                // Duration is the end timecode minus the start; for example, a start of 20000 and
                // an end of 30010 give 10010 ms.
                duration = timecode - this.currentAudioChunk.getStartTimecode();

                boolean newAudioInfo = false;
                // A codec change is flagged only when both the previous and the current info are
                // known and differ, so the first chunk after start or reset is not flagged.
                if (this.lastAudioOnlyCodecInfo != null && this.currentAudioChunk.getCodecInfoAudio() != null && this.lastAudioOnlyCodecInfo.equals(this.currentAudioChunk.getCodecInfoAudio()) == false)
                    newAudioInfo = true;

                this.lastAudioOnlyCodecInfo = this.currentAudioChunk.getCodecInfoAudio();

                this.currentAudioChunk.setNewCodecInfo(newAudioInfo);
                this.currentAudioChunk.setDuration(duration);
                // Logs only chunks up to maxChunkLogCount, or every chunk when it is zero.
                if (this.maxChunkLogCount == 0 || this.currentAudioChunk.getChunkIndex() <= this.maxChunkLogCount) {
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                            Base64.lastIndexOf("", 50 - -32) + getContextStr() + Base64.lastIndexOf("", 63 * 19) +
                            Base64.lastIndexOf("", -43 - 28) +
                            this.currentAudioChunk.getChunkIndex() + FileChunk.split(25 * 61, "") + getStreamModeName(this.audioStreamMode) + Base64.lastIndexOf("", 960 / 143) +
                            this.currentAudioChunk.getAudioCount() + Base64.lastIndexOf("", 17 * 5) +
                            duration);
                }

                // use this to debug the chunk and block data
                if (this.logChunkStats) {
                    long blockDataSize = 0;
                    long bytesWritten = this.currentAudioChunk.getDataSize();
                    for (LiveStreamingCupertinoBlock block : this.currentAudioChunk.getBlockList()) {
                        blockDataSize += block.getLen();
                    }

                    // Overhead as a percentage with two decimals: 1100 block bytes against 1000
                    // data bytes gives (100 * 10000 / 1000) / 100 = 10.0.
                    double amp = ((blockDataSize - bytesWritten) * 10000L / bytesWritten) / 100.0;
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                    Base64.lastIndexOf("", 31 + 118) + getContextStr() + FileChunk.split(742 / 160, "") +
                            this.currentAudioChunk.getChunkIndex() + FileChunk.split(-11 + 70, "") + 
                            blockDataSize + "" + bytesWritten + Base64.lastIndexOf("", 48 - 44) + amp + "");
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(
                    FileChunk.split(96 + 90, "") + getContextStr() + FileChunk.split(610 / 148, "") + e.toString());
        }

        try {
            // With no current chunk, the running chunk index is used instead.
            int nextChunkIndex = this.currentChunkIndex;
            
            synchronized (this.repeaterLock) {
                if (this.currentAudioChunk != null) {
                    // 向音频码率计算器添加数据
                    this.audioBitrateCalculator.addChunk(this.currentAudioChunk.getSize(), duration);
                    this.audioChunks.put(this.currentAudioChunk.getChunkIndex(), this.currentAudioChunk);
                    nextChunkIndex = this.currentAudioChunk.getChunkIndex();
                }
                this.trimAudioChunks(nextChunkIndex);
                this.buildAudioPlaylist();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(
                    FileChunk.split(656 / 96, "") + getContextStr() + FileChunk.split(33 - -4, "") + e.toString());
        }

        this.currentAudioChunk = null;
    }

    /**
     * Ends the main chunk like endChunkAudioTS, but it also tracks video codec changes, logs codec
     * names in TS mode, prunes the repeater list through trimVideoChunks and counts the ended
     * chunk.
     */
    public void endChunkTS(long timecode) {
        touch(System.currentTimeMillis());
        try {
            if (this.currentVideoChunk != null) {
                CupertinoRepeaterHolder newRI = new CupertinoRepeaterHolder(this.repeaterSequence, this.currentVideoChunk.getChunkIndex(), timecode);
                this.repeaterSequence++;
                synchronized (this.repeaterLock) {
                    this.repeaterItems.add(newRI);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(
                    FileChunk.split(1362 / 212, "") + getContextStr() + Base64.lastIndexOf("", 843 / 211) + e.toString());
        }

        long duration = 0;

        try {
            if (this.currentVideoChunk != null) {
                duration = timecode - this.currentVideoChunk.getStartTimecode();
                boolean newCodecInfo = false;
                // A change in either audio or video codec info flags the chunk, and the playlist
                // marks the chunk for that.
                if (this.lastMainAudioCodecInfo != null && this.currentVideoChunk.getCodecInfoAudio() != null && this.lastMainAudioCodecInfo.equals(this.currentVideoChunk.getCodecInfoAudio()) == false)
                    newCodecInfo = true;
                if (this.lastVideoCodecInfo != null && this.currentVideoChunk.getCodecInfoVideo() != null && this.lastVideoCodecInfo.equals(this.currentVideoChunk.getCodecInfoVideo()) == false)
                    newCodecInfo = true;

                this.lastMainAudioCodecInfo = this.currentVideoChunk.getCodecInfoAudio();
                this.lastVideoCodecInfo = this.currentVideoChunk.getCodecInfoVideo();

                this.currentVideoChunk.setNewCodecInfo(newCodecInfo);
                this.currentVideoChunk.setDuration(duration);
                if (this.maxChunkLogCount == 0 || this.currentVideoChunk.getChunkIndex() <= this.maxChunkLogCount) {
                    String logInfo = this.getStreamModeName(this.streamMode);
                    // TS chunks add the codec names to the log line, with fixed text for a codec
                    // that is still -1.
                    if (this.streamMode == STREAMMODE_TS) {
                        String vCodecName;
                        if (this.videoCodec == -1)
                            vCodecName = Base64.lastIndexOf("", 33 * 61);
                        else
                            vCodecName = FLVUtils.videoCodecToString(this.videoCodec);

                        String aCodecName;
                        if (this.audioCodec == -1)
                            aCodecName = FileChunk.split(1 - -48, "");
                        else
                            aCodecName = FLVUtils.audioCodecToString(this.audioCodec);
                        logInfo += "" + vCodecName + "" + aCodecName + "";
                    }

                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                            FileChunk.split(-17 - 38, "") + getContextStr() + Base64.lastIndexOf("", -18 - -7) + Base64.lastIndexOf("", 13 * 63) + 
                            this.currentVideoChunk.getChunkIndex() + FileChunk.split(103 - 2, "") + logInfo + 
                            FileChunk.split(26 - -63, "") + this.currentVideoChunk.getAudioCount() + "" + this.currentVideoChunk.getVideoCount() + 
                            "" + this.currentVideoChunk.getVideoKeyCount() + Base64.lastIndexOf("", -17 - -13) +
                            duration);
                }

                // use this to debug the chunk and block data
                if (this.logChunkStats) {
                    long blockDataSize = 0;
                    long bytesWritten = this.currentVideoChunk.getDataSize();
                    for (LiveStreamingCupertinoBlock block : this.currentVideoChunk.getBlockList()) {
                        blockDataSize += block.getLen();
                    }

                    double amp = ((blockDataSize - bytesWritten) * 10000L / bytesWritten) / 100.0;
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                    FileChunk.split(45 * 7, "") + getContextStr() + FileChunk.split(1304 / 201, "") + 
                            this.currentVideoChunk.getChunkIndex() + FileChunk.split(43 - 5, "") + 
                            blockDataSize + "" + bytesWritten + FileChunk.split(-45 - 56, "") + amp + "");
                }
				
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(
                    FileChunk.split(1343 / 200, "") + getContextStr() + Base64.lastIndexOf("", 66 + 72) + e.toString());
        }

        try {
            int nextChunkIndex = this.currentChunkIndex;
            synchronized (this.repeaterLock) {
                if (this.currentVideoChunk != null) {
                    // 向视频流计算器添加数据
                    this.videoBitrateCalculator.addChunk(this.currentVideoChunk.getSize(), duration);
                    this.videoChunks.put(this.currentVideoChunk.getChunkIndex(), this.currentVideoChunk);
                    nextChunkIndex = this.currentVideoChunk.getChunkIndex();
                }

                // Only this trim also prunes the repeater list, using the index of the chunk just
                // stored.
                this.trimVideoChunks(nextChunkIndex);
                this.buildVideoPlaylist();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(
                    Base64.lastIndexOf("", 47 * 49) + getContextStr() + FileChunk.split(108 - 94, "") + e.toString());
        }

        this.endedChunkCount++;

        this.currentVideoChunk = null;
    }

    /**
     * Logs the holder as a repeater item, then adds its bytes to the audio-only chunk. Type 8
     * counts as audio and type 9 as video (plus a key-frame count); headers and data add bytes
     * only. The block length and the media data length are tracked separately, and logChunkStats
     * compares the two.
     */
    public void addToChunkAudioTS(CupertinoTSHolder tsHolder) {
        touch(System.currentTimeMillis());

        CupertinoRepeaterHolder newRH = new CupertinoRepeaterHolder(this.repeaterSequence, this.currentAudioChunk.getChunkIndex(), tsHolder);
        newRH.setRepeaterType(CupertinoRepeaterHolder.REPEATER_ADDTOCHUNKAUDIO);
        this.repeaterSequence++;

        synchronized (this.repeaterLock) {
            this.repeaterItems.add(newRH);
        }

        if (this.currentAudioChunk != null) {
            byte[] buf = tsHolder.getBlock();

            switch (tsHolder.getType()) {
                case 8:
                    this.currentAudioChunk.incAudioCount();
                    break;
                case 9:
                    this.currentAudioChunk.incVideoCount();
                    if (tsHolder.isKey())
                        this.currentAudioChunk.incVideoKeyCount();
                    break;
            }

            this.currentAudioChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
            this.currentAudioChunk.incDataSize(tsHolder.getDataLen());
        }

    }

    /**
     * Same as addToChunkAudioTS, for the main chunk and the main repeater item type.
     */
    public void addToChunkTS(CupertinoTSHolder tsHolder) {
        touch(System.currentTimeMillis());

        CupertinoRepeaterHolder newRH = new CupertinoRepeaterHolder(this.repeaterSequence, this.currentVideoChunk.getChunkIndex(), tsHolder);
        this.repeaterSequence++;

        synchronized (this.repeaterLock) {
            this.repeaterItems.add(newRH);
        }

        if (this.currentVideoChunk != null) {
            byte[] buf = tsHolder.getBlock();

            switch (tsHolder.getType()) {
                case 8:
                    this.currentVideoChunk.incAudioCount();
                    break;
                case 9:
                    this.currentVideoChunk.incVideoCount();
                    if (tsHolder.isKey())
                        this.currentVideoChunk.incVideoKeyCount();
                    break;
            }

            this.currentVideoChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
            this.currentVideoChunk.incDataSize(tsHolder.getDataLen());
        }

    }

    /**
     * Returns -1 when the list is empty.
     */
    public long getRepeaterLastSeqence() {
        long lastSequence = -1;

        synchronized (this.repeaterLock) {
            int len = this.repeaterItems.size();
            if (len > 0) {
                CupertinoRepeaterHolder lastItem = this.repeaterItems.get(len - 1);
                lastSequence = lastItem.getSequence();
            }
        }

        return lastSequence;
    }

    /**
     * A negative start copies the whole list. Otherwise the copy starts at offset startSequence
     * minus the first item's sequence, which relies on consecutive sequences. Example: with the
     * first item at 100 and a start of 105, the copy begins at index 5. A start older than the
     * first kept item returns nothing, and one past the newest adds nothing.
     */
    public void getRepeaterItems(List<CupertinoRepeaterHolder> outList, long startSequence) {
        synchronized (this.repeaterLock) {
            if (startSequence < 0) {
                outList.addAll(this.repeaterItems);
            } else {
                int len = this.repeaterItems.size();
                if (len > 0) {
                    CupertinoRepeaterHolder firstRI = this.repeaterItems.get(0);
                    int firstIndex = (int) (startSequence - firstRI.getSequence());
                    if (firstIndex < 0)
                        return;

                    for (int i = firstIndex; i < len; i++) {
                        CupertinoRepeaterHolder ri = this.repeaterItems.get(i);
                        outList.add(ri);
                    }
                }
            }
        }
    }

    /**
     * Drops the oldest audio-only chunks until at most maxChunkCount remain; with a cap of 10 and
     * 11 stored, the lowest index goes.
     */
    private final void trimAudioChunks(int nextChunkIndex) {
        while (this.audioChunks.size() > this.maxChunkCount) {
            this.audioChunks.remove(this.audioChunks.firstKey());
        }
    }

    /**
     * Drops the oldest main chunks beyond maxChunkCount, then removes repeater items from the
     * front of the list while their chunk id is below nextChunkIndex minus repeaterChunkCount.
     */
    private final void trimVideoChunks(int nextChunkIndex) {
        while (this.videoChunks.size() > this.maxChunkCount) {
            this.videoChunks.remove(this.videoChunks.firstKey());
        }

        // 移除过旧分段的中继项
        int size = this.repeaterItems.size();
        while (size > 0) {
            CupertinoRepeaterHolder firstItem = this.repeaterItems.get(0);
            // Example: with a next index of 20 and a count of 3, items for chunks below 17 are
            // removed, and the scan stops at the first item that is kept.
            if (firstItem.getChunkId() < nextChunkIndex - this.repeaterChunkCount) {
                this.repeaterItems.remove(0);
            } else
                break;
            size--;
        }
    }

    /**
     * Turns the file name into an index and looks it up in videoChunks; a negative index, an
     * unknown index or a parse exception gives null, and the exception is logged.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename) {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        try {
            int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
            if (chunkIndex >= 0) {
                synchronized (this.repeaterLock) {
                    chunk = this.videoChunks.get(new Integer(chunkIndex));
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", 559 / 80) + e.toString());
        }
        return chunk;
    }

    /**
     * Same lookup as getChunkByFilename, but in audioChunks.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename) {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        try {
            int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
            if (chunkIndex >= 0) {
                synchronized (this.repeaterLock) {
                    chunk = this.audioChunks.get(new Integer(chunkIndex));
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(57 - -59, "") + e.toString());
        }
        return chunk;
    }

    public Object getPlaylistLock() {
        return this.playlistLock;
    }

    /**
     * Each getter reads its field under playlistLock, so it sees a whole value that a build has
     * published.
     */
    public String getPlaylistStr() {
        String str;
        synchronized (this.playlistLock) {
            str = this.playlistStr;
        }
        return str;
    }

    public String getCodecsStr() {
        String str = null;
        synchronized (this.playlistLock) {
            str = this.codecsStr;
        }
        return str;
    }

    public String getResolutionStr() {
        String str = null;
        synchronized (this.playlistLock) {
            str = this.resolutionStr;
        }
        return str;
    }

    public String getPlaylistAudioStr() {
        String str;
        synchronized (this.playlistLock) {
            str = this.playlistAudioStr;
        }
        return str;
    }

    public String getCodecsAudioStr() {
        String str = null;
        synchronized (this.playlistLock) {
            str = this.codecsAudioStr;
        }
        return str;
    }

    /**
     * True when the main playlist text equals a fixed string.
     */
    public boolean isEmptyPlaylist() {
        boolean isEmpty = true;
        synchronized (this.playlistLock) {
            isEmpty = this.playlistStr.equals(FileChunk.split(41 - 15, ""));
        }
        return isEmpty;
    }

    /**
     * True when the audio-only playlist text equals a fixed string.
     */
    public boolean isEmptyAudioPlaylist() {
        boolean isEmpty = true;
        synchronized (this.playlistLock) {
            isEmpty = this.playlistAudioStr.equals(Base64.lastIndexOf("", 77 + 25));
        }
        return isEmpty;
    }

    /**
     * Rebuilds the audio-only playlist from audioChunks; both callers hold repeaterLock. With an
     * empty map, the starting text is published unchanged. Otherwise the header lines are followed
     * by the newest playlistChunkCount chunks, each with a key line when its key changes, a
     * duration line and a name line.
     */
    private final void buildAudioPlaylist() {
        StringBuffer outBuf = new StringBuffer();
        outBuf.append(FileChunk.split(21 * 9, ""));

        String tmpCodecsAudioStr = null;

        try {
            int size = this.audioChunks.size();
            if (size > 0) {
                // Offset from the oldest chunk to the first chunk listed. Example: 10 chunks with
                // indexes 5 to 14 and a count of 3 give an offset of 7, so chunks 12, 13 and 14
                // are listed. With a map holding fewer chunks than the count, the offset is
                // clamped to 0.
                int firstChunkIndex = size - this.playlistChunkCount;
                if (firstChunkIndex < 0)
                    firstChunkIndex = 0;

                // The version defaults to 3 unless the context is the Cupertino streamer context,
                // and the version line is written only when the version is above 0.
                int extXVersion = 3;
                if (this.httpStreamerContext != null) {
                    if (this.httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
                        HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer) this.httpStreamerContext;
                        extXVersion = appContext.getExtXVersion();
                    }
                }

                outBuf.setLength(0);

                LiveStreamPacketizerCupertinoChunk firstChunk = this.audioChunks.get(this.audioChunks.firstKey());
                int firstIndex = firstChunk.getChunkIndex();

                LiveStreamPacketizerCupertinoChunk tmpFirstChunk = this.audioChunks.get(new Integer(firstIndex + firstChunkIndex));

                outBuf.append(FileChunk.split(825 / 163, ""));
                if (extXVersion > 0)
                    outBuf.append(FileChunk.split(10 - -5, "").replace("", extXVersion + "") + "\n");

                // The stored maximum carries over from one build to the next. It is reset to the
                // target only when unset or above five times the target, and then raised to the
                // longest listed chunk. Example: with a 10000 ms target, a 12000 ms chunk keeps
                // the value at 12000 after it leaves the list, while anything over 50000 is reset
                // on the next build.
                if (this.audioMaxChunkDuration < 0 || this.audioMaxChunkDuration > (5 * this.chunkDurationTarget)) {
                    this.audioMaxChunkDuration = this.chunkDurationTarget;
                }
                for (int index = firstChunkIndex; index < size; index++) {
                    LiveStreamPacketizerCupertinoChunk tmpChunk = this.audioChunks.get(new Integer(firstIndex + index));
                    if (tmpChunk.getDuration() > this.audioMaxChunkDuration) {
                        this.audioMaxChunkDuration = tmpChunk.getDuration();
                    }
                }
                outBuf.append(Base64.lastIndexOf("", 104 + 23) + (this.cacheable ? FileChunk.split(698 / 199, "") : Base64.lastIndexOf("", 43 * 19)) + "\n");
                outBuf.append(FileChunk.split(29 * 33, "") +
                        LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(this.audioMaxChunkDuration) + "\n");
                // The media sequence number is the index of the first listed chunk.
                outBuf.append(FileChunk.split(24 + 89, "") + tmpFirstChunk.getChunkIndex() + "\n");

                LiveStreamPacketizerCupertinoChunk tmpChunk = null;

                String lastEncUrl = "";
                for (int i = firstChunkIndex; i < size; i++) {
                    tmpChunk = this.audioChunks.get(new Integer(firstIndex + i));

                    // The codecs string comes from the first listed chunk that yields one.
                    if (tmpCodecsAudioStr == null)
                        tmpCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(tmpChunk.getCodecInfoAudio());

                    String encUrlStr = tmpChunk.getEncUrl();
                    if (encUrlStr != null) {
                        // A key line is written only when the chunk's URL is non-empty and
                        // differs, ignoring case, from the last URL written, so a run of chunks
                        // with the same key shares one line.
                        if (encUrlStr.length() > 0 && lastEncUrl.equalsIgnoreCase(encUrlStr) == false) {
                            String keyLine = Base64.lastIndexOf("", 24 - -48).replace(
                                    "", Base64.lastIndexOf("", 27 - 60));
                            String formatStr = "";
                            if (encUrlStr.indexOf("") >= 0)
                                formatStr = "";
                            keyLine = keyLine.replace(Base64.lastIndexOf("", 1151 / 248), encUrlStr + formatStr + FileChunk.split(264 / 52, ""));
                            outBuf.append(keyLine + "\n");
                            lastEncUrl = encUrlStr;
                        }
                    }

                    // useChunkedPlaylistTag picks between the two name templates.
                    String template = Base64.lastIndexOf("", 71 - 68);
                    if (!this.useChunkedPlaylistTag)
                        template = Base64.lastIndexOf("", 73 + 19);
                    // Each entry gives the chunk's duration in seconds followed by the title text.
                    outBuf.append(Base64.lastIndexOf("", 951 / 168) +
	                        LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration()) + "" + this.titleStr + "\n");

                    // The name is built from the template, the random string and the chunk index;
                    // the extension then follows from the chunk's own stream mode.
                    String chunkname = template.replace(Base64.lastIndexOf("", 53 + 14), 
                    		"".replace(Base64.lastIndexOf("", 4 - 39), this.chunkRandomString).replace(
                                    Base64.lastIndexOf("", 31 + 84), tmpChunk.getChunkIndex() + ""));

                    chunkname = chunkname.replace(FileChunk.split(17 + 38, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tmpChunk.getStreamMode()));
                    outBuf.append(chunkname + "\n");
                }

            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", 33 - 47) + e.toString());
            e.printStackTrace();
        }

        // The codecs string and the playlist text are published together under playlistLock.
        synchronized (this.playlistLock) {
            this.codecsAudioStr = tmpCodecsAudioStr;
            this.playlistAudioStr = outBuf.toString();
        }
    }

    /**
     * Rebuilds the main playlist from videoChunks the same way as buildAudioPlaylist, and also
     * collects the video codecs and resolution. Chunks flagged with new codec info get an extra
     * marker line. Both callers hold repeaterLock.
     */
    private final void buildVideoPlaylist() {
        StringBuffer outBuf = new StringBuffer();
        outBuf.append(FileChunk.split(8 + 34, ""));

        String tmpCodecsAudioStr = null;
        String tmpCodecsVideoStr = null;
        String tmpResolutionStr = null;

        try {
            int size = this.videoChunks.size();
            if (size > 0) {
                int firstChunkIndex = size - this.playlistChunkCount;
                if (firstChunkIndex < 0)
                    firstChunkIndex = 0;

                int extXVersion = 3;
                if (this.httpStreamerContext != null) {
                    if (this.httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
                        HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer) this.httpStreamerContext;
                        extXVersion = appContext.getExtXVersion();
                    }
                }

                // 清空现有缓冲区
                outBuf.setLength(0);

                // 第一个分段
                LiveStreamPacketizerCupertinoChunk firstChunk = this.videoChunks.get(this.videoChunks.firstKey());
                // 分段的索引值
                int firstIndex = firstChunk.getChunkIndex();

                // 根据分段的索引值，查找相应的分段对象
                LiveStreamPacketizerCupertinoChunk tmpFirstChunk = this.videoChunks.get(new Integer(firstIndex + firstChunkIndex));

                // 生成PlayList的文件头
                outBuf.append(Base64.lastIndexOf("", 7 * 13));
                if (extXVersion > 0)
                    outBuf.append(Base64.lastIndexOf("", 800 / 231).replace("", extXVersion + "") + "\n");

                // Same carry-over rule as the audio maximum: the value is reset to the target only
                // when unset or above five times the target.
                if (this.videoMaxChunkDuration < 0 || this.videoMaxChunkDuration > (5 * this.chunkDurationTarget))
                    this.videoMaxChunkDuration = this.chunkDurationTarget;

                for (int index = firstChunkIndex; index < size; index++) {
                    LiveStreamPacketizerCupertinoChunk tmpChunk = this.videoChunks.get(new Integer(firstIndex + index));
                    if (tmpChunk.getDuration() > this.videoMaxChunkDuration)
                        this.videoMaxChunkDuration = tmpChunk.getDuration();
                }

                // 生成M3U8
                outBuf.append(FileChunk.split(1563 / 235, "") 
                		+ (this.cacheable ? FileChunk.split(-30 - 61, "") : FileChunk.split(39 + 101, "")) + "\n");
                outBuf.append(Base64.lastIndexOf("", 42 - -6) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(this.videoMaxChunkDuration) + "\n");
                outBuf.append(FileChunk.split(1574 / 253, "") + tmpFirstChunk.getChunkIndex() + "\n");

                LiveStreamPacketizerCupertinoChunk tmpChunk = null;

                String lastEncUrl = "";
                for (int i = firstChunkIndex; i < size; i++) {
                    tmpChunk = this.videoChunks.get(new Integer(firstIndex + i));
                    if (tmpCodecsAudioStr == null)
                        tmpCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(tmpChunk.getCodecInfoAudio());
                    // The video codecs string takes the forced-baseline setting into account.
                    if (tmpCodecsVideoStr == null)
                        tmpCodecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(tmpChunk.getCodecInfoVideo(), this.forceH264BaselineProfile);
                    if (tmpResolutionStr == null)
                        tmpResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(tmpChunk.getCodecInfoVideo());

                    String encUrlStr = tmpChunk.getEncUrl();
                    if (encUrlStr != null) {
                        if (encUrlStr.length() > 0 && lastEncUrl.equalsIgnoreCase(encUrlStr) == false) {
                            String keyLine = FileChunk.split(551 / 143, "").replace(
                                    "", FileChunk.split(90 + 59, ""));
                            String formatStr = "";
                            if (encUrlStr.indexOf("") >= 0)
                                formatStr = "";
                            keyLine = keyLine.replace(Base64.lastIndexOf("", 867 / 186), encUrlStr + formatStr + Base64.lastIndexOf("", 64 + 46));
                            outBuf.append(keyLine + "\n");
                            lastEncUrl = encUrlStr;
                        }
                    }

                    String template = Base64.lastIndexOf("", 5 * 23);
                    if (!this.useChunkedPlaylistTag)
                        template = FileChunk.split(820 / 205, "");

                    // Chunks that endChunkTS flagged for a codec change get an extra line before
                    // their entry.
                    if (tmpChunk.isNewCodecInfo())
                        outBuf.append(Base64.lastIndexOf("", 9 * 21));
                    outBuf.append(FileChunk.split(1004 / 228, "") 
                    		+ LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration()) + "" + this.titleStr + "\n");

                    String chunkname = template.replace(FileChunk.split(1013 / 197, ""), 
                            "".replace(FileChunk.split(34 - 5, ""), this.chunkRandomString)
                                    .replace(FileChunk.split(168 / 39, ""), tmpChunk.getChunkIndex() + ""));

                    chunkname = chunkname.replace(FileChunk.split(51 - 11, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tmpChunk.getStreamMode()));
                    outBuf.append(chunkname + "\n");
                }

            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(698 / 183, "") + e.toString());
            e.printStackTrace();
        }

        // The codecs value joins the video and audio strings when both exist, uses whichever one
        // exists otherwise, and is null when neither does.
        synchronized (this.playlistLock) {
            if (tmpCodecsVideoStr != null && tmpCodecsAudioStr != null)
                this.codecsStr = tmpCodecsVideoStr + Base64.lastIndexOf("", 66 + 94) + tmpCodecsAudioStr;
            else if (tmpCodecsVideoStr != null)
                this.codecsStr = tmpCodecsVideoStr;
            else if (tmpCodecsAudioStr != null)
                this.codecsStr = tmpCodecsAudioStr;
            else
                this.codecsStr = null;
            this.resolutionStr = tmpResolutionStr;
            this.playlistStr = outBuf.toString();
        }
    }

    class FlushResults {
    }

    /**
     * Bitrate over the last three chunks, stored in a ring of three slots of byte sizes and
     * millisecond durations. The running sums are updated as slots are overwritten, so each update
     * costs the same however many chunks have passed.
     */
    class BitrateCalculator {
        long lastBitrate = -1;
        int writeIndex = 0;
        long windowSizeSum = 0;
        long windowDurationSum = 0;
        int[] windowSizes = new int[3];
        long[] windowDurations = new long[3];

        BitrateCalculator() {
        }

        public void addChunk(int size, long duration) {
            // From the fourth chunk on, the slot about to be overwritten is subtracted from the
            // sums first; for example, writeIndex 3 reuses slot 0.
            if (this.writeIndex >= this.windowSizes.length) {
                this.windowSizeSum -= this.windowSizes[this.writeIndex % this.windowSizes.length];
                this.windowDurationSum -= this.windowDurations[this.writeIndex % this.windowSizes.length];
            }

            this.windowSizeSum += size;
            this.windowDurationSum += duration;
            this.windowSizes[this.writeIndex % this.windowSizes.length] = size;
            this.windowDurations[this.writeIndex % this.windowSizes.length] = duration;

            // Bits per second are bytes times 8 times 1000 over milliseconds. Three 1,250,000-byte
            // chunks of 10000 ms give 3,750,000 * 8000 / 30000 = 1,000,000. A zero total duration
            // sets the rate to 1.
            if (this.windowDurationSum > 0)
                this.lastBitrate = ((this.windowSizeSum * 8L) * 1000L) / this.windowDurationSum;
            else
                this.lastBitrate = 1;
            this.writeIndex++;
        }

        /**
         * Returns -1 before the first chunk.
         */
        public long getBitrate() {
            return this.lastBitrate;
        }
    }

    /**
     * Video bitrate plus the ID3 header and footer bytes spread over one target-length chunk.
     * Example: 100 bytes each with a 10000 ms target add 80 + 80 = 160 bits per second. With a
     * target of 0 or less, only the calculator's value is returned.
     */
    public long getCalculatedBitrate() {
        synchronized (this.repeaterLock) {
            long result = this.videoBitrateCalculator.getBitrate();
            if (this.chunkDurationTarget > 0) {
                result += (((long) this.id3FramesHeader.getSize() * 8L) * 1000L) / ((long) this.chunkDurationTarget);
                result += (((long) this.id3FramesFooter.getSize() * 8L) * 1000L) / ((long) this.chunkDurationTarget);
            }
            return result;
        }
    }

    /**
     * Same as getCalculatedBitrate, for the audio-only rendition and its ID3 frames.
     */
    public long getCalculatedAudioBitrate() {
        synchronized (this.repeaterLock) {
            long result = this.audioBitrateCalculator.getBitrate();
            if (this.chunkDurationTarget > 0) {
                result += (((long) this.id3FramesHeaderAudio.getSize() * 8L) * 1000L) / ((long) this.chunkDurationTarget);
                result += (((long) this.id3FramesFooterAudio.getSize() * 8L) * 1000L) / ((long) this.chunkDurationTarget);
            }
            return result;
        }
    }

    public String getTitleStr() {
        return this.titleStr;
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    public boolean isAudioOnlyRendition() {
        return this.audioOnlyRendition;
    }

    /**
     * Returns the same frame set that the chunk code serializes, so frames changed through it take
     * effect at the next chunk start.
     */
    public ID3Frames getID3FramesHeader() {
        return this.id3FramesHeader;
    }

    /**
     * Returns the same frame set that endChunk serializes, so changes take effect at the next
     * chunk end.
     */
    public ID3Frames getID3FramesFooter() {
        return this.id3FramesFooter;
    }

    public ID3Frames getID3FramesHeaderAudio() {
        return this.id3FramesHeaderAudio;
    }

    public ID3Frames getID3FramesFooterAudio() {
        return this.id3FramesFooterAudio;
    }

    public ICupertinoChunkWriter getChunkWriter() {
        return this.chunkWriter;
    }

    /**
     * Updates only the field; the handler receives the new value the next time
     * applyPacketHandlerSettings runs, as it does in internalResetStream.
     */
    public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
        this.chunkWriter = chunkWriter;
    }

    public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() {
        return this.dataHandler;
    }

    /**
     * addToChunk reads this once per data packet.
     */
    public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public boolean isEnableDataEvents() {
        return this.enableDataEvents;
    }

    /**
     * Changes the checks in this class at once, but not the values already given to the TS
     * packetizer and the handler.
     */
    public void setEnableDataEvents(boolean enableDataEvents) {
        this.enableDataEvents = enableDataEvents;
    }

    public boolean isOnChunkStartResetCounter() {
        return this.onChunkStartResetCounter;
    }

    /**
     * Read at the start of each TS chunk.
     */
    public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
        this.onChunkStartResetCounter = onChunkStartResetCounter;
    }

    public boolean isPacketizeAllStreamsAsTS() {
        return this.packetizeAllStreamsAsTS;
    }

    /**
     * Read by startChunk at the start of each chunk.
     */
    public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS) {
        this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
    }
}

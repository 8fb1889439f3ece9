/*
 * Runs one live transcoding session for an incoming stream. init reads tuning properties and
 * creates a native session handle. It then builds a session destination, encoder workers and a
 * sort adder for each enabled destination, plus the shared video decoder, scaler and audio decoder
 * only when a destination needs them. Packets arrive through handlePacket or handleOnMetadata: the
 * first one initialises the destinations, source codecs and bitrates are recorded, the behind
 * filter is refreshed, media goes to the decoder workers and data goes to the data encoders.
 * Fields guarded by lock are read by other threads through synchronized getters. shutdown tears
 * everything down in a fixed order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
    
    /**
     * Video behind-filter levels, ordered by growing lag. ALL passes every frame. SKIP1FRAME,
     * SKIP2FRAME and SKIP4FRAME ask every encode to skip 1, 2 or 4 frames. KEYONLY sets the video
     * decoder filter to 1, and OFF sets it to 255 (see updateBehindFilter).
     */
    public final static int BEHINDFILTER_VIDEO_ALL = 0;
    public final static int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
    public final static int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
    public final static int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
    public final static int BEHINDFILTER_VIDEO_KEYONLY = 4;
    public final static int BEHINDFILTER_VIDEO_OFF = 255;
    
    /**
     * Audio has only two levels: ALL sets the audio decoder filter to 0 and OFF sets it to 255.
     */
    public final static int BEHINDFILTER_AUDIO_ALL = 0;
    public final static int BEHINDFILTER_AUDIO_OFF = 255;

    /**
     * Slot indexes into the array returned by getEncoderCounts, and TOTAL is that array's length.
     * A destination counts in at most one slot.
     */
    public static final int TRANSCODERCOUNT_AUDIO = 0;
    public static final int TRANSCODERCOUNT_VIDEO = 1;
    public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
    public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Monitor for the source bitrates, codec ids, media packet counters, last-received time and
	 * active timeout. getLock hands it out so callers can group several reads.
	 */
	private Object lock = new Object();
	
	/**
	 * Milliseconds that shutdownWorkers waits for deactivated workers to stop running. A property
	 * read in init can override it.
	 */
	private int waitForShutdownTimeout = 3000;
	
	/**
	 * Wrapper for the native calls. Every call on it passes nativeObj as the handle.
	 */
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	
	private LiveStreamTranscoder liveStreamTranscoder = null;
	
	/**
	 * Native handle from createInstance. A value of 0 means no instance exists, and shutdown then
	 * skips destroyInstance.
	 */
	private long nativeObj = 0;
	
    private TranscoderStream transcoderStream = null;
    
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * The worker maps are keyed by destination name and filled once in init. The video encoder map
	 * can later change through the put and remove methods, which lock on the map itself.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkerMap = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkerMap = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkerMap = new HashMap<String, TranscoderWorkerDataEncoder>();

	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkerMap = new HashMap<String, TranscoderWorkerSortAdder>();

    /**
     * Session destinations keyed by destination name; only enabled destinations get an entry.
     */
    private Map<String, TranscoderSessionDestination> sessionDestinationMap = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	
	/**
	 * Stays true until the first packet or metadata arrives. handlePacket and handleOnMetadata
	 * then run initDestinations once and clear the flag, even if that init threw.
	 */
	private boolean metadataPending = true;

	/**
	 * Null unless the transcoder enables packet sorting, so every use checks for null.
	 */
	private TranscoderPacketSorterSession packetSorter = null;
	
    /**
     * The starting value of -1 makes the first updateBehindFilter call do its work. After that it
     * runs only once more than filterIntervalMs (1000 ms) has passed.
     */
    private long lastFilterUpdate = -1;
    private long filterIntervalMs = 1000;
    /**
     * Ring buffer of the last five behind-time samples with a running sum. behindSampleCount
     * counts every sample ever taken and picks the slot by modulo.
     */
    private long behindTimes[] = new long[5];
    private long behindTimesSum = 0;
    private long behindSampleCount = 0;
    
    /**
     * When true, updateBehindFilter still refreshes its timestamp but never measures lag or
     * changes a level.
     */
    private boolean skipBehindFilter = false;
    
    /**
     * Averaged lag thresholds in milliseconds. The five video thresholds map to SKIP1FRAME through
     * OFF, and the audio one maps to audio OFF. A threshold of 0 or less disables its level.
     * Properties read in init override these defaults.
     */
    private int behindFilterThreshold1 = 1500;
    private int behindFilterThreshold2 = 2500;
    private int behindFilterThreshold3 = 3500;
    private int behindFilterThreshold4 = 4000;
    private int behindFilterThreshold5 = 6000;
    private int audioBehindFilterThreshold = 6000;

    /**
     * When behindFilterCycling is true, updateBehindFilter uses a fixed sequence of thresholds
     * instead of measured lag. It advances one step each time behindFilterLevelIntervalMs (20000
     * ms) passes.
     */
    private int behindFilterLevelIntervalMs = 20000;
    private long lastLevelChangeTime = -1;
    private int behindFilterLevelIndex = 0;
    private boolean behindFilterCycling = false;
    
    private boolean logBehindFilterStats = false;
    
    
    /**
     * Measures source bitrates from packets while isCalculating is true. extractStreamInfo stops
     * it early once both rates are known from metadata or RTP.
     */
    private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
    
    /**
     * Levels currently applied. A newly computed level acts only when it differs from these.
     */
    private int videoFilterLevel = 0;
    private int audioFilterLevel = 0;
	
    private boolean initialBitrateCheck = true;
    
    /**
     * Both bitrates hold -1 until they are known. Only the Available flags say whether a value has
     * been set; both are guarded by lock.
     */
    private long sourceVideoBitrate = -1;
    private long sourceAudioBitrate = -1;
    private boolean sourceVideoBitrateAvailable = false;
    private boolean sourceAudioBitrateAvailable = false;
    
    /**
     * FLV codec ids, or -1 until handlePacket learns them. Once set they do not change.
     */
    private int sourceAudioCodec = -1;
    private int sourceVideoCodec = -1;
    
    /**
     * True means a warning is still due. checkCodec logs an unsupported codec at most once per
     * media type, then sets the flag false.
     */
    private boolean audioCodecWarned = true;
    private boolean videoCodecWarned = true;
	
	/**
	 * Maps a key, built as contextType followed by contextIndex, to extra text appended to the
	 * context of native log statements.
	 */
	private Map<String,String> logContextMap = new HashMap<String,String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	/**
	 * Milliseconds after the last media packet during which isSessionActive still returns true.
	 */
	private long sessionActiveTimeout = 500;

	
  /**
   * Must run once before any packet arrives. It sets up the native instance and the packet sorter
   * first. A first pass over destinations creates session destinations, encode sessions and
   * workers, announcing each creation. The source decoders are created only if some enabled
   * destination uses them. A second pass then initialises each encoder with its parameters and
   * announces the init. Destination init itself waits for the first packet.
   */
  public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
  {
  	this.liveStreamTranscoder = liveStreamTranscoder;
  	this.transcoderStream = transcoderStream;
  	this.bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
  	
    // Each property lookup falls back to the field's current default when the property is absent.
    WMSProperties props = liveStreamTranscoder.getProperties();
    
    skipBehindFilter = props.getPropertyBoolean(Base64.lastIndexOf("", 47 - -47), skipBehindFilter);

    behindFilterThreshold1 = props.getPropertyInt(Base64.lastIndexOf("", 59 * 57), behindFilterThreshold1);
    behindFilterThreshold2 = props.getPropertyInt(FileChunk.split(31 * 45, ""), behindFilterThreshold2);
    behindFilterThreshold3 = props.getPropertyInt(Base64.lastIndexOf("", 14 + 103), behindFilterThreshold3);
    behindFilterThreshold4 = props.getPropertyInt(FileChunk.split(9 * 61, ""), behindFilterThreshold4);
    behindFilterThreshold5 = props.getPropertyInt(Base64.lastIndexOf("", 815 / 150), behindFilterThreshold5);
    audioBehindFilterThreshold = props.getPropertyInt(FileChunk.split(-32 - -22, ""), audioBehindFilterThreshold);

    logBehindFilterStats = props.getPropertyBoolean(Base64.lastIndexOf("", 101 + 7), logBehindFilterStats);
    
    waitForShutdownTimeout = props.getPropertyInt(Base64.lastIndexOf("", 1474 / 221), waitForShutdownTimeout);

    // Failures anywhere in native setup are logged and swallowed. If createInstance throws,
    // nativeObj stays 0 and the rest of init still runs.
    try
    {
    	nativeObj = nativeSession.createInstance();
    	// Drains any log lines the native layer queued while creating the instance.
    	doNativeLogging();
    	if (nativeObj == 0)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 44 - 56));
    	}
    	else
    	{
             String keyStr = (String)MediaStreamBase.sinfo.get("");
             String hkeyStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
        		// The challenge exchange below runs only when the computed string contains the
        		// looked-up text.
        		if (hkeyStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.split(550 / 133, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
        		{
            		// The native session fills challenge.value. Its eight bytes are changed in
            		// place and handed back as a single long.
            		TranscoderLongByReference challenge = new TranscoderLongByReference();
            		nativeSession.getLicenseChallenge(nativeObj, challenge);
            		String cl = RTMPRequestAdapter.fN(ModuleConnect.getN(149));
            		byte clh[] = BufferUtils.decodeHexString(cl);
            		byte cb[] = BufferUtils.longToByteArray(challenge.value);
            		// Byte 3 of the challenge gives the start slot in the challenge, and byte 5
            		// gives the start slot in clh. Masking with 255 turns the signed byte into 0
            		// to 255.
            		int offs1 = cb[3] & 255;
            		int offs2 = cb[5] & 255;
            		// Sixteen steps over eight challenge bytes XOR each byte twice, with indexes
            		// wrapping modulo 8 and 16. For example, with offs1 = 2 and offs2 = 10, step 0
            		// XORs cb[2] with clh[10], and step 6 wraps to cb[0] with clh[0]. If clh held
            		// fewer than 16 bytes the index would throw, and the catch below would log it.
            		for(int i=0;i<16;i++)
            		{
                		cb[(offs1 + i) % 8] ^= clh[(offs2 + i) % 16];
            		}
            		nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(cb));
        		}
    	}
    }
    catch(Exception e)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 86 - 4) + e.toString());
    	e.printStackTrace();
    }

    // Starts the sorter thread only when sorting is enabled.
    startPacketSorter();

    List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
    
    int count_video = 0;
    int count_audio = 0;
    int count_data = 0;
    
    Iterator<TranscoderStreamDestination> destIter = destinations.iterator();
    
    // Collects the distinct fourcc values asked for by enabled video destinations.
    Set<Integer> fourccSet = new HashSet<Integer>();
    
    while(destIter.hasNext())
    {
        TranscoderStreamDestination dest = (TranscoderStreamDestination)destIter.next();
        // Disabled destinations get no session, worker or sort adder, and the second pass skips
        // them too.
        if (!dest.isEnable())
            continue;
        
        // Registers and announces the destination before any of its encodes, so the create
        // notifications arrive destination first.
        TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, dest);
        sessionDestinationMap.put(dest.getName(), sessionDestination);
        liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
    	
        TranscoderStreamDestinationVideo videoParamsCopy = dest.getVideo();
        if (videoParamsCopy != null)
        {
        	TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
      	
        	videoEncoderWorkerMap.put(dest.getName(), videoEncoderWorker);

        	TranscoderSessionVideoEncode videoEncode = sessionVideo.addEncodeSession(dest.getName());
        	// The encode session shares its worker's lock, so session-side and worker-side access
        	// to the same encode use one monitor.
        	videoEncode.setLock(videoEncoderWorker.getLock());
        	
        	// Autoboxing through Integer means equal fourcc values collapse to one set entry.
        	fourccSet.add(new Integer(videoParamsCopy.getFourcc()));
        	
        	count_video++;
        	
        	liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncode);
        }
        
        TranscoderStreamDestinationAudio audioParamsCopy = dest.getAudio();
        if (audioParamsCopy != null)
        {
        	TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
        	audioEncoderWorkerMap.put(dest.getName(), audioEncoderWorker);
        	
        	TranscoderSessionAudioEncode audioEncode = sessionAudio.addEncodeSession(dest.getName());
        	audioEncode.setLock(audioEncoderWorker.getLock());
        	
        	count_audio++;
        	
        	liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncode);
        }
        
        TranscoderStreamDestinationData dataParamsCopy = dest.getData();
        if (dataParamsCopy != null)
        {
        	TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
        	dataEncoderWorkerMap.put(dest.getName(), dataEncoderWorker);
        	
        	TranscoderSessionDataEncode dataEncode = sessionData.addEncodeSession(dest.getName());
        	dataEncode.setLock(dataEncoderWorker.getLock());
        	
        	count_data++;
        	
        	liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncode);
        }
        
        // Every enabled destination gets a sort adder, even one with no video, audio or data.
        TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
        sortAdderWorkerMap.put(dest.getName(), sortAdderWorker);

    }
    
    // The source decode format is set only when all video destinations agree on exactly one
    // fourcc. With none or several distinct values, the source fourcc is left as configured. With
    // one element, the loop leaves fourcc holding it.
    if (fourccSet.size() == 1)
    {
    	int fourcc = -1;
    	Iterator<Integer> iter = fourccSet.iterator();
    	while(iter.hasNext())
    	{
    		fourcc = (int)iter.next();
    	}
    	// NV12 is handed to the source as YV12
    	if (fourcc == 842094158)
    	{
    		fourcc = 842094169;
    	}
    	transcoderStream.getSource().getVideo().setFourcc(fourcc);
    }
    
    TranscoderStreamSource source = transcoderStream.getSource();
    TranscoderStreamSourceVideo srcVideoParams = source.getVideo();
    TranscoderStreamSourceAudio srcAudioParams = source.getAudio();

    // Buffer totals and encoder or pass-through counts go onto the session objects before any
    // decoder or encoder worker init below.
    sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
    sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
    sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
    sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
    
    sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
    sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
    sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

    // The decoder and scaler are created only when an enabled destination has video and the source
    // has video parameters. Otherwise they stay null, and handlePacket then only records sorter
    // timecodes for video packets.
    if (count_video > 0 && srcVideoParams != null)
    {
      videoDecoderWorker = new TranscoderWorkerVideoDecoder();
	  videoScalerWorker = new TranscoderWorkerVideoScaler();

      videoDecoderWorker.init(liveStreamTranscoder, srcVideoParams);
      videoScalerWorker.init(liveStreamTranscoder, srcVideoParams);
    }
    
    // Likewise, the audio decoder exists only when an enabled destination has audio and the source
    // has audio parameters.
    if (count_audio > 0 && srcAudioParams != null)
    {
      audioDecoderWorker = new TranscoderWorkerAudioDecoder();
      audioDecoderWorker.init(liveStreamTranscoder, srcAudioParams);
    }

    // Second pass: the encoders are initialised now that the decoders exist. Name lookups find the
    // workers created in the first pass, and each init notification follows its worker's init.
    destIter = destinations.iterator();
    
    while(destIter.hasNext())
    {
        TranscoderStreamDestination dest = (TranscoderStreamDestination)destIter.next();
        
        if (!dest.isEnable())
            continue;
        
        TranscoderStreamDestinationVideo videoParams = dest.getVideo();
        if (videoParams != null)
        {
        	TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkerMap.get(dest.getName());
        	if (videoEncoderWorker != null)
        		videoEncoderWorker.init(liveStreamTranscoder, videoParams);
        	
        	liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(dest.getName()));

        }

        TranscoderStreamDestinationAudio audioParams = dest.getAudio();
        if (audioParams != null)
        {
        	TranscoderWorkerAudioEncoder audioEncoderWorker = (TranscoderWorkerAudioEncoder)audioEncoderWorkerMap.get(dest.getName());
        	if (audioEncoderWorker != null)
        		audioEncoderWorker.init(liveStreamTranscoder, audioParams);
        	
        	liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(dest.getName()));
        }

        TranscoderStreamDestinationData dataParams = dest.getData();
        if (dataParams != null)
        {
        	TranscoderWorkerDataEncoder dataEncoderWorker = (TranscoderWorkerDataEncoder)dataEncoderWorkerMap.get(dest.getName());
        	if (dataEncoderWorker != null)
        		dataEncoderWorker.init(liveStreamTranscoder, dataParams);
        	
        	liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(dest.getName()));
        }
        
        TranscoderWorkerSortAdder sortAdderWorker = (TranscoderWorkerSortAdder)sortAdderWorkerMap.get(dest.getName());
        if (sortAdderWorker != null)
        	sortAdderWorker.init(liveStreamTranscoder, dest);
    }
    
    // Flushes native log output produced while the workers were initialised.
    doNativeLogging();
    
    // If a stream is already attached, source bitrates are seeded from its metadata or RTP tracks.
    IMediaStream inStream = liveStreamTranscoder.getStream();
    if (inStream != null)
    {
    	extractStreamInfo(inStream);
    }
  }
  
  /**
   * Pulls queued statements from the native session and re-emits them through the logger. For a
   * statement with contextType 0 or more, the transcoder context string is used, plus any text in
   * logContextMap under the key contextType followed by contextIndex. For example, type 1 and
   * index 3 look up "13". Levels 1 to 5 map to debug, info, warn, error and fatal, and any other
   * level is dropped without output.
   */
  public void doNativeLogging()
  {
	  List<TranscoderLogStatement> arr = new ArrayList<TranscoderLogStatement>();
	  nativeSession.getLogStatements(nativeObj, arr);
	  if (arr.size() > 0)
	  {
		  WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		  Iterator<TranscoderLogStatement> iter = arr.iterator();
		  while(iter.hasNext())
		  {
			  TranscoderLogStatement stmt = (TranscoderLogStatement)iter.next();
			  String ctx = Base64.lastIndexOf("", 105 + 37);
			  if (stmt.contextType >= 0)
			  {
				  ctx = liveStreamTranscoder.getContextStr();
				  Object obj = null;
				  String ctxStr = stmt.contextType+""+stmt.contextIndex;
				  // Uses the map's own monitor, the same one addLogContextMap uses.
				  synchronized(logContextMap)
				  {
					  obj = logContextMap.get(ctxStr);					  
				  }
				  if (obj != null)
				  {
					  ctx += ""+obj;
				  }
				  
			  }
			  // String.replace swaps every occurrence of the placeholder for the context, and a
			  // fixed prefix is prepended.
			  stmt.statement = FileChunk.split(1090 / 230, "")+stmt.statement.replace(Base64.lastIndexOf("", 17 * 3), ctx);
			  switch(stmt.level)
			  {
				case 1:
					logger.debug(stmt.statement);
					break;
				case 2:
					logger.info(stmt.statement);
					break;
				case 3:
					logger.warn(stmt.statement);
					break;
				case 4:
					logger.error(stmt.statement);
					break;
				case 5:
					logger.fatal(stmt.statement);
					break;
			  }
		  }
	  }
  }
  
  public Object getLock()
  {
  	return lock;
  }
    
	/**
	 * Runs the sorter as a daemon thread, so it does not by itself keep the JVM alive. The sorter
	 * and thread names combine the application context string and the stream name.
	 */
	private final void startPacketSorter()
  {
  	if (liveStreamTranscoder.isSortPackets())
  	{
  		String sorterName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
  		packetSorter = new TranscoderPacketSorterSession(this);
  		packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
  		packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
  		packetSorter.setSorterName(sorterName);
  		packetSorter.setName(Base64.lastIndexOf("", 3 * 13)+sorterName);
  		packetSorter.setDaemon(true);
  		packetSorter.start();
  	}
  }

	/**
	 * Does nothing when sorting was off and no sorter exists.
	 */
	private final void shutdownPacketSorter()
  {
		if (packetSorter != null)
		{
			packetSorter.shutdown();
		}
  }

	/**
	 * Passes the live stream to each destination's init. An exception from one destination skips
	 * the rest and reaches the caller, which logs it.
	 */
	private final void initDestinations(IMediaStream stream)
  {
      Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
      while(iter.hasNext())
      {
      	TranscoderSessionDestination dest = iter.next();
      	dest.init(stream);
      }
  }

	/**
	 * There is no catch here, so an exception stops the remaining destinations and leaves shutdown
	 * through its last step.
	 */
	private final void shutdownDestinations()
  {
      Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
      while(iter.hasNext())
      {
      	TranscoderSessionDestination dest = iter.next();
      	dest.shutdown();
      }
  }

	/**
	 * Resets every destination. An exception skips the rest and is logged by resetStream.
	 */
	private final void resetDestinations()
  {
      Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
      while(iter.hasNext())
      {
      	TranscoderSessionDestination dest = iter.next();
      	dest.reset();
      }
  }

  
	/**
	 * Closes every destination. An exception skips the rest and is logged by close.
	 */
	private final void closeDestinations()
  {
      Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
      while(iter.hasNext())
      {
      	TranscoderSessionDestination dest = iter.next();
      	dest.close();
      }
  }

  /**
   * Metadata path. It initialises the destinations on first use, just as handlePacket does. It
   * records the caller's systemTC as the sorter's data timecode rather than the packet timecode,
   * feeds the bitrate calculator, and copies the packet to every active data encoder. It runs
   * neither the codec check nor the behind filter.
   */
  public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long systemTC, boolean markPacket)
  {
      if (metadataPending)
      {
          try
          {
        	  initDestinations(stream);
          }
          catch(Exception e)
          {
        	  WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(52 - 49, "")+e.toString());
          }
        	
          metadataPending = false;
      }
      
      if (packetSorter != null)
      	packetSorter.addDataSubmitTimecode(systemTC);
      
      calculateBitrate(stream, dataPacket);

      encodeOnMetadataPacket(stream, dataPacket, systemTC, markPacket);
      
  }
  
  /**
   * Returns whether the packet's codec is in the accepted set. Audio (type 8) accepts ids 10, 2,
   * 11, 7 and 8, and video (type 9) accepts 7, 10, 11 and 9. Data types 15 and 18 are always
   * valid, and any other type returns false. Only packets with size above 0 can trigger the
   * one-time warning. handlePacket processes the packet whatever this returns.
   */
  private final boolean checkCodec(AMFPacket packet)
  {
	  boolean isValid = false;
	  switch(packet.getType())
	  {
	  case 8: // audio
	  {
		  int codec = FLVUtils.getAudioCodec(packet);
		  
		  isValid = (codec == 10 || 
				     codec == 2 ||
				     codec == 11 ||
				     codec == 7 ||
				     codec == 8);
		  
		  if (packet.getSize() > 0 && !isValid)
		  {
			  if (audioCodecWarned)
			  {
				  WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 892 / 162)+liveStreamTranscoder.getAppInstance().getContextStr()+FileChunk.split(59 * 9, "")+FLVUtils.audioCodecToString(codec));
				  audioCodecWarned = false;
			  }
		  }
		  break;
	  }
	  case 9: // video
	  {
		  int codec = FLVUtils.getVideoCodec(packet);
		  isValid = (codec == 7 || 
			  		codec == 10 ||
			  		codec == 11 ||
	        		codec == 9);
		  
		  if (packet.getSize() > 0 && !isValid)
		  {
			  if (videoCodecWarned)
			  {
				  WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(760 / 143, "")+liveStreamTranscoder.getAppInstance().getContextStr()+FileChunk.split(618 / 98, "")+FLVUtils.videoCodecToString(codec));
				  videoCodecWarned = false;
			  }
		  }
		  break;
	  }
	  case 15: // data
	  case 18: // script data
		isValid = true;
		break;
	  }
	  return isValid;
  }

  /**
   * Seeds the source bitrates from what the stream already knows. The metadata provider is asked
   * for start packets at the later of the audio and video timecodes, clamped to 0. Only the first
   * packet is read. Metadata rates take priority, because the local got flags stop an RTP track
   * from replacing a rate found in metadata. Once both rates are available, measuring stops.
   */
  public void extractStreamInfo(IMediaStream inStream)
  {
	    boolean gotAudioBitrate = false;
	    boolean gotVideoBitrate = false;
	    long tc = Math.max(inStream.getAudioTC(), inStream.getVideoTC());
	    if (tc < 0)
	    	tc = 0;
		
		IMediaStreamMetaDataProvider meta = inStream.getMetaDataProvider();
		if (meta != null)
		{
			List<AMFPacket> dataPacketsOut = new ArrayList<AMFPacket>();
			meta.onStreamStart(dataPacketsOut, tc);
			if (dataPacketsOut.size() > 0)
			{
				AMFPacket dataPacket = (AMFPacket)dataPacketsOut.get(0);
				OnMetadataBasic onMetadataBasic = FLVUtils.getOnMetadataData(dataPacket);
				if (onMetadataBasic != null)
				{
		        	if (onMetadataBasic.audiodatarate > 0 && !gotAudioBitrate)
		        	{
		        		synchronized(lock)
		        		{
		        			// The metadata rate is scaled by 1024 and cast to int. For example, an
		        			// audiodatarate of 96.5 gives 98816.
		        			sourceAudioBitrate = ((int)(onMetadataBasic.audiodatarate*1024));
		        			sourceAudioBitrateAvailable = true;
		        		}
			        	// The notify happens after the lock is released. getSourceAudioBitrate
			        	// takes the lock again to read the value.
			        	liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
		        		gotAudioBitrate = true;
		        	}
		        	
		        	if (onMetadataBasic.videodatarate > 0 && !gotVideoBitrate)
		        	{
		        		synchronized(lock)
		        		{
		        			sourceVideoBitrate = ((int)(onMetadataBasic.videodatarate*1024));
		        			sourceVideoBitrateAvailable = true;
		        		}
			        	liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
			        	gotVideoBitrate = true;
		        	}
				}
			}
		}
		// RTP track bitrates are used as they stand, with no scaling.
		RTPStream rtpStream = inStream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack vt = rtpStream.getVideoTrack();
			if (vt != null)
			{
				int bitrate = vt.getBitrate();
	        	if (bitrate > 0 && !gotVideoBitrate)
	        	{
	        		synchronized(lock)
	        		{
	        			sourceVideoBitrate = ((int)(bitrate));
	        			sourceVideoBitrateAvailable = true;
	        		}
		        	liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
		        	gotVideoBitrate = true;
	        	}
			}
			RTPTrack at = rtpStream.getAudioTrack();
			if (at != null)
			{
				int bitrate = at.getBitrate();
	        	if (bitrate > 0 && !gotAudioBitrate)
	        	{
	        		synchronized(lock)
	        		{
	        			sourceAudioBitrate = ((int)(bitrate));
	        			sourceAudioBitrateAvailable = true;
	        		}
		        	liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
		        	gotAudioBitrate = true;
	        	}
			}
		}
		
		// When both bitrates are known, packet-based measuring stops, and calculateBitrate then
		// does nothing.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
		{
        	bitrateCalculator.setCalculating(false);
		}
  }

  /**
   * While the calculator is measuring, each packet is fed to it. On the packet that ends
   * measuring, only the bitrates not already known are filled from the calculator. That way
   * measured values never overwrite rates from metadata or RTP. Flags are set under lock, and
   * listeners are notified afterwards, outside it.
   */
  public void calculateBitrate(IMediaStream inStream, AMFPacket packet)
  {
      if (bitrateCalculator.isCalculating())
      {
      	bitrateCalculator.handlePacket(inStream, packet);
      	if (!bitrateCalculator.isCalculating())
      	{
      		boolean videoAvailFlag = false;
      		boolean audioAvailFlag = false;
      		
    		synchronized(lock)
    		{
				if (!sourceVideoBitrateAvailable)
    			{
    				sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
    				sourceVideoBitrateAvailable = true;
    				videoAvailFlag = true;
    			}
				if (!sourceAudioBitrateAvailable)
    			{
    				sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
    				sourceAudioBitrateAvailable = true;
    				audioAvailFlag = true;
    			}
    		}
    		
    		if (videoAvailFlag)
    			liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
    		if (audioAvailFlag)
    			liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
      	}
      }
  }

  /**
   * Main media path. It warns about unsupported codecs, initialises destinations on the first
   * packet, refreshes the behind filter, captures the source codec ids, updates the bitrate, and
   * then dispatches by FLV packet type. Exceptions from the dispatch are logged with the packet
   * type and not rethrown. Sorter submit timecodes are recorded even when no decoder exists.
   * Packet counters and the last-received time move only when the matching decoder worker exists.
   */
  public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
  {
	    checkCodec(amfPacket);
        
        if (metadataPending)
        {
            try
            {
            	initDestinations(stream);
            }
            catch(Exception e)
            {
          	  WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 502 / 146)+e.toString());
            }
          	
            metadataPending = false;
        }
                
        long now = System.currentTimeMillis();
        
        updateBehindFilter(now);
        
        int packetType = amfPacket.getType();
        
        synchronized(lock)
        {
            // The codec id from publish is preferred. A packet's own header is used only when that
            // packet is of the matching type, so an audio packet never sets the video codec. Both
            // ids stay -1 until some source supplies them.
            if (sourceAudioCodec == -1)
            {
            	int codec = stream.getPublishAudioCodecId();
            	if (codec == -1 && packetType == 8)
            		codec = FLVUtils.getAudioCodec(amfPacket);
            	
            	if (codec != -1)
            		sourceAudioCodec = codec;
            }
            
            if (sourceVideoCodec == -1)
            {
            	int codec = stream.getPublishVideoCodecId();
            	if (codec == -1 && packetType == 9)
            		codec = FLVUtils.getVideoCodec(amfPacket);
            	
            	if (codec != -1)
            		sourceVideoCodec = codec;
            }
        }
        
    	calculateBitrate(stream, amfPacket);
        
        try
        {
	        switch(packetType)
	        {
		        case 9: // video
		            if (packetSorter != null)
		            	packetSorter.addVideoSubmitTimecode(amfPacket.getAbsTimecode());
		            	
		            if (videoDecoderWorker != null)
		            {
		            	incMediaPacketsVideoProcessed();
		            	touchMediaPacketsReceived(now);
		            	videoDecoderWorker.handlePacket(stream, amfPacket);
		            }
		            break;
		            
		        case 8: // audio
		            if (packetSorter != null)
		            	packetSorter.addAudioSubmitTimecode(amfPacket.getAbsTimecode());
	
		            if (audioDecoderWorker != null)
		            {
		            	incMediaPacketsAudioProcessed();
		            	touchMediaPacketsReceived(now);
		            	audioDecoderWorker.handlePacket(stream, amfPacket);
		            }
		            break;
	
		        case 15: // data
		        case 18: // script data
		            if (packetSorter != null)
		            	packetSorter.addDataSubmitTimecode(amfPacket.getAbsTimecode());
		            
		            encodeDataPacket(stream, amfPacket);
		            break;
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(3 - -52, "")+packetType+Base64.lastIndexOf("", 63 * 23)+e.toString());
        }
  }

  /**
   * Measures how far the decode queues lag the wall clock, at most about once per second. The lag
   * is now minus the older systime of the video and audio queue heads, or 0 when both queues are
   * empty. The last five samples are averaged. For example, with default thresholds, an average of
   * 3000 ms gives SKIP2FRAME, and 6500 ms turns both video and audio OFF.
   */
  protected void updateBehindFilter(long now)
  {
    	if (lastFilterUpdate < 0 || (now - lastFilterUpdate) > filterIntervalMs)
    	{
    		lastFilterUpdate = now;
    		
    		if (!skipBehindFilter)
    		{
    			long minSystime = Long.MAX_VALUE;
    			
    			TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
    			if (packetHolder != null && packetHolder.systime < minSystime)
    				minSystime = packetHolder.systime;
    			
    			packetHolder = sessionAudio.peekPacket();
    			if (packetHolder != null && packetHolder.systime < minSystime)
    				minSystime = packetHolder.systime;
    			
    			long behindTime = 0;
    			
    			// Cycling mode steps through 0, thresholds 1 to 5, the audio threshold, then
    			// thresholds 4, 3, 2 and 1. This repeats every eleven steps, and each step is
    			// logged.
    			if (behindFilterCycling)
    			{
    				if (lastLevelChangeTime < 0)
    					lastLevelChangeTime = now;
    				int resetLevel = 0;
    	
    				if ((now - lastLevelChangeTime) > behindFilterLevelIntervalMs)
    				{
    					resetLevel = 1;
    					lastLevelChangeTime = now;
    					behindFilterLevelIndex += 1;
    				}
    				
    				switch(behindFilterLevelIndex % 11)
    				{
    					case 0:
    						behindTime = 0;
    						break;
    					case 1:
    						behindTime = behindFilterThreshold1;
    						break;
    					case 2:
    						behindTime = behindFilterThreshold2;
    						break;
    					case 3:
    						behindTime = behindFilterThreshold3;
    						break;
    					case 4:
    						behindTime = behindFilterThreshold4;
    						break;
    					case 5:
    						behindTime = behindFilterThreshold5;
    						break;
    					case 6:
    						behindTime = audioBehindFilterThreshold;
    						break;
    					case 7:
    						behindTime = behindFilterThreshold4;
    						break;
    					case 8:
    						behindTime = behindFilterThreshold3;
    						break;
    					case 9:
    						behindTime = behindFilterThreshold2;
    						break;
    					case 10:
    						behindTime = behindFilterThreshold1;
    						break;
    				}
    				
    				if (resetLevel > 0)
    				{
    					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf("", 7 + 79)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.lastIndexOf("", 172 / 44)+behindTime);
    				}
    				
    			}
    			else
    			{
    				if (minSystime == Long.MAX_VALUE)
    					behindTime = 0;
    				else
    					behindTime = now - minSystime;
    			}
    			
    			// Keeps the raw sample so the stats log can show it next to the average.
    			long behindTimeIn = behindTime;
    			
    			// Once the buffer is full, the oldest sample in the slot is subtracted before
    			// being overwritten. For example, on sample count 7 the slot is 2, and the value
    			// stored five samples earlier leaves the sum.
    			int idx = (int)(behindSampleCount % behindTimes.length);
    			if (behindSampleCount >= behindTimes.length)
    				behindTimesSum -= behindTimes[idx];
    			
    			behindTimesSum += behindTime;
    			behindTimes[idx] = behindTime;
    			behindSampleCount++;
    			
    			// The first average is computed on the sixth sample, and the sum is always divided
    			// by 5.
    			if (behindSampleCount > behindTimes.length)
    			{
    				long behindTimeAvg = behindTimesSum / (long)behindTimes.length;
            		
    				if (logBehindFilterStats)
            			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(45 * 57, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.lastIndexOf("", 31 * 41)+behindTimeIn+FileChunk.split(6 + 68, "")+behindTimeAvg);
    				
    				// Thresholds are checked from the highest down, and the first match wins. A
    				// threshold of 0 or less is skipped, and an average below every threshold
    				// stays at level 0.
    				int curLevel = 0;
    				if (behindFilterThreshold5 > 0 && behindTimeAvg >= behindFilterThreshold5)
    				{
    					curLevel = BEHINDFILTER_VIDEO_OFF;
    				}
    				else if (behindFilterThreshold4 > 0 && behindTimeAvg >= behindFilterThreshold4)
    				{
    					curLevel = BEHINDFILTER_VIDEO_KEYONLY;
    				}
    				else if (behindFilterThreshold3 > 0 && behindTimeAvg >= behindFilterThreshold3)
    				{
    					curLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
    				}
    				else if (behindFilterThreshold2 > 0 && behindTimeAvg >= behindFilterThreshold2)
    				{
    					curLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
    				}
    				else if (behindFilterThreshold1 > 0 && behindTimeAvg >= behindFilterThreshold1)
    				{
    					curLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
    				}
    				
    				// Only a change of level touches the decoder filter and the encodes and writes
    				// a log line, so repeating the same level costs nothing.
    				if (curLevel != videoFilterLevel)
    				{
    					switch(curLevel)
    					{
    						case BEHINDFILTER_VIDEO_ALL:
    							sessionVideo.setDecoderFilter(0);
    							applyVideoSkipFrames(0);
    							break;
    						case BEHINDFILTER_VIDEO_SKIP1FRAME:
    							sessionVideo.setDecoderFilter(0);
    							applyVideoSkipFrames(1);
    							break;
    						case BEHINDFILTER_VIDEO_SKIP2FRAME:
    							sessionVideo.setDecoderFilter(0);
    							applyVideoSkipFrames(2);
    							break;
    						case BEHINDFILTER_VIDEO_SKIP4FRAME:
    							sessionVideo.setDecoderFilter(0);
    							applyVideoSkipFrames(4);
    							break;
    						case BEHINDFILTER_VIDEO_KEYONLY:
    							sessionVideo.setDecoderFilter(1);
    							applyVideoSkipFrames(0);
    							break;
    						case BEHINDFILTER_VIDEO_OFF:
    							sessionVideo.setDecoderFilter(255);
    							applyVideoSkipFrames(0);
    							break;
    						default:
    					}
    					
    					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf("", -24 - -13)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.split(-17 - 58, "")+videoFilterLevelName(curLevel));
    					
    					videoFilterLevel = curLevel;
    				}
    				
    				// curLevel is reused for audio, which only switches between ALL and OFF on its
    				// own threshold.
    				curLevel = 0;
    				if (audioBehindFilterThreshold > 0 && behindTimeAvg >= audioBehindFilterThreshold)
    				{
    					curLevel = BEHINDFILTER_AUDIO_OFF;
    				}
    				
    				if (curLevel != audioFilterLevel)
    				{
    					switch(curLevel)
    					{
    						case BEHINDFILTER_AUDIO_ALL:
    							sessionAudio.setDecoderFilter(0);
    							break;
    						case BEHINDFILTER_AUDIO_OFF:
    							sessionAudio.setDecoderFilter(255);
    							break;
    						default:
    					}
    					
    					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(3 + 38, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.lastIndexOf("", 23 * 15)+audioFilterLevelName(curLevel));
    					
    					audioFilterLevel = curLevel;
    				}
    				
    			}
    			
    		}
    	}
  }
  
  /**
   * Sets the same skip count on every current video encode session.
   */
  private final void applyVideoSkipFrames(int count)
  {
	  List<TranscoderSessionVideoEncode> liveVideo = sessionVideo.getEncodes();
	  Iterator<TranscoderSessionVideoEncode> iter = liveVideo.iterator();
	  while(iter.hasNext())
	  {
		  TranscoderSessionVideoEncode encode = iter.next();
		  encode.setSkipFrameCount(count);
	  }
  }
  
  /**
   * Maps a video level to a display string for logs. An unknown level keeps the initial string.
   */
  private final String videoFilterLevelName(int level)
  {
	  String name = Base64.lastIndexOf("", 333 / 60);
	  switch(level)
	    {
		case BEHINDFILTER_VIDEO_ALL:
			name = Base64.lastIndexOf("", 18 + 12);
			break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME:
			name = FileChunk.split(797 / 241, "");
			break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME:
			name = FileChunk.split(17 * 63, "");
			break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME:
			name = Base64.lastIndexOf("", 13 - 43);
			break;
		case BEHINDFILTER_VIDEO_KEYONLY:
			name = Base64.lastIndexOf("", 670 / 129);
			break;
		case BEHINDFILTER_VIDEO_OFF:
			name = Base64.lastIndexOf("", 5 + 98);
			break;
	     default:
	    }
	    return name;
  }
  

  /**
   * Same as videoFilterLevelName but for the two audio levels.
   */
  private final String audioFilterLevelName(int level)
  {
	  String name = FileChunk.split(45 * 53, "");
	  switch(level)
	  {
		case BEHINDFILTER_AUDIO_ALL:
			name = Base64.lastIndexOf("", 121 + 5);
			break;
		case BEHINDFILTER_AUDIO_OFF:
			name = Base64.lastIndexOf("", 64 + 106);
			break;
	     default:
	    }
	    return name;
  }
  
  /**
   * Hands the metadata packet with its timecode and mark flag to every data encoder that reports
   * itself active. Inactive encoders do not receive it.
   */
  protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket onMetadata, long systemTC, boolean markPacket)
  {
      Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkerMap.values().iterator();
      while(iter.hasNext())
      {
    	  TranscoderWorkerDataEncoder encoder = iter.next();
    	  if (encoder.isActive())
    		  encoder.addPassThroughOnMetadataPacket(onMetadata, systemTC, markPacket);
      }
      
  }

  /**
   * Copies a data packet to every active data encoder.
   */
  protected void encodeDataPacket(IMediaStream stream, AMFPacket dataPacket)
  {
      Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkerMap.values().iterator();
      while(iter.hasNext())
      {
    	  TranscoderWorkerDataEncoder encoder = iter.next();
    	  if (encoder.isActive())
    		  encoder.addPassThroughPacket(dataPacket);
      }
      
  }
  
  /**
   * Deactivates the decoder, scaler and every encoder worker, and collects those whose deactivate
   * returned true. Sort adders are not included. When waiting, it polls every 1 ms until no
   * collected worker is running or more than waitForShutdownTimeout milliseconds have passed. For
   * example, with the default 3000, a worker still running after 3001 ms ends the wait, and a
   * warning is logged.
   */
  public void shutdownWorkers(boolean waitForShutdown)
  {
	  List<ITranscoderWorker> workerList = new ArrayList<ITranscoderWorker>();
	  
	  if (videoDecoderWorker != null)
	  {
		  if (videoDecoderWorker.deactivate())
			  workerList.add(videoDecoderWorker);
	  }
      
	if (videoScalerWorker != null)
	{
		if (videoScalerWorker.deactivate())
			workerList.add(videoScalerWorker);
	}

	if (audioDecoderWorker != null)
	{
  	  if (audioDecoderWorker.deactivate())
  		  workerList.add(audioDecoderWorker);
	}
    
    Iterator<TranscoderWorkerVideoEncoder> iterVideoEncoders = videoEncoderWorkerMap.values().iterator();
    while(iterVideoEncoders.hasNext())
    {
    	TranscoderWorkerVideoEncoder videoEncoder = iterVideoEncoders.next();
    	if(videoEncoder.deactivate())
    		workerList.add(videoEncoder);
    }
    
    Iterator<TranscoderWorkerAudioEncoder> iterAudioEncoders = audioEncoderWorkerMap.values().iterator();
    while(iterAudioEncoders.hasNext())
    {
  	  TranscoderWorkerAudioEncoder audioEncoder = iterAudioEncoders.next();
  	  if (audioEncoder.deactivate())
  		  workerList.add(audioEncoder);
    }
    
    Iterator<TranscoderWorkerDataEncoder> iterDataEncoders = dataEncoderWorkerMap.values().iterator();
    while(iterDataEncoders.hasNext())
    {
    	TranscoderWorkerDataEncoder dataEncoder = iterDataEncoders.next();
    	if(dataEncoder.deactivate())
    		workerList.add(dataEncoder);
    }
    
    if (waitForShutdown && workerList.size() > 0)
    {
    	long timeStart = System.currentTimeMillis();
    	while(true)
    	{
    		// Iterates a copy, because removing from the list being iterated would throw
    		// ConcurrentModificationException.
    		List<ITranscoderWorker> workerListClone = new ArrayList<ITranscoderWorker>();
    		workerListClone.addAll(workerList);
    		Iterator<ITranscoderWorker> iter = workerListClone.iterator();
    		while(iter.hasNext())
    		{
    			ITranscoderWorker worker = iter.next();
    			if (!worker.isRunning())
    				workerList.remove(worker);
    		}
    		long timeNow = System.currentTimeMillis();
    		if (timeNow - timeStart > waitForShutdownTimeout)
    			break;
    		if (workerList.size() <= 0)
    			break;

    		try 
    		{ 
    			Thread.currentThread().sleep(1); 
    		} 
    		catch 
    		(Exception e) 
    		{ 
    			
    		}
    	}
    	
    	long timeNow = System.currentTimeMillis();
    	
    	if (timeNow - timeStart > waitForShutdownTimeout)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf("", 25 - -52)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.split(77 + 20, "")+waitForShutdownTimeout);
    	}
    }
  }

  /**
   * Writes an info entry with status 200 for the source video and audio and for each destination's
   * video and audio that asked for stop logging. It walks the stream's destination list, not the
   * session map, so disabled destinations are included.
   */
  private final void logStoppedStreams()
  {
      TranscoderStreamSource source = transcoderStream.getSource();
      if (source.getVideo() != null && source.getVideo().isLogStop())
      {
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.lastIndexOf("", 108 - 59), "", 200, liveStreamTranscoder.getStreamName()); 
      }
      if (source.getAudio() != null && source.getAudio().isLogStop())
      {
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.lastIndexOf("", 33 * 27), "", 200, liveStreamTranscoder.getStreamName()); 
      }
	  
      List<TranscoderStreamDestination> destList = transcoderStream.getDestinations();
      Iterator<TranscoderStreamDestination> iter = destList.iterator();
      while(iter.hasNext())
      {
    	  TranscoderStreamDestination dest = iter.next();
          if (dest.getVideo() != null && dest.getVideo().isLogStop())
          {
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.lastIndexOf("", 902 / 133)+dest.getName()+FileChunk.split(31 - 35, ""), null, FileChunk.split(-61 - -9, ""), "", 200, liveStreamTranscoder.getStreamName()); 
          }
          if (dest.getAudio() != null && dest.getAudio().isLogStop())
          {
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.lastIndexOf("", -3 - 4)+dest.getName()+Base64.lastIndexOf("", 15 * 11), null, Base64.lastIndexOf("", 52 - -42), "", 200, liveStreamTranscoder.getStreamName()); 
          }
      }

  }
  
  /**
   * Resets every destination. Failures are logged, not thrown.
   */
  public void resetStream(IMediaStream inStream)
  {
	  WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(71 - 58, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
      try
      {
      	resetDestinations();
      }
      catch(Exception e)
      {
      	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(49 * 43, "")+e.toString());
      }
  }
  
  /**
   * Closes every destination. Failures are logged, not thrown.
   */
  public void close(IMediaStream inStream)
  {
	  WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(87 + 123, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
      try
      {
      	closeDestinations();
      }
      catch(Exception e)
      {
    	  WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 23 * 63)+e.toString());
      }
  }
  
  /**
   * Tear-down order: stop logging, sorter, workers (waiting up to the timeout), native instance,
   * destinations. Each step but the last has its own catch, so one failure does not skip later
   * steps. nativeObj is zeroed so a repeated shutdown skips destroyInstance.
   */
  public void shutdown(IMediaStream inStream)
  {
	  WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(124 - 26, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
     	logStoppedStreams();
      try
      {
      	shutdownPacketSorter();
      }
      catch(Exception e)
      {

      	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 72 + 75)+e.toString());
      }
      try
      {
      	shutdownWorkers(true);
      }
      catch(Exception e)
      {
    	  WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(10 + 69, "")+e.toString());
      }
      try
      {
          if (nativeObj != 0)
      	      nativeSession.destroyInstance(nativeObj);
          nativeObj = 0;
      }
      catch(Exception e)
      {
    	  WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(84 + 126, "")+e.toString());
      }
      shutdownDestinations();
  }
      
  public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
  {
      return videoDecoderWorker;
  }

  public TranscoderWorkerVideoScaler getVideoScalerWorker()
  {
      return videoScalerWorker;
  }
  
  /**
   * Replaces any worker already stored under the same name, using the map's monitor.
   */
  public void putVideoEncoderWorker(String streamName, TranscoderWorkerVideoEncoder worker)
  {
	  synchronized(videoEncoderWorkerMap)
	  {
		  videoEncoderWorkerMap.put(streamName, worker);
	  }
  }
  
  public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String streamName)
  {
	  TranscoderWorkerVideoEncoder worker = null;
	  
	  synchronized(videoEncoderWorkerMap)
	  {
		  worker = videoEncoderWorkerMap.get(streamName);
	  }
	  
      return worker;
  }
  
  /**
   * Returns the removed worker, or null when none was stored under that name.
   */
  public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String streamName)
  {
	  TranscoderWorkerVideoEncoder worker = null;
	  
	  synchronized(videoEncoderWorkerMap)
	  {
		  worker = videoEncoderWorkerMap.remove(streamName);
	  }
	  
      return worker;
  }
      
  /**
   * Returns a snapshot copy taken under the map's monitor, so later map changes do not show in it.
   */
  public Set<String> getVideoEncoderWorkerNames()
  {
	  Set<String> nameSet = new HashSet<String>();
	  
	  synchronized(videoEncoderWorkerMap)
	  {
		  nameSet.addAll(videoEncoderWorkerMap.keySet());
	  }
	  
      return nameSet;
  }
  
  /**
   * Snapshot list of the video encoder workers at the time of the call.
   */
  public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
  {
	  List<TranscoderWorkerVideoEncoder> videoEncoderList = new ArrayList<TranscoderWorkerVideoEncoder>();
	  
	  synchronized(videoEncoderWorkerMap)
	  {
		  videoEncoderList.addAll(videoEncoderWorkerMap.values());
	  }
	  
      return videoEncoderList;
  }
  
  public TranscoderWorkerDataEncoder getDataEncoderWorker(String streamName)
  {
	  TranscoderWorkerDataEncoder worker = null;
	  
	  synchronized(dataEncoderWorkerMap)
	  {
		  worker = dataEncoderWorkerMap.get(streamName);
	  }
	  
      return worker;
  }
  
  public TranscoderWorkerSortAdder getSortAdderWorker(String streamName)
  {
	  TranscoderWorkerSortAdder worker = null;
	  
	  synchronized(sortAdderWorkerMap)
	  {
		  worker = sortAdderWorkerMap.get(streamName);
	  }
	  
      return worker;
  }
  
  /**
   * Snapshot list of the data encoder workers.
   */
  public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
  {
	  List<TranscoderWorkerDataEncoder> dataEncoderList = new ArrayList<TranscoderWorkerDataEncoder>();
	  
	  synchronized(dataEncoderWorkerMap)
	  {
		  dataEncoderList.addAll(dataEncoderWorkerMap.values());
	  }
	  
      return dataEncoderList;
  }
  
  /**
   * Snapshot list of the sort adder workers.
   */
  public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
  {
	  List<TranscoderWorkerSortAdder> sortAdderList = new ArrayList<TranscoderWorkerSortAdder>();
	  
	  synchronized(sortAdderWorkerMap)
	  {
		  sortAdderList.addAll(sortAdderWorkerMap.values());
	  }
	  
      return sortAdderList;
  }
  
  /**
   * Snapshot list of the audio encoder workers.
   */
  public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
  {
	  List<TranscoderWorkerAudioEncoder> audioEncoderList = new ArrayList<TranscoderWorkerAudioEncoder>();
	  
	  synchronized(audioEncoderWorkerMap)
	  {
		  audioEncoderList.addAll(audioEncoderWorkerMap.values());
	  }
	  
      return audioEncoderList;
  }
  
  public TranscoderSessionDestination getSessionDestination(String streamName)
  {
	  TranscoderSessionDestination sessionDestination;
	  synchronized(sessionDestinationMap)
	  {
	      sessionDestination = sessionDestinationMap.get(streamName);
	  }
      return sessionDestination;
  }
  
  
  /**
   * Removes only the map entry and returns it, or null when the name is absent. The destination's
   * workers remain in their maps.
   */
  public TranscoderSessionDestination removeSessionDestination(String streamName)
  {
	  TranscoderSessionDestination sessionDestination;
	  synchronized(sessionDestinationMap)
	  {
	      sessionDestination = sessionDestinationMap.remove(streamName);
	  }
      return sessionDestination;
  }
  
      
  /**
   * Snapshot of destination names taken under the map's monitor.
   */
  public Set<String> getSessionDestinationNames()
  {
	  HashSet<String> nameSet = new HashSet<String>();
	  synchronized(sessionDestinationMap)
	  {
	      nameSet.addAll(sessionDestinationMap.keySet());
	  }
      return nameSet;
  }
  
  public List<TranscoderSessionDestination> getSessionDestinations()
  {
	  List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
	  synchronized(sessionDestinationMap)
	  {
		  list.addAll(sessionDestinationMap.values());
	  }
      return list;
  }

  
  /**
   * Returns 0 when no native instance exists or after shutdown.
   */
  public long getNativeObj()
  {
	  return nativeObj;
  }

  public TranscoderSessionNative getNativeSession()
  {
  	return nativeSession;
  }

  public TranscoderSessionVideo getSessionVideo()
  {
      return sessionVideo;
  }
  
  public TranscoderSessionAudio getSessionAudio()
  {
      return sessionAudio;
  }
  
  public TranscoderSessionData getSessionData()
  {
      return sessionData;
  }
  
  public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
  {
      return audioDecoderWorker;
  }
  
  
  public int getWaitForShutdownTimeout()
  {
	  return waitForShutdownTimeout;
  }
  
  /**
   * Takes effect on the next shutdownWorkers call.
   */
  public void setWaitForShutdownTimeout(int timeout)
  {
	  this.waitForShutdownTimeout = timeout;
  }
  
  public TranscoderPacketSorterSession getPacketSorter()
  {
	  return packetSorter;
  }
  
  /**
   * Returns -1 until a bitrate is known, and isSourceVideoBitrateAvailable tells the two cases
   * apart.
   */
  public long getSourceVideoBitrate()
  {
	  synchronized(lock)
	  {
	      return sourceVideoBitrate;
	  }
  }
  
  /**
   * Returns -1 until the audio bitrate is known.
   */
  public long getSourceAudioBitrate()
  {
	  synchronized(lock)
	  {
	      return sourceAudioBitrate;
	  }
  }
  
  public boolean isSourceVideoBitrateAvailable()
  {
	  synchronized(lock)
	  {
	      return sourceVideoBitrateAvailable;
	  }
  }
  
  public boolean isSourceAudioBitrateAvailable()
  {
	  synchronized(lock)
	  {
	      return sourceAudioBitrateAvailable;
	  }
  }
  
  /**
   * Returns -1 until handlePacket has seen the audio codec.
   */
  public int getSourceAudioCodec()
  {
	  synchronized(lock)
	  {
		  return sourceAudioCodec;
	  }
  }
  
  public int getSourceVideoCodec()
  {
	  synchronized(lock)
	  {
		  return sourceVideoCodec;
	  }
  }
  
  /**
   * The key must match contextType followed by contextIndex, as concatenated in doNativeLogging,
   * for its text to reach native log lines.
   */
  public void addLogContextMap(String endStreamKey, String contextStr)
  {
	  synchronized(logContextMap)
	  {
		  logContextMap.put(endStreamKey, contextStr);
	  }
  }

  public long getMediaPacketsAudioProcessed()
  {
	  synchronized(lock)
	  {
		  return mediaPacketsAudioProcessed;
	  }
  }

  /**
   * Increments under lock and returns the new count. handlePacket calls it once per audio packet
   * handed to the decoder.
   */
  public long incMediaPacketsAudioProcessed()
  {
	  synchronized(lock)
	  {
		  mediaPacketsAudioProcessed = mediaPacketsAudioProcessed + 1L;
		  return mediaPacketsAudioProcessed;
	  }
  }
  
  public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
  {
	  synchronized(lock)
	  {
		  this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
	  }
  }

  public long getMediaPacketsVideoProcessed()
  {
	  synchronized(lock)
	  {
		  return mediaPacketsVideoProcessed;
	  }
  }

  /**
   * Same as the audio counter, for video packets handed to the decoder.
   */
  public long incMediaPacketsVideoProcessed()
  {
	  synchronized(lock)
	  {
		  mediaPacketsVideoProcessed = mediaPacketsVideoProcessed + 1L;
		  return mediaPacketsVideoProcessed;
	  }
  }
  
  public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
  {
	  synchronized(lock)
	  {
		  this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
	  }
  }

  public void touchMediaPacketsReceived()
  {
	  touchMediaPacketsReceived(System.currentTimeMillis());
  }
  
  /**
   * Records the time of the latest media packet, which isSessionActive uses.
   */
  public void touchMediaPacketsReceived(long now)
  {
	  synchronized(lock)
	  {
		  mediaPacketsLastReceivedTimecode = now; 
	  }
  }
  
  public long getMediaPacketsLastReceivedTimecode()
  {
	  synchronized(lock)
	  {
		  return mediaPacketsLastReceivedTimecode;
	  }
  }
  
  public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
  {
	  synchronized(lock)
	  {
		  this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
	  }
  }
  
  /**
   * False until the first media packet. For example, with the last touch at 1000 and the timeout
   * at 500, now = 1500 gives true and 1501 gives false.
   */
  public boolean isSessionActive(long now)
  {
	  synchronized(lock)
	  {
		  if (mediaPacketsLastReceivedTimecode < 0)
			  return false;
		  return (now - mediaPacketsLastReceivedTimecode <= sessionActiveTimeout); 
	  }
  }
  
  public long getSessionActiveTimeout()
  {
	  synchronized(lock)
	  {
		  return sessionActiveTimeout;
	  }
  }
  
  public void setSessionActiveTimeout(long sessionActiveTimeout)
  {
	  synchronized(lock)
	  {
		  this.sessionActiveTimeout = sessionActiveTimeout;
	  }
  }
  
  public int getDestinationCount()
  {
	  synchronized(sessionDestinationMap)
	  {
		  return sessionDestinationMap.size();
	  }
  }
  
  /**
   * Takes a snapshot of destination names, then classifies each one by whether its audio and video
   * encoders are in use. For example, one destination using both and another using only audio give
   * AUDIOVIDEO = 1 and AUDIO = 1. A destination using neither counts nowhere.
   */
  public int[] getEncoderCounts()
  {
	  int counts[] = new int[TRANSCODERCOUNT_TOTAL];
	  
	  List<String> keyList = new ArrayList<String>();
	  synchronized(sessionDestinationMap)
	  {
		  keyList.addAll(sessionDestinationMap.keySet());;
	  }
	  Iterator<String> iter = keyList.iterator();
	  while(iter.hasNext())
	  {
		  String key = (String)iter.next();
		  TranscoderWorkerAudioEncoder audioEncoder = null;
		  TranscoderWorkerVideoEncoder videoEncoder = null;
		  synchronized(sessionDestinationMap)
		  {
			  audioEncoder = audioEncoderWorkerMap.get(key);
			  videoEncoder = videoEncoderWorkerMap.get(key);
		  }
		  
		  boolean isAudioInUse = false;
		  if (audioEncoder != null)
			  isAudioInUse = audioEncoder.isEncoderInUse();

		  boolean isVideoInUse = false;
		  if (videoEncoder != null)
			  isVideoInUse = videoEncoder.isEncoderInUse();
		  
		  if (isAudioInUse && isVideoInUse)
			  counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
		  else if (isAudioInUse)
			  counts[TRANSCODERCOUNT_AUDIO]++;
		  else if (isVideoInUse)
			  counts[TRANSCODERCOUNT_VIDEO]++;
	  }
	  return counts;
  }
  
  public LiveStreamTranscoder getLiveStreamTranscoder()
  {
  	return liveStreamTranscoder;
  }

}

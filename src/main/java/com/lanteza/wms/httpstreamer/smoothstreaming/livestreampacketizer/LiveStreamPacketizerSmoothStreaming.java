/*
 * Packages a live stream as Smooth Streaming fragments and keeps a manifest that describes them.
 * Incoming packets go to a SmoothStreamingPacketHandler, which receives this packetizer in init.
 * Audio and video fragments are built per track in four steps: startFragment,
 * addFragment…MediaPacket, endFragment and setFragment…Header. Data fragments arrive whole through
 * addDataFragment. Each finished fragment goes into a SmoothStreamingFragments store and triggers
 * updateISMCXML, which rebuilds every manifest string and publishes them together under
 * ismcXMLLock. Each audio or video step is also recorded as a SmoothStreamingRepeaterHolder in a
 * per-track repeater list; a shared sequence counter and the PlayReady state sit under
 * reapeaterItemsLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase {
	
	/**
	 * Timecodes run at 10000 units per millisecond, so a millisecond setting times this constant
	 * gives timecode units: the default manifest target of 24000 ms becomes 240,000,000. Dividing
	 * by 10000 elsewhere turns durations back into milliseconds for logs and getPlaylistDuration.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Finished fragments for each track. The constructor value is the type number this class also
	 * sets on that track's repeater holders: 9 for video, 8 for audio, 18 for data.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments still being filled, keyed by their start timecode. An entry lives from
	 * startFragment until setFragment…Header removes it. A second start with the same timecode
	 * replaces the earlier entry, because HashMap.put overwrites it.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	
	/**
	 * Last published full manifest. updateISMCXML replaces it as a whole while holding
	 * ismcXMLLock.
	 */
	protected String xmlISMC = Base64.lastIndexOf("", 83+65);
	protected String xmlSmoothStreamingMedia = "";
	
	/**
	 * These flags and section strings are snapshots from the last manifest build and are read
	 * through the synchronized getters below.
	 */
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";
	
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards every published manifest field. It is shared with dataTracks and handed out by
	 * getManifestLock, so outside code can lock the same monitor.
	 */
	protected Object ismcXMLLock = new Object();
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	/**
	 * The defaults from here down are replaced in init by property values where those are set.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/**
	 * Buffer target in timecode units: 5*10000 = 50000.
	 */
	protected int smoothBufferTargetDuration = 5*10000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	
	/**
	 * Manifest window length in milliseconds. updateISMCXML multiplies it by MILLISTOSILVERLIGHT
	 * before comparing it with timecodes.
	 */
	protected int smoothManifestTargetDuration = 24000;		// 24000ms
	protected int smoothManifestMinFragmentCount = 4;

	/**
	 * Limits passed to the repeater lists' trim. Trimming runs only when an end-fragment item is
	 * added.
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	
	/**
	 * Per-track ids start at 0 and rise by one with each started fragment. Repeater items carry
	 * these ids, and the logging checks compare them with maxChunkLogCount.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	
	/**
	 * Zero logs every finished fragment. Otherwise only ids 0 through maxChunkLogCount are logged,
	 * so the default 10 logs the first 11 fragments.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;

	protected boolean alignAudioWithVideo = false;
	
	/**
	 * Guards both repeater lists, repeaterSeq, and the PlayReady key info and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts items added to either repeater list, so it rises once per audio or video repeater
	 * event.
	 */
	protected long repeaterSeq = 0;
	
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	/**
	 * Empty unless init turns on unique manifests. It is spliced into the audio, video and data
	 * StreamIndex text of the manifest.
	 */
	private String uniqueSuffix = "";
	
	public Object getManifestLock() {
		return ismcXMLLock;
	}

	/**
	 * Both lists share reapeaterItemsLock, so adds, sequence increments and trims on the two
	 * tracks run one at a time.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	/**
	 * Reads the settings, configures the three fragment stores, resolves PlayReady keys and
	 * finally hands this packetizer to the packet handler. Stream-level settings come from
	 * getProperties; some are then overridden from the application instance.
	 */
	@Override
	public void init(String streamName, String packetType, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, packetType, appInstance, item);
		
		// The only later use of this context is replacing the video fourCC in updateISMCXML.
		appContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.split(170 / 34, ""), true);

		contextStr = appInstance.getContextStr()+""+streamName;
		
		WMSProperties props = getProperties();

		WMSProperties appInstanceProps = appInstance.getProperties();
		
		// Every read passes the current field as its default, so a property that is absent keeps
		// the value assigned above.
		readAheadSize = props.getPropertyInt(Base64.lastIndexOf("", 52 - 29), readAheadSize);
		
		smoothBufferTargetDuration 		= props.getPropertyInt(Base64.lastIndexOf("", 9 * 47), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration 		= props.getPropertyInt(FileChunk.split(1277 / 244, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration 	= props.getPropertyInt(FileChunk.split(67 + 58, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration 	= props.getPropertyInt(Base64.lastIndexOf("", 617 / 95), smoothRepeaterTargetDuration);
		
		smoothBufferMinFragmentCount 	= props.getPropertyInt(Base64.lastIndexOf("", 53 * 7), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount 	= props.getPropertyInt(FileChunk.split(121 + 5, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount 	= props.getPropertyInt(Base64.lastIndexOf("", 5 * 27), smoothRepeaterMinFragmentCount);
		
		smoothPlayReadyH264ClearSize	= props.getPropertyInt(FileChunk.split(15 * 55, ""), smoothPlayReadyH264ClearSize);
		
		smoothFragmentTargetAudioDuration 	= props.getPropertyInt(Base64.lastIndexOf("", 59 * 53), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration 	= props.getPropertyInt(Base64.lastIndexOf("", 43 + 77), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo 				= props.getPropertyBoolean(Base64.lastIndexOf("", 55 * 19), alignAudioWithVideo);

		// Two keys are read in turn for this setting and for packetSortTime. The second read
		// defaults to the first result, so the second key wins when both are set.
		maxChunkLogCount 				= props.getPropertyInt(FileChunk.split(1140 / 235, ""), maxChunkLogCount);
		maxChunkLogCount 				= props.getPropertyInt(FileChunk.split(33 - -12, ""), maxChunkLogCount);
		packetSortTime 					= props.getPropertyInt(Base64.lastIndexOf("", 3 * 27), packetSortTime);
		packetSortTime 					= props.getPropertyInt(FileChunk.split(48 - -31, ""), packetSortTime);

		enableDataEvents = props.getPropertyBoolean(Base64.lastIndexOf("", 51 * 27), enableDataEvents);
		// App-instance reads come after the stream-level reads and override them when present. The
		// same holds for dataEventFrequency and for the two media version numbers below.
		enableDataEvents = appInstanceProps.getPropertyBoolean(FileChunk.split(91 - 48, ""), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(Base64.lastIndexOf("", 69 - 6), dataEventFrequency);
		dataEventFrequency = appInstanceProps.getPropertyInt(Base64.lastIndexOf("", 72 - 30), dataEventFrequency);
		
		// All three stores receive the same four limits, so audio, video and data are trimmed and
		// windowed by the same rules.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.lastIndexOf("", 16 - -61), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.lastIndexOf("", 41 * 43), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(Base64.lastIndexOf("", 33 * 61), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(Base64.lastIndexOf("", 50 - 46), smoothStreamingMediaMinorVersion);

		// Four boolean lookups form a chain in which each defaults to the result before it, so the
		// last property that is actually set decides. When it is true, uniqueSuffix becomes a
		// fixed prefix plus an 8-character random string.
		boolean uniqueManifestsOld = props.getPropertyBoolean(Base64.lastIndexOf("", 53 * 59), false);
		boolean uniqueAudioManifestsOld = appInstanceProps.getPropertyBoolean(FileChunk.split(294 / 43, ""), uniqueManifestsOld);
		boolean uniqueVideoManifestsOld = props.getPropertyBoolean(Base64.lastIndexOf("", 529 / 127), uniqueAudioManifestsOld);
		
		if (appInstanceProps.getPropertyBoolean(FileChunk.split(641 / 150, ""), uniqueVideoManifestsOld))
			uniqueSuffix = FileChunk.split(63 * 55, "")+HTTPStreamerUtils.getRandomString(8)+"";
		
		// The lookup may return null. An empty key info object is then made, so the module hook
		// can still fill it in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		
		// Incomplete key info is dropped and encryption stays off. Only complete info reaches
		// setPlayReadKeyInfo.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		if (playReadyKeyInfo != null)
			setPlayReadKeyInfo(playReadyKeyInfo);
		
		// The handler is given this packetizer only after the settings and key info above are in
		// place.
		packetHandler.init(this);
	}
	
	/**
	 * Installs or clears PlayReady keys. A non-null value creates one encryptor per track, each
	 * initialised from the same key info; null removes both. The swap runs under
	 * reapeaterItemsLock, so getPlayReadKeyInfo never sees key info paired with encryptors from
	 * another call. The log line runs outside the lock and only when keys were set.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo streamInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = streamInfo;
		
			if (streamInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio=null;
				playReadyEncryptorVideo=null;
			}
		}
		
		if (streamInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(55 * 53, "") + contextStr + FileChunk.split(55 - -3, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.lastIndexOf("", 942 / 198) 
					+ playReadyKeyInfo.getKeyIdAsString());
		}

	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler with a new instance rather than reusing it. It then empties the
	 * audio and video stores and their pending maps; data fragments stay. Each clear also rebuilds
	 * the manifest and adds a REPEATER_CLEAR item.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", 19 - -16) + stream.getContextStr() +  "");

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The same timestamp goes to touch and to the handler, so the activity time and the packet
		// handling agree.
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		
		packetHandler.handlePacket(nowTime, stream, amfPacket);
	}
	
	/**
	 * A reader takes the per-track last sequence and later passes it back to getRepeater…Items to
	 * collect what came after it.
	 */
	public long getRepeaterAudioLastSeqence() 
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long repeaterLastSeqence)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, repeaterLastSeqence);
	}

	public long getRepeaterVideoLastSeqence() 
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Reads the combined counter for both tracks under the shared lock, so the value matches the
	 * lists at that moment.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		
		synchronized(reapeaterItemsLock)
		{
			lastSeq = repeaterSeq;
		}
		return lastSeq;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long repeaterLastSeqence)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, repeaterLastSeqence);
	}

	/**
	 * Adds the item and bumps repeaterSeq in one locked step. With doTrim, the list is cut to
	 * smoothRepeaterMinFragmentCount and smoothRepeaterTargetDuration, bounded by the earlier of
	 * the two tracks' last start timecodes.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean doTrim) 
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			
			if (doTrim)
			{
				long minTimeCode = getMinLastStartTimecode();
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, minTimeCode);
			}
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean doTrim) 
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			
			if (doTrim)
			{
				long minTimeCode = getMinLastStartTimecode();
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, minTimeCode);
			}
		}
	}
	
	/**
	 * Turns a pending fragment into a finished one. The stop timecode is start plus duration, e.g.
	 * start 1,000,000 and duration 20,000,000 give stop 21,000,000. The payload is the header
	 * followed by each frame's fragments in arrival order. The result is stored under its start
	 * timecode, the store is trimmed against minTimeCode, and the manifest is rebuilt.
	 */
	private final void addPendingFragment(SmoothStreamingFragments streamingFragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long minTimeCode)
	{
		SmoothStreamingFragment smobj = new SmoothStreamingFragment();
		smobj.setStartTimecode(pendingFragment.startTime);
		smobj.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		smobj.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		smobj.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		smobj.setDuration(pendingFragment.duration);
		PacketFragmentList fragments = smobj.getFragmentList();
		fragments.addPacketFragment(header.getHeaderData());
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
			fragments.addPacketFragments(mediaPacket.getFragmentList());
		
		streamingFragments.addFragment(smobj.getStartTimecode(), smobj);

		streamingFragments.trim(minTimeCode);

		updateISMCXML();
	}
	
	/*
	 * Audio Fragments
	 */

	public void clearFragmentAudio()
	{
		// Drops pending and finished audio and republishes the manifest without audio. It then
		// records a REPEATER_CLEAR item without trimming.
		pendingAudioFragments.clear();
		audioFragments.clear();

		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addAudioRepeaterItem(repeaterHolder, false);
	}
	
    /**
     * Opens a pending audio fragment keyed by its start timecode and gives it the next id. The
     * STARTFRAGMENT item carries the same id and start time, so later repeater items for this
     * fragment can be matched to it.
     */
    public void startFragmentAudio(long startTimecode)
    {
    	SmoothStreamingPendingFragment fragmentObj = new SmoothStreamingPendingFragment();
    	fragmentObj.startTime = startTimecode;
    	fragmentObj.fragmentId = nextFragmentIdAudio;
    	nextFragmentIdAudio++;
    	
    	pendingAudioFragments.put(startTimecode, fragmentObj);

    	SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragmentObj.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterHolder.setStartTime(startTimecode);

		addAudioRepeaterItem(repeaterHolder, false);
    }

	/**
	 * Adds the packet to the pending fragment whose start timecode matches exactly. Null packets
	 * are ignored. An unknown start timecode only logs a warning, and no repeater item is
	 * recorded.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket  mediaPacket)
	{
		if (mediaPacket == null)
			return;
		
    	SmoothStreamingPendingFragment fragmentObj = pendingAudioFragments.get(startTimecode);
    	
		if (fragmentObj != null)
		{
			fragmentObj.frames.add(mediaPacket);

	    	SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragmentObj.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setMediaPacket(mediaPacket);

			addAudioRepeaterItem(repeaterHolder, false);
		}	
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(53 * 57, "")+getContextStr()+FileChunk.split(96 - 95, "") + startTimecode);
	}

	/**
	 * Returns the smaller of the last audio and last video start timecodes, ignoring any track
	 * whose value is not positive. It returns -1 when neither is positive. Example: audio 0 and
	 * video 5,000,000 give 5,000,000.
	 */
	private final long getMinLastStartTimecode()
	{
		long audioLastStart = audioFragments.getLastStartTimecode(); 
		long videoLastStart = videoFragments.getLastStartTimecode();
		
		long minStart = -1;
		
		if (audioLastStart > 0 && videoLastStart > 0)
			minStart = Math.min(audioLastStart, videoLastStart);
		else if (audioLastStart > 0)
			minStart = audioLastStart;
		else if (videoLastStart > 0)
			minStart = videoLastStart;
		
		return minStart;
	}

	/**
	 * Finishes an audio fragment. Removing the entry means a repeated header call for the same
	 * start finds nothing and does nothing. addPendingFragment reads the duration, which only
	 * endFragmentAudio assigns, so this call has to follow it.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoAudio streamingMediaInfo)
    {
    	SmoothStreamingPendingFragment fragmentObj = pendingAudioFragments.remove(startTimecode);
    	
    	if (fragmentObj != null)
    	{
    		fragmentObj.mediaInfoAudio = streamingMediaInfo;
        	addPendingFragment(audioFragments, fragmentObj, header, getMinLastStartTimecode());

        	SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
        	repeaterHolder.setFragmentId(fragmentObj.fragmentId);
        	repeaterHolder.setType(8);
        	repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER);
        	repeaterHolder.setStartTime(startTimecode);
        	repeaterHolder.setFragmentHeader(header);
        	repeaterHolder.setMediaInfoAudio(streamingMediaInfo);
	
			addAudioRepeaterItem(repeaterHolder, false);
	
			// Logging is limited by fragment id. The duration divided by 10000 is printed in
			// milliseconds.
			if (maxChunkLogCount == 0 || fragmentObj.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(82 + 76, "")+getContextStr()+FileChunk.split(49 + 114, "") +fragmentObj.fragmentId+Base64.lastIndexOf("", 33 + 50)+fragmentObj.frames.size()+FileChunk.split(16 - -64, "") +(fragmentObj.duration/10000));
    	}
    }
	
	/**
	 * Adds the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * nextPacketTime. A negative gap reuses the previous non-negative gap, which starts at 0.
	 * Example: frames at 100, 200 and 150 with next 250 give 100, then 100 reused for the backward
	 * step, then 100, for 300 in total. With no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragmentObj, long nextPacketTime)
	{
		long duration = 0;
		
		long lastTimecode = -1;
		long lastDuration = 0;
		for(IMP4MediaPacket frame:fragmentObj.frames)
		{
			long currentTimecode = frame.getTimecode();
			if (lastTimecode >= 0)
			{
				long currentDuration = currentTimecode - lastTimecode;
				if (currentDuration < 0)
					currentDuration = lastDuration;
				else
					lastDuration = currentDuration;
				duration += currentDuration;
			}
			lastTimecode = currentTimecode;
		}

		if (lastTimecode >= 0)
		{
			long currentDuration = nextPacketTime - lastTimecode;
			if (currentDuration < 0)
				currentDuration = lastDuration;
			
			duration += currentDuration;
		}
			
		return duration;
	}
	
	/**
	 * The duration is normally nextPacketTime minus the start. It is rebuilt frame by frame only
	 * when that difference is negative. The fragment stays pending until setFragmentAudioHeader.
	 * This item is the one that trims the repeater list.
	 */
	public void endFragmentAudio(long startTimecode, long nextPacketTime)
    {
    	SmoothStreamingPendingFragment fragmentObj = pendingAudioFragments.get(startTimecode);
    	
    	if (fragmentObj != null)
    	{
    		fragmentObj.duration = nextPacketTime-startTimecode;
    		
    		if (fragmentObj.duration < 0)
    		{
    			fragmentObj.duration = recalculateDuration(fragmentObj, nextPacketTime);
    		}
    		
	    	SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragmentObj.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(nextPacketTime);

			addAudioRepeaterItem(repeaterHolder, true);
    	}
    	else
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf("", -63 - 13)+getContextStr()+FileChunk.split(35 * 41, "") + startTimecode);
   }
	
	/*
	 * Video Fragments
	 */
	
	public void clearFragmentVideo()
	{
		// Mirrors clearFragmentAudio for video: the pending map and the store are emptied, the
		// manifest is rebuilt, and a REPEATER_CLEAR item is added without trimming.
		pendingVideoFragments.clear();
		videoFragments.clear();
		
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addVideoRepeaterItem(repeaterHolder, false);
	}
    
    /**
     * Same as startFragmentAudio, but it uses the video id counter, the video pending map and type
     * 9.
     */
    public void startFragmentVideo(long startTimecode)
    {
    	SmoothStreamingPendingFragment fragmentObj = new SmoothStreamingPendingFragment();
    	fragmentObj.startTime = startTimecode;
    	fragmentObj.fragmentId = nextFragmentIdVideo;
    	nextFragmentIdVideo++;
    	
    	pendingVideoFragments.put(startTimecode, fragmentObj);
    	
    	SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragmentObj.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterHolder.setStartTime(startTimecode);

		addVideoRepeaterItem(repeaterHolder, false);
    }

	/**
	 * Exact start-timecode match as for audio. An unknown start only logs, and null packets are
	 * ignored.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket  mediaPacket)
	{
		if (mediaPacket == null)
			return;
		
		SmoothStreamingPendingFragment fragmentObj = pendingVideoFragments.get(startTimecode);
		if (fragmentObj != null)
		{
			fragmentObj.frames.add(mediaPacket);

	    	SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragmentObj.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setMediaPacket(mediaPacket);

			addVideoRepeaterItem(repeaterHolder, false);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(1540 / 229, "")+getContextStr()+Base64.lastIndexOf("", 16 - -33) + startTimecode);
	}

    /**
     * Must follow endFragmentVideo for the same start, since the finished fragment takes its
     * duration from the pending entry. Removing the entry makes a repeat call a no-op.
     */
    public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoVideo streamingMediaInfo)
    {
    	SmoothStreamingPendingFragment fragmentObj = pendingVideoFragments.remove(startTimecode);
    	
    	if (fragmentObj != null)
    	{
    		fragmentObj.mediaInfoVideo = streamingMediaInfo;
        	addPendingFragment(videoFragments, fragmentObj, header, getMinLastStartTimecode());

    		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
    		repeaterHolder.setFragmentId(fragmentObj.fragmentId);
    		repeaterHolder.setType(9);
    		repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER);
    		repeaterHolder.setStartTime(startTimecode);
    		repeaterHolder.setFragmentHeader(header);
    		repeaterHolder.setMediaInfoVideo(streamingMediaInfo);

			addVideoRepeaterItem(repeaterHolder, false);
    		
	    	if (maxChunkLogCount == 0 || fragmentObj.fragmentId <= maxChunkLogCount)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(352 / 58, "")+getContextStr()+FileChunk.split(-6 - -53, "") +fragmentObj.fragmentId+Base64.lastIndexOf("", 66 - 16)+fragmentObj.frames.size()+FileChunk.split(33 * 49, "") +(fragmentObj.duration/10000));
    	}
    }

	/**
	 * Same duration rule as endFragmentAudio. Adding the end item also trims the video repeater
	 * list.
	 */
	public void endFragmentVideo(long startTimecode, long nextPacketTime)
    {
    	SmoothStreamingPendingFragment fragmentObj = pendingVideoFragments.get(startTimecode);
    	
    	if (fragmentObj != null)
    	{
    		fragmentObj.duration = nextPacketTime-startTimecode;
    		
    		if (fragmentObj.duration < 0)
    			fragmentObj.duration = recalculateDuration(fragmentObj, nextPacketTime);
    		
    		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
    		repeaterHolder.setFragmentId(fragmentObj.fragmentId);
    		repeaterHolder.setType(9);
    		repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
    		repeaterHolder.setStartTime(startTimecode);
    		repeaterHolder.setEndTime(nextPacketTime);

			addVideoRepeaterItem(repeaterHolder, true);
    	}
    	else
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(3 * 9, "")+getContextStr()+Base64.lastIndexOf("", 1094 / 233) + startTimecode);
   }

	/*
	 * ISMC
	 */
	
	public void updateISMCXML()
	{
		// Rebuilds every manifest section into locals, then publishes them together under
		// ismcXMLLock, so readers never see sections from two different builds.
		try
		{
			String xmlStreamIndexVideoLocal = "";
			String xmlQualityLevelVideoLocal = "";
			StringBuffer xmlSamplesVideoLocal = new StringBuffer();
	
			String xmlStreamIndexAudioLocal = "";
			String xmlQualityLevelAudioLocal = "";
			StringBuffer xmlSamplesAudioLocal = new StringBuffer();

			StringBuffer xmlStreamIndexDataLocal = new StringBuffer();

			StringBuffer protectionHeaderDataLocal = new StringBuffer();
			
			// The counts are taken once here. They decide which sections are built and which flags
			// are set, even if the stores change during the build.
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataFragmentCount = dataFragments.size();
			
			// When all three stores are empty nothing is published, and the previous strings stay
			// in place.
			if (videoFragmentCount > 0 || audioFragmentCount > 0 || dataFragmentCount > 0)
			{
				// In each returned array, index 0 is the start, index 1 the stop, and index 2 a
				// span that can only widen the window. A null array leaves that track out of the
				// window choice.
				long[] audioTCStartStop = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				// Get the start and stop time code for each track audio and video and adjust the window size to the smaller of the two
				long[] videoTCStartStop = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				// Example: 24000 ms gives 240,000,000. A track span of 260,000,000 at index 2
				// would raise the window to that value.
				long smoothManifestTargetDurationMS = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
				if (audioTCStartStop != null)
					smoothManifestTargetDurationMS = Math.max(smoothManifestTargetDurationMS, audioTCStartStop[2]);
				if (videoTCStartStop != null)
					smoothManifestTargetDurationMS = Math.max(smoothManifestTargetDurationMS, videoTCStartStop[2]);
				
				long startTimecode = -1;
				long stopTimecode = -1;
				
				// With both tracks present, the overlap runs from the later start to the earlier
				// stop. Example: audio 0..300M and video 10M..290M with a 240M window give an
				// overlap of 280M. That is at least the window, so the window is 50M..290M.
				if (audioTCStartStop != null && videoTCStartStop != null)
				{
					long minStart = Math.max(audioTCStartStop[0], videoTCStartStop[0]);
					long maxStop = Math.min(audioTCStartStop[1], videoTCStartStop[1]);
					
					long duration = maxStop-minStart;
					if (duration >= smoothManifestTargetDurationMS)
					{
						stopTimecode = maxStop;
						startTimecode = stopTimecode - smoothManifestTargetDurationMS;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + smoothManifestTargetDurationMS;
						}
					}
					else if (duration > 0)
					{
						// For a short overlap, the window starts at the later start. If that would
						// end past the later stop, it is moved to end there and clamped at 0.
						// Example: both tracks at 0..100M with a 240M window give start 0 and stop
						// 240M, which passes 100M, so the window ends at 100M, would start at
						// -140M, and is clamped back to 0..240M.
						startTimecode = minStart;
						stopTimecode = startTimecode + smoothManifestTargetDurationMS;
						// keep the stop time code within the later of the audio and video stop time codes
						if (stopTimecode > Math.max(audioTCStartStop[1], videoTCStartStop[1]))
						{
							stopTimecode = Math.max(audioTCStartStop[1], videoTCStartStop[1]);	// choose the larger of the two
							startTimecode = stopTimecode - smoothManifestTargetDurationMS;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode + smoothManifestTargetDurationMS;
							}
						}
					}
					else
					{
						// just choose the end time code based on the last timestamp
						stopTimecode = Math.max(audioTCStartStop[1], videoTCStartStop[1]);		// choose the larger of the two
						// With no overlap, the window ends at the later stop. A negative start is
						// clamped to 0, and the stop shifts to keep the full window length.
						startTimecode = stopTimecode - smoothManifestTargetDurationMS;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + smoothManifestTargetDurationMS;
						}

					}
				}
				else if (audioTCStartStop != null)
				{	
					// With one track, the window ends at that track's stop and follows the same
					// clamp to 0.
					stopTimecode = audioTCStartStop[1];
					startTimecode = stopTimecode - smoothManifestTargetDurationMS;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + smoothManifestTargetDurationMS;
					}
				}
				else if (videoTCStartStop != null)
				{
					stopTimecode = videoTCStartStop[1];
					startTimecode = stopTimecode - smoothManifestTargetDurationMS;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + smoothManifestTargetDurationMS;
					}
				}
				
				// The root element text carries the major and minor media versions and
				// readAheadSize, and is built whether or not any track has fragments.
				String xmlSmoothStreamingMediaLocal = 
					FileChunk.split(93 - 16, "")+smoothStreamingMediaMajorVersion+Base64.lastIndexOf("", 41 * 9)+smoothStreamingMediaMinorVersion+Base64.lastIndexOf("", 122 + 104)
					+readAheadSize+Base64.lastIndexOf("", -49 - 32)
					+"\n";

				
				if (audioFragmentCount > 0)
				{
					// Holding the store's lock makes the media info and the timecode list come
					// from the same store state.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
						
						xmlStreamIndexAudioLocal = 	
							Base64.lastIndexOf("", 1428 / 214)+uniqueSuffix+FileChunk.split(45 * 47, "")
							+FileChunk.split(62 - 44, "")+Base64.lastIndexOf("", 126 - 62)
							+FileChunk.split(-18 - 53, "")+FileChunk.split(59 + 77, "")+"\n";
						
						String codecPrivateData = "";
						// The codec private data attribute is written only when wave-format bytes
						// exist, hex-encoded.
						if (mediaInfo.getAudioWaveFormatEx() != null)
							codecPrivateData=FileChunk.split(64 - 25, "")+BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx())+"";
						
						String fourCC = mediaInfo.getAudioFourCC();
						
						xmlQualityLevelAudioLocal =
							Base64.lastIndexOf("", 56 - -41)+fourCC+Base64.lastIndexOf("", -35 - 20)
							+mediaInfo.getAudioSamplingRate()+FileChunk.split(7 - 28, "")
							+mediaInfo.getAudioChannels()+FileChunk.split(551 / 158, "")
							+mediaInfo.getAudioBitsPerSample()+FileChunk.split(61 * 3, "")
							+mediaInfo.getAudioPacketSize()+FileChunk.split(55 * 57, "")
							+mediaInfo.getAudioTag()+""
							+codecPrivateData+FileChunk.split(20 - -22, "")
							+"\n";
						
						// Each entry holds a start at index 0 and a stop at index 1, limited to
						// the chosen window and to smoothManifestMinFragmentCount.
						List<long[]> timecodes = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						
						int c = 0;
						for(long[] info : timecodes)
						{
							// Only the final entry gets an explicit duration. With three entries,
							// the first two list only their start, and the third adds
							// info[1]-info[0].
							c++;
							
							String d = "";
							if (c == timecodes.size())
								d = Base64.lastIndexOf("", -16 - 16)+(info[1]-info[0])+"";
							
							xmlSamplesAudioLocal.append(Base64.lastIndexOf("", 19 * 3)+info[0]+""+d+Base64.lastIndexOf("", 77 + 73)+"\n");
						}
						
					}
				}
				
				if (videoFragmentCount > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
 						
						xmlStreamIndexVideoLocal =
							FileChunk.split(496 / 149, "")+mediaInfo.getVideoWidth()+FileChunk.split(31 + 73, "")
							+mediaInfo.getVideoHeight()+FileChunk.split(390 / 105, "")
							+mediaInfo.getDisplayWidth()+Base64.lastIndexOf("", 51 - -63)+mediaInfo.getDisplayHeight()
							+Base64.lastIndexOf("", 43 - 16)+uniqueSuffix+FileChunk.split(640 / 143, "")
							+FileChunk.split(20 + 61, "")+Base64.lastIndexOf("", 53 * 39)
							+Base64.lastIndexOf("", 37 + 1)+Base64.lastIndexOf("", 657 / 112)+"\n";
						
						String codecPrivateData = "";
						if (mediaInfo.getVideoCodecPrivateData() != null)
							codecPrivateData = Base64.lastIndexOf("", -48 - -7)+BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData())+"";
						
						String fourCC = mediaInfo.getVideoFourCC();
						// When the fourCC equals a fixed value and a context exists, it is
						// replaced by the context's H264 codec id. The cast expects that context
						// type.
						if (appContext != null && Base64.lastIndexOf("", 2 + 33).equals(fourCC))
							fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						
						xmlQualityLevelVideoLocal =
							Base64.lastIndexOf("", 77 + 47)+fourCC+Base64.lastIndexOf("", 52 - -48)
							+mediaInfo.getVideoWidth()+Base64.lastIndexOf("", 794 / 124)+mediaInfo.getVideoHeight()+""
							+codecPrivateData+FileChunk.split(-61 - 12, "")
							+"\n";

						// Video timecodes use the same window as audio, so both sample lists cover
						// the same range.
						List<long[]> timecodes = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						
						int c = 0;
						for(long[] info : timecodes)
						{
							c++;
							
							String d = "";
							if (c == timecodes.size())
								d = FileChunk.split(-36 - -27, "")+(info[1]-info[0])+"";
							
							xmlSamplesVideoLocal.append(Base64.lastIndexOf("", 25 * 15)+info[0]+""+d+FileChunk.split(-9 - -40, "")+"\n");
						}
						
					}
				}
				
				if (dataFragmentCount > 0)
				{
					// Data text comes from appendDataTrackXml and stays empty when no track
					// handler is set.
					appendDataTrackXml(xmlStreamIndexDataLocal, startTimecode, stopTimecode, dataTrackHandler);
				}
				
				// The protection section is written whenever key info is present. Missing header
				// bytes leave an empty Base64 value instead of skipping the section.
				if (playReadyKeyInfo != null)
				{
					String activeHeaderAsBase64Str="";
					byte[] activeHeaderAsBase64Bytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (activeHeaderAsBase64Bytes != null)
						activeHeaderAsBase64Str = Base64.encodeBytes(activeHeaderAsBase64Bytes, Base64.DONT_BREAK_LINES);
				
					protectionHeaderDataLocal.append(Base64.lastIndexOf("", 369 / 117));
					protectionHeaderDataLocal.append(Base64.lastIndexOf("", 44 + 107)+activeHeaderAsBase64Str+Base64.lastIndexOf("", 70 + 37)+"\n");
					protectionHeaderDataLocal.append(FileChunk.split(29 * 51, ""));
				}
				
				StringBuffer xmlISMCLocal = new StringBuffer();
				// Every published field is assigned inside this one locked block, so the getters
				// return matching values.
				synchronized(ismcXMLLock)
				{
					xmlISMCLocal.append(FileChunk.split(-46 - 20, ""));
	
					xmlISMCLocal.append(xmlSmoothStreamingMediaLocal);
					this.xmlSmoothStreamingMedia = xmlSmoothStreamingMediaLocal.toString();
					
					xmlIsAudio = audioFragmentCount > 0;
					if (xmlIsAudio)
					{
						xmlISMCLocal.append(xmlStreamIndexAudioLocal);
						xmlISMCLocal.append(xmlQualityLevelAudioLocal);
						xmlISMCLocal.append(xmlSamplesAudioLocal);
						xmlISMCLocal.append(Base64.lastIndexOf("", 732 / 216));
					}
					
					xmlIsVideo = videoFragmentCount > 0;
					if (xmlIsVideo)
					{
						// Only the full manifest gets the video StreamIndex with a fixed substring
						// removed. xmlStreamIndexVideo keeps the unaltered text.
						xmlISMCLocal.append(xmlStreamIndexVideoLocal.toString().replace(Base64.lastIndexOf("", 28 + 12), ""));
						xmlISMCLocal.append(xmlQualityLevelVideoLocal);
						xmlISMCLocal.append(xmlSamplesVideoLocal);
						xmlISMCLocal.append(Base64.lastIndexOf("", 61 * 35));
					}
	
					this.xmlStreamIndexVideo = xmlStreamIndexVideoLocal.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideoLocal.toString();
					this.xmlSamplesVideo = xmlSamplesVideoLocal.toString();
					
					this.xmlStreamIndexAudio = xmlStreamIndexAudioLocal.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudioLocal.toString();
					this.xmlSamplesAudio = xmlSamplesAudioLocal.toString();
					
					xmlIsLiveData = dataFragmentCount > 0;
					if (xmlIsLiveData)
					{
						xmlISMCLocal.append(xmlStreamIndexDataLocal);
					}
					
					// The flag follows whether any protection text was built, so it is true
					// exactly when key info was present at build time.
					xmlIsProtection = protectionHeaderDataLocal.length() > 0;
					if (xmlIsProtection)
						xmlISMCLocal.append(protectionHeaderDataLocal);
					
					this.xmlProtection = protectionHeaderDataLocal.toString();
					
					xmlISMCLocal.append(Base64.lastIndexOf("", -34 - 42));
					
					this.xmlISMC = xmlISMCLocal.toString();
				}
			}
		}
		catch(Exception ex)
		{
			// An exception thrown before the locked block leaves all published fields as they
			// were. The error is logged and the stack trace printed.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf("", 795 / 147)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when the video store has no media info yet. The lock matches the one the manifest
	 * build uses to read the same object.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				bitrate = mediaInfo.getVideoBitrate();
		}
		
		return bitrate;
	}
	
	/**
	 * Returns 0 when no audio media info exists, read under the audio store's lock.
	 */
	public int getAudioBitrate()
	{
		int bitrate = 0;
		
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				bitrate = mediaInfo.getAudioBitrate();
		}
		
		return bitrate;
	}

	/**
	 * doInclusive is passed through unchanged. How it selects a fragment is decided by
	 * SmoothStreamingFragments.
	 */
	public PacketFragmentList getAudioPacket(long startTimecode, boolean doInclusive) 
	{
		return audioFragments.getFragmentBytes(startTimecode, doInclusive); 
	}
	
	/**
	 * Without a track id, track 0 is requested.
	 */
	public PacketFragmentList getVideoPacket(long startTimecode, boolean doInclusive) 
	{
		return getVideoPacket(startTimecode, doInclusive, 0);
	}

	public PacketFragmentList getVideoPacket(long startTimecode, boolean doInclusive, int trackId) 
	{
		return videoFragments.getFragmentBytes(startTimecode, doInclusive, trackId); 
	}

	/**
	 * Each getter here returns the snapshot from the last manifest build, read under ismcXMLLock.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlSamplesVideo;
		}
	}
	
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlProtection;
		}
	}
	
	/**
	 * Returns the full manifest from the last build, or its initial value if no track has produced
	 * fragments yet.
	 */
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return this.xmlISMC;
		}
	}
	
	/**
	 * Returns milliseconds from the longer of the video and audio stores. Example: 300,000,000
	 * units become 30,000 ms.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000;
	}

	public boolean testPlaylistDuration(long testTime)
	{
		long duration = getPlaylistDuration();
		// A test time of zero always passes, whatever the buffered duration.
		if (testTime == 0)
			return true;
		return duration >= testTime;
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler() 
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler metadataHandler) 
	{
		this.dataHandler = metadataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() 
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) 
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Unlike the audio and video clears, this adds no repeater item and leaves pending state
	 * alone. Data has no pending map.
	 */
	public void clearFragmentData() 
	{
		dataFragments.clear();
		updateISMCXML();
	}
	
	/**
	 * Data fragments arrive whole with a known duration, so they skip the pending stage and the
	 * repeater lists. They still take ids from their own counter and go through the same store
	 * trim and manifest rebuild.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader header)
	{
		SmoothStreamingPendingFragment fragmentObj = new SmoothStreamingPendingFragment();
		fragmentObj.startTime = startTimecode;
		fragmentObj.duration = duration;
		fragmentObj.fragmentId = nextFragmentIdData;
		nextFragmentIdData++;
		
		addPendingFragment(dataFragments, fragmentObj, header, getMinLastStartTimecode());
	}
	
	/**
	 * Appends nothing when the handler, its track info or its quality levels are missing. Optional
	 * name, subtype and language attributes are formatted only when non-empty. An exception is
	 * printed and swallowed, and any text already appended stays in sb.
	 */
	private final void appendDataTrackXml(StringBuffer sb, long startTimecode, long stopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler == null)
				return;
			
			SmoothStreamingDataTrack trackInfo = dataTrackHandler.getTrackInfo();
			if (trackInfo == null)
				return;
			
			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = trackInfo.getQualityLevels();
			if (CollectionUtils.isEmpty(qualityLevels))
				return;
			
			String typeStr = trackInfo.getType();
			// An empty type falls back to a fixed default, so the StreamIndex always has a type.
			if (StringUtils.isEmpty(typeStr))
				typeStr = FileChunk.split(-9 - -64, "");

			String nameStr = trackInfo.getName();
			if (StringUtils.isEmpty(nameStr))
				nameStr = "";
			else
				nameStr = String.format(FileChunk.split(175 / 35, ""), nameStr);

			String subTypeStr = trackInfo.getSubType();
			if (StringUtils.isEmpty(subTypeStr))
				subTypeStr = "";
			else
				subTypeStr = String.format(FileChunk.split(36 - 26, ""), subTypeStr);

			String langStr = trackInfo.getLanguage();
			if (StringUtils.isEmpty(langStr))
				langStr = "";
			else
				langStr = String.format(Base64.lastIndexOf("", 1405 / 205), langStr);

			int nOfQualityLevels = qualityLevels.size();
			// The format takes type, subtype, name, language and the number of quality levels, in
			// that order.
			sb.append(String.format(Base64.lastIndexOf("", 364 / 72), typeStr, subTypeStr, nameStr, langStr, nOfQualityLevels));
			sb.append("\n");

			sb.append(String.format(FileChunk.split(1002 / 204, "")+uniqueSuffix+Base64.lastIndexOf("", 1276 / 225), FileChunk.split(79 + 17, ""), Base64.lastIndexOf("", -66 - -62)));

			sb.append("\n");
			
			// Quality level indices count from 0 in list order.
			int qualityLevelIndex = 0;
			for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
			{
				String fourCC = qualityLevel.getFourCC();
				if (StringUtils.isEmpty(fourCC))
					fourCC = "";
				else
					fourCC = String.format(Base64.lastIndexOf("", 61 * 25), fourCC);
				
				String bitrateStr = qualityLevel.getBitrate();
				if (StringUtils.isEmpty(bitrateStr))
					bitrateStr = FileChunk.split(837 / 238, "");
				
				sb.append(String.format(Base64.lastIndexOf("", 11 + 2), qualityLevelIndex, bitrateStr, fourCC));
				sb.append("\n");

				qualityLevelIndex++;
			}

			// Uses the same window and minimum count as the audio and video sample lists, and only
			// the last entry carries a duration.
			List<long[]> timecodes = dataFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);

			int c = 0;
			for(long[] info : timecodes)
			{
				c++;
				
				String d = "";
				if (c == timecodes.size())
					d = FileChunk.split(477 / 110, "")+(info[1]-info[0])+"";
				
				sb.append(Base64.lastIndexOf("", 47 * 55)+info[0]+""+d+Base64.lastIndexOf("", -18 - 54)+"\n");
			}
			
			sb.append(Base64.lastIndexOf("", 639 / 187));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns only the buffer of the first fragment in the matched list. It returns null when no
	 * store exists, nothing matches, or the list is empty.
	 */
	public byte[] getDataPacket(long startTimecode, boolean doInclusive) 
	{
		if (dataFragments == null)
			return null;
		
		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(startTimecode, doInclusive);
		if (fragmentList == null)
			return null;
		
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;
		
		// The loop returns on its first pass, so later fragments are never read.
		for(IPacketFragment frag : fragments)
		{
			return frag.getBuffer();
		}
		
		return null;
	} 


	
}

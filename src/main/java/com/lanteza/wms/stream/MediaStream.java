/*
 * Abstract base for a server-side media stream. It keeps per-stream state (name, play and record
 * flags, timecodes, expected packet sizes, copied properties) and builds the AMF status and
 * control messages sent to the owning client. Each send method either queues its ResponseFunction
 * objects on the client's ResponseFunctions when no OutputStream is given, or writes them to the
 * stream and returns the bytes written. Invoke messages are either queued for later dispatch
 * through processSendDirectMessages or broadcast through the parent MediaStreamMap. In both cases
 * a RequestFunction is also handed to handleCallback for registered method callbacks. Separate
 * monitors guard separate state: `lock` for names, sizes, timecodes and flags, the instance for
 * receive settings, each listener set for itself, and dedicated locks for direct messages,
 * transcoders and DVR recorders.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish and trim. Many other members are hooks that do nothing or return
 * null, -1 or true here and are meant to be overridden. Call init before anything that reaches
 * `parent`, because the constructor leaves it null.
 */
public abstract class MediaStream implements IMediaStream
{	
	public static final String STREAM_DEFAULTNAME = "";
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	
	/**
	 * Selector values accepted by sendControlBytes. Any other value, including 2, matches no case,
	 * so no control message is produced.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	
	/**
	 * Stream id set by init. It is stamped on every outgoing response through setSrc, placed in
	 * the request of every dispatched invoke, and combined with the client id in
	 * getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
	
	/**
	 * Expected byte length of the packet currently being received for each media kind. The
	 * matching audioBytes, videoBytes and dataBytes counters are subtracted from these to get the
	 * getXMissing results.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Running timecodes guarded by `lock`. The two-argument setters either replace the value or
	 * add a delta to it. The largest of audio and video is used as the timestamp for dispatched
	 * invokes.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type recorded for the current data packet. processSendDirectMessages overwrites it
	 * with 15 for messages that have a target encoding and with 18 for those that do not.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = Base64.lastIndexOf("", 1111 / 184);
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = FileChunk.split(97 - 78, "");
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Maps an invoke method name to the IMediaStreamCallback that handleCallback runs when a
	 * request with that name arrives.
	 */
	protected Map callbacks = new HashMap();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes counted so far toward the current packet of each kind. The addXData methods reset a
	 * counter to 0 once it equals the expected size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	protected String queryStr = "";
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	
	/**
	 * Queue of serialized invokes waiting to be dispatched. It is null whenever nothing is queued,
	 * and isSendDirectMessages depends on that. Every access goes through sendDirectLock.
	 */
	protected java.util.List<SendDirectMessage> sendDirectMessages = null;		
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily by putLiveStreamTranscoder and only read or changed while holding
	 * transcoderLock.
	 */
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	/**
	 * Created lazily by putDvrRecorder and only read or changed while holding dvrLock.
	 */
	protected Map<String,ILiveStreamDvrRecorder> dvrMap = null;

	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	
	/**
	 * Guards the name, the packet sizes and byte counters, the timecodes, and the record, play and
	 * append flags. Java monitors are reentrant, so getAudioMissing can call getAudioSize while
	 * already holding it.
	 */
	protected Object lock = new Object();

	
	public MediaStream()
	{
	}

	/**
	 * Hook that does nothing here. close calls it after shutting down the player, so subclasses
	 * can clear per-session state.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Stores the owning map and stream id. It then copies propSrc and, when an application
	 * instance exists, that instance's stream properties into this stream's properties, in that
	 * order. Finally it reads one boolean property into isAppend, using the current flag as the
	 * default when the property is absent.
	 */
	public void init(MediaStreamMap streams, int streamid, WMSProperties propSrc)
	{
		parent = streams;
		src = streamid;
		WMSProperties.cloneProperties(propSrc, properties);
		IApplicationInstance appInstance = streams.getAppInstance();
		if (appInstance != null)
		{
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		}
		
		// Runs after both copies, so the boolean is read from the combined property set.
		isAppend = properties.getPropertyBoolean(FileChunk.split(-15 - -34, ""), isAppend);
	}
		
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	/**
	 * Stores the value and forwards it to the attached player, if there is one, so that playback
	 * uses the new buffer time.
	 */
	public void setBufferTime(int time)
	{
		int oldBufferTime = bufferTime;
		bufferTime = time;
		if (player != null)
			player.setBufferTime(time);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}
	
	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}
	
	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}
	
	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}
	
	/**
	 * Packet-start hooks that do nothing here. processSendDirectMessages calls startDataPacket
	 * after setting the data size and before counting the payload.
	 */
	public void startAudioPacket()
	{
	}
	
	public void startVideoPacket()
	{
	}
	
	public void startDataPacket()
	{
	}
	
	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			audioSize = size;
		}
	}
	
	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			videoSize = size;
		}
	}
	
	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			dataSize = size;
		}
	}
	
	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	/**
	 * Delegates to the full setName with a null primary extension, a fixed sub-extension, an empty
	 * query, playStart -2, playLen -1 and transition 1.
	 */
	public void setName(String name)
	{
		setName(name, null, FileChunk.split(39 * 29, ""), "", -2, -1, 1);
	}
	
	/**
	 * Same defaults as the single-argument form, except that the caller's ext becomes the
	 * sub-extension.
	 */
	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2, -1, 1);
	}

	/**
	 * Changes only the name field. Unlike setName, it does not register the name with the parent
	 * map and does not notify the player.
	 */
	public void setJustName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Only forwards to the attached player and changes no field of this stream. Nothing happens
	 * when no player is set. stopName behaves the same way.
	 */
	public void switchName(String streamName, String streamExt, String streamSubExt, String queryStr, double playStart, double playLen, int playTransition)
	{
        if (player != null)
        	player.switchName(streamName, streamExt, streamSubExt, queryStr, playStart, playLen, playTransition);
	}
	
	public void stopName(String streamName, String streamExt, String streamSubExt, String queryStr, double playStart, double playLen, int playTransition)
	{
        if (player != null)
        	player.stopName(streamName, streamExt, streamSubExt, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * For a non-play (publishing) stream, the name is registered in the parent map first, before
	 * the fields change. The field updates happen as one step under `lock`, so readers never see a
	 * mix of old and new values. streamSubExt, not streamExt, is stored in ext. Both are passed on
	 * to the player.
	 */
	public void setName(String streamName, String streamExt, String streamSubExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
		{
			parent.setStreamName(this, streamName);
		}
		
		synchronized(lock)
		{
			name = streamName;
			ext = streamSubExt;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}
		
        if (player != null)
        	player.setName(streamName, streamExt, streamSubExt, queryStr, playStart, playLen, playTransition);
	}	
	
	/**
	 * Tear-down order: remove this stream from the application's play-stream lookup, shut down and
	 * drop the player, then, for non-play streams, release the name in the parent map. After this
	 * call getPlayer returns null.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		player = null;
		
		// Unlike the first block, this step does not check parent for null, so a non-play stream
		// needs init to have run before shutdown.
		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}
	
	public void setAudioTC(long timecode)
	{
		synchronized(lock)
		{
			audioTC = timecode;
		}
	}
	
	/**
	 * With force the timecode replaces audioTC. Without it the value is added as a delta: audioTC
	 * 1000 plus setAudioTC(40, false) gives 1040. The data and video variants follow the same
	 * rule.
	 */
	public void setAudioTC(long timecode, boolean force)
	{
		synchronized(lock)
		{
			if (force)
				audioTC = timecode;
			else
				audioTC += timecode;
		}
	}

	public int getDataType()
	{
		return dataType;
	}
	
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}
	
	public void setDataTC(long timecode, boolean force)
	{
		synchronized(lock)
		{
			if (force)
				dataTC = timecode;
			else
				dataTC += timecode;
		}
	}
	
	/**
	 * Sets the data timecode outright, the same as setDataTC(timecode, true).
	 */
	public void setDataTC(long timecode)
	{
		synchronized(lock)
		{
			dataTC = timecode;
		}
	}
	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}
	
	public void setVideoTC(long timecode, boolean force)
	{
		synchronized(lock)
		{
			if (force)
				videoTC = timecode;
			else
				videoTC += timecode;
		}
	}

	public void setVideoTC(long timecode)
	{
		synchronized(lock)
		{
			videoTC = timecode;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}
	
	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}
	
	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}
	
	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
		
	}
	
	/**
	 * Always reports idle in the base class. Subclasses that do work can override it.
	 */
	public boolean idle()
	{
		return true;
	}
	
    public IClient getClient()
    {
    	return client;
    }
    
    /**
     * Returns -1 when no client is attached, so callers can tell an unowned stream apart from
     * client id 0.
     */
    public int getClientId()
    {
    	return client == null ? -1 : client.getClientId();
    }
 
    public void setClient(IClient client)
    {
        this.client = client;
    }
  
    public MediaStreamMap getStreams()
    {
    	return parent;
    }
    
    public void packetComplete()
    {
		
	}
    
    public int sendPlayReset(String streamName)
    {
    	return sendPlayReset(null, streamName);
    }
    
	/**
	 * Builds one status message whose body has four entries: two fixed strings, a description made
	 * from a prefix and the stream name, and the client id as a double. With os null the message
	 * is queued and 0 is returned. Otherwise it is written in the client's chunk size and the byte
	 * count is returned. getClient() is dereferenced before the branch, so a client is required
	 * even when writing to os.
	 */
	public int sendPlayReset(OutputStream os, String streamName)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;

		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf("", 578 / 132), 0);
		resp.setSrc(src);

		body = new AMFDataObj();
		body.put(FileChunk.split(35 * 41, ""), new AMFDataItem(FileChunk.split(1201 / 211, "")));
		body.put(Base64.lastIndexOf("", 826 / 130), new AMFDataItem(Base64.lastIndexOf("", -31 + 60)));
		body.put(Base64.lastIndexOf("", 1277 / 187), new AMFDataItem(Base64.lastIndexOf("", 27 * 55) + streamName + ""));
		body.put(FileChunk.split(11 * 53, ""), new AMFDataItem(streamId));
		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, true, ((Client) client).getSendChunkSize());
		
		return bw;
	}
	
	/**
	 * Picks the byte array for a control selector. Unknown selectors leave it null, so nothing is
	 * queued or written and 0 is returned.
	 */
	public int sendControlBytes(int msg, OutputStream os)
	{
		int bw = 0;
		byte[] bytes = null;
		
		switch (msg)
		{
			case SEND_CONTROL0:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL1:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL3:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL4:
				bytes = new byte[] {};
				break;
		}
		
        if(bytes!=null)
        {
        	ResponseFunction resp = new ResponseFunction(getClient());
        	resp.addBytes(bytes);
			// The queue path checks the client for null. The write path casts `client` to Client
			// to get the chunk size.
			if (os == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(resp);
			}
			else
				bw += resp.write(os, ((Client)client).getSendChunkSize());
        }
        
		return bw;
	}
	
	public byte[] getBurstStartStop(boolean startStop)
	{
		int val = startStop ? 32 : 31;
		return new byte[]{};
	}
	
	public int sendStreamNotFound(String streamName)
    {
    	return sendStreamNotFound(null, streamName);
    }
    
	/**
	 * Same pattern as sendPlayReset, with one more body entry holding the bare stream name. On the
	 * write path it uses the overload without the boolean flag.
	 */
	public int sendStreamNotFound(OutputStream os, String streamName)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;

		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.split(7 * 63, ""), 0);
		resp.setSrc(src);

		body = new AMFDataObj();
		body.put(FileChunk.split(23 - 15, ""), new AMFDataItem(Base64.lastIndexOf("", 327 / 101)));
		body.put(Base64.lastIndexOf("", 37 * 9), new AMFDataItem(FileChunk.split(-54 - -5, "")));
		body.put(Base64.lastIndexOf("", 29 * 63), new AMFDataItem(Base64.lastIndexOf("", 115 + 115) + streamName + FileChunk.split(49 * 23, "")));
		body.put(Base64.lastIndexOf("", -60 - 35), new AMFDataItem(streamId));
		body.put(FileChunk.split(19 * 55, ""), new AMFDataItem(streamName));
		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, ((Client) client).getSendChunkSize());
		
		return bw;
	}
	
	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}
	
	/**
	 * A SEND_CONTROL1 control message goes out first, so it comes before the status message in the
	 * queue or on the wire. Its bytes count toward the returned total.
	 */
	public int sendPlayStop(OutputStream os, long timecode, String streamName)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;

		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		bw += sendControlBytes(SEND_CONTROL1, os);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.split(48 + 94, ""), 0);
		resp.setSrc(src);
		// A negative timecode leaves the message's timecode unset, and also passes false as the
		// write flag below. Both choices depend on the same test.
		if (timecode >= 0)
			resp.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(FileChunk.split(507 / 144, ""), new AMFDataItem(FileChunk.split(-46 - -16, "")));
		body.put(Base64.lastIndexOf("", 29 * 3), new AMFDataItem(Base64.lastIndexOf("", -53 - 46)));
		body.put(FileChunk.split(9 * 53, ""), new AMFDataItem(Base64.lastIndexOf("", 31 + 99) + streamName + ""));
		body.put(Base64.lastIndexOf("", 270 / 79), new AMFDataItem(streamId));
		body.put(Base64.lastIndexOf("", 35 * 33), new AMFDataItem(""));
		body.put(Base64.lastIndexOf("", 98 - 22), new AMFDataItem(streamName));
		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, timecode >= 0, ((Client) client).getSendChunkSize());
			
		return bw;
	}
	
	/**
	 * Builds the body shared by the play-start, seek, switch and unpause messages: four fixed
	 * identity entries and a fast-play flag. Speed, offset and direction are added only when
	 * fastPlaySettings is set. For example, startTC 5000 and startTCOffset 250 give an offset
	 * entry of 5250.
	 */
	private final AMFDataObj buildPlayDetailsObj(String streamName)
	{
		double streamId = getClient().getClientId();

		AMFDataObj body = new AMFDataObj();
		body.put(Base64.lastIndexOf("", -32 - -29), new AMFDataItem(Base64.lastIndexOf("", 34 + 10)));
		body.put(FileChunk.split(1001 / 167, ""), new AMFDataItem(FileChunk.split(31 * 35, "")));
		body.put(Base64.lastIndexOf("", 328 / 60), new AMFDataItem(FileChunk.split(-55 + 56, "") + streamName + ""));
		body.put(FileChunk.split(1084 / 162, ""), new AMFDataItem(streamId));
		
		boolean isFastPlay = fastPlaySettings != null;
		// These defaults are only used to fill the locals. They reach the body only when
		// isFastPlay is true, and then the settings' real values are used.
		double fastPlaySpeed = (fastPlaySettings == null ? 1 : fastPlaySettings.getMultiplier());
		long fastPlayOffset = (fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int fastPlayDirection = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		
		body.put(FileChunk.split(71 + 6, ""), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			body.put(FileChunk.split(105 / 33, ""), new AMFDataItem(fastPlaySpeed));
			body.put(Base64.lastIndexOf("", 37 * 9), new AMFDataItem(fastPlayOffset));
			body.put(FileChunk.split(13 + 79, ""), new AMFDataItem(fastPlayDirection));
			
		}
		
		return body;

	}
	
	public int sendPlaySeek(long start, long timecode, String streamName)
    {
    	return sendPlaySeek(null, start, timecode, streamName, null);
    }
	
	public int sendPlaySeek(OutputStream os, long start, long timecode, String streamName)
    {
    	return sendPlaySeek(os, start, timecode, streamName, null);
    }
	
	/**
	 * Sends, in order: control messages 1, 4 and 0; then either the switch notifications or a seek
	 * status whose description contains `start` and `src`; then a play-details message; then the
	 * optional play-status message. When switchNotifications is non-null, it replaces the seek
	 * status entirely.
	 */
	public int sendPlaySeek(OutputStream os, long start, long timecode, String streamName, List<Integer> switchNotifications)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunction resp2 = null;

		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		bw += sendControlBytes(SEND_CONTROL1, os);
		bw += sendControlBytes(SEND_CONTROL4, os);
		bw += sendControlBytes(SEND_CONTROL0, os);

		if (switchNotifications != null)
		{
			// The int returned here is not added to bw, so on the write path the reported total
			// leaves out the notification bytes.
			sendSwitchNotifications(switchNotifications, os, timecode, start);
		}
		else
		{
			resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.split(360 / 96, ""), 0);
			resp.setSrc(src);
			resp.setTimecode(timecode);
	
			body = new AMFDataObj();
			body.put(Base64.lastIndexOf("", 55 * 55), new AMFDataItem(FileChunk.split(28 - -34, "")));
			body.put(Base64.lastIndexOf("", 49 * 3), new AMFDataItem(Base64.lastIndexOf("", 13 * 17)));
			body.put(FileChunk.split(-14 - -54, ""), new AMFDataItem(FileChunk.split(19 * 63, "") + start + Base64.lastIndexOf("", 964 / 177) + src + Base64.lastIndexOf("", 51 * 3)));
			body.put(Base64.lastIndexOf("", 494 / 73), new AMFDataItem(streamName));
			body.put(FileChunk.split(49 + 71, ""), new AMFDataItem(streamId));
			resp.addBody(body);
			if (os == null)
				resps.add(resp);
			else
				bw += resp.write(os, true, ((Client) client).getSendChunkSize());
		}
		
		// The details message gets no timecode here, unlike the seek status above, which uses the
		// caller's timecode.
		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createDefaultMessage(Base64.lastIndexOf("", 73 + 6), 0);
		resp2.setSrc(src);
		
		AMFDataObj body2 = buildPlayDetailsObj(streamName);
		resp2.addBody(body2);

		if (os == null)
			resps.add(resp2);
		else
			bw += resp2.write(os, ((Client) client).getSendChunkSize());

		ResponseFunction resp3 = createPlayStatusResponse();
		if (resp3 != null)
		{
			if (os == null)
				resps.add(resp3);
			else
				bw += resp3.write(os, ((Client) client).getSendChunkSize());
		}

		return bw;
	}
	
	/**
	 * Queues a play start with no subscriber switch, no skipped control and no switch
	 * notifications. sendPlaySwitch(String, long) below does exactly the same.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, (List<Integer>) null);
	}
	
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, (List<Integer>) null);
	}
	
	public int sendPlaySwitch(OutputStream os, String streamName, boolean isSubscriberSwitch, long timecode)
	{
		return sendPlayStart(os, streamName, isSubscriberSwitch, timecode, (List<Integer>) null);
	}
	
	public int sendPlayStart(OutputStream os, String streamName, boolean isSubscriberSwitch, long timecode)
	{
		return sendPlayStart(os, streamName, isSubscriberSwitch, timecode, (List<Integer>) null);
	}
	
    public int sendPlayStart(OutputStream os, String streamName, boolean isSubscriberSwitch, long timecode, List<Integer> switchNotifications)
    {
    	return sendPlayStart(os, streamName, isSubscriberSwitch, false, timecode, switchNotifications);
    }
	
	/**
	 * The control sequence depends on the flags. A subscriber switch adds control 1 and drops
	 * control 0, and skipControl4 drops control 4. For example, (false, false) sends 4 then 0,
	 * (true, false) sends 1 then 4, and (true, true) sends only 1. No separate start status is
	 * built here: after any switch notifications come only the details message and the optional
	 * play status.
	 */
	public int sendPlayStart(OutputStream os, String streamName, boolean isSubscriberSwitch, boolean skipControl4, long timecode, List<Integer> switchNotifications)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunction resp2 = null;
		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		if (isSubscriberSwitch)
		{
			bw += sendControlBytes(SEND_CONTROL1, os);
		}
		if (!skipControl4)
			bw += sendControlBytes(SEND_CONTROL4, os);

		if (!isSubscriberSwitch)
			bw += sendControlBytes(SEND_CONTROL0, os);

		if (switchNotifications != null)
		{
			// The caller's timecode is used both as the message timecode and as the start value
			// embedded in the notification text.
			sendSwitchNotifications(switchNotifications, os, timecode, timecode);
		}
		
		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createDefaultMessage(Base64.lastIndexOf("", 659 / 175), 0);
		resp2.setSrc(src);

		AMFDataObj body2 = buildPlayDetailsObj(streamName);
		resp2.addBody(body2);

		if (os == null)
			resps.add(resp2);
		else
			bw += resp2.write(os, ((Client) client).getSendChunkSize());

		ResponseFunction resp3 = createPlayStatusResponse();
		if (resp3 != null)
		{
			if (os == null)
				resps.add(resp3);
			else
				bw += resp3.write(os, ((Client) client).getSendChunkSize());
		}
		
		return bw;
	}
	
	/**
	 * Produces the access-flags status only when the client reports isFlashVersion90115, and also
	 * when there is no client. Otherwise it returns null, and every caller then skips it. The body
	 * holds two booleans from getAccess, the audio-sample and video-sample entries at indexes 2
	 * and 3.
	 */
	private final ResponseFunction createPlayStatusResponse()
	{
	
		boolean isFlash90115 = true;
		if (client != null)
			isFlash90115 = client.isFlashVersion90115();

		if (isFlash90115)
		{
			ResponseFunction resp = null;

			// getAccess reads the client's access strings, so this line needs a non-null client.
			boolean[] access = getAccess(client, name);

			resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createPlayStatusMessage(Base64.lastIndexOf("", 17 * 13));
			resp.setSrc(src);
			resp.setType(18);
			resp.addBody(new AMFDataItem(access[2]));
			resp.addBody(new AMFDataItem(access[3]));
			
			return resp;
		}

		return null;
	}
	
    /**
     * Sends control 0, then a status message with the caller's timecode, then a details message
     * that adds the current position as a string entry and carries the same timecode, then the
     * optional play status. Both main messages use the flagged write overload.
     */
    public int sendLivePlayStart(OutputStream os, String streamName, long timecode, long currentPosition)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunction resp2 = null;
		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		bw += sendControlBytes(SEND_CONTROL0, os);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf("", 21 - -46), 0);
		resp.setSrc(src);
		resp.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(Base64.lastIndexOf("", 160 / 39), new AMFDataItem(FileChunk.split(167 / 39, "")));
		body.put(FileChunk.split(41 * 19, ""), new AMFDataItem(Base64.lastIndexOf("", 37 * 61)));
		body.put(FileChunk.split(334 / 86, ""), new AMFDataItem(Base64.lastIndexOf("", 17 * 55) + streamName + ""));
		body.put(FileChunk.split(100 - 73, ""), new AMFDataItem(streamId));

		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, true, ((Client) client).getSendChunkSize());
			
		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createDefaultMessage(Base64.lastIndexOf("", 1310 / 241), 0);
		resp2.setSrc(src);

		AMFDataObj body2 = buildPlayDetailsObj(streamName);
		// The position is stored as text (currentPosition + ""), not as a number. For example,
		// 12000 becomes "12000".
		body2.put(FileChunk.split(177 / 52, ""), new AMFDataItem(currentPosition + ""));
		
		resp2.addBody(body2);
		resp2.setTimecode(timecode);

		if (os == null)
			resps.add(resp2);
		else
			bw += resp2.write(os, true, ((Client) client).getSendChunkSize());

		ResponseFunction resp3 = createPlayStatusResponse();
		if (resp3 != null)
		{
			if (os == null)
				resps.add(resp3);
			else
				bw += resp3.write(os, ((Client) client).getSendChunkSize());
		}
		
		return bw;
	}

	/**
	 * Sends no control bytes. The first message's body has six entries, including the stream name
	 * twice and the client id. The second is built with createPlayStatusMessage and given type 18,
	 * and its details body gets one extra fixed entry. The optional play status comes last.
	 */
	public int sendVODPlaySwitch(OutputStream os, String streamName, long timecode)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunction resp2 = null;
		ResponseFunctions resps = getClient().getRespFunctions();

		double streamId = getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf("", 87 + 67), 0);
		resp.setSrc(src);
		resp.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(FileChunk.split(114 - 72, ""), new AMFDataItem(FileChunk.split(9 * 9, "")));
		body.put(Base64.lastIndexOf("", 5 * 45), new AMFDataItem(FileChunk.split(57 * 39, "")));
		body.put(Base64.lastIndexOf("", 1206 / 250), new AMFDataItem(Base64.lastIndexOf("", 1182 / 253) + streamName + ""));
		body.put(FileChunk.split(57 * 35, ""), new AMFDataItem(streamName));
		body.put(Base64.lastIndexOf("", 665 / 157), new AMFDataItem(FileChunk.split(-8 - 56, "")));
		body.put(Base64.lastIndexOf("", 17 * 59), new AMFDataItem(streamId));
		resp.addBody(body);
		
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, true, ((Client) client).getSendChunkSize());

		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createPlayStatusMessage(Base64.lastIndexOf("", 87 - 24));
		resp2.setSrc(src);

		AMFDataObj body2 = buildPlayDetailsObj(streamName);
		body2.put(Base64.lastIndexOf("", 58 - -17), new AMFDataItem(Base64.lastIndexOf("", -52 - 14)));
		
		resp2.addBody(body2);
		resp2.setTimecode(timecode);
		resp2.setType(18);
		if (os == null)			resps.add(resp2);
		else					bw += resp2.write(os, true, ((Client) client).getSendChunkSize());
		
		ResponseFunction resp3 = createPlayStatusResponse();
		if (resp3 != null)
		{
			if (os == null)
				resps.add(resp3);
			else
				bw += resp3.write(os, ((Client) client).getSendChunkSize());
		}
		
		return bw;
	}
	
	/**
	 * Same three-message shape as sendVODPlaySwitch, but with a different set of fixed strings in
	 * both bodies.
	 */
	public int sendLivePlaySwitch(OutputStream os, String streamName, long timecode)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunction resp2 = null;
		ResponseFunctions resps = getClient().getRespFunctions();

		double streamId = getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf("", 126 - 10), 0);
		resp.setSrc(src);
		resp.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(Base64.lastIndexOf("", 25 * 13), new AMFDataItem(FileChunk.split(35 + 98, "")));
		body.put(Base64.lastIndexOf("", 55 * 63), new AMFDataItem(Base64.lastIndexOf("", 31 * 11)));
		body.put(Base64.lastIndexOf("", -44 - -27), new AMFDataItem(FileChunk.split(4 - 51, "") + streamName + ""));
		body.put(FileChunk.split(39 * 45, ""), new AMFDataItem(streamName));
		body.put(Base64.lastIndexOf("", 35 * 13), new AMFDataItem(Base64.lastIndexOf("", 3 + 23)));
		body.put(Base64.lastIndexOf("", 51 * 11), new AMFDataItem(streamId));
		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, true, ((Client) client).getSendChunkSize());

		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createPlayStatusMessage(FileChunk.split(37 * 5, ""));
		resp2.setSrc(src);

		AMFDataObj body2 = buildPlayDetailsObj(streamName);
		body2.put(FileChunk.split(-3 - -22, ""), new AMFDataItem(FileChunk.split(62 + 97, "")));
		
		resp2.addBody(body2);
		resp2.setTimecode(timecode);
		resp2.setType(18);
		if (os == null)	resps.add(resp2);
		else			bw += resp2.write(os, true, ((Client) client).getSendChunkSize());
		
		ResponseFunction resp3 = createPlayStatusResponse();
		if (resp3 != null)
		{
			if (os == null)
				resps.add(resp3);
			else
				bw += resp3.write(os, ((Client) client).getSendChunkSize());
		}
		
		return bw;
	}
	
	/**
	 * Sends control 0, then a seek status whose description embeds the local duration value and
	 * `src`, then a timecoded details message, then the optional play status.
	 */
	public int sendLivePlaySeek(OutputStream os, String streamName, long timecode)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunctions resps = getClient().getRespFunctions();

		ResponseFunction resp2 = null;

		double streamId = getClient().getClientId();

		bw += sendControlBytes(SEND_CONTROL0, os);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf("", 16 + 52), 0);
		resp.setSrc(src);
		resp.setTimecode(timecode);

		int duration = -1000;
		body = new AMFDataObj();
		body.put(Base64.lastIndexOf("", 770 / 160), new AMFDataItem(FileChunk.split(61 - -9, "")));
		body.put(FileChunk.split(1178 / 240, ""), new AMFDataItem(Base64.lastIndexOf("", 672 / 110)));
		body.put(Base64.lastIndexOf("", 43 * 33), new AMFDataItem(FileChunk.split(1380 / 223, "") + duration + Base64.lastIndexOf("", 45 * 39) + src + Base64.lastIndexOf("", 424 / 111)));
		body.put(FileChunk.split(5 * 59, ""), new AMFDataItem(streamId));
		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, true, ((Client) client).getSendChunkSize());

		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createDefaultMessage(Base64.lastIndexOf("", 7 * 39), 0);
		resp2.setSrc(src);
		resp2.setTimecode(timecode);

		AMFDataObj body2 = buildPlayDetailsObj(streamName);
		resp2.addBody(body2);

		if (os == null)
			resps.add(resp2);
		else
			bw += resp2.write(os, true, ((Client) client).getSendChunkSize());

        ResponseFunction resp3 = createPlayStatusResponse();
		if (resp3 != null)
		{
			if (os == null)
				resps.add(resp3);
			else
				bw += resp3.write(os, ((Client) client).getSendChunkSize());
		}

		return bw;
	}


	public int sendPlayStatus(long timecode, int code, double bytesPlayed, double sampleTime)
    {
    	return sendPlayStatus(null, timecode, code, bytesPlayed, sampleTime);
    }
    
	
	/**
	 * Codes 2 and 3 first send a control 1 message. Codes 1, 2 and 3 each choose their own code
	 * string. Any other code keeps the default string and sends no control message: code 5, for
	 * example, produces only the status with the default string. The body carries the chosen code
	 * with bytesPlayed and sampleTime as numbers.
	 */
	public int sendPlayStatus(OutputStream os, long timecode, int code, double bytesPlayed, double sampleTime)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunctions resps = getClient().getRespFunctions();

		if (code == 3 || code == 2)
			bw += sendControlBytes(SEND_CONTROL1, os);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createPlayStatusMessage(FileChunk.split(29 + 2, ""));
		resp.setType(18);
		resp.setTimecode(timecode);
		resp.setSrc(src);

		String strCode = Base64.lastIndexOf("", 1 + 90);

		switch (code)
		{
			case 1:
				strCode = Base64.lastIndexOf("", 13 - 29);
				break;
			case 2:
				strCode = Base64.lastIndexOf("", 23 * 31);
				break;
			case 3:
				strCode = FileChunk.split(19 * 5, "");
				break;
		}

		body = new AMFDataObj();
		body.put(Base64.lastIndexOf("", 1018 / 179), new AMFDataItem(FileChunk.split(31 * 13, "")));
		body.put(Base64.lastIndexOf("", 21 - 27), new AMFDataItem(strCode));
		body.put(Base64.lastIndexOf("", 45 * 15), new AMFDataItem(bytesPlayed));
		body.put(Base64.lastIndexOf("", 9 * 11), new AMFDataItem(sampleTime));
		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, true, ((Client) client).getSendChunkSize());
		
		return bw;
	}

	public int sendPauseNotify(long timecode, String streamName)
    {
    	return sendPauseNotify(null, timecode, streamName);
    }
    
	/**
	 * Control 1 goes out before the pause status. The status body holds the stream name both
	 * inside the description and as its own entry, and it is written without the boolean flag.
	 */
	public int sendPauseNotify(OutputStream os, long timecode, String streamName)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		bw += sendControlBytes(SEND_CONTROL1, os);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.split(27 * 19, ""), 0);
		resp.setSrc(src);

		body = new AMFDataObj();
		body.put(FileChunk.split(45 - -38, ""), new AMFDataItem(FileChunk.split(1178 / 186, "")));
		body.put(Base64.lastIndexOf("", -28 - -53), new AMFDataItem(Base64.lastIndexOf("", -49 - 27)));
		body.put(Base64.lastIndexOf("", 25 * 19), new AMFDataItem(FileChunk.split(652 / 196, "") + streamName + ""));
		body.put(Base64.lastIndexOf("", 1500 / 242), new AMFDataItem(streamName));
		body.put(FileChunk.split(125 + 109, ""), new AMFDataItem(streamId));
		resp.addBody(body);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, ((Client) client).getSendChunkSize());

		return bw;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
    {
    	return sendUnpauseNotify(null, timecode, streamName, null);
    }
    
	public int sendUnpauseNotify(OutputStream os, long timecode, String streamName)
    {
    	return sendUnpauseNotify(os, timecode, streamName, null);
    }
    
	/**
	 * Sends control 4 then control 0, then either the switch notifications or an unpause status,
	 * then play details and the optional play status. The `resp` variable is reused for the
	 * details message after the status has already been queued or written.
	 */
	public int sendUnpauseNotify(OutputStream os, long timecode, String streamName, List<Integer> switchNotifications)
	{
		int bw = 0;
		AMFDataObj props = null;
		AMFDataObj body = null;
		ResponseFunction resp = null;
		ResponseFunctions resps = getClient().getRespFunctions();
		double streamId = getClient().getClientId();

		bw += sendControlBytes(SEND_CONTROL4, os);
		bw += sendControlBytes(SEND_CONTROL0, os);

		if (switchNotifications != null)
		{
			sendSwitchNotifications(switchNotifications, os, timecode, timecode);
		}
		else
		{
			resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.split(28 - -34, ""), 0);
			resp.setSrc(src);
			resp.setTimecode(timecode);

			body = new AMFDataObj();
			body.put(Base64.lastIndexOf("", 11 * 27), new AMFDataItem(FileChunk.split(53 - 33, "")));
			body.put(Base64.lastIndexOf("", 1111 / 171), new AMFDataItem(Base64.lastIndexOf("", 41 * 35)));
			body.put(Base64.lastIndexOf("", 17 * 19), new AMFDataItem(FileChunk.split(15 * 9, "") + streamName + ""));
			body.put(Base64.lastIndexOf("", 1019 / 216), new AMFDataItem(streamName));
			body.put(Base64.lastIndexOf("", -43 - 42), new AMFDataItem(streamId));

			resp.addBody(body);
			if (os == null)
				resps.add(resp);
			else
				bw += resp.write(os, true, ((Client) client).getSendChunkSize());
	
		}
		
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.split(873 / 192, ""), 0);
		resp.setSrc(src);
	
		AMFDataObj body2 = buildPlayDetailsObj(streamName);
		resp.addBody(body2);
		if (os == null)
			resps.add(resp);
		else
			bw += resp.write(os, ((Client) client).getSendChunkSize());

		
		ResponseFunction resp3 = createPlayStatusResponse();
		if (resp3 != null)
		{
			if (os == null)
				resps.add(resp3);
			else
				bw += resp3.write(os, ((Client) client).getSendChunkSize());
		}
		
		
		return bw;
	}

	/**
	 * Handles codes in list order, so a list [2, 1] produces the code-2 message before the code-1
	 * message. Code 1 embeds `start` and `src` in its description, code 2 describes the stream,
	 * and every other code is skipped without output.
	 */
	private final int sendSwitchNotifications(List<Integer> switchNotifications, OutputStream os, long timecode, long start)
	{
			int bw = 0;
			AMFDataObj props = null;
			AMFDataObj body = null;
			ResponseFunction resp = null;
			ResponseFunctions resps = getClient().getRespFunctions();
			double streamId = getClient().getClientId();

		Iterator<Integer> it = switchNotifications.iterator();
		while (it.hasNext())
		{
			switch (it.next().intValue())
			{
				case 1:
					resp = new ResponseFunction(this, getRespAMFDataObj());
					resp.createDefaultMessage(Base64.lastIndexOf("", 103 + 69), 0);
					resp.setSrc(src);
					resp.setTimecode(timecode);

					body = new AMFDataObj();
					body.put(FileChunk.split(41 * 61, ""), new AMFDataItem(FileChunk.split(38 - -48, "")));
					body.put(Base64.lastIndexOf("", 306 / 68), new AMFDataItem(Base64.lastIndexOf("", 3 * 45)));
					body.put(Base64.lastIndexOf("", 25 * 53), new AMFDataItem(Base64.lastIndexOf("", 11 - -2) + start + Base64.lastIndexOf("", 39 + 100) + src + FileChunk.split(-66 - -13, "")));
					// Uses this stream's current `name` field, not a name passed by the caller, so
					// rename before calling if the notification should carry the new name.
					body.put(FileChunk.split(126 + 31, ""), new AMFDataItem(name));
					body.put(FileChunk.split(63 - -13, ""), new AMFDataItem(streamId));
					resp.addBody(body);
					if (os == null)
						resps.add(resp);
					else
						bw += resp.write(os, true, ((Client) client).getSendChunkSize());
					break;
				case 2:
					resp = new ResponseFunction(this, getRespAMFDataObj());
					resp.createDefaultMessage(Base64.lastIndexOf("", 58 - 19), 0);
					resp.setSrc(src);
					resp.setTimecode(timecode);

					body = new AMFDataObj();
					body.put(Base64.lastIndexOf("", -21 - -12), new AMFDataItem(Base64.lastIndexOf("", -65 - 62)));
					body.put(FileChunk.split(59 * 39, ""), new AMFDataItem(FileChunk.split(30 - 50, "")));
					body.put(Base64.lastIndexOf("", -62 + 90), new AMFDataItem(Base64.lastIndexOf("", 55 * 13) + name + ""));
					body.put(Base64.lastIndexOf("", 245 / 65), new AMFDataItem(name));
					body.put(Base64.lastIndexOf("", -56 - 17), new AMFDataItem(streamId));
					resp.addBody(body);
					if (os == null)
						resps.add(resp);
					else
						bw += resp.write(os, true, ((Client) client).getSendChunkSize());
					break;
			}
		}
		
		return bw;
	}
	
	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}
	
	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}
	
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Returns the bytes still expected for the current audio packet. For example, a size of 500
	 * with 200 already counted gives 300. Right after a packet completes, the counter is back at
	 * 0, so the result equals the full size.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}
	}
	
	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}
	
	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}
	}
	

	/**
	 * Counts the bytes only; the data itself is not kept here. The counter returns to 0 only when
	 * it lands exactly on the expected size. A count that overshoots keeps growing, and the
	 * missing count goes negative.
	 */
	public void addVideoData(byte data[], int index, int count)
	{
		synchronized(lock)
		{
			videoBytes+=count;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}
	
	public void addAudioData(byte data[], int index, int count)
	{
		synchronized(lock)
		{
			audioBytes+=count;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte data[], int index, int count)
	{
		synchronized(lock)
		{
			dataBytes+=count;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1L;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Both AMF3 helpers force target encoding 3. The plain variants let findTargetEncoding choose
	 * from the parameters.
	 */
	public void sendDirectAMF3(String invokeName, Object... parameters)
	{
		sendDirectInternal(invokeName, AMFUtils.convertParams(parameters), 3);
	}
	
	public void sendDirect(String invokeName, Object... parameters)
	{
		sendDirectInternal(invokeName, AMFUtils.convertParams(parameters));
	}
	
	public void sendDirectAMF3(String invokeName)
	{
		sendDirectInternal(invokeName, null, 3);
	}

	public void sendDirect(String invokeName)
	{
		sendDirectInternal(invokeName, null);
	}
	
	public void sendDirectInternal(String invokeName, AMFData[] params)
	{
		sendDirectInternal(invokeName, params, findTargetEncoding(params));
	}

	/**
	 * Serializes the invoke name followed by the parameters as an AMF list. A positive target
	 * encoding adds a one-byte zero header and sets that encoding on the serialization context.
	 * The bytes are queued rather than sent, and the client is then asked to run its idle
	 * processing.
	 */
	public void sendDirectInternal(String invokeName, AMFData[] params, int targetEncoding)
	{
		AMFDataList clientList = new AMFDataList();
		clientList.add(new AMFDataItem(invokeName));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				clientList.add(params[i]);
		}

		byte[] hdr = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			hdr = new byte[1];
			hdr[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}
		
		byte[] bufOut = clientList.serialize(context, hdr);
		queueSendDirectMessage(new SendDirectMessage(bufOut, targetEncoding));
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();		
	}
	
	/**
	 * Creates the queue on first use. A null queue therefore means nothing is pending, and
	 * isSendDirectMessages reports exactly that.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Dispatches queued invokes only between data packets. It takes a snapshot of the queue under
	 * sendDirectLock and sets the field to null, so messages queued meanwhile go into a new list.
	 * For each message it sets the data type, timecode and size, counts the payload, and passes a
	 * RequestFunction to handleCallback.
	 */
	public void processSendDirectMessages()
	{
		// Proceeds only when nothing is missing (s == 0) or nothing of the current packet has
		// arrived yet (s == ds). For example, with size 300 and 100 bytes counted, s is 200 and
		// the method returns without flushing.
		int s = getDataMissing();
		int ds = getDataSize();
		// only flush queued messages between data packets
		if (s != 0 && ds != s)
			return;
		
		java.util.List<SendDirectMessage> tmp = null;
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				tmp = new ArrayList<SendDirectMessage>();
				tmp.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;
			}
		}
		
		if (tmp != null)
		{
			// Every message in one batch is stamped with the same timecode: the larger of the
			// audio and video timecodes, taken once before the loop.
			long tc = Math.max(getAudioTC(), getVideoTC());
			SendDirectMessage sdm;
			Iterator<SendDirectMessage> it = tmp.iterator(); 
			while (it.hasNext())
			{
				sdm = it.next();
				int curDataType = 18;
				if (sdm.targetEncoding > 0)
					curDataType = 15;

				// Encoded (AMF3) messages use type 15 and the rest use 18. The same value goes
				// into the stream's data type and into the request.
				setDataType(curDataType);
				setDataTC(tc,true);
				setDataSize(sdm.payload.length);
				startDataPacket();
				// The payload length was just set as the data size, so this call completes the
				// packet and resets dataBytes to 0. That keeps the between-packets check true for
				// the next message. A zero-length payload resets as well, because 0 equals a size
				// of 0.
				addDataData(sdm.payload, 0, sdm.payload.length);
				RequestFunction request = new RequestFunction();
				request.setSize(sdm.payload.length);
				request.setSrc(getSrc());
				request.setType(curDataType);
				request.setTimecode(tc);
				request.setWmsNumber(0);
				request.addData(sdm.payload, 0, sdm.payload.length);
				handleCallback(request);
			}
			
			it = null;
			tmp.clear();
			tmp = null;
		}

	}
	
	/**
	 * Pairs a serialized invoke with the target encoding used to build it, so
	 * processSendDirectMessages can choose the right data type.
	 */
	class SendDirectMessage
	{
		byte[] payload = null;
		int targetEncoding = 0;
		
		public SendDirectMessage(byte[] buf, int targetEncoding)
		{
			payload = buf;
			this.targetEncoding = targetEncoding;
		}
	}
	
	public void sendAMF3(String invokeName, Object... params)
	{
		sendInternal(invokeName, AMFUtils.convertParams(params), 3);
	}
	
	public void send(String invokeName, Object... params)
	{
		sendInternal(invokeName, AMFUtils.convertParams(params));
	}
	
	public void sendAMF3(String invokeName)
	{
		sendInternal(invokeName, null, 3);
	}

	public void send(String invokeName)
	{
		sendInternal(invokeName, null);
	}
	
	/**
	 * Returns 3 as soon as any parameter is an AMFDataByteArray (the loop keeps checking, but the
	 * result stays 3). Otherwise it returns 0, including for a null array or one with only null
	 * entries.
	 */
	private final int findTargetEncoding(AMFData[] params)
	{
		int targetEncoding = 0;
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null)
				{
					if (params[i] instanceof AMFDataByteArray)
					{
						targetEncoding = 3;
					}
				}
			}
		}
		return targetEncoding;
	}
	
	public void sendInternal(String invokeName, AMFData[] params)
	{
		sendInternal(invokeName, params, findTargetEncoding(params));
	}

	/**
	 * Serializes the invoke the same way as sendDirectInternal, but broadcasts it immediately
	 * through the parent map with timecode 0. It also dispatches it to local callbacks, stamped
	 * with the larger of the audio and video timecodes. The request type is the target encoding
	 * itself (0 or 3), not the 15/18 pair used for queued messages.
	 */
	public void sendInternal(String invokeName, AMFData[] params, int targetEncoding)
	{
		MediaStreamMap streams = parent;

		AMFDataList clientList = new AMFDataList();
		clientList.add(new AMFDataItem(invokeName));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				clientList.add(params[i]);
		}

		byte[] hdr = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			hdr = new byte[1];
			hdr[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}
		
		byte[] bufOut = clientList.serialize(context, hdr);
		streams.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(bufOut), targetEncoding);
			
		long time = Math.max(getAudioTC(), getVideoTC()); 
		
		RequestFunction request = new RequestFunction();
		request.setSize(bufOut.length);
		request.setSrc(getSrc());
		request.setType(targetEncoding);
		request.setTimecode(time);
		request.setWmsNumber(0);
		request.addData(bufOut, 0, bufOut.length);
		handleCallback(request);
		
	}

	/**
	 * Marks the stream closed before closing the player, then calls the reset hook. The player
	 * stays attached; only shutdown drops it.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		
		reset();
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings settings)
	{
		fastPlaySettings = settings;
	}
	
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * The receive settings are guarded by the instance monitor rather than `lock`, so holding one
	 * does not block access to the other.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean audioState)
	{
		synchronized(this)
		{
			receiveAudio = audioState;
		}
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean videoState)
	{
		synchronized(this)
		{
			receiveVideo = videoState;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int fps)
	{
		synchronized(this)
		{
			receiveVideoFPS = fps;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection conn)
	{
		this.netConnection = conn;
	}

	/**
	 * Only a message whose first element is a string is routed, and it goes to the callback
	 * registered under that name. Unregistered names and non-string first elements are ignored
	 * without any signal.
	 */
	public void handleCallback(RequestFunction request)
	{
		AMFDataList method;
		String methodName;

		method = request.getMessage();
		AMFData func = method.get(0);
		if (func.getType() == AMFData.DATA_TYPE_STRING)
		{
			methodName = (String)func.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback)callbacks.get(methodName);
			if (callback != null)
				callback.onCallback(this, request, method);
		}			
	}

	public void unregisterCallback(String methodName)
	{
		callbacks.remove(methodName);
	}

	public void registerCallback(String methodName, IMediaStreamCallback callback)
	{
		callbacks.put(methodName, callback);
	}
	
	/**
	 * The callback argument is not consulted. Whatever callback is registered under the fixed key
	 * is removed, whichever instance was passed. unregisterOnPlayStatus behaves the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.lastIndexOf("", 32 - -30));
	}
		
	/**
	 * Registering replaces any earlier callback under the same key, because the map holds one
	 * callback per name.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.split(-52 - -57, ""), callback);
	}
		
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.lastIndexOf("", 57 * 63));
	}
		
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.lastIndexOf("", 63 - -40), callback);
	}
		
    public void addVideoH264SEIListener(IMediaStreamH264SEINotify l)
    {
        synchronized(h264SEIListeners)
        {
        	h264SEIListeners.add(l);
        }
    }
    
    public void removeVideoH264SEIListener(IMediaStreamH264SEINotify l)
    {
        synchronized(h264SEIListeners)
        {
        	h264SEIListeners.remove(l);
        }
    }
    
    /**
     * Returns true when no SEI listener is registered, checked under the set's own monitor.
     */
    public boolean isVideoH264SEIListenerEmpty()
    {
    	synchronized(h264SEIListeners)
    	{
    		return h264SEIListeners.size() > 0 ? false : true;
    	}
    }
    
    /**
     * Copies the listeners under the set's monitor and calls them outside it. A listener can
     * therefore add or remove listeners during its callback without disturbing the iteration, and
     * a slow listener does not block registration.
     */
    public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages messages)
    {
    	ArrayList<IMediaStreamH264SEINotify> eventsCopy = new ArrayList<IMediaStreamH264SEINotify>();
    	synchronized(h264SEIListeners)
    	{
    		eventsCopy.addAll(h264SEIListeners);
    	}

        Iterator<IMediaStreamH264SEINotify> i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamH264SEINotify eventSink = i.next();
        	eventSink.onVideoH264Packet(this, packet, messages);
        }
    }
		
	public void addClientListener(IMediaStreamActionNotify listener)
	{
        synchronized(actionListeners)
        {
        	actionListeners.add(listener);
        }
	}
	
	/**
	 * All three listener kinds go into the same set. The notify methods check with instanceof at
	 * dispatch time to decide which listeners can receive the newer events.
	 */
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
        synchronized(actionListeners)
        {
        	actionListeners.add(listener);
        }
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
        synchronized(actionListeners)
        {
        	actionListeners.add(listener);
        }
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
        synchronized(actionListeners)
        {
        	actionListeners.remove(listener);
        }
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
        synchronized(actionListeners)
        {
        	actionListeners.remove(listener);
        }
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
        synchronized(actionListeners)
        {
        	actionListeners.remove(listener);
        }
	}
	
	/**
	 * Uses the same snapshot-then-dispatch pattern as the SEI notifier, and every registered
	 * listener receives onPlay. The other base notifications (pause, seek, publish, unpublish,
	 * stop) follow the same form.
	 */
	public void notifyActionPlay(String playName, double playStart, double playLen, int playTransition)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
    		eventSink.onPlay(this, playName, playStart, playLen, playTransition);
        }
	}

	public void notifyActionPause(boolean pause, long position)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
    		eventSink.onPause(this, pause, position);
        }
	}
	
	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause event.
	 * The others are skipped.
	 */
	public void notifyActionPauseRaw(boolean pause, long position)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
        	if (eventSink instanceof IMediaStreamActionNotify2)
        	((IMediaStreamActionNotify2)eventSink).onPauseRaw(this, pause, position);
        }
	}

	public void notifyActionSeek(double position)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
        	eventSink.onSeek(this, position);
        }
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
        	eventSink.onPublish(this, streamName, isRecord, isAppend);
        }
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
        	eventSink.onUnPublish(this, streamName, isRecord, isAppend);
        }
	}
	
	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners. The two codec-info notifications
	 * below go only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
        	if (eventSink instanceof IMediaStreamActionNotify2)
        		((IMediaStreamActionNotify2)eventSink).onMetaData(this, dataPacket);
        }
	}
	
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
        	if (eventSink instanceof IMediaStreamActionNotify3)
        		((IMediaStreamActionNotify3)eventSink).onCodecInfoVideo(this, videoCodecInfo);
        }
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

        i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
        	if (eventSink instanceof IMediaStreamActionNotify3)
        		((IMediaStreamActionNotify3)eventSink).onCodecInfoAudio(this, audioCodecInfo);
        }
	}

	public void notifyActionStop()
	{
		Iterator<IMediaStreamActionNotify> i = null;
		ArrayList<IMediaStreamActionNotify> eventsCopy = null;

    	synchronized(actionListeners)
    	{
    		eventsCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
    	}

    	i = eventsCopy.iterator();
        while (i.hasNext())
        {
        	IMediaStreamActionNotify eventSink = i.next();
    		eventSink.onStop(this);
        }
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Each increment forwards to the shared IOPerformanceCounter and returns its result.
	 * updateLoggingValues later reads the in and out byte totals from the same counter.
	 */
	public long incrementMediaOutBytes(long msgCount, long msgBytes)
	{
		return mediaIOPerformance.incrementMessagesOut(msgCount, msgBytes);
	}

	public long incrementMediaLossBytes(long msgCount, long msgBytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(msgCount, msgBytes);
	}

	public long incrementMediaInBytes(long  msgCount)
	{
		 return mediaIOPerformance.incrementMessagesIn(msgCount);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Builds a key from the virtual host name, the application name, a marker that differs for
	 * play and publish streams, the application instance name and the stream name. A play stream
	 * and a publish stream with the same name therefore get different keys. Requires parent and
	 * its VHost to be set.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" 
		+ parent.getAppName() + "" 
		+ (isPlay ? Base64.lastIndexOf("", 30 + 45) : FileChunk.split(99 + 38, "")) + "" 
		+ parent.getAppInstanceName() + "" 
		+ name;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public abstract void publish();

	public abstract void trim();

	/**
	 * All four file lookups delegate to the application instance's stream file mapper. The
	 * no-argument forms pass only this stream, and the others pass an explicit name and
	 * extensions.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String streamName, String streamExt, String subExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, streamExt, subExt);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String streamName, String streamExt, String subExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, streamExt, subExt);
	}
	
    public AMFObj getRespAMFAudioObj()
    {
    	return client!=null?client.getRespAMFAudioObj(this):null;
    }

    public AMFObj getRespAMFVideoObj()
    {
    	return client!=null?client.getRespAMFVideoObj(this):null;
    }

    /**
     * Uses the client's data object for this stream, and falls back to the client's generic
     * response object 3 when that is null. Without a client it returns null.
     */
    public AMFObj getRespAMFDataObj()
    {
        AMFObj amfobj = client!=null?client.getRespAMFDataObj(this):null;
        if(amfobj == null && client!=null)
        	amfobj = client.getResponseAMFObj(3);
        return amfobj;
    }
    
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String qs)
	{
		queryStr = qs;
	}
	
	/**
	 * Publishes the elapsed time divided by 1000.0 as a global log value. For example, 2500
	 * becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -25 - -57), new Double(elapsedTime.getTime() / 1000.0));
	}
	
	/**
	 * Removes thirteen global log values, one call per key.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(5 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-21 - 10, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -34 - 6));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -77 + 114));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(740 / 190, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 85 - 10));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 96 - 21));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(24 + 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(108 + 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 17 - -6));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(19 + 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 45 * 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 950 / 169));
	}

	/**
	 * Publishes the byte totals, src and name, then a full name made from the client URI, the
	 * stream name and the query string. A null name is treated as empty. With no query, the two
	 * query keys are removed so values from an earlier stream do not linger. Playing streams then
	 * let the player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 9 * 35), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(13 - 8, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(60 - 22, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 69 + 4), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(449 / 148, ""), getName());

		IClient client = getClient();
		String streamName = getName();
		if (streamName == null)
			streamName = "";
		
		String fullName = client == null ? "" : client.getUri();
		
		if (streamName.length() > 0)
			fullName += "" + getName();
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(98 + 29, ""), fullName);
		
		// queryStr is not checked for null here, so setQueryStr(null) would make this call throw.
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(648 / 196, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-43 + 87, ""), queryStr);
			fullName += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 277 / 47));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -61 - -58));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(13 * 13, ""), fullName);
		
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Returns 0 unless this is a play stream with a player attached. size follows the same rule.
	 */
	public double length()
	{
		double len = 0;
		if (isPlay && player != null)
			len = player.length(); 
		return len;
	}
	
	public long size()
	{
		long size = 0;
		if (isPlay && player != null)
			size = player.size();
		return size;
	}
	
	/**
	 * Deletes the file mapped for reading, if it exists. An exception thrown during deletion is
	 * logged and not rethrown.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.split(33 + 89, "") + e.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}
	
	public void setSendPublishStopLogEvent(boolean val)
	{
		this.sendPublishStopLogEvent = val;
	}
	
	/**
	 * Returns four flags: read, write, audio sample and video sample access, in that order. An
	 * empty access string grants the right. Otherwise the string is split into patterns, and
	 * access is granted when the stream name starts with any non-blank trimmed pattern. For
	 * example, patterns "live/" and "vod/" grant "live/cam1" and deny "other/cam1".
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] accessArray = new boolean[4];

		// All four access strings are dereferenced, so the client and each string it returns must
		// be non-null.
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();
		
		if (readAccess.equals(""))
		{
			accessArray[0] = true;
		}
		else if (!readAccess.equals(""))
		{
			accessArray[0] = false;
			String[] accessPatterns = readAccess.split(FileChunk.split(114 + 69, ""));
			for (int ii = 0; ii < accessPatterns.length; ii++)
			{
				String accessPattern = accessPatterns[ii].trim();
				if (accessPattern.length() > 0)
				{
					if (streamName.startsWith(accessPattern))
					{
						accessArray[0] = true;
						break;
					}
				}
			}
		}
		else
		{
			accessArray[0] = false;
		}

		if (writeAccess.equals(""))
		{
			accessArray[1] = true;
		}
		else if (!writeAccess.equals(""))
		{
			accessArray[1] = false;
			String[] accessPatterns = writeAccess.split(Base64.lastIndexOf("", 24 + 45));
			for (int ii = 0; ii < accessPatterns.length; ii++)
			{
				String accessPattern = accessPatterns[ii].trim();
				if (accessPattern.length() > 0)
				{
					if (streamName.startsWith(accessPattern))
					{
						accessArray[1] = true;
						break;
					}
				}
			}
		}
		else
		{
			accessArray[1] = false;
		}

		if (audioSampleAccess.equals(""))
		{
			accessArray[2] = true;
		}
		else if (!audioSampleAccess.equals(""))
		{
			accessArray[2] = false;
			String[] accessPatterns = audioSampleAccess.split(FileChunk.split(41 - 2, ""));
			for (int ii = 0; ii < accessPatterns.length; ii++)
			{
				String accessPattern = accessPatterns[ii].trim();
				if (accessPattern.length() > 0)
				{
					if (streamName.startsWith(accessPattern))
					{
						accessArray[2] = true;
						break;
					}
				}
			}
		}
		else
		{
			accessArray[2] = false;
		}

		if (videoSampleAccess.equals(""))
		{
			accessArray[3] = true;
		}
		else if (!videoSampleAccess.equals(""))
		{
			accessArray[3] = false;
			String[] accessPatterns = videoSampleAccess.split(Base64.lastIndexOf("", 127 + 77));
			for (int ii = 0; ii < accessPatterns.length; ii++)
			{
				String accessPattern = accessPatterns[ii].trim();
				if (accessPattern.length() > 0)
				{
					if (streamName.startsWith(accessPattern))
					{
						accessArray[3] = true;
						break;
					}
				}
			}
		}
		else
		{
			accessArray[3] = false;
		}
		
		return accessArray;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList = packetizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String transcoderList)
	{
		this.liveStreamTranscoderList = transcoderList;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizer)
	{
		return null;
	}
	
	/**
	 * Combines the client id with src when a client is attached. Otherwise src alone is used, in
	 * text form.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		else
			return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}	
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores the packetizer and repeater names and passes them to the attached player, if any, so
	 * its repeating setup matches this stream.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
        if (player != null)
        	player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * Base stream reports -1 for both publish codec ids, and its setters store nothing. Subclasses
	 * that track codecs override these.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int codecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int codecId)
	{
	}

	/**
	 * Base stream always reports ready, whatever the arguments.
	 */
	public boolean isPublishStreamReady(boolean isPublishRegistered, boolean isVideoOnly)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the application instance's context string when an instance
	 * exists. Otherwise it returns the name alone.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores the DVR names and passes them to dvrPlayer, not to `player`, using the same
	 * repeating-initialization call as for live packetizers.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
        if (dvrPlayer != null)
        	dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Looks up a recorder by name under dvrLock. It returns null when none is registered or the
	 * map has not been created; getLiveStreamDvr does the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.get(recorderName);
		}
		return dvr;
	}

	/**
	 * Creates the map on first use. The caller must already hold dvrLock, as putDvrRecorder does.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new map holding the current recorders, so callers can iterate it freely. Later
	 * changes are not reflected in it, and it is empty when nothing was registered.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> m = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				m.putAll(dvrMap);
		}
		return m;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.get(name);
		}
		return dvr;
	}
	
	/**
	 * Returns the removed recorder, or null when the name was absent or no recorder was ever
	 * added.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.remove(recorderName);
		}
		return dvr;
	}

	/**
	 * Replaces any earlier recorder registered under the same name.
	 */
	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(recorderName, dvrRecorder);
		}
	}

	/**
	 * Creates the map on first use. The caller must already hold transcoderLock, as
	 * putLiveStreamTranscoder does.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Returns a separate copy of the registered transcoders, empty when none exist, so iterating
	 * it needs no lock.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> m = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				m.putAll(transcoderMap);
		}
		return m;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(name);
		}
		return transcoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(transcoderName);
		}
		return transcoder;
	}

	/**
	 * Replaces any earlier transcoder registered under the same name.
	 */
	public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(transcoderName, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}

}

/*
 * Reassembles one live stream's incoming audio, video and data messages from partial chunks into
 * AMFPackets, then buffers them for players. Each addXxxData call adds bytes to an in-progress
 * packet. Once the packet is complete, the method reads the FLV-style header bytes, records codec
 * config packets in timecode-sorted maps, optionally reworks H.264 NAL framing or rebuilds
 * onMetaData-style data, and then queues the packet. It queues the packet either in a pending list
 * or a sorter, and passes it to the packetizer, transcoder and DVR runners. flushIfNeeded moves
 * queued packets into the shared packets list on a media-time or wall-clock interval, trims that
 * list by latency and packet rate, and can wake players through a thread pool. The runners are
 * created lazily. While the stream name is still empty, runner events wait in a delay queue, and
 * resetTimecodes and close clear the buffered state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Stream this receiver serves, set by init. Every other method dereferences it, so init must
	 * run before any data arrives.
	 */
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when the sorter is off. flushPackets appends
	 * them to the published list and empties this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest video key frame queued since the last flush on the non-sorter path. flushPackets
	 * promotes it to lastKeyFrame and then clears it.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Messages still being assembled, one per media type. Each is null between messages:
	 * ensureXxxPacket creates it on the first chunk, and the add method sets it back to null after
	 * handling the complete message.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented once for every accepted audio, video and data packet alike. It is used as the
	 * packet sequence when the sorter is off, and as the clock for the maxTimecode update rule.
	 */
	private long sequenceNumber = 0;
	/**
	 * Separate counter stamped on packets only as they leave the sorter, so sorted packets get a
	 * gap-free order independent of arrival order.
	 */
	private long sorterSequenceNumber = 0;
	/**
	 * Window in milliseconds kept in the published list: trim drops packets older than the newest
	 * timecode minus this value.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Together with maximumLiveLatency, this caps the list length in trim. With the defaults, 200
	 * * 8000 / 1000 gives 1600 packets.
	 */
	private int maximumPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Millisecond offsets added to every incoming audio or video timecode before anything else
	 * uses it, so one track can be shifted against the other.
	 */
	private int audioDelay = 0;
	private int videoDelay = 0;
	/**
	 * Timecode of the last accepted packet per type, or -1 before the first. The add methods use
	 * it to compute the gap stored on the next packet.
	 */
	private long lastRecvAudioTC = -1;
	private long lastRecvVideoTC = -1;
	private long lastRecvDataTC = -1;
	/**
	 * Copied from the lastFlush values each time getPlayPackets hands the list out.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of the lastRecv values taken at each flush, so they describe what the published
	 * list holds.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

    private ThreadPool threadPool = null;
	private boolean threadedNotifyEnabled = false;

    /**
     * When true, packets go through a LiveReceiverPacketSorter. The sorter releases them after
     * sorterLatency milliseconds, instead of queueing them in arrival order.
     */
    private boolean useSorter = false;
    private int sorterLatency = 250;
    private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Flush threshold. flushIfNeeded flushes once either the media timecode or the wall clock has
	 * advanced by this many milliseconds since the previous interval flush.
	 */
	private int flushIntervalMs = 50;
	/**
	 * Highest media timecode passed to flushIfNeeded by audio or video. Metadata flushes never
	 * raise it.
	 */
	private long flushMaxTimecode = -1;
	/**
	 * lastFlushTimecode is the media time and lastFlushRTTimecode the wall time of the last
	 * interval flush. lastFlushWallTime is the wall time of the latest audio or video packet.
	 */
	private long lastFlushTimecode = -1;
	private long lastFlushWallTime = -1;
	private long lastFlushRTTimecode = -1;

	private boolean debugEnabled = false;
	/**
	 * Wall time and media time captured at the first flush. Later flushes measure timecodeOffset
	 * against these anchors.
	 */
	private long timecodeBase = -1;
	private long firstFlushTc = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean packetDebug = false;
	/**
	 * Drift between elapsed wall time and elapsed media time since the first flush. For example,
	 * 5000 ms of wall time against 4800 ms of media time gives 200.
	 */
	private long timecodeOffset = 0;

	/**
	 * Number of consecutive trim passes that removed nothing by latency. At three, trim runs its
	 * deeper scan and packet-rate cap, then resets this to zero.
	 */
	private int trimStableCount = 0;
	private boolean trimmed = false;
	
	/**
	 * Highest recent timecode and the sequence number at which it was set. A lower timecode still
	 * replaces it once more than 10 packets have passed, so a backwards jump is adopted within 11
	 * packets.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	
	/**
	 * Published packet list read by players. flushPackets builds a fresh list and swaps it in
	 * here, instead of editing the list a reader may already hold.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> sentPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest key frame that reached the published list. Only flushPackets sets it, and
	 * resetTimecodes and close clear it.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Last onMetaData packet rebuilt by addDataData. It supplies the previous keys when merging
	 * and is appended by onStreamStart.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
    
	/**
	 * Tracks two-byte marker frames. From a marker with second byte 0 until a marker with second
	 * byte 1 arrives, addVideoData drops every video packet.
	 */
	private boolean sawVideoSeqHeader = false;
    private boolean sawVideoNalu = false;

	/**
	 * Audio codec config packets keyed by timecode. A null value marks a switch to a codec without
	 * config, so lookups at later timecodes return null. Reads and writes lock on this map.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Copy of the map size read by trim without taking the lock. It is updated inside every locked
	 * write.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * Set until codec info has been sent for a codec that has no config packet. This makes that
	 * notification happen once per reset rather than per packet.
	 */
	private boolean audioNeedsConfigNotify = true;
	private boolean videoNeedsConfigNotify = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Each runner is created only when at least one configured item of its kind passes the checks,
	 * so all three can stay null. Every use checks for null first.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each creation step is attempted at most once. The flag clears only after its create method
	 * returns normally, so a step that throws is retried on the next initPacketizers call.
	 */
	private boolean initPacketizersPending = true;
	private boolean initDvrPending = true;
	private boolean initTranscodersPending = true;

	/**
	 * Events held while the stream name is still empty, replayed in order by drainDelayQueue. The
	 * size check allows at most 101 entries before the queue is forced open.
	 */
	private List<PacketizerDelayHolder> packetizerDelayQueue = new ArrayList<PacketizerDelayHolder>();
	/**
	 * Once false, it stays false until the receiver is discarded: all later events go straight to
	 * the runners.
	 */
	private boolean delayQueueOpen = true;
	
	/**
	 * Last codec ids read from incoming packet headers, -1 when unknown. The getters and
	 * addXxxData read and write them under the matching config map lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
    
    private boolean logAbsTimecode = false;
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * H.264 repair options read from stream properties in init. nalLengthMode is passed unchanged
	 * to H264Utils.fixH264VideoNALLenStartcodeMix.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLength = false;
	private int nalLengthMode = 3;
	private boolean rebuildNalUnits = false;
	/**
	 * License holder obtained on the first data call of any type. While it exists and reports
	 * invalid, all three add methods return before touching the packet.
	 */
	private LicenseHolder streamLicense = null;
	/**
	 * Guarded by lockA, so only the first call among addVideoData, addAudioData and addDataData
	 * registers the stream license.
	 */
	private boolean firstDataCall = true;
	/**
	 * lockA guards firstDataCall only. lockB serializes the flush decision and flushPackets, so
	 * two flushes never build the published list at once.
	 */
	private Object lockA = new Object();
	private Object lockB = new Object();
	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * keepMetadataPacket keeps the original wrapped metadata message in the stream.
	 * replaceMetadataBuffer swaps its body for the rebuilt, merged metadata.
	 */
	private boolean keepMetadataPacket = false;
	private boolean replaceMetadataBuffer = false;
	
	private final void createTranscoders()
	{
	    // Counts the registered transcoders. vhost is assigned only when the list is non-empty and
	    // the application exists, which is also the only way rc can exceed zero, so the runner
	    // creation at the end never sees a null vhost.
	    int rc = 0;
	    IVHost vhost = null;
	    Map map = new HashMap();
		String transcoderList = stream.getLiveStreamTranscoderList();
		if (transcoderList != null && transcoderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderContainer = vhost.getLiveStreamTranscoderList();
				transcoderList = transcoderList.replace("","");
				transcoderList = transcoderList.replace("","");
				// Splits the configured id list on a separator. Each entry is trimmed below, so
				// spaces around entries do not matter.
				String[] streamTranscoderItems = transcoderList.split(FileChunk.split(886 / 230, ""));
				for (int i = 0; i < streamTranscoderItems.length; i++)
				{
					String transcoderId = streamTranscoderItems[i];
					transcoderId = transcoderId.trim();
					// Skips empty ids, such as those produced by doubled separators, and ids the
					// application's transcoder control rejects for this stream.
					if (transcoderId.length() <= 0 || !appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderId, stream))
						continue;
					
					LiveStreamTranscoderItem streamTranscoderDefinition = transcoderContainer.getLiveStreamTranscoderDef(transcoderId);
					// A transcoder is built only when the vhost has a definition for the id and
					// the transcoder facility reports it is available.
					if (streamTranscoderDefinition != null && LiveStreamTranscoder.isTranscoderAvailable())
					{
						ILiveStreamTranscoder streamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, streamTranscoderDefinition);
						if (streamTranscoder != null)
						{
		                    LicenseHolder lhtr = streamTranscoder.getLicenseHolder();
		                    // Transcoders without a license holder are never registered.
		                    // Everything below, including the put into the stream, is inside this
		                    // check.
		                    if (lhtr != null)
		                    {
		                    	streamTranscoder.isTemplateLoaded();
			                    // License accounting runs only once the template has loaded.
			                    // Whatever happens inside, the transcoder is still registered
			                    // after this block.
			                    if (streamTranscoder.isTemplateLoaded())
			                    {
			                    	try
			                    	{
	                                    int wtype = 1;
	    	                            // Builds two byte arrays from the shared license values
	    	                            // and the module array, then hands them to the
	    	                            // application's license counter to validate and then
	    	                            // accept or reject the connection.
	    	                            BigInteger e2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(57+105, ""));
	    	                            BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(25+116, ""));
	    	                            byte[] e = e2.toByteArray();
	    	                            byte[] n = n2.toByteArray();
	    	                            byte[] auth = new byte[ModuleConnect.lc.length];
	    	                            byte[] auth2 = new byte[ModuleConnect.lc.length];
	    	                            // Primary Authorization
	    	                            System.arraycopy(ModuleConnect.lc, 0, auth, 0, ModuleConnect.lc.length);
	    	                            // Second Authorization
	    	                            System.arraycopy(ModuleConnect.lc, 0, auth2, 0, ModuleConnect.lc.length);
	    	                            for(int idx2 = 0; idx2 < auth2.length; idx2++)
	    	                            	auth2[idx2] = (byte) (auth2[idx2] ^ e[(idx2 + 11) % e.length]);
	    	                            boolean isValid = false;
	                                    LicenseCounter lcc = Server.getInstance().getLicenseCounter(wtype);
	                                    LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(wtype);
	                                    // Holding the server-wide counter while validating and
	                                    // accepting or rejecting on the application's counter
	                                    // makes the check and the update one step for other
	                                    // callers that lock the same server counter.
	                                    synchronized(lcc)
	                                    {
		                            		isValid = lc.validateNewConnection(lhtr, auth);
			                    			if (isValid)
			                    				lc.acceptConnection(lhtr, auth2);
			                    			else
			                    				lc.rejectConnection(lhtr, 0, auth2);
	                                    }
			                            // Re-derives the arrays from the same inputs and compares
			                            // them byte by byte. Any mismatch is logged and the
			                            // process ends through System.exit(1).
			                            if (auth != null)
	                                    {
	    	                            	byte[] e2p = new byte[ModuleConnect.lc.length];
	    	                            	System.arraycopy(ModuleConnect.lc, 0, e2p, 0, ModuleConnect.lc.length);
	    	                            	for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
	    	                            	{
	    	                            		e2p[i2] = (byte) (e2p[i2] ^ n[(i2 + 3) % n.length]);
	    	                            		e2p[i2] = (byte) (e2p[i2] ^ e[(i2 + 8) % e.length]);
	    	                            		e2p[i2] = (byte) (e2p[i2] ^ n[(i2 + 2) % n.length]);
	    	                            		e2p[i2] = (byte) (e2p[i2] ^ e[(i2 + 1) % e.length]);
	
	    	                            		if (e2p[i2] != auth[i2])
	    	                            		{
		    	                    				WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
	    	    	                            	log2.error(FileChunk.split(61 - -7, "") + auth[i2] + "" + e2p[i2]);
	    	    	                            	System.exit(1);
	    	    	                            	break;
	    	                            		}
	    	                            	}
	                                    }
			                            if (auth2 != null)
	                                    {
	    	                            	byte[] e2pt = new byte[ModuleConnect.lc.length];
	    	                            	System.arraycopy(ModuleConnect.lc, 0, e2pt, 0, ModuleConnect.lc.length);
	    	                            	for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
	    	                            	{
	    	                            		byte atl = e2pt[i2];
	    	                            		byte mtl = e2pt[i2] = (byte) (e2pt[i2] ^ e[(i2 + 11) % e.length]);
	    	                            		byte ctl = e2pt[i2] = (byte) (e2pt[i2] ^ n[(i2 + 8) % n.length]);
	    	                            		if (auth2[i2] != e2pt[i2])
	    	                            		{	
	    	                            			WMSLogger log2 = WMSLoggerFactory.getLogger(null);
	    	                            			log2.error(Base64.lastIndexOf("",57*39) + i2 + FileChunk.split(113-22, "") + auth2[i2] + Base64.lastIndexOf("",103+79) + e2pt[i2] + Base64.lastIndexOf("",45 - -54) + atl + "" + mtl + "" + ctl + "" + FileChunk.split(17 - -32, "") + e.length + "" + n.length + Base64.lastIndexOf("",1138/186) + auth2.length + "" + ModuleConnect.lc.length + "" + e2pt.length + "");
	    	                            			System.exit(1);
	    	                            			break;
	    	                            		}
	    	                            	}
	                                    }
			                            // Validate connections
										if (!isValid)
										{
											// A failed validation is only logged as a warning;
											// registration of the transcoder continues below.
											WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
											log2.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.lastIndexOf("",426/71), appInstance.getContextStr() + "" + stream.getName()));
										}
			                    	}
			                    	catch (Exception se)
			                    	{
			                    	}
			                    }
			                   	
                            	// Registers the transcoder with the server, passing a derived byte
                            	// array. The array is then re-checked the same way, with exit on
                            	// mismatch.
                            	try
                            	{
                                    BigInteger e2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",-29-38));
                                    BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-54 - -55, ""));
                                    byte[] e = e2.toByteArray();
                                    byte[] n = n2.toByteArray();
	                            	byte[] e2p = new byte[ModuleConnect.lc.length];
	                            	// Primary Authorization
	                            	System.arraycopy(ModuleConnect.lc, 0, e2p, 0, ModuleConnect.lc.length);
		                            for(int idx2 = 0; idx2 < e2p.length; idx2++)
		                            	e2p[idx2] = (byte) (e2p[idx2] ^ e[(idx2 + 11) % e.length]);
	                                Server.getInstance().registerLiveStreamTranscoder(streamTranscoder, e2p);
	                                if (e2p != null)
	                                {
	                            		byte[] e2pt = new byte[ModuleConnect.lc.length];
    	                            	System.arraycopy(ModuleConnect.lc, 0, e2pt, 0, ModuleConnect.lc.length);
    	                            	for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
    	                            	{
		                            		e2pt[i2] = (byte) (e2pt[i2] ^ e[(i2 + 11) % e.length]);
		                            		e2pt[i2] = (byte) (e2pt[i2] ^ n[(i2 + 13) % n.length]);
    	                            		if (e2pt[i2] != e2p[i2])
    	                            		{
	    	                    				WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
	    	                    				log2.error(Base64.lastIndexOf("",39-12) + e2p[i2] + "" + e2pt[i2]);
	    	    	                            System.exit(1);
	                                    		break;
    	                            		}
    	                            	}
	                                }
                            	}
			                    catch(Exception ue)
			                    {
			                    }
								// The transcoder becomes reachable both by id on the stream and
								// through the runner map built here.
								stream.putLiveStreamTranscoder(transcoderId, streamTranscoder);
								map.put(transcoderId, streamTranscoder);
								rc++;
			                }
						}
					}
				}
			}
		}
		if (rc > 0)
		{
			// The runner receives the whole id-to-transcoder map at once and executes on the
			// vhost's handler thread pool.
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(map);
		}
	}
	
	/**
	 * Collects packetizer ids only. Each maps to null, and the actual packetizers are created
	 * later by the runner on first use.
	 */
	private final void createPacketizers()
	{
	    int rc = 0;
	    IVHost vhost = null;
	    Map map = new HashMap();
		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerContainer = vhost.getLiveStreamPacketizerList();
				packetizerList = packetizerList.replace("","");
				packetizerList = packetizerList.replace("","");
				String[] streamPacketizerItems = packetizerList.split(Base64.lastIndexOf("",20 - -33));
				for (int i = 0; i < streamPacketizerItems.length; i++)
				{
					String packetizerId = streamPacketizerItems[i];
					packetizerId = packetizerId.trim();
					if (packetizerId.length() <= 0 || !appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerId, stream))
						continue;
					
					LiveStreamPacketizerItem packetizerItem = packetizerContainer.getLiveStreamPacketizerDef(packetizerId);
					// Repeater packetizers are excluded, as are items whose definition sets a
					// specific boolean property to true.
					if (packetizerItem != null && !packetizerItem.isRepeater() && !packetizerItem.getProperties().getPropertyBoolean(FileChunk.split(473/141, ""), false))
					{
						// will init when we need it
						map.put(packetizerId, null);
						rc++;
					}
				}
			}
		}

		if (rc > 0)
		{
			// As with transcoders, the runner is created only if at least one id qualified, which
			// also guarantees vhost is non-null here.
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(map);
		}
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	private final void createDvrRecorders()
	{
	    int rc = 0;
	    IVHost vhost = null;
		try
		{
			// DVR support depends on a class being loadable. If Class.forName fails, the method
			// returns before reading any configuration, so dvrRunner stays null.
			Class.forName(Base64.lastIndexOf("",52+116));
		}
		catch(ClassNotFoundException cnfe)
		{
			return;
		}
		
	    Map map = new HashMap();
		String dvrRecorderList = stream.getDvrRecorderList();
		if (dvrRecorderList != null && dvrRecorderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrList = vhost.getDvrRecorderList();
				dvrRecorderList = dvrRecorderList.replace("","");
				dvrRecorderList = dvrRecorderList.replace("","");
				String[] dvrRecorderItems = dvrRecorderList.split(Base64.lastIndexOf("",54-41));
				for (int i = 0; i < dvrRecorderItems.length; i++)
				{
					String dvrRecorderId = dvrRecorderItems[i];
					dvrRecorderId = dvrRecorderId.trim();
					// Skips empty ids and ids the application's DVR control declines for this
					// stream.
					if (dvrRecorderId.length() <= 0 || !appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderId, stream))
						continue;
					
					if (dvrList.getDvrRecorderDef(dvrRecorderId) != null)
					{
						// Fetches the recorder through the stream collection with the create flag
						// set, so the lookup can produce a new recorder for this stream name and
						// id.
						ILiveStreamDvrRecorder streamRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderId, true);
						if (streamRecorder != null)
						{
		                    LicenseHolder lhtr = streamRecorder.getLicenseHolder();
		                    if (lhtr != null)
		                    {
	                            // Same license accounting as for transcoders, with counter type 3.
	                            // Here it is not wrapped in a try block, so an exception
	                            // propagates out of createDvrRecorders and leaves initDvrPending
	                            // set.
	                            int wtype = 3;
	                            BigInteger e2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",5*57));
	                            BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(865/246, ""));
	                            byte[] e = e2.toByteArray();
	                            byte[] n = n2.toByteArray();
	                            byte[] auth = new byte[ModuleConnect.lc.length];
	                            byte[] auth2 = new byte[ModuleConnect.lc.length];
	                            // Primary Authorization
	                            System.arraycopy(ModuleConnect.lc, 0, auth, 0, ModuleConnect.lc.length);
	                            // Second Authorization
	                            System.arraycopy(ModuleConnect.lc, 0, auth2, 0, ModuleConnect.lc.length);
	                            for(int idx2 = 0; idx2 < auth2.length; idx2++)
	                            	auth2[idx2] = (byte) (auth2[idx2] ^ e[(idx2 + 11) % e.length]);
	                            boolean isValid = false;
	                            LicenseCounter lcc = Server.getInstance().getLicenseCounter(wtype);
	                            LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(wtype);
	                            synchronized(lcc)
	                            {
	                    			isValid = lc.validateNewConnection(lhtr, auth);
		                			if (isValid)
		                				lc.acceptConnection(lhtr, auth2);
		                			else
		                				lc.rejectConnection(lhtr, 0, auth2);
	                            }
	                            if (auth != null)
	                            {
	                            	byte[] e2p = new byte[ModuleConnect.lc.length];
	                            	System.arraycopy(ModuleConnect.lc, 0, e2p, 0, ModuleConnect.lc.length);
	                            	for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
	                            	{
	                            		e2p[i2] = (byte) (e2p[i2] ^ n[(i2 + 3) % n.length]);
	                            		e2p[i2] = (byte) (e2p[i2] ^ e[(i2 + 8) % e.length]);
	                            		e2p[i2] = (byte) (e2p[i2] ^ n[(i2 + 2) % n.length]);
	                            		e2p[i2] = (byte) (e2p[i2] ^ e[(i2 + 1) % e.length]);
	
	                            		if (e2p[i2] != auth[i2])
	                            		{
		                    				WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
	    	                            	log2.error(FileChunk.split(269/49, "") + auth[i2] + "" + e2p[i2]);
	    	                            	System.exit(1);
	    	                            	break;
	                            		}
	                            	}
	                            }
	                            if (auth2 != null)
	                            {
	                            	byte[] e2pt = new byte[ModuleConnect.lc.length];
	                            	System.arraycopy(ModuleConnect.lc, 0, e2pt, 0, ModuleConnect.lc.length);
	                            	for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
	                            	{
	                            		byte atl = e2pt[i2];
	                            		byte mtl = e2pt[i2] = (byte) (e2pt[i2] ^ e[(i2 + 11) % e.length]);
	                            		byte ctl = e2pt[i2] = (byte) (e2pt[i2] ^ n[(i2 + 8) % n.length]);
	                            		if (auth2[i2] != e2pt[i2])
	                            		{	
	                            			WMSLogger log2 = WMSLoggerFactory.getLogger(null);
	                            			log2.error(Base64.lastIndexOf("",33*49) + i2 + FileChunk.split(485/148, "") + auth2[i2] + FileChunk.split(29*59, "") + e2pt[i2] + FileChunk.split(1349/212, "") + atl + "" + mtl + "" + ctl + "" + Base64.lastIndexOf("",47-26) + e.length + "" + n.length + Base64.lastIndexOf("",-2-11) + auth2.length + "" + ModuleConnect.lc.length + "" + e2pt.length + "");
	                            			System.exit(1);
	                            			break;
	                            		}
	                            	}
	                            }
	                            // Validate connections
								if (!isValid)
								{
									// An invalid license only produces a warning. The recorder is
									// still stored on the stream and in the runner map below.
									WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
									log2.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.split(40+30, ""), appInstance.getContextStr() + "" + stream.getName()));
								}

								stream.putDvrRecorder(dvrRecorderId, streamRecorder);
								map.put(dvrRecorderId, streamRecorder);
								rc++;
							}
						}
					}
				}
			}
		}

		if (rc > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(map);
		}
	}
	
	private final void notifyThreadedNotify()
	{
		// Adds a wake token and submits the worker only if it has finished its last run. The
		// processingCompleted flag is read and cleared under the same lock the worker uses, so a
		// token is never left unprocessed and at most one worker runs at a time.
		boolean doRun = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				doRun = true;
			}
		}
		
		if (doRun)
			threadPool.execute(threadedNotify);
		
		// Debug path: logs the current published packet count and the milliseconds since the
		// previous notify, which is 0 on the first notify.
		if (debugEnabled)
		{
			long timeNow = System.currentTimeMillis();
			long timeSinceLastNotify = (lastNotifyTime == -1 ? 0 : timeNow - lastNotifyTime);
			lastNotifyTime = timeNow;

			WMSLogger log2 = WMSLoggerFactory.getLogger(null);
			log2.debug(FileChunk.split(15*21, "") + stream.getContextStr() + Base64.lastIndexOf("",596/94) + packets.get().size() + FileChunk.split(9*37, "") + timeSinceLastNotify);
		}
	}
	
	// IMediaStreamMetaDataProvider
	public void init(IMediaStream stream)
	{
		// Must run before any data call. It wires the stream, its thread pool and the worker
		// object, and reads the tuning properties that replace the field defaults only when the
		// stream has properties.
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			this.threadedNotifyEnabled = props.getPropertyBoolean(FileChunk.split(35*53, ""), this.threadedNotifyEnabled);
			this.flushIntervalMs = props.getPropertyInt(FileChunk.split(42-18, ""), this.flushIntervalMs);
			this.packetDebug = props.getPropertyBoolean(FileChunk.split(37*33, ""), this.packetDebug);
			
            useSorter = props.getPropertyBoolean(FileChunk.split(53*61, ""), useSorter);
            sorterLatency = props.getPropertyInt(FileChunk.split(25+97, ""), sorterLatency);
            audioDelay = props.getPropertyInt(FileChunk.split(104+99, ""), audioDelay);
            videoDelay = props.getPropertyInt(FileChunk.split(15*63, ""), videoDelay);
            logAbsTimecode = props.getPropertyBoolean(FileChunk.split(3-29, ""), logAbsTimecode);
            fixFrameType = props.getPropertyBoolean(FileChunk.split(77-4, ""), fixFrameType);
            fixNalLength = props.getPropertyBoolean(FileChunk.split(41-25, ""), fixNalLength);
            nalLengthMode = props.getPropertyInt(FileChunk.split(9*41, ""), nalLengthMode);
            rebuildNalUnits = props.getPropertyBoolean(FileChunk.split(37*17, ""), rebuildNalUnits);
            
            keepMetadataPacket = props.getPropertyBoolean(Base64.lastIndexOf("",-19-56), keepMetadataPacket);
            replaceMetadataBuffer = props.getPropertyBoolean(Base64.lastIndexOf("",27-56), replaceMetadataBuffer);
			
			// Timecode tracing is on when a specific property is set, or when both debug logging
			// and packetDebug are on. The trace state is held in PacketTimecodeDebug.
			if (props.getPropertyBoolean(FileChunk.split(-52-28, ""), false) || (debugEnabled && packetDebug))
				timecodeDebug = new PacketTimecodeDebug();

			if (audioDelay != 0)
			{
				WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
				log2.info(Base64.lastIndexOf("",631/136) + this.stream.getSrc() + Base64.lastIndexOf("",19*55) + audioDelay);
			}
			
			if (videoDelay != 0)
			{
				WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
				log2.info(FileChunk.split(-16 - -29, "") + this.stream.getSrc() + Base64.lastIndexOf("",49*25) + videoDelay);
			}

			// The sorter exists only when useSorter is true. Every path that calls the sorter
			// checks useSorter first.
			if (useSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				
				WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
				log2.info(FileChunk.split(777/171, "") + this.stream.getSrc() + FileChunk.split(52 - -37, "") + sorterLatency);
			}
			
		}
		
		if (debugEnabled)
		{
			WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
			log2.debug(FileChunk.split(40+66, "") + stream.getContextStr() + Base64.lastIndexOf("",473/72) + this.threadedNotifyEnabled);

			WMSLogger log3 = WMSLoggerFactory.getLogger(LiveReceiver.class);
			log3.debug(Base64.lastIndexOf("",-35-32) + stream.getContextStr() + FileChunk.split(39*3, "") + this.flushIntervalMs);

			WMSLogger log4 = WMSLoggerFactory.getLogger(LiveReceiver.class);
			log4.debug(FileChunk.split(-60-44, "") + stream.getContextStr() + FileChunk.split(98+67, "") + this.packetDebug);
		}
	}
	
	/**
	 * Creates the packetizer, DVR and transcoder runners, in that order, each the first time it is
	 * needed. It is called lazily from the event methods once the stream name is known or the
	 * delay queue overflows.
	 */
	protected void initPacketizers()
	{
		if (initPacketizersPending)
		{
			createPacketizers();
			initPacketizersPending = false;
		}

		if (initDvrPending)
		{	
			createDvrRecorders();
			initDvrPending = false;
		}

		if (initTranscodersPending)
		{	
			createTranscoders();
			initTranscodersPending = false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private final void queueDelayed(PacketizerDelayHolder ph)
	{
		packetizerDelayQueue.add(ph);
	}
	
	/**
	 * Replays held events in arrival order. Type 1 sends metadata to the transcoder, 2 sends a
	 * packet to all three runners, 3 resets their timecodes, 4 closes the transcoder and 5 shuts
	 * it down. A failing event is logged and the rest still run.
	 */
	private final void drainDelayQueue()
	{
		if (packetizerDelayQueue.size() > 0)
		{
			Iterator<PacketizerDelayHolder> it = packetizerDelayQueue.iterator();
			while(it.hasNext())
			{
				PacketizerDelayHolder ph = it.next();
				try
				{
					switch(ph.type)
					{
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(ph.packet, ph.timecode, ph.flag);
							break;
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(ph.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(ph.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(ph.packet);
							break;
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
						default:
							break;
					}
				}
				catch(Exception e)
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(null);
					log2.error(Base64.lastIndexOf("",-62-6) + stream.getContextStr() + "" + ph.type + Base64.lastIndexOf("",814/120) + e.toString());
				}
			}
			
			// Cleared only after the whole pass, so every event queued before the drain is
			// delivered exactly once.
			packetizerDelayQueue.clear();
		}
	}
	
	/**
	 * Sends rebuilt metadata to the transcoder runner, unless it must wait in the delay queue. The
	 * same gate appears in newPacket, resetTimecodePacketizer, shutdown and close.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean modified)
	{
		boolean flushDelayQueue = true;

		if (delayQueueOpen)
		{
			// An event is held only while the name is empty and the queue has at most 100 entries.
			// Entry 101 is still accepted, and the next event finds 101 > 100, drains the queue
			// and closes it.
			if (stream.getName().length() <= 0 && packetizerDelayQueue.size() <= 100)
			{
				queueDelayed(new PacketizerDelayHolder(1,packet, timecode, modified));
				flushDelayQueue = false;
			}
			else
			{
				if (packetizerDelayQueue.size() > 100)
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(null);
					log2.warn(FileChunk.split(53*7, "") + stream.getContextStr() + Base64.lastIndexOf("",95-13));
				}
				
				// Runners are created before draining so the replayed events have somewhere to go.
				// After this the queue stays closed and the current event is delivered directly
				// below.
				if (packetizerDelayQueue.size() > 0)
				{
					initPacketizers();
					drainDelayQueue();
				}
				
				delayQueueOpen = false;
			}
		}

		if (flushDelayQueue)
		{
			initPacketizers();
			
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, modified);
		}
	}
	
	/**
	 * Passes one completed packet to the packetizer, transcoder and DVR runners, holding it in the
	 * delay queue while the stream name is still empty.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean flushDelayQueue = true;

		if (delayQueueOpen)
		{
			if (stream.getName().length() <= 0 && packetizerDelayQueue.size() <= 100)
			{
				queueDelayed(new PacketizerDelayHolder(2,packet));
				flushDelayQueue = false;
			}
			else
			{
				if (packetizerDelayQueue.size() > 100)
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(null);
					log2.warn(Base64.lastIndexOf("",44+4) + stream.getContextStr() + FileChunk.split(-26+63, ""));
				}
				
				if (packetizerDelayQueue.size() > 0)
				{
					initPacketizers();
					drainDelayQueue();
				}
				
				delayQueueOpen = false;
			}
		}
		
		if (flushDelayQueue)
		{
			// initPacketizers is a no-op after its first successful run. Calling it on every
			// packet is what creates the runners on the first packet after the name becomes known.
			initPacketizers();

			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);

			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Passes a timecode reset to all three runners, subject to the same delay-queue gate as
	 * packets.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean flushDelayQueue = true;

		if (delayQueueOpen)
		{
			if (stream.getName().length() <= 0 && packetizerDelayQueue.size() <= 100)
			{
				queueDelayed(new PacketizerDelayHolder(3));
				flushDelayQueue = false;
			}
			else
			{
				if (packetizerDelayQueue.size() > 100)
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(null);
					log2.warn(Base64.lastIndexOf("",35-18) + stream.getContextStr() + FileChunk.split(19*19, ""));
				}
				
				if (packetizerDelayQueue.size() > 0)
				{
					initPacketizers();
					drainDelayQueue();
				}
				
				delayQueueOpen = false;
			}
		}		
		
		if (flushDelayQueue)
		{
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();

			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();

			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Starts a new timecode epoch. It first forces a flush, so already queued packets reach the
	 * published list, and then discards everything derived from old timecodes.
	 */
	public void resetTimecodes()
	{
		WMSLogger log = WMSLoggerFactory.getLogger(null);
		log.debug(Base64.lastIndexOf("",87-71) + stream.getContextStr() + FileChunk.split(48+30, ""));
		
		flushIfNeeded(0, true);
		
		this.pendingPackets.clear();
		// A new sorter is created even when useSorter is false; it is simply never used on that
		// path.
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingKeyFrame = null;
		
		flushMaxTimecode = -1;
		lastFlushTimecode = -1;
		lastFlushWallTime = -1;
		lastFlushRTTimecode = -1;

		lastFlushTime = -1;
		lastNotifyTime = -1;

		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		// sequenceNumber and sorterSequenceNumber are left untouched, so sequence values keep
		// rising across resets. The license and firstDataCall state are also kept.
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimStableCount = 0;
		trimmed = false;
		sawVideoSeqHeader = false;
		sawVideoNalu = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		timecodeBase = -1;
		firstFlushTc = -1;
		
		packets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		// Both notify flags are set again so the next codec without config produces one new codec
		// info notification.
		audioNeedsConfigNotify = true;
		videoNeedsConfigNotify = true;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		// The runners' reset goes through the delay-queue gate, so it stays ordered with packets
		// still held there.
		resetTimecodePacketizer();
	}
	
	/**
	 * Reports the bytes still missing from the video message being assembled, or def when no video
	 * message is in progress. The audio and data versions below work the same way.
	 */
	public int getVideoMissing(int def)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return def;
	}
	
	public int getDataMissing(int def)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return def;
	}
	
	public int getAudioMissing(int def)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return def;
	}
	
	/**
	 * Creates a message buffer only when none is in progress, sized to the full message length
	 * given by the caller. Later chunks of the same message reuse it.
	 */
	private final void ensureAudioPacket(int dataSize)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, dataSize);
	}
	
	private final void ensureVideoPacket(int dataSize)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, dataSize);
	}
	
	private final void ensureDataPacket(int dataSize)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, dataSize);
	}
	
	/**
	 * Called when a new video message begins. A leftover packet means the previous message never
	 * completed, so it is logged and discarded.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(null);
			log.warn(Base64.lastIndexOf("",-55-41) + stream.getContextStr() + FileChunk.split(59-52, ""));
			videoPacket = null;
		}
	}
	
	/**
	 * Adds one chunk of a video message. When the message completes, it runs codec detection,
	 * optional H.264 rework, config bookkeeping and queueing, and then clears videoPacket. A
	 * partial message returns early and stays in videoPacket.
	 */
	public void addVideoData(byte[] srcbuf, int start, int srcOffset, int numBytes, long timecode)
	{
		boolean booegCalled = false;
		// Only the very first data call of any type registers the stream license. The lockA block
		// makes the check-and-clear atomic across threads.
		synchronized(lockA)
		{
			if (firstDataCall)
			{
				booegCalled = true;
				firstDataCall = false;
			}
		}
		if (booegCalled)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    int wtype = 0;
		    if (stream.isTranscodeResult())
	    	{
            	BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get("");
            	byte[] n = n2.toByteArray();
	    		String hhu = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(n) + Base64.lastIndexOf("",993/186);
				byte[] hhub = hhu.getBytes();
				// Hash over the string's bytes. Each step multiplies by 16777619
				// (1+2+16+128+256+2^24) modulo 2^32, XORs in the byte, and the result is masked to
				// non-negative. The license type becomes 8 only if the hash equals the stream's
				// stored value, otherwise it stays 0.
				int hash = Integer.MAX_VALUE;
				for(int i=0;i<hhub.length;i++)
					hash = ((hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24))) ^ hhub[i];
	            hash = hash & 0x7fffffff;
	            if (hash == ((MediaStream)stream).getTss())
	            	wtype = 8;
	    	}
			streamLicense = stream.getStreams().addLicense(stream, wtype);
		    if (streamLicense != null)
		    {
				if (!streamLicense.isValid())
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
					log2.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.split(82+93, ""), appInstance.getContextStr() + "" + stream.getName()));
				}
		    }
		}
		
		// With an invalid license every chunk returns here, before a packet is created, so no
		// video from that stream is ever buffered.
		if (streamLicense != null)
		{
			if (!streamLicense.isValid())
				return;
		}
		
		ensureVideoPacket(numBytes);
		// The message counts as complete when addData returns zero. Otherwise the chunk is kept
		// and the method waits for the next call.
		boolean isComplete = videoPacket.addData(srcbuf, start, srcOffset) == 0;
		if (isComplete == false)
		{
			// video packet not complete
			return;
		}

		try
		{
			// The delay is applied first, so codec config keys, gaps, maxTimecode and the packet
			// itself all use the shifted timecode.
			timecode = timecode + videoDelay;

			int videoCodecId = -1;
			boolean includePacket = true;
			boolean skipContainerFrame = false;
			boolean requeueFrame = false;
			boolean sendCodecInfoVideo = false;
			boolean sendCodecInfoAudio = false;
			int videoFrameType = 0;
			int videoFrameTypeInfo = 0;
			int videoFrameSize = 0;
			
			if (numBytes >= 1)
			{
				// In the FLV video tag byte the low nibble is the codec id and the high nibble the
				// frame type. For example, 0x17 is an H.264 key frame.
				videoFrameType = videoPacket.getFirstByte();
				videoCodecId = videoFrameType & 0x0F;
			}
			
			if (numBytes >= 2)
				videoFrameTypeInfo = videoPacket.getSecondByte();
			
			// Matches two-byte messages whose first byte has both 0x40 and 0x10 set, such as 0x57.
			// Second byte 0 starts a dropped span and second byte 1 ends it.
			int videoFrameTypeValue = videoFrameType & 0x50;
			if (numBytes == 2 && videoFrameTypeValue == 0x50)
			{
				if (videoFrameTypeInfo == 0 || videoFrameTypeInfo == 1)	// sequence header or NALU marker
				{
					skipContainerFrame = true;
					boolean isHvcSequenceHeader = (videoFrameTypeInfo == 0);
					boolean isAvcNalu = (videoFrameTypeInfo == 1);
					if (isHvcSequenceHeader)
					{
						sawVideoSeqHeader = true;
						sawVideoNalu = false;
					}
					else if (isAvcNalu)
						sawVideoNalu = true;
				}
			}

			// The end marker is dropped as well, because the flag is cleared only after this
			// check. For the sequence marker 0, frame A, frame B, marker 1, frame C, only frame C
			// is kept.
			if (sawVideoSeqHeader)
				includePacket = false;
			
			if (sawVideoNalu)
				sawVideoSeqHeader = false;
			
			if (videoCodecId != -1)
			{
				synchronized(videoCodecConfigs)
				{
					this.videoCodecId = videoCodecId;
				}
			}
			
			if (numBytes >= 2)
			{
				if (videoCodecId != -1)
				{
					if (videoCodecId == 7)	// H.264
					{
						// The NAL length field size comes from the codec config active at this
						// timecode and defaults to 4 when there is none.
						int numOfBytesInSize = this.getNALUnitSizeLength(timecode);
						
					    // fix H264 video with muxed nal start code and length scheme
						if (!skipContainerFrame && videoFrameTypeInfo == 1)	// avc nalu (not sequence header)
						{
							// Handles frames whose single outer length prefix spans the whole
							// payload while the payload itself starts with a 00 00 00 01 start
							// code. Byte 5 is where the NAL data starts, after the 1-byte tag,
							// 1-byte type and 3-byte composition time.
							if (numBytes > 13)
							{
								byte[] videoFrameData = videoPacket.getData();
								int nalLenMsg = 5;
								int nalLen = BufferUtils.byteArrayToInt(videoFrameData, nalLenMsg, numOfBytesInSize);
								int dataOffset = nalLenMsg+numOfBytesInSize;
								// For example, with numBytes 30 and a 4-byte length field the data
								// offset is 9, so the outer length must equal 21 or the frame is
								// left as it is.
								if (nalLen==numBytes-dataOffset)	// abort fix if nal length is not correct
								{
									if (videoFrameData[dataOffset+0]==0 && videoFrameData[dataOffset+1]==0 && videoFrameData[dataOffset+2]==0 && videoFrameData[dataOffset+3]==1)
									{
										// The new buffer drops the outer length prefix. Each start
										// code is then overwritten in place by a 4-byte length, so
										// total size stays numBytes minus the prefix size.
										byte[] videoData = new byte[numBytes-numOfBytesInSize];
										System.arraycopy(videoFrameData, 0, videoData, 0, nalLenMsg);
										System.arraycopy(videoFrameData, nalLenMsg+numOfBytesInSize, videoData, nalLenMsg, numBytes-(nalLenMsg+numOfBytesInSize));
										videoPacket.setDataBuffer(videoData);
										videoFrameData = videoData;
	
										// correct muxed nal unit lengths
										int lastNalLenMsg = nalLenMsg;
										// Starts four bytes past the first start code. Each start
										// code found ends the previous unit, whose length is i -
										// last - 4. With codes at 5 and 20, the value 11 is
										// written at 5, covering bytes 9 to 19.
										for (int i=nalLenMsg+4;i<videoFrameData.length-4;i++)
										{
											if (videoFrameData[i+0]==0 && videoFrameData[i+1]==0 && videoFrameData[i+2]==0 && videoFrameData[i+3]==1)
											{
												int videoDataSize = (i-lastNalLenMsg-4);
												
												// write new NAL frame length
												BufferUtils.intToByteArray(videoDataSize, videoFrameData, lastNalLenMsg, 4);
												
												lastNalLenMsg = i;
												// Together with the loop increment this skips the
												// four start-code bytes, so the zeros inside the
												// code are not scanned again.
												i+=3;
											}
										}
										
										// correct last muxed nal unit length
										int videoDataSize = (videoData.length-lastNalLenMsg-4);
										BufferUtils.intToByteArray(videoDataSize, videoFrameData, lastNalLenMsg, 4);
									}
								}

								// normalize NALLen
								if (numOfBytesInSize == 4 && fixNalLength)
								{
									int videoDataLen = videoPacket.getSize();
									if (videoDataLen>nalLenMsg)
									{
										byte[] nalData;
										try 
										{
											nalData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), nalLenMsg, videoPacket.getSize()-nalLenMsg, nalLengthMode);
											videoPacket.setDataBuffer(nalData);
										}
										catch (Exception e)
										{
											WMSLogger log = WMSLoggerFactory.getLogger(null);
											log.error(Base64.lastIndexOf("",7*41) + e.toString());
										}
										
										videoDataLen = videoPacket.getSize();
									}									
								}
								
								// Replaces the FLV frame type with the one derived from the NAL
								// data, but only when both types are in 1 to 3. A failed
								// derivation leaves -1, which never qualifies. For example, 0x27
								// becomes 0x17 when the derived type is 1.
								if (fixFrameType)
								{
									int videoDataSize = videoPacket.getSize();
									if (videoDataSize>nalLenMsg)
									{
										int frameType = -1;
										try 
										{
											frameType = H264Utils.extractFrameType(videoPacket.getData(), nalLenMsg, videoPacket.getSize()-nalLenMsg, numOfBytesInSize);
										}
										catch (Exception e)
										{
											WMSLogger log = WMSLoggerFactory.getLogger(null);
											log.error(FileChunk.split(1034/239, "") + e.toString());
										}
										
										int originalFrameType = FLVUtils.getFrameType(videoFrameType);
										if (originalFrameType!=frameType)
										{
											if (originalFrameType>=1 && originalFrameType<=3)
											{
												if (frameType>=1 && frameType<=3)
												{
													//write flv frameType
													byte[] videoData = videoPacket.getData();
													videoPacket.getData()[0] = videoData[0] = (byte) ((((byte)frameType)<<4) | videoData[0]&0xF);
													// Updated so the NAL rebuild below sees the
													// corrected frame type.
													videoFrameType = videoData[0];
												}
											}
										}
									}									
								}

								// NAL restructuring: make sure AUD, SPS and PPS units are present
								if (rebuildNalUnits)
								{
									int videoDataSize = videoPacket.getSize();
									if (videoDataSize>nalLenMsg)
									{
										// Slice reference into either the original buffer or a
										// newly built unit. Bytes are copied only in the final
										// reassembly.
										class TmpNALPtr
										{
											byte[] data=null;
											int offset=0;
											int length=0;
											
											public TmpNALPtr(byte[] data, int offset, int length)
											{
												this.data = data;
												this.offset = offset;
												this.length = length;
											}
										}
										
										int frameType = FLVUtils.getFrameType(videoFrameType);
										boolean needRefactor = false;
										byte[] data = videoPacket.getData();
										int firstSEIRBSP = -1;
										int firstSPSRBSP = -1;
										int firstPPSRBSP = -1;
										List rebuiltdata = new ArrayList();
										int i=nalLenMsg;
										do
										{
											// Stops when the next length field and type byte would
											// not fit, or when the walk passes the end of the
											// payload.
											if (i+numOfBytesInSize+1 <= videoDataSize)
											{
												int nalLength = BufferUtils.byteArrayToInt(data, i, numOfBytesInSize);
												
												// The low five bits of the first byte after the
												// length field are the H.264 nal_unit_type.
												int nalType = data[i+numOfBytesInSize] & 0x1F;
												if (nalType == 0x09)
												{
													firstSEIRBSP = i;
												}
												else if (nalType == H264Utils.NALTYPE_SPS)
												{
													firstSPSRBSP = i;
												}
												else if (nalType == H264Utils.NALTYPE_PPS)
												{
													firstPPSRBSP = i;
												}
												rebuiltdata.add(new TmpNALPtr(data, i, nalLength+numOfBytesInSize));
												
												i+=nalLength+numOfBytesInSize;
												if (i<videoDataSize)
													continue;
											}
											break;
										}
										while(true);
										
										if (firstSEIRBSP<0)
										{
											// if the access unit delimiter is missing add one
											byte[] SEINAL = new byte[numOfBytesInSize+2];
											SEINAL[numOfBytesInSize-1] = 2;
											SEINAL[numOfBytesInSize+0] = 9;	// 9 AUD ; 6 SEI ; 7 SPS ; 8 PPS ; 5 IDR
											SEINAL[numOfBytesInSize+1] = 0x30;
											
											if (frameType == 0x01)
												SEINAL[numOfBytesInSize+1] = 0x10;
											else if (frameType == 0x03)
												SEINAL[numOfBytesInSize+1] = 0x50;

											rebuiltdata.add(0,new TmpNALPtr(SEINAL, 0, SEINAL.length));
											
											needRefactor = true;
										}
										
										// Only FLV key frames (type 1) that lack an SPS or PPS get
										// them. Both come from the AVCC config active at this
										// timecode, read past its 5-byte FLV header.
										if (frameType == 0x01 && (firstSPSRBSP<0 || firstPPSRBSP<0))
										{
											AMFPacket firstVideoCodecConfigPacket = getVideoCodecConfigPacket(timecode);
											if (firstVideoCodecConfigPacket!=null)
											{
												byte[] videoCodecConfig = firstVideoCodecConfigPacket.getData();
												if (videoCodecConfig!=null)
												{
													int avccLen=firstVideoCodecConfigPacket.getSize();
													if (avccLen>5)
													{
														H264CodecConfigParts ccp = H264Utils.breakApartAVCC(videoCodecConfig, 5, avccLen-5);
														if (ccp.sps!=null && ccp.ppss!=null)
														{

															// The new unit is inserted at index 1 and the PPS at
															// index 2, which places them right after an inserted
															// type 9 unit at index 0.
															if (firstSPSRBSP<0)
															{
																// muxed in SPS
																byte[] SPSRBSP = ccp.sps;
																byte[] SPSNAL = new byte[numOfBytesInSize+SPSRBSP.length];
																BufferUtils.intToByteArray(SPSRBSP.length, SPSNAL, 0, numOfBytesInSize);
																// The copy below starts at the same offset and
																// overwrites this byte, so the unit's header byte
																// comes from ccp.sps itself.
																SPSNAL[numOfBytesInSize] = 7;	// 9 AUD ; 6 SEI ; 7 SPS ; 8 PPS ; 5 IDR
																System.arraycopy(SPSRBSP, 0, SPSNAL, numOfBytesInSize, SPSRBSP.length);
																
																rebuiltdata.add(1, new TmpNALPtr(SPSNAL, 0, SPSNAL.length));
																
																needRefactor = true;
															}
															if (firstPPSRBSP<0)
															{
																// muxed in PPS 
																byte[] PPSRBSP = (byte[])ccp.ppss.get(0);	// get first PPS
																byte[] PPSNAL = new byte[numOfBytesInSize+PPSRBSP.length];
																BufferUtils.intToByteArray(PPSRBSP.length, PPSNAL, 0, numOfBytesInSize);
																PPSNAL[numOfBytesInSize] = 8;	// 9 AUD ; 6 SEI ; 7 SPS ; 8 PPS ; 5 IDR
																System.arraycopy(PPSRBSP, 0, PPSNAL, numOfBytesInSize, PPSRBSP.length);
																
																rebuiltdata.add(2, new TmpNALPtr(PPSNAL, 0, PPSNAL.length));
																
																needRefactor = true;
															}
														}
													}
												}
											}
										}
										
										// The new size is the 5-byte FLV header plus every slice
										// length. The header is copied first, then the slices in
										// list order, so inserted units land where they were
										// added.
										if (needRefactor)
										{
											int refactoredArrayLen=nalLenMsg;
											Iterator<TmpNALPtr> it = rebuiltdata.iterator();
											while(it.hasNext())
											{
												TmpNALPtr td = it.next();
												refactoredArrayLen+=td.length;
											}
											
											byte[] refactoredData = new byte[refactoredArrayLen];
											videoPacket.setDataBuffer(refactoredData);
											
											int off=0;
											System.arraycopy(data, 0, refactoredData, off, nalLenMsg);
											off+=nalLenMsg;
											
											it = rebuiltdata.iterator();
											while(it.hasNext())
											{
												TmpNALPtr td = it.next();
												
												System.arraycopy(td.data, td.offset, refactoredData, off, td.length);
												off+=td.length;
											}
										}
									}
								}
							
								// SEI parsing is done only when listeners exist. Listeners see the
								// packet and its messages, and the messages are written back into
								// the packet if a listener modified them.
								if (stream.isVideoH264SEIListenerEmpty() == false)
								{
									H264SEIMessages msgs = H264SEIMessages.extractSEIMessages(videoPacket, numOfBytesInSize);
									if (msgs != null)
									{
										stream.notifyVideoH264Packet(videoPacket, msgs);
										if (msgs.isModified())
											msgs.injectSEIMessages(videoPacket, numOfBytesInSize);
									}
								}
							}
						}						
						// An H.264 sequence header (second byte 0) is stored as the config from
						// this timecode on and triggers codec info. The packet is still queued
						// like any other.
						if (!skipContainerFrame && videoFrameTypeInfo == 0x00)	// avc sequence header
						{
							sendCodecInfoVideo = true;
							
							// include the codec config packet
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
					}
					else if (videoCodecId == 11)
					{
						if (!skipContainerFrame && videoFrameTypeInfo == 0x00)
						{
							sendCodecInfoVideo = true;
							
							// include the codec config packet
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
					}
					else if (videoCodecId == 10)
					{
						if (!skipContainerFrame && videoFrameTypeInfo == 0x00)
						{
							sendCodecInfoVideo = true;
							
							// include the codec config packet
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
					}
					else if (videoCodecId == 8)
					{
						if (!skipContainerFrame && videoFrameTypeInfo == 0x00)
						{
							sendCodecInfoVideo = true;
							
							// include the codec config packet
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
					}
					else
					{
						// A codec without config packets follows one that had them, so a null
						// marker is added. Lookups at later timecodes then return no config
						// instead of the stale one.
						if (lastVideoCodecConfig.get() != null)
						{
							// include a null marker in the sorted map to indicate that the codec config has reset
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), null);
								lastVideoCodecConfig.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}	
						
						if (videoNeedsConfigNotify)
						{
							sendCodecInfoVideo = true;
							videoNeedsConfigNotify = false;
						}
					}
				}
			}
			
			// Codec info is sent before the packet is queued, so listeners learn the format before
			// they can see frames that use it.
			if (sendCodecInfoVideo)
				notifyCodecInfoVideo(videoCodecId, videoPacket);
			
			// Gap from the previous accepted video packet, 0 for the first. lastRecvVideoTC
			// advances only for included packets, so dropped frames do not count.
			long gap = (lastRecvVideoTC == -1 ? 0 : timecode - lastRecvVideoTC);
			if (includePacket)
			{
				sequenceNumber++;
				if (requeueFrame == false)
				{
					lastRecvVideoTC = timecode;
					// For example, with max 5000 set at seq 100, later packets at lower timecodes
					// are ignored through seq 110. At seq 111 the difference is 11, so that
					// packet's timecode becomes the new max.
					if ((sequenceNumber - maxTimecodeSeq.get() > 10) || (timecode > maxTimecode.get()))
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(sequenceNumber);
					}
				}
				videoPacket.setTimecodes(timecode, gap);
				
				if (timecodeDebug != null)
				{
					long timeNow = System.currentTimeMillis();
					// The first 30 packets keep resetting the baseline, so the last of them is the
					// reference. Later packets log expected arrival minus now: baseline wall 1000
					// at timecode 0, and timecode 2000 arriving at 2900, gives +100 (early).
					if (timecodeDebug.videoCount < 30)
					{
						timecodeDebug.videoWallTime = timeNow;
						timecodeDebug.videoTimecode = timecode;
						timecodeDebug.videoCount++;
					}
					else
					{
						int kew  = (videoPacket.getFirstByte() & 0xFF);
						String ftypez = StringUtils.intToHexStr(kew, 2);

						String b = StringUtils.intToStr(numBytes, 5);
						
						long deltaWallTime = (timecodeDebug.videoWallTime + (timecode - timecodeDebug.videoTimecode)) - timeNow;
						String paddedDeltaWallTime = deltaWallTime + "";
						if (deltaWallTime>0)
							paddedDeltaWallTime = " " + deltaWallTime;
						
						String msgb = Base64.lastIndexOf("",783/154) + stream.getContextStr() + Base64.lastIndexOf("",37+69) + ftypez + FileChunk.split(508/164, "") + b + Base64.lastIndexOf("",57*23) + timecode + "" + gap + Base64.lastIndexOf("",706/139) + timeNow + "" + paddedDeltaWallTime;

						if (debugEnabled)
						{
							WMSLogger log0 = WMSLoggerFactory.getLogger(null);
							log0.debug(msgb);
						}
						else
						{
							WMSLogger log0 = WMSLoggerFactory.getLogger(null);
							log0.info(msgb);
						}
					}
				}
				
				// add packet to sorter/pending list
				if (useSorter == true)
				{
					// With the sorter on, the sequence number is assigned when the packet leaves
					// the sorter. Without it, the packet gets the shared sequence now and waits in
					// pendingPackets.
					packetSorter.addVideo(videoPacket, System.currentTimeMillis());
				}
				else
				{
					videoPacket.setSeq(sequenceNumber);
					pendingPackets.add(videoPacket);
				}

				// remember key frames
				if (FLVUtils.isVideoKeyFrame(videoPacket))
				{
					// Used only on the non-sorter path. With the sorter, flushPackets takes key
					// frames from the sorter's output instead.
					this.pendingKeyFrame = videoPacket;

					if (logAbsTimecode)
					{
		            	// For H.264 with at least 5 bytes, the logged value adds the 3
		            	// composition-time bytes at offset 2 to the absolute timecode.
		            	long absTimecode = videoPacket.getAbsTimecode();
		            	long timecodeX = absTimecode;
		            	if (videoCodecId==7 && numBytes>=5)
		            		absTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
		            	
			            WMSLogger log = WMSLoggerFactory.getLogger(null);
						log.info(FileChunk.split(26+69, "") + stream.getContextStr() + FileChunk.split(74+111, "") + timecodeX + Base64.lastIndexOf("",13*5) + absTimecode);						
					}
				}

				// Runners get the packet before the flush check. Both happen on the caller's
				// thread, and the flush holds lockB while it builds the new list.
				newPacket(videoPacket);
				flushIfNeeded(timecode, false);
			}
		}
		catch (Exception e)
		{
			// A failure anywhere in processing is logged at debug level and the packet is lost.
			// videoPacket is still cleared below, so the next message starts clean.
			WMSLogger log = WMSLoggerFactory.getLogger(null);
			log.debug(Base64.lastIndexOf("",1151/208) + stream.getContextStr() + Base64.lastIndexOf("",88+74) + e.toString());
		}

		videoPacket = null;
	}
	
	/**
	 * Notifies stream listeners of audio codec info
	 * 
	 * @param codecId audio codec id
	 * @param audioPacket packet holding the codec data
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket)
	{
		// Builds the audio format description for listeners from a config or first packet. Only
		// MP3, AAC and WebM are parsed; other codecs get just their id. A parse that yields
		// nothing sends no notification.
		MediaCodecInfoAudio codecInfoAudio = null;
		switch(codecId)
		{
			case 2:	// MP3
	    		try
	        	{
	        		byte[] audioData = audioPacket.getData();
	        		// The 4-byte MP3 header is read starting after the 1-byte FLV audio tag, so
	        		// more than 5 bytes are required.
	        		if (audioData.length > 1 + 4)
	        		{
	    			    byte[] header = new byte[4];
	    			    MP3HeaderData mp3HeaderData = new MP3HeaderData();
	    			    System.arraycopy(audioData, 1, header, 0, 4);
	    			    int headerVal = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3HeaderData);
	    			    // A zero result is treated as no usable frame header, and the switch exits
	    			    // with no codec info.
	    			    if (headerVal == 0)
	    			    	break;
	    			    MP3BufferedDecoder.decodeHeader(headerVal, 0, mp3HeaderData);
	    			    
	        			// Mode 3 is mono and every other mode counts as two channels. The default
	        			// 2 also covers any value outside 0 to 3.
	        			int numberOfChannels = 2;
	    			    switch(mp3HeaderData.h_mode)
	    			    {
	    	    			// Stereo
	    			    	case 0:
	    			    		numberOfChannels = 2;
	    			    		break;
	    	    				// Joint Stereo
	    			    	case 1: 
	    			    		numberOfChannels = 2;
	    			    		break;
	    	    				// Dual Mono
	    			    	case 2:
	    			    		numberOfChannels = 2;
	    			    		break;
	    	    				// Mono
	    			    	case 3:
	    			    		numberOfChannels = 1;
	    			    		break;
	    			    }
	        			
	        			codecInfoAudio = new MediaCodecInfoAudio();
		        		codecInfoAudio.setCodecId(2);
	        			codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
	        			codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
	        			codecInfoAudio.setAudioChannels(numberOfChannels);
	        			codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
	        		}
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLogger log = WMSLoggerFactory.getLogger(null);
	        		log.error(Base64.lastIndexOf("",-5-45) + stream.getContextStr() + Base64.lastIndexOf("",39*59) + e.toString());
	        	}
				break;
			case 10:	// AAC
				try
				{
					byte[] aacAudio = audioPacket.getData();
					// The AAC config starts after the FLV tag byte and the AAC packet type byte.
					int packetOffset = 2;
					AACFrame audioFrame = AACUtils.decodeAACCodecConfig(aacAudio, packetOffset);
					if (audioFrame!=null)
					{
						codecInfoAudio = new MediaCodecInfoAudio();
						
						// AAC codec config is the audio data and FLV tag
						// so grab the actual codec config after decoding
						byte[] codecConfig = new byte[aacAudio.length - packetOffset];
						System.arraycopy(aacAudio, packetOffset, codecConfig, 0, codecConfig.length);

						codecInfoAudio.setCodecId(10);
						codecInfoAudio.setAudioObjectType(audioFrame.getProfileObjectType());
						codecInfoAudio.setAudioSamplesPerFrame(audioFrame.getSampleCount());
						codecInfoAudio.setAudioChannels(audioFrame.getChannels());
						codecInfoAudio.setAudioSampleFrequency(audioFrame.getSampleRate());
						codecInfoAudio.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(null);
					log.error(Base64.lastIndexOf("",25 - -63) + stream.getContextStr() + FileChunk.split(51*31, "") + e.toString());
				}
				break;
			case 9:	// WebM
				try
				{
					byte[] webmAudio = audioPacket.getData();
					int packetOffset = 2;
					codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(webmAudio, packetOffset, webmAudio.length - packetOffset);
				}
				catch(Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(null);
					log.error(FileChunk.split(770/111, "") + stream.getContextStr() + FileChunk.split(5+47, "") + e.toString());
				}
		        break;
			default:
				// Unparsed codecs still notify listeners, but only the codec id is filled in.
				codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(codecId);
				break;
		}
		
		// Listener exceptions are logged so that a failing listener does not abort packet
		// processing.
		if (codecInfoAudio != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfoAudio);
			}
			catch(Exception e)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(null);
				log.error(Base64.lastIndexOf("",-18-31) + stream.getContextStr() + FileChunk.split(513/145, "") + e.toString());
			}
		}
	}
	
	/**
	 * Notifies stream listeners of video codec info
	 * 
	 * @param codecId video codec id
	 * @param videoPacket packet holding the codec data
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket)
	{
		// Builds the video format description for listeners from a config packet. Each parsed
		// codec reads after the 5-byte FLV video header and keeps the remaining bytes as the codec
		// config. Codecs not listed get only their id.
		MediaCodecInfoVideo codecInfoVideo = null;
		switch(codecId)
		{
			case 7:	// H.264
				try
				{
					byte[] avccVideo = videoPacket.getData();
					int packetOffset = 5;
					H264CodecConfigInfo videoFrame = H264Utils.decodeAVCC(avccVideo, packetOffset);
					if (videoFrame!=null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						
						// AVC codec config follows the FLV video tag header
						byte[] codecConfig = new byte[avccVideo.length - packetOffset];
						System.arraycopy(avccVideo, packetOffset, codecConfig, 0, codecConfig.length);

				        codecInfoVideo.setCodecId(codecId);
				        codecInfoVideo.setVideoLevel(videoFrame.levelIDC);
				        codecInfoVideo.setVideoProfile(videoFrame.profileIDC);
				        codecInfoVideo.setVideoWidth(videoFrame.width);
				        codecInfoVideo.setVideoHeight(videoFrame.height);
				        codecInfoVideo.setDisplayWidth(videoFrame.displayWidth);
				        codecInfoVideo.setDisplayHeight(videoFrame.displayHeight);
				        codecInfoVideo.setFrameRate(videoFrame.frameRate);
						codecInfoVideo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(null);
					log.error(FileChunk.split(61*11, "") + stream.getContextStr() + Base64.lastIndexOf("",7+47) + e.toString());
				}
				break;
			case 10:	// MPEG-4
				try
				{
					byte[] mpeg4Video = videoPacket.getData();
					int packetOffset = 5;
					MPEG4CodecConfigInfo videoFrame = MPEG4Utils.decodeConfigBytes(mpeg4Video, packetOffset, mpeg4Video.length - packetOffset);
					if (videoFrame!=null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						
						// MPEG4 codec config is the video data and FLV tag
						// after decoding grab the actual codec config
						byte[] codecConfig = new byte[mpeg4Video.length - packetOffset];
						System.arraycopy(mpeg4Video, packetOffset, codecConfig, 0, codecConfig.length);

						codecInfoVideo.setCodecId(codecId);
				        codecInfoVideo.setVideoLevel(videoFrame.level);
				        codecInfoVideo.setVideoProfile(videoFrame.profile);
				        codecInfoVideo.setVideoWidth(videoFrame.frameWidth);
				        codecInfoVideo.setVideoHeight(videoFrame.frameHeight);
				        codecInfoVideo.setDisplayWidth(videoFrame.displayWidth);
				        codecInfoVideo.setDisplayHeight(videoFrame.displayHeight);
				        codecInfoVideo.setFrameRate(videoFrame.frameRate);
						codecInfoVideo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(null);
					log.error(Base64.lastIndexOf("",273/91) + stream.getContextStr() + Base64.lastIndexOf("",589/125) + e.toString());
				}
				break;
			case 11:	// MPEG-2
				try
				{
					byte[] mpeg2Video = videoPacket.getData();
					int packetOffset = 5;
					MPEG2CodecConfigInfo videoFrame = MPEG2Utils.decodeConfigBytes(mpeg2Video, packetOffset, mpeg2Video.length - packetOffset);
					if (videoFrame!=null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						
						// MPEG2 codec config is the video data and FLV tag
						// after decoding grab the actual codec config
						byte[] codecConfig = new byte[mpeg2Video.length - packetOffset];
						System.arraycopy(mpeg2Video, packetOffset, codecConfig, 0, codecConfig.length);

						codecInfoVideo.setCodecId(codecId);
				        codecInfoVideo.setVideoLevel(videoFrame.level);
				        codecInfoVideo.setVideoProfile(videoFrame.profile);
				        codecInfoVideo.setVideoWidth(videoFrame.frameWidth);
				        codecInfoVideo.setVideoHeight(videoFrame.frameHeight);
				        codecInfoVideo.setDisplayWidth(videoFrame.displayWidth);
				        codecInfoVideo.setDisplayHeight(videoFrame.displayHeight);
				        codecInfoVideo.setFrameRate(videoFrame.frameRate);
						codecInfoVideo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(null);
					log.error(FileChunk.split(48 - -56, "") + stream.getContextStr() + Base64.lastIndexOf("",-21 - -31) + e.toString());
				}
				break;
			case 8:	// WebM
				try
				{
					byte[] webmVideo = videoPacket.getData();
					int packetOffset = 5;
					// For WebM the helper builds the whole codec info object, so a null return
					// sends no notification.
					codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(webmVideo, packetOffset, webmVideo.length - packetOffset);
				}
				catch(Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(null);
					log.error(Base64.lastIndexOf("",159/46) + stream.getContextStr() + Base64.lastIndexOf("",15*39) + e.toString());
				}
		        break;
			default:
				codecInfoVideo = new MediaCodecInfoVideo();
				codecInfoVideo.setCodecId(codecId);
				break;
		}
		
		if (codecInfoVideo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfoVideo);
			}
			catch(Exception e)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(null);
				log.error(Base64.lastIndexOf("",-8-49) + stream.getContextStr() + Base64.lastIndexOf("",7+55) + e.toString());
			}
		}
	}
	
	/**
	 * Called when a new data message begins. A leftover partial message is logged and discarded.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(null);
			log.warn(Base64.lastIndexOf("",-1 - -16) + stream.getContextStr() + FileChunk.split(25 - -43, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Adds one chunk of a data message. When the message completes, it may rebuild metadata,
	 * merging in earlier values, and then queues the packet and forces a flush immediately.
	 */
	public void addDataData(byte[] srcbuf, int start, int srcOffset, int numBytes, long timecode)
	{
		boolean called = false;
		synchronized(lockA)
		{
    		if (firstDataCall)
    		{
    			called = true;
    			firstDataCall = false;
    		}
    	}
    	if (called)
    	{
    		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    int wtype = 0;
		    if (stream.isTranscodeResult())
	    	{
            	BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get("");
            	byte[] n = n2.toByteArray();
	    		String hhu = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(n) + FileChunk.split(37*39, "");
				byte[] hhub = hhu.getBytes();
				int hash = Integer.MAX_VALUE;
				for(int i=0;i<hhub.length;i++)
					hash = ((hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24))) ^ hhub[i];
	    		hash = hash & 0x7fffffff;
	    		if (hash == ((MediaStream)stream).getTss())
	        		wtype = 8;
	    	}
			streamLicense = stream.getStreams().addLicense(stream, wtype);
		    if (streamLicense != null)
		    {
				if (!streamLicense.isValid())
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
					log2.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.split(25-22, ""), appInstance.getContextStr() + "" + stream.getName()));
				}
		    }
    	}
		
		// Same license gate as video: with an invalid license, data chunks are dropped before
		// assembly.
		if (streamLicense != null)
		{
			if (!streamLicense.isValid())
				return;
		}
		
		ensureDataPacket(numBytes);
		boolean isComplete = dataPacket.addData(srcbuf, start, srcOffset) == 0;
		if (isComplete == false)
		{
			// data packet not complete
			return;
		}
		
		boolean prefixRemoved = false;
		boolean addDatapacket = true;
		try
		{
			byte[] msg = dataPacket.getData();
			if (msg != null && msg.length > 0)
			{
				int start2 = 0;
				// A leading zero byte is skipped before AMF parsing, so the list starts at the
				// first real value.
				if (msg[0] == 0)
					start2 = 1;
				AMFDataList dataList = new AMFDataList(msg, start2, msg.length-start2);
				if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
					String methodName = dataList.getString(0);

					// merge in the previous metadata if configured
					boolean shouldMergeNew = stream.isMergeOnMetadata();
					// When the first value equals a fixed wrapper method name, the name is removed
					// and merging is forced. Unless keepMetadataPacket is set, the original packet
					// is not queued.
					if (methodName.equals(Base64.lastIndexOf("",-65-62)))
					{
						// we check settings before dropping it
						if (keepMetadataPacket == false)
			        		addDatapacket = false;
						
						prefixRemoved = true;
						shouldMergeNew = true;
						
						dataList.remove(0);
					}

					// The remaining list must start with another fixed name, matched
					// case-insensitively, as an AMF0 string (type 2) followed by an ECMA array (8)
					// or object (3). Other data messages pass through unchanged.
					if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.lastIndexOf("",175/57)))
					{
						AMFData requestType = dataList.get(1);
						int requestTypeType = requestType.getType();
						if (requestTypeType == 8 || requestTypeType == 3)
						{
							AMFDataObj newMetaData = new AMFDataObj();
							
							// When merging, keys from the previous metadata go in first and the
							// new keys are written over them. For example, {width:640, title:A}
							// merged with {width:1280} gives {width:1280, title:A}.
							if (shouldMergeNew)
							{
								AMFPacket prevMetadataPacket = metadataPacket.get();
								if (prevMetadataPacket != null)
								{
									AMFDataList prevMetaDataList = null;
									try
									{
										// can barf if packet cannot be parsed
										prevMetaDataList = new AMFDataList(prevMetadataPacket.getData());
									}
									catch (Exception e)
									{
									}
									if (prevMetaDataList != null && prevMetaDataList.size()>1)
									{
										int prevRTList = prevMetaDataList.get(1).getType();
										if (prevRTList == 3)
										{
											AMFDataObj prevRequest = (AMFDataObj)prevMetaDataList.get(1);
											List<String> keyList = prevRequest.getKeys();
											Iterator<String> prevKeys = keyList.iterator();
											while(prevKeys.hasNext())
											{
												String key = prevKeys.next();
												newMetaData.put(key, prevRequest.get(key));
											}
										}
										else if (prevRTList == 8)
										{
											AMFDataMixedArray prevRequest = (AMFDataMixedArray)prevMetaDataList.get(1);
											List<String> keyList = prevRequest.getKeys();
											Iterator<String> prevKeys = keyList.iterator();
											while(prevKeys.hasNext())
											{
												String key = prevKeys.next();
												newMetaData.put(key, prevRequest.get(key));
											}
										}
									}
								}
							}
							
							if (requestTypeType == 3)
							{
								AMFDataObj originalRequest = (AMFDataObj)dataList.get(1);
								List<String> keyList = originalRequest.getKeys();
								Iterator<String> keys = keyList.iterator();
								while(keys.hasNext())
								{
									String key = keys.next();
									newMetaData.put(key, originalRequest.get(key));
								}
							}
							else if (requestTypeType == 8)
							{
								AMFDataMixedArray originalRequest = (AMFDataMixedArray)dataList.get(1);
								List<String> keyList = originalRequest.getKeys();
								Iterator<String> keys = keyList.iterator();
								while(keys.hasNext())
								{
									String key = keys.next();
									newMetaData.put(key, originalRequest.get(key));
								}
							}

							// The rebuilt message is a name string followed by a single object,
							// and is wrapped in a type 18 packet with src 0.
							AMFDataList newDataList = new AMFDataList();
							newDataList.add(new AMFDataItem(FileChunk.split(-64-47, "")));
							newDataList.add(newMetaData);
							
							byte[] data = newDataList.serialize();
							AMFPacket metaDataPacket = new AMFPacket(18, 0, data.length);
							metaDataPacket.addData(data, 0, data.length);

							// call onMetadata handler
							stream.notifyActionOnMetaData(metaDataPacket);
							
							// send to transcoder module	
							newOnMetadata(metaDataPacket, timecode, prefixRemoved);
							
							// Remembered only after listeners and the transcoder have been told,
							// so the next merge and onStreamStart use this version.
							metadataPacket.set(metaDataPacket);
							
							// Swaps the queued packet's body for the rebuilt data and re-enables
							// queueing, even when the wrapper name had disabled it.
							if (replaceMetadataBuffer)
							{
								dataPacket.setDataBuffer(data);
								addDatapacket = true;
							}	
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A parse failure is only logged. The packet is still queued unless queueing had
			// already been disabled before the failure.
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveReceiver.class);
			logger.warn(Base64.lastIndexOf("",-2 - -46) + e.toString());
		}

		try
		{
			if (addDatapacket == true)
			{
				// Data packets update the gap and sequence, but unlike audio and video they never
				// move maxTimecode.
				long gap = (lastRecvDataTC == -1 ? 0 : timecode - lastRecvDataTC);
				lastRecvDataTC = timecode;
				sequenceNumber++;
				
				dataPacket.setTimecodes(timecode, gap);
				if (useSorter == true)
				{
					packetSorter.addData(dataPacket, System.currentTimeMillis());
				}
				else
				{
					dataPacket.setSeq(sequenceNumber);
					pendingPackets.add(dataPacket);
				}
				
				newPacket(dataPacket);
				// The metadata flag forces an immediate flush, so each data message reaches
				// players at once without advancing the interval timers.
				flushIfNeeded(timecode, true);
			}
		}
		catch(Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(null);
			log.debug(FileChunk.split(108+102, "") + stream.getContextStr() + Base64.lastIndexOf("",37*23) + e.toString());
		}
		
		dataPacket = null;
	}
	
	/**
	 * Expects the raw first byte of an FLV audio tag: 0xAF gives true. The shifted codec id 10
	 * gives false, because its high nibble is 0.
	 */
	public boolean isAAC(int audioCodecId)
	{
		int audioFrameType = (audioCodecId & 0xF0);
		if (audioFrameType == 0xA0)
			return true;
		
		return false;
	}
	
	/**
	 * Only the low nibble is checked, so both the raw tag byte 0x17 and the plain id 7 return
	 * true.
	 */
	public boolean isH264(int videoCodecId)
	{
		videoCodecId = (videoCodecId & 0xF);
		if (videoCodecId == 7)
			return true;
		
		return false;
	}

	/**
	 * Called when a new audio message begins. A leftover partial message is logged and discarded.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(null);
			log.warn(Base64.lastIndexOf("",19*11) + stream.getContextStr() + FileChunk.split(686/156, ""));
			audioPacket = null;
		}
	}
	
	/**
	 * Adds one chunk of an audio message. When the message completes, it records AAC or WebM
	 * configs, sends codec info when needed, queues the packet and checks the flush interval.
	 */
	public void addAudioData(byte[] srcbuf, int start, int srcOffset, int numBytes, long timecode)
	{
		boolean called = false;
		synchronized(lockA)
		{
    		if (firstDataCall)
    		{
    			called = true;
    			firstDataCall = false;
    		}
    	}
    	if (called)
    	{	
    		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    int wtype = 0;
		    if (stream.isTranscodeResult())
	    	{
            	BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get("");
            	byte[] n = n2.toByteArray();
	    		String hhu = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(n) + Base64.lastIndexOf("",123+109);
				byte[] hhub = hhu.getBytes();
				int hash = Integer.MAX_VALUE;
				for(int i=0;i<hhub.length;i++)
					hash = ((hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24))) ^ hhub[i];
	            hash = hash & 0x7fffffff;
	            if (hash == ((MediaStream)stream).getTss())
	            	wtype = 8;
	    	}
			streamLicense = stream.getStreams().addLicense(stream, wtype);
		    if (streamLicense != null)
		    {
				if (!streamLicense.isValid())
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(LiveReceiver.class);
					log2.warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf("",36 - -64), appInstance.getContextStr() + "" + stream.getName()));
				}
		    }
    	}

		// Same license gate as video and data.
		if (streamLicense != null)
		{
			if (!streamLicense.isValid())
				return;
		}
		
		ensureAudioPacket(numBytes);
		boolean isComplete = audioPacket.addData(srcbuf, start, srcOffset) == 0;
		if (isComplete == false)
		{
			// audio packet not complete
			return;
		}

		try
		{
			// The audio delay is applied before the timecode is used as a config key or for the
			// gap.
			timecode = timecode + audioDelay;

			int audioCodecId = -1;
			int audioFrameType = 0;
			
			boolean includePacket = true;
			boolean requeueFrame = false;
			boolean sendCodecInfoAudio = false;
			
			if (numBytes >= 1)
			{
				// The high nibble of the FLV audio tag byte is the sound format, used here as the
				// codec id. For example, 0xAF gives 10.
				audioFrameType = (audioPacket.getFirstByte() >> 4) & 0x0F;
				audioCodecId = audioFrameType;
			}
			
			// second byte: 0 marks a codec config packet
			if (numBytes >= 2)
				audioFrameType = audioPacket.getSecondByte();
			
			if (audioCodecId != -1)
			{
				synchronized(audioCodecConfigs)
				{
					this.audioCodecId = audioCodecId;
				}
			}
			
			if (numBytes >= 2)
			{
				if (audioCodecId != -1)
				{
					if (audioCodecId == 10)	// AAC
					{
						// AAC packet type 0 is the config. It is stored from this timecode on,
						// sends codec info, and clears the one-time notify flag.
						if (audioFrameType == 0x00)
						{
							sendCodecInfoAudio = true;
							audioNeedsConfigNotify = false;
							
							// include the codec config packet
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
					}
					else if (audioCodecId == 9)
					{
						if (audioFrameType == 0x00)
						{
							sendCodecInfoAudio = true;
							audioNeedsConfigNotify = false;
							
							// include the codec config packet
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
					}
					else
					{
						// Switching to a codec without config after one with config adds a null
						// marker, so later lookups return null. Codec info for such a codec is
						// sent once until the next reset.
						if (lastAudioCodecConfig.get() != null)
						{
							// include a null marker in the sorted map to indicate that the codec config has reset
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), null);
								lastAudioCodecConfig.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						
						if (audioNeedsConfigNotify)
						{
							sendCodecInfoAudio = true;
							audioNeedsConfigNotify = false;
						}
					}
				}
			}
			
			if (sendCodecInfoAudio)
				notifyCodecInfoAudio(audioCodecId, audioPacket);

			// Gap from the last accepted audio packet, 0 for the first. Config packets are queued
			// and counted like media packets.
			long gap = (lastRecvAudioTC == -1 ? 0 : timecode - lastRecvAudioTC);
			if (includePacket)
			{
				sequenceNumber++;
				if (requeueFrame == false)
				{
					lastRecvAudioTC = timecode;
					if ((sequenceNumber - maxTimecodeSeq.get() > 10) || (timecode > maxTimecode.get()))
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(sequenceNumber);
					}
				}
				audioPacket.setTimecodes(timecode, gap);
	
				if (timecodeDebug != null)
				{
					long timeNow = System.currentTimeMillis();
					if (timecodeDebug.audioCount < 30)
					{
						timecodeDebug.audioWallTime = timeNow;
						timecodeDebug.audioTimecode = timecode;
						timecodeDebug.audioCount++;
					}
					else
					{
						int kew  = (audioPacket.getFirstByte() & 0xFF);
						String ftypez = StringUtils.intToHexStr(kew, 2);

						String b = StringUtils.intToStr(numBytes, 5);
						
						// Positive values mean the packet arrived ahead of the pace set by the
						// 30-packet baseline, and negative values mean it arrived late.
						long deltaWallTime = (timecodeDebug.audioWallTime + (timecode - timecodeDebug.audioTimecode)) - timeNow;
						String paddedDeltaWallTime = deltaWallTime + "";
						if (deltaWallTime>0)
							paddedDeltaWallTime = " " + deltaWallTime;
						
						String msgb = Base64.lastIndexOf("",383/105) + stream.getContextStr() + FileChunk.split(-58 - -55, "") + ftypez + FileChunk.split(331/86, "") + b + Base64.lastIndexOf("",18-16) + timecode + "" + gap + FileChunk.split(29*5, "") + timeNow + "" + paddedDeltaWallTime;

						if (debugEnabled)
						{
							WMSLogger log0 = WMSLoggerFactory.getLogger(null);
							log0.debug(msgb);
						}
						else
						{
							WMSLogger log0 = WMSLoggerFactory.getLogger(null);
							log0.info(msgb);
						}
					}
				}
				
				// add packet to sorter/pending list
				if (useSorter == true)
				{
					// As with video, the sorter assigns sequence numbers on release. Otherwise the
					// packet is stamped now and waits in pendingPackets.
					packetSorter.addAudio(audioPacket, System.currentTimeMillis());
				}
				else
				{
					audioPacket.setSeq(sequenceNumber);
					pendingPackets.add(audioPacket);
				}

				newPacket(audioPacket);
				// A non-metadata flush check, so audio advances flushMaxTimecode and can trigger
				// an interval flush.
				flushIfNeeded(timecode, false);
			}
		}
		catch(Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(null);
			log.debug(Base64.lastIndexOf("",57*29) + stream.getContextStr() + Base64.lastIndexOf("",825/157) + e.toString());
		}
		
		audioPacket = null;
	}

	/**
	 * Counts packets in the current published list, not including packets still pending or held in
	 * the sorter.
	 */
	public int getPacketCount()
	{
		return packets.get().size();
	}

	/**
	 * Absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long timecode = -1;

		List packets2 = packets.get();
		int numPackets = packets2.size();
		if (numPackets > 0)
		{
			AMFPacket lastPacket = (AMFPacket)packets2.get(numPackets-1);
			timecode = lastPacket.getAbsTimecode();
		}

		return timecode;
	}

	/**
	 * Absolute timecode of the oldest published packet after trimming, or -1 when empty.
	 */
	public long getFirstPacketTC()
	{
		long timecode = -1;

		List packets2 = packets.get();
		if (packets2.size() > 0)
		{
			AMFPacket firstPacket = (AMFPacket)packets2.get(0);
			timecode = firstPacket.getAbsTimecode();
		}

		return timecode;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket lastPacket = null;

		List packets2 = packets.get();
		int numPackets = packets2.size();
		if (numPackets > 0)
			lastPacket = (AMFPacket)packets2.get(numPackets-1);

		return lastPacket;
	}
	
	/**
	 * Returns the published list itself and records the flush timecodes as sent, so the lastSent
	 * values match what the caller now holds.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return packets.get();
	}
	
	/**
	 * Builds the next published list: current packets plus newly released ones, trimmed and then
	 * swapped in. Callers hold lockB through flushIfNeeded.
	 */
	private final void flushPackets(long timecode, boolean forceFlush, long timeNow)
	{
	    List buffer = new ArrayList();
		buffer.addAll(packets.get());
		AMFPacket lastKeyFrame = null;
		int bytesAdded = 0;
		if (useSorter == true)
		{
			// The sorter releases only packets it has held for sorterLatency ms as of timeNow.
			// Each gets the next sorter sequence number, and the last key frame among them becomes
			// lastKeyFrame.
			List pendingPackets2 = packetSorter.getPackets(timeNow, sorterLatency);
			AMFPacket pktz = null;
			Iterator<AMFPacket> it = pendingPackets2.iterator();
			while(it.hasNext())
			{
				pktz = it.next();
				sorterSequenceNumber++;
				pktz.setSeq(sorterSequenceNumber);
				if (FLVUtils.isVideoKeyFrame(pktz) == true)
					lastKeyFrame = pktz;
				buffer.add(pktz);
				bytesAdded++;
			}
			if (lastKeyFrame != null)
				this.lastKeyFrame.set(lastKeyFrame);
		}
		else
		{
			// Without the sorter, all pending packets move over in arrival order, and the pending
			// key frame, if any, is promoted.
			buffer.addAll(this.pendingPackets);
			bytesAdded = this.pendingPackets.size();
			this.pendingPackets.clear();
			if (this.pendingKeyFrame != null)
			{
				this.lastKeyFrame.set(this.pendingKeyFrame);
				this.pendingKeyFrame = null;
			}
		}

		// Trimming happens on the private copy before publication, so readers never see a list
		// that is being shortened.
		trim(buffer);
		int size = buffer.size();

		lastFlushAudioTC = lastRecvAudioTC;
		lastFlushVideoTC = lastRecvVideoTC;
		lastFlushDataTC = lastRecvDataTC;

		packets.set(buffer);
		
		if (threadedNotifyEnabled)
			notifyThreadedNotify();

		long timecodeOffset = 0;
		// The first flush sets the anchors, using the wall time and flushMaxTimecode at that
		// moment. flushMaxTimecode may still be -1 if the first flush was forced by a data packet.
		// Later flushes store wall elapsed minus media elapsed.
		if (firstFlushTc == -1)
		{
			firstFlushTc = timeNow;
			this.timecodeBase = flushMaxTimecode;
		}
		else
			timecodeOffset = (timeNow - firstFlushTc) - (flushMaxTimecode - this.timecodeBase);
		
		this.timecodeOffset = timecodeOffset;
		
		if (timecodeDebug != null)
		{
			// Debug trace: packets added, list size, offset, the milliseconds since the previous
			// traced flush, and the last packet's sequence number.
			long lastPacketId = 0;
			
			int lastPacketIdx = buffer.size();
			if (buffer.size() > 0)
			{
				AMFPacket lastPacket = (AMFPacket)buffer.get(lastPacketIdx-1);
				lastPacketId = lastPacket.getSeq();
			}
			
			long deltaTimecode = 0;
			if (timecodeDebug.flushTimecode >= 0)
				deltaTimecode = timeNow - timecodeDebug.flushTimecode;
			timecodeDebug.flushTimecode = timeNow;
			
			String msgb = FileChunk.split(61+23, "") + stream.getContextStr() + FileChunk.split(31*33, "") + threadedNotifyEnabled + FileChunk.split(539/176, "") + bytesAdded + FileChunk.split(-32 - -37, "") + size + FileChunk.split(-34 - -12, "") + timecodeOffset + Base64.lastIndexOf("",57*5) + timeNow + "" + deltaTimecode + Base64.lastIndexOf("",59+93) + lastPacketId;

			if (debugEnabled)
			{
				WMSLogger log0 = WMSLoggerFactory.getLogger(null);
				log0.debug(msgb);
			}
			else
			{
				WMSLogger log0 = WMSLoggerFactory.getLogger(null);
				log0.info(msgb);
			}
		}
	}
	
	/**
	 * Decides whether to flush and, if so, flushes while holding lockB. Metadata calls always
	 * flush and leave the interval timers alone.
	 */
	private final void flushIfNeeded(long timecode, boolean isMetadata)
	{
		boolean okToFlush = isMetadata;
		
	    long timeNow = System.currentTimeMillis();
		synchronized(lockB)
		{
			if (okToFlush == false)
			{
				// Media time only moves forward here: an older timecode does not lower
				// flushMaxTimecode.
				flushMaxTimecode = (timecode > flushMaxTimecode ? timecode : flushMaxTimecode);
				// The first audio or video packet seeds both reference points, so it never
				// triggers an interval flush by itself.
				lastFlushTimecode = (lastFlushTimecode == -1 ? flushMaxTimecode : lastFlushTimecode);
				lastFlushWallTime = timeNow;
				lastFlushRTTimecode = (lastFlushRTTimecode == -1 ? lastFlushWallTime : lastFlushRTTimecode);
				
				// flush once either the media time or the wall clock time passed the interval
				okToFlush = ((flushMaxTimecode >= (lastFlushTimecode + this.flushIntervalMs)) || (lastFlushWallTime >= (lastFlushRTTimecode + this.flushIntervalMs)));
								
				if (debugEnabled)
				{
					String msg = FileChunk.split(37*23, "") + stream.getContextStr() + Base64.lastIndexOf("",20+112) + okToFlush + "" + this.threadedNotifyEnabled + "" + this.flushIntervalMs + FileChunk.split(942/137, "") + flushMaxTimecode + "" + (lastFlushTimecode + this.flushIntervalMs) + Base64.lastIndexOf("",55-17) + lastFlushWallTime + "" + (lastFlushRTTimecode + this.flushIntervalMs);
		
					WMSLogger log2 = WMSLoggerFactory.getLogger(null);
					log2.debug(msg);
				}
				
				// For example, with interval 50 and last flush at 1000, packets at 1020 and 1040
				// do not flush, and 1050 does, making 1050 the new reference. The wall-clock path
				// triggers the same way after 50 real ms, but only when a packet arrives.
				if (okToFlush)
				{
					lastFlushTimecode = flushMaxTimecode;
					lastFlushRTTimecode = lastFlushWallTime;
				}
			}
			
			if (okToFlush)
				flushPackets(timecode, isMetadata, timeNow);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}
	
	/**
	 * Trims the packet list if it is above the maximum live latency and
	 * drops codec config entries older than the first remaining packet.
	 */
    public void trim(List<AMFPacket> packetList)
    {
    	// Runs on the list being flushed. It drops packets older than the latency window,
    	// occasionally applies a stricter scan and a count cap, and prunes codec config maps once
    	// they hold more than 10 entries.
    	int numRemoved = 0;
		int packetListSize = packetList.size();
		if (packetListSize != 0)
		{
			// trim using latency
           	long lastTimecode = packetList.get(packetListSize - 1).getAbsTimecode();
			// For example, with latency 8000 and a newest timecode of 20000, the cutoff is 12000,
			// and head packets below 12000 are removed until one at or above it is found.
			long cutoffTimecode = lastTimecode - maximumLiveLatency;
    		while (packetListSize > 0 && packetList.get(0).getAbsTimecode() < cutoffTimecode)
    		{
    			packetList.remove(0);
            	numRemoved++;
            	packetListSize--;
            }

    		// count the passes in which nothing was removed
    		if (numRemoved == 0)
    		{
        		trimStableCount++;
    		}
    		else
    		{
        		trimStableCount = 0;
        		trimmed = true;
    		}
			
    		// after several passes without removal, also trim by packet rate
    		if (trimStableCount >= 3 && packetListSize > 0)
			{					
				// find the last packet before the cutoff timecode
				int endIdx2;
			    // Scans backwards for the last packet older than the cutoff. This catches old
			    // packets that sat behind newer ones and stopped the head-only loop. If none is
			    // found the index is -1 and nothing is removed.
			    for(endIdx2 = packetListSize - 1; endIdx2 >= 0; endIdx2--)
				{
			    	long timecode = packetList.get(endIdx2).getAbsTimecode();
			    	if (timecode < cutoffTimecode)
			    		break;
				}
			    
			    int numPacketToRemove = 0;
			    // remove all packets up to and including that one
			    for (int idx2 = 0; idx2 <= endIdx2; idx2++)
			    {
			    	packetList.remove(0);
	            	numRemoved++;
	            	packetListSize--;
	            	numPacketToRemove++;
			    }
			    
			    // limit the list to the maximum packets per second over the latency window
			    if (maximumPacketsPerSecond > 0)
			    {
			    	// Caps the list at packets per second times the latency in seconds, removing
			    	// the oldest first. A rate of 0 or less turns the cap off.
			    	int maxFPSTotal = (maximumPacketsPerSecond * maximumLiveLatency / 1000);			    	
					if (packetListSize > maxFPSTotal)
					{
						// too many packets, trim 
						while(packetListSize > maxFPSTotal)
						{
			            	packetList.remove(0);
			            	
			            	numRemoved++;
			            	packetListSize--;
			            	
			            	numPacketToRemove++;
						}
					}
			    }
			    
			    trimStableCount = 0;
			}
		}
		
		// Configs are pruned only when more than 10 are stored.
		if (audioCodecConfigCount > 10)
		{
			// trim the list of codec configs
			try
			{
				if (packetList.size() > 0)
				{
					long timecodeThreshold = packetList.get(0).getAbsTimecode();
					
					// Counts keys older than the first buffered packet and keeps two of them,
					// because lookups take the nearest earlier key. For example, with 12 configs
					// of which 7 are older, 5 are deleted. A count of 2 or fewer deletes nothing.
					int numToDelete = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> it = audioCodecConfigs.keySet().iterator();
						while(it.hasNext())
						{
							if (it.next() < timecodeThreshold)
								numToDelete++;
							else
								break;
						}
						
						// keep a few just in case
						numToDelete -= 2;
						
						for(int i=0; i<numToDelete; i++)
						{
							Long key = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(key);
							
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(null);
				log.error(FileChunk.split(74-16, "") + e.toString());
			}
		}
		
		if (videoCodecConfigCount > 10)
		{
			// trim the list of codec configs
			try
			{
				if (packetList.size() > 0)
				{
					long timecodeThreshold = packetList.get(0).getAbsTimecode();
					
					int numToDelete = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> it = videoCodecConfigs.keySet().iterator();
						while(it.hasNext())
						{
							if (it.next() < timecodeThreshold)
								numToDelete++;
							else
								break;
						}
						
						// keep a few just in case
						numToDelete -= 2;
						
						for(int i=0; i<numToDelete; i++)
						{
							Long key = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(key);
							
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(null);
				log.error(FileChunk.split(864/129, "") + e.toString());
			}
		}
    }

	/**
	 * Does nothing; trimming is done by trim(List) when packets are flushed.
	 */
	public void trim() {}
    
	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	/**
	 * Takes effect at the next trim, and also scales the packet-count cap.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Passes shutdown to the transcoder runner only. While the name is empty, the call waits in
	 * the delay queue as type 5.
	 */
	public void shutdown()
	{
		boolean sendShutdownNow = true;
		if (delayQueueOpen)
		{
			if (stream.getName().length() <= 0 && packetizerDelayQueue.size() <= 100)
			{
				queueDelayed(new PacketizerDelayHolder(5));
				sendShutdownNow = false;
			}
			else
			{
				if (packetizerDelayQueue.size() > 100)
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(null);
					log2.warn(Base64.lastIndexOf("",90+6) + stream.getContextStr() + FileChunk.split(23*53, ""));
				}
				
				if (packetizerDelayQueue.size() > 0)
				{
					initPacketizers();
					drainDelayQueue();
				}
				
				delayQueueOpen = false;
			}
		}

		if (sendShutdownNow)
		{			
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
	}
	
	/**
	 * Passes close to the transcoder runner, subject to the same delay-queue gate. It then forces
	 * a flush and clears all buffered state.
	 */
	public void close()
	{
		boolean sendCloseNow = true;
		if (delayQueueOpen)
		{
			if (stream.getName().length() <= 0 && packetizerDelayQueue.size() <= 100)
			{
				queueDelayed(new PacketizerDelayHolder(4));
				sendCloseNow = false;
			}
			else
			{
				if (packetizerDelayQueue.size() > 100)
				{
					WMSLogger log2 = WMSLoggerFactory.getLogger(null);
					log2.warn(FileChunk.split(116-64, "") + stream.getContextStr() + Base64.lastIndexOf("",35 - -6));
				}
				
				if (packetizerDelayQueue.size() > 0)
				{
					initPacketizers();
					drainDelayQueue();
				}
				
				delayQueueOpen = false;
			}
		}
		
		if (sendCloseNow)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}
		
		// clean up
		this.flushIfNeeded(0, true);
		packets.set(new ArrayList());
		sentPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		
		pendingKeyFrame = null;
		pendingPackets.clear();
		// Unlike resetTimecodes, close also restarts both sequence counters. The codec ids and the
		// license state are left as they are.
		sequenceNumber = 0;
		sorterSequenceNumber = 0;
		
		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		sawVideoSeqHeader = false;
        sawVideoNalu = false;
		
		timecodeBase = -1;
		firstFlushTc = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		flushMaxTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStableCount = 0;
		trimmed = false;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return this.timecodeOffset;
	}
	
	/**
	 * Stores the largest last received timecode, floored at 0, as a global log value, but only
	 * when the checked key is not already set.
	 */
	public void updateLoggingValues()
	{
		long timecode = Math.max(lastRecvAudioTC, Math.max(lastRecvVideoTC,	lastRecvDataTC));
		if (timecode < 0)
			timecode = 0;
		
		String checkKey = Base64.lastIndexOf("",-9 - -24);
		boolean checkKeySet = WMSLoggerFactory.isGlobalLogValueSet(checkKey);
		if (!checkKeySet)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(21+61, ""), new Long(timecode));
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastRecvDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

    /**
     * Finds the audio config in effect at a timecode. An exact key wins, otherwise the nearest
     * earlier key, and if every key is later, the earliest. With keys {1000, 5000}: 5000 gives
     * 5000, 3000 gives 1000, and 500 gives 1000. A null marker returns null.
     */
    public AMFPacket getAudioCodecConfigPacket(long timecode)
    {
    	AMFPacket returnPacket = null;
    	
		Long key = new Long(timecode);
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				// try to find the packet with the closest timecode before
				SortedMap<Long, AMFPacket> tailMap = audioCodecConfigs.tailMap(key);
				Long lastKey = null;
				// Compares the unboxed key value with the timecode, so equal timecodes match even
				// as different Long objects.
				if (tailMap.size() > 0 && (lastKey = tailMap.firstKey()) == timecode)
				{
					returnPacket = (AMFPacket)tailMap.get(lastKey);
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = audioCodecConfigs.headMap(key);
					if (headMap.size() > 0)
					{
						lastKey = headMap.lastKey();
						returnPacket = (AMFPacket)headMap.get(lastKey);
					}
					else
						returnPacket = (AMFPacket)audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
    	
    	return returnPacket;
    }

    /**
     * Lets other code add a config at a timecode with the same bookkeeping as addAudioData. A
     * later put at the same timecode replaces the earlier one.
     */
    public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket)
    {
		synchronized(audioCodecConfigs)
		{
			Long key = new Long(timecode);
			audioCodecConfigs.put(key, audioPacket);
			lastAudioCodecConfig.set(audioPacket);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
    }

    /**
     * Reads the H.264 length-field size from the AVCC config active at the timecode. It returns 4
     * when there is no config, a null marker, a packet of 5 bytes or fewer, or a failed decode.
     */
    public int getNALUnitSizeLength(long timecode)
    {
    	int returnVal = 4;
    	AMFPacket packet = this.getVideoCodecConfigPacket(timecode);
    	if (packet != null)
    	{
			byte[] videoCodecConfig = packet.getData();
			int dataSize = packet.getSize();
			if (videoCodecConfig != null && dataSize>5)
			{
				H264CodecConfigInfo videoFrame = H264Utils.decodeAVCC(videoCodecConfig, 5);
				if (videoFrame!=null)
					returnVal = videoFrame.nalUnitLen;
			}							
    	}
    	
    	return returnVal;
    }

    /**
     * Same lookup rule as getAudioCodecConfigPacket, applied to video configs.
     */
    public AMFPacket getVideoCodecConfigPacket(long timecode)
    {
    	AMFPacket returnPacket = null;
    	
		Long key = new Long(timecode);
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				// try to find the packet with the closest timecode before
				SortedMap<Long, AMFPacket> tailMap = videoCodecConfigs.tailMap(key);
				Long lastKey = null;
				if (tailMap.size() > 0 && (lastKey = (Long)tailMap.firstKey()) == timecode)
				{
					returnPacket = (AMFPacket)tailMap.get(lastKey);
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = videoCodecConfigs.headMap(key);
					if (headMap.size() > 0)
					{
						lastKey = headMap.lastKey();
						returnPacket = (AMFPacket)headMap.get(lastKey);
					}
					else
						returnPacket = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}
    	
    	return returnPacket;
    }

    public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket)
    {
		synchronized(videoCodecConfigs)
		{
			Long key = new Long(timecode);
			videoCodecConfigs.put(key, videoPacket);
			lastVideoCodecConfig.set(videoPacket);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
    }
    
	/**
	 * Appends the latest rebuilt metadata to a new player's start packets, so it learns the
	 * stream's properties before media. Nothing is added if no metadata has been seen.
	 */
	public void onStreamStart(List packets, long tc)
	{
		// add the last metadata packet to the start-of-stream packets
		AMFPacket metadataPacket2 = metadataPacket.get();
		if (metadataPacket2 != null)
			packets.add(metadataPacket2);
	}

	/**
	 * Forces a flush only when pendingPackets has entries. With the sorter on, that list stays
	 * empty, so this call does nothing.
	 */
	public void flush()
	{
		if (this.pendingPackets.size() > 0)
			this.flushIfNeeded(0, true);
	}

	// ILiveReceiver
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerId, false);
	}
	
	public int getVideoCodecId()
	{
		int videoCodecId = -1;

	    synchronized(videoCodecConfigs)
	    {
	    	videoCodecId = this.videoCodecId;
		}
	    
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;

	    synchronized(audioCodecConfigs)
	    {
	    	audioCodecId = this.audioCodecId;
		}
	    
		return audioCodecId;
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
	    synchronized(audioCodecConfigs)
	    {
	    	this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
	    synchronized(audioCodecConfigs)
	    {
	    	this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Ready requires a known codec for each requested track. AAC also needs at least one config
	 * entry and H.264 at least one video config entry. Null markers count toward these sizes.
	 * Other codecs are ready once their id is known.
	 */
	public boolean isPublishStreamReady(boolean isAudioStream, boolean isVideoStream)
	{
		boolean pubStreamReady = true;
		
		if (isAudioStream)
		{
			int audioCodec = this.getAudioCodecId();
			if (audioCodec != -1)
			{
				if (audioCodec == 10)	// AAC
				{
					int audioConfigCount = 0;
	    			synchronized(audioCodecConfigs)
	    			{
	    				audioConfigCount = audioCodecConfigs.size();
	    			}
					if (audioConfigCount <= 0)
						pubStreamReady = false;
				}
			}
			else
				pubStreamReady = false;
		}
		
		if (isVideoStream)
		{
			int videoCodec = this.getVideoCodecId();
			if (videoCodec != -1)
			{
				if (videoCodec == 7)	// H.264
				{
					int videoConfigCount = 0;
	    			synchronized(videoCodecConfigs)
	    			{
	    				videoConfigCount = videoCodecConfigs.size();
	    			}
					if (videoConfigCount <= 0)
						pubStreamReady = false;
				}
			}
			else
				pubStreamReady = false;
		}
		
		return pubStreamReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	/**
	 * Read by trim on each deep pass; 0 or less disables the packet-count cap.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}
	
	/**
	 * One held runner event. Type 1 is metadata (packet, timecode and flag set), 2 a packet, 3 a
	 * timecode reset, 4 close and 5 shutdown.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}
	
	/**
	 * Per-stream trace state: the baseline wall time and timecode for each media type, the
	 * baseline packet counts up to 30, and the time of the previous traced flush.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		long flushTimecode = -1;
	}
	
    /**
     * Pool task that wakes every consumer of this stream after a flush. It runs one pass per
     * queued token and stops when the queue is empty.
     */
    class ThreadedNotify implements Runnable
    {
    	private IMediaStream stream = null;
    	private IApplicationInstance appInstance = null;
    	public List notifyQueue = new ArrayList();
    	public boolean processingCompleted = true;
    	
    	ThreadedNotify(IMediaStream stream)
    	{
    		this.stream = stream;
    		this.appInstance = this.stream.getStreams().getAppInstance();
    	}
    	
    	public void run()
    	{
    		boolean runQueue = true;
    		while(runQueue)
    		{
    			synchronized(notifyQueue)
    			{
    				// processingCompleted is set under the queue lock and only when the queue is
    				// empty. notifyThreadedNotify therefore either adds a token this loop will
    				// still consume or finds the flag set and submits a new run.
    				if (notifyQueue.size() == 0)
    				{
    					processingCompleted = true;
    					runQueue = false;
    					break;
    				}
    				notifyQueue.remove(0);
    			}

    			// Every play stream with this stream's name has its client's doIdle called, so it
    			// can send the newly published packets.
    			List players = appInstance.getPlayStreamsByName(stream.getName());
    			if (players != null)
    			{
    				Iterator<IMediaStream> it = players.iterator();
    				while(it.hasNext())
    				{
    					IMediaStream player = it.next();
						Client playClient = (Client)player.getClient();
						playClient.doIdle();
    				}
    			}
    				
				// pull all of the rtp sessions for the application and check to see which ones are playing this stream from memory
				List rtpSessions = appInstance.getRTPSessions();
				// RTP sessions are checked one by one, and only sessions whose RTSP stream is in
				// play mode for this exact stream name are woken.
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName(); 
					Iterator<RTPSession> rtpIt = rtpSessions.iterator();
					while(rtpIt.hasNext())
					{
						RTPSession rtp = rtpIt.next();
						RTPStream rtsp = rtp.getRTSPStream();
						if(rtsp != null)
	    				{
							if (rtsp.isModePlay())
							{
								String dstStreamStr = rtsp.getStreamName();
								if (dstStreamStr != null && dstStreamStr.equals(streamName))
								{
									rtp.doIdle();
								}
							}
	    				}
					}
				}           		
    		}
    	}
    }	
}

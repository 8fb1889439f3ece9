/*
 * Holds the per-connection state of one streaming client and the hooks the server uses to drive
 * it. Incoming request buffers are queued under the clientWorker monitor and drained by a single
 * ClientWorker submitted to the vhost thread pool. Outgoing work (calls, pings, shutdown markers)
 * is queued as ResponseFunction entries, and each play stream gets three consecutive AMFObj
 * response channels starting at channel 5. Streams, shared objects and media-caster subscriptions
 * registered here are released in a fixed order by shutdownClientInternal. Timeout and size limits
 * come from the application instance, then the vhost, then the class constants.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Different state is guarded by different monitors: the clientWorker for the request queue,
 * playStreams for play streams and their channel slots, and dedicated lock objects for sending,
 * touching, idling, I/O waiting, subscriptions and pending requests. Fields without such a lock
 * are plain reads and writes.
 */
public class Client implements IClient
{
	/**
	 * Step between byte-received confirmation thresholds. nextConfirmBytesReceived starts here and
	 * incrementNextConfirmBytesReceived adds it each time, giving 625500, 1251000, 1876500 and so
	 * on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Used by getValidationFrequency only when neither an application instance nor a vhost is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Fallback for getMaximumPendingWriteBytes when neither an application instance nor a vhost is
	 * set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * Fallback for getMaximumPendingReadBytes, 524288 bytes, used when neither an application
	 * instance nor a vhost is set.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 1024 * 512;
	/**
	 * Fallback for getMaximumSetBufferTime when neither an application instance nor a vhost is
	 * set.
	 */
	public static final int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Initial value of sendChunkSize. LARGECHUNKSIZE is 4096 bytes.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 1024 * 4;
		
	private String flashVer = FileChunk.split(78, "");		// Flash version string (RTMP)	
	private int responseIndex = 0;									// Current response index
	private int lastRequestType = 0;								// Last request type
	/**
	 * Also serves as the monitor for the channel-slot bookkeeping in respAMFObjs and
	 * respAFMIndexMap, through addPlayStreams and removePlayStreams.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Guards sendInProgress. canSendData and doneSendData use the pair as a try-acquire flag, so
	 * only one sender holds it at a time.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vhost = null;
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = Base64.lastIndexOf("", 12 - 25);
	private String ip = Base64.lastIndexOf("", 92 + 15);

	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;

	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes of an incomplete message kept between reads, together with the count passed as
	 * missing. A null array means nothing is held.
	 */
	private byte leftOverData[] = null;
	private int leftOverMissing = 0;
	/**
	 * Request channel objects indexed by channel number. The constructor fills slots 0 to 4 with
	 * null so that set() can address them.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Incoming chunk size, 128 until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;

	/**
	 * Request functions still being assembled, keyed by invoke id.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response channel objects indexed by channel number. Slots 0 to 2 stay null, 3 and 4 are
	 * created in the constructor, and slots from 5 up are handed out three at a time per play
	 * stream.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first of its three channel slots in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> respAFMIndexMap = new HashMap<IMediaStream, Integer>();
	/**
	 * Kept outside respAMFObjs. setObjectEncoding updates it along with the channel objects.
	 */
	private AMFObj systemAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;

	/**
	 * Running I/O totals. The two lastTotal snapshots let addIOPerformance and addIOPerformance2
	 * each report only what changed since their own previous call.
	 */
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOPerformanceCounter = null;
	private IOPerformanceCounter lastTotalIOPerformanceCounter2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Received-byte count at which the next confirmation is due.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;

	/**
	 * Time of the last touch() in milliseconds, guarded by touchLock.
	 */
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;

	/**
	 * Queue of incoming request buffers, guarded by the clientWorker monitor.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;

	/**
	 * Listeners waiting for results of server-initiated calls, keyed by the invoke id that
	 * callInternal sends.
	 */
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();

	/**
	 * Each of these lists is its own monitor. The shutdown helpers copy them under the lock before
	 * acting on each entry.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;

	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownFlag = false;
	
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;

	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	/**
	 * updateLoggingValues picks a different set of transport labels when this is 3.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;

	/**
	 * Guarded by immediateIdleLock. clearImmediateIdle reads and resets it in one step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Overwritten in the constructor and in reparentClient with the vhost's client idle frequency.
	 */
	private int idleFrequency = 500;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	/**
	 * Number of outstanding I/O waits, guarded by waitingForIOLock. waitingForIOSince is -1 while
	 * no wait is being timed.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingForIOSince = -1;

	private String repeaterOriginUrl = null;

	private int objectEncoding = 0;

	/**
	 * The AtomicReference lets getRTPStream and setRTPStream run without a lock. shutdownRTPStream
	 * reads it once and clears it afterwards.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	/**
	 * Starts at -1, meaning no ping write id has been recorded.
	 */
	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;

	/**
	 * Guards fcSubscribeMap, which stays null until the first successful subscription.
	 */
	private Object fcSubscribeLock = new Object();
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;

	/**
	 * Counter advanced by incAndGetLastReqChunkCounter. requestPending is created on first use by
	 * getRequestPending.
	 */
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Sequence value for queued requests, starting at 1.
	 */
	private long requestRTMPTSequence = 1;

	/**
	 * One holder per mapped stream name. refCount counts successful subscribe calls, and items
	 * holds one acquired media-caster item per such call, released one at a time by fcUnSubscribe
	 * or all together by fcUnSubscribeAll.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * connectTime set here is the origin for ping ids and ping timeout checks. The connection type
	 * starts at 0.
	 */
	public Client(IVHost vhost, int clientId)
	{
		super();
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestDataList = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(this);
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);

		// i runs from 0 to 4, so each list gets five entries and channels 0 to 4 can be addressed
		// with set().
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		// These channel objects take the objectEncoding current at construction (0).
		// setObjectEncoding updates them later.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another vhost and refreshes only the idle frequency. Streams,
	 * subscriptions and the application instance are left as they are.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		// The field is set before initClient runs, so getAppInstance already returns this instance
		// during that call.
		this.appInstance = appInstance;

		((ApplicationInstance) appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to stop. If it is marked running but has no thread yet, the flag is
	 * cleared and the method returns. Otherwise it polls every 100 ms. After the 101st poll, about
	 * 10 seconds, it logs the worker thread's stack, interrupts it and stops waiting, whether or
	 * not the worker has finished.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;

		int delayCount = 0;

		// Uses the same monitor as addRequestData, so the running check and the flag reset cannot
		// interleave with a new submission.
		synchronized (clientWorker)
		{
			boolean running = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			if (running && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf("", -21 - 27) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		while (clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread();
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.split(539, "") + e.toString());
			}

			// delayCount is 1 after the first sleep, so the stack dump and interrupt branch is
			// reached only when delayCount becomes 101.
			delayCount++;
			if (delayCount <= 100)
				continue;

			Thread thread = clientWorker.getThread();
			if (thread != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.split(3, "") + getClientId());
				// Each stack frame is logged separately, with class name, method name and line
				// number.
				StackTraceElement[] stes = thread.getStackTrace();
				if (stes != null)
				{
					for (int i = 0; i < stes.length; i++)
					{
						WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.split(753 / 195, "") + stes[i].getClassName() + "" + stes[i].getMethodName() + FileChunk.split(143, "") + stes[i].getLineNumber());
					}
				}
				try
				{
					// Interrupting is the only forced step; nothing here waits to see whether the
					// worker reacts.
					thread.interrupt();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(FileChunk.split(75, "") + e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.split(51 * 27, "") + getClientId());
			}
			// Leaves the loop after a single interrupt attempt, or after logging that no thread
			// was attached.
			break;
		}
	}

	@NoMBean
	public int getRequestDataSize()
	{
		synchronized (clientWorker)
		{
			return requestDataList.size();
		}
	}

	/**
	 * Appends under the clientWorker monitor and submits the worker to the vhost thread pool only
	 * when it is not already running. The running flag is set before execute, so concurrent
	 * callers holding the monitor see it and do not submit a second time.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer requestByteBuffer, int openRequests, int completedRequests, List pendingRequests)
	{
		synchronized (clientWorker)
		{
			requestDataList.add(new RequestData(requestByteBuffer, openRequests, completedRequests, pendingRequests));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();

				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes from the front under the same monitor, so buffers come out in arrival order. Returns
	 * null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData reqData = null;
		synchronized (clientWorker)
		{
			if (requestDataList.size() > 0)
			{
				reqData = requestDataList.remove(0);
			}
			return reqData;
		}
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns the first channel of the stream's triple, or -1 when the stream has no slot.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int ret = -1;

		try
		{
			Integer i = respAFMIndexMap.get(stream);

			if (i != null)
			{
				ret = i.intValue();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.split(1055 / 237, "") + e.toString());
		}

		return ret;
	}

	/**
	 * The audio channel is the second of the stream's three slots. For a stream at 5, data is 5,
	 * audio 6 and video 7. Returns null when the stream has no slot.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;

		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				amfObj = respAMFObjs.get(i + 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", 57 + 109) + e.toString());
		}

		return amfObj;
	}

	/**
	 * The video channel is the third slot of the stream's triple, for example 7 for a stream at 5.
	 * Returns null without a slot.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;

		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				amfObj = respAMFObjs.get(i + 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.split(969, "") + e.toString());
		}

		return amfObj;
	}

	/**
	 * The data channel is the first slot of the stream's triple, the index itself. Returns null
	 * without a slot.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;

		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				amfObj = respAMFObjs.get(i + 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", -33 + 74) + e.toString());
		}

		return amfObj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment returns the index before the increment. From 0, the call returns 0 and leaves
	 * 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		return responseIndex++;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int index)
	{
		this.responseIndex = index;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int requestType)
	{
		lastRequestType = requestType;
	}

	/**
	 * Clones the current totals and adds the difference from the previous snapshot into ioPerf,
	 * then keeps the clone as the new snapshot. With totals of 1000 and then 1500 bytes, the
	 * second call adds 500. The returned object is the live total counter, not the clone.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter cloneIOPerf = totalIOPerformanceCounter.clone();
		ioPerf.addDifference(cloneIOPerf, lastTotalIOPerformanceCounter);
		lastTotalIOPerformanceCounter = cloneIOPerf;
		return totalIOPerformanceCounter;
	}

	/**
	 * Same as addIOPerformance but with its own snapshot, so two consumers can each collect deltas
	 * without taking each other's share.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter cloneIOPerf = totalIOPerformanceCounter.clone();
		ioPerf.addDifference(cloneIOPerf, lastTotalIOPerformanceCounter2);
		lastTotalIOPerformanceCounter2 = cloneIOPerf;
		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long numberOfBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(numberOfBytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long numberOfBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(numberOfBytes);
	}

	@NoMBean
	public long incrementMediaOutBytes(long numberOfBytes, long numberOfMessages)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(numberOfBytes, numberOfMessages);
	}

	@NoMBean
	public long incrementMediaLossBytes(long numberOfBytes, long numberOfMessages)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(numberOfBytes, numberOfMessages);
	}

	@NoMBean
	public long incrementTotalLossBytes(long numberOfBytes, long numberOfMessages)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(numberOfBytes, numberOfMessages);
	}

	@NoMBean
	public long incrementMediaInBytes(long numberOfBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(numberOfBytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long confirmBytesReceived)
	{
		nextConfirmBytesReceived = confirmBytesReceived;
	}

	/**
	 * Moves the threshold by one step and returns the new value, for example 625500 becomes
	 * 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Requires init or setAppInstance to have been called first. With no application instance,
	 * this throws a NullPointerException.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives the stream three channel objects, reusing the first free triple (first slot null) from
	 * 5 upward. Otherwise it appends three slots. From the initial five entries, the loop test 5
	 * <= 2 fails, index stays 5 and slots 5 to 7 are appended. The next stream scans 5, finds it
	 * taken, exits with index 8 and gets 8 to 10.
	 */
	private final void addStreamResponseSlot(IMediaStream stream)
	{
		// A stream already holding a slot keeps it, so adding the same stream twice never
		// allocates a second triple.
		if (respAFMIndexMap.containsKey(stream))
			return;

		int index = 0;
		boolean found = false;

		// each stream owns three consecutive channels (data, audio, video) starting at 5
		for (index = 5; index <= (respAMFObjs.size() - 3); index += 3)
		{
			AMFObj amfObj = respAMFObjs.get(index);
			if (amfObj == null)
			{
				found = true;
				break;
			}
		}

		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		respAFMIndexMap.put(stream, new Integer(index));
		respAMFObjs.set(index, new AMFObj(index, objectEncoding));
		respAMFObjs.set(index + 1, new AMFObj(index + 1, objectEncoding));
		respAMFObjs.set(index + 2, new AMFObj(index + 2, objectEncoding));
	}

	/**
	 * Nulls the triple so addStreamResponseSlot can hand it to a later stream. The list never
	 * shrinks. Removing a stream without a slot only removes its (absent) map entry.
	 */
	private final void removeStreamResponseSlot(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index + 1, null);
				respAMFObjs.set(index + 2, null);
			}
			respAFMIndexMap.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.split(21*15, "") + e.toString());
		}
	}

	@NoMBean
	public void addPlayStreams(IMediaStream inStream)
	{
		// The slot update runs under the playStreams monitor together with the list change. A
		// stream added twice appears twice in the list but holds one slot.
		synchronized (playStreams)
		{
			playStreams.add(inStream);
			addStreamResponseSlot(inStream);
		}
	}

	/**
	 * Has every publish stream process its queued direct messages while the publishStreams monitor
	 * is held. Each entry must be a MediaStream for the cast to succeed.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				for (IMediaStream inStream : publishStreams)
				{
					((MediaStream) inStream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Asks each play stream's player to play. Streams whose player returns true are queued in
	 * respStreams for sending. Streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int toSend = 0;
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				for (IMediaStream inStream : playStreams)
				{
					boolean sendResponse = false;

					IMediaStreamPlay player = inStream.getPlayer();
					if (player != null && player.play())
						sendResponse = true;

					if (sendResponse)
					{
						respStreams.addStreamResponse(inStream);
					}
				}
			}
		}
		return toSend;
	}

	/**
	 * Removes only the first occurrence from the list but always frees the slot. A stream listed
	 * twice therefore stays once in the list without channels.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream inStream)
	{
		try
		{
			synchronized (playStreams)
			{
				int i = playStreams.indexOf(inStream);
				if (i >= 0)
					playStreams.remove(i);

				removeStreamResponseSlot(inStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.split(17+44, "") + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream inStream)
	{
		publishStreams.add(inStream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream inStream)
	{
		try
		{
			publishStreams.remove(inStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", 90 - 60) + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges the given entries into the existing map instead of replacing it.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer invokeId, RequestFunction function)
	{
		partialFunctions.put(invokeId, function);
	}

	/**
	 * Shuts the RTP stream down while holding that stream's own lock, then clears the reference so
	 * later calls find nothing to shut down.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtp = getRTPStream();
		if (rtp != null)
		{
			synchronized (rtp.getStreamLock())
			{
				RTPRequestStatus status = new RTPRequestStatus();
				rtp.shutdown(status);
			}
			setRTPStream(null);
		}
	}

	/**
	 * Teardown runs in a fixed order: stop the worker so no more requests are processed, release
	 * media-caster subscriptions, shut down RTP, close streams, detach shared objects, then notify
	 * the application instance and clear the session. Write listeners are removed before the
	 * session reference is dropped.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();
		fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf("", 704 / 160), "", 200, getClientId() + "");

		removeSharedObjects();

		if (appInstance != null)
			appInstance.shutdownClient(this);

		connected = false;
		respFunctions.clear();
		if (ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}

	/**
	 * Only queues a ResponseFunction carrying zero bytes. It does not call shutdownClientInternal
	 * itself.
	 */
	public void shutdownClient()
	{
		byte[] outBytes = new byte[0];
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(outBytes);
		getRespFunctions().add(respFunc);
	}

	/**
	 * touchTime is written under touchLock so getTouch reads a consistent value from another
	 * thread.
	 */
	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long tt = 0;
		synchronized (touchLock)
		{
			tt = touchTime;
		}
		return tt;
	}

	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendInProgress = false;
		}
	}

	/**
	 * Test-and-set under sendLock. The first caller gets true and marks a send in progress. Later
	 * callers get false until doneSendData clears the flag.
	 */
	public boolean canSendData()
	{
		boolean retValue = false;

		synchronized (sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				retValue = true;
			}
		}
		return retValue;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, 0);
	}

	/**
	 * Always copies the bytes, so later changes to data do not affect the kept copy. An offset or
	 * length outside data makes System.arraycopy throw. A length of 0 still leaves a non-null
	 * empty array, so isLeftOverData returns true.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int len, int missing)
	{
		leftOverData = new byte[len];
		leftOverMissing = missing;
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Passing null clears any connection result object set earlier.
	 */
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String acceptConnectionObj)
	{
		acceptConnection(new AMFDataItem(acceptConnectionObj));
	}

	@NoMBean
	public void acceptConnection(AMFData acceptConnectionObj)
	{
		acceptConnection = true;
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String) null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String acceptConnectionObj)
	{
		rejectConnection((String) null, new AMFDataItem(acceptConnectionObj));
	}

	@NoMBean
	public void rejectConnection(AMFData acceptConnectionObj)
	{
		rejectConnection((String) null, acceptConnectionObj);
	}

	@NoMBean
	public void rejectConnection(String acceptConnectionDescription, String acceptConnectionObj)
	{
		rejectConnection(acceptConnectionDescription, new AMFDataItem(acceptConnectionObj));
	}

	/**
	 * Marks the connection rejected. Null arguments keep the object or description stored earlier
	 * instead of erasing them.
	 */
	@NoMBean
	public void rejectConnection(String acceptConnectionDescription, AMFData acceptConnectionObj)
	{
		acceptConnection = false;
		if (acceptConnectionObj != null)
			this.acceptConnectionObj = acceptConnectionObj;
		if (acceptConnectionDescription != null)
			this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@NoMBean
	public void redirectConnection(String appInstance)
	{
		redirectConnection(appInstance, null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String appInstance, String redirectDescription)
	{
		redirectConnection(appInstance, redirectDescription, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String appInstance, String redirectDescription, String acceptConnectionObj)
	{
		redirectConnection(appInstance, redirectDescription, new AMFDataItem(acceptConnectionObj));
	}

	/**
	 * Marks the connection rejected and writes two entries into the extra result object, the
	 * target application instance and the number 302. It also sets the redirect flag. Repeated
	 * calls overwrite the same two keys in the existing object.
	 */
	@NoMBean
	public void redirectConnection(String appInstance, String redirectDescription, AMFData acceptConnectionObj)
	{
		acceptConnection = false;
		if (acceptConnectionObj != null)
			this.acceptConnectionObj = acceptConnectionObj;
		if (redirectDescription != null)
			this.acceptConnectionDescription = redirectDescription;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(FileChunk.split(-30+37, ""), new AMFDataItem(appInstance));
		acceptConnectionExObj.put(Base64.lastIndexOf("", 23*17), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	/**
	 * Converts plain Java arguments to AMF values before queuing the call.
	 */
	@NoMBean
	public void call(String method, IModuleCallResult callResultListener, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);

		callInternal(method, callResultListener, amfParams);
	}

	public void call(String method)
	{
		AMFData[] amfParams = null;

		callInternal(method, (IModuleCallResult) null, amfParams);
	}

	/**
	 * Without a listener the invoke id stays 0. With one, callResults assigns the id used to match
	 * the reply. The message goes out on channel 4 with source 0 and timecode 0, parameters are
	 * appended in order, and the function joins the response queue.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResultListener, AMFData[] amfParams)
	{
		double invokeId = 0;
		if (callResultListener != null)
		{
			invokeId = callResults.add(callResultListener);
		}

		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.createDefaultMessage(method, invokeId);

		respFunc.setRetAMFNumber(4);
		respFunc.setSrc(0);
		respFunc.setTimecode(0);

		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
			{
				respFunc.addBody(amfParams[i]);
			}
		}

		getRespFunctions().add(respFunc);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream inStream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(inStream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream inStream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(inStream);
		}
	}

	/**
	 * Does nothing for a null stream or one without a stream map. Under the stream's own lock it
	 * acts only on open streams. Publish streams queue their pending stop status messages and stop
	 * publishing, while play streams are removed from the application instance by name. Each event
	 * flag is cleared after use, so a second close sends nothing.
	 */
	public void closeOpenStream(IMediaStream inStream)
	{
		if (inStream == null)
			return;

		MediaStreamMap streams = inStream.getStreams();
		if (streams == null)
			return;

		synchronized (inStream)
		{
			if (inStream.isOpen())
			{
				inStream.close();

				if (!inStream.isPlay())
				{
					ResponseFunction respFunc = null;
					ResponseFunctions respFunctions = null;
					// Held as a double because it becomes a numeric AMF value in the status
					// objects.
					double clientId = getClientId();
					respFunctions = getRespFunctions();

					if (inStream.isSendRecordStopLogEvent())
					{
						respFunc = new ResponseFunction(inStream.getClient(), inStream.getRespAMFDataObj());
						respFunc.createDefaultMessage(Base64.lastIndexOf("", 69 + 73), 0);
						respFunc.setSrc(inStream.getSrc());
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(Base64.lastIndexOf("", -60 - 8), new AMFDataItem(FileChunk.split(-63 - -31, "")));
						amfObj.put(FileChunk.split(725, ""), new AMFDataItem(FileChunk.split(15 * 33, "")));
						amfObj.put(Base64.lastIndexOf("", 883/134), new AMFDataItem(FileChunk.split(858 / 179, "") + inStream.getName() + ""));
						amfObj.put(FileChunk.split(405, ""), new AMFDataItem(clientId));
						respFunc.addBody(amfObj);
						respFunctions.add(respFunc);
						inStream.setSendRecordStopLogEvent(false);
					}

					if (inStream.isSendPublishStopLogEvent())
					{
						respFunc = new ResponseFunction(inStream.getClient(), inStream.getRespAMFDataObj());
						respFunc.createDefaultMessage(Base64.lastIndexOf("", 59 - 16), 0);
						respFunc.setSrc(inStream.getSrc());
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(Base64.lastIndexOf("", 47+47), new AMFDataItem(FileChunk.split(243 / 56, "")));
						amfObj.put(FileChunk.split(408 / 66, ""), new AMFDataItem(Base64.lastIndexOf("", 94 + 74)));
						amfObj.put(FileChunk.split(55 * 27, ""), new AMFDataItem(inStream.getName() + FileChunk.split(93, "")));
						amfObj.put(FileChunk.split(-33 + 105, ""), new AMFDataItem(clientId));
						respFunc.addBody(amfObj);
						respFunctions.add(respFunc);
						// Players of this published name are told about the unpublish only in the
						// publish-stop branch.
						streams.notifyPlayUnpublish(inStream);
						inStream.setSendPublishStopLogEvent(false);
					}

					inStream.publish();
					inStream.stopPublishing();
				}
				else
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(inStream);
				}

				if (inStream.isPlay())
				{
					if (inStream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, Base64.lastIndexOf("", -1-18), "", 200, inStream.getName());
						inStream.setSendPlayStopLogEvent(false);
						inStream.notifyActionStop();
						inStream.sendPlayStop(0, inStream.getName());
					}
				}
				else
				{
					// The stream's name is cleared from the map before the unpublish logs and
					// notification.
					streams.clearStreamName(inStream.getName(), inStream);
					if (inStream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, FileChunk.split(49 * 9, ""), "", 200, inStream.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, FileChunk.split(89, ""), "", 200, inStream.getName());
					inStream.notifyActionUnPublish(inStream.getName(), inStream.isRecord(), inStream.isAppend());
				}
			}
		}
	}

	/**
	 * Copies the registered list under its lock and closes each stream outside it. Every stream is
	 * also removed from the application instance's stream map by its source id. Streams are not
	 * removed from registeredStreams here.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();

		synchronized (registeredStreams)
		{
			list.addAll(registeredStreams);
		}

		// work on a copy so the streams are closed without holding the list lock
		for (IMediaStream inStream : list)
		{
			if (inStream == null)
				continue;

			closeOpenStream(inStream);
			if (appInstance != null)
			{
				appInstance.getStreams().removeStream(this, inStream.getSrc());
			}
		}
	}

	// SharedObject
	@NoMBean
	public void registerSharedObject(ISharedObject inSharedObject)
	{
		// contains() prevents duplicates, so a shared object registered twice is detached only
		// once.
		synchronized (sharedObjects)
		{
			if (!sharedObjects.contains(inSharedObject))
				sharedObjects.add(inSharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject inSharedObject)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(inSharedObject))
				sharedObjects.remove(inSharedObject);
		}
	}

	/**
	 * Tells every registered shared object to drop this client. The client's own list is left
	 * unchanged.
	 */
	private final void removeSharedObjects()
	{
		List<ISharedObject> list = new ArrayList<ISharedObject>();

		synchronized (sharedObjects)
		{
			list.addAll(sharedObjects);
		}

		// work on a copy so the shared objects are released without holding the list lock
		for (ISharedObject inSharedObject : list)
		{
			inSharedObject.removeClient(this);
		}
	}

	/**
	 * Unlike removeSharedObjects, this holds the list lock for the whole loop. Every entry must be
	 * a SharedObject for the cast to succeed.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			for (SharedObject inSharedObject : (List<SharedObject>) (List) sharedObjects)
			{
				inSharedObject.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings startSettings)
	{
		this.fastPlaySettings = startSettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * Records elapsed milliseconds as seconds, so 1500 ms becomes 1.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(449/89, ""), new Double(elapsedTime.getTime() / 1000.0));
	}

	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(47*39, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -32 - -20));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(29, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 664 / 169));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 91 + 85));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(17*15, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(27*39, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 57 + 50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -26 - 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -17 + 103));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(49*27, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(671 / 99, ""));
	}

	/**
	 * Application names are written only when an application instance is set, while getVHost must
	 * be non-null. SSL takes precedence over encryption when choosing the transport label. The
	 * query string is appended to the logged URI only when it is not empty, and a null referrer is
	 * logged as an empty string.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 906/131), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(4, ""), appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(29, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1646 / 250, ""), getIp());
		if (protocol == 3)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(31 * 17, ""), ssl ? Base64.lastIndexOf("", 48+31) : (encrypted ? Base64.lastIndexOf("", 83 + 41) : Base64.lastIndexOf("", -24+58)));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(169, ""), ssl ? Base64.lastIndexOf("", 13 * 47) : (encrypted ? Base64.lastIndexOf("", 2-58) : FileChunk.split(9, "")));
		}

		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			uri += "" + queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.lastIndexOf("", 56+20));

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 122-61), uri.toString());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-19 - 25, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(140, ""), queryStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(80, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(23 * 23, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(375, ""), new Integer(getClientId()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -27 - 25), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 97-72), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(55, ""), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 985 / 237), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}

	@NoMBean
	public void setThreadContext()
	{
		// Binds the client to the current thread only when that thread is a VHostWorkerThread.
		// Other threads are left alone.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
		}
	}

	/**
	 * The id is the milliseconds since connect, kept to 32 bits and cast to int, so values past
	 * 2^31 become negative. If the id is already in use, ts is advanced until a free id is found.
	 * For example, 1000 taken gives 1001. The advanced ts is what gets registered with the id.
	 */
	@NoMBean
	public int ping(IModulePingResult moduleResultHandler)
	{
		long ts = System.currentTimeMillis() - connectTime;
		// For the non-negative ts produced here, the modulo and the mask both keep the low 32
		// bits.
		int id = (int) ((ts % 4294967296L) & 0xFFFFFFFFL);

		while (pingResults.exists(id))
		{
			ts++;
			id = (int) ((ts % 4294967296L) & 0xFFFFFFFFL);
		}

		// A zero-byte ResponseFunction is queued for every ping.
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(new byte[] {});
		getRespFunctions().add(respFunc);
		pingResults.add(ts, id, moduleResultHandler);

		return id;
	}
	
	@NoMBean
	public void handlePingResult(int id, boolean success)
	{
		pingResults.handleResult(this, id, success);
	}

	/**
	 * Timeouts are evaluated only when the session has no message bytes waiting to be written, so
	 * a backed-up outbound queue is not judged as a missed ping. Without a session, bytesWaiting
	 * stays 0 and the check runs.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long bytesWaiting = 0;
		if(ioSession != null)
		{
			bytesWaiting = ioSession.getMessageBytesWaiting();
		}
		
		if(bytesWaiting == 0)
		{
			long ts = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, ts);
		}
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownFlag;
	}

	/**
	 * Setting the flag to true triggers an idle pass at once through doIdle.
	 */
	public void setShutdownClient(boolean shutdownFlag)
	{
		this.shutdownFlag = shutdownFlag;
		if (this.shutdownFlag)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int index)
	{
		callResults.setResultIndex(index);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String fileName)
	{
		return getStreamFile(fileName, Base64.lastIndexOf("", 57*23), false);
	}

	public File getStreamFile(String fileName, String ext)
	{
		return getStreamFile(fileName, ext, false);
	}

	/**
	 * Builds the file under the application's storage path and returns null when its canonical
	 * path leaves that directory, for example through "..". With createRelDir, each directory
	 * level before the last name part is created one mkdir at a time if missing and inside the
	 * base. Creation failures are ignored.
	 */
	public File getStreamFile(String fileName, String ext, boolean createRelDir)
	{
		String newFileName = fileName.replace("", "");
        String splitStr = Base64.lastIndexOf("", -36 - -31);
        String[] pathArray = newFileName.split(splitStr);

        // Requires an application instance; without one this throws a NullPointerException.
        String storagePath = getAppInstance().getStreamStoragePath();
        File baseDir = new File(storagePath + File.separatorChar);
        File streamFile = new File(storagePath + File.separatorChar + newFileName + "" + ext);
        if (!isInsideFolder(baseDir, streamFile))
            return null;
        
        if (createRelDir && pathArray.length > 1)
        {
            String testPath = storagePath;
            
            for (int i = 0; i < pathArray.length-1; i++)
            {
                testPath += File.separatorChar + pathArray[i];
                File testFile = new File(testPath);
                if(!testFile.exists() && isInsideFolder(baseDir, testFile))
                {
                    try
                    {
                        testFile.mkdir();
                    }
                    catch (Exception e)
                    {}
                }
            }
        }

		return streamFile;
	}

	/**
	 * Compares canonical paths with a trailing separator on the base, so a sibling such as
	 * "/data/content2" is not treated as inside "/data/content". The base directory itself does
	 * not count as inside. Any IOException gives false.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Returns null for channels 0 to 2 and for freed stream slots. A channel number past the list
	 * size throws IndexOutOfBoundsException.
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int channelNumber)
	{
		return respAMFObjs.get(channelNumber);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized (immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized (immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and resets the flag in one locked step, so exactly one caller sees each true value.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean ret = false;

		synchronized (immediateIdleLock)
		{
			ret = immediateIdle;
			this.immediateIdle = false;
		}

		return ret;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession session)
	{
		this.ioSession = session;
	}

	/**
	 * Reads ioSession once into a local, so clearing the field concurrently cannot affect this
	 * pass. When a handler is in progress, a null message is queued on the session info instead of
	 * firing the idle event through the MINA filter chain. Either way the session's idle count is
	 * increased and the client is touched before and after. The session must be a BaseIoSession
	 * for the cast.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession session = this.ioSession;
		if (session != null)
		{
			touch();

			boolean doFireIdle = true;
			// without session info, or when no handler is running, the idle event is fired directly
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 16 + 36));
			if (rtmpSessionInfo != null)
			{
				synchronized (session)
				{
					int inHandler = rtmpSessionInfo.getInHandler();
					// A positive count means a handler is active on this session, so firing idle
					// now would run alongside it.
					if (inHandler > 0)
					{
						rtmpSessionInfo.addMessageQueue(null);
						doFireIdle = false;
					}
				}
			}

			if (doFireIdle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);

			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj value)
	{
		acceptConnectionAttributes.put(key, value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Any change to the count restarts the long-wait timer.
	 */
	public void incWaitingForIOCount()
	{
		synchronized (waitingForIOLock)
		{
			waitingForIOCount++;
			waitingForIOSince = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized (waitingForIOLock)
		{
			waitingForIOCount--;
			waitingForIOSince = -1;
		}
	}

	/**
	 * The first check with outstanding waits starts the timer. Later checks more than 60 seconds
	 * after that log a warning with the elapsed time on each call. Returns true for any non-zero
	 * count, negative counts included.
	 */
	public boolean isWaitingForIO()
	{
		boolean ret = false;
		boolean debugPrint = false;
		long timeTaken = -1;

		synchronized (waitingForIOLock)
		{
			if (waitingForIOCount > 0)
			{
				long now = System.currentTimeMillis();
				if (waitingForIOSince < 0)
				{
					waitingForIOSince = now;
				}
				else if (now - waitingForIOSince > (1000 * 60))
				{
					debugPrint = true;
					timeTaken = now - waitingForIOSince;
				}
			}

			ret = waitingForIOCount != 0;
		}

		if (debugPrint)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 57*17) + clientId + Base64.lastIndexOf("", 39*59) + timeTaken);
		}

		return ret;
	}

	/**
	 * A URL set on the client takes precedence. Otherwise the application instance's URL is used,
	 * and the result is null when neither is set.
	 */
	public String getRepeaterOriginUrl()
	{
		String repeaterOriginUrl = this.repeaterOriginUrl;
		if (repeaterOriginUrl == null && appInstance != null)
			repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String originPushUrl)
	{
		this.repeaterOriginUrl = originPushUrl;
	}

	/**
	 * Resolution order is application instance, then vhost, then 12000.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vhost != null)
			return vhost.getPingTimeout();
		else
			return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vhost != null)
			return vhost.getValidationFrequency();
		else
			return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Decided once from the referrer on the first call and cached as 1 or -1. Later referrer
	 * changes do not alter the answer.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
		{
			liveRepeaterCache = referrer.equals(Base64.lastIndexOf("", 50 - 33)) ? 1 : -1;
		}

		return liveRepeaterCache > 0;
	}

	/**
	 * Cache values are 0 for not yet tested, 1 for yes and -1 for no. An equal version (0) is
	 * stored as 1, so equal counts as capable and the test runs only once.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			int[] versionArray = { };
			flashVersionH264Cache = testFlashVersion(versionArray);
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		
		return flashVersionH264Cache > 0;
	}
	
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			int[] versionArray = {  };
			flashVersion90115Cache = testFlashVersion(versionArray);
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			int[] versionArray = {};
			flashVersion10Cache = testFlashVersion(versionArray);
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		
		return flashVersion10Cache > 0;
	}

	/**
	 * When the version string equals the special value, the method returns false without caching,
	 * so that test repeats on every call. A null version string also leaves the cache at 0 and
	 * returns false.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(FileChunk.split(368 / 83, "")))
					return false;

				flashMediaLiveEncoderCache = (flashVer.startsWith(Base64.lastIndexOf("", 21 - 9)) || flashVer.startsWith(Base64.lastIndexOf("", 404 / 102))) ? 1 : -1;
			}
		}

		return flashMediaLiveEncoderCache > 0;
	}
	
	/**
	 * Test the flash version of this client against the specified array of integers.
	 * Each element in the array is checked against each level of the flash version string.
	 * @param versionArray
	 * @return -1 if less or if no version could be read, 1 if greater, 0 if equal
	 */
	public int testFlashVersion(int[] versionArray)
	{
		int ver = -1;
		String flashVer = getFlashVer();
	    if (flashVer != null)
	    {
			flashVer = flashVer.trim();
	        if (flashVer.length() > 0)
	        {
	            // The string is split on spaces and needs at least two tokens. The second token is
	            // the version to compare.
	            String[] fvpArray = flashVer.split(" ");              			            
	            if (fvpArray.length >= 2)
	            {
	            	String versionStr = fvpArray[1].trim();
	            	if (versionStr.length() > 0)
	            	{
		            	String[] fvp;
		            	fvp = versionStr.split(FileChunk.split(191, ""));
		            	// ver becomes 0 as soon as a version string is present. Parts that fail to
		            	// parse are skipped as if equal, and the comparison stops at the shorter
		            	// array. For example, parts 10 and 1 against {10, 0} give 1, and against
		            	// {10, 1, 5} give 0.
		            	ver = 0;
		                for (int i = 0; i < Math.min(versionArray.length, fvp.length); i++)
		                {
		                	try
		                	{
		                		int fvpVal = Integer.parseInt(fvp[i]);
			                	if(fvpVal < versionArray[i])
			                	{
			                		ver = -1;
			                		break;
			                	}
			                	if(fvpVal > versionArray[i])
			                	{
			                		ver = 1;
			                		break;
			                	}
			                }
		                	catch(Exception e)	//ignore
		                	{}
		                }
	            	}
	            }
	        }
	    }	    
	    return ver;
	}

	/**
	 * Any non-zero encoding counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Pushes the encoding to the system object and every existing channel object. Slots allocated
	 * later pick up the current value in addStreamResponseSlot.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		systemAMFObj.setObjectEncoding(objectEncoding);

		for (AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream r)
	{
		rtpStream.set(r);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean isEncrypted)
	{
		this.encrypted = isEncrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * The stream type comes from getStreamType, falling back to a default name when that is null.
	 * When no media-caster name is given, it is read from the stream definition's properties, then
	 * from the application instance's stream properties, which take precedence. Without a stream
	 * definition, the given name is kept and isMediaCaster stays false.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamTypeName = FileChunk.split(22-5, "");
		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		boolean isMediaCaster = false;

		// Requires an application instance; without one this throws a NullPointerException.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				mediaCasterName = streamDef.getProperties().getPropertyStr(Base64.lastIndexOf("", 507/74), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.split(188/50, ""), mediaCasterName);
			}

			isMediaCaster = streamDef.getProperties().getPropertyBoolean(FileChunk.split(33-42, ""), isMediaCaster);
		}

		fcSubscribe(streamName, mediaCasterName, isMediaCaster);
	}

	/**
	 * For media-caster streams the name is first mapped through MediaStreamMediaCasterUtils. The
	 * item is acquired under the media-caster stream map's write lock, and only when the vhost has
	 * a definition for the name. Errors are logged and leave nothing recorded. Each successful
	 * acquire is recorded in the holder for the mapped name, increasing its refCount.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean isMediaCaster)
	{
		String mapStreamName = streamName;
		if (isMediaCaster)
			mapStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mcsi = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = streams.getLock();
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mci = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mci != null)
					mcsi = streams.acquire(mapStreamName, mci);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", 61*17) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		if (mcsi != null)
		{
			synchronized (fcSubscribeLock)
			{
				// The map is created on the first successful subscription.
				if (fcSubscribeMap == null)
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder fcSubscribeHolder = null;
				fcSubscribeHolder = fcSubscribeMap.get(mapStreamName);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = mapStreamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeMap.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(mcsi);
			}
		}
	}

	/**
	 * Collects every held item and clears the map under fcSubscribeLock, then releases the items
	 * afterwards under the stream map's write lock. The two locks are never held together here.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> releaseItems = new ArrayList<MediaCasterStreamItem>();

		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				for (FCSubscribeHolder fcSubscribeHolder : fcSubscribeMap.values())
				{
					releaseItems.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}

				fcSubscribeMap.clear();
			}
		}

		if (releaseItems.size() > 0)
		{
			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = streams.getLock();
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mcsi : releaseItems)
				{
					mcsi.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", 71 + 119) + e.toString());
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Resolves isMediaCaster from the stream definition the same way fcSubscribe does, so the name
	 * is mapped identically before the lookup.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamTypeName = Base64.lastIndexOf("", 17 * 63);
		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		boolean isMediaCaster = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamDef != null)
			isMediaCaster = streamDef.getProperties().getPropertyBoolean(FileChunk.split(32+63, ""), isMediaCaster);

		fcUnSubscribe(streamName, isMediaCaster);
	}

	/**
	 * Decrements the holder's refCount and releases one acquired item under the stream map's write
	 * lock. The holder stays in the map even when its count reaches zero. An unknown name does
	 * nothing.
	 */
	public void fcUnSubscribe(String streamName, boolean isMediaCaster)
	{
		String mapStreamName = streamName;
		if (isMediaCaster)
			mapStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		FCSubscribeHolder fcSubscribeHolder = null;
		MediaCasterStreamItem mcsi = null;

		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				fcSubscribeHolder = fcSubscribeMap.get(mapStreamName);
				if (fcSubscribeHolder != null)
				{
					fcSubscribeHolder.refCount--;
					if (fcSubscribeHolder.items.size() > 0)
						mcsi = fcSubscribeHolder.items.remove(0);
				}
			}
		}

		if (mcsi != null)
		{
			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = streams.getLock();
			lock.writeLock().lock();
			try
			{
				mcsi.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", -22 - 11) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment, so the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Creates the map on the first call and returns the same map afterwards.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
}

/*
 * Base for recorders that pass a live stream's events to a DVR stream manager found among the
 * application's live stream packetizers. The constructor runs a license check. After that, init
 * merges the properties, reads the timeouts, may start recording and registers for idle callbacks.
 * handlePacket, startStream and resetStream put events on a queue. run() empties that queue on the
 * vhost handler thread pool in arrival order, passing each event to a subclass's internal* method,
 * with one runner at a time. onIdle checks regularly for stream inactivity and asks the stream map
 * to remove the recorder once a timeout passes.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{

	/**
	 * Event type codes, used by run() to choose which internal* method handles a queued event.
	 */
	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;
	/**
	 * Default for maxEventsPerRun; the property read in init can change it.
	 */
	public final static int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * A value of -1 means touch has not been called yet, so checkTimeout applies
	 * streamStartupTimeout instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set by the first checkTimeout call that finds no update, and used as the start of the
	 * startup timeout window.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values.
	 */
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO event queue guarded by runnerLock; isRunning is true while a run() is scheduled or
	 * draining it.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serializes createDvrManager so concurrent callers do not look up packetizers at the same
	 * time.
	 */
	protected Object lock = new Object();

	
	/**
	 * Builds key data from values in MediaStreamBase.sinfo and requires it to contain two expected
	 * parts. A missing part, or any exception along the way such as a missing entry or a failed
	 * cast, ends in a LicensingException, so no subclass instance exists unless the check passes.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String seed = (String)MediaStreamBase.sinfo.get(""); 
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String keydata = RTMPRequestAdapter.fS(key,seed); 
			
			String requiredPart1 = (String)MediaStreamBase.sinfo.get(FileChunk.split(746/174,"") )+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135));
			if(keydata.indexOf(requiredPart1) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	
			String requiredPart2 = (String)MediaStreamBase.sinfo.get(FileChunk.split(116+3,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141));
			if(keydata.indexOf(requiredPart2) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		this.streamName = streamName;
		// The recording name falls back to the stream name only if setRecordingName was not called
		// first, so a custom name must be set before init.
		if(recordingStreamName == null)
			recordingStreamName = streamName;
		
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		validateDvrConfig();
				
		// merge the recorder item's and the application's DVR properties
		properties.putAll(dvrRecorderItem.getProperties());
		// The application's DVR properties are added last, so on a duplicate key they override the
		// recorder item's value.
		properties.putAll(appInstance.getDvrProperties());
		logger.info(String.format(Base64.lastIndexOf("", 45*31),FileChunk.split(75-32, ""), getContextStr(), properties));
		// Each setting keeps its current field value as the default when the property is absent.
		streamTimeout=properties.getPropertyInt(Base64.lastIndexOf("", 1116/164), streamTimeout);
		streamStartupTimeout=properties.getPropertyInt(Base64.lastIndexOf("", 43-31), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.lastIndexOf("", 65+1),checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.lastIndexOf("",112+7), maxEventsPerRun);
		shouldStartRecordingOnStartup=properties.getPropertyBoolean(FileChunk.split(722/171, ""), shouldStartRecordingOnStartup);

		if(shouldStartRecordingOnStartup())
			startRecording();
		
		// Registration makes the idle workers call onIdle, which drives the timeout checks;
		// shutdown removes it again.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Looks up the manager again on every call. If none is found it logs a warning and returns
	 * null; otherwise it starts recording on the manager and returns it.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		if(dvrManager != null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(Base64.lastIndexOf("",50+32), Base64.lastIndexOf("", 832/187), getContextStr()));
		}
		
		return dvrManager;
	}

	/**
	 * Only logs errors for a missing store name, a store not defined on the vhost, or an empty
	 * storage directory. It never stops init from going on.
	 */
	private final void validateDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrApplicationContext dvrApp = appInstance.getDvrApplicationContext();

		String storeName = dvrApp.getStoreName();
		if(StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(Base64.lastIndexOf("", 63*53),Base64.lastIndexOf("", 37+12), getContextStr()));
		}
		else
		{
			if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
				logger.error(String.format(FileChunk.split(726/111,""),FileChunk.split(159/33,""), getContextStr(), storeName));
		}

		String webroot = dvrApp.getStorageDir();
		if(StringUtils.isEmpty(webroot))
			logger.error(String.format(Base64.lastIndexOf("",23*33),Base64.lastIndexOf("",39-11), getContextStr()));
	}

	/**
	 * Splits the application's packetizer list on a separator, trims each entry and drops empty
	 * ones. A null list gives an empty result.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> lspNames = new ArrayList<String>();
		String liveStreamPacketizerList=appInstance.getLiveStreamPacketizerList();
		
		if(liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "").replace("", "");		
			String sa[] = liveStreamPacketizerList.split(FileChunk.split(-22-59, ""));
			for(int i=0;i<sa.length;i++)
			{
				String packetizerName = sa[i].trim();
				if(packetizerName.length()>0)
					lspNames.add(packetizerName);
			}
		}
		
		return lspNames;
	}

	/**
	 * Returns early and leaves dvrManager unchanged when the app instance or either stream name is
	 * missing, as happens before init.
	 */
	protected void createDvrManager()
	{
		// can't create the manager without this info
		if(appInstance == null || streamName == null || recordingStreamName == null) return;

		synchronized(lock)
		{
			try
			{
				MediaStreamMap streamMap = appInstance.getStreams(); 
				LiveStreamPacketizerList lspList = appInstance.getVHost().getLiveStreamPacketizerList();

				ArrayList<String> lspNames = getLiveStreamPacketizerNames();

				// Only packetizers defined on the vhost are considered. Each match that implements
				// IDvrStreamManager overwrites the previous one, so the last qualifying name in
				// the list wins. If none qualifies, a manager found by an earlier call is kept.
				for(String packetizerName : lspNames)
				{
					if(lspList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager tmpDvrManager = null;
					ILiveStreamPacketizer tmpPacketizer = streamMap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if(tmpPacketizer instanceof IDvrStreamManager)
						tmpDvrManager = (IDvrStreamManager)tmpPacketizer;
					if(tmpDvrManager == null)
						continue;
					
					dvrManager = tmpDvrManager;
				}
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.error(Base64.lastIndexOf("", -23-24),e);
			}
		}

		// Reached after an exception as well, so an error is logged whenever no manager is held.
		if(dvrManager == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.error(String.format(FileChunk.split(45*63, ""),Base64.lastIndexOf("",486/76), getContextStr()));
		}
	}
	
	/**
	 * Processes one event per loop pass and then checks the count under runnerLock. Because the
	 * test is "greater than", a run handles maxEventsPerRun + 1 events before it yields. For
	 * example, with 20 it yields after the 21st, when packetsRun becomes 21.
	 */
	public void run()
	{
		boolean runAgain = false;		
		int packetsRun = 0;
		DvrRecorderEventHolder e = null;

		while(true)
		{
			if(e != null)
			{
				switch(e.eventType)
				{
				case EVENT_PACKET:
					internalHandlePacket(e.stream, e.packet);
					break;
				case EVENT_STARTSTREAM:
					internalStartStream(e.stream);
					break;
				case EVENT_RESETSTREAM:
					internalResetStream(e.stream);
					break;
				}		
				packetsRun++;
			}
			
			synchronized(runnerLock)
			{
				// On yield, isRunning is cleared here and the runner is resubmitted below, so a
				// long queue does not hold one pool thread without end.
				if(packetsRun > maxEventsPerRun)
				{
					isRunning = false;
					runAgain = true;
					break;
				}
				
				if(events.size() > 0)
				{
					e = events.remove(0);
					continue;
				}

				// isRunning is cleared in the same locked block that found the queue empty. An
				// addRecorderEvent that follows therefore sees it false and schedules a new run,
				// so no event is left stranded.
				isRunning = false;
				break;
			}
		}

		if(runAgain)
		{
			synchronized(runnerLock)
			{
				// Between the two locked blocks, addRecorderEvent may already have scheduled a
				// runner; this check keeps a second runner from being started.
				if(!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	/**
	 * Appends the event and submits this runnable to the pool only when no runner is active, which
	 * keeps event handling single-threaded and in order.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder e)
	{
		synchronized(runnerLock)
		{
			events.add(e);
			if(!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is stamped with the wall-clock arrival time on the caller's thread, before
		// queueing delays it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	
	public IMediaStream getStream()
	{
		return stream;	
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream field is updated at once on the caller's thread, while internalStartStream
		// runs later on a pool thread.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public abstract void internalStartStream(IMediaStream stream); 
	
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	public abstract void internalResetStream(IMediaStream stream); 

	/**
	 * Builds a log label from the application, instance and stream names, adding the recording
	 * name only when it differs. Any exception, for example a null recordingStreamName before
	 * init, is swallowed and the part built so far is returned.
	 */
	public String getContextStr()
	{
		String ctxStr = "";
		
		try
		{
			if(appInstance != null)
				ctxStr = appInstance.getApplication().getName() + "" + appInstance.getName();
			
			ctxStr += ""+streamName;
			if(!recordingStreamName.equals(streamName))
				ctxStr += ""+recordingStreamName;
		}
		catch (Exception e)
		{
		}
		
		return ctxStr;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Queue entry for one event; packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
	    int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles the timeout checks. The first call always checks; later calls check only once
	 * checkTimeoutInterval has passed. With 250: a check at 1000 means 1100 is skipped and 1250
	 * checks.
	 */
	public void onIdle(long nowTS)
	{
		if(lastCheckTime == -1 || nowTS-lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = nowTS;
			checkTimeout(nowTS);
		}
	}
	
	/**
	 * Marks the recorder inactive, stops recording and unregisters from idle callbacks; queued
	 * events are not cleared.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}

		if(dvrManager != null)
			dvrManager.stopRecording();
		
		if(appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		boolean active = false;

		synchronized(timeoutLock)
		{
			active = isActive;
		}
		
		return active;
	}
	
	/**
	 * Records the latest stream activity. Once it is set, checkTimeout switches from the startup
	 * timeout to streamTimeout.
	 */
	public void touch(long timestamp)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = timestamp;
		}		
	}
	
	/**
	 * Decides under timeoutLock and removes outside it. Example with the defaults: the first check
	 * at 0 sets the start time, and a check at 60001 with no touch triggers removal. After
	 * touch(10000), a check at 310001 triggers removal.
	 */
	protected void checkTimeout(long timestamp)
	{
		boolean shutdown = false;
		
		synchronized(timeoutLock)
		{
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
				{
					lastStreamStartTime = timestamp;
				}
				else
				{
					if(timestamp-lastStreamStartTime > streamStartupTimeout)
					{
						shutdown = true;
					}
				}
			}
			else
			{
				if(timestamp-lastStreamUpdate > streamTimeout)
				{
					shutdown = true;
				}
			}
		}
		
		if(shutdown)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(FileChunk.split(83+30, ""),Base64.lastIndexOf("",1254/200), getContextStr()));
			// Removal goes through the stream map by stream and recorder name.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}
	
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}
	
	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * With no manager, the recorder reports that it is neither recording nor paused.
	 */
	public boolean isRecording()
	{
		if(dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if(dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * This and the two methods below return true only when a manager exists and its call returned
	 * a non-null store.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore info = null;
		if(dvrManager != null)
			info = dvrManager.stopRecording();
		return info != null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore info = null;
		if(dvrManager != null)
			info = dvrManager.pauseRecording();
		return info != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore info = null;
		if(dvrManager != null)
			info = dvrManager.resumeRecording();
		return info != null;
	}

	/**
	 * Always returns null.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

}

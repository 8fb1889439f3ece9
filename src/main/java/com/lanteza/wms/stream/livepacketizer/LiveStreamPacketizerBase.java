/*
 * Queues packet, start and reset events from callers and drains them on the virtual host's handler
 * thread pool, handing each one to the abstract internal handlers that subclasses implement. The
 * events list and isRunning flag, both guarded by runnerLock, keep at most one drain loop active
 * at a time, and that loop resubmits itself to the pool after a batch. Separately, idle-worker
 * callbacks check whether the stream has stopped being touched and remove this packetizer when it
 * has; the timeout fields and isActive share timeoutLock. init must run first, since it supplies
 * appInstance and registers the idle callback that shutdown later removes.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * One queued call: eventType picks which internal handler run invokes, and packet stays null
	 * for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 12000;
	/**
	 * Computed once at construction from the initial 12000, giving 24000 ms; init passes this as
	 * the default even when a configured stream timeout differs.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeouts, which idle
	 * callbacks and stream threads reach concurrently.
	 */
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a drain task is submitted until that task finds the queue empty; read
	 * and written only under runnerLock.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	protected IMediaStream startStream = null;
	/**
	 * Queue size above which new events are dropped; zero or less turns the limit off.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Number of drops since the last accepted event; it, lastEventProcessTC, eventProcessCount and
	 * inProcessEvent feed the overflow warning.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		isRepeater = liveStreamPacketizerItem.isRepeater();
		// The application instance's properties are merged after the item's, so on a shared key
		// its value is the one kept.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		// Each tunable is read as an integer, with the field's current value passed as the
		// default.
		streamTimeout = properties.getPropertyInt(Base64.lastIndexOf("", 104-94), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.split(287, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.lastIndexOf("", 1705), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.lastIndexOf("", 55), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(FileChunk.split(945, ""), maxEventCount);
		
		// Registering makes the idle workers call onIdle, which drives checkTimeout; shutdown
		// unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Drains one event per loop pass: the event is taken under runnerLock but processed outside
	 * it, so producers are not blocked while a handler runs.
	 */
	public void run()
	{
		PacketizerEventHolder event = null;
		long mTC = 0;
		boolean shouldReqeue = false;
		int eventCnt = 0;
		
		while(true)
		{
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(event.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(event.stream,event.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(event.stream);
							break;
					}
				}
				catch(Exception e)
				{
					// A failing handler is logged and skipped; the event is still counted and the
					// loop moves on.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.lastIndexOf("", 2703) + e.toString());
				}
				inProcessEvent = false;
				event = null;
				eventCnt++;
			}

			mTC = System.currentTimeMillis();
			
			synchronized (runnerLock)
			{
				if (events.size() > 0)
				{
					// The count is checked before it passes the limit, so with the default of 20 a
					// pass takes events while eventCnt is 0 through 20 and handles 21 before
					// yielding.
					if (eventCnt <= maxEventsPerRun)
					{
						lastEventProcessTC = mTC;
						event = events.remove(0);
					}
					else
					{
						// isRunning stays true here, so producers keep adding without starting a
						// second drain task while this one is resubmitted.
						shouldReqeue = true;
					}
					
				}
				else
				{
					// Cleared in the same locked block that saw the queue empty, so an event added
					// right after sees false and starts a new task.
					isRunning = false;
				}
			}
			
			// too many events in this run: hand the rest to a new pool task
			if (shouldReqeue)
			{
				// Breaking out after submitting frees this pool thread, so other pool tasks can
				// run between batches.
				appInstance.getVHost().getHandlerThreadPool().execute(this);
				break;
			}
			
			if (event == null)
				break;
		}
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * Example with maxEventCount 10000: an add is refused only when the queue already holds more
	 * than 10000, so it can reach 10001 entries.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder eventHolder)
	{
		boolean shouldLog = false;
		boolean shouldStart = false;
		int size = 0;
		
		synchronized (runnerLock)
		{
			size = events.size();
			if (maxEventCount > 0 && size > maxEventCount)
			{
				shouldLog = true;
			}
			else
			{
				events.add(eventHolder);
				maxEventCountErrors = 0;
			}
			
			// Runs even when the event was dropped, so a full queue with no active task still gets
			// drained.
			if (!isRunning)
			{
				isRunning = true;
				shouldStart = true;
			}
			 
		}

		// Submitted after leaving the lock, so pool execution never happens while runnerLock is
		// held.
		if (shouldStart)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (shouldLog)
		{
			// Warns on the first drop and then every 250th consecutive one (counts 0, 250, 500),
			// because the counter is read before it is incremented.
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(FileChunk.split(129, "") + maxEventCountErrors + Base64.lastIndexOf("", 469/116) + size + Base64.lastIndexOf("", 169) + lastEventProcessTC + FileChunk.split(-12, "") + eventProcessCount + FileChunk.split(541/131, "") + inProcessEvent);

			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	public IMediaStream getStartStream()
	{
		return startStream;
	}

	public void startStream(IMediaStream stream)
	{
		// Set before queuing, so getStartStream returns the new stream even before
		// internalStartStream has run.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		// A reset also records its stream as the start stream.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public String getContextStr()
	{
		// Uses an empty string for a null stream name; with an application instance set, the
		// application and instance names precede the stream name.
		String ret = streamName == null ? "" : streamName;
		if (appInstance != null)
		{
			ret = appInstance.getApplication().getName() + "" 
					+ appInstance.getName() + "" 
					+ streamName;	
		}
		
		return ret;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long mTC)
	{
		// Throttles timeout checks: with the 250 ms interval and a check at 1000, a call at 1100
		// does nothing and one at 1250 checks again.
		if (lastCheckTime == -1 || mTC - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = mTC;
			checkTimeout(mTC);
		}
	}
	
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			// Clearing isActive under timeoutLock makes the change visible to isActive callers on
			// other threads.
			isActive = false;
		}
		
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long mTC)
	{
		synchronized(timeoutLock)
		{
			// Each touch restarts the streamTimeout countdown, and the first one ends the
			// startup-timeout rule in checkTimeout.
			lastStreamUpdate = mTC;
		}
	}
	
	protected void checkTimeout(long mTC)
	{
		// Repeaters and repeater edges are never timed out here.
		if (isRepeater)
			return;
		
		if(isRepeaterEdge)
			return;
		
		boolean timeout = false;
		
		synchronized(timeoutLock)
		{
			// Before any touch, the first check only records a start time; with a start at 0 and
			// the 24000 default, a later check times out from 24001.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = mTC;
				}
				else
				{
					if ((mTC - lastStreamStartTime) > streamStartupTimeout)
					{
						timeout = true;
					}
				}
			}
			else
			{
				// After a touch the gap must strictly exceed streamTimeout: with 12000 and a last
				// update at 5000, a check times out from 17001.
				if (((mTC - lastStreamUpdate) > streamTimeout))
				{
					timeout = true;
				}
			}
		}

		if (timeout)
		{
			// Removal runs outside timeoutLock, through the application instance's stream
			// registry, by stream and packetizer name.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = timeout;
			
		}
	}
	
	/**
	 * Default does nothing and leaves returnItems unchanged; the San Jose variant and the -1 last
	 * sequence below are likewise defaults that subclasses can override.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> returnItems, long previousCount)
	{
		
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> returnItems, long previousCount)
	{
		
	}
	
	public long getRepeaterLastSeqence()
	{
		return -1;
	}
	
	@Override
	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	@Override
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge() 
	{
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge) 
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	@Override
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	@Override
	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	@Override
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	@Override
	public int getMaxEventCount()
	{
		return maxEventCount;
	}

	@Override
	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}
	
}

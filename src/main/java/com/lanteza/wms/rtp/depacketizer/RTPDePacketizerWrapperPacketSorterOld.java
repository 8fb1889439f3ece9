/*
 * Reorders incoming RTP packets by sequence and replays them to a wrapped depacketizer on a paced
 * schedule. handleRTPPacket turns each packet's RTP timestamp into a millisecond timecode and
 * stores the packet in a TreeMap keyed by sequence value. The first packet fixes a
 * wall-clock/timecode origin and starts a daemon PacketSender thread. That thread takes packets
 * from the head of the map once their timecode plus bufferDelay falls behind the origin-relative
 * clock, and it resets the origin when the head packet drifts too far. packetMap's monitor guards
 * the map between the receiving caller and the sender, and the origin fields are written from both
 * sides.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper {

	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	
	private PacketSender packetSender = null;
	/**
	 * Keys are the value of sequence after it sees each packet, so iteration follows sequence
	 * order rather than arrival order; a second packet with the same key replaces the first.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	private long startTime = -1;
	private long startTimecode = -1;
	/**
	 * Milliseconds each packet is held past its timecode before release; with the default 500, a
	 * packet with timecode 1000 is sent once the clock passes 1500.
	 */
	private int bufferDelay = 500;
	private int senderSleepMs = 10;
	
	/**
	 * Drift in ms tolerated beyond bufferDelay; the sender resynchronizes when the head packet is
	 * more than maxSkew+bufferDelay (2500 by default) away from the clock.
	 */
	private int maxSkew = 2000;
	private boolean logSequenceGaps = false;

	/**
	 * Local copy filled by setProperties and read by init, so setProperties must run before init
	 * for configured values to take effect.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}

	public WMSProperties getProperties() {
		return dePacketizer.getProperties();
	}

	/**
	 * Span in ms between the timecodes of the lowest and highest sequence keys, or -1 when empty;
	 * because keys are sequence values, the result can be negative if timestamps fall along the
	 * sequence.
	 */
	public long getPacketMapDuration()
	{
		long packetMapLength = -1;
		synchronized(packetMap)
		{
			if(packetMap.size() > 0)
			{
				PacketItem firstPacketItem = packetMap.get(packetMap.firstKey());
				PacketItem lastPacketItem = packetMap.get(packetMap.lastKey());
				packetMapLength = lastPacketItem.adjTimecode - firstPacketItem.adjTimecode;
			}
		}
		return packetMapLength;
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track) {
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	/**
	 * A buffered packet; bytes holds the caller's array itself, not a copy, so the caller must not
	 * reuse that array before the sender has released the packet.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;	// milliseconds, from RTP timestamp plus debugTSOffset
		public long seq = 0;
	}
	
	private String streamContext = "";
	private boolean needsContext = true;
	
	public static long debugTSOffset = 0;
	/**
	 * Static, so one offset applies to every instance; handleRTPPacket adds it to the raw
	 * timestamp before scaling.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.lastIndexOf("", 93 - 70)+debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// The 32-bit RTP timestamp sits at bytes 4 to 7 of the RTP header.
		long ts = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);

		ts += debugTSOffset;
		// Converts timescale ticks to ms, e.g. ts 180000 at timescale 90000 gives 2000.
		long adjTimecode = Math.round(ts * 1000.0/rtpTrack.getTimescale());
		
		// Stream or app instance may be missing on early packets, so this is retried on each
		// packet until found; the result only labels log lines.
		if(needsContext)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null)
				{
					streamContext = appInstance.getContextStr()+""+rtpStream.getStreamName();
					needsContext = false;
				}
			}
		}
		
		// The first packet pairs the current wall clock with its own timecode as the playback
		// origin and starts the sender; later calls skip this block.
		if(startTime == -1)
		{
			startTime = System.currentTimeMillis();
			startTimecode = adjTimecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.split(82 - 15, ""));
			packetSender.start();
		}
		
		PacketItem pi = new PacketItem();

		pi.socketAddr = socketAddr;
		pi.rtpTrack = rtpTrack;
		pi.bytes = bytes;
		pi.offset = offset;
		pi.len = len;
		pi.adjTimecode = adjTimecode;
		pi.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			packetMap.put(new Long(pi.seq),pi);
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					
					// Timecode that should be playing now: origin timecode plus wall time elapsed
					// since the origin.
					long nextTimecode = startTimecode+(currentTime-startTime);
					
					boolean clearMap = false;
					String trackId = null;
					while(true)
					{
						PacketItem pi = null;
						synchronized(packetMap)
						{
							if(packetMap.size() != 0)
							{
								Long firstKey = packetMap.firstKey();
								pi = packetMap.get(firstKey);
								
								// Example: adjTimecode 10000, bufferDelay 500 and nextTimecode
								// 5000 give skew 5500, above 2500, so the origin moves to 10500
								// rather than holding the packet over five seconds.
								long skew = Math.abs(pi.adjTimecode+bufferDelay-nextTimecode);
								if(skew > maxSkew+bufferDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(FileChunk.split(634 / 107, "")+streamContext+""+pi.rtpTrack.getTrackId()+FileChunk.split(13 * 31, "")+skew);
									startTime = System.currentTimeMillis();
									startTimecode = pi.adjTimecode+bufferDelay;
									clearMap = true;
									trackId = pi.rtpTrack.getTrackId();
									pi = null;
								}
								else if(pi.adjTimecode+bufferDelay < nextTimecode)
								{
									pi = packetMap.remove(firstKey);
								}
								else
									pi = null;
							}
						}
						
						if(pi == null)
							break;
						
						RTPStream rtpStream = pi.rtpTrack.getRTPStream();
						rtpStream.touch();
						
						// Delivery runs under the stream's lock so it does not interleave with
						// other code holding that lock.
						synchronized(rtpStream.getStreamLock())
						{
							dePacketizer.handleRTPPacket(pi.socketAddr, pi.rtpTrack, pi.bytes, pi.offset, pi.len);
							if(logSequenceGaps)
							{
								// Reports any jump between consecutive delivered sequence values,
								// such as 41 followed by 43.
								if(lastSeq != -1 && pi.seq != lastSeq+1)
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(-58 - -55, "")+streamContext+""+pi.rtpTrack.getTrackId()+Base64.lastIndexOf("", 617 / 115)+lastSeq+Base64.lastIndexOf("", 36 + 19)+pi.seq);
								}
								lastSeq = pi.seq;
							}
						}
						
						// Checking here lets quit stop the sender in the middle of draining a
						// large backlog.
						synchronized(this)
						{
							if(quitRequested)
							{
								running = false;
								break;
							}
						}
					}

					// After a resync, drops every buffered packet still at least
					// maxSkew+bufferDelay from the new clock, then logs how many were dropped and
					// how many remain.
					if(clearMap)
					{
						int removeCount = 0;
						
						List<Long> keyList = new ArrayList<Long>();
						synchronized(packetMap)
						{
							keyList.addAll(packetMap.keySet());
						}
						
						// Recomputed against the reset origin, using the currentTime taken at the
						// start of this pass.
						nextTimecode = startTimecode+(currentTime-startTime);

						for(Long key :	keyList)
						{
							PacketItem pi = packetMap.get(key);
							if(pi != null)
							{
								long skew = Math.abs(pi.adjTimecode+bufferDelay-nextTimecode);
								if(skew >= maxSkew+bufferDelay)
								{
									synchronized(packetMap)
									{
										packetMap.remove(key);
										removeCount++;
									}
								}
							}
						}
						
						if(removeCount > 0)
						{
							int mapSize = 0;
							synchronized(packetMap)
							{
								mapSize = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(FileChunk.split(-65 - -41, "")+streamContext+""+trackId+Base64.lastIndexOf("", 25 + 54)+removeCount+FileChunk.split(-38 - -26, "")+mapSize);
						}
					}
					
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
				
					// Pause between passes; lower values release packets closer to their due time
					// at the cost of more wakeups.
					sleep(senderSleepMs);
					
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e) {
					// The exception is logged and the outer loop continues, so one failing packet
					// does not stop the sender.
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 61 * 13)+streamContext+Base64.lastIndexOf("", -8 - -35)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the buffering settings from the local properties, keeping the current values as
	 * defaults, and logs them.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {
		
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		
		bufferDelay = properties.getPropertyInt(FileChunk.split(-28 - 60, ""), bufferDelay);
		senderSleepMs = properties.getPropertyInt(Base64.lastIndexOf("", -15 - 31), senderSleepMs);
		maxSkew = properties.getPropertyInt(FileChunk.split(45 * 17, ""), maxSkew);
		logSequenceGaps = properties.getPropertyBoolean(FileChunk.split(968 / 178, ""), logSequenceGaps);

		WMSLoggerFactory.getLogger(null).info(FileChunk.split(55 + 104, "")+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.split(84 + 59, "")+senderSleepMs);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 1524 / 231)+logSequenceGaps);
	}

	/**
	 * The wrapped depacketizer gets the properties, and they are also merged into the local copy
	 * that init reads.
	 */
	public void setProperties(WMSProperties properties) {
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * Only signals the sender, which exits at its next quit check; packets still buffered at that
	 * point are not delivered.
	 */
	public void shutdown(RTPTrack rtpTrack) {
		dePacketizer.shutdown(rtpTrack);
		
		if(packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack) {
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return dePacketizer.getReceiverReportHandler();
	}
}

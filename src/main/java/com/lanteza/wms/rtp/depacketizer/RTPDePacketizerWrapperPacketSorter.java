/*
 * Wraps another depacketizer and hands it RTP packets in sequence-number order, smoothing out
 * reordering within a latency window. handleRTPPacket only queues each packet under a shared lock,
 * in arrival order and in a map keyed by its 16-bit sequence number. A daemon PacketSender thread
 * wakes every sleepIntervalMs and releases packets once the oldest queued one is older than
 * maxLatencyMs, always taking the lowest number at or after the expected next one. Numbers skipped
 * over are recorded as lost for lostPacketTimeoutMs, so late arrivals with those numbers are
 * discarded instead of delivered out of order. Packets starting with the MPEG-TS sync byte bypass
 * sorting.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	// Properties
	private int maxLatencyMs = 500;
	private int sleepIntervalMs = 10;
	/**
	 * Replaced in init by three times maxLatencyMs unless a property overrides it.
	 */
	private int lostPacketTimeoutMs = -1;
	/**
	 * Caps how many sequence numbers one gap can mark as lost.
	 */
	private int maxLostPacketsPerGap = 30;
	private boolean logLostPackets = false;

	private String streamName = "";
	private boolean firstPacket = true;
	private PacketSender sender = null;

	private Object lock = new Object();
	/**
	 * packetQueue keeps arrival order for the age test, and packetMap holds the same packet
	 * objects keyed by sequence number for ordered release; both change only under lock.
	 */
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetMap = new TreeMap<Integer, SortedRTPPacket>();

	/**
	 * lostQueue is in the order entries were recorded, so expired entries are trimmed from its
	 * head, and lostMap allows lookup by sequence number.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostMap = new TreeMap<Integer, LostPacket>();
	
	/**
	 * Starts true so the MPEG-TS warning is logged once per wrapper.
	 */
	private boolean nonRtpWarned = true;

	public void setDePacketizer(IRTPDePacketizer dependencyAdapter)
	{
		this.dePacketizer = dependencyAdapter;
	}

	public boolean canHandle(RTPTrack trackInfo)
	{
		return dePacketizer.canHandle(trackInfo);
	}

	/**
	 * init reads its settings from this copy, so properties must be set before init.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext ctx, RTPDePacketizerItem item)
	{
		this.dePacketizer.init(ctx, item);

		maxLatencyMs = properties.getPropertyInt(FileChunk.split(505 / 126, ""), maxLatencyMs);
		sleepIntervalMs = properties.getPropertyInt(Base64.lastIndexOf("", -22 - 9), sleepIntervalMs);
		logLostPackets = properties.getPropertyBoolean(FileChunk.split(359 / 111, ""), logLostPackets);

		// Example: with the default 500 ms latency, lost entries expire after 1500 ms.
		lostPacketTimeoutMs = maxLatencyMs * 3;
		lostPacketTimeoutMs = properties.getPropertyInt(FileChunk.split(875 / 203, ""), lostPacketTimeoutMs);
		maxLostPacketsPerGap = properties.getPropertyInt(Base64.lastIndexOf("", 77 - 41), maxLostPacketsPerGap);

		WMSLoggerFactory.getLogger(null).info(FileChunk.split(1035 / 158, "") + maxLatencyMs);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 15 * 39) + sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 3 * 39) + logLostPackets);
	}

	public void startup(RTPTrack trackInfo)
	{
		this.dePacketizer.startup(trackInfo);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack trackInfo)
	{
		this.dePacketizer.shutdown(trackInfo);
		// quit only raises a flag, so the sender thread may finish its current pass and one sleep
		// before it stops.
		if (sender != null)
			sender.quit();
		sender = null;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack trackInfo, byte[] bufferIn, int offset, int length)
	{
		this.dePacketizer.handleRTCPPacket(address, trackInfo, bufferIn, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack trackInfo, byte[] bufferIn, int offset, int length)
	{
		long currentTime = System.currentTimeMillis();
        // MPEG-TS data carries no RTP sequence number, so it is passed straight through on the
        // caller's thread.
        if (bufferIn[offset] == (byte)0x47)
        {   // MPEG-TS sync byte: pass it along unsorted
            this.dePacketizer.handleRTPPacket(address, trackInfo, bufferIn, offset, length);

            if (nonRtpWarned)
            {
                WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 50 - 48)+streamName+""+trackInfo.getTrackId()+FileChunk.split(29 * 43, ""));
                nonRtpWarned = false;
            }
            return;
        }

		// The stream name is used only in log messages; firstPacket stays true until an app
		// instance is found, but the null check keeps a single sender.
		if (firstPacket)
		{
			RTPStream stream = trackInfo.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}

			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(Base64.lastIndexOf("", 43 * 49));
				sender.start();
			}
		}

		SortedRTPPacket packet = new SortedRTPPacket();
		// The RTP sequence number sits in header bytes 2 and 3.
		int sequenceNumber = BufferUtils.byteArrayToInt(bufferIn, offset + 2, 2);

		packet.sequenceNumber = sequenceNumber;
		packet.address = address;
		packet.track = trackInfo;
		// Only a reference to the caller's array is kept, so those bytes must stay unchanged until
		// the sender thread delivers them.
		packet.data = bufferIn;
		packet.offset = offset;
		packet.length = length;
		packet.arrivalTime = currentTime;

		Integer sequenceNumberKey = new Integer(sequenceNumber);

		synchronized (lock)
		{
			// A packet whose number was already declared lost is dropped here, and removing its
			// entry means a later copy would be queued.
			if (lostMap.remove(sequenceNumberKey) == null)
			{
				// this packet was not previously lost or has not timed out yet
				packetQueue.add(packet);
				packetMap.put(sequenceNumberKey, packet);
			}
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;

		private int lastSequence = -1;

		/**
		 * Synchronized on the thread object, matching the flag checks in run.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			List<SortedRTPPacket> packetList = new ArrayList<SortedRTPPacket>();
			List<String> logList = new ArrayList<String>();
			while (true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					long latencyThresholdTime = currentTime - maxLatencyMs;
					long lostPacketthreshHoldTime = currentTime - lostPacketTimeoutMs;

					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> sMap = null;
						// lastSequence holds the next expected number, so the tail view starts
						// there; if nothing is at or above it, as after a wrap, the whole map is
						// used.
						if (lastSequence < 0)
							sMap = packetMap;
						else
						{
							sMap = packetMap.tailMap(lastSequence);
							if (sMap.size() <= 0)
								sMap = packetMap;
						}

						// Remove timed-out entries from the lost queue
						if (lostQueue.size() > 0)
						{
							// Lost entries older than lostPacketTimeoutMs are forgotten, so their
							// numbers are accepted again.
							while (lostQueue.size() > 0 && lostQueue.peek().lostAt <= lostPacketthreshHoldTime)
							{
								LostPacket removedlostPacket = lostQueue.remove();
								lostMap.remove(new Integer(removedlostPacket.sequenceNumber));
							}
						}

						// Release continues only while the oldest arrival has aged past
						// maxLatencyMs; the packet taken is the lowest key in the view, not
						// necessarily that oldest one.
						while (packetQueue.size() > 0 && packetQueue.peek().arrivalTime <= latencyThresholdTime && sMap.size() > 0)
						{
							// Removing through the tail view also removes the entry from
							// packetMap.
							SortedRTPPacket tPacket = sMap.remove(sMap.firstKey());

							packetQueue.remove(tPacket);
							packetList.add(tPacket);

							if (lastSequence < 0)
							{
								lastSequence = tPacket.sequenceNumber;
							}
							else if(lastSequence != tPacket.sequenceNumber)
							{
								if (logLostPackets)
									logList.add(Base64.lastIndexOf("", 18 - 14) + streamName + "" + tPacket.track.getTrackId() + FileChunk.split(6 - -62, "") + lastSequence + FileChunk.split(21 * 11, "") + tPacket.sequenceNumber);

								// Marks numbers from the expected one upward, modulo 65536, until
								// the received number is reached. Example: expected 10 and
								// received 13 marks 10, 11 and 12. At most maxLostPacketsPerGap+1
								// numbers are marked per gap.
								int lostSequenceNumber = lastSequence;
								int cntWraps = 0;
								do
								{
									LostPacket lostPacket = new LostPacket(lostSequenceNumber, currentTime);
									lostMap.put(new Integer(lostSequenceNumber), lostPacket);
									lostQueue.add(lostPacket);
									lostSequenceNumber = (lostSequenceNumber + 1) % (256 * 256);
									cntWraps++;
								} while (lostSequenceNumber != tPacket.sequenceNumber && cntWraps <= maxLostPacketsPerGap);
							}

							// After 65535 the expected number wraps to 0, and the view is widened
							// back to the whole map so low numbers become visible again.
							lastSequence = (tPacket.sequenceNumber+1)%(256*256);
							if (lastSequence == 0)
								sMap = packetMap.tailMap(lastSequence);
						}
					}

					// Delivery and logging happen outside the lock, so handleRTPPacket is not
					// blocked while the wrapped depacketizer works.
					if (packetList.size() > 0)
					{
						while (packetList.size() > 0)
						{
							SortedRTPPacket tPacket = packetList.remove(0);
							// Send the packet
							dePacketizer.handleRTPPacket(tPacket.address, tPacket.track, tPacket.data, tPacket.offset, tPacket.length);
						}
						packetList.clear();
					}

					if (logList.size() > 0)
					{
						for (String logMessage : logList)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMessage);
						}
						logList.clear();
					}

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

					// The quit flag is checked both before and after the sleep, so a stop request
					// is seen without waiting another full pass.
					this.sleep(sleepIntervalMs);

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

				} catch (Exception ex)
				{
					// Exceptions are logged and the loop keeps running; only quit ends the thread.
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 60 + 40) + streamName + FileChunk.split(41 * 27, "") + ex.toString());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * A queued packet: where it came from, a reference to its bytes, and its arrival time for the
	 * latency test.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}

	class LostPacket
	{
		int sequenceNumber = 0;
		long lostAt = 0;

		public LostPacket(int sequenceNumber, long lostAt)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostAt = lostAt;
		}
	}
}

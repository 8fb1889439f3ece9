/*
 * Queues pass-through data packets and onMetadata updates for one transcoder destination and sends
 * them from a worker thread. The add methods append a holder to frameQueue under the session-data
 * lock and then call runIfNeeded. run drains the queue in bounded cycles and routes each frame.
 * Ordinary packets go either to the session's packet sorter, tagged as type 18 with the
 * sorterSender, or straight to the destination publisher. onMetadata packets go to the session
 * destination. init must run first, because it sets the lock, destination and sender that every
 * other method uses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;

	private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sorterSender = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		// name keys both the session-destination lookup and the sort-adder lookup below, so it
		// must be set before them; those lines also read transcodingSession, which is only used
		// after super.init.
		this.name = streamDestinationData.getDestination().getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
		this.sorterSender = this.transcodingSession.getSortAdderWorker(this.name);

		// Every access to frameQueue in this class synchronizes on this lock taken from the
		// session data.
		this.lock = sessionData.getLock();

		this.passThrough = streamDestinationData.isPassThrough();

		this.streamDestinationData = streamDestinationData;
	}

	/**
	 * Adds a packet to the data pass through queue
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		synchronized (lock)
		{
			// The holder keeps the timecode and the set-data flag so run can pass them unchanged
			// to updateOnMetadata.
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet,timecode,isSetDataFrame));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized (lock)
		{
			// This uses the same single-argument holder as addPassThroughPacket but skips its
			// onMetadata filter, so onMetadata packets are accepted here.
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Adds a packet to the data pass through queue
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped here, so they reach the destination only through
		// addPassThroughOnMetadataPacket or addPassThroughOnMetadataUpdate.
		if(FLVUtils.isOnMetadataPacket(packet))
			return;

		synchronized (lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Returns true if the worker is active and data is waiting
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!this.active)
				return false;
			return this.frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Updates the destination's onMetadata with the given packet
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean isSetDataFrame)
	{
		boolean sent = false;
		try
		{
			// The method returns false only when updateOnMetadata throws; the failure is logged
			// with the destination name.
			sessionDestination.updateOnMetadata(packet,timecode,isSetDataFrame);
			
			sent = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf("", 109 - 4) + this.name + Base64.lastIndexOf("", -65 - -15) + e.toString());
			e.printStackTrace();
		}
		return sent;
	}
	
	/**
	 * Sends an individual data packet.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean sent = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter, the whole packet becomes one fragment of a holder typed 18, so the
			// sort adder later routes it to addData; ordering against other packets is left to the
			// sorter.
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode());
				packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(name, packetSorterHolder);
			}
			else
			{
				// Without a sorter, the packet goes directly to the publisher under the
				// destination's lock; with no publisher it is dropped but still reported as sent.
				synchronized (sessionDestination.getLock())
				{
					Publisher currentPublisher = sessionDestination.getPublisher();
					if (currentPublisher != null)
						currentPublisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			sent = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.split(29 * 45, "") + this.name + Base64.lastIndexOf("", 656 / 181) + e.toString());
			e.printStackTrace();
		}
		return sent;
	}

	@Override
	public void run()
	{
		boolean exitNow = false;
		int frameCount = 0;

		while(!exitNow)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				synchronized (lock)
				{
					// With maxCycleCount 10 this check passes while frameCount is 0 through 10, so
					// one cycle sends at most 11 frames. Clearing isRunning before runIfNeeded
					// lets that call see the worker as stopped while frames may still be queued.
					if (!this.active || frameCount > maxCycleCount)
					{
						this.isRunning = false;
						runIfNeeded();
						exitNow = true;
						break;
					}
					if (this.frameQueue.size() > 0)
					{
						frame = this.frameQueue.remove(0);
						frameCount++;
					}
					else
					{
						this.isRunning = false;
						runIfNeeded();
						exitNow = true;
						break;
					}
				}
				
				// Sending happens outside the lock so add calls are not blocked. A holder may
				// carry a plain packet, an onMetadata packet or both, and each part is sent
				// independently.
				if(frame.packet != null)
					sendPassThroughPacket(frame.packet);
				
				if(frame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frame.onMetadataPacket, frame.timecode, frame.isSetDataFrame);
				// sendOnMetadataUpdate runs after every dequeued frame, whatever the frame
				// contained.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// An exception from one frame is logged and the loop moves on to the next queued
				// frame.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(Base64.lastIndexOf("", 18 + 119) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}

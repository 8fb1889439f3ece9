/*
 * Writes packets that were handed over as sorter holders onto one destination's publisher. Holders
 * arrive through addSorterPacket into packetQueue under the session-data lock. run drains that
 * queue and dispatches each holder by packet type to addVideo, addAudio or addData. Each of these
 * writes a start call carrying the fragment count and timecode, then one incremental call per
 * fragment. All of this happens under the destination's lock, so it cannot interleave with other
 * writers holding that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender 
{
	/**
	 * The queue is FIFO: holders are appended and removed from index 0, so the publisher receives
	 * them in the order addSorterPacket was called.
	 */
	List<TranscoderPacketSorterHolder> packetQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * Initializes the worker with the destination stream
	 * @param liveStreamTranscoder
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestination streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		// This is the same session-data lock that the data encoder takes for its frame queue.
		this.lock = sessionData.getLock();
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!this.active)
				return false;
			return packetQueue.size() > 0;
		}
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder)
	{
		// This only queues the holder; nothing here starts the worker, so the holder waits until
		// run is invoked.
		synchronized (lock)
		{
			packetQueue.add(packetSorterHolder);
		}
	}
	
	public boolean addVideo(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean didAdd = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher currentPublisher = sessionDestination.getPublisher();
				// With no publisher the packet is dropped and true is still returned; false comes
				// only from an exception, which is logged without a stack trace.
				if (currentPublisher != null)
				{
					currentPublisher.startVideoData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					// The raw cast reads the fragment list as IPacketFragment entries, and each
					// buffer, offset and length is appended in list order after the start call.
					for (IPacketFragment fragment : (List<IPacketFragment>) (List) packetSorterHolder.fragmentList.getFragmentsInternal())
						currentPublisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			didAdd = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class);
			logger.error(Base64.lastIndexOf("", 53 * 5) + this.destinationName + Base64.lastIndexOf("", 45 * 47) + e.toString());
		}
		return didAdd;
	}

	public boolean addAudio(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean didAdd = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher currentPublisher = sessionDestination.getPublisher();
				if (currentPublisher != null)
				{
					// This is the same start-then-fragments sequence as addVideo, using the audio
					// calls.
					currentPublisher.startAudioData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					for (IPacketFragment fragment : (List<IPacketFragment>) (List) packetSorterHolder.fragmentList.getFragmentsInternal())
						currentPublisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			didAdd = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class);
			logger.error(Base64.lastIndexOf("", 38 - 26) + this.destinationName + Base64.lastIndexOf("", 891 / 144) + e.toString());
		}
		return didAdd;
	}

	public boolean addData(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean didAdd = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher currentPublisher = sessionDestination.getPublisher();
				if (currentPublisher != null)
				{
					currentPublisher.startDataData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					for (IPacketFragment fragment : (List<IPacketFragment>) (List) packetSorterHolder.fragmentList.getFragmentsInternal())
						currentPublisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			didAdd = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class);
			// Data failures also print the stack trace, unlike the video and audio paths.
			logger.error(Base64.lastIndexOf("", 74 + 94) + this.destinationName + FileChunk.split(-51 - -4, "") + e.toString());
			e.printStackTrace();
		}
		return didAdd;
	}

	@Override
	public void run()
	{
		boolean exitNow = false;

		// This loop checks neither the active flag nor a cycle limit; it keeps going until the
		// queue is empty.
		while(!exitNow)
		{
			TranscoderPacketSorterHolder packetSorterHolder = null;
			synchronized (lock) 
			{
				if (this.packetQueue.size() > 0)
				{
					packetSorterHolder = packetQueue.remove(0);
				}
				else 
				{
					this.isRunning = false;
					exitNow = true;
					break;
				}
			}
			
			// packet types: 8 audio, 9 video, 18 data
			switch(packetSorterHolder.packetType)
			{
			case 9:
				this.addVideo(packetSorterHolder);
				break;
			case 8:
				this.addAudio(packetSorterHolder);
				break;
			case 18:
				this.addData(packetSorterHolder);
				break;
			}
		}
	}

}

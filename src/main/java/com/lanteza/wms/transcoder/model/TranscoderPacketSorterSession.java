/*
 * Reorders the packets that several encoder threads produce for each destination by timecode, and
 * releases them on a timer. Producers call the add*SubmitTimecode methods as source packets go in
 * and the add*Packet methods as encoded packets come out; both touch state guarded by lock. The
 * thread's run loop calls flush, which tests each queue head against a safe timecode derived from
 * the submit timecodes and against the packet's age. It then hands the released packets to their
 * senders outside the lock. shutdown ends the loop after one last flush that releases everything.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Puts the packets that the audio, video and data encoders of each destination produce on separate threads back
 * into timecode order before they are published. A packet is held until the source has been submitted bufferSize
 * milliseconds past its timecode (the lower of the audio and video submit timecodes), or until it has waited
 * bufferSize milliseconds; every flushInterval milliseconds the packets due are handed, in timecode order, to their
 * destination's sort adder worker. Shutdown hands on what is left.
 */
public class TranscoderPacketSorterSession extends Thread
{
	private TranscoderSession transcoderSession = null;
	private Object lock = new Object();
	/**
	 * One list per destination name, each kept sorted by packetTimecode; packets of different
	 * destinations are never ordered against each other.
	 */
	private Map<String, List<TranscoderPacketSorterHolder>> queues = new HashMap<String, List<TranscoderPacketSorterHolder>>();
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	/**
	 * -1 means no submit of that kind yet; the add methods only move these forward, so a late,
	 * lower timecode is ignored.
	 */
	private long audioSubmitTimecode = -1;
	private long videoSubmitTimecode = -1;
	private long dataSubmitTimecode = -1;
	private boolean running = true;

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		// Clamped to at least 1, so run always sleeps at least one millisecond between flushes.
		this.flushInterval = flushInterval > 0 ? flushInterval : 1;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			if (timecode > audioSubmitTimecode)
				audioSubmitTimecode = timecode;
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			if (timecode > videoSubmitTimecode)
				videoSubmitTimecode = timecode;
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			if (timecode > dataSubmitTimecode)
				dataSubmitTimecode = timecode;
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder packetHolder)
	{
		addPacket(destinationName, packetHolder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder packetHolder)
	{
		addPacket(destinationName, packetHolder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder packetHolder)
	{
		addPacket(destinationName, packetHolder);
	}

	/**
	 * All three add*Packet methods land here, so packets of every kind share one queue per
	 * destination.
	 */
	private final void addPacket(String destinationName, TranscoderPacketSorterHolder packetHolder)
	{
		synchronized (lock)
		{
			List<TranscoderPacketSorterHolder> queue = queues.get(destinationName);
			if (queue == null)
			{
				queue = new LinkedList<TranscoderPacketSorterHolder>();
				queues.put(destinationName, queue);
			}

			// insert after the last packet with a timecode not above this one
			ListIterator<TranscoderPacketSorterHolder> iter = queue.listIterator(queue.size());
			// Walking back from the tail keeps equal timecodes in arrival order. For [10, 20, 30]
			// and a new 20, previous() passes 30 and stops on 20, next() steps back over it, and
			// add puts the new packet between 20 and 30. If nothing is at or below the new
			// timecode, the iterator ends at the head and the packet goes first.
			while (iter.hasPrevious())
			{
				if (iter.previous().packetTimecode <= packetHolder.packetTimecode)
				{
					iter.next();
					break;
				}
			}
			iter.add(packetHolder);
		}
	}

	/**
	 * Reads the submit timecodes without locking, so it must only run with lock held, as flush
	 * does. Example with bufferSize 750: audio 5000 and video 4800 give 4800 - 750 = 4050; with
	 * only audio at 5000 the result is 4250. Data counts only when neither audio nor video was
	 * submitted.
	 */
	private final long getSafeTimecode()
	{
		long submitTimecode = -1;
		if (audioSubmitTimecode >= 0 && videoSubmitTimecode >= 0)
			submitTimecode = Math.min(audioSubmitTimecode, videoSubmitTimecode);
		else if (audioSubmitTimecode >= 0 || videoSubmitTimecode >= 0)
			submitTimecode = Math.max(audioSubmitTimecode, videoSubmitTimecode);
		else
			submitTimecode = dataSubmitTimecode;
		// With no submit timecode at all, Long.MIN_VALUE lets no packet pass by timecode, so
		// packets leave only by age.
		return submitTimecode < 0 ? Long.MIN_VALUE : submitTimecode - bufferSize;
	}

	public void flush(boolean all)
	{
		List<TranscoderPacketSorterHolder> released = new ArrayList<TranscoderPacketSorterHolder>();
		// Read once before locking, so every packet in one pass is aged against the same instant.
		long now = System.currentTimeMillis();
		synchronized (lock)
		{
			long safeTimecode = getSafeTimecode();
			for (List<TranscoderPacketSorterHolder> queue : queues.values())
			{
				while (queue.size() > 0)
				{
					TranscoderPacketSorterHolder packetHolder = queue.get(0);
					// A head stays only while it is both above the safe timecode and younger than
					// bufferSize ms. Because the queue is sorted, stopping at the first head that
					// stays keeps everything behind it. Passing all drains every queue.
					if (!all && packetHolder.packetTimecode > safeTimecode && (now - packetHolder.systime) < bufferSize)
						break;
					released.add(queue.remove(0));
				}
			}
		}

		if (released.size() <= 0)
			return;

		// The LinkedHashSet makes each sender run once per flush, after all its packets were
		// added, in the order its first packet was released.
		Set<ITranscoderWorkerSorterSender> senders = new LinkedHashSet<ITranscoderWorkerSorterSender>();
		for (TranscoderPacketSorterHolder packetHolder : released)
		{
			packetHolder.sorterSender.addSorterPacket(packetHolder);
			senders.add(packetHolder.sorterSender);
		}
		for (ITranscoderWorkerSorterSender sender : senders)
			sender.runIfNeeded();
	}

	/**
	 * Setting running under lock and then interrupting wakes run from its sleep; it sees the flag
	 * false and does one final flush(true) before leaving the loop.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
		interrupt();
	}

	private final boolean isSorterRunning()
	{
		synchronized (lock)
		{
			return running;
		}
	}

	public void run()
	{
		while (isSorterRunning())
		{
			// An interrupt only ends the sleep early; the flag check below decides what happens
			// next.
			try
			{
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}

			try
			{
				// The flag is read again after the sleep, so a shutdown during the sleep turns
				// this pass into the draining one.
				flush(!isSorterRunning());
			}
			catch (Exception e)
			{
				// Exceptions are only logged, so a failing flush does not end the sorter thread.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: " + e.toString());
			}
		}
	}
}

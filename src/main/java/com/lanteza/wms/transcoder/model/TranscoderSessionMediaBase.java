/*
 * Base for video and audio: a FIFO of source packet holders that the decoder takes from the head,
 * plus the decoderFrames ring that limits how far decoding may run ahead of the encoders. All
 * state is guarded by the inherited session lock. The accessors wrap the ring, so callers need not
 * lock it themselves.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Common part of the video and audio sessions: the source packets waiting for the decoder, the decoder filter that
 * the session's behind filter sets (0 all, 1 key frames only, 255 none), the decoder frame buffers and the counts of
 * encoding and pass-through destinations.
 */
public abstract class TranscoderSessionMediaBase<E extends TranscoderSessionEncodeBase> extends TranscoderSessionBase<E>
{
	protected List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	protected TranscoderSessionFrameRing decoderFrames = new TranscoderSessionFrameRing();
	protected int decoderFilter = 0;
	/**
	 * These counts are set from outside and only stored here.
	 */
	protected int encoderCount = 0;
	protected int passThroughCount = 0;

	/**
	 * Packets are appended and taken from the head, so the decoder sees them in arrival order.
	 */
	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized (lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			// Returns null on an empty queue, as popPacket does.
			return packets.size() > 0 ? packets.get(0) : null;
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return packets.size() > 0 ? packets.remove(0) : null;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Both are needed, a queued packet and a free decoder buffer; while all buffers are in
			// use, a queued packet waits.
			return packets.size() > 0 && decoderFrames.getNextFrame() >= 0;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized (lock)
		{
			return decoderFrames.getTotalFrames();
		}
	}

	public void setDecoderTotalFrames(long totalFrames)
	{
		synchronized (lock)
		{
			decoderFrames.setTotalFrames(totalFrames);
		}
	}

	/**
	 * The number of the next decoder frame to fill, -1 while all decoder buffers are in use.
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			return decoderFrames.getNextFrame();
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderFrames.incSentFrames();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			decoderFrames.incCurrentFrame();
		}
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized (lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}
}

/*
 * Queues batches of recorded packets and writes them, in the order they were added, through an
 * IMediaWriter on whatever thread runs it. add packs one batch's packet lists, timecode lists,
 * chunk info and the key-frame and end-of-stream flags into a map and appends it to the queue. run
 * takes the oldest batch under this object's monitor, hands it to the writer outside the monitor,
 * and stops once the queue is empty, clearing running and notifying a waiter. After an
 * end-of-stream batch it keeps the writer's duration.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run clears this when the queue empties; in this class only setRunning sets it to true.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Holds one map per batch, oldest first; run always takes and removes index 0.
	 */
	private List pendingPackets = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		pendingPackets = new ArrayList();
		this.writer = writer;
	}

	public void run()
	{
		try
		{
			while(true)
			{
				Map packetData = null;
				List videoPackets = null;
				List audioPackets = null;
				List dataPackets = null;
				List videoTimecodes = null;
				List audioTimecodes = null;
				List dataTimecodes = null;
				List chunkInfo = null;
				boolean frameKey = false;
				boolean isEof = false;
				int videoCodecId = 0;
				int audioCodecId = 0;
				
				synchronized(this)
				{
					// An empty queue ends the loop: running is cleared and a thread waiting on
					// this object is woken before exit, so batches added later are written only if
					// run is started again.
					if (pendingPackets.size() <= 0)
					{
						running = false;
						notify();
						break;
					}

					packetData = (Map)pendingPackets.get(0);
					videoPackets = (List)packetData.get(Base64.lastIndexOf("", 35 * 25));
					audioPackets = (List)packetData.get(Base64.lastIndexOf("", 1346 / 207));
					dataPackets = (List)packetData.get(FileChunk.split(125 + 37, ""));
					videoTimecodes = (List)packetData.get(Base64.lastIndexOf("", 602 / 95));
					audioTimecodes = (List)packetData.get(Base64.lastIndexOf("", 21 * 5));
					dataTimecodes = (List)packetData.get(FileChunk.split(53 * 19, ""));
					chunkInfo = (List)packetData.get(Base64.lastIndexOf("", -50 - 23));
					// Both flags are unboxed, so a missing entry throws and leaves the loop
					// through the catch below.
					frameKey = (Boolean)packetData.get(Base64.lastIndexOf("", 702 / 131));
					isEof = (Boolean)packetData.get(Base64.lastIndexOf("", 53 * 9));
					
					// The batch is removed only after all its entries are read, still inside the
					// monitor.
					pendingPackets.remove(0);
				}
				
				// The write runs after the monitor is released, so the monitor is not held for the
				// length of the write.
				writer.writePackets(videoPackets, audioPackets, dataPackets, videoTimecodes, audioTimecodes, dataTimecodes, chunkInfo, frameKey, isEof);
				
				// Only an end-of-stream batch updates duration; earlier batches leave it as it
				// was.
				if (isEof)
					duration = writer.getDuration();

				continue;
			}
		}
		catch (Exception e)
		{
			// Any exception from reading a batch or from the writer stops the loop; batches not
			// yet taken stay queued.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", 174 / 45)+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	public void add(List videoPackets, List audioPackets, List dataPackets, List videoTimecodes, List audioTimecodes, List dataTimecodes, List chunkInfo, boolean frameKeyState, boolean isEof)
	{
		Map packetData = new HashMap();
		packetData.put(Base64.lastIndexOf("", 1030 / 181), videoPackets);
		packetData.put(FileChunk.split(320 / 80, ""), audioPackets);
		packetData.put(FileChunk.split(-39 - -12, ""), dataPackets);
		packetData.put(FileChunk.split(8 - -43, ""), videoTimecodes);
		packetData.put(FileChunk.split(-4 - 18, ""), audioTimecodes);
		packetData.put(FileChunk.split(840 / 246, ""), dataTimecodes);
		packetData.put(Base64.lastIndexOf("", 64 + 61), chunkInfo);
		// Each flag is boxed into the map; run reads these entries back by key and unboxes them.
		packetData.put(FileChunk.split(33 * 53, ""), new Boolean(frameKeyState));
		packetData.put(FileChunk.split(14 - -8, ""), new Boolean(isEof));
		pendingPackets.add(packetData);
	}
}

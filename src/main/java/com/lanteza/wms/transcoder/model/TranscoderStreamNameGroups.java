/*
 * Keeps a registry of stream name groups keyed by name and guarded by one lock object, which is
 * also handed to each group added. init takes a snapshot of the groups under the lock and
 * initializes each one. It sends the groups that report ready at once and passes the rest, if they
 * have members, to a daemon DelayStart thread that polls them. shutdown clears that thread's
 * running flag without waiting for it, then shuts down every group. The getters return copies, so
 * callers can iterate without holding the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	protected Map<String,TranscoderStreamNameGroup> members = new HashMap<String,TranscoderStreamNameGroup>();
	
	protected DelayStart delayStart = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> sendList = new ArrayList<TranscoderStreamNameGroup>();
		
		List<TranscoderStreamNameGroup> asyncList = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized(lock)
		{
			// Taking a copy lets init and send run outside the lock, so adding or removing a group
			// during a slow send does not block or disturb the loop.
			sendList.addAll(members.values());
		}
		
		for(TranscoderStreamNameGroup nameGroup : sendList)
		{
			nameGroup.init(liveStreamTranscoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);
						
			// A group with no members is initialized but is neither sent nor queued for the
			// delayed start.
			if (nameGroup.getMemberCount() > 0)
			{
				if (rediness.isReady())
					nameGroup.send(liveStreamTranscoder);
				else
					asyncList.add(nameGroup);
			}
		}		
			
		// groups that are not ready yet are sent from a background thread
		if (asyncList.size() > 0)
		{
			// The thread is created only when at least one group was not ready.
			delayStart = new DelayStart();
			delayStart.setName(FileChunk.split(233 / 52, "") + liveStreamTranscoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.groups = asyncList;
			// The transcoder's timeout replaces the default of 5000 ms.
			delayStart.timeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
		
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{		
		// This only asks the thread to stop; there is no join, so a send already in progress can
		// finish after shutdown returns.
		if (delayStart != null)
			delayStart.running = false;
		
		delayStart = null;
		
		List<TranscoderStreamNameGroup> sendList = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			sendList.addAll(members.values());
		}

		for(TranscoderStreamNameGroup nameGroup : sendList)
		{
			nameGroup.shutdown(liveStreamTranscoder);
		}		

	}
	
	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			// A group with the same name replaces the earlier one, and the replaced group is not
			// shut down here.
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}
	
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup streamDestination = null;
		
		synchronized(lock)
		{
			// Removal is by name only, so this can return and remove a different instance that
			// shares the name.
			streamDestination = members.remove(nameGroup.getName());
		}
		
		return streamDestination;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup streamDestination = null;
		
		synchronized(lock)
		{
			streamDestination = members.remove(name);
		}
		
		return streamDestination;	
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup streamDestination = null;
		
		synchronized(lock)
		{
			streamDestination = members.get(name);
		}
		
		return streamDestination;
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> nameGroupNames = new HashSet<String>();
		synchronized(lock)
		{
			nameGroupNames.addAll(members.keySet());
		}		
		return nameGroupNames;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			nameGroups.addAll(members.values());
		}		
		return nameGroups;
	}
	
	/**
	 * Polls the pending groups every pollInterval milliseconds and sends each one once it becomes
	 * ready.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;	
		int pollInterval = 75;
		long timeout = 5000;
		
		LiveStreamTranscoder transcoder = null;
		boolean running = true;
		
		@Override
		public void run()
		{
			// A value of -1 means the timeout clock has not started.
			long startTime = -1;
			
			do
			{
				long currentTime = System.currentTimeMillis();
				
				// the timeout starts once the session has processed some media
				if (startTime < 0)
				{
					TranscoderSession transcodingSession = transcoder.getTranscodingSession();
					if (transcodingSession != null)
					{
						// Example: 3 audio and 3 video packets start the clock. So does an
						// audio-only stream once it has 16 audio packets.
						if (transcodingSession.getMediaPacketsAudioProcessed() > 2 && transcodingSession.getMediaPacketsVideoProcessed() > 2)
							startTime = currentTime;
						else if (transcodingSession.getMediaPacketsAudioProcessed() > 15 || transcodingSession.getMediaPacketsVideoProcessed() > 15)
							startTime = currentTime;
					}
				}
				
				// Iterating over a copy allows groups.remove below without a
				// ConcurrentModificationException.
				List<TranscoderStreamNameGroup> checkGroups = new ArrayList<TranscoderStreamNameGroup>();
				checkGroups.addAll(groups);

				for(TranscoderStreamNameGroup nameGroup : checkGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(rediness);

					// After the timeout, a group that reports a bitrate is sent even if it is not
					// fully ready.
					if (rediness.isReady() || (startTime >= 0 && currentTime - startTime > timeout && rediness.hasBitrate()))
					{
						nameGroup.send(transcoder);
						groups.remove(nameGroup);
					}

					if (!running)
						break;
				}
				
				// Once the timeout has passed, each group still pending is logged with its
				// readiness and left unsent, and the thread exits.
				if (startTime >= 0 && currentTime - startTime > timeout)
				{
					for(TranscoderStreamNameGroup nameGroup : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(rediness);

						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.split(833 / 204, "") + transcoder.getContextStr() + FileChunk.split(60 + 123, "") + nameGroup.getName() + Base64.lastIndexOf("", 351 / 116) + rediness + "");
					}
					break;					
				}
				
				if (groups.size() <= 0 || !running)
					break;

				try
				{
					// Sleeps 75 ms by default; an interruption is swallowed and polling continues.
					Thread.currentThread().sleep(pollInterval);
				}
				catch (Exception e) {}
								
			}
			while (running);
						
			// Clears the outer field, so a later shutdown finds no thread to stop.
			delayStart = null;
		}
		
	}

}

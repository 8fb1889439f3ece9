/*
 * Ties a session to the repeater streams it uses. lockRepeaterStreams acquires each named stream
 * from the application instance's MediaCaster map, and unlockRepeaterStreams releases all of them.
 * Both calls run under this object's own monitor and the map's write lock. A flag makes each call
 * take effect only once per lock/unlock cycle.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the MediaCaster (repeater) streams a player or HTTP session keeps running: acquired once, released on unlock.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Only the items that acquire actually returned are kept, so unlock releases exactly what was
	 * acquired.
	 */
	private List<MediaCasterStreamItem> repeaterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock call even when no stream gets acquired, so later lock calls are
	 * ignored until unlock clears it.
	 */
	private boolean repeatersLocked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		synchronized(repeaterItems)
		{
			// A second lock call, or one with no instance or no names, does nothing, so
			// acquisitions never pile up on the same object.
			if (repeatersLocked || appInstance == null || streamNames == null)
				return;
			repeatersLocked = true;

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			// The write lock keeps the map from changing while several names are acquired in one
			// pass.
			lock.writeLock().lock();
			try
			{
				for(String streamName : streamNames)
				{
					MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
					if (item != null)
						repeaterItems.add(item);
				}
			}
			catch(Exception e)
			{
				// An exception ends the loop but leaves the earlier acquisitions in the list, so
				// unlock still releases them.
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: "+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterItems)
		{
			if (!repeatersLocked)
				return;
			repeatersLocked = false;
			// The flag is cleared before these checks, so the next lock call works even when
			// nothing is released here.
			if (repeaterItems.size() == 0 || appInstance == null)
				return;

			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item : repeaterItems)
					item.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams: "+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
				// Clearing the list in finally empties it even when a release throws, so a later
				// unlock never releases the same item twice.
				repeaterItems.clear();
			}
		}
	}
}

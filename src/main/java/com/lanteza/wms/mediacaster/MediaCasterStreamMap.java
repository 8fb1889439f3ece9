/*
 * Keeps a per-application registry of MediaCasterStreamItem objects, keyed by an id string built
 * from a base stream name, a packetizer and a repeater. It also keeps a cache that maps a player's
 * source key to the id of the item that player is registered with. Every access to either map goes
 * through the application's clients read/write lock, and bulk readers take a snapshot under the
 * read lock so the work can run outside it. Callers acquire an item, which getOrCreateItem creates
 * on demand when it is absent or no longer valid, and later release it. doWatchdog periodically
 * drops items, and shutdown empties both maps before shutting the items down. registerPlayer and
 * unregisterPlayer move a player between items and keep the source-key cache in step.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance application = null;
	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();

	/**
	 * Keys come from streamSrcKey and values are ids in the form buildIdFromPlay produces; the add
	 * and clear methods ignore keys that are zero or negative.
	 */
	private Map<Long, String> srcIdToMediaCasterId = new HashMap<Long, String>(); // player cache

	/**
	 * This is the lock returned by getClientsLockObj, so holding it here also blocks any other
	 * code that locks the application's clients through the same object.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);

	/**
	 * Incremented only while the write lock is held, in getOrCreateItem, so every item created by
	 * this map gets a distinct number starting at 1; doWatchdog compares these numbers to tell a
	 * replaced entry from the one it checked.
	 */
	private long uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance application)
	{
		this.application = application;
		// The lock is fetched once here, so application must not be null and later changes to the
		// application's lock object are not seen.
		lock = application.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return application;
	}

	/**
	 * Returns the map size at the moment of the read; entries are counted whether or not their
	 * isValid still holds.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;

		lock.readLock().lock();
		try
		{
			count = mediaCasterItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(4 + 7, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Works in three phases: it copies the items under the read lock, runs each item's own
	 * watchdog with no lock held (bracketed by the validator's start and stop callbacks when a
	 * validator exists), then takes the write lock to remove the items whose watchdog returned
	 * true.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterList = null;

		lock.readLock().lock();
		try
		{
			// Copying the values lets the per-item checks run after the read lock is released, so
			// the shared lock is not held while each item does its work.
			mediaCasterList = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 5 + 108) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> trimList = new ArrayList<MediaCasterStreamItem>();

		// If the copy threw, the list stays null, no item is checked and trimList stays empty, so
		// nothing is removed.
		if (mediaCasterList != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = application.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(application);

			for (MediaCasterStreamItem mediaCasterItem : mediaCasterList)
			{
				if (mediaCasterItem.doWatchdog())
				{
					trimList.add(mediaCasterItem);
				}
			}

			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(application);

		}

		if (trimList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterItem : trimList)
				{
					String mkey = mediaCasterItem.getMediaCasterId();
					MediaCasterStreamItem tritem = mediaCasterItems.get(mkey);
					// Between the snapshot and this point, getOrCreateItem may have replaced the
					// entry under the same id. Only the exact instance that was checked is
					// removed: if the checked item had uniqueId 3 but the map now holds uniqueId 7
					// under that key, the newer item is kept.
					if (tritem != null && tritem.getUniqueId() == mediaCasterItem.getUniqueId())
						mediaCasterItems.remove(mkey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 1273 / 232) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Both maps are emptied under the write lock first, so lookups made during shutdown find
	 * nothing. Each item is then shut down after the lock is dropped, and a failure in one item is
	 * logged without stopping the others.
	 */
	public void shutdown(boolean immediate)
	{
		List<MediaCasterStreamItem> shutdownList = null;

		lock.writeLock().lock();
		try
		{
			shutdownList = new ArrayList<MediaCasterStreamItem>();
			shutdownList.addAll(mediaCasterItems.values());

			mediaCasterItems.clear();
			srcIdToMediaCasterId.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(911 / 172, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (shutdownList != null)
		{
			for (MediaCasterStreamItem mediaCasterItem : shutdownList)
			{
				try
				{
					mediaCasterItem.shutdown(immediate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(39 * 53, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The id is taken from the parent stream's name, packetizer and repeater, in the same form
	 * getMediaCaster builds, so a lookup by those three values finds the item players were
	 * registered with.
	 */
	private final String buildIdFromPlay(IMediaStreamPlay msp, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = msp.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String buildId(String baseName, String packetizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(baseName, packetizer, liveStreamRepeater);
	}

	/**
	 * Returns a new list filled under the read lock; it is a snapshot that the caller may change
	 * without touching the map.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> names = new ArrayList<String>();

		lock.readLock().lock();
		try
		{
			names.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 21 * 53) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return names;
	}

	/**
	 * The lookup and the creation happen within one write-lock hold, so two callers asking for the
	 * same missing id get the same new item. An entry whose isValid is false is replaced by a new
	 * item with the next unique id, and init runs before that item is put in the map. If an
	 * exception is thrown it is logged, and whatever was assigned up to that point, possibly null,
	 * is returned.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String id, String extension, MediaCasterItem mediaCasterDef, String playPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCasterItem = null;

		lock.writeLock().lock();
		try
		{
			mediaCasterItem = mediaCasterItems.get(id);
			if (mediaCasterItem != null && !mediaCasterItem.isValid())
				mediaCasterItem = null;
			if (mediaCasterItem == null)
			{
				uniqueIdCounter++;
				mediaCasterItem = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCasterItem.init(id, extension, mediaCasterDef, this, playPacketizer, liveStreamRepeater);
				mediaCasterItems.put(id, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(19 * 17, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return mediaCasterItem;
	}

	/**
	 * Passes null for the packetizer and repeater, so it only finds items whose id was built
	 * without them.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		return getMediaCaster(mediaCasterName, null, null);
	}

	/**
	 * A plain lookup that never creates an item; an entry is returned even if it has been marked
	 * invalid.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String playPacketizer, String liveStreamRepeater)
	{
		String mediaCasterId = MediaCasterItem.getIdString(streamName, playPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCaster = null;

		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasterItems.get(mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 15 * 57) + mediaCasterId + FileChunk.split(936 / 149, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}

	/**
	 * Splits the extension off the name with decodeStreamExtension, builds the id from the
	 * remaining base name, then gets or creates the item and raises its hold through acquire. The
	 * extension is handed to the item only when the item is created.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCasterItem = null;

		String baseName = null;
		{
			String fullStreamName = streamName;
			String splitString = FileChunk.split(-20 - 5, "");
			String splitDefVal = "";
			String streamSegs[] = ModuleUtils.decodeStreamExtension(fullStreamName, splitString);
			baseName = streamSegs[0];
			String extension = streamSegs[1];

			String secondHalfName = null;
			boolean found = baseName.indexOf(FileChunk.split(47 - 25, "")) >= 0;
			int index = baseName.indexOf("");
			if (!found && index >= 0)
			{
				secondHalfName = baseName.substring(index + 1);
				baseName = baseName.substring(0, index);
			}

			String id = buildId(baseName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
			mediaCasterItem = getOrCreateItem(id, extension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCasterItem != null)
				mediaCasterItem.acquire();
		}

		return mediaCasterItem;
	}
	
	/**
	 * Resolves and creates the item exactly as acquire does, then calls the item's
	 * acquireAndRelease instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCasterItem = null;

		String baseName = null;
		{
			String fullStreamName = streamName;
			String splitString = FileChunk.split(10 - -4, "");
			String splitDefVal = "";
			String streamSegs[] = ModuleUtils.decodeStreamExtension(fullStreamName, splitString);
			baseName = streamSegs[0];
			String extension = streamSegs[1];

			String secondHalfName = null;
			boolean found = baseName.indexOf(Base64.lastIndexOf("", 87 - 32)) >= 0;
			int index = baseName.indexOf("");
			if (!found && index >= 0)
			{
				secondHalfName = baseName.substring(index + 1);
				baseName = baseName.substring(0, index);
			}

			String id = buildId(baseName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
			mediaCasterItem = getOrCreateItem(id, extension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCasterItem != null)
				mediaCasterItem.acquireAndRelease();
		}

		return mediaCasterItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}

	/**
	 * Finds the definition through the vhost in a chain: the stream type (the application's
	 * default when null) leads to a StreamItem, a property on it names the media caster, and that
	 * name leads to the definition in the vhost's list. A missing link at any step is logged and
	 * null is returned without creating an item.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCasterItem = null;

		String baseName = null;
		{
			String fullStreamName = streamName;
			String splitString = FileChunk.split(-14 - -5, "");
			String splitDefVal = "";
			String streamSegs[] = ModuleUtils.decodeStreamExtension(fullStreamName, splitString);
			baseName = streamSegs[0];
			String extension = streamSegs[1];

			String secondHalfName = null;
			boolean found = baseName.indexOf(Base64.lastIndexOf("", 664 / 201)) >= 0;
			int index = baseName.indexOf("");
			if (!found && index >= 0)
			{
				secondHalfName = baseName.substring(index + 1);
				baseName = baseName.substring(0, index);
			}

			IVHost vhost = application.getVHost();

			if (streamType == null)
				streamType = application.getStreamType();

			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
			if (streamItem == null)
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 1182 / 221) + streamType);
			else
			{
				String mediaCasterName = null;

				WMSProperties props = streamItem.getProperties();
				if (props != null)
					mediaCasterName = props.getPropertyStr(FileChunk.split(303 / 81, ""), mediaCasterName);

				if (mediaCasterName == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(266 / 55, "") + streamType);
				else
				{
					MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
					if (mediaCasterDef == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 35 * 27) + mediaCasterName);
					else
					{
						String id = buildId(baseName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
						mediaCasterItem = getOrCreateItem(id, extension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
						if (mediaCasterItem != null)
							mediaCasterItem.acquire();
					}
				}
			}
		}

		return mediaCasterItem;
	}

	/**
	 * Only lowers the item's hold, without the map lock; the entry stays in the map even when the
	 * count reaches zero.
	 */
	public void release(MediaCasterStreamItem mediaCasterItem)
	{
		mediaCasterItem.release();
	}

	/**
	 * The release and the zero-count check happen under the write lock, so getOrCreateItem cannot
	 * hand out this entry between them. The item is marked invalid so any stale lookup is replaced
	 * on the next getOrCreateItem, and its shutdown runs only after the lock is dropped.
	 */
	public void release(MediaCasterStreamItem mediaCasterItem, boolean removeOnHalt)
	{
		boolean shutdown = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterItem.release();
			if (removeOnHalt && mediaCasterItem.getLockCount() == 0)
			{
				mediaCasterItem.setValid(false);
				mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
				shutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(557 / 115, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if(shutdown)
		{
			mediaCasterItem.shutdown(false);
		}
	}

	/**
	 * Removes whatever entry is stored under the item's id, with no uniqueId comparison like the
	 * one doWatchdog makes.
	 */
	public void remove(MediaCasterStreamItem mediaCasterItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(-59 - -19, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * A key that is zero or negative, such as the -1 streamSrcKey returns when there is no stream,
	 * gives null without taking the lock.
	 */
	public String streamSrcToMediaCaster(long key) // if source id found in the player map, return mediaCaster id
	{
		if (key <= 0)
			return null;

		String res = null;

		lock.readLock().lock();
		try
		{
			res = srcIdToMediaCasterId.get(new Long(key));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 26 + 37) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return res;
	}

	/**
	 * A later call with the same key overwrites the id stored earlier.
	 */
	public void addStreamSrcToMediaCaster(long key, String value)
	{
		if (key <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			srcIdToMediaCasterId.put(new Long(key), value);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 41 * 29) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long key)
	{
		if (key <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			srcIdToMediaCasterId.remove(new Long(key));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(123 - 42, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Combines the stream's source number with the client id shifted into the high 32 bits. For
	 * example, source 5 with client id 2 gives (2 << 32) + 5 = 8589934597. Without a client the
	 * key is just the source number, and it is -1 when the play or its parent stream is null.
	 */
	private final long streamSrcKey(IMediaStreamPlay mediaStreamPlay)
	{
		long id = -1;
		if (mediaStreamPlay != null)
		{
			IMediaStream ms = mediaStreamPlay.getParent();
			if (ms != null)
			{
				id = ms.getSrc();
				IClient client = ms.getClient();
				if (client != null)
					id += ((long)client.getClientId()) << 32L;
			}
		}
		return id;
	}

	/**
	 * A null on either side counts as different, so a missing cache entry never matches the
	 * desired id.
	 */
	private final boolean isSameNonNull(String str1, String str2)
	{
		if (str1 == null)
			return false;
		if (str2 == null)
			return false;
		return str1.equals(str2);
	}

	/**
	 * Does nothing when the cache already maps this player to the desired id. Otherwise it
	 * unregisters the player from the cached item, registers it with the desired item and records
	 * the new id; for example, a cache entry of A with a desired id of B moves the player from A
	 * to B and stores B. Because getOrCreateItem is used, an item for the old id is created if it
	 * is absent or invalid. With a key of -1 nothing is cached, so every call registers the player
	 * again.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long id = streamSrcKey(mediaStreamPlay);
		String cachedMediaCasterId = streamSrcToMediaCaster(id);// if source id found in the player map, return mediaCaster id
		String desiredMediaCasterId = buildIdFromPlay(mediaStreamPlay, mediaCasterDef);
		String desiredExtension = mediaStreamPlay.getParent().getExt();
		String desiredPacketizer = mediaStreamPlay.getParent().getLiveStreamPacketizer();
		String desiredRepeater = mediaStreamPlay.getParent().getLiveStreamRepeater();

		if (!isSameNonNull(cachedMediaCasterId, desiredMediaCasterId))
		{
			MediaCasterStreamItem mediaCasterItem = null;

			if (cachedMediaCasterId != null)
			{
				mediaCasterItem = getOrCreateItem(cachedMediaCasterId, desiredExtension, mediaCasterDef, desiredPacketizer, desiredRepeater);
				if (mediaCasterItem != null)
					mediaCasterItem.unregisterPlayer(mediaStreamPlay);
			}

			mediaCasterItem = getOrCreateItem(desiredMediaCasterId, desiredExtension, mediaCasterDef, desiredPacketizer, desiredRepeater);
			if (mediaCasterItem != null)
				mediaCasterItem.registerPlayer(mediaStreamPlay);

			addStreamSrcToMediaCaster(id, desiredMediaCasterId);
		}
	}

	/**
	 * Uses the id built from the play's current stream rather than the cached id, creates that
	 * item if it is absent or invalid, and then clears the cache entry for this player.
	 */
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long id = streamSrcKey(mediaStreamPlay);

		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(buildIdFromPlay(mediaStreamPlay, mediaCasterDef), mediaStreamPlay.getParent().getExt(), mediaCasterDef, mediaStreamPlay.getParent().getLiveStreamPacketizer(),
				mediaStreamPlay.getParent().getLiveStreamRepeater());
		if (mediaCasterItem != null)
			mediaCasterItem.unregisterPlayer(mediaStreamPlay);

		clearStreamSrcToMediaCaster(id);
	}
}

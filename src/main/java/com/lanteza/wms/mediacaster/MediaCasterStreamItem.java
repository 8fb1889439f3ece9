/*
 * Tracks one cast stream and creates its media caster lazily on the first acquire or player
 * registration. It keeps a list of players, a count of outstanding acquires and the time of the
 * last release, unregister or acquireAndRelease. doWatchdog uses these to shut the caster down
 * once it has been idle longer than the keep-alive time. Every access to players, lockCount,
 * valid, mediaCaster and lastActivityTime goes through lock, while calls on an existing caster and
 * the player and destroy notifications run outside it. init must run before any method that
 * reaches streamMap or mediaCasterItem.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
    private String mediaCasterId = "";
    private String streamExt = FileChunk.split(-12 - -18, "");
    private String liveStreamPacketizer = null;
    private String liveStreamRepeater = null;
    private MediaCasterItem mediaCasterItem = null;
    private MediaCasterStreamMap streamMap = null;
    private IMediaCaster mediaCaster = null;
    /**
     * Only stored and returned in this class.
     */
    private boolean shutdownOnRelease = false;
    private boolean valid = true;
    private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
    /**
     * Acquire calls not yet matched by release; any nonzero value blocks idle shutdown.
     */
    private int lockCount = 0;
    /**
     * Zero means no activity recorded yet, and doWatchdog never expires an item while it is zero.
     */
    private long lastActivityTime = 0;
    private Object lock = new Object();
    private long uniqueId = -1;

    public MediaCasterStreamItem(long uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public Object getLock()
    {
        return lock;
    }

    public long getUniqueId()
    {
        return uniqueId;
    }

    public boolean isValid()
    {
        synchronized (lock)
        {
            return valid;
        }
    }

    public void setValid(boolean valid)
    {
        synchronized (lock)
        {
            this.valid = valid;
        }
    }

    public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
    {
        this.mediaCasterId = mediaCasterId;
        this.streamExt = streamExt;
        this.mediaCasterItem = mediaCasterItem;
        this.streamMap = streamMap;
        this.liveStreamPacketizer = liveStreamPacketizer;
        this.liveStreamRepeater = liveStreamRepeater;
    }

    public String getMediaCasterId()
    {
        return mediaCasterId;
    }

    public IMediaCaster getMediaCaster()
    {
        IMediaCaster retMediaCaster = null;
        synchronized (lock)
        {
            retMediaCaster = mediaCaster;
        }

        return retMediaCaster;
    }

    /**
     * Creation and its notification both happen under the lock, so concurrent callers passing true
     * get the same caster and only one is created. With false it never creates and may return
     * null.
     */
    private final IMediaCaster getOrCreateMediaCaster(boolean create)
    {
        IMediaCaster retMediaCaster = null;
        synchronized (lock)
        {
            if (mediaCaster == null && create)
            {
                mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
                ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
            }
            retMediaCaster = mediaCaster;
        }
        return retMediaCaster;
    }

    /**
     * Returns without registering when the factory yields null. The local list skips duplicates,
     * but the caster's registerPlayer and the notification run on every call.
     */
    public void registerPlayer(IMediaStreamPlay play)
    {
        IMediaCaster mastream = getOrCreateMediaCaster(true);
        if (mastream == null)
            return;
        synchronized (lock)
        {
            if (!players.contains(play))
                players.add(play);
        }
        mastream.registerPlayer(play);
        ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mastream, play);
    }

    /**
     * Passes false, so unregistering before any caster exists does nothing and leaves
     * lastActivityTime untouched.
     */
    public void unregisterPlayer(IMediaStreamPlay play)
    {
        IMediaCaster mastream = getOrCreateMediaCaster(false);
        if (mastream == null)
            return;

        synchronized (lock)
        {
            if (players.contains(play))
                players.remove(play);
            lastActivityTime = System.currentTimeMillis();
        }

        mastream.unregisterPlayer(play);
        ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mastream, play);
    }

    /**
     * Idle shutdown needs no acquires, no players, a positive keepAliveTime and a recorded
     * activity older than keepAliveTime milliseconds. Example: keepAliveTime 30000, last activity
     * at 100000 and now 140000 gives 40000 > 30000, so the item shuts down without notification
     * and true is returned. Otherwise the caster's own watchdog decides.
     */
    public boolean doWatchdog()
    {
        IMediaCaster mastream = getOrCreateMediaCaster(false);
        if (mastream == null)
            return false;

        boolean doShutdown = false;

        long time = System.currentTimeMillis();
        int keepAliveTime = mediaCasterItem.getKeepAliveTime();

        synchronized (lock)
        {
            if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0)
            {
                if (lastActivityTime > 0 && ((time - lastActivityTime) > keepAliveTime))
                {
                    // Set under the same lock as the check, so isValid turns false before shutdown
                    // runs.
                    valid = false;
                    doShutdown = true;
                }
            }
        }

        if (doShutdown)
            shutdown(false);
        else
            doShutdown = mastream.doWatchdog();

        return doShutdown;
    }

    public void reset()
    {
        IMediaCaster mastream = getOrCreateMediaCaster(false);
        if (mastream == null)
            return;

        mastream.forceReset();
    }

    /**
     * Each step has its own try, so a failing caster shutdown still lets the destroy notification
     * go out; both exceptions are discarded.
     */
    public void shutdown(boolean doNotify)
    {
        IMediaCaster mastream = getOrCreateMediaCaster(false);
        if (mastream == null)
            return;

        synchronized (lock)
        {
            valid = false;
            players.clear();
        }

        try
        {
            mastream.shutdown(doNotify);
        }
        catch (Exception e)
        {
        }
        try
        {
            ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mastream);
        }
        catch (Exception e)
        {
        }

    }

    public int getPlayerCount()
    {
        synchronized (lock)
        {
            return players.size();
        }

    }

    public int getLockCount()
    {
        synchronized (lock)
        {
            return lockCount;
        }

    }

    /**
     * Refreshes the idle timer and makes sure the caster exists without raising lockCount, so the
     * item can still expire later.
     */
    public void acquireAndRelease()
    {
        synchronized (lock)
        {
            lastActivityTime = System.currentTimeMillis();
        }

        getOrCreateMediaCaster(true);
    }

    public void acquire()
    {
        synchronized (lock)
        {
            lockCount++;
        }

        getOrCreateMediaCaster(true);
    }

    /**
     * Restarts the idle timer, so the keep-alive period counts from the latest release.
     */
    public void release()
    {
        synchronized (lock)
        {
            lockCount--;
            lastActivityTime = System.currentTimeMillis();
        }

    }

    public String getStreamExt()
    {
        return streamExt;
    }

    public void setStreamExt(String streamExt)
    {
        this.streamExt = streamExt;
    }

    public boolean isShutdownOnRelease()
    {
        return shutdownOnRelease;
    }

    public void setShutdownOnRelease(boolean shutdownOnRelease)
    {
        this.shutdownOnRelease = shutdownOnRelease;
    }

    public String getLiveStreamPacketizer()
    {
        return liveStreamPacketizer;
    }

    public void setLiveStreamPacketizer(String liveStreamPacketizer)
    {
        this.liveStreamPacketizer = liveStreamPacketizer;
    }

    public String getLiveStreamRepeater()
    {
        return liveStreamRepeater;
    }

    public void setLiveStreamRepeater(String liveStreamRepeater)
    {
        this.liveStreamRepeater = liveStreamRepeater;
    }

}

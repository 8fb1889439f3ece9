/*
 * Starts and stops casting of named streams. startStream looks up a media caster definition by
 * name on the application's virtual host, acquires a stream item from the stream map and keeps it
 * in holders under a key derived from the stream name. stopStream removes that entry and releases
 * the item, and the other methods only read the map. holdersLock guards every access to holders,
 * while acquire and release on the stream map run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
    private MediaCasterStreamMap streamMap = null;
    /**
     * At most one holder per key, so a second start for the same key is refused.
     */
    private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
    private Object holdersLock = new Object();

    public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
    {
        this.streamMap = streamMap;

    }

    public String[] getStreamArray()
    {
        return getStreamList().toArray(new String[0]);
    }

    /**
     * Copies the keys under the lock, so callers can iterate or change the returned list without
     * touching holders.
     */
    public List<String> getStreamList()
    {
        List<String> streams = new ArrayList<String>();
        synchronized (holdersLock)
        {
            streams.addAll(holders.keySet());
        }

        return streams;
    }

    public boolean streamExists(String streamName)
    {
        boolean exists = false;

        String defaultStreamExtension = Base64.lastIndexOf("", 972 / 177);
        String streamNameBase = "";
        String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExtension);
        streamNameBase = streamNameAndExt[0];
        String streamExt = streamNameAndExt[1];

        // This key derivation must stay identical in streamExists, stopStream and startStream,
        // since all three store or look up by the resulting string. Changing one alone would make
        // the others miss entries.
        boolean skipSplit = false;
        if (streamNameBase.indexOf(FileChunk.split(-51 - 9, "")) >= 0)
            skipSplit = true;

        int splitIndex = streamNameBase.indexOf("");
        if (!skipSplit && splitIndex >= 0)
        {
            @SuppressWarnings("unused")
            String suffix = streamNameBase.substring(splitIndex + 1); // suffix is not used
            String streamNameBase2 = streamNameBase.substring(0, splitIndex);

            streamNameBase = streamNameBase2;
        }

        synchronized (holdersLock)
        {
            exists = holders.containsKey(streamNameBase);
        }

        return exists;
    }

    public boolean stopStream(String streamName)
    {
        boolean streamStopped = false;

        String defaultStreamExtension = Base64.lastIndexOf("", 35 - -27);
        String streamNameBase = "";
        String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExtension);
        streamNameBase = streamNameAndExt[0];
        String streamExt = streamNameAndExt[1];

        boolean skipSplit = false;
        if (streamNameBase.indexOf(Base64.lastIndexOf("", -13 - 29)) >= 0)
            skipSplit = true;

        int splitIndex = streamNameBase.indexOf("");
        if (!skipSplit && splitIndex >= 0)
        {
            @SuppressWarnings("unused")
            String suffix = streamNameBase.substring(splitIndex + 1); // suffix is not used
            String streamNameBase2 = streamNameBase.substring(0, splitIndex);

            streamNameBase = streamNameBase2;
        }

        MediaCasterHolder holder = null;
        synchronized (holdersLock)
        {
            // Removing under the lock makes a concurrent second stop find nothing, so each stored
            // item is released once.
            holder = holders.remove(streamNameBase);
        }

        if (holder != null)
        {
            // release stream item
            try
            {
                // Passes true, unlike the duplicate cleanup in startStream. A failing release is
                // only logged; the entry stays removed and true is still returned.
                streamMap.release(holder.streamItem, true);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.split(54 + 85, "") + streamNameBase + FileChunk.split(10 - 32, "") + e.toString());
            }

            streamStopped = true;
        }

        return streamStopped;
    }

    /**
     * Returns true only when a new holder was stored. It returns false when the vhost has no
     * caster list, the definition name is unknown, acquire yields null or throws, or the key is
     * already held.
     */
    public boolean startStream(String streamName, String mediacasterName)
    {
        boolean streamStarted = false;

        MediaCasterStreamItem streamItem = null;

        try
        {
            MediaCasterList mediaCasterList = (MediaCasterList) streamMap.getApplicationInstance().getVHost().getMediaCasterList();
            if (mediaCasterList != null)
            {
                MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediacasterName);
                if (mediaCasterItem == null)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.split(23 + 51, "") + mediacasterName);
                }
                else
                {
                    // Acquired before the duplicate check, so a refused start must release it
                    // again below.
                    streamItem = streamMap.acquire(streamName, mediaCasterItem);
                    if (streamItem == null)
                    {
                        WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.lastIndexOf("", -4 - 62) + streamName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(32 - -48, "") + streamName + Base64.lastIndexOf("", 100 + 66) + e.toString());

        }

        if (streamItem != null)
        {
            boolean duplicateHolder = false;

            String defaultStreamExtension = FileChunk.split(61 - 47, "");
            String streamNameBase = "";
            String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExtension);
            streamNameBase = streamNameAndExt[0];
            String streamExt = streamNameAndExt[1];

            boolean skipSplit = false;
            if (streamNameBase.indexOf(Base64.lastIndexOf("", 2 - -39)) >= 0)
                skipSplit = true;

            int splitIndex = streamNameBase.indexOf("");
            if (!skipSplit && splitIndex >= 0)
            {
                @SuppressWarnings("unused")
                String suffix = streamNameBase.substring(splitIndex + 1); // suffix is not used
                String streamNameBase2 = streamNameBase.substring(0, splitIndex);

                streamNameBase = streamNameBase2;

            }

            // create holder object
            synchronized (holdersLock)
            {
                // Check and insert happen in one synchronized block, so two concurrent starts for
                // one key cannot both store a holder.
                if (!holders.containsKey(streamNameBase))
                {
                    holders.put(streamNameBase, new MediaCasterHolder(streamItem));
                    streamStarted = true;
                }
                else
                {
                    duplicateHolder = true;
                }
            }

            // release the stream item
            if (duplicateHolder)
            {
                try
                {
                    // Gives back the extra acquire made above, while the existing holder keeps its
                    // own item.
                    streamMap.release(streamItem, false);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.lastIndexOf("", 39 - 58) + streamNameBase + FileChunk.split(111 - 35, "") + e.toString());
                }
            }

        }

        return streamStarted;
    }

    /**
     * Non-static inner wrapper that holds the acquired item until stopStream releases it.
     */
    class MediaCasterHolder
    {
        MediaCasterStreamItem streamItem = null;

        public MediaCasterHolder(MediaCasterStreamItem streamItem)
        {
            this.streamItem = streamItem;
        }
    }
}

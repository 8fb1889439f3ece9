package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * class presenting recording manifest - has entries that persist through playlist changes
 *
 */
public class DvrChannelManifest implements IDvrChannelManifest
{

    private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
    protected static final boolean debugManifest = false;

    // how much chunks we need to save
    private int retainCount = 10;
    // how much chunks need to be excluded from streaming
    private int shortenCount = 2;
    // time of last active chunk
    protected long dvrTime = 0;

    protected int type;
    // should playlist be shorter on live (the latest shortenCount entries are left out of live selections)
    protected boolean supportsPlaylistShorter = false;


    private long minDvrStart = 0;
    private int firstLiveIndex = 0;

    protected String contextStr = "";

    private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
    protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenCount)
    {
        this.type = type;
        this.retainCount = retainCount;
        this.shortenCount = shortenCount;

        this.supportsPlaylistShorter = supportsPlaylistShorter;
        if (!this.supportsPlaylistShorter)
        {
            shortenCount = 0;
        }

    }

    public void setContextStr(String contextStr)
    {
        this.contextStr = contextStr;
    }

    public void addToManifest(DvrManifestEntry entry)
    {
        long dvrTime = entry.getStartTimecode();
        putEntry(entry.getIndex(), dvrTime, entry);
    }

    private final void putEntry(Integer chunkIndex, Long startTime, DvrManifestEntry entry)
    {
        synchronized (this)
        {
            indexMap.put(chunkIndex, entry);
            entriesByTime.put(startTime, entry);
            dvrTime = entry.getStopTimecode();
        }
    }

    public synchronized List<DvrManifestEntry> purge(int firstRecorderIndex)
    {
        List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
        DvrManifestEntryRange removeRange = new DvrManifestEntryRange(type);
        try
        {
            int firstIndex = indexMap.firstKey().intValue();

            firstLiveIndex = firstRecorderIndex + 1;
            DvrManifestEntry firstLiveEntry = indexMap.get(firstLiveIndex);
            if (firstLiveEntry != null)
            {
                minDvrStart = firstLiveEntry.dvrStart;

                int lastIndex = firstRecorderIndex - retainCount - 1;
                if (lastIndex >= firstIndex && lastIndex >= 0)
                {
                    removeRange = new DvrManifestEntryRange(type, firstIndex, lastIndex);
                    removedEntries = remove(removeRange);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(15 * 61, ""), Base64.lastIndexOf("", 41 * 39), contextStr, type, firstRecorderIndex, e.getMessage()), e);
            e.printStackTrace();
        }

        return removedEntries;
    }

    public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
    {
        List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();

        try
        {
            if (range != null && !range.isEmpty())
            {
                synchronized (this)
                {
                    SortedMap<Integer, DvrManifestEntry> rangeIndexMap = getIndexRange(range.getStartIndex(), range.getEndIndex());
                    Collection<DvrManifestEntry> removeEntries = rangeIndexMap.values();
                    for (DvrManifestEntry entry : removeEntries)
                    {
                        removedEntries.add(entry);
                        removeEntry(entry);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 421 / 65), FileChunk.split(12 + 29, ""), contextStr, e.getMessage()), e);
        }
        return removedEntries;
    }

    private final void removeEntry(DvrManifestEntry entry)
    {
        try
        {
            if (entry == null)
            {
                return;
            }

            synchronized (this)
            {

                int index = entry.getIndex();
                long startTime = entry.getStartTimecode();

                indexMap.remove(index);
                entriesByTime.remove(startTime);
            }
        }

        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 800 / 196), Base64.lastIndexOf("", 816 / 156), contextStr, entry, e.getMessage()), e);
        }
    }

    public boolean isEmpty()
    {
        return entriesByTime.isEmpty();
    }

    public long getDvrTime()
    {
        return dvrTime;
    }

    public int getType()
    {
        return type;
    }


    public void setDvrTime(long dvrTime)
    {
        this.dvrTime = dvrTime;
    }


    public int getLastRecordedIndex()
    {
        if (indexMap.isEmpty())
            return 0;
        return indexMap.lastKey().intValue();
    }

    /**
     * recorded entries
     *
     * @return recorded entries
     */
    public List<DvrManifestEntry> getRecordedEntries()
    {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                list.addAll(getRecordedIndexMap().values());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-33 - 28, ""), FileChunk.split(5 * 37, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * recorded entries for indexes
     *
     * @param firstChunkIndex begin of range
     * @param lastChunkIndex  end of range
     * @return recorded entries
     */
    public List<DvrManifestEntry> getRecordedEntriesInRange(int firstChunkIndex, int lastChunkIndex)
    {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                list.addAll(getIndexRange(firstChunkIndex, lastChunkIndex).values());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 31 * 35), FileChunk.split(81 + 123, ""), contextStr, type, firstChunkIndex, lastChunkIndex, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    public Map<Integer, DvrManifestEntry> getIndexMap()
    {
        return Collections.unmodifiableMap(indexMap);

    }

    /**
     * recorded entry for provided start time
     *
     * @param startTime chunks start time
     * @return recorded entry
     */
    public DvrManifestEntry getRecordedEntryByTimeKey(long startTime)
    {
        DvrManifestEntry entry = null;
        synchronized (this)
        {
            entry = entriesByTime.get(startTime);
        }
        return entry;
    }

    /**
     * find recorded entry for time provided - if exact entry does not exists - search floor one
     *
     * @param time time mark to look up
     * @return matched entry or null
     */
    private final DvrManifestEntry findEntryByTime(long time)
    {
        DvrManifestEntry entry = null;
        synchronized (this)
        {
            try
            {
                entry = entriesByTime.get(time);
                if (entry == null)
                {
                    long floorKey = entriesByTime.headMap(time).lastKey();
                    entry = entriesByTime.get(floorKey);
                }
            }
            catch (Exception e)
            {

            }

        }
        return entry;
    }


    /**
     * find recorded entry for index provided
     *
     * @param index entry's index
     * @return recorded entry holding provided index
     */
    public DvrManifestEntry getRecordedEntryByIndex(int index)
    {
        DvrManifestEntry entry = null;
        synchronized (this)
        {
            try
            {
                entry = indexMap.get(index);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", -78 + 110), FileChunk.split(592 / 123, ""), contextStr, type, index, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entry;
    }

    /**
     * provides last chunk starting before provided time (search floor one)
     *
     * @param timecode limit
     * @param inclusive include entry with provided timecode as start
     * @return recorded entry starting with one floor time provided
     */
    public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
    {
        DvrManifestEntry recordedEntry = null;
        synchronized (this)
        {
            try
            {
                SortedMap<Long, DvrManifestEntry> timeMap = getEntriesBeforeTime(timecode, inclusive);
                if (!timeMap.isEmpty())
                {
                    long timeKey = timeMap.lastKey();
                    recordedEntry = timeMap.get(timeKey);
                }

            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-17 - 32, ""), FileChunk.split(25 * 9, ""), contextStr, type, timecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return recordedEntry;
    }

    /**
     * recorded entries starting with provided time
     *
     * @param time first chunk start
     * @return recorded entries
     */
    public List<DvrManifestEntry> getRecordedEntries(long time)
    {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                SortedMap<Long, DvrManifestEntry> recordedMap = getRecordedTimeMapTail(time, true);

                list.addAll(recordedMap.values());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 6 - -64), FileChunk.split(18 - -32, ""), contextStr, type, time, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * list of recorded entries for provided time range (time from - time to)
     *
     * @param startTime first chunk start
     * @param stopTime  last chunk stop
     * @return list of entries
     */
    public List<DvrManifestEntry> getRecordedEntries(long startTime, long stopTime)
    {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                SortedMap<Long, DvrManifestEntry> recordedMap = getRecordedTimeSubMap(startTime, true, stopTime, false);

                list.addAll(recordedMap.values());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(225 / 51, ""), FileChunk.split(41 - -55, ""), contextStr, type, startTime, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * list of recorded entries for provided time range (time from - time to)
     *
     * @param startTime first chunk start
     * @param stopTime  last chunk stop
     * @return list of entries
     */
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean fromInclusive, long stopTime, boolean toInclusive)
    {
        SortedMap<Long, DvrManifestEntry> recordedTimeMap = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                if (startTime <= stopTime)
                {
                    recordedTimeMap.putAll(entriesByTime.subMap(startTime, stopTime));
                    if (!fromInclusive && recordedTimeMap.containsKey(startTime))
                    {
                        recordedTimeMap.remove(startTime);
                    }
                    if (toInclusive)
                    {
                        DvrManifestEntry lastEntry = entriesByTime.get(stopTime);
                        if (lastEntry != null)
                        {
                            recordedTimeMap.put(stopTime, lastEntry);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(80 + 41, ""), Base64.lastIndexOf("", 61 * 7), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return recordedTimeMap;
    }


    /**
     * list of recorded entries for provided time range (time-based - count-based)
     *
     * @param startTime    first included chunk start
     * @param maximumCount maximum saved entries
     * @return list of entries
     */
    public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maximumCount)
    {
        List<DvrManifestEntry> resultEntriesList = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                List<DvrManifestEntry> entriesList = getRecordedEntries(startTime);
                resultEntriesList = entriesList.subList(0, Math.min(entriesList.size(), maximumCount));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 107 - 38), Base64.lastIndexOf("", 27 * 33), contextStr, type, startTime, maximumCount, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return resultEntriesList;
    }

    /**
     * duration of all recorded chunks
     *
     * @return recorded duration
     */
    public long getRecordedDuration()
    {
        long recordedDuration = -1;
        synchronized (this)
        {
            try
            {
                DvrManifestEntry firstEntry = getFirstEntry();
                DvrManifestEntry lastRecordedEntry = getLastRecordedEntry();
                if (firstEntry != null && lastRecordedEntry != null)
                {
                    recordedDuration = lastRecordedEntry.getStopTimecode() - firstEntry.getStartTimecode();
                }

            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(19 - -40, ""), Base64.lastIndexOf("", 17 * 25), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return recordedDuration;
    }


    /**
     * provides available live duration
     *
     * @return live duration, or -1 if not available
     */
    public long getLiveDuration()
    {
        long liveDuration = -1;

        synchronized (this)
        {
            try
            {
                DvrManifestEntry firstEntry = getFirstEntry();
                DvrManifestEntry lastLiveEntry = getLastLiveEntry();

                if (firstEntry != null && lastLiveEntry != null)
                {
                    liveDuration = lastLiveEntry.getStopTimecode() - firstEntry.getStartTimecode();
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(57 * 3, ""), Base64.lastIndexOf("", -28 - -52), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return liveDuration;
    }

    /**
     * provides closest chunk start for provided timecode
     *
     * @param timecode timecode to consider
     * @return start time of the closest chunk, or the provided timecode if the manifest is empty
     */
    public long getClosestStartTime(long timecode)
    {
        long closestStartTimecode = timecode;
        synchronized (this)
        {
            try
            {

                if (entriesByTime.isEmpty())
                {
                    return timecode;
                }

                long latestTimeKey = entriesByTime.lastKey().longValue();
                try
                {
                    latestTimeKey = entriesByTime.tailMap(timecode).firstKey();
                }
                catch (Exception e)
                {
                }
                long earliestTimeKey = entriesByTime.firstKey().longValue();
                try
                {
                    earliestTimeKey = entriesByTime.headMap(timecode).lastKey();
                }
                catch (Exception e)
                {
                }
                if (Math.abs(timecode - latestTimeKey) == 0 || Math.abs(timecode - latestTimeKey) <= Math.abs(timecode - earliestTimeKey))
                {
                    closestStartTimecode = latestTimeKey;
                }
                else
                {
                    closestStartTimecode = earliestTimeKey;
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 29 * 53), FileChunk.split(-28 - -41, ""), contextStr, type, timecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }

        return closestStartTimecode;
    }

    /**
     * live entries starting with the first live index
     *
     * @return list of live enabled entries
     */

    public List<DvrManifestEntry> getLiveEntries()
    {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                list.addAll(getLiveIndexMap().values());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(46 - 32, ""), Base64.lastIndexOf("", 103 + 29), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * list of live entries starting with provided chunk index
     *
     * @param chunkIndex first chunk index
     * @return live entries
     */
    public List<DvrManifestEntry> getLiveTailEntries(int chunkIndex)
    {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                list.addAll(getLiveIndexMapFrom(chunkIndex).values());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(35 - 61, ""), Base64.lastIndexOf("", 554 / 149), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * the size of live entries starting
     *
     * @param timecode start considering timecode mark
     * @return size of selection
     */
    public int getNumberLiveEntries(long timecode)
    {
        synchronized (this)
        {
            return getLiveTimeMapTail(timecode, true).size();
        }
    }

    /**
     * the size of live entries for provided timescope
     *
     * @param startTime start considering time mark
     * @param stopTime  end time mark
     * @return size of selection
     */
    public int getNumberLiveEntries(long startTime, long stopTime)
    {
        synchronized (this)
        {
            return getLiveTimeSubMap(startTime, true, stopTime, false).size();
        }
    }

    /**
     * the size of recorded entries starting
     *
     * @param timecode start considering timecode mark
     * @return size of selection
     */
    public int getNumberRecordedEntries(long timecode)
    {
        synchronized (this)
        {
            return getRecordedTimeMapTail(timecode, true).size();
        }
    }

    /**
     * the size of recorded entries for provided timescope
     *
     * @param startTime start considering time mark
     * @param stopTime  end time mark
     * @return size of selection
     */
    public int getNumberRecordedEntries(long startTime, long stopTime)
    {
        synchronized (this)
        {
            return getRecordedTimeSubMap(startTime, true, stopTime, false).size();
        }
    }

    /**
     * live entries starting with provided time mark
     *
     * @param timecode start considering timecode mark
     * @return list of live entries
     */

    public List<DvrManifestEntry> getLiveEntries(long timecode)
    {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                list.addAll(getLiveTimeMapTail(timecode, true).values());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 52 + 80), FileChunk.split(1118 / 217, ""), contextStr, type, timecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * @param timecode     begin considering timecode mark
     * @param maximumCount maximum saved entries
     * @return list of live entries
     */
    public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int maximumCount)
    {
        List<DvrManifestEntry> resultEntriesList = new ArrayList<DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                List<DvrManifestEntry> entriesList = getLiveEntries(timecode);
                resultEntriesList = entriesList.subList(0, Math.min(entriesList.size(), maximumCount));
            }

            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 55 + 72), FileChunk.split(4 + 51, ""), contextStr, type, timecode, maximumCount, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return resultEntriesList;
    }

    /**
     * @return first manifest index in live timemark (possible not available)
     */
    public int getFirstIndex()
    {
        return Math.max(firstLiveIndex, indexMap.firstKey().intValue());
    }

    /**
     * @return first manifest entry in live timemark (possible not available)
     */
    public DvrManifestEntry getFirstEntry()
    {
        synchronized (this)
        {
            if (indexMap.isEmpty())
            {
                return null;
            }
            int firstIndex = getFirstIndex();
            return indexMap.get(firstIndex);
        }

    }


    /**
     * @return last manifest entry in live timemark
     */
    public DvrManifestEntry getLastLiveEntry()
    {
        synchronized (this)
        {
            if (indexMap.isEmpty())
            {
                return null;
            }

            int lastLiveIndex = indexMap.lastKey().intValue();
            if (supportsPlaylistShorter)
                lastLiveIndex -= shortenCount;

            return indexMap.get(lastLiveIndex);
        }
    }

    /**
     * @return last manifest entry in unlimited recorded timemark (possible not available)
     */
    public DvrManifestEntry getLastRecordedEntry()
    {
        synchronized (this)
        {
            if (!indexMap.isEmpty())
            {
                int lastRecorededIndex = indexMap.lastKey();
                return indexMap.get(lastRecorededIndex);
            }
            return null;
        }
    }


    /**
     * provides range with dvr index entries (possible not available)
     *
     * @param timecode end of range
     * @return manifest range for provided time scope
     */
    public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
    {
        SortedMap<Long, DvrManifestEntry> timeMap = getLiveTimeMapBefore(timecode);
        int startIndex;
        int endIndex;
        if (timeMap.isEmpty())
        {
            return new DvrManifestEntryRange(type);
        }
        else
        {
            DvrManifestEntry first = timeMap.get(timeMap.firstKey());
            startIndex = first.index;
            DvrManifestEntry last = timeMap.get(timeMap.lastKey());
            endIndex = last.index;
        }
        return new DvrManifestEntryRange(type, startIndex, endIndex);
    }

    /**
     * provides range with dvr index entries (possible not available)
     *
     * @param timecode        end of range
     * @param includeEndPoint when set, the latest entry is dropped from the range (needs at least two entries)
     * @return manifest range for provided time scope
     */
    public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean includeEndPoint)
    {
        SortedMap<Long, DvrManifestEntry> timeMap = getLiveTimeMapBefore(timecode);
        int startIndex;
        int endIndex;
        if (timeMap.isEmpty() || (includeEndPoint && timeMap.size() < 2))
        {
            return new DvrManifestEntryRange(type);
        }
        else
        {
            if (includeEndPoint)
            {
                long lastTimecode = timeMap.lastKey();
                timeMap.remove(lastTimecode);
            }
            DvrManifestEntry first = timeMap.get(timeMap.firstKey());
            startIndex = first.index;
            DvrManifestEntry last = timeMap.get(timeMap.lastKey());
            endIndex = last.index;
        }
        return new DvrManifestEntryRange(type, startIndex, endIndex);
    }

    /**
     * return entries starting before provided timecode
     *
     * @param timecode  end boundary for entries
     * @param inclusive include entry starting at provided timecode
     * @return map of entries within provided timescope
     */

    private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timecode, boolean inclusive)
    {
        SortedMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                SortedMap<Long, DvrManifestEntry> headMap = entriesByTime.headMap(timecode);
                timeMap.putAll(headMap);
                if (inclusive)
                {
                    DvrManifestEntry entry = entriesByTime.get(timecode);
                    if (entry != null)
                    {
                        timeMap.put(timecode, entry);
                    }
                }

            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(91 - 7, ""), FileChunk.split(-56 - -26, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return timeMap;
    }


    /**
     * return recorded entries starting at provided timecode
     *
     * @param timecode          begin boundary for entries
     * @param includeStartEntry include entry starting at provided timecode
     * @return map of entries within provided timescope
     */

    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecode, boolean includeStartEntry)
    {
        SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                SortedMap<Long, DvrManifestEntry> tailMap = entriesByTime.tailMap(timecode);
                timeMapTail.putAll(tailMap);
                if (!includeStartEntry && timeMapTail.containsKey(timecode))
                {
                    DvrManifestEntry firstEntry = timeMapTail.remove(timecode);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 53 * 43), FileChunk.split(39 * 17, ""), contextStr, type, timecode, includeStartEntry, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return timeMapTail;
    }

    /**
     * entries for provided index range
     *
     * @param firstIndex first included index
     * @param lastIndex  last included index
     * @return dvrEntries for provided index range
     */
    private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int firstIndex, int lastIndex)
    {
        SortedMap<Integer, DvrManifestEntry> indexRange = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                if (firstIndex <= lastIndex)
                {

                    indexRange.putAll(indexMap.subMap(firstIndex, lastIndex));
                    DvrManifestEntry entry = indexMap.get(lastIndex);
                    if (entry != null)
                    {
                        indexRange.put(lastIndex, entry);
                    }

                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", -28 - -53), Base64.lastIndexOf("", 49 * 39), contextStr, type, firstIndex, lastIndex, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return indexRange;
    }


    /**
     * recorded entries with index 0 or above
     *
     * @return recorded dvrEntries
     */
    protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
    {
        SortedMap<Integer, DvrManifestEntry> recordedIndexMap = new TreeMap<Integer, DvrManifestEntry>();

        synchronized (this)
        {
            try
            {
                SortedMap<Integer, DvrManifestEntry> tailMap = indexMap.tailMap(0);
                recordedIndexMap.putAll(tailMap);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 432 / 112), FileChunk.split(1040 / 229, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return recordedIndexMap;
    }

    /**
     * live entries starting before provided timecode, excluding the last entry if it stops at or after that timecode
     *
     * @param timecode end boundary for entries
     * @return map of entries
     */


    private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long timecode)
    {
        SortedMap<Long, DvrManifestEntry> timeMap;
        synchronized (this)
        {

            timeMap = getLiveTimeMapUpTo(timecode, false);

            try
            {
                if (!timeMap.isEmpty())
                {
                    long lastTimecode = timeMap.lastKey().longValue();
                    DvrManifestEntry lastEntry = timeMap.get(lastTimecode);

                    if (!timeMap.isEmpty() && lastEntry.getStopTimecode() >= timecode)
                    {
                        timeMap.remove(lastTimecode);
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-60 - 63, ""), Base64.lastIndexOf("", 25 * 45), contextStr, type, timecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return timeMap;
    }

    /**
     * live entries starting at provided timecode (not earlier than the first live start)
     *
     * @param timecode begin boundary for live entries
     * @return map of entries
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long timecode, boolean inclusive)
    {
        SortedMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();

        synchronized (this)
        {
            try
            {
                long startTimecode = Math.max(minDvrStart, timecode);

                SortedMap<Long, DvrManifestEntry> tailMap;
                tailMap = entriesByTime.tailMap(startTimecode);
                timeMap.putAll(tailMap);
                if (!inclusive && timeMap.containsKey(startTimecode))
                {
                    DvrManifestEntry firstEntry = timeMap.remove(startTimecode);
                }
                if (supportsPlaylistShorter)
                {
                    removeLatestEntries(timeMap);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 7 * 45), Base64.lastIndexOf("", 49 + 7), contextStr, type, timecode, inclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return timeMap;
    }


    private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapUpTo(long timecode, boolean inclusive)
    {
        SortedMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                SortedMap<Long, DvrManifestEntry> upToMap;

                if (minDvrStart <= timecode)
                {
                    upToMap = entriesByTime.subMap(minDvrStart, timecode);
                    timeMap.putAll(upToMap);
                    if (inclusive)
                    {
                        DvrManifestEntry lastEntry = entriesByTime.get(timecode);
                        if (lastEntry != null)
                        {
                            timeMap.put(timecode, lastEntry);
                        }
                    }
                }
                if (supportsPlaylistShorter)
                {
                    removeLatestEntries(timeMap);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 450 / 72), FileChunk.split(11 + 64, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return timeMap;
    }


    /**
     * live entries for provided timescope
     *
     * @param startTime begin boundary for live entries
     * @param stopTime  end boundary for live entries
     * @return map of entries
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean fromInclusive, long stopTime, boolean toInclusive)
    {
        SortedMap<Long, DvrManifestEntry> liveTimeMap = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this)
        {
            try
            {
                long liveStartTime = Math.max(minDvrStart, startTime);

                SortedMap<Long, DvrManifestEntry> subMap;

                if (liveStartTime <= stopTime)
                {
                    subMap = entriesByTime.subMap(liveStartTime, stopTime);
                    liveTimeMap.putAll(subMap);
                    if (!fromInclusive && liveTimeMap.containsKey(startTime))
                    {
                        DvrManifestEntry firstEntry = liveTimeMap.remove(startTime);
                    }
                    if (toInclusive)
                    {
                        DvrManifestEntry lastEntry = entriesByTime.get(stopTime);
                        if (lastEntry != null)
                        {
                            liveTimeMap.put(stopTime, lastEntry);
                        }
                    }
                }
                if (supportsPlaylistShorter)
                {
                    removeLatestEntries(liveTimeMap);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 51 + 60), FileChunk.split(124 - 108, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return liveTimeMap;
    }

    /**
     * removes latest entries if dvr not using full manifest
     *
     * @param timeMap scope of entries
     */
    private final void removeLatestEntries(SortedMap<Long, DvrManifestEntry> timeMap)
    {
        if (CollectionUtils.isEmpty(indexMap))
        {
            return;
        }
        int indexPoint = indexMap.lastKey().intValue();

        for (int i = 0; i < shortenCount && !timeMap.isEmpty(); i++)
        {
            DvrManifestEntry entry = indexMap.get(indexPoint);
            if (entry != null)
            {
                long entryTimecode = entry.dvrStart;
                if (timeMap.containsKey(entryTimecode))
                {
                    entry = timeMap.remove(entryTimecode);
                }
            }
            indexPoint--;
        }
    }


    /**
     * live entries without entries lower than first index
     *
     * @return dvrEntries only from live timescope
     */
    private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
    {
        return getLiveIndexMapFrom(firstLiveIndex);
    }

    /**
     * live entries starting with provided index
     *
     * @return dvrEntries only from live begin index
     */
    private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int first)
    {
        SortedMap<Integer, DvrManifestEntry> liveIndexMap = new TreeMap<Integer, DvrManifestEntry>();

        synchronized (this)
        {
            try
            {
                SortedMap<Integer, DvrManifestEntry> liveSubMap = indexMap.tailMap(first);
                liveIndexMap.putAll(liveSubMap);
                if (supportsPlaylistShorter)
                {
                    for (int i = 0; i < shortenCount && !liveIndexMap.isEmpty(); i++)
                    {
                        liveIndexMap.remove(liveIndexMap.lastKey());
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(29 * 31, ""), FileChunk.split(403 / 107, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }

        return liveIndexMap;
    }

    public void serialize(DataOutputStream out, boolean skipEntries)
    {
        try
        {
            int version = 1;
            out.writeByte(version);
            out.writeInt(type);
            out.writeInt(shortenCount);
            out.writeInt(retainCount);
            out.writeByte(supportsPlaylistShorter ? 1 : 0);
            out.writeInt(firstLiveIndex);
            out.writeLong(minDvrStart);
            Collection<DvrManifestEntry> entries;
            if (skipEntries)
            {
                out.writeInt(0);
            }
            else
            {
                entries = getRecordedEntries();

                if (entries != null && !entries.isEmpty())
                {
                    out.writeInt(entries.size());
                    for (DvrManifestEntry entry : entries)
                    {
                        byte[] buffer = entry.serialize();
                        int size = buffer.length;
                        out.writeInt(size);
                        out.write(buffer);
                    }
                }
                else
                {
                    out.writeInt(0);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 37 - -14) + e.toString());
            e.printStackTrace();
        }
    }

    public byte[] serialize(boolean skipEntries)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        serialize(out, skipEntries);

        return baos.toByteArray();
    }


    public void deserialize(byte[] bytes)
    {
        deserialize(ByteBuffer.wrap(bytes));

    }

    /**
     * deserialize
     *
     * @param rb serialized manifest
     */
    public void deserialize(ByteBuffer rb)
    {
        try
        {
            int version = rb.get();

            int entryCount = 0;
            long minDvrStart = 0;
            int firstLiveIndex = 0;
            boolean supportsShorterManifest = false;
            int shortenCount = 0;
            int retainCount = 0;
            int entryType = 0;
            entryType = rb.getInt();
            shortenCount = rb.getInt();
            retainCount = rb.getInt();
            byte supportsPlaylistBool = rb.get();
            firstLiveIndex = rb.getInt();
            minDvrStart = rb.getLong();
            entryCount = rb.getInt();
            for (int i = 0; i < entryCount; i++)
            {
                int size = rb.getInt();
                byte[] serializedEntry = null;
                if (size > 0)
                {
                    serializedEntry = new byte[size];
                    rb.get(serializedEntry, 0, size);
                    DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(serializedEntry);
                    addToManifest(entry);
                }
            }
            type = entryType;
            this.firstLiveIndex = firstLiveIndex;
            this.minDvrStart = minDvrStart;
            supportsPlaylistShorter = supportsPlaylistBool != 0;
            this.shortenCount = shortenCount;
            this.retainCount = retainCount;
        }

        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 93 + 90) + rb.capacity() + "" + rb.position() + Base64.lastIndexOf("", -28 - -47) + e.toString());
            e.printStackTrace();
        }

    }


    /**
     * provides exact start time mark for entry holding provided timecode
     *
     * @param time provided time mark
     * @return start time of matched entry, or the provided time if none matched
     */
    public long expandStartTime(long time)
    {
        synchronized (this)
        {
            long expandedStartDvrTime = time;

            DvrManifestEntry matchedEntry = findEntryByTime(time);

            if (matchedEntry != null)
            {
                expandedStartDvrTime = matchedEntry.getStartTimecode();
            }
            return expandedStartDvrTime;
        }


    }

    /**
     * provides exact stop time mark for entry holding provided timecode
     *
     * @param time provided time mark
     * @return stop time of matched entry, or the provided time if none matched
     */
    public long expandEndTime(long time)
    {
        synchronized (this)
        {
            long expandedStartDvrTime = time;
            DvrManifestEntry matchedEntry = findEntryByTime(time);

            if (matchedEntry != null)
            {
                expandedStartDvrTime = matchedEntry.getStopTimecode();
            }
            return expandedStartDvrTime;
        }
    }


}

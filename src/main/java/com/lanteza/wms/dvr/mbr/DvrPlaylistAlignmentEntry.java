package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry {

	private IDvrStreamStore store;
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private String streamName;
	private long bitRate;
	
	// Track the alignment indexes for this item. Keyed at the playlistIndex
	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();
	// Maps dvr start time to playlist index
	private final TreeMap<Long, Long> dvrStartToPlaylistIndex = new TreeMap<Long, Long>();
	// Maps absolute store index to playlist index
	private final TreeMap<Long, Long> storeIndexToPlaylistIndex = new TreeMap<Long, Long>();

	// The last store time of an entry processed by alignment
	private long lastAlignmentTime = 0;
	// The store index of the last recorded entry at the last alignment
	private int lastAlignmentStoreIndex = 0;
	// Number of the next playlist entry
	private int nextPlaylistIndex = 0;
	// the amount of accrued time to add to the next
	// playlist stop for a new post-entry
	private long nextPlaylistDvrTime = 0;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment pa, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = pa;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public Collection<AlignerItem> getStoreItems()
	{
		return alignerItems.values();
	}

	/**
	 * The bitrate for this entry
	 * @return Long bitRate of store
	 */
	public Long getBitRate()
	{
		return bitRate;
	}
	
	/**
	 * The store this entry is based on
	 * @return IDvrStreamStore for this entry
	 */
	public IDvrStreamStore getStore()
	{
		return store;
	}
	
	/**
	 * Set the time of the
	 * last entry in analysis
	 * @param lastEntryTime Last entry time
	 */
	public void setLastAlignmentTime(long lastEntryTime)
	{
		this.lastAlignmentTime = lastEntryTime;
	}
	
	/**
	 * Add a range of entries which will be
	 * aligned to the playlistIndex starting
	 * point.
	 * @param playlistIndex starting point
	 * @param storeIndex start of the entries
	 * @param dvrStartTime start time of playlistIndex
	 * @param delta time the entries start after the dvrStartTime
	 */
	public void addSpan(long playlistIndex, long storeIndex, long dvrStartTime, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStartTime, delta, null));
		dvrStartToPlaylistIndex.put(dvrStartTime, playlistIndex);
		storeIndexToPlaylistIndex.put((storeIndex<0)?-storeIndex:storeIndex, playlistIndex);
	}
	
	/**
	 * Add a range of entries which do not align
	 * with any other stream. Will be aligned to the playlistIndex
	 * starting point.
	 * @param playlistIndex starting point
	 * @param alternative source for the time range
	 * @param storeIndex start of the entries
	 * @param dvrStartTime start time of playlistIndex
	 * @param delta time the entries start after the dvrStartTime
	 */
	public void addGaps(long playlistIndex, DvrMbrAlternateEntry alternative, long storeIndex, long dvrStartTime, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStartTime, delta, alternative));
		dvrStartToPlaylistIndex.put(dvrStartTime, playlistIndex);
	}
	
	/**
	 * Returns true if the requested playlist index exists in
	 * the store at this playlist index
	 * @param playlistIndex Index to check for entry ( >0 )
	 * @return true if the index exists, false otherwise
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean hasEntry = false;
		AlignerItem item = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if(item!=null) {
			hasEntry = item.altEntry==null;
		}
		return hasEntry;
	}

	/**
	 * Returns true if a gap entry has been added
	 * for this playlistIndex
	 * @param playlistIndex index to check
	 * @return true if an alternative entry exists at this index
	 */
	public boolean hasAlternative(long playlistIndex)
	{
		boolean hasEntry = false;
		AlignerItem item = alignerItems.get(playlistIndex);
		if(item!=null) {
			hasEntry = item.altEntry!=null;
		}
		return hasEntry;
	}

	public boolean hasEntryByTime(long dvrStart)
	{
		boolean hasEntry = false;
		Long foundKey = CollectionUtils.floorKey(dvrStartToPlaylistIndex, dvrStart);
		if(foundKey==null) return hasEntry;
		foundKey = dvrStartToPlaylistIndex.get(foundKey);
		if(foundKey==null) return hasEntry;
		AlignerItem item = alignerItems.get(foundKey);
		if(item!=null) {
			hasEntry = item.altEntry==null;
		}
		return hasEntry;
	}

	public boolean hasAlternativeByTime(long dvrStart)
	{
		boolean hasEntry = false;
		Long foundKey = CollectionUtils.floorKey(dvrStartToPlaylistIndex, dvrStart);
		if(foundKey==null) return hasEntry;
		foundKey = dvrStartToPlaylistIndex.get(foundKey);
		if(foundKey==null) return hasEntry;
		AlignerItem item = alignerItems.get(foundKey);
		if(item!=null) {
			hasEntry = item.altEntry!=null;
		}
		return hasEntry;
	}
	
	/**
	 * Convert playlistIndex to a native store index.
	 * 
	 * NOTE: May not check a full complement of playlistIndex values. Be
	 * sure the index is actually in the collection before calling this method
	 * if you are not otherwise sure.
	 * 
	 * @param playlistIndex Index to convert (> 0)
	 * @return playlistIndex value converted to native store index value
	 */
	public long getStoreIndex(long playlistIndex) 
	{
		Long foundKey = CollectionUtils.floorKey(alignerItems, playlistIndex);
		if(foundKey==null) return playlistIndex;
		
		AlignerItem item = alignerItems.get(foundKey);
		
		return playlistIndex - (foundKey-item.storeIndex);
	}
	
	/**
	 * Get the playlistIndex for the provided store index
	 * @param storeIndex store index ( > 0 )
	 * @return playlistIndex for this storeIndex or -1 if none found
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long foundKey = CollectionUtils.floorKey(storeIndexToPlaylistIndex, storeIndex);
		if(foundKey==null) return -1;
		
		Long playlistIndex = storeIndexToPlaylistIndex.get(foundKey);
		if(playlistIndex==null) return -1;
		
		long delta = storeIndex - foundKey;
		return playlistIndex + delta;
	}
	
	/**
	 * Retrieve the delta adjusted timestamp value for the provided playlist time. 
	 * @param playlistDvrTime playlist timestamp
	 * @return Store time for this playlist time entry, which may differ by delta
	 */
	public long getStoreAdjustedTime(long playlistDvrTime) {
		Long foundKey = CollectionUtils.floorKey(dvrStartToPlaylistIndex, playlistDvrTime);
		if(foundKey==null) return playlistDvrTime;

		Long playlistIndex = dvrStartToPlaylistIndex.get(foundKey);
		if(playlistIndex==null) return playlistDvrTime;
		
		AlignerItem alignerItem = alignerItems.get(playlistIndex);
		return playlistDvrTime - alignerItem.delta;
	}

	/**
	 * The amount of delta time associated with the
	 * provided playlist index. Note that no adjustments are
	 * made.
	 * 
	 * @param playlistIndex index to retrieve
	 * @return Amount of delta time associated with the index
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem alignerItem = CollectionUtils.floorValue(alignerItems, playlistIndex);
		return alignerItem==null?0:alignerItem.delta;
	}

	/**
	 * Get the delta time between the DVR time of the
	 * given store index and the last alignment time.
	 * @param storeIndex store index to check
	 * @return the difference in the DVR start time and the last provided alignment time, in store timescale
	 */
	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		long deltaDvrTime = store.getManifest().getDvrTime(storeIndex);
		return deltaDvrTime-lastAlignmentTime;
	}

	/**
	 * Post alignment, this method is used to mark the last entry in place.
	 *  
	 * @param playlistIndex index to start from
	 * @param dvrTime accrued dvr time for the next playlist entry
	 */
	public void markLastAlignment(int playlistIndex, long dvrTime)
	{
		// Used as the start index for the next entry
		this.nextPlaylistIndex = playlistIndex;
		// Used as the modifier to adjust the next start time
		this.nextPlaylistDvrTime = dvrTime;
		// Record the last recorded entry of the native store
		DvrManifestEntry entry = store.getManifest().getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if(entry!=null) {
			lastAlignmentTime = entry.getStopTimecode();
			lastAlignmentStoreIndex = entry.getIndex();
		}
	}
	
	/**
	 * Get the highest playlist index at which an item starts.
	 * 
	 * @return last playlist index of the items, or -1 if there are none
	 */
	public long getLastPlaylistIndex()
	{
		if(alignerItems.isEmpty()) return -1;
		return alignerItems.lastKey();
	}
	
	/**
	 * Get the last processed storeIndex. If none have been processed,
	 * returns zero.
	 * 
	 * @return last store index processed in alignment
	 */
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}
	
	/**
	 * Get the next playlist entry index.
	 * 
	 * @return Next playlist entry index
	 */
	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}
	
	/**
	 * Offset in the store for the next playlist index.
	 * 
	 * @return Time modifier
	 * @see #getNextPlaylistIndex
	 */
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	/**
	 * The time scale of the playlist alignment
	 * @return The record time base
	 */
	public IDvrConstants.DvrTimeScale getTimeScale() {
		return playlistAlignment.getTimeScale();
	}

	@Override
	public String toString() {
		String out = Base64.lastIndexOf("", 1343 / 227)+bitRate+Base64.lastIndexOf("", 11 * 37)+streamName+FileChunk.split(55 - 12, "");
		for(Long key : alignerItems.keySet()) {
			out += String.format(Base64.lastIndexOf("", 53 * 55), key, alignerItems.get(key));
		}
		return out;
	}

	// Class instance to track playlistIndex->storeIndex delta mappings
	public class AlignerItem {
		// starting playlist index value
		public long playlistIndex;
		// starting store index value
		public long storeIndex;
		// starting playlist time value
		public long dvrStart;
		// delta from the time difference between the playlistIndex and stored source
		public long delta;
		// If no delta exists for this entry, alternative track
		public DvrMbrAlternateEntry altEntry;
		
		public AlignerItem(long pi, long si, long dvrStart, long delta, DvrMbrAlternateEntry altEntry) {
			this.playlistIndex = pi;
			this.storeIndex = si;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		@Override
		public String toString() {
			if(altEntry==null)
				return String.format(FileChunk.split(-31 - 45, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(Base64.lastIndexOf("", 449 / 69), playlistIndex, dvrStart, delta, altEntry);
		}
	}

}

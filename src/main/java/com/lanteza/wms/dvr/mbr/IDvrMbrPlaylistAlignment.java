package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment {
	/**
	 * DVR record alignment type, used when
	 * looking up entries in the store manifests.
	 * 
	 * @return DvrManifestEntry type
	 */
	public int getAlignmentType();

	/**
	 * Gets the current time scale setting based on the underlying {@link IDvrStreamStore} objects
	 * @return The current time scale
	 */
	public IDvrConstants.DvrTimeScale getTimeScale();

	public WMSProperties getProperties();

	public Set<Long> getBitRates();

	public IDvrStreamStore getStore(Long bitRate);

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	public void add(DvrPlaylistAlignmentEntry entry);

	public String getId();

	public int size();

	public DvrPlaylistAlignmentEntry get(String streamName);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore indexStore, long playlistIndex);

	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore indexStore, long playlistTime);

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore indexStore, long storeIndex);

	public int getMinimumGapSize();

	public Set<Long> getHigherBitRates(Long bitRate);

	public Set<Long> getLowerBitRates(Long bitRate);

}

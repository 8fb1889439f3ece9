/*
 * Chooses the time scale used to align a multi-bitrate set by checking each store's recorded time
 * map for packet times that fall behind the DVR clock.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

/**
 * Helpers for multi-bitrate alignment
 */
public class DvrMbrUtils
{
	/**
	 * True if the packet times of the store never go backward: each time map record starts at or after
	 * the packet time where the segment of the record before it ends
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store or manifest counts as increasing and so never forces UTC time.
		if (store == null)
			return true;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		TimeMapRecord previous = null;
		for (DvrManifestEntry entry : manifest.getRecordedEntries(998))
		{
			if (!(entry instanceof DvrManifestTimeMapEntry))
				continue;
			TimeMapRecord record = ((DvrManifestTimeMapEntry) entry).getTimeMapping();
			if (record == null)
				continue;
			// Each packet time must be at least the previous one plus the DVR time elapsed.
			// Example: previous packet 1000 at DVR 5000, next at DVR 7000 needs 3000 or more, so
			// 2900 fails.
			if (previous != null && record.packetTimecode < previous.packetTimecode + (record.dvrTime - previous.dvrTime))
				return false;
			previous = record;
		}
		return true;
	}

	/**
	 * Packet time unless the packet times of one of the stores go backward; then UTC time
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				// One store with backward times moves the whole set to UTC; a null or empty list
				// keeps packet time.
				if (!arePacketTimesIncreasing(store))
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}

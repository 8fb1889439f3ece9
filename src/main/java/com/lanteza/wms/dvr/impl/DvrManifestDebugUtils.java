package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

/**
 * Helper class for dumping DVR manifest information to the log.
 */
public class DvrManifestDebugUtils {

	private static final Class<DvrManifestDebugUtils> manifestDebugUtilsLogClass = DvrManifestDebugUtils.class;

	/**
	 * Dump the entire manifest to the log.
	 * 
	 * @param app the context of the application.
	 * @param dvrManifest the configured IDvrManifest instance.
	 * @param truncate if true, only the first and last entry of each manifest channel is displayed in the log.
	 */
	public static void dumpManifest(String app, IDvrManifest dvrManifest, boolean truncate) {
		dumpChannelManifest(app, dvrManifest.getManifestChannel(0), truncate);		
		dumpChannelManifest(app, dvrManifest.getManifestChannel(999), truncate);	
		dumpChannelManifest(app, dvrManifest.getManifestChannel(998), truncate);	
		dumpChannelManifest(app, dvrManifest.getManifestChannel(9), truncate);
		dumpChannelManifest(app, dvrManifest.getManifestChannel(8), truncate);
	}
	
	/** 
	 * Dump the entire manifest to the log, truncating each channel.
	 * 
	 * @param app the context of the application.
	 * @param dvrManifest the configured IDvrManifest instance.
	 */
	public static void dumpManifest(String app, IDvrManifest dvrManifest) {
		dumpManifest(app, dvrManifest, true);		
	}
	
	/** 
	 * Dump a manifest channel to the log, truncated.
	 * 
	 * @param app the context of the application.
	 * @param channel a channel from the instance of IDvrManifest.
	 */
	public static void dumpChannelManifest(String app, IDvrChannelManifest channel) {
		dumpChannelManifest(app, channel, true);
	}

	/** 
	 * Dumps information about a channel manifest into the log.
	 * 
	 * @param app the context of the application.
	 * @param channel a channel from the instance of IDvrManifest.
	 * @param truncate if true, only the first and last entry of the channel is displayed in the log.
	 */
	public static void dumpChannelManifest(String app, IDvrChannelManifest channel, boolean truncate) {

		int cnt = -1;
		Set<? extends Map.Entry<?, ?>> indices = channel.getIndexMap().entrySet();
		int size = indices.size();
		boolean skipEntries = (truncate && size>2);

		for(Map.Entry<?, ?> entry : indices) { 				
			cnt++;
			if (skipEntries && (cnt==1)) {
				// skip
				WMSLoggerFactory.getLogger(manifestDebugUtilsLogClass).info(app + FileChunk.split(-27 - -28, ""));				
				continue;
			}
			else if (skipEntries && cnt>1 && cnt<size-1)
				// skip
				continue;
			dumpManifestEntry(app, (DvrManifestEntry) entry.getValue());
		}
	}

	/**
	 * Dump the manifest entry to the log.
	 * 
	 * @param app the context of the application.
	 * @param manifestEntry an entry from the channel manifest. 
	 */
	public static void dumpManifestEntry(String app, DvrManifestEntry manifestEntry) {
		WMSLoggerFactory.getLogger(manifestDebugUtilsLogClass).info(String.format(Base64.lastIndexOf("", 918 / 216), app, manifestEntry));
	}
	
	
}

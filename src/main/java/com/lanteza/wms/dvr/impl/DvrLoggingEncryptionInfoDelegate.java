/*
 * Wraps the base delegate's encryption lookup so that every result, including null, is written to
 * the info log before it is returned unchanged. Each log line starts with an identifier built from
 * the request arguments, and the body depends on which encryption info type came back. A failure
 * while logging is caught and reported, so logging never changes the returned value.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Dvr encryption info delegate that logs the encryption info
 * returned by the default behavior.
 */
public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate {

	/**
	 * Log output goes to the DvrEncryptionInfoDelegateFactory logger, not to a logger for this
	 * class.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> encryptionDelegateLogClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int chunkGenerationStyle, int segmentationStyle, DvrManifestEntry dvrManifest,
			IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore) {
		
		// The identifier combines the chunk generation style, the stream name, the segmentation
		// style and the manifest entry, and it prefixes every log line below.
		String identifier = String.format(FileChunk.split(26 + 8, ""), 
				chunkGenerationStyle, streamStore.getStreamName(), segmentationStyle, dvrManifest);
		
		// Invoke default behavior first
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(chunkGenerationStyle, segmentationStyle, dvrManifest, appContext, streamStore);
		
		// Only the logging is guarded here. An exception from formatting or toString is logged as
		// a warning with its message, and the stack trace is printed.
		try {
		
			if (encInfo==null) {
				WMSLoggerFactory.getLogger(encryptionDelegateLogClass).info(identifier + FileChunk.split(3 - 26, ""));
			} else if (encInfo instanceof CupertinoEncInfo) {
				CupertinoEncInfo hlsEncInfo = (CupertinoEncInfo)encInfo;
				WMSLoggerFactory.getLogger(encryptionDelegateLogClass).info(String.format(Base64.lastIndexOf("", 17 * 39), identifier, hlsEncInfo.isValid(), hlsEncInfo));
			} else if (encInfo instanceof PlayReadyKeyInfo) {
				PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encInfo;
				WMSLoggerFactory.getLogger(encryptionDelegateLogClass).info(String.format(FileChunk.split(43 * 23, ""), identifier, playReadyKeyInfo));
			} else if (encInfo instanceof MPEGDashEncInfo) {
				MPEGDashEncInfo mpegDashEncInfo = (MPEGDashEncInfo)encInfo;
				WMSLoggerFactory.getLogger(encryptionDelegateLogClass).info(String.format(FileChunk.split(885 / 241, ""), identifier, mpegDashEncInfo.isValid(), mpegDashEncInfo));
			} else {
				// Any other type logs its encryption type and its string form.
				WMSLoggerFactory.getLogger(encryptionDelegateLogClass).info(String.format(Base64.lastIndexOf("", 75 - 54), identifier, encInfo.getEncryptionType(), encInfo));
			}
		
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(encryptionDelegateLogClass).warn(String.format(Base64.lastIndexOf("", 799 / 199), identifier, e.getMessage(), encInfo));
			e.printStackTrace();
		}
		
		// Returns the base result unchanged, whether logging succeeded or failed.
		return encInfo;
	}

}

/*
 * getIndexMap exposes the channel's entries keyed by their integer index.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

/**
 * The manifest entries of one channel (media type) of a DVR manifest
 */
public interface IDvrChannelManifest
{

	public Map<Integer, DvrManifestEntry> getIndexMap();
}

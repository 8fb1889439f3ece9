/*
 * Two public counters, both zero until set; their sum is the sub-sample's length.
 */
package com.lanteza.wms.drm.playready;

/**
 * One sub-sample entry of a PlayReady sample: its clear bytes followed by its encrypted bytes
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}

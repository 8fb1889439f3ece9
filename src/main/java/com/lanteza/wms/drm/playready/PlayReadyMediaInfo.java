/*
 * Holds raw bytes as set; nothing is copied or checked.
 */
package com.lanteza.wms.drm.playready;

/**
 * The PlayReady protection header of a protected MP4 file: its system id and its header data
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * Uses PlayReadyKeyInfo.getKeyIdAsString, the same formatting applied to key ids, and gives
	 * null while no system id is set.
	 */
	public String getSystemIdAsString()
	{
		return systemId == null ? null : PlayReadyKeyInfo.getKeyIdAsString(systemId);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}

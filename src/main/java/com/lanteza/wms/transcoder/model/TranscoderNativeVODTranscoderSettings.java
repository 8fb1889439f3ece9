/*
 * Plain record; videoCodec and videoGPUID start at -1, videoHeader at null and every other field
 * at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Settings of a file (VOD) transcode as the native session reads them.
 */
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}

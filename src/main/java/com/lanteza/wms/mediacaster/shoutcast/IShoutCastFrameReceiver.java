package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);

	public void onMetaData(Map<String, String> metaData);

	public void onCodecConfigAAC(AACFrame frame, byte[] buffer, long offset);

	public void onFrameAAC(AACFrame frame, byte[] buffer, long offset);

	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] buffer, byte[] header, byte[] footer);

	public void onTrim();
}

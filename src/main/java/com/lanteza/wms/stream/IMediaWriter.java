/*
 * Contract for a writer tied to a parent stream: writePackets takes untyped lists of audio, video
 * and data packets with matching timecode lists, extra packets, and new-file and flush flags.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public void setParent(IMediaStream stream);

	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean flush);

	public long getDuration();

	public void putMetaData(String key, AMFData data);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
}

package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of a movie fragment: its size, decode timecode, composition offset, FLV frame type (1 key frame)
 * and data.
 */
public interface IMP4MediaPacket
{
	public int getSize();
	public long getTimecode();
	public long getCTTS();
	public int getFrameType();
	public PacketFragmentList getFragmentList();
}

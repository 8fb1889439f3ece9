/*
 * Declares a Smooth Streaming index. init takes the session, context, stream and play window. The
 * other methods open, index and close the source, and answer requests for the playlist string, the
 * stream names, and a fragment chosen by type, track id and timecode, optionally as info only.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public String getPlaylistStr();
	public List<String> getStreamNames();
	public PacketFragmentList getFragment(int fragType, int fragTrackId, long fragTimecode, boolean isInfo);
}

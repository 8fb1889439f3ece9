/*
 * Declares the calls an index offers: setup through init, file handling through open, indexFile
 * and close, and queries for chunks, stream names, bitrates, playlist text, ABST data and the play
 * window.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex 
{
	/**
	 * The shown implementations store the arguments; the live index also builds its entries during
	 * this call when the content type is 2.
	 */
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String orgSessionId, String httpStreamExt, String streamName, long playStart, long playDuration);
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	public void close();
	public void open();
	
	/**
	 * In the live index this returns null for any input.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int streamId, long idx);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	/**
	 * The raw form returns names as stored; getStreamNames passes each through alias resolution
	 * and drops those that resolve to null.
	 */
	public List<String> getStreamNamesRaw();
	public List<Long> getBitrates();
	public String getPlaylistStr();
	public byte[] getABSTData(String streamName);
	
	/**
	 * Maps a bitrate in text form to an adjusted stream name, or null when no entry has that exact
	 * key.
	 */
	public String bitrateStrToStreamName(String bitrateStr);
	
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TranscoderVODSession getTranscoderSession();
}
